/*
 * Scores how alike two equal-length integer series are in shape. cosineSimilarity converts both
 * series to doubles and z-scores each one against its own mean and population standard deviation.
 * It then returns the cosine of the two z-scored vectors, which lies in -1 to 1 and equals their
 * Pearson correlation. The private helpers run in that order and share no state. arrayToList is a
 * separate boxing helper.
 */
package com.dorrerio.TimeSeriesComparision.CosineComparisionAlgo;

import com.dorrerio.TimeSeriesComparision.dto.CompareResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CosineComparision {

    private static final Logger log = LogManager.getLogger(CosineComparision.class);

    CompareResult compareResult = new CompareResult();

    /**
     * Example: [1,2,3] and [2,4,6] both z-score to about [-1.22,0,1.22], giving a dot product of 3
     * over norms √3·√3, so the result is 1.0. Comparing [3,2,1] with [1,2,3] gives -1.0.
     */
    public static double cosineSimilarity(List<Integer> timeSeries1, List<Integer> timeSeries2) {
        if (timeSeries1.size() != timeSeries2.size()) {
            log.error(" cosineSimilarity | Both time series must have the same length.");
            throw new IllegalArgumentException("Both time series must have the same length.");
        }

        int n = timeSeries1.size();
        double[] AArray = convertToDouble(timeSeries1);
        double[] BArray = convertToDouble(timeSeries2);

        double meanA = calculateMean(AArray);
        double meanB = calculateMean(BArray);

        double[] ANorm = normalizeArray(AArray, meanA);
        double[] BNorm = normalizeArray(BArray, meanB);

        double dotProduct = calculateDotProduct(ANorm, BNorm);
        double normA = calculateNorm(ANorm);
        double normB = calculateNorm(BNorm);

        // A norm is zero when its series is constant, because normalizeArray then yields all
        // zeros, or when the series is empty. Returning 0.0 here keeps NaN out of the result.
        if (normA == 0.0 || normB == 0.0) {
            return 0.0;
        } else {
            return dotProduct / (normA * normB);
        }
    }

    /**
     * Unboxes each element by index, so a null element throws NullPointerException.
     */
    private static double[] convertToDouble(List<Integer> list) {
        double[] doubleArr = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            doubleArr[i] = list.get(i);
        }
        return doubleArr;
    }

    private static double calculateMean(double[] arr) {
        double sum = 0.0;
        for (double value : arr) {
            sum += value;
        }
        return sum / arr.length;
    }

    private static double[] normalizeArray(double[] arr, double mean) {
        double[] normalizedArr = new double[arr.length];
        double std = calculateStandardDeviation(arr, mean);
        for (int i = 0; i < arr.length; i++) {
            // A constant series has no spread; map it to zeros instead of NaN
            normalizedArr[i] = std == 0.0 ? 0.0 : (arr[i] - mean) / std;
        }
        return normalizedArr;
    }

    /**
     * Population form: it divides by n, not n-1. For example, [1,2,3] with mean 2 gives sqrt(2/3),
     * about 0.816.
     */
    private static double calculateStandardDeviation(double[] arr, double mean) {
        double sum = 0.0;
        for (double value : arr) {
            sum += Math.pow((value - mean), 2);
        }
        double variance = sum / arr.length;
        return Math.sqrt(variance);
    }

    private static double calculateDotProduct(double[] arr1, double[] arr2) {
        double dotProduct = 0.0;
        for (int i = 0; i < arr1.length; i++) {
            dotProduct += arr1[i] * arr2[i];
        }
        return dotProduct;
    }

    private static double calculateNorm(double[] arr) {
        double sum = 0.0;
        for (double value : arr) {
            sum += Math.pow(value, 2);
        }
        return Math.sqrt(sum);
    }

    /**
     * Boxes each value into a new ArrayList in the same order.
     */
    public static List<Double> arrayToList(double[] array) {
        List<Double> list = new ArrayList<>();
        for (double value: array) {
            list.add(value);
        }
        return list;
    }
}
