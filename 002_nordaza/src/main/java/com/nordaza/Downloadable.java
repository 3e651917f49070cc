/*
 * Contract for a download task that can be started, polled for completion and identified by its
 * URL.
 */
package com.nordaza;

public interface Downloadable {
	void start();

	Boolean isDone();

	String getUrl();
}
