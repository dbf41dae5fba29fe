/*
 * Robolectric tests that drive BarcodeCaptureActivity through its camera preview. Each test starts
 * from the activity returned by Frames.start, then feeds it surface callbacks, preview frames,
 * permission changes or touches, and checks the shadow camera, its parameters, the views or the
 * scan history.
 */
package com.veldavo.qrandbarcodescanner.ui;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.fastqrscanner.client.history.HistoryManager;
import com.google.zxing.BarcodeFormat;
import com.veldavo.qrcode.qrreader.scanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private BarcodeCaptureActivity activity;

    @Before
    public void setUp() {
        activity = Frames.start();
    }

    @Test
    public void previewShowsAndAFrameWithCodeOpensItsResultAndSavesIt() throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Calling surfaceCreated on each registered callback acts as the surface appearing, which
        // the preview check below relies on.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(activity.camera).isPreviewing());

        // The zeroed buffer is width*height*3/2 bytes, the size of one YUV 4:2:0 frame at 1.5
        // bytes per pixel; it carries no code, so no result view may appear.
        shadowOf(activity.camera).invokePreviewCallback(new byte[Frames.WIDTH * Frames.HEIGHT * 3 / 2]);
        assertNull(activity.findViewById(R.id.result_container));

        // The scanned text must appear in the result view and in the first history entry.
        Frames.scan(activity, "https://example.com/a", BarcodeFormat.QR_CODE);
        TextView contents = (TextView) activity.findViewById(R.id.contents_text_view);
        assertEquals("https://example.com/a", contents.getText().toString());
        assertEquals("https://example.com/a",
                new HistoryManager(activity).getHistoryItem(0).getResult().getText());
    }

    @Test
    public void cameraIsAskedForAndOpensOnceGranted() {
        // Permissions are set on the shared application, so the second activity built below starts
        // without camera access and must request it rather than open the camera.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(controller.get().camera);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After the grant, the pause-resume cycle is the path expected to open the camera.
        controller.pause().resume();
        assertNotNull(controller.get().camera);
    }

    @Test
    public void tapSetsOneFocusAndMeteringAreaAroundThePoint() {
        Camera.Parameters parameters = activity.camera.getParameters();
        shadowOf(parameters).setMaxNumMeteringAreas(1);
        View preview = activity.findViewById(R.id.preview_view);
        // Camera area coordinates run from -1000 to 1000 with 0,0 at the preview centre, so a
        // centre tap expects a square from -50 to 50 around the origin.
        touch(preview, preview.getWidth() / 2f, preview.getHeight() / 2f, 0);

        assertEquals(1, parameters.getFocusAreas().size());
        assertEquals(new Rect(-50, -50, 50, 50), parameters.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-50, -50, 50, 50), parameters.getMeteringAreas().get(0).rect);
    }

    @Test
    public void dragSetsNoArea() {
        Camera.Parameters parameters = activity.camera.getParameters();
        // Down at (10,10) and up at (210,10) is a 200-pixel drag, which must leave the focus areas
        // unset.
        touch(activity.findViewById(R.id.preview_view), 10, 10, 200);

        assertNull(parameters.getFocusAreas());
    }

    @Test
    public void focusModeWithoutAreasGetsOnlyMetering() {
        Camera.Parameters parameters = activity.camera.getParameters();
        // Infinity focus takes no focus areas, so the tap may set only metering.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        shadowOf(parameters).setMaxNumMeteringAreas(1);
        touch(activity.findViewById(R.id.preview_view), 10, 10, 0);

        assertNull(parameters.getFocusAreas());
        assertEquals(1, parameters.getMeteringAreas().size());
    }

    /**
     * Sends a down event and then an up event, with the up shifted dragX pixels to the right; a
     * dragX of 0 makes a plain tap.
     */
    private static void touch(View view, float x, float y, float dragX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dragX, y, 0));
    }
}
