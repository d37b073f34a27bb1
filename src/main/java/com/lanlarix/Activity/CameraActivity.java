/*
 * Hosts the camera screen. On create it points AppData's photo folder at a "photos" folder under
 * the app's private files and turns on the Up arrow. It asks for the camera permission where it is
 * needed and adds CameraFragment once under its tag. Back and Up both end in onBackPressed, which
 * asks the fragment to step back and finishes the activity when navigateUp returns false.
 */
package com.lanlarix.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanlarix.AppData;
import com.lanlarix.Fragment.CameraFragment;

import java.io.File;

public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is reset on every create, before the fragment is added; nothing here creates the
        // folder itself.
        AppData.PHOTOS_DIRECTORY_PATH = new File(getFilesDir(), "photos").getAbsolutePath();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Camera.open fails without this permission from Android 6 on.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }
        // This runs only on a fresh start: after recreation the fragment manager restores the
        // fragment itself, and adding it again would leave two under one tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, CameraFragment.newInstance(), CameraFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, so Up and Back share one step-back path.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and Up take the fragment a step back; on its first step they leave the screen.
     */
    @Override
    public void onBackPressed() {
        // This relies on the fragment that onCreate added under TAG being present;
        // findFragmentByTag gives null otherwise.
        CameraFragment fragment = (CameraFragment) getFragmentManager().findFragmentByTag(CameraFragment.TAG);
        if (!fragment.navigateUp()) {
            openMainActivity();
        }
    }

    /**
     * The project holds no other activity, so leaving the camera screen closes it.
     */
    public void openMainActivity() {
        finish();
    }
}
