/*
 * Holds the SAX discretization settings and hands out one lazily created shared instance through
 * double-checked locking on the volatile field and SAXConfig.class. SAXParser reads nBins and
 * strategy from that instance on every transform call.
 */
package com.dorrerio.TimeSeriesComparision.SAXParserAlgo;

import com.dorrerio.analysisXpert.algoManager.AlgoConfig;

import java.util.Arrays;

public class SAXConfig extends AlgoConfig {
    public static volatile SAXConfig instance;


    protected int nBins;
    protected String strategy;
    protected boolean raiseWarning;
    protected char[] alphabet;

    public SAXConfig() {
        nBins = 5;
        strategy = "quantile";
        raiseWarning = false;
        // The alphabet is sized from nBins only here, giving 'a' to 'e' for the default of 5, so a
        // later change to nBins does not resize it.
        alphabet = new char[nBins];

        // one letter per bin, starting at 'a'
        for (int i = 0; i < nBins; i++){
            alphabet[i] = (char)('a'+i);
        }
    }

    public static SAXConfig getInstance() {
        if(instance==null){
            synchronized (SAXConfig.class){
                if(instance==null){
                    instance = new SAXConfig();
                }
            }
        }
        return instance;
    }

    @Override
    public String toString() {
        return "SAXConfig{" +
                "nBins=" + nBins +
                ", strategy='" + strategy + '\'' +
                ", raiseWarning=" + raiseWarning +
                ", alphabet=" + Arrays.toString(alphabet) +
                '}';
    }
}
