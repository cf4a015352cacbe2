/*
 * Checks the comparison's building blocks one at a time. It covers SAX binning and symbol strings,
 * cosine similarity of symbol lists, and Pearson correlation against a rotated predicted series.
 * It also covers the TimeSeriesUtility helpers that trim series, format elapsed times and pair
 * values with timestamps. Each test builds its own objects or calls static methods, so no state
 * passes from one test to another.
 */
package com.dorrerio.TimeSeriesComparision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrerio.TimeSeriesComparision.CosineComparisionAlgo.CosineComparision;
import com.dorrerio.TimeSeriesComparision.PearsonCorelationAlgo.PearsonCorelation;
import com.dorrerio.TimeSeriesComparision.SAXParserAlgo.KBinsDiscretizer;
import com.dorrerio.TimeSeriesComparision.SAXParserAlgo.SAXParser;
import com.dorrerio.TimeSeriesComparision.util.TimeSeriesUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ComparisonRulesTest {

    /**
     * Ten evenly spaced values, so bin edges fall at predictable places; tests that change a
     * series work on copies, since List.of is immutable.
     */
    private static final List<Double> TEN = List.of(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0);

    /**
     * The expected lists hold for five bins because each edge value goes to the lower bin.
     */
    @Test
    void saxBinsByStrategy() {
        // a value equal to an edge stays in the lower bin
        assertEquals(List.of(0, 0, 0, 1, 1, 2, 2, 3, 3, 4), new KBinsDiscretizer(5, "quantile").transform(TEN));
        // Here 10 replaces 9, so the uniform range 0..10 splits into five bins of width 2 with
        // edges 2, 4, 6, 8. The edge values 2, 4, 6 and 8 stay low, so 0,1,2 give 0, 3,4 give 1,
        // 5,6 give 2, 7,8 give 3 and 10 gives 4. That matches the quantile pattern above.
        assertEquals(List.of(0, 0, 0, 1, 1, 2, 2, 3, 3, 4), new KBinsDiscretizer(5, "uniform").transform(List.of(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 10.0)));
        // With the normal strategy and five bins, 0 lands in the middle bin and -1 and 1 land in
        // the two outer bins.
        assertEquals(List.of(0, 2, 4), new KBinsDiscretizer(5, "normal").transform(List.of(-1.0, 0.0, 1.0)));
        // z-normalized, then the default 5 quantile bins; scaling the input changes nothing
        assertEquals(new SAXParser().transform(TEN), new SAXParser().transform(TEN.stream().map(v -> v * 7 + 3).toList()));
    }

    @Test
    void cosineOfCentredSymbols() {
        // A positive multiple of the same list gives a cosine of 1.
        assertEquals(1.0, CosineComparision.cosineSimilarity(List.of(1, 2, 3), List.of(2, 4, 6)), 1e-9);
        // The reversed list only gives -1 if each list is centred on its mean first: 1,2,3 becomes
        // -1,0,1 and 3,2,1 becomes 1,0,-1.
        assertEquals(-1.0, CosineComparision.cosineSimilarity(List.of(1, 2, 3), List.of(3, 2, 1)), 1e-9);
        // Centring 2,2,2 gives all zeros, so the result is exactly 0 rather than NaN; it is
        // compared with no tolerance.
        assertEquals(0.0, CosineComparision.cosineSimilarity(List.of(1, 2, 3), List.of(2, 2, 2)));
        // Lists of different lengths are rejected instead of being truncated.
        assertThrows(IllegalArgumentException.class, () -> CosineComparision.cosineSimilarity(List.of(1, 2), List.of(1, 2, 3)));
    }

    /**
     * The shift rotates the predicted series, not the actual one; values leaving one end come back
     * at the other.
     */
    @Test
    void pearsonRotatesThePredictedSeries() {
        List<Double> actual = List.of(1.0, 2.0, 3.0, 4.0);
        assertEquals(1.0, PearsonCorelation.calcCorrelationWithShift(actual, actual, 0), 1e-9);
        // shifting right by one puts 4 first: 4,1,2,3
        assertEquals(PearsonCorelation.calcCorrelationWithShift(actual, List.of(4.0, 1.0, 2.0, 3.0), 0),
                PearsonCorelation.calcCorrelationWithShift(actual, actual, 1), 1e-9);
        // Rotating 2,3,4,1 right by one gives 1,2,3,4, which matches actual exactly.
        assertEquals(1.0, PearsonCorelation.calcCorrelationWithShift(actual, List.of(2.0, 3.0, 4.0, 1.0), 1), 1e-9);
        // A negative shift rotates left, so 4,1,2,3 becomes 1,2,3,4.
        assertEquals(1.0, PearsonCorelation.calcCorrelationWithShift(actual, List.of(4.0, 1.0, 2.0, 3.0), -1), 1e-9);
        // a constant series has no correlation, not NaN
        assertEquals(0.0, PearsonCorelation.calcCorrelationWithShift(actual, List.of(2.0, 2.0, 2.0, 2.0), 0));
    }

    @Test
    void minLengthTrimsEverySeries() {
        TimeSeriesUtility utility = new TimeSeriesUtility();
        // Mutable copies are needed because getMinLengthList trims the lists in place.
        List<List<Double>> lists = new ArrayList<>(List.of(new ArrayList<>(TEN), new ArrayList<>(TEN.subList(0, 4))));
        assertEquals(4, utility.getMinLength(lists));
        // With no lists at all, the minimum stays at its start value of Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, utility.getMinLength(List.of()));
        // Every list is cut to its first three elements, including the one that was already short.
        utility.getMinLengthList(lists, 3);
        assertEquals(List.of(List.of(0.0, 1.0, 2.0), List.of(0.0, 1.0, 2.0)), lists);
    }

    @Test
    void elapsedTimesAndMergeHelpers() {
        // Times are measured from the first timestamp. 3,726,000 - 1000 = 3,725,000 ms = 1h 2m 5s.
        // 93,601,000 - 1000 = 93,600 s = 26h, so hours do not wrap at 24.
        assertEquals(List.of("00:00:00", "01:02:05", "26:00:00"), TimeSeriesUtility.getElapsedTimes(List.of(1000L, 3_726_000L, 93_601_000L)));
        // A null list gives an empty list, not an exception.
        assertEquals(List.of(), TimeSeriesUtility.getElapsedTimes(null));
        // Each value and timestamp at the same index become one map with the keys "timestamp" and
        // "value".
        assertEquals(List.of(Map.of("timestamp", "t1", "value", 1.5)), TimeSeriesUtility.mergeSeriesWithTimestamps(List.of(1.5), List.of("t1")));
        // Lists of unequal length throw instead of being paired partially.
        assertThrows(IllegalArgumentException.class, () -> TimeSeriesUtility.mergeSeriesWithTimestamps(List.of(1.5), List.of()));
    }
}
