/*
 * Carries one pipeline step from the catalogue to the factory: its name, the class to build and
 * that class's configuration.
 */
package com.dorrerio.analysisXpert.anomalyDetection;

public class PipelineEntry {
  public String name;
  public String algoClassName;
  public Object algoConfig;

  public PipelineEntry(String name, String algoClassName, Object algoConfig) {
    this.name = name;
    this.algoClassName = algoClassName;
    this.algoConfig = algoConfig;
  }
}
