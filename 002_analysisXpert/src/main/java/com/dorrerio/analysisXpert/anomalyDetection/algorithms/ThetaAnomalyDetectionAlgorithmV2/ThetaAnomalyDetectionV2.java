package com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithmV2;

import com.dorrerio.analysisXpert.algoManager.AlgoHandler;
import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesDataInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One sample is scored per checkAnomaly call. The first window samples only fill the sums, and
 * the next one builds the first bounds. After that, each sample is checked against bounds built
 * from earlier samples and then slid into the model.
 */
public class ThetaAnomalyDetectionV2 extends AlgoHandler {

    private static final Logger log = LogManager.getLogger(ThetaAnomalyDetectionV2.class);

    public static enum ThetaV2AnomalyType {
        VALUEOOB,
        VALUELTLB,
        VALUEHTUB
    };

    public ThetaAnomalyDetectionV2(PipelineEntry pipelineEntry, TimeSeriesDataInterface timeSeriesDataInterface){
        log.info("ThetaAnomalyDetectionV2 | Constructor");
        this.pipelineEntry = pipelineEntry;
        this.timeSeriesDataInterface = timeSeriesDataInterface;
    }


    public double avgMean(double current_val,
                          double first_val, int n, double old_mean){
        // sliding mean: the first value of the window is replaced by the current value

        // Example: n=4, old_mean=10, dropping 6 and adding 14 gives (40 + 8) / 4 = 12.
        return (n * old_mean + (current_val - first_val)) / n;
    }

    public double calcIncreStdDev(IncrementThetaV2 thetaV2, double newmean, double next_val, int size, double old_val){

        // sumOfSqrs must stay the window's sum of squares, so call this exactly once per slide.
        // Variance is E[x^2] - mean^2; Math.abs keeps a slightly negative rounding result from
        // turning the sqrt into NaN.
        thetaV2.sumOfSqrs = thetaV2.sumOfSqrs + (next_val * next_val) - (old_val * old_val);
        double variance = Math.abs((thetaV2.sumOfSqrs / size) - (newmean * newmean));
        return Math.sqrt(variance);
    }

    public double calcslideStdError(double oldstderror, double next_val, double new_prediction, int size, double old_prediction, double old_val){

        double var = 0;

        // if window size is one then assign value and return
        if(size == 1){
            var = var + (new_prediction - next_val) * (new_prediction - next_val);
        }
        else if(size < 20){
            // when sliding window has not converged
            var = oldstderror * oldstderror * (size - 1);
            var = var + (new_prediction - next_val) * (new_prediction - next_val);
            var /= size;
        }
        else{
            var = oldstderror * oldstderror * (size - 1);
            var = var + (new_prediction - next_val) * (new_prediction - next_val) - (old_prediction - old_val) * (old_prediction - old_val);
            var /= 20;
        }
        return Math.sqrt(var);
    }

    public double forecastTheta2(double val, double theta2, double alpha){
        // Theta V2, forecast theta2 by exponential smoothing
        return theta2 + alpha * (val - theta2);
    }

    public double forecastTheta0(double a, double b, int t){
        // Theta V2, linear trend forecast
        return a + b*t;
    }

    public double calctheta(double a, double b, int theta, double val, int t){
        // Theta V2, recompute theta
        return val * theta + (1 - theta) * (a + b*t);
    }

    /**
     * Makes the trend line pass through the mean at the centre index (n+1)/2. Example: n=20,
     * mean=50, b=1 gives 39.5.
     */
    public double calca(int n, double b, double mean){
        // Theta V2, intercept of the linear trend
        return mean - ((n + 1)/2.0)* b;
    }

    /**
     * A slide lowers every index by one, which subtracts the whole old sum old_d, and the new
     * value enters at index n. Example: for [1,2,3], c=14 and d=6; adding 4 gives 14 + 12 - 6 = 20
     * = 1*2 + 2*3 + 3*4.
     */
    public double calc(int n, double old_c, double new_val, double old_d){
        // Theta V2, sliding update of the index-weighted sum
        return old_c + n * new_val - old_d;
    }

