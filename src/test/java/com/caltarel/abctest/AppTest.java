/*
 * Drives MainActivity and FullscreenActivitydrxview under Robolectric against a CameraDevice
 * listening on ConnectServer.PORT, checking layout, resolution selection, link indicators, the
 * commands the device records and the frames drawn. Each test gets a fresh device and activity in
 * setUp and ends by stopping the shared video service and closing the device, so no link or port
 * outlives it. Drawing is seen through VideoService's log lines, such as "frame WxH drawn at WxH",
 * and surfaces are simulated by calling the holder callbacks the window registered. Commands
 * arrive on device threads, so checks poll with await rather than assert at once.
 */
package com.caltarel.abctest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltarel.insight.ConnectServer;
import com.caltarel.insight.FullscreenActivitydrxview;
import com.caltarel.insight.ServiceBase;
import com.caltarel.insight.VideoWindow;
import com.caltarel.insight.listoption;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Each row pairs the portrait deselected view clicked to choose a size with the selected view
     * that should then show, in the order 1080p, 720p, 480p, 360p.
     */
    private static final int[][] SIZES = {{R.id.deselectimg_v_1080p, R.id.f1080pid_v},
            {R.id.deselectimg_v_720p, R.id.r720pid_v}, {R.id.deselectimg_v_480p, R.id.f480pid_v},
            {R.id.deselectimg_v_360p, R.id.r360pip_v}};
    private CameraDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Binds the port ConnectServer connects to, on loopback, so it must be closed in tearDown
        // before the next test binds it again.
        device = new CameraDevice(ConnectServer.PORT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The video service is one per process, so Stop must close the link and join its reader
        // here, or frames from this test could be drawn or logged during the next.
        ServiceBase.getServcieBase().getVideoService().Stop();
        device.close();
    }

    /**
     * Tries up to 200 times at 25 ms, about five seconds, then checks once more so a timeout fails
     * with the given message.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * ShadowLog keeps every Log call of the test; matching a substring lets callers check "frame "
     * without knowing sizes.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * The device stores each command with "TCP " or "UDP " in front, so the expected text names
     * the link type too.
     */
    private void awaitCommand(String command) throws InterruptedException {
        await(command, () -> device.commands.contains(command));
    }

    /**
     * As the tests below expect, mStableId makes the device get TCP commands and mQuickId UDP
     * ones.
     */
    private void link(String ip, int label) {
        ((EditText) activity.findViewById(R.id.serverIPid)).setText(ip);
        activity.findViewById(label).performClick();
    }

    /** Does the host's part: calls the callbacks registered with view's holder. */
    private static void surface(View view, boolean changed, int width, int height) {
        // The holder returns this Surface from getSurface, which the callbacks receive as the
        // surface to draw on.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Only callbacks added through the view's holder are called, which is where
        // SurfaceFragment registers the activity; width and height matter only for surfaceChanged.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
            if (changed) {
                callback.surfaceChanged(holder, 0, width, height);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private View window() {
        // "videowindow_v" is the portrait tag, so this works only while the activity is in
        // portrait, as it starts.
        return activity.getFragmentManager().findFragmentByTag("videowindow_v").getView();
    }

    /**
     * 700 ms covers several frames at the device's pace of one per 200 ms, so any "frame " log
     * would mean drawing went on after the surface was destroyed.
     */
    private static void assertNoFrameWhilePaused() throws InterruptedException {
        ShadowLog.clear();
        Thread.sleep(700);
        assertFalse(logged("frame "));
    }

    /**
     * Expected visibilities come in the order stable_on, stable_off, quick_on, quick_off; shown
     * needs at least four entries.
     */
    private void assertVisible(int... shown) {
        int[] ids = {R.id.stable_on, R.id.stable_off, R.id.quick_on, R.id.quick_off};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], activity.findViewById(ids[i]).getVisibility());
        }
    }

    private String linkState() {
        return ((TextView) activity.findViewById(R.id.linkstate)).getText().toString();
    }

    /**
     * Rows are compared by reference, so only the SIZES row passed counts as chosen; null means
     * none is chosen and every deselected view shows.
     */
    private void assertSelected(int[] selected) {
        for (int[] size : SIZES) {
            assertEquals(size == selected ? View.GONE : View.VISIBLE, activity.findViewById(size[0]).getVisibility());
            assertEquals(size == selected ? View.VISIBLE : View.GONE, activity.findViewById(size[1]).getVisibility());
        }
    }

    @Test
    public void opensMainScreen() {
        assertTrue(activity.getFragmentManager().findFragmentByTag("potrail") instanceof listoption.PM_Fragment);
        assertTrue(activity.getFragmentManager().findFragmentByTag("videowindow_v") instanceof VideoWindow.Virtical);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Stable", ((TextView) activity.findViewById(R.id.mStableId)).getText().toString());
        assertEquals("Quick", ((TextView) activity.findViewById(R.id.mQuickId)).getText().toString());
        assertNotNull(activity.findViewById(R.id.linkstate));
        assertVisible(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        EditText address = activity.findViewById(R.id.serverIPid);
        assertEquals("192.168.2.220", address.getText().toString());
        assertEquals(View.INVISIBLE, address.getVisibility());
        assertEquals("192.168.2.220", activity.getSharedPreferences("serverip", Activity.MODE_PRIVATE).getString("serverip", null));
        // Recreating must not add fragments twice: each container still holds one child.
        activity = controller.recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.resolutionframe)).getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.video_window)).getChildCount());
    }

    @Test
    public void tappedSizeShowsSelected() {
        for (int[] size : SIZES) {
            activity.findViewById(size[0]).performClick();
            assertSelected(size);
        }
        // A plain View with no matching id clears the selection, as the assertion on null shows.
        activity.onCheckboxClicked(new View(activity));
        assertSelected(null);
    }

    @Test
    public void rotationKeepsSelection() {
        activity.findViewById(R.id.deselectimg_v_720p).performClick();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Runs pending main-thread work so the landscape fragments are in place before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("LANDSCAPE") instanceof listoption.LM_Fragment);
        assertTrue(activity.getFragmentManager().findFragmentByTag("videowindow_h") instanceof VideoWindow.Horizontal);
        // The 720p choice made in portrait is shown in the landscape list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.r720pid_h).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.deselectimg_h_720p).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.h1080pid_h).getVisibility());
    }

    @Test
    public void sizeIsSentToDevice() throws Exception {
        activity.findViewById(R.id.deselectimg_v_480p).performClick();
        Thread.sleep(100);
        link("127.0.0.1", R.id.mStableId);
        // 480p, chosen before the link opened, is sent as 720x576 when the link starts.
        awaitCommand("TCP RESOLUTION 720 576");
        activity.findViewById(R.id.deselectimg_v_720p).performClick();
        // Changing the size while linked sends it at once.
        awaitCommand("TCP RESOLUTION 1280 720");
    }

    @Test
    public void stableLinkDrawsFrames() throws Exception {
        // The surface comes first so frames have somewhere to be drawn.
        surface(window(), true, 640, 360);
        activity.findViewById(R.id.deselectimg_v_720p).performClick();
        link("127.0.0.1", R.id.mStableId);
        assertEquals("Stable", linkState());
        assertVisible(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
        awaitCommand("TCP RESOLUTION 1280 720");
        // The device streams at the 1280x720 asked for, and the frame is scaled to the 640x360
        // surface.
        await("frame drawn", () -> logged("frame 1280x720 drawn at 640x360"));
    }

    @Test
    public void quickLinkDrawsFramesAfterAFailedLink() throws Exception {
        // An empty address makes ConnectServer.open throw, which StartVideo only logs.
        link("", R.id.mStableId);
        await("failed link logged", () -> logged("StartVideo got remote exception"));
        surface(window(), true, 640, 360);
        link("127.0.0.1", R.id.mQuickId);
        assertEquals("Quick", linkState());
        assertVisible(View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        // The first recorded command being UDP RESOLUTION shows the failed attempt sent nothing.
        await("frame drawn", () -> logged("frame ") && device.commands.get(0).startsWith("UDP RESOLUTION"));
        // Clicking Quick again while linked must not restart the link, since restarting would
        // close it and send STOP.
        link("127.0.0.1", R.id.mQuickId);
        Thread.sleep(300);
        assertFalse(device.commands.contains("UDP STOP"));
    }

    @Test
    public void surfaceShowsLogoPausesAndFinishStops() throws Exception {
        surface(window(), true, 640, 360);
        // The logo is drawn as soon as the surface changes, before any link.
        assertTrue(logged("logo 64x36 drawn at 640x360"));
        link("127.0.0.1", R.id.mStableId);
        await("frame drawn", () -> logged("frame "));
        // Destroying the surface pauses drawing while the link keeps running.
        surface(window(), false, 0, 0);
        assertNoFrameWhilePaused();
        activity.finish();
        controller.pause().stop();
        // Finishing and stopping the activity must end the link, which sends STOP.
        awaitCommand("TCP STOP");
    }

    private FullscreenActivitydrxview fullscreen(int type) throws Exception {
        Intent intent = new Intent("com.caltarel.insight.FullscreenActivitydrxview").putExtra("ip", "127.0.0.1").putExtra("type", type);
        // The action must resolve to a declared activity, or the intent could not start it.
        assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
        FullscreenActivitydrxview fullscreen = Robolectric.buildActivity(FullscreenActivitydrxview.class, intent).setup().get();
        // Waits until the device has its first command, so the link is open before the test goes
        // on.
        await("link", () -> device.commands.size() > 0);
        return fullscreen;
    }

    @Test
    public void fullscreenDrawsFrames() throws Exception {
        FullscreenActivitydrxview fullscreen = fullscreen(1);
        View video = fullscreen.findViewById(R.id.videoview1);
        surface(video, true, 800, 480);
        // Type 1 picks UDP, shown by the first command.
        await("frame drawn", () -> logged("drawn at 800x480") && device.commands.get(0).startsWith("UDP "));
        surface(video, false, 0, 0);
        assertNoFrameWhilePaused();
    }

    private static void touch(Activity activity, long down, int action, float x) {
        // All events share one downTime; later ones are 20 ms after it, at y 100 with no meta
        // state.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_DOWN ? 0 : 20), action, x, 100, 0));
    }

    @Test
    public void fullscreenSlideMovesCameraBars() throws Exception {
        FullscreenActivitydrxview fullscreen = fullscreen(0);
        SeekBar bar1 = fullscreen.findViewById(R.id.seekBar);
        SeekBar bar2 = fullscreen.findViewById(R.id.seekBar2);
        fullscreen.findViewById(R.id.channel34switch).performClick();
        assertEquals(View.VISIBLE, fullscreen.findViewById(R.id.seekbarchannel3).getVisibility());
        assertEquals(View.VISIBLE, fullscreen.findViewById(R.id.seekBarchannel4).getVisibility());
        long down = SystemClock.uptimeMillis();
        // 40 lies in the left half of the display, so SlideEvent picks camera 1 and its bar shows.
        touch(fullscreen, down, MotionEvent.ACTION_DOWN, 40);
        assertEquals(View.VISIBLE, bar1.getVisibility());
        touch(fullscreen, down, MotionEvent.ACTION_MOVE, 120);
        // A slide of 80 pixels to the right moves camera 1's bar to 130.
        assertEquals(130, bar1.getProgress());
        // Lifting ends the move and hides the bar.
        touch(fullscreen, down, MotionEvent.ACTION_UP, 160);
        assertEquals(View.INVISIBLE, bar1.getVisibility());
        // A new press at 280 lies in the right half, so camera 2's bar shows alone.
        touch(fullscreen, down + 100, MotionEvent.ACTION_DOWN, 280);
        assertEquals(View.VISIBLE, bar2.getVisibility());
        assertEquals(View.INVISIBLE, bar1.getVisibility());
    }

    @Test
    public void cameraBarSendsAngleOnBucketChange() throws Exception {
        FullscreenActivitydrxview fullscreen = fullscreen(0);
        fullscreen.findViewById(R.id.channel34switch).performClick();
        SeekBar bar3 = fullscreen.findViewById(R.id.seekbarchannel3);
        // Six settings are expected to give five commands, so one of them sends nothing.
        int[] progress = {60, 100, 120, 170, 230, 0};
        for (int p : progress) {
            bar3.setProgress(p);
        }
        // After the last command, the short sleep catches any extra command still on its way.
        awaitCommand("TCP CAMERA 3 10");
        Thread.sleep(200);
        // The first command, from linking, is skipped, leaving only the camera 3 angles.
        assertEquals("[TCP CAMERA 3 10, TCP CAMERA 3 90, TCP CAMERA 3 170, TCP CAMERA 3 90, TCP CAMERA 3 10]",
                device.commands.subList(1, device.commands.size()).toString());
    }
}
