/*
 * Carries one metric's comparison outcome between TimeSeriesCompare and its callers: the widget
 * and metric it belongs to, the similarity scores that decided it, per-run data series and
 * summaries, and a screenshot path. TimeSeriesCompare fills it through the setters, reads back the
 * result to choose the pass or fail bucket, and stores it in one of three lists. Fields not set
 * there keep Java defaults: null strings, 0.0 scores and the empty data series map.
 */
package com.dorrerio.TimeSeriesComparision.dto;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;

public class CompareResult {
	// 1 when the metric pattern matches, 0 otherwise
	int result = 0;
	String subject;
	String widgetId;
	String imgPath;
	String MetricName;
	String widgetName;
	String screenShotName;
	/**
	 * Cosine similarity of the two SAX symbol sequences; set for every compared metric, KPI
	 * metrics included.
	 */
	double cosineSimilarityValue;
	/**
	 * The three correlation values are set only when the cosine score fell below the threshold;
	 * otherwise they stay 0.0.
	 */
	double pearsonCorelationValueNormal;
	double pearsonCorelationValueLeftShift;
	double pearsonCorelationValueRightShift;
	String anlysisResult;
	/**
	 * One object per run that has data for this metric, each with the run number, its summary
	 * data, a fixed legend and the metric name.
	 */
	JSONArray summary;
	/**
	 * Keyed by run number as a string; the setter replaces this default empty map with the
	 * caller's map instead of copying into it.
	 */
	Map<String, DataSeries> dataSeriesMap = new HashMap<String, DataSeries>();

	public Map<String, DataSeries> getDataSeriesMap() {
		return dataSeriesMap;
	}

	public void setDataSeriesMap(Map<String, DataSeries> dataSeriesMap) {
		this.dataSeriesMap = dataSeriesMap;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getMetricName() {
		return MetricName;
	}

	public void setMetricName(String metricName) {
		MetricName = metricName;
	}

	public String getWidgetName() {
		return widgetName;
	}

	public void setWidgetName(String widgetName) {
		this.widgetName = widgetName;
	}

	public String getScreenShotName() {
		return screenShotName;
	}

	public void setScreenShotName(String screenShotName) {
		this.screenShotName = screenShotName;
	}

	public double getCosineSimilarityValue() {
		return cosineSimilarityValue;
	}

	public void setCosineSimilarityValue(double cosineSimilarityValue) {
		this.cosineSimilarityValue = cosineSimilarityValue;
	}

	public double getPearsonCorelationValueNormal() {
		return pearsonCorelationValueNormal;
	}

	public void setPearsonCorelationValueNormal(double pearsonCorelationValueNormal) {
		this.pearsonCorelationValueNormal = pearsonCorelationValueNormal;
	}

	public double getPearsonCorelationValueLeftShift() {
		return pearsonCorelationValueLeftShift;
	}

	public void setPearsonCorelationValueLeftShift(double pearsonCorelationValueLeftShift) {
		this.pearsonCorelationValueLeftShift = pearsonCorelationValueLeftShift;
	}

	public double getPearsonCorelationValueRightShift() {
		return pearsonCorelationValueRightShift;
	}

	public void setPearsonCorelationValueRightShift(double pearsonCorelationValueRightShift) {
		this.pearsonCorelationValueRightShift = pearsonCorelationValueRightShift;
	}

	public String getAnlysisResult() {
		return anlysisResult;
	}

	public void setAnlysisResult(String anlysisResult) {
		this.anlysisResult = anlysisResult;
	}

	public JSONArray getSummary() {
		return summary;
	}

	public void setSummary(JSONArray summary) {
		this.summary = summary;
	}

	@Override
	public String toString() {
		return "CompareResult{" + "result=" + result + ", subject='" + subject + '\'' + ", widgetId='" + widgetId + '\''
				+ ", imgPath='" + imgPath + '\'' + ", MetricName='" + MetricName + '\'' + ", widgetName='" + widgetName
				+ '\'' + ", screenShotName='" + screenShotName + '\'' + ", cosineSimilarityValue="
				+ cosineSimilarityValue + ", pearsonCorelationValueNormal=" + pearsonCorelationValueNormal
				+ ", pearsonCorelationValueLeftShift=" + pearsonCorelationValueLeftShift
				+ ", pearsonCorelationValueRightShift=" + pearsonCorelationValueRightShift + ", anlysisResult='"
				+ anlysisResult + '\'' + ", summary=" + summary + ", dataSeriesMap=" + dataSeriesMap + '}';
	}
}
