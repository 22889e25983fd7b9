/*
 * Holds two custom permission names as string constants under a nested permission class.
 */
package com.sf.intercelcloud;

public final class Manifest {
    public static final class permission {
		public static final java.lang.String C2D_MESSAGE="com.sf.intercelcloud.permission.C2D_MESSAGE";
		public static final java.lang.String PushHandlerActivity="com.sf.intercelcloud.permission.PushHandlerActivity";
	}
}
