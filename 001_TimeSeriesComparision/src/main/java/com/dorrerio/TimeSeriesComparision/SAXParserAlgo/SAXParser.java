/*
 * Turns a numeric series into bin indices. transform z-scores the series with its own mean and
 * population standard deviation. It then discretizes the result with a KBinsDiscretizer built from
 * the shared SAXConfig's nBins and strategy, which are read again on each call.
 */
package com.dorrerio.TimeSeriesComparision.SAXParserAlgo;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAXParser {
    private static final  Logger log = LogManager.getLogger(SAXParser.class);
    public List<Integer> transform(List<Double> X) {
        log.debug("Transform | Input data: " + X);
        List<Double> normalizedX = normalize(X);

        KBinsDiscretizer discretizer = new KBinsDiscretizer(SAXConfig.getInstance().nBins, SAXConfig.getInstance().strategy);
        return discretizer.transform(normalizedX);
    }

    private List<Double> normalize(List<Double> X) {
        log.info("Normalize | Input data: " + X);
        double mean = X.stream().mapToDouble(val -> val).average().orElse(0.0);
        // Example: [1,2,3,4,5] becomes about [-1.41,-0.71,0,0.71,1.41]. Default quantile bins map
        // this to [0,0,1,2,3], since values equal to an edge take the lower bin.
        double stdDev = Math.sqrt(X.stream().mapToDouble(val -> Math.pow(val - mean, 2)).average().orElse(0.0));

        List<Double> normalizedX = new ArrayList<>();
        for (double val : X) {
            // A flat series has no spread; map it to zeros instead of NaN
            normalizedX.add(stdDev == 0.0 ? 0.0 : (val - mean) / stdDev);
        }
        return normalizedX;
    }
}
