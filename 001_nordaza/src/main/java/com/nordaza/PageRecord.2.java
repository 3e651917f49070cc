package com.nordaza;

/**
 * 表示一个启动或者页面
 */
final class PageRecord {
    /**
     * type 2 is a page end, 3 a session and 4 a boot. duration holds a millisecond timestamp.
     */
    public int type;
    public String pageName;
    public long duration;
    public String networkType;
    public String ssid;
}
