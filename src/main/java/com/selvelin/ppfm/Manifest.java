/*
 * Holds the name string for a custom permission in a nested constant class.
 */
package com.selvelin.ppfm;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.selvelin.ppfm.permission.C2D_MESSAGE";
	}
}
