/*
 * Attaches the preview of a given Camera to this SurfaceView: the view registers itself as its
 * holder's callback. Each time the surface changes, it stops the preview, points it at the holder
 * and starts it again. It neither opens nor releases the camera; whoever passes the camera in
 * keeps that duty.
 */
package com.lanlarix.Widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview on its surface. With no camera it shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        // The preview is restarted on the new surface whenever it changes.
        camera.stopPreview();
        // surfaceChanged always follows surfaceCreated at least once, so the first preview also
        // starts here, and surfaceCreated can stay empty.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failure is only logged, and the view then stays blank.
            Log.e("CameraPreview", "Could not start the preview", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
