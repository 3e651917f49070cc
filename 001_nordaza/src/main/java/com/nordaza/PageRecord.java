package com.nordaza;

/**
 * 表示一个启动或者页面
 */
public final class PageRecord {
	/**
	 * type 2 is a page end, 3 a session and 4 a boot. timestamp is in milliseconds.
	 */
	// 1 page view, 2 page exit, 3 session, 4 boot
	public int type = 1;
	public String pageName = null;
	public long timestamp = 0;
	public String networkType = "";
	public String ssid = "";
	public PageRecord() {
	}
}
