package com.nordaza;

public final class Logger {
	static private boolean enabled = false;

	static public int logInfo(String tag, String msg) {
		return -1;
	}
	static public int logError(String tag, String msg) {
		return -1;
	}
	
}
