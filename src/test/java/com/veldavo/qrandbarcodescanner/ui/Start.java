/*
 * A one-test Robolectric class that main runs through JUnitCore, so it can be launched as a plain
 * program. The test starts the activity, optionally scans a frame, and then walks the view tree
 * from the window's decor view.
 */
package com.veldavo.qrandbarcodescanner.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints the screen's title and visible texts; with
 * -Dscan=TEXT the camera first shows one frame holding a QR code of TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Each failure's trace goes to stderr, and the exit status is 1 on any failure and 0
     * otherwise.
     */
    public static void main(String[] args) {
        org.junit.runner.Result run = JUnitCore.runClasses(Start.class);
        for (Failure failure : run.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BarcodeCaptureActivity activity = Frames.start();
        String scan = System.getProperty("scan");
        if (scan != null) {
            Frames.scan(activity, scan, BarcodeFormat.QR_CODE);
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk in which hidden or empty TextViews print nothing, and any other view is
     * searched only if it is a ViewGroup.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
