/*
 * Launches CameraActivity through Robolectric's full setup and prints its title, the label text
 * and the latest AlertDialog's title. It asserts nothing, so it passes whenever startup doesn't
 * throw.
 */
package com.lanlarix;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lanlarix.Activity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, its host, as Android launches it, and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        System.out.println("Started " + activity.getTitle());
        // The label is read straight after setup, before any tap, so it shows the first step's
        // text.
        System.out.println("Label: " + ((TextView) activity.findViewById(R.id.fragment_camera_label_text_view)).getText());
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
