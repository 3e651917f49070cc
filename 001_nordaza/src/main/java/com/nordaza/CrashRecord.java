/*
 * One saved crash entry; SessionState writes each field under its own JSON key.
 */
package com.nordaza;

final class CrashRecord {
    public String logFilePath;
    public long time;
    public String network;
    public String ssid;
    public String reason;
}
