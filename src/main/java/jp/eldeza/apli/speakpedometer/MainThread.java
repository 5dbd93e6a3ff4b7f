/*
 * Runs a step counter on its own thread that draws onto a SurfaceHolder each frame, counting a
 * step when linear acceleration along the axis with the largest gravity reading falls sharply to
 * zero or below. Sensor readings arrive through setMeasurementValue, and touches and menu picks
 * through the Activity-facing handlers, all sharing the count fields, toggle flags and volume
 * state that mainProc reads. Every hundredth step plays a spoken count clip from a table of
 * MediaPlayers, whose completion listeners chain to a further count clip or a random cheer clip.
 * Counts, toggles and volume persist in private SharedPreferences; init runs first inside run,
 * onResume must precede volume changes, and exit saves counts and releases every player.
 */
package jp.eldeza.apli.speakpedometer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

/**
 * メインスレッド処理.
 */
public class MainThread extends Thread {
    
    /** Btn Element */
    private final static int BTN_X = 0;
    /**
     * Together with BTN_X these index the four-element button arrays: left edge, top edge, width
     * and height in pixels.
     */
    private final static int BTN_Y = 1;
    private final static int BTN_W = 2;
    private final static int BTN_H = 3;
    
    /** センサー種別 */
    private int sensorType;

    /** SurfaceHolder. */
    private SurfaceHolder holder;

    /** Activity. */
    private Activity context;

    /** 画面の横幅. */
    private int SCREEN_WIDTH = 0;

    /** 画面の縦幅. */
    private int SCREEN_HEIGHT = 0;

    /** 画面の中心x座標. */
    private int CENTER_X = 0;

    /** 画面の中心y座標. */
    private int CENTER_Y = 0;

    /** ループ有効無効フラグ. */
    private volatile boolean loopFlg = true;

    /** SharedPreferences. */
    private SharedPreferences preferences = null;

    /** SharedPreferences Editor. */
    private SharedPreferences.Editor editor = null;

    /** 歩数. */
    long count = 0;
    
    /** 歩数（万歩用）. */
    long count2 = 0;

    /** 待ちフラグ. */
    private volatile boolean anrFlg = true;

    /** 節電変数 */
    boolean saveElectFlg = false;

    /** 音量変数 */
    private float vol = 0;

    /** 音量インジケータ変数 */
    private float volPos = 100;

    /** 最大音量 */
    private float volMax = 0;

    /** AudioManager変数 */
    private AudioManager am = null;

    /** AudioManager復元値 */
    private int ringVolume = 0;

    /** 歩数音声オンオフ */
    private boolean hosuuOnFlg = true;

    /** 応援音声オンオフ */
    private boolean ouenOnFlg = true;

    /** 音声再生フラグ */
    private boolean voiceFlg = false;
    
    /** 音声プレイヤー */
    private Hashtable<String, MediaPlayer> mp = null;
    /**
     * Key of the hundreds clip to play after a thousands clip finishes, such as "300" for 2300
     * steps; null when the count is a whole thousand, so the thousands listener goes straight to a
     * cheer.
     */
    private String vnum_0100 = null;
    /**
     * Number of cheer clips, keyed "ouen0" upward; playOuen draws a random index below it, so it
     * must match the keys put into mp.
     */
    private int ouen_max = 0;
    
    /** ボタン矩形 x,y,w,h  */
    private int resetBtn[] = null;
    /**
     * Each button array holds x, y, width and height, filled in by the constructor from the screen
     * centre; touchBtnRect tests against exactly this box, while drawBtnRect paints it wider.
     */
    private int setsudenBtn[] = null;
    private int hosuuOnBtn[] = null;
    private int ouenOnBtn[] = null;
    
    /** インジケータ y軸*/
    private int snd_h = 0;
    
    /** センサーValue */
    private float[] aclValue = new float[3];
    /**
     * Latest gravity vector; mainProc uses it only to choose which acceleration axis to watch for
     * steps.
     */
    private float[] grvValue = new float[3];
    /**
     * Starts as the very same array as aclValue, and mainProc reassigns the reference rather than
     * copying values, so the per-frame drop it measures is non-zero only when setMeasurementValue
     * has since installed a different array.
     */
    private float[] aclValuebk = aclValue;