    public double cald(double old_d, double new_val, double old_val){
        // Theta V2, sliding update of the window sum
        return old_d + new_val - old_val;
    }

    /**
     * Least-squares slope for indices 1..n. Example: [1,2,3] with c=14, d=6 gives 0.75 * (9.33 -
     * 8) = 1. With n=1 the factor divides by zero in double arithmetic and yields Infinity or NaN,
     * not an exception.
     */
    public double calcb(double new_c, double new_d, int n){
        // Theta V2, slope of the linear trend
        double c = (2 * new_c/n);
        double d = ((n + 1.0 )/n)* new_d;
        double k = 6.0 / (n * n - 1);
        return k* (c-d);
    }

    /**
     * Returns false while the window is still filling, when only the sums grow, and true after a
     * slide.
     */
    public boolean updateThetaAttributes(IncrementThetaV2 thetaV2, double curr, double old, double l_theta, double u_theta, double alpha){

        // accumulate sums until the window is full
        if(thetaV2.count < thetaV2.window){
            thetaV2.count++;
            thetaV2.old_mean = thetaV2.old_mean + curr;
            thetaV2.sumOfSqrs += curr * curr;

            // And for c, d - Laplacian eq. of theta method
            thetaV2.old_c += thetaV2.count * curr;
            thetaV2.old_d += curr;

            // old_mean becomes a mean only on the point that fills the window.
            if(thetaV2.count == thetaV2.window)
                thetaV2.old_mean = thetaV2.old_mean / thetaV2.window;

            return false;
        }
        else {
            // add new and remove old element
            thetaV2.new_mean = avgMean(curr, old, thetaV2.window, thetaV2.old_mean);

            // Laplacian method
            thetaV2.new_c = calc(thetaV2.window, thetaV2.old_c, curr, thetaV2.old_d);
            thetaV2.new_d = cald(thetaV2.old_d, curr, old);

            thetaV2.new_b = calcb(thetaV2.new_c, thetaV2.new_d, thetaV2.window);
            thetaV2.new_a = calca(thetaV2.window, thetaV2.new_b, thetaV2.new_mean);

            // theta 0 gives the trend value at t=window; theta 2 gives 2*curr minus that trend
            // value.
            thetaV2.theta0 = calctheta(thetaV2.new_a, thetaV2.new_b, 0, curr, thetaV2.window);
            thetaV2.theta2 = calctheta(thetaV2.new_a, thetaV2.new_b, 2, curr, thetaV2.window);


            thetaV2.thetaPredict0 = forecastTheta0(thetaV2.new_a, thetaV2.new_b, thetaV2.window);
            thetaV2.thetaPredict2 = forecastTheta2(curr, thetaV2.theta2, alpha);

            // Example: thetaPredict0=100 and thetaPredict2=120 give 101.
            double finalprediction = 0.95 * thetaV2.thetaPredict0 + 0.05 * thetaV2.thetaPredict2;

            thetaV2.predictions.add(finalprediction);

            // update std deviation
            thetaV2.new_std = calcIncreStdDev(thetaV2, thetaV2.new_mean, curr, thetaV2.window, old);

            // update upper and lower bound
            thetaV2.upper_prediction = finalprediction +  2.1 * thetaV2.new_std;
            thetaV2.lower_prediction = finalprediction - 2.1 * thetaV2.new_std;

            // TODO : Find a method to handle swapping of upper and lower bound in future
            if(thetaV2.upper_prediction < thetaV2.lower_prediction){
                double x = thetaV2.upper_prediction;
                thetaV2.upper_prediction = thetaV2.lower_prediction;
                thetaV2.lower_prediction = x;
            }

            // Rounding outward keeps the bounds whole numbers and never narrows the band.
            thetaV2.upper_prediction = Math.ceil(thetaV2.upper_prediction);
            thetaV2.lower_prediction = Math.floor(thetaV2.lower_prediction);

            log.debug(" Subject : {} | Metric Name : {} | Old Value : {} | Current value : {} | Updated theta attributes : {}",
                    timeSeriesDataInterface.getSubject(), timeSeriesDataInterface.getMetricName(), old, curr, thetaV2.toString());

            // TODO : Find a method to introduce MSE in a simpler way
            thetaV2.mse += Math.pow((finalprediction - curr), 2);
            // old_* are replaced only after all new_* values are computed, because avgMean, calc
            // and cald read the old ones.
            thetaV2.old_mean = thetaV2.new_mean;


            // update all attributes
            thetaV2.old_c = thetaV2.new_c;
            thetaV2.old_d = thetaV2.new_d;
            thetaV2.old_Std = thetaV2.new_std;

            // truncate predictions list if need
            if(thetaV2.predictions.size() > thetaV2.window){
                thetaV2.predictions.remove(0);
            }

        }

        return true;
    }

