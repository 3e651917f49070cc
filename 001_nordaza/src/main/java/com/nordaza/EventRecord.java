package com.nordaza;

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
