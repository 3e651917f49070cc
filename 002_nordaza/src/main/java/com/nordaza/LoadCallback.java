/*
 * Receives a DownloadResult: onSuccess for state 100, onFailure otherwise.
 */
package com.nordaza;

public interface LoadCallback {
	void onSuccess(DownloadResult result);
	void onFailure(DownloadResult result);
}
