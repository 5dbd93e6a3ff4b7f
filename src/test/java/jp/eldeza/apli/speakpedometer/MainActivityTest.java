/*
 * Launches MainActivity under Robolectric on a 720x1280 screen and checks it end to end. Each test
 * feeds sensor readings, taps and menu selections, then reads the outcome from the text on the
 * last posted frame, the saved preferences, the music stream volume, and the clip names logged by
 * the media players. MainThread draws on its own thread, so every action goes through input, which
 * runs it while holding the display holder's monitor and then spins until two more frames are
 * posted. Restarts go through end, which destroys the activity and joins its thread while
 * preferences stay, so the next launch reads what was saved or planted.
 */
package jp.eldeza.apli.speakpedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The app as launched by Android, on a 720x1280 px screen (robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Screen centre and the button centres that MainThread lays out around it. */
    private static final int CX = 360, CY = 640;
    /**
     * Offsets from the centre: reset and power saving sit on the row 40 px above it, step and
     * cheer voice on the row 50 px below, with the left column 140 px left and the right column
     * 160 px right.
     */
    private static final float[] RESET = {CX - 140, CY - 40}, SETSUDEN = {CX + 160, CY - 40},
        HOSUU = {CX - 140, CY + 50}, OUEN = {CX + 160, CY + 50};
    /**
     * The volume slider's row, 200 px below centre. The assertions fit a 0 to 15 scale, where 60
     * px right of centre gives 12 and 110 px to either side reaches the ends.
     */
    private static final int SLIDER_Y = CY + 200;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowDisplaySurfaceView.DisplayHolder display;
    /**
     * Resource entry names of the clips started, in order, filled in by the media players'
     * scheduled events.
     */
    private final List<String> played = new ArrayList<>();
    private final Map<Integer, SensorEvent> events = new HashMap<>();

    @Before
    public void setUp() {
        // The host's clips, 300 ms long, each logged a millisecond after it starts, and the
        // phone's two sensors.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
            // At offset 1 ms, a name is logged only once the main looper has advanced past the
            // clip's start.
            info.scheduleEventAtOffset(1, (player, shadow) -> played.add(
                activity.getResources().getResourceEntryName(shadow.getSourceResId())));
            return info;
        });
        // Added so that getDefaultSensor finds both types the activity asks for.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
    }

    @After
    public void tearDown() throws InterruptedException {
        end();
    }

    // ---- the jobs ----

    @Test
    public void startDrawsTheScreen() {
        launch();
        assertTrue(texts().containsAll(Arrays.asList(
            "《歩数》", "0", "リセット", "節電：オフ", "歩数：オン", "声援：オン")));
        ShadowCanvas frame = Shadow.extract(display.posted);
        assertEquals("the slider and its outline", 2, frame.getPathPaintHistoryCount());
    }

    @Test
    public void walkingRaisesTheCountAndTenThousandRollsOver() throws Exception {
        launch();
        upright();
        walk(3);
        assertTrue(texts().contains("3"));

        end();
        // Written while no activity runs, so launch reads it. 9999 plus one step gives 0 on the
        // count line and 1 on the ten-thousands line.
        prefs().edit().putLong("count", 9999).commit();
        launch();
        upright();
        walk(1);
        assertTrue(texts().containsAll(Arrays.asList("0", "1 万")));
    }

    @Test
    public void eachHundredIsSpokenOnceThenCheered() throws Exception {
        // 99 plus one step reaches 100, so the hundred's clip plays first and the cheer plays only
        // after its 300 ms are over.
        speakAt(99);
        assertEquals(Arrays.asList("v100"), spoken());
        clipsEnd();
        assertEquals(Arrays.asList("v100", "ouen"), spoken());
        // More frames and more time bring no second v100 and no second cheer for the same hundred.
        awaitFrames();
        clipsEnd();
        assertEquals("once per hundred", Arrays.asList("v100", "ouen"), spoken());

        // 2300 is spoken as its thousands clip, then its hundreds clip, and the cheer waits until
        // both have ended.
        speakAt(2299);
        assertEquals(Arrays.asList("v2000"), spoken());
        clipsEnd();
        assertEquals("the cheer waits for the hundreds", Arrays.asList("v2000", "v300"), spoken());
        clipsEnd();
        assertEquals(Arrays.asList("v2000", "v300", "ouen"), spoken());
        clipsEnd();
        assertEquals("one cheer", Arrays.asList("v2000", "v300", "ouen"), spoken());

        speakAt(2999);
        clipsEnd();
        assertEquals(Arrays.asList("v3000", "ouen"), spoken());

        speakAt(9999);
        clipsEnd();
        assertEquals(Arrays.asList("v10000", "ouen"), spoken());

        // Turns count speaking off in preferences. speakAt then relaunches, and reaching 200
        // brings only the cheer.
        prefs().edit().putBoolean("hosuuOnFlg", false).commit();
        speakAt(199);
        clipsEnd();
        assertEquals("the cheer alone", Arrays.asList("ouen"), spoken());
    }

    @Test
    public void resetButtonAndMenuItemSetTheCountToZero() {
        launch();
        upright();
        walk(2);
        tap(RESET[0], RESET[1]);
        assertTrue(texts().contains("0"));
        assertEquals(0, prefs().getLong("count", -1));

        walk(1);
        prefs().edit().putLong("count", 1).commit(); // so that the item's own save shows
        // Menu.FIRST is the reset item.
        input(() -> select(Menu.FIRST));
        assertTrue(texts().contains("0"));
        assertEquals(0, prefs().getLong("count", -1));
    }

    @Test
    public void powerSavingDimsTheScreenAndTheLabelsFollow() {
        launch();
        tap(SETSUDEN[0], SETSUDEN[1]);
        // 0.1 dims the window. The -1 checked below is the platform's no-override value, under
        // which the system brightness applies.
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertTrue(texts().contains("節電：オン"));
        assertEquals("節電モードOFF", menu().findItem(Menu.FIRST + 1).getTitle());

        input(() -> select(Menu.FIRST + 1));
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertTrue(texts().contains("節電：オフ"));
        assertEquals("節電モードON", menu().findItem(Menu.FIRST + 1).getTitle());
    }

    @Test
    public void voiceSwitchesAreKeptAcrossARestart() throws Exception {
        launch();
        tap(OUEN[0], OUEN[1]);
        assertTrue(texts().contains("声援：オフ"));
        // speakAt relaunches, so the labels checked next come from the saved switches.
        speakAt(99);
        assertTrue(texts().containsAll(Arrays.asList("歩数：オン", "声援：オフ")));
        clipsEnd();
        assertEquals("no cheer", Arrays.asList("v100"), spoken());

        tap(HOSUU[0], HOSUU[1]);
        // With both switches off, reaching 200 plays nothing.
        speakAt(199);
        assertTrue(texts().containsAll(Arrays.asList("歩数：オフ", "声援：オフ")));
        clipsEnd();
        assertEquals(Arrays.asList(), spoken());
    }

    @Test
    public void theSliderSetsTheVolumeAndPauseGivesBackTheOneFound() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set while the activity is paused, so resume finds 4 and replaces it with
        // half of 15, rounded down to 7.
        controller.pause();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        controller.resume();
        assertEquals("half at first", 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A tap 60 px right of centre sets 12. Pause puts back the 4 found at resume, and resuming
        // sets 12 again.
        tap(CX + 60, SLIDER_Y);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.pause();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.resume();
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void webPageItemsShowTheirPages() throws Exception {
        launch();
        // Menu.FIRST + 2 loads the privacy page with JavaScript off, and Menu.FIRST + 3 loads the
        // home page with it on, each in the layout's webview.
        select(Menu.FIRST + 2);
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/android_appli/ex/privacy_policy.html",
            shadowOf(page).getLastLoadedUrl());
        assertFalse(page.getSettings().getJavaScriptEnabled());

        select(Menu.FIRST + 3);
        page = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/home/", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // The thread waits without a surface for a while, and still ends with the activity.
        Thread.sleep(1500);
    }

    @Test
    public void countsAreKeptAcrossARestart() throws Exception {
        // count2 holds the ten-thousands, shown as 5 万 beside the count of 2 after the restart.
        prefs().edit().putLong("count2", 5).commit();
        launch();
        upright();
        walk(2);
        // The thread's mp map holds its MediaPlayers. It is taken before end so that each player
        // can be checked after teardown.
        Map<String, MediaPlayer> players = ReflectionHelpers.getField(activity.mainThread, "mp");
        end();
        for (MediaPlayer player : players.values()) {
            assertEquals("released", ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        launch();
        assertTrue(texts().containsAll(Arrays.asList("2", "5 万")));
    }

    // ---- the rules they rest on ----

    @Test
    public void aStepCountsOnTheAxisWithTheMostGravity() {
        launch();
        // With gravity on x, steps on y and z are ignored and a step on x counts.
        sense(Sensor.TYPE_GRAVITY, 9.8f, 0, 0);
        step(1);
        step(2);
        assertTrue(texts().contains("0"));
        step(0);
        assertTrue(texts().contains("1"));

        // With gravity on z, a step on x is ignored and a step on z counts.
        sense(Sensor.TYPE_GRAVITY, 0, 0, 9.8f);
        step(0);
        step(2);
        assertTrue(texts().contains("2"));

        // z still has the most gravity when y carries 1, so only the step on z counts.
        sense(Sensor.TYPE_GRAVITY, 0, 1, 9.8f);
        step(1);
        step(2);
        assertTrue(texts().contains("3"));
    }

    @Test
    public void aStepIsADropOfThreeToZeroOrBelowSeenOnce() {
        launch();
        upright();
        // 2 to -0.9 drops 2.9, short of 3, and 5 to 1 drops 4 but stays above 0, so neither
        // counts.
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 2, 0);
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, -0.9f, 0);
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 5, 0);
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 1, 0);
        assertTrue("a drop of 2.9, then one to above 0", texts().contains("0"));
        // 3 to 0 drops exactly 3 to zero, the smallest drop that counts as a step.
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 3, 0);
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, 0);
        // No new event arrives while these frames are drawn, so the thread keeps seeing the same
        // array and must not count it again.
        awaitFrames();
        assertTrue("counted once while the reading stays", texts().contains("1"));
    }

    @Test
    public void theSliderIsClampedAndATouchOffItChangesNothing() {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // 110 px to either side is past the slider's ends, so the volume clamps to 15 and then to
        // 0.
        tap(CX + 110, SLIDER_Y);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(CX - 110, SLIDER_Y);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 130 px right of centre and 40 px below the row both miss the slider, so the volume stays
        // at 0.
        tap(CX + 130, SLIDER_Y);
        tap(CX, SLIDER_Y + 40);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aTouchOnNoButtonOrOnAnEdgeChangesNothing() {
        prefs().edit().putLong("count", 42).commit();
        launch();
        // The centre between the top buttons, 60 px left of reset's centre and 40 px below cheer's
        // centre all miss every button.
        tap(CX, CY - 40);
        tap(RESET[0] - 60, RESET[1]);
        tap(OUEN[0], OUEN[1] + 40);
        assertTrue(texts().containsAll(Arrays.asList("42", "節電：オフ", "歩数：オン", "声援：オン")));
        assertEquals(42, prefs().getLong("count", -1));
    }

    /** Launches with a saved count one short of a hundred, upright, and takes the one step. */
    private void speakAt(long count) throws InterruptedException {
        // Ending first makes this write the last one before launch, whatever the running activity
        // saves on its way down.
        end();
        prefs().edit().putLong("count", count).commit();
        launch();
        upright();
        // Cleared after launch and upright, so only clips from the one step are listed.
        played.clear();
        walk(1);
    }

    private List<String> spoken() {
        // Advancing 1 ms fires the name event of a clip that has just started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        List<String> names = new ArrayList<>();
        for (String name : played) {
            // Every clip whose name starts with ouen is reported as ouen, so a test need not know
            // which cheer played.
            names.add(name.startsWith("ouen") ? "ouen" : name);
        }
        return names;
    }

    private void clipsEnd() {
        // 300 ms is one clip's length, enough to finish the clip that is playing. A clip started
        // at that end is logged by the next spoken call's 1 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void upright() {
        sense(Sensor.TYPE_GRAVITY, 0, 9.8f, 0);
    }

    private void walk(int steps) {
        for (int i = 0; i < steps; i++) {
            step(1);
        }
    }

    /** Up by 3 then down by 6 on one axis. */
    private void step(int axis) {
        // From 3 to -3 is a drop of 6 to below zero, which counts as a step.
        float[] up = new float[3], down = new float[3];
        up[axis] = 3;
        down[axis] = -3;
        sense(Sensor.TYPE_LINEAR_ACCELERATION, up[0], up[1], up[2]);
        sense(Sensor.TYPE_LINEAR_ACCELERATION, down[0], down[1], down[2]);
    }

    /** One event a sensor, its values overwritten for each reading, as Android does. */
    private void sense(int type, float x, float y, float z) {
        // Created once per type with a zeroed array, and each later reading overwrites
        // event.values in place.
        SensorEvent event = events.computeIfAbsent(type, t -> SensorEventBuilder.newBuilder()
            .setSensor(sensors().getDefaultSensor(t)).setValues(new float[3]).build());
        input(() -> {
            // The copy is made inside input, so it happens while the display holder's monitor is
            // held.
            System.arraycopy(new float[] {x, y, z}, 0, event.values, 0, 3);
            shadowOf(sensors()).sendSensorEventToListeners(event);
        });
    }

    /** A tap given in the screen coordinates that MainThread draws in. */
    private void tap(float x, float y) {
        int[] at = new int[2];
        // dispatchTouchEvent takes window coordinates, so the view's offset in the window is
        // added, and the view then sees x and y in its own coordinates.
        surfaceView().getLocationInWindow(at);
        input(() -> activity.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + at[0], y + at[1], 0)));
    }

    private Menu menu() {
        // A fresh menu is created and prepared each time, so its titles match the current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        // Calls the activity's handler directly with the item found, skipping the menu UI.
        activity.onOptionsItemSelected(menu().findItem(id));
    }

    private SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("speakpedometer", Context.MODE_PRIVATE);
    }

    private void launch() {
        // setup runs create through resume and attaches the view, which fires surfaceCreated.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast holds because ShadowDisplaySurfaceView's getHolder returns its DisplayHolder.
        display = (ShadowDisplaySurfaceView.DisplayHolder) surfaceView().getHolder();
        // Waits for a first full frame before any input is given.
        awaitFrames();
    }

    private void end() throws InterruptedException {
        if (controller != null) {
            // Destroy stops the thread. Joining for up to 10 s and then asserting proves that it
            // ended.
            controller.pause().stop().destroy();
            activity.mainThread.join(10000);
            assertFalse("the thread ends", activity.mainThread.isAlive());
            // Setting null makes a second call, such as the one from tearDown, do nothing.
            controller = null;
        }
    }

    private SurfaceView surfaceView() {
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs input between two frames, then waits until a whole frame has been drawn after it. */
    private void input(Runnable r) {
        int target;
        synchronized (display) {
            r.run();
            // A frame may be mid-draw when the action runs, so two more posts guarantee one frame
            // drawn wholly after it. With frames at 5, for example, the wait is for 7.
            target = display.frames + 2;
        }
        awaitFrames(target);
        // Runs whatever the action left on the main looper before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitFrames() {
        awaitFrames(display.frames + 2);
    }

    private void awaitFrames(int target) {
        // Fails if enough frames have not been posted within 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (display.frames < target) {
            assertTrue("frames are drawn", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    private List<String> texts() {
        // Each frame is drawn on a new Canvas, so its recorded text history holds that frame's
        // text alone.
        ShadowCanvas frame = Shadow.extract(display.posted);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < frame.getTextHistoryCount(); i++) {
            texts.add(frame.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
