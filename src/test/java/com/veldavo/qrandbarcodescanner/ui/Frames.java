package com.veldavo.qrandbarcodescanner.ui;

import android.Manifest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the capture screen with the camera permission granted and feeds its camera preview
 * frames (640x480 NV21, the shadow camera's default) that show a code.
 */
final class Frames {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    static BarcodeCaptureActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.setupActivity(BarcodeCaptureActivity.class);
    }

    static void scan(BarcodeCaptureActivity activity, String text, BarcodeFormat format) throws WriterException {
        shadowOf(activity.camera).invokePreviewCallback(frame(text, format));
    }

    /** Black modules on white, centred; the chroma half of the frame stays neutral. */
    static byte[] frame(String text, BarcodeFormat format) throws WriterException {
        BitMatrix code = new MultiFormatWriter().encode(text, format, 400, 300);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        int left = (WIDTH - code.getWidth()) / 2;
        int top = (HEIGHT - code.getHeight()) / 2;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int cx = x - left;
                int cy = y - top;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                frame[y * WIDTH + x] = black ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
