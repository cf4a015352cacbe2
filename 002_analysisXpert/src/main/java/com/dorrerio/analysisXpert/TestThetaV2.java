/*
 * Runs a sliding-window Theta forecast over a hardcoded series and flags values that fall outside
 * a band around each one-step prediction. The first 20 values seed the window mean, the
 * index-weighted sum c and the plain sum d. Each later step updates these in constant time,
 * derives the least-squares slope b and intercept a, and averages the line's extrapolation with an
 * exponentially smoothed Theta-2 line. A sliding standard error of recent prediction errors sets a
 * ±2.1σ band, and runs of consecutive breaches on one side set three flags. Each step is printed
 * and written as a CSV row.
 */
package com.dorrerio.analysisXpert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TestThetaV2 {
    /*
    This function return the current average mean
    Param old_mean : current mean , first_val : value at index N-n , n : window size
     */
	public double avgMean (double current_val, double first_val, int n, double old_mean) {
		// Shifts the window mean in constant time by swapping the leaving value for the entering
		// one: mean 5, new 7, leaving 5 and n 20 give 5.1.
		return old_mean + ((current_val - first_val) / n);
	}


    /*
    This function return the current standard error of regression line
     */
	public double calcslideStdError(double oldstderror, double next_val, double new_prediction, int size, double old_prediction, double old_val) {
		double var = 0;
		// The variance is the mean squared error of up to 20 predictions. With one error it is
		// that error squared. Up to 20 it is a running average: old std 0.1, size 2 and error 0.2
		// give (0.01+0.04)/2, so std ≈ 0.158. Past 20 the oldest squared error is swapped for the
		// newest over a fixed divisor of 20.
		if (size == 1) {
			var += (new_prediction - next_val) * (new_prediction - next_val);
		} else if (size <= 20) {
			var = oldstderror * oldstderror * (size - 1);
			var += (new_prediction - next_val) * (new_prediction - next_val);
			var /= size;
		} else {
			var = oldstderror * oldstderror * (size - 1);
			var = var + (new_prediction - next_val) * (new_prediction - next_val) - (old_prediction - old_val) * (old_prediction - old_val);
			var /= 20;
		}

		return Math.sqrt(var);
	}

    /*
    This function return the exponentially smoothed forecast of the Theta-2 line
     */
	public double forecastTheta2 (double val, double theta2, double alpha) {
		// One exponential smoothing step: alpha 0.05, theta2 5.2 and val 5 give 5.19.
		return theta2 + alpha * (val - theta2);
	}

    /*
    This function return the prediction value for current Theta-0
     */
	public double forecastTheta0 (double a, double b, int t) {
		// Extends the fitted line to index t; main passes period+1, one step past the window's
		// last position.
		return a + b * t;
	}

    /*
    This function return the Theta line value for the given theta
     */
	public double calctheta (double a, double b, int theta, double val, int t) {
		// With theta 2 this is 2·val minus the line value, doubling the value's deviation from the
		// trend.
		return val * theta + (1 - theta) * (a + b * t);
	}

    /*
    This function Calculate new value of a
     */
	public double calca (int n, double b, double mean) {
		// The least-squares line passes through the mean at the middle index (n+1)/2: n 3, mean 2
		// and b 1 give a 0.
		return mean -( ((n + 1) / 2.0) * b);
	}

    /*
    This function Calculate new value of c from sliding window
     */
	public double calc (int n, double old_c, double new_val, double old_d) {
		// c is Σ j·y_j over the window. Sliding lowers every weight by one, since subtracting the
		// old plain sum also drops the leaving value at weight zero, and adds the new value at
		// weight n. old_d must therefore be the sum from before cald updates it.
		return old_c + n * new_val - old_d;
	}

    /*
    This function Calculate new value of d from sliding window
     */
	public double cald (double old_d, double new_val, double old_val) {
		// Plain window sum: add the entering value, drop the leaving one.
		return old_d + new_val - old_val;
	}

    /*
    This function Calculate value of gradient
     */
	public double calcb (double new_c, double new_d, int n) {
		double c, d, k;
		// Closed-form least-squares slope over indices 1..n, 6/(n²−1)·(2c/n − (n+1)/n·d). For y =
		// 1,2,3 (c 14, d 6) it gives 0.75·(9.333 − 8) = 1.
		c = 2 * new_c / n;
		d = ((n + 1.0) / n) * new_d;
		k = 6.0 / ((n * n) - 1);
		return k * (c - d);
	}

	/**
	 * Parses column index of each comma-separated line into a 2000-slot array; slots past the last
	 * line stay 0.0.
	 */
	public static double[] from_file ( String path, int index ) throws IOException {
		int count = 0;
		double []data = new double[2000];
		try (BufferedReader br = new BufferedReader ( new FileReader(path))) {
			String line;
			while ((line = br.readLine() ) != null ) {
				String[]cols = line.split(",");
				data[count++]= Double.parseDouble(cols[index]);
			}
			return data;
		}
	}

	public static void main ( String arg[] ) throws Exception {

		double arr[] = { 5.17640523,5.04001572,5.09787380,5.22408932,5.18675580,
				4.90227221,5.09500884,4.98486428,4.98967811,5.04105985,
				5.01440436,5.14542735,5.07610377,5.01216750,5.04438632,
				5.03336743,5.14940791,4.97948417,5.03130677,4.91459043,
				4.74470102,5.06536186,5.08644362,4.92578350,5.22697546,
				4.85456343,5.00457585,4.98128161,5.15327792,5.14693588,
				5.01549474,5.03781625,4.91122143,4.80192035,4.96520879,
				5.01563490,5.12302907,5.12023798,4.96126732,4.96976972,
				29.37086822, 29.14798924,28.97623789,31.17046524,
				29.69420869, 29.73715542, 4.87472046, 5.07774904,
				4.83861022,4.97872597,4.91045334,5.03869025,
				4.94891949,4.88193678,4.99718178,5.04283319,5.00665172,
				5.03024719,4.93656779,4.96372588,4.93275396,4.96404468,4.91868537,
				4.82737174,5.01774261,4.95982191,4.83698017,5.04627823,
				4.90927016,5.00519454,5.07290906,5.01289829,5.11394007,
				4.87651742,5.04023416,4.93151899,4.91292029,4.94211503,	4.96884475,5.00561653,4.88348502,5.09008265,5.04656624,	4.84637563,	5.14882522,5.18958892,5.11787796,4.98200752,
				4.89292474,5.10544517,4.95968231,5.12224451,5.02082750,	5.09766390,5.03563664,5.07065732,5.00105,5.17858705,5.01269121,5.04019894};
		int period = 20;
		double alpha = 0.05;
		double mse = 0;
		double old_mean = 0, new_mean = 0, old_Std = 0, new_std = 0, new_a = 0, new_b = 0, current_val = 0, old_val = 0;
		double old_c = 0, old_d = 0, new_c = 0, new_d = 0;
		int k = 0;
		int breach_1 = 0, breach_2 = 0, breach_3 = 0;
		ArrayList<Double> predictions = new ArrayList<Double>();
		ArrayList<Double> upper = new ArrayList<Double>();
		ArrayList<Double> lower = new ArrayList<Double>();
		ArrayList<Double> br = new ArrayList<Double>();
		BufferedWriter bw = new BufferedWriter ( new FileWriter (new File("ThetaForecast_cpu_97.csv")));
		bw.write("Prediction,Actual,UpperBound,LowerBound,Breach1,Breach2,Breach3\n");
		TestThetaV2 tf = new TestThetaV2();
		// Stops one short of the end because each step predicts and checks arr[i+1].
		for (int i = 0; i < arr.length - 1; i++) {
			// br is the window buffer: it gains arr[i] here and loses its head at the end of each
			// forecasting step.
			br.add(arr[i]);
			if (i <= period -1)
			{ old_mean += arr[i];
				// Once the first 20 values are in, the mean, c (weights 1..20) and d are seeded;
				// no forecast is made for these indices.
				if (i == period - 1) {
					old_mean /= period;
					for (int j = 1; j <= period; j++) {
						old_c += (j * (br.get(j - 1)));
					}
					for (int j = 0; j < period; j++) {
						old_d += br.get(j);
					}
				}
			}
			else
			{
				//code for cycle
				old_val = br.get(0);
				// Here br holds period+1 values, so index 0 is arr[i-period], the value leaving
				// the window, and index period is arr[i].
				current_val = br.get(period);
				new_mean = tf.avgMean(current_val, old_val, period, old_mean);
				new_c = tf.calc(period, old_c, current_val, old_d);
				new_d = tf.cald(old_d, current_val, old_val);
				new_b = tf.calcb(new_c, new_d, period);
				new_a = tf.calca(period, new_b, new_mean);
				tf.calctheta(new_a, new_b, 0, arr[i], period);
				double theta2 = tf.calctheta(new_a, new_b, 2, arr[i], period);
				double thetaPredict0 = tf.forecastTheta0(new_a, new_b, period + 1);
				double thetaPredict2 = tf.forecastTheta2(arr[i], theta2, alpha);
				// Equal-weight average of the trend extrapolation and the smoothed Theta-2 value,
				// used as the prediction for arr[i+1].
				double finalprediction = 0.5 * thetaPredict0 + 0.5 * thetaPredict2;
				predictions.add(finalprediction);
				// Must run before old_Std is overwritten below. predictions is trimmed to period
				// entries after this, so once full get(0) is the prediction leaving the window.
				new_std = tf.calcslideStdError(old_Std, arr[i + 1], predictions.get(predictions.size() - 1), predictions.size(), predictions.get(0), arr[i - period + 1]);
				double upper_bound = finalprediction + 2.1 * new_std;
				double lower_bound = finalprediction - 2.1 * new_std;

				// upper and lower hold runs of consecutive breaches on one side, and a breach on
				// the other side clears the opposite run. Run lengths 1, 2 and 3 set breach_1,
				// breach_2 and breach_3; longer runs leave breach_3 set.
				if (arr[i + 1] > upper_bound) {
					lower.clear();
					upper.add(arr[i + 1]);
					if (upper.size() == 1)
					{
						breach_2 = 0;
						breach_1 = 1;
						breach_3 = 0;
					}
					if (upper.size() == 2)
					{
						breach_2 = 1;
						breach_1 = 0;
						breach_3 = 0;
					}
					if (upper.size() == 3)
					{
						breach_2 = 0;
						breach_1 = 0;
						breach_3 = 1;
					}
					System.out.println("Upper : " + upper);
				}
				if (arr[i + 1] < lower_bound) {
					upper.clear();
					lower.add(arr[i + 1]);
					if (lower.size() == 1)
					{
						breach_2 = 0;
						breach_1 = 1;
						breach_3 = 0;
					}
					if (lower.size() == 2)
					{
						breach_2 = 1;
						breach_1 = 0;
						breach_3 = 0;
					}
					if (lower.size() == 3)
					{
						breach_2 = 0;
						breach_1 = 0;
						breach_3 = 1;
					}
					System.out.println("Lower : " + lower);
				}
				// Back inside the band, all flags and both runs reset.
				if (arr[i + 1] <= upper_bound && arr[i + 1] >= lower_bound)
				{
					breach_2 = 0;
					breach_1 = 0;
					breach_3 = 0;
					lower.clear();
					upper.clear();
				}

				System.out.println("Final Prediction : " + finalprediction + " Current Value : " + arr[i] + " Next Value : " + arr[i + 1] + " Upper Bound : " + upper_bound + " Lower Bound : " + lower_bound + " Breach1 : " + breach_1 + " Breach2 : " + breach_2 + " Breach3 : " + breach_3);
				bw.write(finalprediction+","+arr[i + 1]+ "," + upper_bound + "," + lower_bound + "," + breach_1 + "," + breach_2 + "," + breach_3 + "\n");
				mse += (Math.pow((finalprediction - arr[i + 1]), 2));
				// Carries the updated sums and error forward so the next step slides from this
				// window.
				old_mean = new_mean;
				old_c = new_c;
				old_d = new_d;
				old_Std = new_std;
				br.remove(0);
				// Keeps predictions at period entries so the next error update finds the departing
				// prediction at index 0.
				if (predictions.size() > period)
					predictions.remove(0);
			}
		}
		bw.close();
	}
}