    public void raise_alert(String... kvpair){
        log.info("raise_alert");

        HashMap<String, String> alertMap = getAlertMap(kvpair);

        log.debug("raise_alert | Alert map : {}", alertMap.toString());
        timeSeriesDataInterface.raise_alert(alertMap);
    }

    public void end_alert(String... kvpair){
        log.info("end_alert");

        HashMap<String, String> alertMap = getAlertMap(kvpair);

        log.debug("end_alert | Alert map : {}", alertMap.toString());
        timeSeriesDataInterface.end_alert(alertMap);
    }

    /**
     * kvpair alternates key, value. An odd length throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its last value.
     */
    private HashMap<String, String> getAlertMap(String... kvpair){

        log.info("getAlertMap");
        log.debug("getAlertMap | Key Value Pair : {}", kvpair.toString());

        HashMap<String, String> alertMap = new HashMap<>();

        // generate HashMap from String list containing key-value pair
        for(int i = 0; i < kvpair.length; i+=2){
            alertMap.put(kvpair[i], kvpair[i + 1]);
        }

        return alertMap;
    }

    /**
     * For type 0, raise_alert fires on every call while count_anomalies >= min_count. end_alert is
     * sent only when the series currently reports an anomaly. Other types only compare
     * total_anomalies, with no alert.
     */
    public boolean checkCummAnomalies(IncrementThetaV2 incrementThetaV2, int min_count, int type, double curr, long curr_timestamp){

        log.info("checkCummAnomalies");

        if(type == 0){
            // persistent type is consecutive ( as oppose to 1, which is circular buffer )
            if(incrementThetaV2.count_anomalies >= min_count){
                log.info("checkCummAnomalies | Anomaly Found");

                raise_alert("upper_prediction", Double.toString(incrementThetaV2.upper_prediction),
                        "lower_prediction", Double.toString(incrementThetaV2.lower_prediction),
                        "Current_value", Double.toString(curr)
                        , "Current_timestamp", Long.toString(curr_timestamp)
                        , "Algo", pipelineEntry.name);

                return true;
            }
            else{
                // check if existing anomaly has ended
                if(timeSeriesDataInterface.getAnomalityStatus()){
                    log.info("checkCummAnomalies | Anomaly Ended");

                    end_alert("upper_prediction", Double.toString(incrementThetaV2.upper_prediction),
                            "lower_prediction", Double.toString(incrementThetaV2.lower_prediction),
                            "Current_value", Double.toString(curr)
                            , "Current_timestamp", Long.toString(curr_timestamp)
                            , "Algo", pipelineEntry.name);
                }

                return false;
            }
        }

        if(incrementThetaV2.total_anomalies >= min_count)
            return true;

        return false;
    }

