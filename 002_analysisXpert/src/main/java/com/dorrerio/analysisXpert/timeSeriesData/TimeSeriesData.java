package com.dorrerio.analysisXpert.timeSeriesData;

import com.dorrerio.analysisXpert.algoManager.AlgoHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One metric's samples and timestamps, handed to the analysis steps one sample at a time.
 */
public class TimeSeriesData implements TimeSeriesDataInterface
{
  private final String metricName;
  private final String subject;
  private final double[] samples;
  private final long[] timestamps;
  private int index = 0;
  private boolean anomalityOpen = false;

  public TimeSeriesData(String metricName, String subject, double[] samples, long[] timestamps)
  {
    this.metricName = metricName;
    this.subject = subject;
    this.samples = samples;
    this.timestamps = timestamps;
  }

  /**
   * Reads "timestamp,value" lines; the file name is the metric name.
   */
  public static TimeSeriesData readCsv(String path) throws IOException
  {
    List<String> lines = Files.readAllLines(Path.of(path));
    double[] samples = new double[lines.size()];
    long[] timestamps = new long[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      String[] cols = lines.get(i).split(",");
      timestamps[i] = Long.parseLong(cols[0].trim());
      samples[i] = Double.parseDouble(cols[1].trim());
    }
    return new TimeSeriesData(Path.of(path).getFileName().toString(), "", samples, timestamps);
  }

  /**
   * Runs check once on each sample, from the current one to the last, printing each anomalous
   * sample.
   */
  public void checkEachSample(BooleanSupplier check)
  {
    while (index < samples.length) {
      if (check.getAsBoolean()) {
        System.out.println("Anomaly at " + getCurrTimestamp() + " : " + getCurrSample());
      }
      updateTimestamp();
    }
  }

  @Override
  public double getCurrSample()
  {
    return samples[index];
  }

  @Override
  public long getCurrTimestamp()
  {
    return timestamps[index];
  }

  /**
   * The sample i places before the current one, or 0 before the first sample.
   */
  @Override
  public double getOldSample(int i)
  {
    return (index - i >= 0) ? samples[index - i] : 0;
  }

  @Override
  public void updateTimestamp()
  {
    index++;
  }

  @Override
  public String getMetricName()
  {
    return metricName;
  }

  @Override
  public String getSubject()
  {
    return subject;
  }

  @Override
  public AlgoHandler getAnomalyHandler()
  {
    return null;
  }

  @Override
  public boolean getAnomalityStatus()
  {
    return anomalityOpen;
  }

  @Override
  public void raise_alert(Map<String, String> metricMetaData)
  {
    anomalityOpen = true;
    System.out.println("Alert raised : " + metricMetaData);
  }

  @Override
  public void end_alert(Map<String, String> metricMetaData)
  {
    anomalityOpen = false;
    System.out.println("Alert ended : " + metricMetaData);
  }
}
