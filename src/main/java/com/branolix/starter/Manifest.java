/*
 * Holds one permission name string, built on this app's package name.
 */
package com.branolix.starter;

public final class Manifest {
	public static final class permission {
		public static final String MIPUSH_RECEIVE = "com.branolix.starter.permission.MIPUSH_RECEIVE";
	}
}
