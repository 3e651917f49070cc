package com.nordaza;

/**
 * 表示一个event bean对象
 */
final class EventRecord {

    /**
     * value is kept as a double but reloaded through optInt.
     */
    public String label;
    public String category;
    public double value;
    public String action;
    public long timestamp;
    public String networkType;
    public String ssid;
}
