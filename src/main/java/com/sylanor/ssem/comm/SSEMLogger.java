/*
 * Writes debug-level logcat lines under tag SSEM01 only while SSEMConst.isDebug() returns true;
 * otherwise every message is dropped.
 */
package com.sylanor.ssem.comm;

import android.util.Log;

public class SSEMLogger {
	private static final String _TAG = "SSEM01";
	
	public static void print(String msg) {
		if (SSEMConst.isDebug()) {
			Log.d(_TAG, msg);
		}
	}
	
	public static void print(String msg, Throwable t) {
		if (SSEMConst.isDebug()) {
			Log.d(_TAG, msg, t);
		}
	}
	
	/**
	 * Uses the throwable's message as the log text, which can be null.
	 */
	public static void print(Throwable t) {
		if (SSEMConst.isDebug()) {
			Log.d(_TAG, t.getMessage(), t);
		}
	}
}
