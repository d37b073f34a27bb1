/*
 * Runs a tap-driven photo capture flow. A reference shot, a front shot and a side shot are taken
 * with the device camera; the user then frames each one in a zoomable view, each is cut to a
 * square, and the three squares are sent off for analysis. The field presentStep drives
 * everything: goToNextStep advances it before each capture, so the asynchronous picture callback
 * files each photo under the step just left, and openInfoDialogForCurrentState shows guidance for
 * the new step. The camera is opened on resume and released on pause, and photos are written as
 * JPEG files into AppData.PHOTOS_DIRECTORY_PATH, which is emptied when the fragment is destroyed.
 * Analysis results come back through the Observer callback, which either schedules a measurement
 * download or offers a retry or a retake.
 */
package com.lanlarix.Fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.Base64;
import com.lanlarix.Activity.CameraActivity;
import com.lanlarix.Activity.GoogleTracker;
import com.lanlarix.AppData;
import com.lanlarix.Enum.CameraSteps;
import com.lanlarix.Helper.DialogCallBack;
import com.lanlarix.Helper.DialogHelper;
import com.lanlarix.Observable.ObservableWithPublicSetChanged;
import com.lanlarix.R;
import com.lanlarix.RequestManager;
import com.lanlarix.Resize.SquareRelativeLayout;
import com.lanlarix.View.BorderOverlay;
import com.lanlarix.Widget.CameraPreview;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CameraFragment extends Fragment implements Observer {

    public static final String TAG = "CameraFragment";
    /**
     * The open camera between onResume and onPause; null when opening failed or after release.
     */
    private Camera camera;
    private CameraPreview preview;
    private RelativeLayout cameraAndCropRelativeLayout;
    private FrameLayout cameraFrameLayout, cameraAnimationFrameLayout;
    /**
     * Progress dialog created by analyzePhotos and hidden when a response arrives in update.
     */
    private ProgressDialog dialog;
    private RelativeLayout analyzeBottomButtonBar, parentRelativeLayout;
    private SquareRelativeLayout croppingRelativeLayout;
    private ImageView frontSelectorImageView, frontDoneImageView, sideSelectorImageView, sideDoneImageView, refImageView, cropImageView, refSelectorImageView, refDoneImageView;
    private TextView labelTextView, refTextView, frontTextView, sideTextView;
    /**
     * The Org paths hold the rotated full photos; for the reference and front shots they are later
     * overwritten with the user-framed visible area. The Crop paths hold the squares that
     * analyzePhotos uploads.
     */
    private String frontShotOrgFilepath, sideShotOrgFilepath, refShotOrgFilepath, frontShotCropFilepath, sideShotCropFilepath, refShotCropFilepath;
    private LinearLayout stepsRelativeLayout;
    private  Button analyzeBottomButton;
    private BorderOverlay overlayView;
    /**
     * Gives cropImageView pinch zoom and pan; its display rect is what getCroppedBitmap maps from
     * view to bitmap coordinates.
     */
    private PhotoViewAttacher mAttacher;

    /**
     * Carries an empty argument bundle; no argument is read back in this class.
     */
    public static CameraFragment newInstance() {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with deleteObserver in onDestroy, so responses reach update only while the
        // fragment exists.
        AppData.getInstance().analyPhotoObservable.addObserver(this);
    }

    @Override
    public void onDestroy() {
        AppData.getInstance().analyPhotoObservable.deleteObserver(this);

        // Removes each entry directly inside the photos directory, including every shot and crop
        // written here, so none outlives the fragment; subdirectories are not descended into.
        File dir = new File(AppData.PHOTOS_DIRECTORY_PATH);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (String aChildren : children) {
                new File(dir, aChildren).delete();
            }
        }
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        // The cast assumes the registered observable is an ObservableWithPublicSetChanged; both
        // handled types run the same response handling.
        switch (((ObservableWithPublicSetChanged) observable).getType()) {
            case SELF_USER_DATA:
            case ANALY_PHOTO:
                // Re-enabled, with the progress dialog hidden, on every response, including a null
                // one, so a new analyze attempt is possible.
                analyzeBottomButton.setEnabled(true);
                dialog.hide();
                // A null payload only re-enables the button. A response with no error_code counts
                // as success, and the measurement download is then requested five seconds later.
                if (data != null) {
                    JSONObject response = (JSONObject) data;
                    String errorMsg = response.optString("error_msg", "");
                    String errorCode = response.optString("error_code", "");
                    if (TextUtils.isEmpty(errorCode)) {
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                RequestManager.getInstance().executeDownloadUserMeasurements();
                            }
                        }, 5000);
                    } else {
                        // Error code 11003 offers a retake, which restarts the flow from the
                        // reference shot; the break keeps the generic dialog below from opening as
                        // well. In both dialogs a choice of 0 leaves for the main activity.
                        if (errorCode.equalsIgnoreCase("11003")) {
                            Dialog dialog = DialogHelper.getConfirmationDialog(getActivity(), "Something wasn't right", errorMsg, "Cancel", "Retake", new DialogCallBack() {
                                @Override
                                public void onClick(int which) {
                                    if (which == 0) {
                                        ((CameraActivity)getActivity()).openMainActivity();
                                    }
                                    else {
                                        initWithStartStateOfFragment();
                                    }
                                }
                            });
                            dialog.show();
                            break;
                        }
                        // Any other error code offers Retry, which resends the existing crop files
                        // without retaking anything.
                        Dialog dialog = DialogHelper.getConfirmationDialog(getActivity(), "Something wasn't right", errorMsg, "Cancel", "Retry", new DialogCallBack() {
                            @Override
                            public void onClick(int which) {
                                if (which == 0) {
                                    ((CameraActivity)getActivity()).openMainActivity();
                                }
                                else {
                                    analyzePhotos();
                                }
                            }
                        });
                        dialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Size of cameraFrameLayout from its first layout pass; zero until then, so the first preview
     * is added with zero size and resized by the layout listener. Later resumes reuse these values
     * because the listener removes itself.
     */
    int cameraFrameLayoutWidth = 0;
    int cameraFrameLayoutHeight = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enables the info menu item built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        initViews(view);
    }

    private void initViews(View view) {
        parentRelativeLayout = (RelativeLayout)view.findViewById(R.id.fragment_camera_parent_relative_layout);
        parentRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });

        cameraAndCropRelativeLayout = (RelativeLayout)view.findViewById(R.id.fragment_camera_camera_and_crop_layout);

        cameraFrameLayout = (FrameLayout)view.findViewById(R.id.fragment_camera_frame_layout);
        // Runs after the first layout and gives the preview created in onResume the measured frame
        // size.
        ViewTreeObserver vto = cameraFrameLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                cameraFrameLayoutWidth = cameraFrameLayout.getWidth();
                cameraFrameLayoutHeight = cameraFrameLayout.getHeight();

                System.out.println("cameraFrameLayout width = "+cameraFrameLayoutWidth+" height = "+cameraFrameLayoutHeight);

                preview.setLayoutParams(new FrameLayout.LayoutParams(cameraFrameLayoutWidth, cameraFrameLayoutHeight, Gravity.CENTER));

                System.out.println("preview width = "+preview.getWidth()+" height = "+preview.getHeight());

                ViewTreeObserver obs = cameraFrameLayout.getViewTreeObserver();
                // Removed after the first call so later layouts do not resize the preview again;
                // the older method name is why the deprecation warning is suppressed.
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        croppingRelativeLayout = (SquareRelativeLayout)view.findViewById(R.id.fragment_cropping_relative_layout);
        refImageView = (ImageView)view.findViewById(R.id.fragment_camera_ref_image_view);
        cropImageView = (ImageView)view.findViewById(R.id.fragment_camera_crop_image_view);

        // Zoom is capped at eight times; each framing step starts at three times via m_handler.
        mAttacher = new PhotoViewAttacher(cropImageView);
        mAttacher.setMaximumScale(8);
        labelTextView = (TextView)view.findViewById(R.id.fragment_camera_label_text_view);

        stepsRelativeLayout = (LinearLayout)view.findViewById(R.id.fragment_camera_steps_relative_layout);
        refTextView = (TextView)view.findViewById(R.id.fragment_camera_ref_shot_text_view);
        refSelectorImageView = (ImageView)view.findViewById(R.id.fragment_camera_ref_shot_selection_image_view);
        refDoneImageView = (ImageView)view.findViewById(R.id.fragment_camera_ref_shot_done_image_view);
        frontTextView = (TextView)view.findViewById(R.id.fragment_camera_front_shot_text_view);
        frontSelectorImageView = (ImageView)view.findViewById(R.id.fragment_camera_front_shot_selection_image_view);
        frontDoneImageView = (ImageView)view.findViewById(R.id.fragment_camera_front_shot_done_image_view);
        sideTextView = (TextView)view.findViewById(R.id.fragment_camera_side_shot_text_view);
        sideSelectorImageView = (ImageView)view.findViewById(R.id.fragment_camera_side_shot_selection_image_view);
        sideDoneImageView = (ImageView)view.findViewById(R.id.fragment_camera_side_shot_done_image_view);

        overlayView = (BorderOverlay)view.findViewById(R.id.fragment_camera_crop_overlay);

        analyzeBottomButtonBar = (RelativeLayout)view.findViewById(R.id.fragment_camera_analyze_relative_layout);
        analyzeBottomButton = (Button)view.findViewById(R.id.fragment_camera_analyze_button);

        // Puts the flow into its starting state and shows the reference-shot guidance as soon as
        // the views exist.
        initWithStartStateOfFragment();
    }

    /**
     * Starts from an empty frame, opens the camera and stacks three children: the preview, a
     * rounded-corner frame over it and a hidden white layer for the shutter flash. They are added
     * in that order so the flash covers the rest. The preview is created even when no camera was
     * obtained, and the return value reports whether one was.
     */
    private boolean safeCameraOpenInView() {
        releaseCameraAndPreview();
        camera = getCameraInstance();
        boolean cameraOpened = camera != null;
        preview = new CameraPreview(getActivity().getBaseContext(), camera);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(cameraFrameLayoutWidth, cameraFrameLayoutHeight, Gravity.CENTER);
        cameraFrameLayout.addView(preview, param);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(fParams);
        frameLayout.setBackgroundResource(R.drawable.camera_preview_background_with_corners);
        cameraFrameLayout.addView(frameLayout);

        cameraAnimationFrameLayout = new FrameLayout(getActivity());
        cameraAnimationFrameLayout.setBackgroundColor(Color.WHITE);
        cameraAnimationFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cameraAnimationFrameLayout.setVisibility(View.GONE);
        cameraFrameLayout.addView(cameraAnimationFrameLayout);

        return cameraOpened;
    }

    /**
     * Any exception from Camera.open yields null instead of propagating to the caller.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
        }
        return c;
    }

    private void releaseCameraAndPreview() {
        // The preview and the layers over it are removed, so the next resume adds fresh ones. The
        // camera is released only when a preview also exists. Nulling the field lets the next
        // resume open a fresh instance.
        cameraFrameLayout.removeAllViews();
        if (preview != null && camera != null) {
            camera.release();
            camera = null;
            takingPicture = false;
        }
    }

    /**
     * Resets to the reference-shot step. It shows the indicator with that step current, hides the
     * analyze bar and the cropping view, and restores the tap-to-capture listener that the framing
     * steps cleared. Shot file paths are not cleared; the next captures overwrite them.
     */
    private void initWithStartStateOfFragment() {
        labelTextView.setText(R.string.tap_to_take_picture);
        presentStep = CameraSteps.REF_SHOT;
        showShotSelection(presentStep); 
        showAnalyzeBottomButtonBar(false);
        showCroppingView(false);
        parentRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });

        openInfoDialogForCurrentState();
    }

    /**
     * Draws the three-step indicator: passed steps show only their done icon, the current step
     * shows its label and selector, and later steps show only their label. Any step other than
     * REF_SHOT and FRONT_SHOT is drawn with the side step current. It also shows the indicator and
     * hides the analyze bar.
     */
    private void showShotSelection(CameraSteps level) {
        if (level == CameraSteps.REF_SHOT) {
            refTextView.setVisibility(View.VISIBLE);
            refSelectorImageView.setVisibility(View.VISIBLE);
            refDoneImageView.setVisibility(View.GONE);

            frontTextView.setVisibility(View.VISIBLE);
            frontSelectorImageView.setVisibility(View.GONE);
            frontDoneImageView.setVisibility(View.GONE);

            sideTextView.setVisibility(View.VISIBLE);
            sideSelectorImageView.setVisibility(View.GONE);
            sideDoneImageView.setVisibility(View.GONE);
        } else if (level == CameraSteps.FRONT_SHOT) {
            refTextView.setVisibility(View.GONE);
            refSelectorImageView.setVisibility(View.GONE);
            refDoneImageView.setVisibility(View.VISIBLE);

            frontTextView.setVisibility(View.VISIBLE);
            frontSelectorImageView.setVisibility(View.VISIBLE);
            frontDoneImageView.setVisibility(View.GONE);

            sideTextView.setVisibility(View.VISIBLE);
            sideSelectorImageView.setVisibility(View.GONE);
            sideDoneImageView.setVisibility(View.GONE);
        } else {
            refTextView.setVisibility(View.GONE);
            refSelectorImageView.setVisibility(View.GONE);
            refDoneImageView.setVisibility(View.VISIBLE);

            frontTextView.setVisibility(View.GONE);
            frontSelectorImageView.setVisibility(View.GONE);
            frontDoneImageView.setVisibility(View.VISIBLE);

            sideTextView.setVisibility(View.VISIBLE);
            sideSelectorImageView.setVisibility(View.VISIBLE);
            sideDoneImageView.setVisibility(View.GONE);
        }

        stepsRelativeLayout.setVisibility(View.VISIBLE);
        analyzeBottomButtonBar.setVisibility(View.GONE);
    }

    /**
     * Shows either the step indicator or the analyze bar, never both.
     */
    private void showAnalyzeBottomButtonBar(boolean isShow) {
        stepsRelativeLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        analyzeBottomButtonBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onResume() {
        // The camera and preview are rebuilt on every resume, since onPause releases them.
        safeCameraOpenInView();
        super.onResume();
    }

    @Override
    public void onPause() {
        releaseCameraAndPreview();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_camera, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The info item reopens the guidance dialog for the current step; other items get the
            // default handling.
            case R.id.activity_camera_info_item:
                handled = true;
                openInfoDialogForCurrentState();
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Back navigation from any step after REF_SHOT restarts the flow and returns true. At REF_SHOT
     * it returns false, leaving back handling to the caller. presentStep is only set once the
     * views are created, so this is meant for use after onViewCreated.
     */
    public boolean navigateUp() {
        boolean handled = false;

        switch (presentStep) {
            case FRONT_SHOT:
            case SIDE_SHOT:
            case CALIBRATE_REF_SHOT:
            case CALIBRATE_FRONT_SHOT:
            case CALIBRATE_SIDE_SHOT:
                initWithStartStateOfFragment();
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * presentStep names the step that the next tap or button press acts on, and goToNextStep moves
     * it forward before the capture starts. takingPicture is true from takePicture until the
     * picture callback runs or the camera is released.
     */
    private CameraSteps presentStep;
    private boolean takingPicture;

    private void goToNextStep() {
        // A tap while a picture is being taken is ignored: takePicture fails until the picture
        // arrives, and the picture callback must still find the step it advanced to.
        if (takingPicture) {
            return;
        }
        // Each capture step advances presentStep, starts the asynchronous capture and updates the
        // indicator. The guidance dialog for the new step is opened by the picture callback once
        // the file is written.
        switch (presentStep) {
            case REF_SHOT:
                presentStep = CameraSteps.FRONT_SHOT;
                makeAPhoto();
                labelTextView.setText(R.string.tap_to_take_picture);
                showShotSelection(CameraSteps.FRONT_SHOT);
                break;

            case FRONT_SHOT:
                System.out.println("FRONT_SHOT: width = "+preview.getWidth()+" height = "+preview.getHeight());
                presentStep = CameraSteps.SIDE_SHOT;
                makeAPhoto();
                labelTextView.setText(R.string.tap_to_take_picture);
                showShotSelection(CameraSteps.SIDE_SHOT);
                break;

            // After the side shot is triggered, the flow switches to framing. The camera frame is
            // hidden and the reference photo is loaded into the zoomable view; background taps
            // stop advancing the flow, and from here only the analyze button moves on.
            case SIDE_SHOT:
                presentStep = CameraSteps.CALIBRATE_REF_SHOT;
                makeAPhoto();
                labelTextView.setText(String.format(getString(R.string.move_and_size_image_to_fit_size), AppData.getInstance().getDeviceModelName()));
                showAnalyzeBottomButtonBar(true);
                setAnalyzeButtonText(R.string.next);
                showCroppingView(true);
                // Cleared so the reference view is empty while the reference shot itself is being
                // framed.
                refImageView.setImageBitmap(null);
                cropImageView.setImageBitmap(getBitmapFromFilePath(refShotOrgFilepath));
                // Fully opaque again after a retake, as the later steps left it at 0.4.
                cropImageView.setAlpha(1f);
                // Queued on m_handler, so the threefold zoom is applied after this method has
                // returned.
                m_handler.sendEmptyMessage(0);
                overlayView.invalidate();
                parentRelativeLayout.setOnClickListener(null);
                // The group takes focus only when no child wants it, so the zoomable image and the
                // button keep input.
                parentRelativeLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                analyzeBottomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The crop is cut from the file before the file is overwritten with the
                        // visible rectangle. The display rect describes the bitmap decoded from
                        // the original, so swapping the order would map the border onto a
                        // differently sized image. The framed reference saved here is what
                        // refImageView shows in the next two steps.
                        Bitmap rectBmp = mAttacher.getVisibleRectangleBitmap();
                        Bitmap bmp = getCroppedBitmap( getBitmapFromFilePath(refShotOrgFilepath), mAttacher.getDisplayRect(), new RectF(overlayView.mX, overlayView.mY, overlayView.mX + overlayView.mWidth, overlayView.mY + overlayView.mHeight));
                        refShotCropFilepath = getOutputMediaFilePath();
                        writeBitmapToFile(bmp, refShotCropFilepath);
                        writeBitmapToFile(rectBmp, refShotOrgFilepath);
                        goToNextStep();
                    }
                });
                break;

            // Frames the front shot at 0.4 opacity while refImageView holds the framed reference,
            // so the two can be lined up. The guidance dialog is opened here because no capture
            // callback follows this step.
            case CALIBRATE_REF_SHOT:
                presentStep = CameraSteps.CALIBRATE_FRONT_SHOT;
                openInfoDialogForCurrentState();
                labelTextView.setText(String.format(getString(R.string.move_and_size_image_to_fit_size), AppData.getInstance().getDeviceModelName()));
                showAnalyzeBottomButtonBar(true);
                setAnalyzeButtonText(R.string.next);
                showCroppingView(true);
                refImageView.setImageBitmap(getBitmapFromFilePath(refShotOrgFilepath));
                cropImageView.setImageBitmap(getBitmapFromFilePath(frontShotOrgFilepath));
                cropImageView.setAlpha(0.4f);
                m_handler.sendEmptyMessage(0);
                overlayView.invalidate();
                parentRelativeLayout.setOnClickListener(null);
                parentRelativeLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                analyzeBottomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with the reference, the square is cut before the original file is
                        // replaced by the framed view.
                        Bitmap rectBmp = mAttacher.getVisibleRectangleBitmap();
                        Bitmap bmp = getCroppedBitmap( getBitmapFromFilePath(frontShotOrgFilepath), mAttacher.getDisplayRect(), new RectF(overlayView.mX, overlayView.mY, overlayView.mX + overlayView.mWidth, overlayView.mY + overlayView.mHeight));
                        frontShotCropFilepath = getOutputMediaFilePath();
                        writeBitmapToFile(bmp, frontShotCropFilepath);
                        writeBitmapToFile(rectBmp, frontShotOrgFilepath);
                        goToNextStep();
                    }
                });
                break;

            // Last framing step: the side shot replaces the front shot in the zoomable view and
            // the button text becomes analyze. For the side shot only the cropped square is saved;
            // its original stays as taken.
            case CALIBRATE_FRONT_SHOT:
                presentStep = CameraSteps.CALIBRATE_SIDE_SHOT;
                refImageView.setImageBitmap(getBitmapFromFilePath(refShotOrgFilepath));
                cropImageView.setImageBitmap(getBitmapFromFilePath(sideShotOrgFilepath));
                cropImageView.setAlpha(0.4f);
                m_handler.sendEmptyMessage(0);
                overlayView.invalidate();
                analyzeBottomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAttacher.getVisibleRectangleBitmap();
                        Bitmap bmp = getCroppedBitmap(getBitmapFromFilePath(sideShotOrgFilepath), mAttacher.getDisplayRect(), new RectF(overlayView.mX, overlayView.mY, overlayView.mX + overlayView.mWidth, overlayView.mY + overlayView.mHeight));
                        sideShotCropFilepath = getOutputMediaFilePath();
                        writeBitmapToFile(bmp, sideShotCropFilepath);
                        goToNextStep();
                    }
                });
                showAnalyzeBottomButtonBar(true);
                setAnalyzeButtonText(R.string.analyze);
                openInfoDialogForCurrentState();
                break;

            // Reached from the side-shot button once its crop is saved, and sends all three crops.
            case CALIBRATE_SIDE_SHOT:
                analyzePhotos();
                break;

            // Fallback for any other step value: restarts the indicator at the reference shot.
            default:
                presentStep = CameraSteps.REF_SHOT;
                showShotSelection(presentStep);
                break;
        }
    }

    /**
     * The cropping view and the live camera frame are shown one at a time.
     */
    private void showCroppingView(boolean isShow) {
        croppingRelativeLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        cameraFrameLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Flash effect on shutter: the white layer is shown, fades from full to half opacity over 200
     * ms, and is hidden when the animation ends.
     */
    Camera.ShutterCallback standardAnimationShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (cameraFrameLayout != null) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
                cameraAnimationFrameLayout.setVisibility(View.VISIBLE);
                alphaAnimation.setDuration(200);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cameraAnimationFrameLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                cameraAnimationFrameLayout.startAnimation(alphaAnimation);
            }
        }
    };

    /**
     * Without an open camera nothing is captured. takingPicture is set before takePicture so that
     * goToNextStep ignores taps until the callback arrives.
     */
    private void makeAPhoto() {
        if (camera != null) {
            Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    takingPicture = false;

                    String filePath = getOutputMediaFilePath();

                    // The JPEG is turned 90 degrees; for example, a 4000x3000 capture becomes
                    // 3000x4000.
                    Bitmap bmp = rotate(BitmapFactory.decodeByteArray(data, 0, data.length), 90);
                    if (writeBitmapToFile(bmp, filePath)) {
                        // presentStep has already advanced, so the photo belongs to the previous step
                        switch (presentStep) {
                            case FRONT_SHOT:
                                refShotOrgFilepath = filePath;
                                break;

                            case SIDE_SHOT:
                                frontShotOrgFilepath = filePath;
                                break;

                            case CALIBRATE_REF_SHOT:
                                sideShotOrgFilepath = filePath;
                                break;
                        }

                        // The preview stops after a capture, so it is restarted here for the next
                        // shot. This camera is the callback parameter, which shadows the field.
                        if (camera != null) {
                            camera.stopPreview();
                            camera.startPreview();
                        }

                        // Guidance for the step presentStep has moved to is shown only when the
                        // photo was saved.
                        openInfoDialogForCurrentState();
                    }
                }
            };

            takingPicture = true;
            camera.takePicture(standardAnimationShutterCallback, null, photoCallback);
        }
    }

    /**
     * Only wraps the path; the file itself is created when writeBitmapToFile opens a stream on it.
     */
    private static File getOutputMediaFile(String filepath){
        return new File(filepath);
    }

    private static String getOutputMediaFilePath() {
        File mediaStorageDir = new File(AppData.PHOTOS_DIRECTORY_PATH);
        // mkdir creates only the last directory level and its result is ignored; if the directory
        // is missing, the later write returns false.
        mediaStorageDir.mkdir();

        // The name has one-second resolution, so a second call in the same second gets a numbered
        // name instead of replacing the earlier file. Each caller writes the file straight away.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile = new File(mediaStorageDir, "IMG_"+ timeStamp + ".jpg");
        for (int i = 1; mediaFile.exists(); i++) {
            mediaFile = new File(mediaStorageDir, "IMG_"+ timeStamp + "_" + i + ".jpg");
        }
        return mediaFile.getAbsolutePath();
    }

    /**
     * Created with the default constructor, so it handles messages on the looper of the thread
     * that constructs the fragment. Message 0 sets the zoom to three times.
     */
    Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mAttacher.setScale(3f);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Size of the last bitmap returned by getBitmapFromFilePath after rotation; left unchanged
     * when decoding or rotating throws.
     */
    int bmpWidth, bmpHeight;

    private Bitmap getBitmapFromFilePath(String filepath) {
        File shotFile = new File(filepath);
        Bitmap myBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 2 halves each side, so a 3000x4000 file decodes to 1500x2000. RGB_565 uses
        // two bytes per pixel with no alpha, so the decode takes an eighth of the memory of a full
        // ARGB_8888 decode.
        int sampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        myBitmap = BitmapFactory.decodeFile(shotFile.getAbsolutePath(), options);
        // Orientations ROTATE_90, ROTATE_180 and ROTATE_270 turn the bitmap by that much; anything
        // else applies the identity matrix. Files written by writeBitmapToFile come from
        // Bitmap.compress, which writes no EXIF, so they read as NORMAL and are not rotated again.
        // Any exception, such as a failed decode, returns the bitmap as decoded, which may be null.
        try {
            ExifInterface exif = new ExifInterface(shotFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                    myBitmap.getHeight(), matrix, true); // rotating bitmap
            bmpWidth = myBitmap.getWidth();
            bmpHeight = myBitmap.getHeight();
        } catch (Exception e) {

        }
        return myBitmap;
    }


    /**
     * Saves as JPEG at quality 85 to the given path, replacing any existing file. Returns true
     * only when the write, flush and close complete without an IOException.
     */
    private boolean writeBitmapToFile(Bitmap bmp, String filepath) {

        boolean saved = false;
        File pictureFile = getOutputMediaFile(filepath);

        try {
            FileOutputStream fOut = new FileOutputStream(pictureFile);

            bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();

            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return saved;
    }

    /**
     * Rotating by 90 or 270 degrees swaps width and height; filtering is on, so rotated pixels are
     * interpolated.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Each of the six steps has its own title and illustration. The dialog closes itself after
     * five seconds unless the fragment is no longer added by then.
     */
    private void openInfoDialogForCurrentState() {
        Dialog dialog = null;
        switch (presentStep) {
            case REF_SHOT:
                dialog = DialogHelper.getInfoDialog(getActivity(), getString(R.string.ref_shot_info_dialog_title), R.drawable.ref_camera_illustration, getString(R.string.got_it));
                break;
            case FRONT_SHOT:
                dialog = DialogHelper.getInfoDialog(getActivity(), getString(R.string.front_shot_info_dialog_title), R.drawable.front_camera_illustration, getString(R.string.got_it));
                break;
            case SIDE_SHOT:
                dialog = DialogHelper.getInfoDialog(getActivity(), getString(R.string.side_shot_info_dialog_title), R.drawable.side_camera_illustration, getString(R.string.got_it));
                break;
            case CALIBRATE_REF_SHOT:
                dialog = DialogHelper.getInfoDialog(getActivity(), getString(R.string.ref_adjustments_info_dialog_title), R.drawable.ref_adjust_illustration, getString(R.string.got_it));
                break;
            case CALIBRATE_FRONT_SHOT:
                dialog = DialogHelper.getInfoDialog(getActivity(), getString(R.string.front_adjustments_info_dialog_title), R.drawable.front_adjust_illustration, getString(R.string.got_it));
                break;
            case CALIBRATE_SIDE_SHOT:
                dialog = DialogHelper.getInfoDialog(getActivity(), getString(R.string.side_adjustments_info_dialog_title), R.drawable.side_adjust_illustration, getString(R.string.got_it));
                break;
        }

        if (dialog != null) {
            dialog.show();
            final Dialog infoDialog = dialog;
            AppData.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isAdded()) {
                        return;
                    }
                    infoDialog.dismiss();
                }
            }, 5000);
        }
    }

    private void setAnalyzeButtonText(int textId) {
        analyzeBottomButton.setText(textId);
    }

    /**
     * Disables the button until update re-enables it on a response. Each crop file is decoded
     * again, JPEG-encoded at quality 100 and Base64-encoded, in the order reference, front, side,
     * and sent along with the device size.
     */
    private void analyzePhotos() {
        analyzeBottomButton.setEnabled(false);
        dialog = ProgressDialog.show(getActivity(), "", "Analyzing...", true);
        GoogleTracker.sendEvent(getActivity(), "ui_action", "user_action", "analyze_photos");
        RequestManager.getInstance().executeAnalysePhotos(
                getBase64StringOfBitmap(getBitmapFromFilePath(refShotCropFilepath)),
                getBase64StringOfBitmap(getBitmapFromFilePath(frontShotCropFilepath)),
                getBase64StringOfBitmap(getBitmapFromFilePath(sideShotCropFilepath)),
                AppData.getInstance().getDeviceWidth(),
                AppData.getInstance().getDeviceHeight()
        );
        AppData.getInstance().measureDialogShowed(false);
    }

    /**
     * Recycles the bitmap after encoding, so callers must not use it again; in this class each one
     * is a fresh decode used only for this call.
     */
    private String getBase64StringOfBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        bitmap.recycle();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    // Crops a square, bottom-aligned and horizontally centred on the border, and maps it from view to bitmap coordinates
    private Bitmap getCroppedBitmap(Bitmap bitmap, RectF rtImage, RectF rtBorder) {

        // The square's side is the border height scaled by 300 over the device height. It is
        // centred on the border's horizontal middle, with its bottom on the border's bottom.
        // Example: border left 100, width 400, bottom 840 and height 640 on a 1920-pixel-tall
        // device give a side of 100 and a top-left corner of (250, 740).
        float cropHeight = (rtBorder.height() * 300) / AppData.getInstance().getDeviceHeight();
        float cropWidth = cropHeight;
        float cropX = (rtBorder.left + rtBorder.width()/2) - (cropWidth/2);
        float cropY = rtBorder.bottom - cropHeight;

        // Offsets relative to the displayed image, still in view pixels; with the display rect at
        // left -50 and top 100, the example gives (300, 640).
        int x = (int) (cropX - rtImage.left);
        int y = (int) (cropY - rtImage.top);

        int width = (int)cropWidth;
        int height = (int)cropHeight;

        // View pixels per bitmap pixel, so dividing by it converts view values to bitmap values. A
        // 1200-wide display of a 600-wide bitmap gives 2, so the example square is 50 bitmap
        // pixels wide and starts at (150, 320).
        float ratio = rtImage.width() / bitmap.getWidth();

        // The output keeps the full square size in bitmap pixels, and a new RGB_565 bitmap starts
        // black. The clamping below shrinks only the copied part, which overlay then places on
        // this background.
        Bitmap backBmp = Bitmap.createBitmap((int)(width / ratio), (int)(height / ratio),  Bitmap.Config.RGB_565);

        // A square that runs off the right edge shrinks by the overflow on both sides, so its
        // right edge meets the image edge and its centre stays put. Example: x 1130, width 100 and
        // image width 1200 give an offset of 30, so x becomes 1160 and the width 40.
        if (x + width > rtImage.width()) {
            float offset = x + width - rtImage.width();
            x = (int) (x + offset);
            width = (int) (width - 2 * offset);
        }

        // Running off the left edge cuts the width by twice the overflow and sets x to 0, again
        // keeping the centre: x -20 with width 100 becomes x 0 with width 60.
        if (x < 0) {
            width = width - Math.abs(x) * 2;
            x = 0;
        }

        // Running off the top trims only the top, so the bottom edge stays where it was.
        if (y < 0) {
            height = height - Math.abs(y);
            y = 0;
        }

        // Converts the clamped view rectangle to bitmap pixels by dividing each value by the ratio
        // and truncating.
        Bitmap croppedBmp = Bitmap.createBitmap(bitmap, (int)(x / ratio), (int)(y / ratio), (int)(width / ratio), (int)(height / ratio));
        return overlay(backBmp, croppedBmp);
    }

    /**
     * Draws the back bitmap first, then the front one horizontally centred and flush with the
     * bottom, matching the way getCroppedBitmap shrank the copied part. The result has the back
     * bitmap's size and config.
     */
    private Bitmap overlay(Bitmap back, Bitmap front) {

        Bitmap bmOverlay = Bitmap.createBitmap(back.getWidth(), back.getHeight(), back.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(back, new Matrix(), null);
        canvas.drawBitmap(front, (back.getWidth() - front.getWidth())/2, back.getHeight() - front.getHeight(), null);
        return bmOverlay;

    }
}
