/*
 * Declares an empty class; instances carry no fields or behaviour.
 */
package com.dorrerio.TimeSeriesComparision.dto;

public class TestRunDetails {
}
