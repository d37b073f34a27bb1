/*
 * Stands in for the phone's camera, which can't be had here: a Robolectric shadow of
 * android.hardware.Camera, registered in robolectric.properties. Each picture it takes is the next
 * JPEG file named in the system property camera.pictures (comma-separated, taken in turn). As on a
 * phone, the picture arrives later on the main looper, and a second takePicture before it arrives
 * fails.
 */
package com.lanlarix.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

    public static final String PICTURES_PROPERTY = "camera.pictures";

    @RealObject
    private Camera camera;
    private int taken;
    private boolean taking;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (taking) {
            throw new RuntimeException("takePicture failed");
        }
        String[] pictures = System.getProperty(PICTURES_PROPERTY, "").split(",");
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(pictures[taken++ % pictures.length].trim()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        taking = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            taking = false;
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }
}
