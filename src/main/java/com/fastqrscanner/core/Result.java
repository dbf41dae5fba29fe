package com.fastqrscanner.core;

import com.google.zxing.BarcodeFormat;

/**
 * A decoded code: its text, raw bytes (null when not kept), format and the time it was scanned.
 */
public class Result {

    private final String text;
    private final byte[] rawBytes;
    private final BarcodeFormat barcodeFormat;
    private long timestamp;

    public Result(String text, byte[] rawBytes, BarcodeFormat barcodeFormat, long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.barcodeFormat = barcodeFormat;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
