/*
 * Holds process-wide state in a lazily created singleton: the two observables that RequestManager
 * notifies with server answers, a Handler on the main thread's Looper, and a dialog flag. The
 * device size and model are read live from the system on each call.
 */
package com.lanlarix;

import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lanlarix.Enum.ObservableType;
import com.lanlarix.Observable.ObservableWithPublicSetChanged;

public class AppData {

    /**
     * The folder the photos and their crops are written to. CameraActivity sets it on create.
     */
    public static String PHOTOS_DIRECTORY_PATH;

    private static AppData instance;

    /**
     * Observers of these two get the JSON body, or null, from RequestManager's handlers on each
     * answer.
     */
    public final ObservableWithPublicSetChanged analyPhotoObservable = new ObservableWithPublicSetChanged(ObservableType.ANALY_PHOTO);
    public final ObservableWithPublicSetChanged selfUserDataObservable = new ObservableWithPublicSetChanged(ObservableType.SELF_USER_DATA);
    /**
     * Work posted here runs on the main thread, whatever thread posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    private boolean measureDialogShowed;

    /**
     * The method is synchronized, so two threads arriving first can't each create an instance.
     */
    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    /**
     * This reads the system display metrics on each call, so a change to those metrics shows at
     * once; the tests rely on that when they set the width to 0.
     */
    public int getDeviceWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getDeviceHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public String getDeviceModelName() {
        return Build.MODEL;
    }

    public void measureDialogShowed(boolean showed) {
        measureDialogShowed = showed;
    }
}
