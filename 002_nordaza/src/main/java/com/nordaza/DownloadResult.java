/*
 * Result holder for a download; it starts with code 101, empty paths, state 0 and finished false.
 */
package com.nordaza;

public final class DownloadResult {
    public String filePath;
    public boolean finished;
    public String pagePath;
    int state;

    public DownloadResult()
    {
        code = 101;
        pagePath = "";
        filePath = "";
        state = 0;
        finished = false;
    }

    public int code;
}
