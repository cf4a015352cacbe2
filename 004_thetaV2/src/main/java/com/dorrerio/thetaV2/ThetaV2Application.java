package com.dorrerio.thetaV2;

public class ThetaV2Application {
	/**
	 * Entry point for the module; it takes no arguments and does no work.
	 */
	public static void main(String[] args) {
	}
}
