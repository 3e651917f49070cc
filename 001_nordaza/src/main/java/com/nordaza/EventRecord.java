package com.nordaza;

/**
 * 表示一个event bean对象
 */
public class EventRecord {
	public String label = "";
	public double value = 0;
	public String category = "";
	public String action = "";
	public long timestamp = 0;
	public String networkType = "";
	public String ssid = "";
	public EventRecord() {
	}
}
