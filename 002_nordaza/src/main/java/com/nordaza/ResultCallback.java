/*
 * Single-method callback that hands a DataEvent to its receiver.
 */
package com.nordaza;

public interface ResultCallback {
	void onResult(DataEvent evt);
}
