/*
 * Drives CameraActivity end to end under Robolectric. Each test sets the picture list through
 * StandInCamera's system property, launches the activity and taps through the shots and crops. It
 * then checks views, dialogs and the files in AppData's photo folder, and, where a
 * MeasurementServer runs on a free local port, the analysis that server kept. The looper's fake
 * clock is idled by hand, while real sleeps keep photo names apart and give the HTTP client time
 * to answer. tearDown destroys the activity and stops the server after every test.
 */
package com.lanlarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlarix.Activity.CameraActivity;
import com.lanlarix.View.BorderOverlay;
import com.lanlarix.stubs.MeasurementServer;
import com.lanlarix.stubs.StandInCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * These are comma-separated picture paths, used in order for the ref, front and side shots.
     */
    private static final String PHOTOS = "stubs/photos/ref.jpg,stubs/photos/front.jpg,stubs/photos/side.jpg";

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private MeasurementServer server;

    private void launch(String pictures) {
        // The property is set before setup(), which runs create, start and resume in one go.
        System.setProperty(StandInCamera.PICTURES_PROPERTY, pictures);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying the activity deletes its photos, as leavingDeletesEveryPhoto checks, so
            // the next test starts with an empty folder.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Lets the guidance dialog close itself and the wall clock reach the next second, so that no
     * two photos share a name.
     */
    private void nextSecond() throws InterruptedException {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // If the clock reads 300 ms into a second, this sleeps 1000 - 300 = 700 ms and lands on
        // the next whole second.
        Thread.sleep(1000 - new java.util.Date().getTime() % 1000);
    }

    /**
     * Every tap made through this helper also waits out the guidance dialog and the clock second.
     */
    private void click(int id) throws InterruptedException {
        view(id).performClick();
        nextSecond();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 s in all, and idles the main looper each round
        // so that callbacks posted by the HTTP client run; the final assert fails the test if done
        // never holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Shoots the three photos, then lines up and crops each, up to the Analyze button. */
    private void shootAndCrop(String pictures) throws InterruptedException {
        launch(pictures);
        for (int i = 0; i < 3; i++) {
            // The three taps take the ref, front and side photos.
            click(R.id.fragment_camera_parent_relative_layout);
        }
        // Two Next clicks save the ref and front crops and turn the button into Analyze; the
        // Analyze click itself saves the side crop, as file index 5.
        click(R.id.fragment_camera_analyze_button);
        click(R.id.fragment_camera_analyze_button);
    }

    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = new MeasurementServer(0);
        // SERVER_URL is static, so this value stays set for later tests in the same JVM until
        // something reassigns it.
        RequestManager.SERVER_URL = "http://127.0.0.1:" + server.getPort();
    }

    /** Clicks Analyze and waits for the answer, which enables the button again. */
    private Dialog analyze() throws InterruptedException {
        view(R.id.fragment_camera_analyze_button).performClick();
        // The dialog is taken right after the click, before an answer's dialog can replace it as
        // the latest one.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The button is disabled while the request is out, so its being enabled again means the
        // answer or the failure has been handled.
        waitFor(() -> view(R.id.fragment_camera_analyze_button).isEnabled());
        return progress;
    }

    private File[] photos() {
        // The tests treat indices 0 to 2 of the name-sorted list as the shots and 3 to 5 as the
        // crops, in the order they were made.
        File[] files = new File(AppData.PHOTOS_DIRECTORY_PATH).listFiles();
        Arrays.sort(files);
        return files;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * This is the state right after launch or after going back to the start.
     */
    private void assertAtTheRefShot() {
        assertEquals(activity.getString(R.string.tap_to_take_picture), text(R.id.fragment_camera_label_text_view));
        assertEquals(View.VISIBLE, visibility(R.id.fragment_camera_ref_shot_selection_image_view));
        assertEquals(View.GONE, visibility(R.id.fragment_camera_front_shot_selection_image_view));
        assertEquals(View.GONE, visibility(R.id.fragment_camera_side_shot_selection_image_view));
        assertEquals(View.VISIBLE, visibility(R.id.fragment_camera_frame_layout));
        assertEquals(View.GONE, visibility(R.id.fragment_cropping_relative_layout));
        assertEquals(activity.getString(R.string.ref_shot_info_dialog_title), latestDialogTitle());
    }

    @Test
    public void startsAtTheRefShotAndClosesItsGuidanceAfterFiveSeconds() {
        launch(PHOTOS);
        assertAtTheRefShot();
        AlertDialog guidance = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guidance.isShowing());
        // Five seconds of looper time is enough for the guidance to close on its own.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(guidance.isShowing());
    }

    @Test
    public void threeTapsShootTheRefFrontAndSidePhotosTurned() throws Exception {
        launch(PHOTOS);
        // Pausing and resuming, as when the screen goes off and on, keeps one preview, corner
        // frame and flash layer.
        controller.pause().resume();
        ViewGroup frame = (ViewGroup) view(R.id.fragment_camera_frame_layout);
        // There are exactly three children after the pause and resume; a resume that added views
        // again would raise this count.
        assertEquals(3, frame.getChildCount());
        View flash = frame.getChildAt(2);

        // Frames are held, so the flash is seen before its animation ends.
        ShadowChoreographer.setPaused(true);
        view(R.id.fragment_camera_parent_relative_layout).performClick();
        // A second tap before the picture arrives is ignored.
        view(R.id.fragment_camera_parent_relative_layout).performClick();
        // Idling delivers the picture and moves to the front step, while the held frames keep the
        // flash animation from ending.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.fragment_camera_ref_shot_done_image_view));
        assertEquals(View.VISIBLE, visibility(R.id.fragment_camera_front_shot_selection_image_view));
        assertEquals(activity.getString(R.string.front_shot_info_dialog_title), latestDialogTitle());
        ShadowChoreographer.setPaused(false);
        // Releasing the frames and letting time pass ends the animation, after which the flash is
        // GONE.
        nextSecond();
        assertEquals(View.GONE, flash.getVisibility());

        click(R.id.fragment_camera_parent_relative_layout);
        assertEquals(View.VISIBLE, visibility(R.id.fragment_camera_side_shot_selection_image_view));
        assertEquals(activity.getString(R.string.side_shot_info_dialog_title), latestDialogTitle());

        click(R.id.fragment_camera_parent_relative_layout);
        assertEquals(activity.getString(R.string.ref_adjustments_info_dialog_title), latestDialogTitle());
        // The label has the device model filled in with String.format.
        assertEquals(String.format(activity.getString(R.string.move_and_size_image_to_fit_size), android.os.Build.MODEL),
                text(R.id.fragment_camera_label_text_view));
        // The stand-in's pictures are 320 x 240; each is saved turned 90 degrees.
        assertEquals(3, photos().length);
        for (File photo : photos()) {
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
            assertEquals(240, bitmap.getWidth());
            assertEquals(320, bitmap.getHeight());
        }
    }

    @Test
    public void nextCropsEachPhotoUnderTheBorder() throws Exception {
        launch(PHOTOS);
        for (int i = 0; i < 3; i++) {
            click(R.id.fragment_camera_parent_relative_layout);
        }
        // Index 0 is the ref photo, the first one written.
        File refPhoto = photos()[0];
        assertEquals(View.GONE, visibility(R.id.fragment_camera_frame_layout));
        assertEquals(View.VISIBLE, visibility(R.id.fragment_cropping_relative_layout));
        assertEquals(activity.getString(R.string.next), text(R.id.fragment_camera_analyze_button));

        // The ref photo is shown zoomed 3x from the size that fits the view.
        ImageView crop = (ImageView) view(R.id.fragment_camera_crop_image_view);
        // The comparison bitmap is the photo decoded at half size, 120 x 160 for a 240 x 320
        // photo.
        Bitmap shown = BitmapFactory.decodeFile(refPhoto.getPath(), sampledByTwo());
        RectF displayed = new RectF(0, 0, shown.getWidth(), shown.getHeight());
        // Mapping the bitmap's bounds through the view's image matrix gives where, and how large,
        // the bitmap is drawn, in view pixels.
        crop.getImageMatrix().mapRect(displayed);
        // fit is the scale at which the whole bitmap fits the view: a 480 x 480 view and a 120 x
        // 160 bitmap give min(4, 3) = 3, so the drawn width must be 3 x 3 x 120 = 1080.
        float fit = Math.min((float) crop.getWidth() / shown.getWidth(), (float) crop.getHeight() / shown.getHeight());
        assertEquals(3 * fit * shown.getWidth(), displayed.width(), 0.01);

        click(R.id.fragment_camera_analyze_button);
        // The square that getCroppedBitmap computes from the border, in the photo's pixels.
        BorderOverlay border = (BorderOverlay) view(R.id.fragment_camera_crop_overlay);
        // A 1440-px border on a 1920-px device gives a side of 1440 x 300 / 1920 = 225 view
        // pixels.
        float side = border.mHeight * 300 / AppData.getInstance().getDeviceHeight();
        // ratio turns view pixels back into pixels of the half-size bitmap.
        float ratio = displayed.width() / shown.getWidth();
        Bitmap refCrop = BitmapFactory.decodeFile(photos()[3].getPath());
        // side is cut to an int before the division, and the result is cut again: side 225.6 and
        // ratio 9 give (int) (225 / 9) = 25.
        assertEquals((int) ((int) side / ratio), refCrop.getWidth());
        assertEquals((int) ((int) side / ratio), refCrop.getHeight());
        // The square is centred across the border and rests on the border's bottom edge, so its
        // centre sits half a side above that edge.
        int centreX = (int) ((border.mX + border.mWidth / 2 - displayed.left) / ratio);
        int centreY = (int) ((border.mY + border.mHeight - side / 2 - displayed.top) / ratio);
        assertSameColour(shown.getPixel(centreX, centreY), refCrop.getPixel(refCrop.getWidth() / 2, refCrop.getHeight() / 2));

        assertEquals(0.4f, crop.getAlpha(), 0.001);
        assertNotNull(((ImageView) view(R.id.fragment_camera_ref_image_view)).getDrawable());
        assertEquals(activity.getString(R.string.front_adjustments_info_dialog_title), latestDialogTitle());

        click(R.id.fragment_camera_analyze_button);
        // Five files: the three photos plus the ref and front crops.
        assertEquals(5, photos().length);
        assertEquals(activity.getString(R.string.analyze), text(R.id.fragment_camera_analyze_button));
        assertEquals(activity.getString(R.string.side_adjustments_info_dialog_title), latestDialogTitle());
    }

    private static BitmapFactory.Options sampledByTwo() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    /**
     * Each channel may differ by up to 12, so small changes from JPEG and RGB_565 decoding still
     * pass; alpha is not compared.
     */
    private static void assertSameColour(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }

    @Test
    public void infoMenuShowsTheCurrentStepsGuidanceAgain() throws Exception {
        launch(PHOTOS);
        click(R.id.fragment_camera_parent_relative_layout);
        // The tap moved on to the front shot, and nextSecond let its guidance close, so only the
        // info item can bring the guidance back.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.activity_camera_info_item);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.front_shot_info_dialog_title), latestDialogTitle());
    }

    @Test
    public void upRestartsALaterStepAndBackLeavesTheRefStep() throws Exception {
        launch(PHOTOS);
        for (int i = 0; i < 3; i++) {
            click(R.id.fragment_camera_parent_relative_layout);
        }
        // Up at the cropping stage goes back to the ref shot without finishing the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertAtTheRefShot();
        assertFalse(activity.isFinishing());

        // At the ref shot there is no earlier step, so Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingDeletesEveryPhoto() throws Exception {
        launch(PHOTOS);
        click(R.id.fragment_camera_parent_relative_layout);
        assertEquals(1, photos().length);

        // controller is cleared so that tearDown doesn't destroy the activity a second time.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(0, photos().length);
    }

    @Test
    public void analyzeSendsTheThreeCropsAtHalfSizeWithTheDeviceSize() throws Exception {
        startServer();
        shootAndCrop(PHOTOS);
        // The logs are cleared so that the first GoogleTracker entry comes from this click.
        ShadowLog.clear();
        view(R.id.fragment_camera_analyze_button).performClick();
        assertFalse(view(R.id.fragment_camera_analyze_button).isEnabled());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Analyzing...", shadowOf((AlertDialog) progress).getMessage().toString());
        assertTrue(ShadowLog.getLogsForTag("GoogleTracker").get(0).msg.contains("analyze_photos"));

        // The test waits on what the server recorded, because it checks what was sent.
        waitFor(() -> server.getLatestAnalysis() != null);
        JSONObject analysis = new JSONObject(server.getLatestAnalysis());
        File[] photos = photos();
        String[] names = {"ref", "front", "side"};
        for (int i = 0; i < 3; i++) {
            Bitmap crop = BitmapFactory.decodeFile(photos[3 + i].getPath());
            // (n + 1) / 2 is half rounded up: a crop 75 px wide arrives 38 px wide.
            assertEquals((crop.getWidth() + 1) / 2, analysis.getJSONObject(names[i]).getInt("width"));
            assertEquals((crop.getHeight() + 1) / 2, analysis.getJSONObject(names[i]).getInt("height"));
        }
        assertEquals(AppData.getInstance().getDeviceWidth(), analysis.getJSONObject("device").getInt("width"));
        assertEquals(AppData.getInstance().getDeviceHeight(), analysis.getJSONObject("device").getInt("height"));
    }

    @Test
    public void successHidesTheProgressAndDownloadsTheMeasurementsFiveSecondsLater() throws Exception {
        startServer();
        shootAndCrop(PHOTOS);
        // A one-element array lets the lambda store what it receives.
        Object[] measurements = new Object[1];
        Observer observer = (observable, data) -> measurements[0] = data;
        // The observer goes on the shared singleton, and the finally below removes it so that
        // later tests are unaffected.
        AppData.getInstance().selfUserDataObservable.addObserver(observer);
        try {
            Dialog progress = analyze();
            assertFalse(progress.isShowing());
            // Four seconds of looper time, a real pause and another idle must not yet bring the
            // download.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertEquals(null, measurements[0]);

            // The fifth second brings the download, and the real HTTP round trip is then awaited.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            waitFor(() -> measurements[0] != null);
            assertEquals(server.getLatestAnalysis(), measurements[0].toString());
        } finally {
            AppData.getInstance().selfUserDataObservable.deleteObserver(observer);
        }
    }

    @Test
    public void aPhotoWithNothingToMeasureOffersARetakeThatRestarts() throws Exception {
        startServer();
        // With plain.jpg as the third picture, the answer must offer Retake.
        shootAndCrop("stubs/photos/ref.jpg,stubs/photos/front.jpg,stubs/photos/plain.jpg");
        Dialog progress = analyze();
        assertFalse(progress.isShowing());
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retake", answer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertAtTheRefShot();
    }

    @Test
    public void anyOtherErrorOffersARetryThatSendsAgainAndACancelThatLeaves() throws Exception {
        startServer();
        shootAndCrop(PHOTOS);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        // With the system width at 0, the app sends width 0, and MeasurementServer's positive
        // check turns that into a 400 error other than nothing-to-measure.
        metrics.widthPixels = 0;
        // The finally puts the width back, because every reader of Resources.getSystem() shares
        // these metrics.
        try {
            Dialog progress = analyze();
            assertFalse(progress.isShowing());
            AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Retry", answer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

            // Retry sends the request again with the width still 0, so a new error dialog must
            // appear.
            answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            waitFor(() -> view(R.id.fragment_camera_analyze_button).isEnabled());
            AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(second != answer && second.isShowing());
            assertEquals("Retry", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

            // The negative button finishes the activity.
            second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());
        } finally {
            metrics.widthPixels = width;
        }
    }

    @Test
    public void noAnswerEnablesTheButtonAndHidesTheProgress() throws Exception {
        startServer();
        // The server is stopped before use, so the request finds a closed port and gets no answer.
        server.stop();
        server = null;
        shootAndCrop(PHOTOS);
        Dialog progress = analyze();
        assertFalse(progress.isShowing());
    }
}
