/*
 * Holds a global debug flag, false until some code sets it.
 */
package com.ai.logcollector;

public class Constants {
	public static boolean DEBUG = false;
}
