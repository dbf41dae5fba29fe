/*
 * Runs the scan loop on the old Camera API. onResume opens the back camera once the camera
 * permission is held, the preview starts only when both the camera and the preview surface exist,
 * and onPause releases the camera. Every preview frame goes through a ZXing MultiFormatReader, and
 * the first frame that decodes is wrapped as a Result with a thumbnail and shown in a
 * ResultFragment. The scanning flag stops decoding while a fragment is resumed over the preview
 * and turns it back on when the back stack empties, so one code is not shown over and over.
 */
package com.veldavo.qrandbarcodescanner.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fastqrscanner.core.Result;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.a.d_2;
import com.google.zxing.common.HybridBinarizer;
import com.veldavo.qrandbarcodescanner.ui.history.HistoryFragment;
import com.veldavo.qrcode.qrreader.scanner.R;

import java.io.IOException;

import app.scan.focus.FocusManager;
import listener.FragmentResumeListener;

/**
 * The start: shows the camera preview and decodes its frames; a decoded code, the history and a
 * saved result are shown as fragments over the preview, and back returns to scanning.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements FragmentResumeListener,
        SurfaceHolder.Callback, Camera.PreviewCallback, View.OnTouchListener,
        FragmentManager.OnBackStackChangedListener {

    private static final String TAG = BarcodeCaptureActivity.class.getSimpleName();
    private static final int CAMERA_REQUEST = 1;
    // The screen is kept in portrait, where the back camera's picture is turned by 90 degrees.
    private static final int DISPLAY_ORIENTATION = 90;

    private final MultiFormatReader reader = new MultiFormatReader();
    private CoordinatorLayout topLayout;
    private SurfaceView surfaceView;
    /**
     * Left package-visible; the tests' Frames helper feeds preview frames to this camera's shadow.
     */
    Camera camera;
    private Camera.Size previewSize;
    private FocusManager focusManager;
    /**
     * Set by the surface callbacks; startPreview needs it because openCamera can run before the
     * surface exists.
     */
    private boolean hasSurface;
    /**
     * Cleared while a result or history fragment is resumed, so the frames that keep arriving are
     * dropped.
     */
    private boolean scanning = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        topLayout = (CoordinatorLayout) findViewById(R.id.top_layout);
        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnTouchListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Asked once here; the activity resumes when the request is answered.
        if (!hasCameraPermission()) {
            // If the user refuses, onResume finds no permission and the camera stays closed.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before release so that no frame is delivered to a released
            // camera; setting the field to null lets onResume open a fresh one.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void openCamera() {
        camera = Camera.open();
        camera.setDisplayOrientation(DISPLAY_ORIENTATION);
        // Read once here; onPreviewFrame assumes every frame has this size.
        previewSize = camera.getParameters().getPreviewSize();
        focusManager = new FocusManager(surfaceView, new d_2(camera, DISPLAY_ORIENTATION), this);
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Whichever of openCamera and surfaceCreated comes second is the one that starts the
        // preview.
        if (camera == null || !hasSurface) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before the camera opens there is no focus manager, and the touch is not consumed.
        return focusManager != null && focusManager.onTouchEvent(event);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning) {
            return;
        }
        // The crop is the whole frame; only the luminance plane at the start of the NV21 data is
        // read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        com.google.zxing.Result decoded;
        try {
            decoded = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        }
        Result result = new Result(decoded.getText(), decoded.getRawBytes(), decoded.getBarcodeFormat(),
                decoded.getTimestamp());
        int width = source.getThumbnailWidth();
        // renderThumbnail returns ARGB pixels at half the frame size, so a 640x480 frame gives a
        // 320x240 bitmap, with the stride equal to the thumbnail width.
        Bitmap thumbnail = Bitmap.createBitmap(source.renderThumbnail(), 0, width, width,
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        // The false flag and the thumbnail set this apart from a result opened from history.
        showFragment(ResultFragment.newInstance(result, thumbnail, false, result.getTimestamp()));
    }

    public void showResultFromHistory(Result result) {
        showFragment(ResultFragment.newInstance(result, null, true, result.getTimestamp()));
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
        // Run now, so the fragment reports itself resumed before the next frame arrives.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onFragmentResume(boolean resumed, int fragmentId) {
        // True while a fragment reports itself resumed, so decoding stops; false when it reports
        // otherwise.
        scanning = !resumed;
    }

    @Override
    public void onBackStackChanged() {
        // An empty back stack means the preview is in view again, so the title resets and decoding
        // resumes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setTitle(R.string.app_name);
            scanning = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.capture, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_history) {
            showFragment(HistoryFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public CoordinatorLayout getTopLayout() {
        return topLayout;
    }

    // Plain stand-in for the ad network: it has house ads, so the "more apps" item shows, and no
    // ad is loaded into a container.
    public boolean hasOurAds() {
        // Always true, so the house-ads menu item is shown.
        return true;
    }

    public void attacheNativeAd(ViewGroup container) {
    }
}
