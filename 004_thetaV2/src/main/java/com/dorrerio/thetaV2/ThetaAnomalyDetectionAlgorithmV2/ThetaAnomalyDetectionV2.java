/*
 * Detects anomalies in one metric stream, one sample per checkAnomaly call. Each call parses the
 * config from the pipeline entry's JSON and creates the IncrementThetaV2 state on first use. It
 * then stores the sample in its ring and judges it against the band built on the previous call.
 * Only after updateCounters and the alert check does updateThetaAttributes slide the window sums,
 * refit the least-squares line and set the next band from the two theta lines. So a sample never
 * widens its own band, and isAnomalyTheta_Internal reports nothing for the first window samples.
 */
package com.dorrerio.thetaV2.ThetaAnomalyDetectionAlgorithmV2;

import com.dorrerio.analysisXpert.algoManager.AlgoHandler;
import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesDataInterface;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThetaAnomalyDetectionV2 extends AlgoHandler {
    private static final Logger log = LogManager.getLogger(ThetaAnomalyDetectionV2.class);
    public enum ThetaV2AnomalyType {VALUEOOB, VALUELTLB, VALUEHTUB}

    public ThetaAnomalyDetectionV2(PipelineEntry pipelineEntry, TimeSeriesDataInterface timeSeriesDataInterface) {
        log.info("ThetaAnomalyDetectionV2 | Constructor");
        this.pipelineEntry = pipelineEntry;
        this.timeSeriesDataInterface = timeSeriesDataInterface;
    }

    /**
     * Slides the window mean without re-summing: n*old_mean rebuilds the old sum, the entering
     * value is added and the leaving one dropped. Window 4, mean 5, entering 9, leaving 1 gives
     * (20 + 8) / 4 = 7.
     */
    public double avgMean(double current_val, double first_val, int n, double old_mean) {
        return ((n * old_mean) + (current_val - first_val)) / n;
    }

    /**
     * Keeps the window's sum of squares in step with the mean by adding the entering square and
     * removing the leaving one.
     */
    public double calSumOfSqrs(double sumOfSqrs, double next_val, double old_val) {
        return sumOfSqrs + (next_val * next_val) - (old_val * old_val);
    }

    /**
     * Population standard deviation from sumOfSqrs / size minus mean squared; Math.abs keeps a
     * slightly negative rounding result from becoming NaN under sqrt. Values 1 and 3 give 10 / 2 -
     * 4 = 1, so 1.
     */
    public double calcIncreStdDev(IncrementThetaV2 thetaV2, double newmean, int size) {
        double variance = Math.abs(((thetaV2.sumOfSqrs / size) - (newmean * newmean)));
        return Math.sqrt(variance);
    }

    /**
     * Root of a running mean of squared prediction errors: size 1 takes the single error, below 20
     * it re-weights the previous mean by size - 1, adds the new error and divides by size, and
     * from 20 on it adds the new error, drops the leaving one and divides by 20.
     */
    public double calcslideStdError(double oldstderror, double next_val, double new_prediction, int size, double old_prediction, double old_val) {
        double var = 0;
        if (size == 1)
            var += ((new_prediction - next_val) * (new_prediction - next_val));
        else if (size < 20) {
            var = oldstderror * oldstderror * (size - 1);
            var += ((new_prediction - next_val) * (new_prediction - next_val));
            var /= size;
        } else {
            var = oldstderror * oldstderror * (size - 1);
            var = var + ((new_prediction - next_val) * (new_prediction - next_val)) - ((old_prediction - old_val) * (old_prediction - old_val));
            var /= 20;
        }
        return Math.sqrt(var);
    }

    /**
     * One step of simple exponential smoothing toward val; alpha 0.5, theta2 10 and val 14 give
     * 12.
     */
    public double forecastTheta2(double val, double theta2, double alpha) {
        return theta2 + alpha * (val - theta2);
    }

    /**
     * Value of the fitted line at position t; updateThetaAttributes evaluates it at t = window,
     * the newest position.
     */
    public double forecastTheta0(double a, double b, int t) {
        return a + (b * t);
    }

    /**
     * Theta line: theta 0 gives the fitted line itself, theta 2 gives 2*val minus the line,
     * doubling the sample's distance from the trend.
     */
    public double calctheta(double a, double b, int theta, double val, int t) {
        return (val * theta) + (1 - theta) * (a + (b * t));
    }

    /**
     * Intercept from mean and slope, since the positions 1..n average to (n + 1) / 2.
     */
    public double calca(int n, double b, double mean) {
        return mean - ((n + 1) / 2.0) * b;
    }

    /**
     * Shifts the weighted sum one position: every remaining sample loses one weight, which
     * subtracts the old plain sum old_d, and the entering value takes weight n. Window 1,2,3 has c
     * 14 and d 6; entering 4 gives 14 + 12 - 6 = 20 = 1*2 + 2*3 + 3*4.
     */
    public double calc(int n, double old_c, double new_val, double old_d) {
        return old_c + n * new_val - old_d;
    }

    /**
     * Plain window sum slid by one sample.
     */
    public double cald(double old_d, double new_val, double old_val) {
        return old_d + new_val - old_val;
    }

    // least-squares slope over t = 1..n from the weighted sum (new_c) and plain sum (new_d)
    public double calcb(double new_c, double new_d, int n) {
        // Equals (12c - 6(n+1)d) / (n(n*n - 1)); n must be at least 2, as n*n - 1 is zero at n =
        // 1. Values 1,2,3 (c 14, d 6) give 0.75 * (28/3 - 8) = 1.
        double c = (2 * new_c) / n;
        double d = ((n + 1.0) / n) * new_d;
        double k = 6.0 / (n * n - 1);
        return k * (c - d);
    }

    /**
     * While fewer than window samples are in, only accumulates the sums, with count as the
     * position, and returns false. The call that fills the window divides the sum into the mean
     * and, like every later call, refits the line, stores the next band and returns true.
     */
    public boolean updateThetaAttributes(IncrementThetaV2 thetaV2, double curr, double old, double l_theta, double u_theta, double alpha, boolean status) {
        if (thetaV2.count < thetaV2.window) {
            thetaV2.count++;

            thetaV2.new_mean += curr;
            thetaV2.sumOfSqrs += (curr * curr);
            thetaV2.new_c += thetaV2.count * curr;
            thetaV2.new_d += curr;
            if (thetaV2.count < thetaV2.window)
                return false;
            else if (thetaV2.count == thetaV2.window)
                thetaV2.new_mean /= thetaV2.window;
        } else {
            thetaV2.new_mean = avgMean(curr, old, thetaV2.window, thetaV2.new_mean);
            // calc must read new_d before cald slides it, because the subtracted sum has to still
            // contain the leaving sample; swapping these two lines corrupts the weighted sum.
            thetaV2.new_c = calc(thetaV2.window, thetaV2.new_c, curr, thetaV2.new_d);
            thetaV2.new_d = cald(thetaV2.new_d, curr, old);
            thetaV2.sumOfSqrs = calSumOfSqrs(thetaV2.sumOfSqrs, curr, old);
        }

        thetaV2.new_b = calcb(thetaV2.new_c, thetaV2.new_d, thetaV2.window);
        thetaV2.new_a = calca(thetaV2.window, thetaV2.new_b, thetaV2.new_mean);
        thetaV2.theta0 = calctheta(thetaV2.new_a, thetaV2.new_b, 0, curr, thetaV2.window);
        thetaV2.theta2 = calctheta(thetaV2.new_a, thetaV2.new_b, 2, curr, thetaV2.window);

        //forecast the next value
        thetaV2.thetaPredict0 = forecastTheta0(thetaV2.new_a, thetaV2.new_b, thetaV2.window);
        thetaV2.thetaPredict2 = forecastTheta2(curr, thetaV2.theta2, alpha);
        // The final forecast is the plain average of the trend line and the smoothed theta-2 line.
        double finalprediction = 0.5 * thetaV2.thetaPredict0+0.5*thetaV2.thetaPredict2;
        thetaV2.predictions.add(finalprediction);
        thetaV2.new_std = calcIncreStdDev(thetaV2, thetaV2.new_mean, thetaV2.window);

        // Band half-width is 2.1 standard deviations of the window values themselves, not of
        // forecast errors.
        thetaV2.upper_prediction = finalprediction + ( 2.1* thetaV2.new_std);
        thetaV2.lower_prediction = finalprediction - (2.1* thetaV2.new_std);
        if (thetaV2.upper_prediction < thetaV2.lower_prediction) {
            double x = thetaV2.upper_prediction;
            thetaV2.upper_prediction = thetaV2.lower_prediction;
            thetaV2.lower_prediction = x;
        }
        // Rounding outward only widens the band: forecast 10.2 with std 1 gives 12.3 -> 13 and 8.1
        // -> 8.
        thetaV2.upper_prediction = Math.ceil(thetaV2.upper_prediction);
        thetaV2.lower_prediction = Math.floor(thetaV2.lower_prediction);
        // recompute the same attributes directly from the stored points, for comparison in the logs
        int n = thetaV2.window;
        double c = 0.0;
        double d = 0.0;
        double sum_sq = 0.0;
        // updateCounters has already advanced curr_indx, so it points at the oldest slot and the
        // loop weights samples 1..n from oldest to newest.
        int index = thetaV2.curr_indx;
        for (int i = 0; i < n; i++) {
            c += thetaV2.points[(index % n)] * (i + 1);
            d += thetaV2.points[i];
            sum_sq += thetaV2.points[i] * thetaV2.points[i];
            index++;
        }
        double mean = d / n;
        double b = calcb(c, d, n);
        double a = (mean - ((n + 1) / 2.0) * b);
        // Newest sample: the slot just before curr_indx, wrapping to n - 1.
        double val = thetaV2.points[((thetaV2.curr_indx - 1) < 0) ? n - 1 : (thetaV2.curr_indx - 1)];
        double t0 = (val * 0) + (1) * (a + (b * n));
        double t2 = (val * 2) + (-1) * (a + (b * n));
        double tp0 = a + (b * n);
        double tp2 = t2 + alpha * (val - t2);
        double fp = 0.5 * tp0 + 0.5 * tp2;
        double std_dev = Math.sqrt(Math.abs((sum_sq / n) - (mean * mean)));
        double lp = fp - (2.1 * std_dev);
        double up = fp + (2.1 * std_dev);
        if (up < lp) {
            double x = up;
            up = lp;
            lp = x;
        }
        up = Math.ceil(up);
        lp = Math.floor(lp);
        log.debug("Original theta attributes | MetricName : {} | curr : {} | prev : {} | algoDigestId : {} | c : {} | d : {} | b : {} | a : {} | mean : {} | t0 : {} | t2 : {} | tp0 : {} | tp2 : {} | fp : {} | std_Dev : {} | lp : {} | up : {} | Anomaly Status : {}",timeSeriesDataInterface.getMetricName(),curr,old,thetaV2.getAlgoDigestId(),
                thetaV2.new_c, thetaV2.new_d, thetaV2.new_b, thetaV2.new_a, thetaV2.new_mean,thetaV2.theta0, thetaV2.theta2, thetaV2.thetaPredict0,thetaV2.thetaPredict2,
                finalprediction,thetaV2.new_std, thetaV2.lower_prediction,thetaV2.upper_prediction,status);
        log.debug("Manually calculated theta attributes | MetricName : {} | curr : {} | prev : {} | algoDigestId : {} | c : {} | d : {} | b : {} | a : {} | mean : {} | t0 : {} | t2 : {} | tp0 : {} | tp2 : {} | fp : {} | std_Dev : {} | lp : {} | up : {} | Anomaly Status : {}",timeSeriesDataInterface.getMetricName(),val,old,thetaV2.getAlgoDigestId(),
                c, d, b, a, mean,t0, t2, tp0,tp2,fp,std_dev, lp,up,status);
        // Only the truncated plain sums are compared, and a mismatch is only logged.
        if ((int) d != (int) thetaV2.new_d)
            log.debug("Getting different values");
        // mse is a running total of squared errors; nothing here divides it by a count.
        thetaV2.mse += Math.pow((finalprediction - curr), 2);
        // One prediction is added per fitted call, so removing the head keeps the list at window
        // entries.
        if (thetaV2.predictions.size() > thetaV2.window)
            thetaV2.predictions.remove(0);
        return true;
    }

    public void raise_alert(String... kvpair) {
        log.info("raise_alert");
        HashMap<String, String> alertMap = getAlertMap(kvpair);
        log.debug("raise_alert | Alert map : {}", alertMap.toString());
        timeSeriesDataInterface.raise_alert(alertMap);
    }

    public void end_alert(String... kvpair) {
        log.info("end_alert");
        HashMap<String, String> alertMap = getAlertMap(kvpair);
        log.debug("end_alert | Alert map : {}", alertMap.toString());
        timeSeriesDataInterface.end_alert(alertMap);
    }

    /**
     * Arguments alternate key, value; with an odd count the read of kvpair[i + 1] runs past the
     * end and throws. A repeated key keeps its last value.
     */
    private HashMap<String, String> getAlertMap(String... kvpair) {
        log.debug("getAlertMap | Key Value Pair : {}", kvpair.toString());
        HashMap<String, String> alertMap = new HashMap<String, String>();
        for (int i = 0; i < kvpair.length; i += 2)
            alertMap.put(kvpair[i], kvpair[i + 1]);
        return alertMap;
    }

    /**
     * type 0 judges the current run of consecutive anomalies: a run of at least min_count raises
     * an alert with the anchor bounds on every such call, and a shorter run ends the alert if the
     * interface reports one active. Any other type only compares the window's anomaly total with
     * min_count and raises or ends nothing. With min_count 3, flags T,T,T raise on the third
     * sample and again on a fourth T.
     */
    public boolean checkCummAnomalies(IncrementThetaV2 incrementThetaV2, int min_count, int type, double curr, long curr_timestamp) {
        if (type == 0) {
            if (incrementThetaV2.count_anomalies >= min_count) {
                log.info("checkCummAnomalies | Anomaly Found");
                 raise_alert("upper_prediction", Double.toString(incrementThetaV2.anchor_upper), "lower_prediction", Double.toString(incrementThetaV2.anchor_lower), "Current_value", Double.toString(curr), "Current_timestamp", Long.toString(curr_timestamp), "Algo", pipelineEntry.name);
                return true;
            } else {
                if (timeSeriesDataInterface.getAnomalityStatus()) {
                    log.info("checkCummAnomalies | Anomaly Ended");
                    end_alert("upper_prediction", Double.toString(incrementThetaV2.anchor_upper), "lower_prediction", Double.toString(incrementThetaV2.anchor_lower), "Current_value", Double.toString(curr), "Current_timestamp", Long.toString(curr_timestamp), "Algo", pipelineEntry.name);
                }
                return false;
            }
        } else {
            if (incrementThetaV2.total_anomalies >= min_count)
                return true;
        }
        return false;
    }

    /**
     * Keeps total_anomalies equal to the true flags in the is_anomaly ring and count_anomalies as
     * the current run length, which any non-anomalous sample resets to 0.
     */
    public void updateCounters(IncrementThetaV2 incrementThetaV2, boolean isAnom) {
        // The slot at curr_indx is overwritten now, so its flag is removed from the total first.
        if (incrementThetaV2.is_anomaly[incrementThetaV2.curr_indx])
            incrementThetaV2.total_anomalies--;
        // Post-increment moves to the next slot and wraps at window, so curr_indx follows the ring
        // of points written in containsAnomaly.
        incrementThetaV2.is_anomaly[incrementThetaV2.curr_indx++] = isAnom;
        if (incrementThetaV2.curr_indx == incrementThetaV2.window)
            incrementThetaV2.curr_indx = 0;
        if (isAnom) {
            incrementThetaV2.count_anomalies++;
            incrementThetaV2.total_anomalies++;
        } else {
            incrementThetaV2.count_anomalies = 0;
        }
    }

    /**
     * A candidate survives only if each enabled filter passes; a threshold of 0 or below disables
     * that filter.
     */
    public boolean filter_based_on_value(double currValue, IncrementThetaV2 thetaV2, ThetaConfigV2 thetaConfigV2) {
        boolean isAnomaly = true;
        if (thetaConfigV2.min_value_threshold > 0) {
            isAnomaly = currValue >= thetaConfigV2.min_value_threshold;
            if (!isAnomaly)
                return false;
        }

        if (thetaConfigV2.min_change_pct > 0) {
            double avg = thetaV2.new_mean;
            // Percent distance from the window mean: mean 50 and value 60 give 20, dropped if
            // min_change_pct is 25. A mean of 0 yields Infinity or NaN, neither of which compares
            // below the threshold, so the sample passes.
            double pct_change = (Math.abs(currValue - avg) * 100) / avg;
            log.debug("filter_based_on_value | AVG : {} | PCT Change : {}", avg, pct_change);
            if (pct_change < thetaConfigV2.min_change_pct)
                return false;
        }
        return true;
    }

    /**
     * Judges curr against the band from the previous call, or against the anchored band while a
     * run is open, then applies the value filters and tracks the run's polarity and length.
     */
    public boolean isAnomalyTheta_Internal(IncrementThetaV2 thetaV2, double curr, double old_val, long curr_timestamp, double u_theta, double l_theta, double alpha, int cond_type, ThetaConfigV2 thetaConfigV2) {
        boolean isAnomaly = false;
        if (thetaV2.count < thetaV2.window)
            return false;
        double upper_threshold;
        double lower_threshold;
        // while an anomaly is ongoing, compare against the bounds captured when it started
        if (thetaV2.anomaly_polarity == 0) {
            upper_threshold = thetaV2.upper_prediction;
            lower_threshold = thetaV2.lower_prediction;
        } else {
            upper_threshold = thetaV2.anchor_upper;
            lower_threshold = thetaV2.anchor_lower;
        }
        // cond_type 4 checks both sides, 2 only the lower bound, and any other value only the
        // upper bound.
        if (cond_type == 4) {
            if (upper_threshold < curr || lower_threshold > curr)
                isAnomaly = true;
        } else if (cond_type == 2) {
            if (lower_threshold > curr)
                isAnomaly = true;
        } else if (upper_threshold < curr)
            isAnomaly = true;


        if (isAnomaly)
            isAnomaly = filter_based_on_value(curr, thetaV2, thetaConfigV2);
        if (isAnomaly) {
            // Polarity is 1 above the band and -1 below it; a same-side repeat extends the run,
            // while an opposite-side one restarts its length but keeps the anchors.
            int anomaly_polarity = (curr > upper_threshold) ? 1 : (curr < lower_threshold ? (-1) : 0);
            if (thetaV2.anomaly_polarity == 0) {
                if (anomaly_polarity != 0) {
                    thetaV2.anomaly_polarity = anomaly_polarity;
                    thetaV2.anchor_upper = thetaV2.upper_prediction;
                    thetaV2.anchor_lower = thetaV2.lower_prediction;
                    thetaV2.anomaly_duration = 1;

                }
            } else {
                if (anomaly_polarity == thetaV2.anomaly_polarity) {
                    thetaV2.anomaly_duration++;
                    // Once a run outlasts anomaly_auto_clear_interval the state resets and this
                    // sample reports no anomaly, so later samples use the fresh band. With
                    // interval 3, samples above the anchor count 1, 2, 3, and the fourth reaches 4
                    // and clears.
                    if (thetaV2.anomaly_duration > thetaConfigV2.anomaly_auto_clear_interval) {
                        thetaV2.anomaly_polarity = 0;
                        thetaV2.anchor_upper = 0;
                        thetaV2.anchor_lower = 0;
                        thetaV2.anomaly_duration = 0;
                        isAnomaly = false;
                    }
                } else {
                    thetaV2.anomaly_polarity = anomaly_polarity;
                    thetaV2.anomaly_duration = 1;
                }
            }
        } else {
            // Any normal sample, or one dropped by the filters, closes the run and releases the
            // anchors.
            thetaV2.anomaly_polarity = 0;
            thetaV2.anchor_upper = 0;
            thetaV2.anchor_lower = 0;
            thetaV2.anomaly_duration = 0;
        }
        log.debug(" Subject : {} | Metric Name : {} | is Anomalous : {} ", timeSeriesDataInterface.getSubject(), timeSeriesDataInterface.getMetricName(), isAnomaly);

        return isAnomaly;
    }


    /**
     * Order matters: detection uses the band from the previous call, then the counters and alert
     * check run, and only then is the current sample folded into the model.
     */
    public boolean isAnomaly_Theta_Moving(IncrementThetaV2 incrementThetaV2, double u_theta, double l_theta, double alpha, double dev, double prev, double curr, long curr_timestamp, int min_count, int cond_type, int type, ThetaConfigV2 thetaConfigV2) {
        // A NaN sample is replaced by new_d / count, the mean of the window. With count 0 the
        // sample is skipped and false is returned.
        if (Double.isNaN(curr)) {
            if (incrementThetaV2.count <= 0)
                return false;
            curr = incrementThetaV2.new_d / incrementThetaV2.count;
        }
        // A NaN sample leaving the window is taken as the window mean too.
        if (Double.isNaN(prev))
            prev = incrementThetaV2.new_d / incrementThetaV2.count;
        // The u_theta and l_theta arguments are replaced here from dev, clamped at 0: dev 0.25
        // gives 1.25 and 0.8.
        if (dev < 0) dev = 0;
        u_theta = 1.0 + dev;
        l_theta = 1.0 / (1.0 + dev);
        boolean isAnom = isAnomalyTheta_Internal(incrementThetaV2, curr, prev, curr_timestamp, u_theta, l_theta, alpha, cond_type, thetaConfigV2);

        updateCounters(incrementThetaV2, isAnom);
        boolean cummAnom = checkCummAnomalies(incrementThetaV2, min_count, type, curr, curr_timestamp);
        log.debug("isAnomaly_Theta_Moving | Is Anomaly Found : {}", cummAnom);
        updateThetaAttributes(incrementThetaV2, curr, prev, l_theta, u_theta, alpha, cummAnom);
        return cummAnom;
    }

    /**
     * Resets the running sums and the rings for a window of win samples; win must be at least 1,
     * as containsAnomaly writes points[curr_indx] on the first call. The starting bounds are never
     * compared, because isAnomalyTheta_Internal returns false until the window is full.
     */
    private void initThetaModule(IncrementThetaV2 thetaV2, int win) {
        thetaV2.mse = 0.0;
        thetaV2.old_mean = 0.0;
        thetaV2.new_mean = 0.0;
        thetaV2.old_Std = 0.0;
        thetaV2.new_std = 0.0;
        thetaV2.new_a = 0.0;
        thetaV2.new_b = 0.0;
        thetaV2.old_c = 0.0;
        thetaV2.old_d = 0.0;
        thetaV2.new_d = 0.0;
        thetaV2.sumOfSqrs = 0.0;
        thetaV2.predictions = new ArrayList<>();

        thetaV2.window = win;
        thetaV2.points = new double[win];
        Arrays.fill(thetaV2.points, Double.NaN);

        thetaV2.count = 0;
        thetaV2.TIME_STAMP = System.currentTimeMillis();
        thetaV2.is_anomaly = new boolean[win];
        Arrays.fill(thetaV2.is_anomaly, false);
        thetaV2.curr_indx = 0;
        thetaV2.count_anomalies = 0;
        thetaV2.total_anomalies = 0;
        thetaV2.d = 0.0;
        thetaV2.upper_prediction = 0;
        thetaV2.lower_prediction = 9999999.9;

        log.debug("initThetaModule | Intialized theta attributes : {}", thetaV2.toString());
    }

    /**
     * The digest is created on the first call and sized by the windowSize in the config at that
     * moment; later calls reuse it and its arrays.
     */
    public boolean containsAnomaly(ThetaConfigV2 thetaConfigV2) {
        boolean status = false;
        IncrementThetaV2 incrementThetaV2;
        if (algoDigest == null) {
            incrementThetaV2 = new IncrementThetaV2();
            algoDigest = incrementThetaV2;
            initThetaModule(incrementThetaV2, thetaConfigV2.windowSize);
        } else
            incrementThetaV2 = (IncrementThetaV2) algoDigest;

        incrementThetaV2.TIME_STAMP = System.currentTimeMillis();
        // The update treats prev as the sample leaving the window.
        double prev = timeSeriesDataInterface.getOldSample(thetaConfigV2.windowSize);
        double curr = timeSeriesDataInterface.getCurrSample();
        long curr_timestamp = timeSeriesDataInterface.getCurrTimestamp();
        // The sample goes into the slot at curr_indx before isAnomaly_Theta_Moving advances that
        // index, so points and is_anomaly stay aligned.
        incrementThetaV2.points[incrementThetaV2.curr_indx] = curr;
        log.debug("containsAnomaly | prev : {} | curr : {} | curr timestamp : {}",prev,curr,curr_timestamp);
        status = isAnomaly_Theta_Moving(incrementThetaV2, thetaConfigV2.upperBound, thetaConfigV2.lowerBound, thetaConfigV2.alpha, thetaConfigV2.deviation, prev, curr,
                curr_timestamp, thetaConfigV2.minCount, thetaConfigV2.boundsToCheck, thetaConfigV2.pct_type, thetaConfigV2);
        return status;
    }

    /**
     * Parses the config from the pipeline entry's JSON on every call and runs one detection step;
     * any exception is logged and the call returns false.
     */
    public boolean checkAnomaly() {
        boolean status = false;
        try {
            Gson gson = new Gson();
            ThetaConfigV2 thetaConfigV2 = gson.fromJson(pipelineEntry.algoConfig.toString(), ThetaConfigV2.class);
            status = containsAnomaly(thetaConfigV2);
        } catch (Exception e) {
            log.error("checkAnomaly | Exception occur while submitting for checking anomaly : {}", e);
        }
        return status;
    }
}
