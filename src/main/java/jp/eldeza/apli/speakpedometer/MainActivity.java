/*
 * Runs the app as one full-screen SurfaceView and hands everything to a single MainThread.
 * onCreate builds the view, routes its touches to the thread and starts it. Surface creation and
 * destruction call the thread's falseKeyDispatchingTimedOut and trueKeyDispatchingTimedOut. Each
 * gravity or linear-acceleration reading goes to the thread with its sensor type and a timestamp,
 * and the three option-menu callbacks return the thread's answers. The thread lives from onCreate
 * to onDestroy, while the sensors are registered only between onResume and onPause.
 */
package jp.eldeza.apli.speakpedometer;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Calendar;

/**
 * 起動Activity. MainThreadを生成し、画面・センサー・タッチ・メニューを渡す.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {

    /** メインスレッド. */
    MainThread mainThread;

    /** SensorManager. */
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        // Touches come in the surface's own coordinates, the ones MainThread draws in.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The listener reads mainThread only when a touch arrives, and onCreate has
                // assigned it by then.
                return mainThread.onTouchEvent(event);
            }
        });

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The Handler is created here on the UI thread, so it is bound to the main looper.
        mainThread = new MainThread(surfaceView.getHolder(), this, new Handler());
        mainThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainThread.onResume();
        // Both sensors share this listener, and onSensorChanged tells their readings apart by
        // sensor type. They are registered only after the thread has resumed.
        sensorManager.registerListener(this,
            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,
            sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        // One call drops both registrations, and doing it first means no reading reaches the
        // thread after it pauses.
        sensorManager.unregisterListener(this);
        mainThread.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The thread is stopped here and not in onPause, so it outlives pauses and ends only with
        // the activity.
        mainThread.setThreadLoop(false);
        mainThread.exit();
        super.onDestroy();
    }

    public void onSensorChanged(SensorEvent event) {
        // Android reuses one values array per sensor, and mainProc tells a new reading by a new array.
        mainThread.setMeasurementValue(event.sensor.getType(), event.values.clone(), Calendar.getInstance());
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mainThread.falseKeyDispatchingTimedOut();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mainThread.trueKeyDispatchingTimedOut();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The thread's return value decides whether the menu is shown at all.
        return mainThread.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return mainThread.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mainThread.onOptionsItemSelected(item);
    }
}
