/*
 * Holds the platform permission string for full cross-user interaction as a constant.
 */
package com.a2665073421.dkp;

public final class Manifest
{
	public static final class permission
	{
		public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
	}
}
