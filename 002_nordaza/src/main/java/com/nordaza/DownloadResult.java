package com.nordaza;

public final class DownloadResult {
    public String detail;
    public boolean finished;
    public String message;
    int state;

    /**
     * A new result counts as failed (101) and unfinished until updated.
     */
    public DownloadResult()
    {
        code = 101;
        message = "";
        detail = "";
        state = 0;
        finished = false;
    }

    public int code;
}
