/*
 * Computes the Pearson correlation between an actual series and a predicted series after rotating
 * the predicted one circularly by a shift. The static method copies and rotates the predicted
 * list, then centres both series on their means. It divides the summed products of deviations by
 * the product of the root sums of squared deviations, giving a value in -1 to 1.
 */
package com.dorrerio.TimeSeriesComparision.PearsonCorelationAlgo;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PearsonCorelation {
    private static final Logger log = LogManager.getLogger(PearsonCorelation.class);

    public static double calcCorrelationWithShift(List<Double> actual, List<Double> predic, int shift){

        log.info("calcCorrelationWithShift | Actual : {} | Predicted : {} | Shift : {}", actual.toString(), predic.toString(), shift);

        List<Double> shiftedPredic = new ArrayList<>(predic);

        // rotate the predicted series by shift positions
        for (int i=0; i<predic.size(); i++){
            // The modulo plus the negative-index fix wraps any shift: for [a,b,c], shift 1 gives
            // [c,a,b] and shift -1 gives [b,c,a]. An empty list skips the loop, so no modulo by
            // zero occurs.
            int newPos = (i+shift)%predic.size();

            if(newPos<0){
                newPos += predic.size();
            }
            shiftedPredic.set(newPos, predic.get(i));
        }

        // find mean of actual and shifted predicted series
        double actualMean = actual.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double predicMean = shiftedPredic.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);

        // create deviations from the mean
        List<Double> aDiff = new ArrayList<>();
        List<Double> pDiff = new ArrayList<>();

        for (double value: actual){
            aDiff.add(value - actualMean);
        }

        for (double value: shiftedPredic){
            pDiff.add(value - predicMean);
        }

        // find numerator
        double numerator = 0;
        // pDiff is indexed by actual's size, so predic must be at least as long as actual;
        // otherwise get throws IndexOutOfBoundsException.
        for (int i = 0; i < actual.size(); i++) {
            numerator += aDiff.get(i) * pDiff.get(i);
        }

        // find denominator
        double aDiffSquareSum = 0;
        double pDiffSquareSum = 0;

        for (int i = 0; i < actual.size(); i++) {
            aDiffSquareSum += Math.pow(aDiff.get(i), 2);
            pDiffSquareSum += Math.pow(pDiff.get(i), 2);
        }

        double denominator = Math.sqrt(aDiffSquareSum) * Math.sqrt(pDiffSquareSum);

        // A constant or empty series has no spread; returning 0.0 avoids dividing by zero.
        return denominator == 0.0 ? 0.0 : numerator/denominator;
    }

}
