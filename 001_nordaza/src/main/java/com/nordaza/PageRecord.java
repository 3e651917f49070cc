package com.nordaza;

public final class PageRecord {
	// 1 page view, 2 page exit, 3 session, 4 boot
	public int type = 1;
	public String pageName = null;
	public long duration = 0;
	public String networkType = "";
	public String ssid = "";
	public PageRecord() {
	}
}
