/*
 * Flags points of a time series that fall outside a band predicted from a least-squares trend over
 * a sliding window. checkAnomaly reads the config, and containsAnomaly creates the IncrementTheta
 * state on first use and then hands each new sample to the moving check. There the sample is
 * judged against the band, recorded in a ring of per-sample verdicts, and counted to decide
 * whether to raise or end an alert; only after that is the band refreshed from it. A batch variant
 * judges a whole array and then rebuilds the model from its tail.
 */
package com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm;

import com.dorrerio.analysisXpert.algoManager.AlgoHandler;
import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesDataInterface;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThetaAnomalyDetection extends AlgoHandler {
  private static final Logger log = LogManager.getLogger(ThetaAnomalyDetection.class);

  public enum ThetaAnomalyType {
    VALUEOOB,
    VALUELTLB,
    VALUEHTUB
  }

  public ThetaAnomalyDetection(PipelineEntry pipelineEntry, TimeSeriesDataInterface timeSeriesDataInterface) {
    log.info("ThetaAnomalyDetection | Constructor");

    this.pipelineEntry = pipelineEntry;
    this.timeSeriesDataInterface = timeSeriesDataInterface;
  }

  /**
   * Folds curr into the sums and, once the window is full, refits the line and sets the band.
   * While the window fills, each sample is weighted by its position; afterwards, subtracting d
   * lowers every weight by one, curr enters at weight window, and old, the sample leaving, is
   * taken out of d. Returns false only for a sample that leaves the window still unfilled.
   */
  public boolean updateThetaAttributes(IncrementTheta theta, double curr, double old, double l_theta,
                                       double u_theta, double alpha) {
    if (theta.count < theta.window) {
      theta.count++;
      theta.c += theta.count * curr;
      theta.d += curr;
      if (theta.count != theta.window) return false;
    } else {
      theta.c += theta.window * curr - theta.d;
      theta.d += curr - old;
    }
    // k, b and a give the least-squares slope and intercept over positions 1 to window, and a + b
    // * window is the line's value at the last position. Example, window 3, samples 1, 2, 4: c =
    // 17, d = 7, k = 2, b = 1.5, a = -2/3, line value 3.83.
    double c = 2.0 * theta.c / theta.window;
    double d = (theta.window + 1.0) / theta.window * theta.d;
    double k = c - d;

    double b = 6 * k / (theta.window * theta.window - 1);
    double a = theta.d / theta.window - (theta.window + 1) / 2.0 * b;

    // Each bound is line + theta * (curr - line), then pulled toward curr by alpha. Continuing the
    // example with curr 4, thetas 1.5 and 0.667 and alpha 0, this gives 4.08 and 3.94, which are
    // rounded outward below to 5 and 3.
    double theta_upper_prediction = curr * u_theta + (1 - u_theta) * (a + b * theta.window);
    double theta_lower_prediction = curr * l_theta + (1 - l_theta) * (a + b * theta.window);
    theta.upper_prediction = theta_upper_prediction + alpha * (curr - theta_upper_prediction);
    theta.lower_prediction = theta_lower_prediction + alpha * (curr - theta_lower_prediction);

    // When curr lies below the line, the upper result comes out under the lower one, so the two
    // are swapped.
    if (theta.upper_prediction < theta.lower_prediction) {
      double x = theta.upper_prediction;
      theta.upper_prediction = theta.lower_prediction;
      theta.lower_prediction = x;
    }

    theta.upper_prediction = Math.ceil(theta.upper_prediction);
    theta.lower_prediction = Math.floor(theta.lower_prediction);
    log.debug("updateThetaAttributes | Updated theta attributes : {}", theta.toString());
    return true;
  }

  /**
   * Resets the state for a window of win. These starting bounds are never compared, since every
   * check returns early until the window fills.
   */
  public void initThetaModule(IncrementTheta theta, int win) {
    log.info("initThetaModule");
    theta.window = win;
    theta.count = 0;
    theta.TIME_STAMP = System.currentTimeMillis();
    theta.is_anomaly = new boolean[win];
    Arrays.fill(theta.is_anomaly, false); //java sets primitive data type boolean array element false by default.
    theta.curr_indx = 0;
    theta.count_anomalies = 0;
    theta.total_anomalies = 0;
    theta.c = 0.0;
    theta.d = 0.0;
    theta.upper_prediction = 0.0;
    theta.lower_prediction = 9999999.9;
    log.debug("initThetaModule | Intialized theta attributes : {}", theta.toString());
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

  private HashMap<String, String> getAlertMap(String... kvpair) {
    log.info("getAlertMap");
    log.debug("getAlertMap | Key Value Pair : {}", kvpair.toString());
    HashMap<String, String> alertMap = new HashMap<String, String>();
    //TODO: How to handle Number of values are not correct in KVPair.
    for (int i = 0; i < kvpair.length; i += 2) {
      alertMap.put(kvpair[i], kvpair[i + 1]);
    }

    return alertMap;
  }

  /**
   * While the window fills, it only feeds the model and answers false, including for the sample
   * that completes the window. Afterwards it compares curr with the stored band according to
   * cond_type and lets filter_based_on_value veto a hit, leaving the band unchanged.
   */
  public boolean isAnomalyTheta_Internal(IncrementTheta theta, double curr, double old_val, long curr_timestamp, double u_theta,
                                         double l_theta, double alpha, int cond_type, ThetaConfig thetaConfig) {
    boolean isAnomaly = false;
    log.debug("isAnomalyTheta_Internal | Theta Attributes : {} | Current Value : {}", theta.toString(), curr);

    if (theta.count < theta.window) {
      updateThetaAttributes(theta, curr, old_val, l_theta, u_theta, alpha);
      return false;
    }

    // 4: outside either bound, 2: below lower bound, otherwise: above upper bound
    if (cond_type == 4) {
      if (theta.upper_prediction < curr || theta.lower_prediction > curr) {
        isAnomaly = true;
      }
    } else if (cond_type == 2) {
      if (theta.lower_prediction > curr) {
        isAnomaly = true;
      }
    } else {
      if (theta.upper_prediction < curr) {
        isAnomaly = true;
      }
    }

    if (isAnomaly) {
      isAnomaly = filter_based_on_value(curr, theta, thetaConfig);
    }

    return isAnomaly;
  }

  //filter (min threshold or percent change) before counting an anomaly, returns true if the value still counts as anomalous.
  public boolean filter_based_on_value(double currValue, IncrementTheta theta, ThetaConfig tconfig) {
    log.info("filter_based_on_value");
    boolean isAnomaly = true;

    if (tconfig.min_value_threshold > 0.0) {
      isAnomaly = currValue >= tconfig.min_value_threshold;
      if (!isAnomaly) return false;
    }

    if (tconfig.min_change_pct > 0) {
      double avg = theta.d / theta.window;
      double pct_change = Math.abs(currValue - avg) * 100.0 / avg;
      log.debug("filter_based_on_value | AVG : {} | PCT Change : {}", avg, pct_change);
      if (pct_change >= tconfig.min_change_pct) {
        return true;
      } else {
        return false;
      }
    }

    return true;
  }

  /**
   * is_anomaly is a ring of the last window verdicts, written at curr_indx; total_anomalies counts
   * its true flags, and count_anomalies counts the current run of true verdicts. Example, window
   * 3, flags T, F, T, index 0, new T: slot 0's T leaves (total 1), the new T enters (total 2), and
   * the index becomes 1.
   */
  public void updateCounters(IncrementTheta incrementTheta, boolean isAnom) {
    log.info("updateCounters");
    //remove the oldest value in the window before its slot is overwritten
    if (incrementTheta.is_anomaly[incrementTheta.curr_indx]) {
      incrementTheta.total_anomalies--;
    }

    incrementTheta.is_anomaly[incrementTheta.curr_indx++] = isAnom;

    if (incrementTheta.curr_indx == incrementTheta.window) {
      incrementTheta.curr_indx = 0;
    }

    if (isAnom) {
      incrementTheta.count_anomalies++;
      incrementTheta.total_anomalies++;
    } else {
      incrementTheta.count_anomalies = 0;
    }
  }

  /**
   * type 0 uses the consecutive run and raises an alert on every call while the run reaches
   * min_count; below that, an alert is ended if the time series reports one as active. Other types
   * use the window count and raise or end nothing.
   */
  public boolean checkCummAnomalies(IncrementTheta incrementTheta, int min_count, int type, double curr, long curr_timestamp) {
    log.info("checkCummAnomalies");
    if (type == 0) {
      if (incrementTheta.count_anomalies >= min_count) {
        log.info("checkCummAnomalies | Anomaly Found");
        raise_alert("upper_prediction", Double.toString(incrementTheta.upper_prediction),
            "lower_prediction", Double.toString(incrementTheta.lower_prediction),
            "Current_value", Double.toString(curr),
            "Current_timestamp", Long.toString(curr_timestamp),
            "Algo", pipelineEntry.name
        );

        return true;
      } else {
        if (timeSeriesDataInterface.getAnomalityStatus()) {
          log.info("checkCummAnomalies | Anomaly Ended");
          end_alert("upper_prediction", Double.toString(incrementTheta.upper_prediction),
              "lower_prediction", Double.toString(incrementTheta.lower_prediction),
              "Current_value", Double.toString(curr),
              "Current_timestamp", Long.toString(curr_timestamp),
              "Algo", pipelineEntry.name
          );
        }
        return false;
      }
    } else {
      if (incrementTheta.total_anomalies >= min_count) {
        return true;
      }
    }
    return false;
  }

  public boolean isAnomaly_Theta_Moving(IncrementTheta incrementTheta, double u_theta, double l_theta,
                                        double alpha, double dev, double prev, double curr,
                                        long curr_timestamp, int min_count, int cond_type, int type, ThetaConfig thetaConfig) {
    log.info("isAnomaly_Theta_Moving");
    // A missing sample takes the mean of the samples in the model; with none yet, it returns false
    // and leaves the state untouched.
    if (Double.isNaN(curr)) {
      if (incrementTheta.count <= 0)
        return false;
      curr = incrementTheta.d / incrementTheta.count;
    }
    // A missing sample leaving the window is taken as the window mean too.
    if (Double.isNaN(prev))
      prev = incrementTheta.d / incrementTheta.count;

    // The u_theta and l_theta arguments are not used; both come from dev, so 0.5 gives 1.5 and
    // 0.667, and a negative dev gives 1 and 1.
    if (dev < 0.0) dev = 0.0;
    u_theta = 1.0 + dev;
    l_theta = 1.0 / (1.0 + dev);

    // curr is judged and counted against bounds from earlier samples before it is folded into the
    // model. During warm-up the check itself folds it in.
    boolean warmedUp = incrementTheta.count == incrementTheta.window;
    boolean isAnom = isAnomalyTheta_Internal(incrementTheta, curr, prev, curr_timestamp, u_theta, l_theta,
        alpha, cond_type, thetaConfig);
    log.debug("isAnomaly_Theta_Moving | Is Point Anomalous : {}", isAnom);

    updateCounters(incrementTheta, isAnom);
    boolean cummAnom = checkCummAnomalies(incrementTheta, min_count, type, curr, curr_timestamp);
    log.debug("isAnomaly_Theta_Moving | Is Anomaly Found : {}", cummAnom);

    if (warmedUp) {
      updateThetaAttributes(incrementTheta, curr, prev, l_theta, u_theta, alpha);
    }
    return cummAnom;
  }

  /**
   * Judges only when the model already spans a full window. Each non-NaN sample is checked against
   * the stored band, without the value filters, and counted. The alert decision then reports the
   * batch minimum for cond_type 2 and the maximum otherwise, each with the timestamp of its first
   * occurrence.
   */
  public boolean isAnomaly_Theta_Fixed(IncrementTheta incrementTheta, double u_theta, double l_theta,
                                       double alpha, double dev, double[] data, long[] timestamp, int sample_count,
                                       int min_count, int cond_type, int type, StringBuilder buf, StringBuilder condition_name, int win, ThetaConfig thetaConfig) {
    int i;
    boolean isAnomaly = false;
    u_theta = 1.0 + dev;
    l_theta = 1.0 / (1.0 + dev);

    if (incrementTheta.count > 0 && incrementTheta.count == incrementTheta.window) {
      double max = Double.NaN;
      double min = Double.NaN;
      long pointer_timestamp = 0;
      long max_timestamp = 0;

      for (i = 0; i < sample_count; i++) {
        double curr = data[i];
        long curr_timestamp = timestamp[i];

        if (Double.isNaN(curr)) continue;

        if (Double.isNaN(min) && !Double.isNaN(curr)) {
          min = curr;
          pointer_timestamp = curr_timestamp;
        } else {
          if (min > curr) {
            min = curr;
            pointer_timestamp = curr_timestamp;
          }
        }

        if (Double.isNaN(max) || max < curr) {
          max = curr;
          max_timestamp = curr_timestamp;
        }

        boolean is_anom = false;

        if (cond_type == 4) {
          if (incrementTheta.upper_prediction < curr || incrementTheta.lower_prediction > curr) {
            is_anom = true;
          }
        } else if (cond_type == 2) {
          if (incrementTheta.lower_prediction > curr) {
            is_anom = true;
          }
        } else if (incrementTheta.upper_prediction < curr) {
          is_anom = true;
        }

        updateCounters(incrementTheta, is_anom);
      }

      if (cond_type == 2) {
        isAnomaly = checkCummAnomalies(incrementTheta, min_count, type, min, pointer_timestamp);
      } else {
        isAnomaly = checkCummAnomalies(incrementTheta, min_count, type, max, max_timestamp);
      }

      // Dropped because initThetaModule below allocates a fresh ring.
      incrementTheta.is_anomaly = null;
    }

    // The model is rebuilt from the last win samples of this batch alone. NaN samples take the
    // running mean, and NaNs before the first real value are skipped.
    initThetaModule(incrementTheta, win);
    // Starting at sample_count - win, or at 0 for a shorter batch, this replays only the tail,
    // e.g. indices 6 to 9 for 10 samples and win 4. The sample that fills the window sets the new
    // band.
    for (i = Math.max(0, sample_count - win); i < sample_count; i++) {
      double curr = data[i];
      long curr_timestamp = timestamp[i];

      if (Double.isNaN(curr) && incrementTheta.count > 0) {
        curr = incrementTheta.d / incrementTheta.count;
      }

      if (!Double.isNaN(curr)) {
        // Passes 0.0 for the leaving sample, which the filling path never reads.
        isAnomalyTheta_Internal(incrementTheta, curr, 0.0, curr_timestamp, u_theta, l_theta, alpha, cond_type, thetaConfig);
      }
    }

    return isAnomaly;
  }

  @Override
  public boolean checkAnomaly() {
    log.info("checkAnomaly");
    // The cast is outside the try, so a config of another type throws to the caller; failures
    // inside the check are logged and read as no anomaly.
    ThetaConfig thetaConfig = (ThetaConfig)pipelineEntry.algoConfig;
    log.debug("checkAnomaly | Theta Config : {}", thetaConfig.toString());

    boolean status = false;
    try {
      status = containsAnomaly(thetaConfig.upperBound, thetaConfig.lowerBound, thetaConfig.alpha, thetaConfig.minCount,
            thetaConfig.deviation, thetaConfig.boundsToCheck, thetaConfig.win_type, thetaConfig.pct_type, thetaConfig.windowSize, thetaConfig);
    } catch (Exception e) {
      log.error("checkAnomaly | Exception occur while checking anomaly : {}", e);
    }

    return status;
  }

  private boolean containsAnomaly(double upr_theta, double low_theta, double alpha, int min_count, double deviation,
                                 int op_type,int window_type, int type, int win, ThetaConfig thetaConfig) {
    log.info("containsAnomaly");
    boolean status = false;

    IncrementTheta incrementTheta;
    // The state persists in the inherited algoDigest across calls, so win is taken from the config
    // only on the first call.
    if (algoDigest == null) {
      //Initialization of incrementTheta and store in algoDigest;
      incrementTheta = new IncrementTheta();
      algoDigest = incrementTheta;

      //call theta initialization module
      initThetaModule(incrementTheta, win);
    } else {
      incrementTheta = (IncrementTheta) algoDigest;
    }

    //compute current time stamp
    incrementTheta.TIME_STAMP = System.currentTimeMillis();
    log.debug("containsAnomaly | Increment Theta : {}", incrementTheta.toString());

    //get old and current sample of assigned sample data series
    double prev = timeSeriesDataInterface.getOldSample(win);
    double curr = timeSeriesDataInterface.getCurrSample();
    long curr_timestamp = timeSeriesDataInterface.getCurrTimestamp();

    //only non-zero window types are checked, using the moving window
    if (window_type != 0) {
      status = isAnomaly_Theta_Moving(incrementTheta, upr_theta, low_theta, alpha, deviation,
                            prev, curr, curr_timestamp, min_count, op_type, type, thetaConfig);
    }

    return status;
  }
}
