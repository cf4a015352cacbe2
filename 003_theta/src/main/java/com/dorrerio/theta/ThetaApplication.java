package com.dorrerio.theta;

public class ThetaApplication {

	/**
	 * Empty entry point; starting this class runs nothing.
	 */
	public static void main(String[] args) {
	}

}
