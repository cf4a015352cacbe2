/*
 * Holds one shared default, 150, as BUFFER_SIZE_DIVIDER_DEFAULT_VALUE.
 */
package com.dorrerio.tsdb.util;

public class TSDBConstant {
	public static final int BUFFER_SIZE_DIVIDER_DEFAULT_VALUE = 150;
}
