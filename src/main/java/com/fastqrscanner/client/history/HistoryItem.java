package com.fastqrscanner.client.history;

import com.fastqrscanner.core.Result;

/**
 * One saved scan; the history screens' placeholder row has all three null.
 */
public final class HistoryItem {

    private final Result result;
    private final String display;
    private final String details;

    public HistoryItem(Result result, String display, String details) {
        this.result = result;
        this.display = display;
        this.details = details;
    }

    public Result getResult() {
        return result;
    }
}
