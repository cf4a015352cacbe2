/*
 * Bundles the summary of one comparison: the set of test run ids, a map from test run id to a
 * duration string, a favourite name and an int comparison state. The only constructor takes all
 * four, so there is no empty instance to fill later. Collections are stored and returned by
 * reference.
 */
package com.dorrerio.TimeSeriesComparision.dto;

import java.util.HashMap;
import java.util.HashSet;

public class OverallSummery {

    /**
     * A HashSet, so a test run id given twice is kept once.
     */
    HashSet<Integer> testRuns;
    /**
     * Keys are test run ids like those in testRuns, but nothing checks that the two match.
     */
    HashMap<Integer,String> Duration;

    String favouriteName;
    int ComparisionState;

    public OverallSummery(HashSet<Integer> testRuns, HashMap<Integer,String> duration, String favouriteName, int comparisionState) {
        this.testRuns = testRuns;
        this.Duration = duration;
        this.favouriteName = favouriteName;
        this.ComparisionState = comparisionState;
    }

    public HashSet<Integer> getTestRuns() {
        return testRuns;
    }

    public void setTestRuns(HashSet<Integer> testRuns) {
        this.testRuns = testRuns;
    }

    public HashMap<Integer,String> getDuration() {
        return Duration;
    }

    /**
     * No "this." is needed because the field's capital D keeps it apart from the parameter.
     */
    public void setDuration(HashMap<Integer,String> duration) {
        Duration = duration;
    }

    public String getFavouriteName() {
        return favouriteName;
    }

    public void setFavouriteName(String favouriteName) {
        this.favouriteName = favouriteName;
    }

    public int getComparisionState() {
        return ComparisionState;
    }

    public void setComparisionState(int comparisionState) {
        ComparisionState = comparisionState;
    }

    @Override
    public String toString() {
        return "OverallSummery{" +
                "testRuns=" + testRuns +
                ", Duration=" + Duration +
                ", favouriteName='" + favouriteName + '\'' +
                ", ComparisionState=" + ComparisionState +
                '}';
    }
}
