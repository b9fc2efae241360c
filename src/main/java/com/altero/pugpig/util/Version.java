/*
 * Build and product version strings, kept as compile-time constants for display.
 */
package com.altero.pugpig.util;

public class Version {
	public static final String build = "98ad6b6";
	public static final String productVersion = "2.7.2";
	public static final String displayVersion = "Pugpig 2.7.2 (98ad6b6)";
}
