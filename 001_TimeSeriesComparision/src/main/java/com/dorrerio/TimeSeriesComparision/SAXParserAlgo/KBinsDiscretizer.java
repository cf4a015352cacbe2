/*
 * transform runs the checks, builds nBins-1 ascending edges by strategy, then places each value
 * among the edges by binary search.
 */
package com.dorrerio.TimeSeriesComparision.SAXParserAlgo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// This bins continuous data into intervals. Sets the value to 0 to n_bins - 1.
// Returns bins identifiers encoded as integers.
// Solely depends on the quality of its input data. Currently, it does not support handling missing values.
public class KBinsDiscretizer {
    private static final Logger log = LogManager.getLogger(KBinsDiscretizer.class);
    private int nBins;
    private String strategy;

    public KBinsDiscretizer(int nBins, String strategy) {
        this.nBins = nBins;
        this.strategy = strategy;
    }

    public List<Integer> transform(List<Double> X) {
        checkList(X);

        int nSamples = X.size();

        checkParams(nSamples);

        List<Double> binEdges = computeBins(X, nSamples, nBins, strategy);
        return digitize(X, binEdges);
    }

    /**
     * Both checks only log, so transform continues regardless. An unknown strategy falls into the
     * quantile branch, and fewer than two bins give no edges and every value bin 0. A null list
     * throws on size(), and an empty one throws in computeBins wherever edges need data.
     */
    private void checkParams(int nSamples) {
        if (nBins < 2) {
            log.error("checkParams | n_bins must be greater than or equal to 2.");
        }
        if (!(strategy.equals("uniform") || strategy.equals("quantile") || strategy.equals("normal"))) {
            log.error("checkParams | strategy must be 'uniform', 'quantile', or 'normal'.");
        }
    }

    private void checkList(List<Double> X) {
        if (X == null || X.isEmpty()) {
            log.error("checkList | List must not be null or empty.");
        }
    }

    /**
     * With nBins 5, normal ignores X and gives edges of about -0.84, -0.25, 0.25 and 0.84. Uniform
     * over min 0 and max 10 gives 2, 4, 6 and 8. Quantile on 10 sorted values takes indices 2, 4,
     * 6 and 8.
     */
    private List<Double> computeBins(List<Double> X, int nSamples, int nBins, String strategy) {
        List<Double> binEdges = new ArrayList<>();
        if (strategy.equals("normal")) {
            for (int i = 1; i < nBins; i++) {
                binEdges.add(normPpf((double) i / nBins));
            }
        } else if (strategy.equals("uniform")) {
            double min = Collections.min(X);
            double max = Collections.max(X);
            for (int i = 1; i < nBins; i++) {
                binEdges.add(min + i * (max - min) / nBins);
            }
        } else {
            List<Double> sorted = new ArrayList<>(X);
            Collections.sort(sorted);
            for (int i = 1; i < nBins; i++) {
                binEdges.add(sorted.get(i * nSamples / nBins));
            }
        }
        return binEdges;
    }

    private List<Integer> digitize(List<Double> X, List<Double> bins) {
        List<Integer> XDigit = new ArrayList<>();
        for (Double value : X) {
            // A value equal to an edge takes that edge's index, so it lands in the lower bin;
            // otherwise the insertion point is used. With edges [2,4,6,8], 4 gives 1, 5 gives 2
            // and 9 gives 4.
            int bin = Collections.binarySearch(bins, value);
            if (bin < 0) {
                bin = -bin - 1;
            }
            XDigit.add(bin);
        }
        return XDigit;
    }

    private double normPpf(double q) {
        // Inverse of the normal CDF (Percentage Point Function)
        return Math.sqrt(2) * erfinv(2 * q - 1);
    }

    /**
     * Approximates the inverse error function. x must lie strictly inside -1 to 1, which normPpf
     * keeps because i/nBins is strictly between 0 and 1. x = 0 returns 0.
     */
    private double erfinv(double x) {
        double sgn = (x < 0) ? -1 : 1;
        x = (1 - x) * (1 + x);
        double lnx = Math.log(x);
        double tt1 = 4.330746750799873 + 0.5 * lnx;
        double tt2 = 6.802721088435375 * lnx;
        return sgn * Math.sqrt(-tt1 + Math.sqrt(tt1 * tt1 - tt2));
    }
}
