/*
 * Carries the outcome of a picture download: the local file path and a status.
 */
package com.nordaza;

public final class DataEvent {
	public String path = "";
	// 100 成功，101 失败
	int status = 0;
}
