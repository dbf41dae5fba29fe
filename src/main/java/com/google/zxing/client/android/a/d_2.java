package com.google.zxing.client.android.a;

import android.hardware.Camera;

/**
 * The camera manager: wraps the open camera. Its one-letter names are the ones its callers use.
 */
public class d_2 {

    /** Display orientation in degrees that the activity set on the camera. */
    public int a;

    private final Camera camera;

    public d_2(Camera camera, int displayOrientation) {
        this.camera = camera;
        this.a = displayOrientation;
    }

    /** The camera's parameters. */
    public Camera.Parameters g() {
        return camera.getParameters();
    }

    /** Sets the camera's parameters. */
    public void a(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    /** Pauses autofocus. */
    public void h() {
        camera.cancelAutoFocus();
    }

    /** Resumes autofocus; a camera that can't focus now is left as it is. */
    public void i() {
        try {
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            // The next tap tries again.
        }
    }
}