    /**
     * コンストラクタ.
     *
     * @param surfaceHolder
     * @param context
     */
    public MainThread(SurfaceHolder surfaceHolder, Activity context, Handler handler) {
        
        super();
        
        this.holder = surfaceHolder;
        this.context = context;

        // The display size fixes every layout value below; all button boxes and the volume bar are
        // offsets from the centre, so on a 1080x1920 display the reset button's box starts at x
        // 340, y 880.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();

        this.CENTER_X = SCREEN_WIDTH / 2;
        this.CENTER_Y = SCREEN_HEIGHT / 2;
        
        resetBtn = new int[] {CENTER_X -200, CENTER_Y - 80, 120, 80};
        setsudenBtn = new int[] {CENTER_X + 100, CENTER_Y - 80, 120, 80};
        hosuuOnBtn = new int[] {CENTER_X - 200, CENTER_Y + 10, 120, 80};
        ouenOnBtn = new int[] {CENTER_X + 100, CENTER_Y + 10, 120, 80};
        // snd_h is the vertical centre line of the volume wedge, 200 pixels below the screen
        // centre; onTouchEvent accepts volume touches within 30 pixels of it.
        snd_h = CENTER_Y + 200;

        // Counts, toggles and volume all live in this one private preferences file, and the single
        // editor created next is shared by every save in the class.
        preferences = this.context
            .getSharedPreferences("speakpedometer", Context.MODE_PRIVATE);

        // データ保存
        this.editor = preferences.edit();
        
        // 音声初期化
        mp = new Hashtable<String, MediaPlayer>();
        if (mp == null) {
            Toast.makeText(context, "アプリの起動に失敗しました", Toast.LENGTH_SHORT).show();
            context.finish();
            return;
        }
        // Hundreds clips, keyed "100" to "900", end by starting a random cheer when cheering is
        // on; they are also what the thousands clips chain to.
        mp.put("100", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v100));
        mp.get("100").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("200", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v200));
        mp.get("200").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("300", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v300));
        mp.get("300").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("400", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v400));
        mp.get("400").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("500", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v500));
        mp.get("500").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("600", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v600));
        mp.get("600").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("700", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v700));
        mp.get("700").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("800", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v800));
        mp.get("800").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("900", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v900));
        mp.get("900").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer mp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("1000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v1000));
        mp.get("1000").setOnCompletionListener( new OnCompletionListener() {
            // Thousands clips chain to the hundreds clip named by vnum_0100, whose own completion
            // cheers. With no hundreds clip they start the cheer themselves when it is enabled.
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    // mainProc sets the key before the thousands clip starts, so for 4700 steps
                    // this starts clip "700", whose own listener then cheers.
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("2000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v2000));
        mp.get("2000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("3000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v3000));
        mp.get("3000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("4000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v4000));
        mp.get("4000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("5000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v5000));
        mp.get("5000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("6000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v6000));
        mp.get("6000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("7000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v7000));
        mp.get("7000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("8000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v8000));
        mp.get("8000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        mp.put("9000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v9000));
        mp.get("9000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(vnum_0100 != null) {
                    mp.get(vnum_0100).start();
                } else if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        // The 10000 clip has no hundreds follow-up because mainProc plays it only at exactly 10000
        // steps, where count % 1000 is zero.
        mp.put("10000", MediaPlayer.create(this.context.getApplicationContext(), R.raw.v10000));
        mp.get("10000").setOnCompletionListener( new OnCompletionListener() {
            public void onCompletion( MediaPlayer tempMp ){
                if(ouenOnFlg) {
                    playOuen();
                }
            }
        });
        
        // Thirty cheer clips keyed "ouen0" to "ouen29"; playOuen builds the key from a random
        // number below ouen_max, so the count set next must match these keys.
        mp.put("ouen0", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen001));
        mp.put("ouen1", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen002));
        mp.put("ouen2", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen003));
        mp.put("ouen3", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen004));
        mp.put("ouen4", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen005));
        mp.put("ouen5", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen006));
        mp.put("ouen6", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen007));
        mp.put("ouen7", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen008));
        mp.put("ouen8", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen009));
        mp.put("ouen9", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen010));
        mp.put("ouen10", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen011));
        mp.put("ouen11", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen012));
        mp.put("ouen12", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen013));
        mp.put("ouen13", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen014));
        mp.put("ouen14", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen015));
        mp.put("ouen15", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen016));
        mp.put("ouen16", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen017));
        mp.put("ouen17", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen018));
        mp.put("ouen18", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen019));
        mp.put("ouen19", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen020));
        mp.put("ouen20", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen021));
        mp.put("ouen21", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen022));
        mp.put("ouen22", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen023));
        mp.put("ouen23", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen024));
        mp.put("ouen24", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen025));
        mp.put("ouen25", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen026));
        mp.put("ouen26", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen027));
        mp.put("ouen27", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen028));
        mp.put("ouen28", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen029));
        mp.put("ouen29", MediaPlayer.create(this.context.getApplicationContext(), R.raw.ouen030));
        ouen_max = 30; 
    }
    
    /* (非 Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        
        // 初期化処理.
        init();

        // init runs on this thread before the loop, so saved counts and toggles are loaded before
        // the first frame is drawn.
        Canvas canvas = null;
        while (loopFlg) {
            // anrFlg starts true, so nothing is drawn until falseKeyDispatchingTimedOut clears it;
            // while it is set the loop keeps cycling without drawing or sleeping.
            if(anrFlg) {
                continue;
            }

            try {
                // lockCanvas can give null when the surface is not ready, in which case the frame
                // is skipped and no unlock is attempted.
                canvas = holder.lockCanvas();

                // Drawing holds the holder lock, the same one setThreadLoop takes, so a stop
                // request waits until the current frame is finished.
                synchronized (holder) {

                    if (canvas != null) {
                       
                        // 画面描画処理.
                        this.mainProc(canvas);
                    }
                }
            } catch (Exception ex) {
                // A failed frame is only printed; the loop goes on, and the finally block still
                // posts the canvas so the surface is not left locked.
                ex.printStackTrace();
            } finally {

                // 例外時終了しないためNullチェック.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * スレッドループ設定.
     * 
     * @param loop
     *            ループ有効無効フラグ.
     */
    public void setThreadLoop(boolean loop) {

        // loopFlg is volatile, so the lock is not what makes the change visible; holding it makes
        // the change wait for any frame in progress, and the loop then ends at its next check.
        synchronized (holder) {

            loopFlg = loop;
        }
    }

    /**
     * 初期化処理.
     */
    public void init() {

        // Clearing voiceFlg lets a restored count that sits on a multiple of 100 be announced
        // again on the first frame. Missing keys give zero counts and both voices on.
        voiceFlg = false;
        count = preferences.getLong("count", 0);
        count2 = preferences.getLong("count2", 0);
        hosuuOnFlg = preferences.getBoolean("hosuuOnFlg", true);
        ouenOnFlg = preferences.getBoolean("ouenOnFlg", true);
    }

    /**
     * 終了時後処理.
     */
    public void exit() {
        // Only the counts are saved here; the toggles are saved when tapped and the volume in
        // onPause. Released players can no longer play, so this belongs after drawing and playback
        // callbacks have stopped.
        editor.putLong("count", count);
        editor.putLong("count2", count2);
        editor.commit();
        for (MediaPlayer player : mp.values()) {
            player.release();
        }
    }
    
    /**
     * タッチイベント処理.
     * 
     * @param event
     *            タッチイベント.
     * @return 処理結果.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Each button is checked on its own and only on ACTION_DOWN, so one press fires once
            // even though moves and ups pass through this method too.
            if (touchBtnRect(event, resetBtn, MotionEvent.ACTION_DOWN)){
                // Reset clears both counters and saves them at once, so the next start also begins
                // at zero.
                count = 0;
                count2 = 0;
                editor.putLong("count", 0);
                editor.putLong("count2", count2);
                editor.commit();
            }
            if (touchBtnRect(event, setsudenBtn, MotionEvent.ACTION_DOWN)){
                // Toggles saveElectFlg; the same switch is reachable from menu item FIRST+1. The
                // flag is never written to preferences, so it starts false with each new instance.
                if(saveElectFlg){
                    WindowManager.LayoutParams params = context.getWindow().getAttributes();
                    // BRIGHTNESS_OVERRIDE_NONE returns brightness to the system setting, and 0.1f
                    // sets it to 10%.
                    params.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // 画面の明るさを開放
                    context.getWindow().setAttributes(params);
                    saveElectFlg = false;
                }else{
                    WindowManager.LayoutParams params = context.getWindow().getAttributes();
                    params.screenBrightness=0.1f; // 画面の明るさを10%にする
                    context.getWindow().setAttributes(params);
                    saveElectFlg = true;
                }
            }
            // Toggles are saved right away, and init reads them back on the next start.
            if (touchBtnRect(event, hosuuOnBtn, MotionEvent.ACTION_DOWN)){
                hosuuOnFlg = !hosuuOnFlg;
                editor.putBoolean("hosuuOnFlg", hosuuOnFlg);
                editor.commit();
            }
            if (touchBtnRect(event, ouenOnBtn, MotionEvent.ACTION_DOWN)){
                ouenOnFlg = !ouenOnFlg;
                editor.putBoolean("ouenOnFlg", ouenOnFlg);
                editor.commit();
            }
            // Volume Value change.
            if(event.getX() >= CENTER_X - 120 && event.getX() <= CENTER_X + 120 
                    && event.getY() >= snd_h - 30 && event.getY() <= snd_h + 30 ) {

                // The touch zone is 20 pixels wider on each side than the 200-pixel bar, and x is
                // clamped to the bar, giving a position from 0 to 200; any action counts, so
                // dragging keeps adjusting.
                float tempVolPos = 0;
                if(event.getX() > CENTER_X + 100) {
                    tempVolPos = CENTER_X + 100 - (CENTER_X - 100);
                }else if(event.getX() < CENTER_X - 100) {
                    tempVolPos = CENTER_X - 100 - (CENTER_X - 100);
                } else {
                    tempVolPos = event.getX() - (CENTER_X - 100);
                }
         
                // The position maps linearly onto the stream range: with volMax 15 and a touch 100
                // pixels in, vol is 7.5 and the stream is set to 7 after truncation. am is
                // assigned in onResume, so this path relies on onResume having run first.
                if( 200 >= tempVolPos && tempVolPos >= 0) {
                    volPos = tempVolPos;
                    vol = volMax * tempVolPos / 200;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Always returns true, reporting every touch as handled, even when an exception was
        // printed.
        return true;
    }

    /**
     * オプションメニュー処理.
     * 
     * @param menu
     *            メニュー.
     * @return 処理結果.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown; its items are added in onPrepareOptionsMenu.
        return true;
    }

    /**
     * オプションメニュー表示前処理.
     * 
     * @param menu
     *            メニュー.
     * @return 処理結果.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are rebuilt every time the menu opens, so the power-saving label matches
        // saveElectFlg; the ids FIRST to FIRST+3 must stay in step with the cases in
        // onOptionsItemSelected.
        menu.clear();

        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "カウントリセット");
        if(saveElectFlg) {
            menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "節電モードOFF");
        } else {
            menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "節電モードON");
        }
        menu.add(Menu.NONE, Menu.FIRST+2, Menu.NONE, "プライバシーポリシー");
        menu.add(Menu.NONE, Menu.FIRST+3, Menu.NONE, "Example Apps Home Page");

        return true;
    }

    /**
     * オプションメニュー処理.
     * 
     * @param item
     *            使用メニューアイテム.
     * @return 処理結果.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        // メニュー選択処理
        switch (item.getItemId()) {
        // Same reset as the on-screen button: both counters are zeroed and saved.
        case Menu.FIRST:
            count = 0;
            count2 = 0;
            editor.putLong("count", 0);
            editor.putLong("count2", count2);
            editor.commit();
            ret = true;
            break;
        // Same brightness switch as the on-screen button, kept as a separate copy, so a change to
        // one has to be made to the other too.
        case Menu.FIRST+1:
            if(saveElectFlg){
                WindowManager.LayoutParams params = context.getWindow().getAttributes();
                params.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // 画面の明るさを開放
                context.getWindow().setAttributes(params);
                saveElectFlg = false;
            }else{
                WindowManager.LayoutParams params = context.getWindow().getAttributes();
                params.screenBrightness=0.1f; // 画面の明るさを10%にする
                context.getWindow().setAttributes(params);
                saveElectFlg = true;
            }
            ret = true;
            break;
        // Both page items replace the Activity's content with the main layout and load a page into
        // its web view, so the drawing surface is no longer shown afterwards; the second also
        // turns on JavaScript for that view.
        case Menu.FIRST+2:
            String url = "https://apps.example/android_appli/ex/privacy_policy.html";
            context.setContentView(R.layout.main);
            WebView webview = context.findViewById(R.id.webview);
            webview.loadUrl(url);
            ret = true;
            break;
        case Menu.FIRST+3:
            String url2 = "https://apps.example/home/";
            context.setContentView(R.layout.main);
            WebView webview2 = context.findViewById(R.id.webview);
            webview2.getSettings().setJavaScriptEnabled(true);  // Webview内のjs有効
            webview2.loadUrl(url2);
            ret = true;
            break;
            
        }
        // false for any id not listed above.
        return ret;
    }

    /**
     * メインフレーム制御処理.
     * 
     * @param canvas
     *            画面描画キャンバス.
     */
    private void mainProc(Canvas canvas) throws Exception {

        // ペイント類.
        Paint blackPaint = new Paint();
        // Paints are created anew on each frame. Their text sizes drive layout, because label
        // widths are estimated as character count times text size.
        blackPaint.setColor(Color.BLACK);
        blackPaint.setTextSize(30);
        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setTextSize(40);
        Paint yellowPaint = new Paint();
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setTextSize(80);
        Paint pwhitePaint = new Paint();
        pwhitePaint.setColor(Color.WHITE);
        pwhitePaint.setStrokeWidth(2);
        pwhitePaint.setStyle(Paint.Style.STROKE);
        Paint redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setTextSize(30);
        Paint bluePaint = new Paint();
        bluePaint.setColor(Color.BLUE);
        bluePaint.setTextSize(30);
        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.YELLOW);
        fillPaint.setTextSize(30);

        // 画面描画.
        canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, blackPaint);

        // 歩数カウント処理
        // 重力が最も大きい軸で、Vがbkより3以上小さい場合のみカウント（せり上がった場合のみ歩数を検知）
        if(grvValue[0] >= grvValue[1]) {
            // This branch and the three below pick the axis with the largest signed gravity value,
            // ties going to the lower index; gravity (0.5, 9.7, 1.2) selects axis 1. A step needs
            // a drop of at least 3 since the last frame ending at zero or below: 2.5 then -1
            // counts, 2.5 then 0.5 does not. At most one step is added per frame.
            if(grvValue[0] >= grvValue[2]){
                if((aclValuebk[0] - aclValue[0]) >= 3 && aclValue[0] <= 0 ) {
                    count++;
                }
            } else {
                if((aclValuebk[2] - aclValue[2]) >= 3 && aclValue[2] <= 0 ) {
                    count++;
                }
            }
        } else if(grvValue[1] >= grvValue[2]){
            if((aclValuebk[1] - aclValue[1]) >= 3 && aclValue[1] <= 0 ) {
                count++;
            }
        } else {
            if((aclValuebk[2] - aclValue[2]) >= 3 && aclValue[2] <= 0 ) {
                count++;
            }
        }
        
        // 音声再生
        if(count != 0 && (count % 100) == 0) {
            
            // voiceFlg makes each multiple of 100 speak once, however many frames the count rests
            // on it; it is cleared below as soon as the count moves off the multiple.
            if(!voiceFlg) {
                
                voiceFlg = true;
                
                if(hosuuOnFlg) {
                    if(count % 1000 == 0){
                        // vnum_0100 is set before any clip starts because the thousands listeners
                        // read it on completion. For 2300 it becomes "300"; for 3000 it is null.
                        vnum_0100 = null;
                    }else {
                        vnum_0100 = "" + (count % 1000);
                    }
                    // Exactly 10000 plays its own clip; 1000 to 9999 plays the thousands clip
                    // named by the last digit of count/1000, so 2300 plays "2000" and then "300";
                    // below 1000 the hundreds clip plays alone. The count never passes 10000 here
                    // because of the rollover further down.
                    if(count == 10000) {
                        mp.get("10000").start();
                    } else if (count < 10000 && count >= 1000) {
                        String temp = "" + (count / 1000);
                        temp = temp.substring(temp.length() - 1) + "000";
                        mp.get(temp).start();
                    } else {
                        mp.get(vnum_0100).start();
                    }
                } else if(!hosuuOnFlg && ouenOnFlg) {
                    playOuen();
                }
            }
        }
        
        if(count % 100 != 0) {
            voiceFlg = false;
        }
        
        // The voice check runs before this rollover, so 10000 is announced on the same frame that
        // count returns to 0; count2 then counts whole tens of thousands and wraps to 0 above
        // 999999. At 0 voiceFlg is still set, so nothing plays until the next hundred.
        if(count >= 10000) {
            count = 0;
            count2++;
            
            
            if(count2 > 999999){
                count2 = 0;
            }
            
        }
        
        // 歩数描画
        canvas.drawText("《歩数》", 
            SCREEN_WIDTH / 2 - 4 * whitePaint.getTextSize() / 2, 50, whitePaint);
        // count2 is shown with the 万 unit only when non-zero. Both numbers are placed by the same
        // width estimate: a three-digit count at size 80 starts at SCREEN_WIDTH - 175.
        if(count2 != 0){
            String s = ""+count2;
            canvas.drawText(s + " 万", 
                (SCREEN_WIDTH - 100) - (s.length() * redPaint.getTextSize() + 10) / 2, 
                SCREEN_HEIGHT / 2 - redPaint.getTextSize() / 2 - 190 , redPaint);
        }
        String s = ""+count;
        // 文字の長さは全角、半角に依存しない文字数としている。
        canvas.drawText(s, 
            (SCREEN_WIDTH - 50) - (s.length() * yellowPaint.getTextSize() + 10) / 2, 
            SCREEN_HEIGHT / 2 - yellowPaint.getTextSize() / 2 - 90 , yellowPaint);
        
        // ボタン作成
        drawBtnRect(canvas, "リセット", redPaint, resetBtn, fillPaint);
        // Label and colours follow each flag: red text on yellow when on, black text on blue when
        // off.
        if(saveElectFlg) {
            drawBtnRect(canvas, "節電：オン", redPaint, setsudenBtn, fillPaint);
        } else {
            drawBtnRect(canvas, "節電：オフ", blackPaint, setsudenBtn, bluePaint);
        }
        if(hosuuOnFlg) {
            drawBtnRect(canvas, "歩数：オン", redPaint, hosuuOnBtn, fillPaint);
        } else {
            drawBtnRect(canvas, "歩数：オフ", blackPaint, hosuuOnBtn, bluePaint);
        }
        if(ouenOnFlg) {
            drawBtnRect(canvas, "声援：オン", redPaint, ouenOnBtn, fillPaint);
        } else {
            drawBtnRect(canvas, "声援：オフ", blackPaint, ouenOnBtn, bluePaint);
        }
       
        
        // The filled wedge widens with volPos: its half-height is volPos*3/20, so at the full 200
        // it reaches 30 pixels and fills the outline drawn next; at 100 it is 15.
        Path seekPath = new Path();
        seekPath.moveTo(CENTER_X - 100, snd_h);
        seekPath.lineTo(CENTER_X - 100 + volPos, snd_h - volPos*3/20);
        seekPath.lineTo(CENTER_X - 100 + volPos, snd_h + volPos*3/20);
        seekPath.lineTo(CENTER_X - 100, snd_h);
        canvas.drawPath(seekPath, yellowPaint);
        
        Path aPath = new Path();
        aPath.moveTo(CENTER_X - 100, snd_h);
        aPath.lineTo(CENTER_X + 100, snd_h - 30);
        aPath.lineTo(CENTER_X + 100, snd_h + 30);
        aPath.lineTo(CENTER_X - 100, snd_h);
        canvas.drawPath(aPath, pwhitePaint);
        
        // The current array becomes the previous reading for the next frame's drop test; only the
        // reference is stored, so the two stay equal until setMeasurementValue hands over a new
        // array.
        aclValuebk = aclValue;
    }

    
    /**
     * Label x assumes each character is as wide as the text size: "リセット" at size 30 in a 120-pixel
     * button starts at the button's left edge. getFontMetrics(null) gives the line spacing, a
     * third of which lowers the baseline below the button's middle.
     */
    public void drawBtnRect(Canvas canvas, String text, Paint paint, int[] btnRect, Paint fillPaint) {
       
        drawBtnRect(canvas, paint, btnRect, fillPaint);
    
        canvas.drawText(text,  
            btnRect[BTN_X] + btnRect[BTN_W]/2 - text.length() * paint.getTextSize() / 2
            , btnRect[BTN_Y] + btnRect[BTN_H]/2 + paint.getFontMetrics(null)/3 , paint);
    }
    /**
     * The painted box extends past the button on the left and right by the paint's text size, so
     * the visible area is wider than the area touchBtnRect accepts.
     */
    public void drawBtnRect(Canvas canvas, Paint paint, int[] btnRect, Paint fillPaint) {
        
        canvas.drawRect(
            btnRect[BTN_X] - paint.getTextSize(), 
            btnRect[BTN_Y],
            btnRect[BTN_X] + btnRect[BTN_W] + paint.getTextSize(), 
            btnRect[BTN_Y] + btnRect[BTN_H], 
            fillPaint
            );
    }
    
    /**
     * Strict inequalities mean a touch exactly on an edge misses; the event's action must equal
     * the given one.
     */
    public boolean touchBtnRect(MotionEvent event, int[] btnRect, int motionEvent) {
        
        return event.getAction() == motionEvent && event.getX() > btnRect[BTN_X] && event.getX() < btnRect[BTN_X] + btnRect[BTN_W] 
                && event.getY() > btnRect[BTN_Y] && event.getY() < btnRect[BTN_Y] + btnRect[BTN_H];
    }
    
    /**
     * A new Random is made on each call; max must be positive or nextInt throws, so ouen_max must
     * not be zero.
     */
    public int rand(int max) {
        return new Random().nextInt(max);
    }
    
    
    /**
     * Reached from the completion listeners of count clips and from mainProc when the count voice
     * is off.
     */
    public void playOuen() {
        int ouen = rand(ouen_max);
        mp.get("ouen" + ouen).start();
    }
    
    /**
     * ACTIVITY状態通知。
     * 
     */
    public void onResume() {

        // The current music stream volume is kept so onPause can put it back; the saved vol, or
        // half of the maximum when none was saved, is applied while the Activity is in front.
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ringVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        vol = preferences.getFloat("vol", -1);
        if(vol == -1) {
            vol = volMax / 2;
            volPos = 100;
        }
        
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
        // volPos is recomputed from vol so the wedge matches the level: vol 7.5 of 15 gives 100.
        volPos = vol * 200 / volMax;
        
    }
    
    /**
     * ACTIVITY状態通知。
     * 
     */
    public void onPause() {
        // Restores the volume found in onResume and saves this app's own level for the next
        // onResume.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0);
        editor.putFloat("vol", vol);
        editor.commit();
    }
    
    public void setMeasurementValue(int sensorType, float[] values, Calendar cal) {

        this.sensorType = sensorType;
        switch (sensorType) {
        case Sensor.TYPE_GRAVITY:
            // The caller's array is kept as is, not copied. Gravity feeds grvValue, linear
            // acceleration feeds aclValue, and any other type is only recorded in sensorType.
            grvValue = values;
            break;
        case Sensor.TYPE_LINEAR_ACCELERATION:
            aclValue = values;
            break;
        default:
            break;
        }
    }
    
    /**
     * Clearing anrFlg lets run draw frames; trueKeyDispatchingTimedOut sets it again to pause
     * drawing without ending the thread.
     */
    public void falseKeyDispatchingTimedOut() {
        anrFlg = false;
    }
    public void trueKeyDispatchingTimedOut() {
        anrFlg = true;
    }
}