    /**
     * The flag leaving the window is subtracted before its slot is overwritten, and then the index
     * advances. Example: window 3 with all points flagged gives totals 1, 2, 3, 3, so
     * total_anomalies covers the latest window points.
     */
    public void updateCounters(IncrementThetaV2 incrementThetaV2, boolean isAnom){
        log.info("updateCounters");

        // update total_anomaly based on old value
        if(incrementThetaV2.is_anomaly[incrementThetaV2.curr_indx])
            incrementThetaV2.total_anomalies -= 1;

        incrementThetaV2.is_anomaly[incrementThetaV2.curr_indx++] = isAnom;

        // restart persistence buffer if max size is reached
        if(incrementThetaV2.curr_indx == incrementThetaV2.window)
            incrementThetaV2.curr_indx = 0;

        // update total_anomaly based on new value
        if(isAnom){
            incrementThetaV2.count_anomalies += 1;
            incrementThetaV2.total_anomalies += 1;
        }
        else
            incrementThetaV2.count_anomalies = 0;

    }

    /**
     * Returns false for values below min_value_threshold or less than min_change_pct percent away
     * from new_mean. Example: mean 40 and value 52 give 30 %, which is kept. With mean 0 the ratio
     * is Infinity or NaN, and both pass.
     */
    public boolean filter_based_on_value(double currValue, IncrementThetaV2 thetaV2, ThetaConfigV2 thetaConfigV2){

        log.info("filter_based_on_value");

        boolean isAnomaly = true;

        // if some min value for overall range is needed
        if(thetaConfigV2.min_value_threshold > 0.0){
            isAnomaly = currValue >= thetaConfigV2.min_value_threshold;
            if(!isAnomaly)
                return false;
        }
        // if some minimum of % difference of new value with avg is needed
        if(thetaConfigV2.min_change_pct > 0){
            double avg = thetaV2.new_mean;
            double pct_change = (Math.abs(currValue - avg) * 100 / avg);

            log.debug("filter_based_on_value | AVG : {} | PCT Change : {}", avg, pct_change);

            if(pct_change < thetaConfigV2.min_change_pct)
                return false;
        }

        return true;
    }


