package com.dorrerio.analysisXpert.anomalyDetection;

import java.util.Comparator;
import java.util.List;

/**
 * Name of an algorithm in use, read from Mongo through Gson.
 */
public class AlgorithmName {
    private String name;

    public String getName() {
        return name;
    }

    /**
     * Orders the list by name, which sets the order of the pipeline.
     */
    public static void sort(List<AlgorithmName> algorithmNameList) {
        algorithmNameList.sort(Comparator.comparing(AlgorithmName::getName));
    }

    @Override
    public String toString() {
        return "AlgorithmName{" + "name='" + name + '\'' + '}';
    }
}
