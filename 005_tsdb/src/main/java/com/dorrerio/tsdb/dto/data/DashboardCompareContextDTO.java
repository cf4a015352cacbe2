package com.dorrerio.tsdb.dto.data;

/**
 * One dashboard's part of a compare request; CompareContext holds an array of them.
 */
public class DashboardCompareContextDTO {
}
