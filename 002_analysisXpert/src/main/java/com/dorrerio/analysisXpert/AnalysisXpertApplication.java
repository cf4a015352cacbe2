package com.dorrerio.analysisXpert;

/**
 * Entry point; the arguments are ignored and main returns immediately.
 */
public class AnalysisXpertApplication {
    public static void main(String[] args) {
    }
}
