/*
 * Turns a tap on the preview surface into a focus and metering region for the camera. onTouchEvent
 * records where a single-pointer press starts. On release, if the finger moved no more than about
 * 31 dp, it maps the tap through the inverse of a view-to-camera matrix into a 100-unit square
 * clamped to the -1000..1000 grid, and applies it between calls to cameraManager.h() and
 * cameraManager.i(). The two matrices and the stored down coordinates are instance state shared
 * across these calls. The d_2 object supplies the rotation value and the Camera.Parameters, and it
 * receives the updated parameters.
 */
package app.scan.focus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.zxing.client.android.a.d_2;

import java.util.ArrayList;
import java.util.List;

public class FocusManager {

    /**
     * Maps the camera's -1000..1000 area grid to view pixels, and is rebuilt from the current view
     * size and rotation on every tap.
     */
    private Matrix matrix = new Matrix();
    /**
     * Inverse of matrix, taking view pixels to the area grid; when inversion fails it keeps its
     * previous contents, which start as identity.
     */
    private Matrix inverseMatrix = new Matrix();

    /**
     * Position of the last single-pointer down event, compared with the up position to tell a tap
     * from a drag; both start at 0.
     */
    private float downX=0, downY=0;

    SurfaceView surfaceView;
    d_2 cameraManager;
    Context context;

    public FocusManager(SurfaceView surfaceView, d_2 cameraManager,  Context context){
        this.surfaceView = surfaceView;
        this.cameraManager = cameraManager;
        this.context = context;
    }

    private void pauseAutoFocus(){
        if(cameraManager != null ){
            cameraManager.h();
        }
    }

    private void resumeAutoFocus(){
        if(cameraManager !=null ){
            cameraManager.i();
        }
    }

    /**
     * Returns a one-element list holding a 100-by-100 square centred on the mapped tap, weighted
     * 1000, the top of Camera.Area's 1..1000 weight range. Example: with a 1000x2000 view and no
     * rotation, a tap at (750, 500) maps to (500, -500) and gives the rect left 450, top -550,
     * right 550, bottom -450.
     */
    private ArrayList<FocusArea> calculateFocusArea(float rawX, float rawY){
        float[] points = new float[] {rawX, rawY};
        ensureInverseMatrix();
        // Map the touch point into the camera's -1000..1000 area coordinates
        inverseMatrix.mapPoints(points);
        int centerX = (int)points[0];
        int centerY = (int)points[1];
        final int areaSize =50;
        Rect rect = new Rect();
        rect.left = centerX - areaSize;
        rect.right = centerX + areaSize;
        rect.top = centerY - areaSize;
        rect.bottom = centerY + areaSize;
        // Edges past the grid are pulled back while the square keeps its 100-unit size: a centre x
        // of 980 gives right 1030, so right becomes 1000 and left 900.
        if(rect.left < -1000){
            rect.left = -1000;
            rect.right = rect.left + areaSize * 2;
        }else if (rect.right > 1000){
            rect.right = 1000;
            rect.left = rect.right - areaSize * 2;
        }
        if(rect.top < -1000){
            rect.top = -1000;
            rect.bottom = rect.top + areaSize * 2;
        }else if (rect.bottom > 1000){
            rect.bottom = 1000;
            rect.top = rect.bottom - areaSize * 2;
        }
        ArrayList<FocusArea> areaList = new ArrayList<FocusArea>();
        areaList.add(new FocusArea(rect, 1000));
        return areaList;
    }

    /**
     * Ensures that the matrix used to transform coordinates from device
     * coordinates to the camera's focus coordinates is up-to-date.
     */
    private void ensureInverseMatrix() {
        if (cameraManager != null) {
            updateMatrix();
            if (!matrix.invert(inverseMatrix)) {

            }
        }
    }

    /**
     * Builds camera-to-view in three steps: rotate by cameraManager.a degrees about the origin,
     * scale the 2000-unit span to the view width and height, then shift the origin to the view
     * centre. With a 1000x2000 view and no rotation, (0, 0) lands at (500, 1000) and (1000, 1000)
     * at (1000, 2000).
     */
    private void updateMatrix() {
        matrix.reset();
        matrix.setScale(1,1);
        matrix.postRotate(cameraManager.a);
        matrix.postScale(surfaceView.getWidth() / 2000f,
                surfaceView.getHeight() / 2000f);
        matrix.postTranslate(surfaceView.getWidth() / 2f,
                surfaceView.getHeight() / 2f);
    }

    /**
     * Consumes every event except a null one, and does nothing more below API 14. Down events with
     * one pointer only record the start point; the tap test and focusing run on the up event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if(event == null)
            return false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            if(event.getAction() ==  MotionEvent.ACTION_UP){
                float xUp = event.getX();
                float yUp = event.getY();
                float xDiff = xUp - downX;
                float yDiff = yUp - downY;

                Resources r = context.getResources();
                // 31 dp converted to pixels, with 0.5 added for rounding. At density 2 this is
                // 62.5, so a move of (40, 50) squares to 4100, above 3906.25, and counts as a
                // drag.
                float px = 31 * (r.getDisplayMetrics().density) + 0.5f;

                // Only a tap (not a drag) triggers focusing
                if(xDiff * xDiff + yDiff * yDiff > px * px){
                    return true;
                }
                // The region is applied between cameraManager.h() and cameraManager.i(); the
                // boolean from applyFocusAreas is not used.
                pauseAutoFocus();
                if(applyFocusAreas(calculateFocusArea(event.getX(), event.getY()))){
                }
                resumeAutoFocus();
            }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                if(event.getPointerCount()==1){
                    if( event.getAction() == MotionEvent.ACTION_DOWN){
                        downX = event.getX();
                        downY = event.getY();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Converts each area to a Camera.Area and reads the current parameters from cameraManager.g().
     * Returns false when the manager or those parameters are null.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean applyFocusAreas(final List<FocusArea> areas) {
        if (cameraManager == null) {
            return false;
        }
        List<Camera.Area> cameraAreas = new ArrayList<Camera.Area>();
        for(FocusArea area: areas){
            cameraAreas.add(new Camera.Area(area.rect, area.weight));
        }
        Camera.Parameters parameters = cameraManager.g();
        if (parameters == null) {
            return false;
        }
        String focusMode = parameters.getFocusMode();
        // Focus areas are set only when the device supports at least one and the mode is auto,
        // macro or a continuous mode; metering areas follow when supported. This branch returns
        // true even when cameraManager.a(parameters) throws a RuntimeException, because the
        // exception is caught.
        if (parameters.getMaxNumFocusAreas() != 0 &&
                focusMode != null &&
                (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO) ||
                        focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                        focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
            parameters.setFocusAreas(cameraAreas);
            if (parameters.getMaxNumMeteringAreas() != 0) {
                parameters.setMeteringAreas(cameraAreas);
            }
            try {
                cameraManager.a(parameters);
            } catch (RuntimeException e) {

            }
            return true;
        } else {
            // Otherwise only metering areas are set, if supported, and the method returns false
            // either way.
            if (parameters.getMaxNumMeteringAreas() != 0) {
                parameters.setMeteringAreas(cameraAreas);
                try {
                    cameraManager.a(parameters);
                } catch (RuntimeException e) {

                }
            }
        }
        return false;
    }

}
