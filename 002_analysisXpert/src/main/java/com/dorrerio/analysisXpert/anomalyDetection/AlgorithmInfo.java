/*
 * Holds one algorithm's catalogue record: whether it is used for anomaly or outlier detection, the
 * class name to build, and its configuration object. AnomalyDetector fills these from JSON with
 * Gson and keeps only the ANOMALY_DETECTION records for its pipeline.
 */
package com.dorrerio.analysisXpert.anomalyDetection;

public class AlgorithmInfo {
    enum AlgorithmType {
        ANOMALY_DETECTION, OUTLIER_DETECTION
    }
    private AlgorithmType algorithmType;
    private String algorithmClassName;
    /**
     * Typed as Object, so its run-time type is whatever the JSON mapping or a setter puts there,
     * and readers cast it to the type they expect.
     */
    private Object algoConfig;

    public AlgorithmType getAlgorithmType() {
        return algorithmType;
    }
    public void setAlgorithmType(AlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }
    public String getAlgorithmClassName() {
        return algorithmClassName;
    }
    public void setAlgorithmClassName(String algorithmClassName) {
        this.algorithmClassName = algorithmClassName;
    }
    public Object getAlgoConfig() {
        return algoConfig;
    }
    public void setAlgoConfig(Object algoConfig) {
        this.algoConfig = algoConfig;
    }
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AlgorithmInfo{");
        sb.append("algorithmType=").append(algorithmType);
        sb.append(", algorithmClassName='").append(algorithmClassName).append('\'');
        sb.append(", algoConfig=").append(algoConfig);
        sb.append('}');
        return sb.toString();
    }
}