    // TODO : Find a way to merge this method and the isAnomalyTheta method - once customize applications are added
    public boolean isAnomalyTheta_Internal(IncrementThetaV2 thetaV2, double curr, double old_val, long curr_timestamp, double u_theta, double l_theta, double alpha, int cond_type, ThetaConfigV2 thetaConfigV2){

        boolean isAnomaly = false;

        log.debug(" Theta Attributes : {} | Current Value : {}", thetaV2.toString(), curr);

        // check if window has not filled yet - else update counter, theta attributes and return false
        if(thetaV2.count < thetaV2.window){
            updateThetaAttributes(thetaV2, curr, old_val, l_theta, u_theta, alpha);

            return false;
        }

        // no bounds yet: the first sample after warm-up only builds them
        if(thetaV2.predictions.isEmpty())
            return false;

        // check for anomaly
        double upper_threshold, lower_threshold;
        // While an anomaly lasts, points are compared with the bounds frozen at its start, so
        // bands that follow the data cannot absorb the anomalous values.
        if(thetaV2.anomaly_polarity == 0){
            upper_threshold = thetaV2.upper_prediction;
            lower_threshold = thetaV2.lower_prediction;
        }else{
            upper_threshold = thetaV2.anchor_upper;
            lower_threshold = thetaV2.anchor_lower;
        }

        // cond_type 4 checks both sides, 2 checks only the lower side, and any other value checks
        // only the upper side.
        if(cond_type == 4){
            if(upper_threshold < curr || lower_threshold > curr)
                isAnomaly = true;
        }else if(cond_type == 2){
            if(lower_threshold > curr)
                isAnomaly = true;
        }else{
            // TODO : Handle else case, should be 1 then compare only with upper
            if(upper_threshold < curr)
                isAnomaly = true;
        }

        // TODO : Check if property can really be tested in unit test, or any other way
        // filter_based_on_value reduces the sensitivity of detection
        if(isAnomaly)
            isAnomaly = filter_based_on_value(curr,  thetaV2, thetaConfigV2);

        // track polarity and duration of the anomaly, keeping the thresholds anchored while it lasts
        if(isAnomaly){
            // Measured against the same thresholds just used, so the result is non-zero whenever
            // isAnomaly is still set.
            int anomaly_polarity = (curr > upper_threshold ? 1 : (curr < lower_threshold ? -1 : 0));
            if(thetaV2.anomaly_polarity == 0){
                // if there is no existing anomaly - start a new anomaly and populate anchors
                if(anomaly_polarity != 0){
                    thetaV2.anomaly_polarity = anomaly_polarity;
                    thetaV2.anchor_upper = thetaV2.upper_prediction;
                    thetaV2.anchor_lower = thetaV2.lower_prediction;
                    thetaV2.anomaly_duration = 1;
                }
            }
            else{
                // if existing anomaly is in same polarity then check if upper limit is reached or not
                if(anomaly_polarity == thetaV2.anomaly_polarity){
                    thetaV2.anomaly_duration += 1;
                    // With the default of 10, the 11th consecutive same-side point is reported as
                    // normal and the anchors are cleared, so the next point is compared with fresh
                    // bounds.
                    if(thetaV2.anomaly_duration > thetaConfigV2.anomaly_auto_clear_interval){
                        // clear anomaly if upper limit is reached
                        thetaV2.anomaly_polarity = 0;
                        thetaV2.anchor_upper = 0;
                        thetaV2.anchor_lower = 0;
                        thetaV2.anomaly_duration = 0;

                        isAnomaly = false;
                    }
                }
                else{
                    // start fresh anomaly if polarities do not match
                    thetaV2.anomaly_polarity = anomaly_polarity;
                    thetaV2.anomaly_duration = 1;
                }
            }

        }else{
            // clear any existing anomaly
            thetaV2.anomaly_polarity = 0;
            thetaV2.anchor_upper = 0;
            thetaV2.anchor_lower = 0;
            thetaV2.anomaly_duration = 0;
        }

        log.debug(" Subject : {} | Metric Name : {} | Old Value : {} | Current value : {} | Updated theta attributes : {} | is Anomalous : {} ",
                timeSeriesDataInterface.getSubject(), timeSeriesDataInterface.getMetricName(), old_val, curr, thetaV2.toString(), isAnomaly);

        return isAnomaly;
    }

    public boolean isAnomaly_Theta_Moving(IncrementThetaV2 incrementThetaV2, double u_theta, double l_theta, double alpha, double dev, double prev, double curr,  long curr_timestamp, int min_count, int cond_type, int type, ThetaConfigV2 thetaConfigV2) {

        log.info("isAnomaly_Theta_Moving");


        // A NaN sample is replaced by old_d / count, the mean of the window. With count 0 there is
        // no value to use, so no anomaly is reported.
        if (Double.isNaN(curr)) {
            if (incrementThetaV2.count <= 0) {
                return false;
            }
            curr = incrementThetaV2.old_d / incrementThetaV2.count;
        }
        // A NaN sample leaving the window is taken as the window mean too.
        if (Double.isNaN(prev)) {
            prev = incrementThetaV2.old_d / incrementThetaV2.count;
        }

        if (dev < 0.0) {
            dev = 0.0;
        }

        // TODO : Find a meaningful method to replace this logic
        u_theta = 1 + dev;
        l_theta = 1 / (1 + dev);

        // While the window fills, the check itself folds the sample in.
        boolean warmedUp = incrementThetaV2.count == incrementThetaV2.window;
        boolean isAnom = isAnomalyTheta_Internal(incrementThetaV2, curr, prev, curr_timestamp, u_theta, l_theta, alpha, cond_type, thetaConfigV2);
        log.debug("isAnomaly_Theta_Moving | Is Point Anomalous : {}", isAnom);

        // Counters must include this point before the cumulative check reads them.
        updateCounters(incrementThetaV2, isAnom);

        boolean cummAnom = checkCummAnomalies(incrementThetaV2, min_count, type, curr, curr_timestamp);
        log.debug("isAnomaly_Theta_Moving | Is Anomaly Found : {}", cummAnom);

        // once the window is full, slide the theta attributes with the current value
        if (warmedUp) {
            updateThetaAttributes(incrementThetaV2, curr, prev, l_theta, u_theta, alpha);
        }

        return cummAnom;
    }

