/*
 * Tracks alerts per tier and per metric and builds a system health report from them. addAlert and
 * removeAlert file each AlertInfo under its service key in tierMap and its metric key in the
 * tier's metric map. Each then calls updateCriticality to re-check that metric. When more than 25
 * percent of the metric's subjects have alerts it is marked critical and its tier enters
 * anomalousTierMap; when the share falls back, the tier can leave again. checkSystemHealth reads
 * only anomalousTierMap, while getMetricDetails searches tierMap.
 */
package com.dorrerio.analysisXpert.healthMonitor;

import com.dorrerio.analysisXpert.healthMonitor.dto.SystemHealthResponseDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemHealth {
  private static final Logger log = LogManager.getLogger(SystemHealth.class);

  /**
   * Tiers that have had a metric turn critical, keyed by tier name. A tier leaves this map only
   * when one of its metrics stops being critical and its metric map is then empty, or when the
   * maps are cleared.
   */
  protected HashMap<String,TierHealth> anomalousTierMap;
  /**
   * Every tier with a tracked metric, keyed by service key. A tier is dropped as soon as its
   * metric map is empty after a criticality check.
   */
  protected HashMap<String,TierHealth> tierMap;

  public SystemHealth() {
    log.info(" CONSTRUCTOR");
    anomalousTierMap = new HashMap<String,TierHealth>();
    tierMap = new HashMap<String,TierHealth>();
  }

  //TODO - To change Numof Anomalous in alert as number of server on which errors discovered

  protected void addAlert(AlertInfo ai) {
    // A tier is created on its first alert.
    String tierKey = ai.getServiceKey();
    TierHealth th = null;
    if((th = tierMap.get(tierKey)) == null) {
      th = new TierHealth(tierKey);
      tierMap.put(tierKey,th);
    }
    log.debug(" Tier Health : {}", th);
    String metricKey = ai.getMetricKey();
    TierMetricHealth tmh = null;
    // The metric entry is built from the first alert for its metric key, so numSubjects and the
    // names come only from that alert. Later alerts just join alertMap, and a repeated alert key
    // replaces the stored alert, so it is counted once.
    if((tmh = th.anomalousMetricList.get(metricKey)) == null) {
      tmh = new TierMetricHealth();
      tmh.th = th;
      tmh.metricGroupId = ai.getMetricGroupId();
      tmh.metricGroupName = ai.getMetricGroupName();
      tmh.metricId = ai.getMetricId();
      tmh.metricName = ai.getMetricName();
      tmh.critical = false;
      tmh.numSubjects = ai.getNumSubjects();
      tmh.alertMap.put(ai.getAlertKey(), ai);
      th.anomalousMetricList.put(metricKey, tmh);
    } else {
      tmh.alertMap.put(ai.getAlertKey(),ai);
    }
    log.debug(" Tier Metric Health : {}", tmh);
    updateCriticality(tmh);
  }


  /**
   * NOWCRITICAL and NOMORECRITICAL mark a change of the critical flag; CRITICAL and NORMAL mean
   * the flag stays as it was.
   */
  private enum CRITICALSTATUS {
    NOWCRITICAL,
    NOMORECRITICAL,
    NORMAL,
    CRITICAL
  }

  private void updateCriticality(TierMetricHealth tmh) {
    // The threshold is a percentage of subjects. The NORMAL and CRITICAL outcomes need no action,
    // so the switch handles only the two transitions.
    CRITICALSTATUS cst = checkCriticality(tmh, 25);
    log.debug(" Criticality Status : {}",cst);
    switch(cst) {
      case NOWCRITICAL:
        tmh.critical = true;
        // Stores the metric in the tier's map under its group-and-name key and raises
        // criticalCount, which the report methods use to pick tiers.
        tmh.th.addAnomalousMetricInMap(tmh);
        anomalousTierMap.put(tmh.th.tierName,tmh.th);
        break;
      case NOMORECRITICAL:
        tmh.critical = false;
        tmh.th.removeFromAnomalousMetricMap(tmh);
        if(tmh.th.anomalousMetricList.size() == 0) anomalousTierMap.remove(tmh.th.tierName);
        break;
    }
    log.debug(" Tier Metric Health : {}",tmh);
    log.debug(" Anomalous Tier Map : {}",anomalousTierMap);
    // Runs for every outcome, so a tier whose metric map has emptied also leaves tierMap, and its
    // next alert starts a fresh TierHealth.
    if(tmh.th.anomalousMetricList.size() == 0) tierMap.remove(tmh.th.tierName);
  }

  protected CRITICALSTATUS checkCriticality(TierMetricHealth tmh, int threshold) {
    CRITICALSTATUS cs = CRITICALSTATUS.NORMAL;
    // With numSubjects at zero or below, the result is NORMAL and no division happens.
    if(tmh.numSubjects > 0) {
      int anomalousCount = tmh.alertMap.size();
      log.debug(" Anomalous Count : {}", anomalousCount);
      log.debug(" Num Of Subjects : {}", tmh.numSubjects);
      // The percentage is computed in integer arithmetic and only then widened to double, so it
      // truncates. For example, 1 alert of 3 subjects gives 33, which is critical at threshold 25.
      // Both 1 of 4 and 51 of 200 give 25 (the second instead of 25.5), and neither is above the
      // threshold.
      double anomalousPercent = (anomalousCount*100)/(tmh.numSubjects);
      log.debug(" Anomalous Percentage : {}", anomalousPercent);
      if(anomalousPercent > threshold) {
        cs = (tmh.critical)? CRITICALSTATUS.CRITICAL : CRITICALSTATUS.NOWCRITICAL;
      } else {
        cs = (tmh.critical)? CRITICALSTATUS.NOMORECRITICAL : CRITICALSTATUS.NORMAL;
      }
    }
    return cs;
  }

  protected void removeAlert(AlertInfo ai) {
    String tierKey = ai.getServiceKey();
    TierHealth th = null;
    // Alerts for an unknown tier or metric key are ignored.
    if ((th = tierMap.get(tierKey)) == null) return;
    String metricKey = ai.getMetricKey();
    TierMetricHealth tmh = null;
    if ((tmh = th.anomalousMetricList.get(metricKey)) == null) return;
    AlertInfo storedai = tmh.alertMap.get(ai.getAlertKey());
    if(storedai != null) {
      tmh.alertMap.remove(ai.getAlertKey());
    }
    log.debug(" Tier Health : {}", th);
    log.debug(" Tier Metric Health : {}", tmh);
    // Criticality is re-checked whether or not the alert key was found.
    updateCriticality(tmh);
  }

  /**
   * Picks one of three states. NORMAL applies when no tier is anomalous. CRITICAL applies when any
   * metric is critical and lists only those metrics. Otherwise SOMESERVICEISSUES lists the
   * non-critical metrics of anomalous tiers.
   */
  protected SystemHealthResponseDTO checkSystemHealth() {
    SystemHealthResponseDTO shrdto = new SystemHealthResponseDTO();
    int anomalousServicesCount = anomalousTierMap.size();
    if(anomalousServicesCount == 0) {
      shrdto.hs = SystemHealthResponseDTO.HealthState.NORMAL;
      shrdto.healthResponse = SystemHealthResponseDTO.HealthState.NORMAL.label;
    } else {
      HashMap<String, SystemHealthResponseDTO.TierHealthDTO> tierHealthDTOHashMap = getCriticalTierList(shrdto);
      if(tierHealthDTOHashMap.size() > 0) {
        shrdto.hs = SystemHealthResponseDTO.HealthState.CRITICAL;
        shrdto.healthResponse = SystemHealthResponseDTO.HealthState.CRITICAL.label;
        shrdto.thdtohashmap = tierHealthDTOHashMap;
      } else {
        HashMap<String, SystemHealthResponseDTO.TierHealthDTO> thdtohashmap = getTiersWithAlertsList(shrdto);
        shrdto.hs = SystemHealthResponseDTO.HealthState.SOMESERVICEISSUES;
        shrdto.healthResponse = SystemHealthResponseDTO.HealthState.SOMESERVICEISSUES.label;
        shrdto.thdtohashmap = thdtohashmap;
      }
    }
    log.debug(" System Health Response DTO : {}",shrdto);
    return shrdto;
  }

  /**
   * Returns the first metric whose name contains the query, ignoring case, among tiers in tierMap
   * whose criticalCount is above zero. The metric itself need not be critical. When several names
   * match, HashMap order decides which one wins. For example, a query of cpu matches a metric
   * named Host CPU Usage.
   */
  protected MetricDetails getMetricDetails(String metricName) {
    MetricDetails metricDetails = new MetricDetails();
    Iterator<Map.Entry<String,TierHealth>> itr = tierMap.entrySet().iterator();
    while(itr.hasNext()) {
      Map.Entry<String,TierHealth> entry = itr.next();
      TierHealth th = entry.getValue();
      if(th.criticalCount > 0) {
        Iterator<Map.Entry<String,TierMetricHealth>> mItr = th.anomalousMetricList.entrySet().iterator();
        while(mItr.hasNext()) {
          Map.Entry<String, TierMetricHealth> mentry = mItr.next();
          TierMetricHealth tmh = mentry.getValue();
          if(tmh.metricName.toLowerCase().contains(metricName.toLowerCase())) {
            metricDetails.metricGroupId = tmh.metricGroupId;
            metricDetails.metricGroupName = tmh.metricGroupName;
            metricDetails.metricId = tmh.metricId;
            metricDetails.metricName = tmh.metricName;
            Iterator<Map.Entry<String, AlertInfo>> aItr = tmh.alertMap.entrySet().iterator();
            HashMap<String, MetricDetails.SubjectValueAndTimeDetailsDTO> metricSubjectValueDetails = new HashMap<String, MetricDetails.SubjectValueAndTimeDetailsDTO>();
            while(aItr.hasNext()) {
              Map.Entry<String, AlertInfo> aEntry = aItr.next();
              // Subjects key the result, so when two alerts share a subject only the one visited
              // last remains.
              MetricDetails.SubjectValueAndTimeDetailsDTO subjectValueAndTimeDetailsDTO = metricDetails.new SubjectValueAndTimeDetailsDTO(aEntry.getValue().getSubject(), aEntry.getValue().getAlertValue());
              metricSubjectValueDetails.put(aEntry.getValue().getSubject(), subjectValueAndTimeDetailsDTO);
            }
            metricDetails.metricSubjectValueAndTimeDetails = metricSubjectValueDetails;
            return metricDetails;
          }
        }
      }
    }
    // With no match, the query is echoed back as metricName along with a status message, and no
    // ids or subject details are set here.
    metricDetails.metricName = metricName;
    metricDetails.status = "Their is no issue exist regarding this metric. So, we do not have any info regarding this metric.";
    return metricDetails;
  }

  protected boolean clearSystemHealth() {
    log.info("clearing system health");
    try{
      // Both maps are emptied together. The old TierHealth objects are discarded, not reset, so
      // the next alert rebuilds its tier from scratch.
      anomalousTierMap.clear();
      tierMap.clear();
      return true;
    }catch (Exception e){
      log.error("Exception occur while clearing system health");
      return false;
    }
  }

  /** List of all Tiers with critical status */
  private HashMap<String, SystemHealthResponseDTO.TierHealthDTO> getCriticalTierList(SystemHealthResponseDTO shrdto) {
    return getFilterTierList(shrdto, true);
  }

  /** List of all Tiers with are not critical */
  private HashMap<String, SystemHealthResponseDTO.TierHealthDTO> getTiersWithAlertsList(SystemHealthResponseDTO shrdto) {
    return getFilterTierList(shrdto, false);
  }

  /** Get list of Tiers Filter relay on Tier Critical Status
   * @param critical = true return all tier with critical state, If critical = false return all tier who are not critical
   * */
  private HashMap<String, SystemHealthResponseDTO.TierHealthDTO> getFilterTierList(SystemHealthResponseDTO shrdto, boolean critical) {
    HashMap<String, SystemHealthResponseDTO.TierHealthDTO> thdtohashmap = new HashMap<String, SystemHealthResponseDTO.TierHealthDTO>();
    Iterator<Map.Entry<String,TierHealth>> itr = anomalousTierMap.entrySet().iterator();
    while(itr.hasNext()) {
        Map.Entry<String, TierHealth> entry = itr.next();
        TierHealth th = entry.getValue();
        // Only tiers with criticalCount above zero are examined, in both filter modes.
        if(th.criticalCount > 0) {
          Iterator<Map.Entry<String, TierMetricHealth>> mItr = th.anomalousMetricList.entrySet().iterator();
          while(mItr.hasNext()) {
            Map.Entry<String, TierMetricHealth> mentry = mItr.next();
            TierMetricHealth tmh = mentry.getValue();
            if(critical) {
              if (tmh.critical) {
                // Each matching metric is appended to its tier's DTO, so a tier with two matching
                // metrics yields one entry that holds two MetricDTOs.
                SystemHealthResponseDTO.TierHealthDTO thdto = updateTierHealthDTO(thdtohashmap, shrdto, tmh, th);
                thdtohashmap.put(th.tierName, thdto);
              }
            } else if(!tmh.critical) {
              SystemHealthResponseDTO.TierHealthDTO thdto = updateTierHealthDTO(thdtohashmap, shrdto, tmh, th);
              thdtohashmap.put(th.tierName, thdto);
            }
          }
        }
      }
    return thdtohashmap;
  }

  /** Update Tier Details like MetricGroup Name, Metric Name and Total Number of Discovered Anomalous in Alerts */
  private SystemHealthResponseDTO.TierHealthDTO updateTierHealthDTO(HashMap<String, SystemHealthResponseDTO.TierHealthDTO> thdtohashmap, SystemHealthResponseDTO shrdto, TierMetricHealth tmh, TierHealth th) {
    SystemHealthResponseDTO.TierHealthDTO thdto;
    // Reuses the DTO already built for this tier so that its metrics accumulate in one list.
    if(thdtohashmap.containsKey(th.tierName)) {
      thdto = thdtohashmap.get(th.tierName);
    } else {
      thdto = shrdto.new TierHealthDTO();
    }
    List<SystemHealthResponseDTO.TierHealthDTO.MetricDTO> metricDTOList = thdto.metricDTOList;
    if(metricDTOList == null) {
      metricDTOList = new ArrayList<SystemHealthResponseDTO.TierHealthDTO.MetricDTO>();
    }
    metricDTOList = addMetricDTOList(metricDTOList, tmh, thdto);
    thdto.tier = th.tierName;
    thdto.metricDTOList = metricDTOList;
    return thdto;
  }

  /** Add Metrics of Tier with Alert details */
  private List<SystemHealthResponseDTO.TierHealthDTO.MetricDTO> addMetricDTOList(List<SystemHealthResponseDTO.TierHealthDTO.MetricDTO> metricDTOList, TierMetricHealth tmh, SystemHealthResponseDTO.TierHealthDTO thdto) {
    SystemHealthResponseDTO.TierHealthDTO.MetricDTO metricDTO = thdto.new MetricDTO();
    metricDTO.metricGroupId = tmh.metricGroupId;
    metricDTO.metricGroupName = tmh.metricGroupName;
    metricDTO.metricId = tmh.metricId;
    metricDTO.metricName = tmh.metricName;
    String []parameters = new String[1];
    // The single parameter reports the number of alerts; for example, three alerts give Found
    // issue in 3 server.
    parameters[0] = "Found issue in " + tmh.alertMap.size() + " server";
    metricDTO.parameters = parameters;
    metricDTOList.add(metricDTO);
    return metricDTOList;
  }
}
