/*
 * Flags anomalies in a streamed series by keeping a least-squares line over a sliding window,
 * updated incrementally from a weighted sum and a plain sum, and comparing each point with upper
 * and lower predictions built from that line. checkAnomaly parses the config on each sample, and
 * containsAnomaly keeps one IncrementTheta in the inherited algoDigest so the state lasts across
 * calls. isAnomaly_Theta_Moving checks a point against bounds fitted from earlier points, records
 * the flag in the circular buffer, lets checkCummAnomalies raise or end an alert, and only then
 * folds the point into the fit. isAnomaly_Theta_Fixed judges a whole batch and then refits from
 * it.
 */
package com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm;

import com.dorrerio.analysisXpert.algoManager.AlgoHandler;
import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesDataInterface;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThetaAnomalyDetection extends AlgoHandler
{
    private static final Logger log = LogManager.getLogger(ThetaAnomalyDetection.class);
    public enum ThetaAnomalyType
    {
        VALUEOOB, VALUELTLB, VALUEHTUB
    }

    public ThetaAnomalyDetection(PipelineEntry pipelineEntry, TimeSeriesDataInterface timeSeriesDataInterface)
    {
        log.info("ThetaAnomalyDetection | Constructor");
        this.pipelineEntry = pipelineEntry;
        this.timeSeriesDataInterface = timeSeriesDataInterface;
    }

    /**
     * Folds curr into the sums and recomputes the bounds. It returns false, with the bounds
     * unchanged, while the window is still filling; during filling the k-th value gets weight k in
     * c.
     */
    public  boolean  updateThetaAttributes(IncrementTheta theta, double curr, double old, double l_theta, double u_theta, double alpha)
    {
        if(theta.count < theta.window)
        {
            theta.count++;
            theta.c = theta.c + theta.count * curr;
            theta.d = theta.d + curr;
            if(theta.count != theta.window)
            {
                return false;
            }
        }
        else
        {
            // Subtracting the old d lowers every weight by one, so the oldest value drops to
            // weight 0, and curr enters at weight window. This needs d before old is removed,
            // which is why c is updated first.
            theta.c = theta.c + theta.window * curr - theta.d;
            theta.d = theta.d + (curr - old);
        }

        // With x = 1..n, c = Σx·y and d = Σy, these lines give the slope b = (12c −
        // 6(n+1)d)/(n(n²−1)) and the intercept a = mean − (n+1)/2·b. Example n = 3 with values 1,
        // 2, 3: c = 14, d = 6, k = 9.333 − 8 = 1.333, b = 1, a = 0, so the trend at x = 3 is 3.
        double c = (2 * theta.c)/theta.window;
        double d = ((theta.window + 1.0)/theta.window) * theta.d;
        double k = c - d;
        double b = (6*k) / (theta.window * theta.window - 1);
        double a = theta.d / theta.window - ((theta.window + 1)/2.0) * b;

        /*
         * Blend the current value with the fitted trend value at the last window position
         */

        double theta_upper_prediction = u_theta * curr + (1 - u_theta) * (a + b*theta.window);
        double theta_lower_prediction = l_theta * curr + (1 - l_theta) * (a + b*theta.window);
        // u_theta ≥ 1 pushes the blend past curr, away from the trend, and l_theta ≤ 1 keeps it
        // between the two; alpha then pulls each result toward curr. Example: trend 3, curr 5, u
        // 3, l 1/3, alpha 0.5 give blends 9 and 3.667, then 7 and 4.333.
        theta.upper_prediction = theta_upper_prediction + alpha * (curr - theta_upper_prediction);
        theta.lower_prediction = theta_lower_prediction + alpha * (curr - theta_lower_prediction);

        // When curr is below the trend, the u_theta blend lands below the l_theta one, so the pair
        // is swapped to keep upper ≥ lower.
        if(theta.upper_prediction < theta.lower_prediction)
        {
            double x = theta.upper_prediction;
            theta.upper_prediction = theta.lower_prediction;
            theta.lower_prediction = x;
        }
        // Rounding outward widens the band to whole numbers, so 7 and 4.333 become 7 and 4.
        theta.upper_prediction = Math.ceil(theta.upper_prediction);
        theta.lower_prediction = Math.floor(theta.lower_prediction);
        log.debug("updateThetaAttributes | Updated theta attributes : {}", theta.toString());
        return true;
    }

    /**
     * Resets all fit state for a window of win points. For win > 0, the bounds set here are
     * replaced by the first completed fit before any check reads them.
     */
    public void initThetaModule(IncrementTheta theta, int win)
    {
        log.info("initThetaModule");
        theta.window = win;
        theta.count = 0;
        theta.TIME_STAMP = System.currentTimeMillis();

        /*
         * anomalous array
         */
        theta.is_anomaly = new boolean[win];
        Arrays.fill(theta.is_anomaly, false);

        theta.curr_indx = 0;
        theta.count_anomalies = 0;
        theta.total_anomalies = 0;
        theta.c = 0;
        theta.d = 0;
        theta.upper_prediction = 0;
        theta.lower_prediction = 9999999.9;
        log.debug("initThetaModule | Intialized theta attributes : {}", theta.toString());
    }

    /**
     * Sends the pairs, as a map, to the time series interface, which owns the alert state that
     * checkCummAnomalies later reads through getAnomalityStatus.
     */
    public void raise_alert(String ... kvpair) {
        log.info("raise_alert");
        HashMap<String, String> alertMap = getAlertMap(kvpair);
        log.debug("raise_alert | Alert map : {}", alertMap.toString());
        timeSeriesDataInterface.raise_alert(alertMap);
    }

    public void end_alert(String ... kvpair) {
        log.info("end_alert");
        HashMap<String, String> alertMap = getAlertMap(kvpair);
        log.debug("end_alert | Alert map : {}", alertMap.toString());
        timeSeriesDataInterface.end_alert(alertMap);
    }

    /**
     * Reads kvpair as key, value, key, value. A repeated key keeps its last value, and an odd
     * count throws ArrayIndexOutOfBoundsException on the final key.
     */
    private HashMap<String, String> getAlertMap(String ... kvpair) {
        log.info("getAlertMap");
        log.debug("getAlertMap | Key Value Pair : {}", kvpair.toString());
        HashMap<String, String> alertMap = new HashMap<>();
        for(int i= 0;i < kvpair.length;i +=2) {
            alertMap.put(kvpair[i], kvpair[i+1]);
        }
        return alertMap;
    }

    /*
     * Returns true if anomaly found on current point else false
     */
    public boolean isAnomalyTheta_Internal(IncrementTheta theta, double curr, double old_val, long curr_timestamp, double u_theta, double l_theta, double alpha, int cond_type, ThetaConfig thetaConfig)
    {
        // The bounds used here come from earlier points. curr is folded in by this method only
        // while filling; after that the caller does it.
        boolean isAnomaly = false;

        log.debug("isAnomalyTheta_Internal | Theta Attributes : {} | Current Value : {}", theta.toString(), curr);

        // The filling call's result is dropped, so even the call that completes the fit reports no
        // anomaly, since there were no bounds before it.
        if(theta.count < theta.window) /* return false while the window is still being filled */
        {
            updateThetaAttributes(theta, curr, old_val, l_theta, u_theta, alpha);
            return false;
        }

        // cond_type 4 checks both sides, 2 only the lower side, and any other value only the upper
        // side; a point exactly on a bound counts as normal.
        if(cond_type == 4)
        {
            /*
             * point falling outside either bound
             */
            if(theta.upper_prediction < curr || theta.lower_prediction > curr)
            {
                isAnomaly = true;
            }
        }
        else if(cond_type == 2)
        {
            /*
             * point falling below the lower bound
             */
            if(theta.lower_prediction > curr)
            {
                isAnomaly = true;
            }
        }
        else
        {
            /*
             * point falling above the upper bound
             */
            if(theta.upper_prediction < curr)
            {
                isAnomaly = true;
            }
        }

        // A bound breach is kept only if it also passes the value filters.
        if(isAnomaly)
        {
            isAnomaly = filter_based_on_value(curr, theta, thetaConfig);
        }
        return isAnomaly;
    }

    /**
     * Applies two optional filters, each skipped when its threshold is zero or below.
     */
    public boolean filter_based_on_value(double currValue, IncrementTheta theta, ThetaConfig tconfig)
    {
        log.info("filter_based_on_value");
        boolean isAnomaly = true;
        // With the default threshold 10, a breach at 8 returns false.
        if(tconfig.min_value_threshold > 0)
        {
            isAnomaly = (currValue >= tconfig.min_value_threshold);
            if(!isAnomaly)
                return false;
        }

        if(tconfig.min_change_pct > 0) /* when min_change_pct is zero no percentage filter is applied */
        {
            //get average of all window
            double avg = theta.d/theta.window;

            //get % change of current point with respect to avg
            double pct_change = Math.abs(currValue - avg) * 100 / avg;

            // Reached through isAnomalyTheta_Internal, avg is the mean of the window without curr.
            // Example: avg 50 and curr 70 give 40%, which passes the default 25; curr 60 gives 20%
            // and is dropped.
            log.debug("filter_based_on_value | AVG : {} | PCT Change : {}", avg, pct_change);
            //not anomalous when the change is below min_change_pct
            if(pct_change < tconfig.min_change_pct)
                return false; /* return false when anomaly is not found */
        }
        return true; /* return true when anomaly is found */
    }

    /**
     * count_anomalies is the run of consecutive anomalous calls and drops to 0 on any normal one,
     * while total_anomalies is the number of true flags among the last window calls. is_anomaly
     * must have window slots, as initThetaModule sets up.
     */
    public void updateCounters(IncrementTheta incrementTheta, boolean isAnom)
    {
        log.info("updateCounters");
        // curr_indx holds the oldest flag, which is overwritten now, so total_anomalies counts the
        // latest window flags.
        if(incrementTheta.is_anomaly[incrementTheta.curr_indx])
        {/* decrementing total anomalies when array contains anomalous points */
            incrementTheta.total_anomalies--;
        }
        // Example: window 3, flags [T,F,T], index 0, total 2. A new false flag first drops total
        // to 1, then overwrites slot 0 and moves the index to 1.
        incrementTheta.is_anomaly[incrementTheta.curr_indx++] = isAnom;

        if(incrementTheta.curr_indx == incrementTheta.window) // when 'CurrIndex' crosses the window size then index will be rest to 0 and will be replaced from beginning of array
            incrementTheta.curr_indx = 0;

        if(isAnom)
        {/* incrementing count anomalies and total anomalies when anomaly found */
            incrementTheta.count_anomalies++;
            incrementTheta.total_anomalies++;
        }
        else
        {
          incrementTheta.count_anomalies = 0;
        }
    }

    /**
     * Type 0 tests the consecutive run and drives alerting: an alert is raised on every call while
     * the run is at least min_count, and otherwise one is ended only if the interface reports one
     * active. Any other type only compares the in-window total and raises or ends nothing.
     */
    public boolean checkCummAnomalies(IncrementTheta incrementTheta, int min_count, int type, double curr, long curr_timestamp)
    {
        log.info("checkCummAnomalies");
        if(type==0)
        {
            if(incrementTheta.count_anomalies >= min_count) /* return true when consecutive anomalies reach the minimum count */
            {
                log.info("checkCummAnomalies | Anomaly Found");
                raise_alert("upper_prediction", Double.toString(incrementTheta.upper_prediction), "lower_prediction", Double.toString(incrementTheta.lower_prediction),
                        "Current_value",Double.toString(curr), "Current_timestamp", Long.toString(curr_timestamp), "Algo", pipelineEntry.name);
                return true;
            }
            else
            {
                if(timeSeriesDataInterface.getAnomalityStatus()){
                    log.info("checkCummAnomalies | Anomaly Ended");
                    end_alert("upper_prediction", Double.toString(incrementTheta.upper_prediction), "lower_prediction", Double.toString(incrementTheta.lower_prediction),
                            "Current_value",Double.toString(curr), "Current_timestamp", Long.toString(curr_timestamp), "Algo", pipelineEntry.name);
                }
                return false;
            }
        }
        else
        {
            if(incrementTheta.total_anomalies >= min_count) /* return true when total anomalies in the window reach the minimum count */
                return true;
            return false;
        }
    }

    /**
     * Called once per sample. A NaN curr is replaced by d/count, the mean of the values seen so
     * far (the window mean once full), and nothing changes if no value has been seen yet.
     */
    public boolean isAnomaly_Theta_Moving(IncrementTheta incrementTheta, double u_theta, double l_theta, double alpha, double dev, double prev, double curr, long curr_timestamp, int min_count, int cond_type, int type, ThetaConfig thetaConfig)
    {
        log.info("isAnomaly_Theta_Moving");
        if(Double.isNaN(curr))
        {
           if(incrementTheta.count <= 0)
           {
               return false;
           }

           curr = incrementTheta.d/incrementTheta.count;
        }
        // A missing sample leaving the window is taken as the window mean too.
        if(Double.isNaN(prev))
        {
            prev = incrementTheta.d/incrementTheta.count;
        }

        // dev replaces the passed thetas: dev 2 gives u_theta 3 and l_theta 1/3. A negative dev is
        // clamped so both become 1, which puts both blends at curr, rounded outward.
        if(dev < 0)
        {
            dev = 0;
        }

        u_theta = 1 + dev; // u_theta >= 1 i.e up prediction point
        l_theta = 1/(1 + dev); // l_theta <= 1 i.e down prediction point

        // While the window fills, the check itself folds curr in.
        boolean warmedUp = incrementTheta.count == incrementTheta.window;
        // warmedUp is read before the check because the check's filling call can complete the
        // window, and updating again for that same point would count it twice.
        boolean isAnom = isAnomalyTheta_Internal(incrementTheta, curr, prev, curr_timestamp, u_theta, l_theta, alpha, cond_type, thetaConfig);
        log.debug("isAnomaly_Theta_Moving | Is Point Anomalous : {}", isAnom);
        // Counters run on every sample, so a filling sample records a normal flag and resets the
        // consecutive run.
        updateCounters(incrementTheta, isAnom);
        boolean cummAnom = checkCummAnomalies(incrementTheta, min_count, type, curr, curr_timestamp);
        log.debug("isAnomaly_Theta_Moving | Is Anomaly Found : {}", cummAnom);
        // Folding curr in after the check keeps each point judged against bounds fitted without
        // it; prev is the value leaving the window.
        if(warmedUp)
        {
            updateThetaAttributes(incrementTheta, curr, prev, l_theta, u_theta, alpha);
        }
        return cummAnom;
    }

    public boolean isAnomaly_Theta_Fixed(IncrementTheta incrementTheta, double u_theta, double l_theta, double alpha, double dev,double data[], long timestamp[], int sample_count, int min_count, int cond_type, int type, StringBuilder buf, StringBuilder condition_name, int win, ThetaConfig thetaConfig)
    {
        // Judges this batch against the previous batch's bounds, then discards the state and
        // refits from the last win samples of this batch alone. Returns false when there was no
        // earlier fit.
        boolean isAnomaly = false;
        // As in the moving check, dev replaces the passed thetas.
        u_theta = 1 + dev;  // u_theta >= 1 i.e up prediction point
        l_theta = 1 / ( 1 + dev);  // l_theta <= 1 i.e down prediction point
        double max = 0, min = 0, curr = 0;
        boolean is_anom;
        long pointer_timestamp = 0, max_timestamp = 0, curr_timestamp;

        if(incrementTheta.count > 0 && incrementTheta.count == incrementTheta.window) /* evaluate the samples only when the module already holds a fit */
        {
            // NaN until the first real value replaces it.
            max = Double.NaN;
            min = Double.NaN;
            pointer_timestamp = 0;

            // Every non-NaN sample is compared with the same stored bounds, which stay fixed for
            // the whole batch, and is recorded in the circular flags; NaN samples are skipped
            // entirely.
            for(int i = 0; i < sample_count; i++)
            {
                curr = data[i];
                curr_timestamp = timestamp[i];

                if(!Double.isNaN(curr))
                {
                    // check if collecting min
                    if(Double.isNaN(min) && !Double.isNaN(curr))
                    {
                        min = curr;
                        pointer_timestamp = curr_timestamp;
                    }
                    else if (min > curr)
                    {
                        min = curr;
                        pointer_timestamp = curr_timestamp;
                    }

                    // check if collecting max
                    if (Double.isNaN(max) || max < curr)
                    {
                        max = curr;
                        max_timestamp = curr_timestamp;
                    }

                    is_anom = false;


                    if(cond_type == 4)
                    {
                        /*
                         * point falling outside either bound
                         */
                        if(incrementTheta.upper_prediction < curr || incrementTheta.lower_prediction > curr)
                        {
                            is_anom = true;
                        }
                    }
                    else if(cond_type == 2)
                    {
                        /*
                         * point falling below the lower bound
                         */
                        if(incrementTheta.lower_prediction > curr)
                        {
                            is_anom = true;
                        }
                    }
                    else if(incrementTheta.upper_prediction < curr)
                    {
                        /*
                         * point falling above the upper bound
                         */
                        is_anom = true;
                    }
                    updateCounters(incrementTheta, is_anom);
                }
            }

            // The alert reports the batch minimum for lower-bound checks and the batch maximum
            // otherwise, each with its own timestamp; with type 0 the run tested is the one at the
            // end of the batch.
            if(cond_type == 2)
                isAnomaly = checkCummAnomalies(incrementTheta, min_count, type, min, pointer_timestamp);
            else
                isAnomaly = checkCummAnomalies(incrementTheta, min_count, type, max, max_timestamp);

            // initThetaModule below allocates a fresh flag array of win slots.
            incrementTheta.is_anomaly = null;
        }

        // initialize object again
        initThetaModule(incrementTheta, win);

        // Only the last win samples refit. If fewer values go in, the window stays unfilled, and
        // the next call skips evaluation and returns false. A NaN takes the running mean once one
        // value is in, while leading NaNs are dropped and so leave the window short.
        for(int i = Math.max(0, sample_count - win); i < sample_count; i++)
        {
            curr = data[i];
            curr_timestamp = timestamp[i];

            if(Double.isNaN(curr))
            {
                if(incrementTheta.count >0)
                {
                    curr = incrementTheta.d / incrementTheta.count;
                }
            }

            if(!Double.isNaN(curr))
            {
                // old_val is 0 because the filling branch never reads it; the result is dropped
                // since these calls only fill the fit.
                isAnomalyTheta_Internal(incrementTheta, curr, 0, curr_timestamp, u_theta, l_theta, alpha, cond_type, thetaConfig);
            }
        }
        return isAnomaly;
    }

    /**
     * Reparses the pipeline entry's JSON on every call. Gson starts from the ThetaConfig defaults,
     * so only keys present in the JSON change them. A parse failure propagates, while any
     * exception from detection is logged and reported as no anomaly.
     */
    public boolean checkAnomaly()
    {
        log.info("checkAnomaly");
        Gson gson = new Gson();
        ThetaConfig thetaConfig = gson.fromJson(pipelineEntry.algoConfig.toString(), ThetaConfig.class);
        log.debug("checkAnomaly | Theta Config : {}", thetaConfig.toString());
        boolean status = false;
        try
        {
            status = containsAnomaly(thetaConfig.upperBound, thetaConfig.lowerBound, thetaConfig.alpha, thetaConfig.minCount, thetaConfig.deviation, thetaConfig.boundsToCheck, thetaConfig.win_type, thetaConfig.pct_type, thetaConfig.windowSize, thetaConfig);
        }
        catch (Exception e)
        {
            log.error("checkAnomaly | Exception occur while checking anomaly : {}",e);
        }
        return status;
    }

    /**
     * op_type arrives as boundsToCheck and pct_type as the counting type.
     */
    private boolean containsAnomaly(double upr_theta, double low_theta, double alpha, int min_count, double deviation, int op_type, int window_type, int pct_type, int win, ThetaConfig thetaConfig)
    {
        log.info("containsAnomaly");
        double prev, curr;
        boolean status = false;
        IncrementTheta incrementTheta;
        long curr_timestamp;

        // The state is created once, on the first call, with the window given then. Later calls
        // reuse algoDigest, so a changed windowSize does not resize it.
        if(algoDigest == null)
        {
            incrementTheta = new IncrementTheta();
            algoDigest = incrementTheta;
            initThetaModule(incrementTheta, win);
        }
        else
        {
            incrementTheta = (IncrementTheta) algoDigest;
        }

        incrementTheta.TIME_STAMP = System.currentTimeMillis();
        log.debug("containsAnomaly | Increment Theta : {}", incrementTheta.toString());

        prev = timeSeriesDataInterface.getOldSample(win);
        curr = timeSeriesDataInterface.getCurrSample();
        curr_timestamp = timeSeriesDataInterface.getCurrTimestamp();

        // With window_type 0, every call returns false and only TIME_STAMP changes.
        if(window_type != 0)
        {
            status = isAnomaly_Theta_Moving(incrementTheta, upr_theta, low_theta, alpha, deviation, prev, curr, curr_timestamp, min_count, op_type, pct_type, thetaConfig);
        }
        return status;
    }

}
