/*
 * Pairs a VideoWebView with a VideoControl callback; the callback starts null and is assigned
 * separately.
 */
package com.nordaza;

import com.nordaza.sdk.video.VideoWebView;

public final class VideoWebHolder {

	public VideoWebView webView = null;

	public VideoWebHolder(VideoWebView webView) {
		this.webView = webView;
	}
	
	
	public VideoControl callback = null;
}