    private void initThetaModule(IncrementThetaV2 thetaV2, int win){
        log.info("initThetaModule");

        thetaV2.mse = 0.0;
        thetaV2.old_mean = 0;
        thetaV2.new_mean = 0;
        thetaV2.old_Std = 0;
        thetaV2.new_std = 0;
        thetaV2.new_a = 0;
        thetaV2.new_b = 0;
        thetaV2.old_c = 0;
        thetaV2.old_d = 0;
        thetaV2.new_d = 0;
        thetaV2.sumOfSqrs = 0;
        thetaV2.predictions = new ArrayList<>();
        thetaV2.window = win;



        thetaV2.count = 0;
        thetaV2.TIME_STAMP = System.currentTimeMillis();

        thetaV2.is_anomaly = new boolean[win];
        Arrays.fill(thetaV2.is_anomaly, false);
        thetaV2.curr_indx = 0;
        thetaV2.count_anomalies = 0;
        thetaV2.total_anomalies = 0;
        thetaV2.d = 0;

        thetaV2.upper_prediction = 0;
        // These initial bounds are never compared, because scoring starts only after a slide has
        // overwritten them.
        thetaV2.lower_prediction = 9999999.9;

        log.debug("initThetaModule | Intialized theta attributes : {}", thetaV2.toString());
    }

    public boolean containsAnomaly(ThetaConfigV2 thetaConfigV2) {
        IncrementThetaV2 incrementThetaV2;
        boolean status = false;

        // State is created on the first call, and the buffer length is fixed by windowSize at that
        // time.
        if(algoDigest == null){
            incrementThetaV2 = new IncrementThetaV2();
            algoDigest = incrementThetaV2;
            initThetaModule(incrementThetaV2, thetaConfigV2.windowSize);
        }else{
            incrementThetaV2 = (IncrementThetaV2) algoDigest;
        }

        incrementThetaV2.TIME_STAMP = System.currentTimeMillis();
        // The sample windowSize steps back is the value leaving the window.
        double prev = timeSeriesDataInterface.getOldSample(thetaConfigV2.windowSize);
        double curr = timeSeriesDataInterface.getCurrSample();
        long curr_timestamp = timeSeriesDataInterface.getCurrTimestamp();

        log.debug("containsAnomaly | prev : {} | curr : {} | curr timestamp : {}",
                prev, curr, curr_timestamp);

        status = isAnomaly_Theta_Moving(incrementThetaV2, thetaConfigV2.upperBound, thetaConfigV2.lowerBound, thetaConfigV2.alpha,
                thetaConfigV2.deviation, prev, curr, curr_timestamp, thetaConfigV2.minCount,thetaConfigV2.boundsToCheck, thetaConfigV2.pct_type, thetaConfigV2);

        return status;
    }

    @Override
    public boolean checkAnomaly() {

        ThetaConfigV2 thetaConfigV2 = (ThetaConfigV2) pipelineEntry.algoConfig;
        boolean status = false;

        // Any exception is logged and the point is reported as not anomalous.
        try {
            status = containsAnomaly(thetaConfigV2);

        } catch (Exception e) {

            // report error here
            // TODO : Confirm the actions to be taken if exception occur here
            log.error("checkAnomaly | Exception occur while submitting for checking anomaly : {}", e);
        }

        return status;
    }
}
