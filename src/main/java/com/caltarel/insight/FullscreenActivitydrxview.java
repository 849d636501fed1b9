/*
 * Shows video full screen for the address and link type passed in the starting intent, and turns
 * touch gestures and slider moves into camera angle changes. onCreate inflates the video layout,
 * registers for surface callbacks, overlays second_layout through addlayout and starts the link on
 * a background thread. Touches go through a GestureDetector to SlideEvent, which calls back into
 * Listener to show and move mSeekBar1 and mSeekBar2. The channel 3 and 4 sliders report through
 * sliderecv, which turns slider positions into angles for ConnectServer. A surface change resumes
 * the shared video service under mToken, and losing the surface pauses it.
 */
package com.caltarel.insight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.VideoView;

import com.caltarel.abctest.R;

public class FullscreenActivitydrxview extends Activity implements SurfaceHolder.Callback {
    private ProgressBar mProgessbar;
    private static final boolean AUTO_HIDE = true;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final int UI_ANIMATION_DELAY = 300;
    private static final String TAG = "FullscreenActivitydrxview";

    /**
     * Key this activity passes to the video service in Resume and Pause.
     */
    static private final String mToken = TAG;

    boolean mContinue = true;
    private int linktype;
    private int mHeight;
    private int mWidth;
    String mIP;
    byte[] mLogo;
    /**
     * Link type from the intent's "type" extra, 0 when absent; MainActivity uses 0 for stable and
     * 1 for quick. It is passed to startLink.
     */
    int mConnection = 0;
    boolean mSurfaceDestroied = true;

    boolean mVisiuable = true;
    private SeekBar mSeekBar1;
    private SeekBar mSeekBar2;

    public static final int SEEKBARLENG = 180;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "caltarel onCreate 1");
        setContentView(R.layout.video_layout);
        VideoView iv = findViewById(R.id.videoview1);
        iv.getHolder().addCallback(this);
        addlayout();
        gestureDetector = new GestureDetector(this, onGestureListener);
        Log.d(TAG, "caltarel, use VideoView1");

        Intent i = getIntent();
        // Both extras are read before the thread starts, so the thread sees them; a missing "ip"
        // extra yields null.
        mIP = i.getStringExtra("ip");
        mConnection = i.getIntExtra("type", 0);
        // startLink runs off the UI thread; only RemoteException is caught here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceBase.getServcieBase().getVideoService().startLink(mIP, mConnection);
                } catch (RemoteException re) {
                    Log.d(TAG, "onCreate startlink got remote exception " + re.toString());
                }
            }
        }).start();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private GestureDetector gestureDetector;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes to the detector, and its return value decides whether
        // the event counts as handled.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Last slider bucket sent for channels 3 and 4, so set_camera is called only when the bucket
     * changes; mSeekSize is the bucket width in progress units.
     */
    private int mCamera3Pos=0;
    private int mCamera4Pos=0;
    private int mSeekSize = 56;
    /**
     * Camera 1 drives mSeekBar1 and camera 2 drives mSeekBar2. Every callback returns 0.
     */
    SlideEvent.SlideCallback Listener = new SlideEvent.SlideCallback() {
        @Override
        public int onDown(final int camera, float x, float y) {
            if (mProgessbar != null) {
                Log.d(TAG, "OnGestureListener , user pressed.");
                mProgessbar.setVisibility(View.VISIBLE);
                mProgessbar.bringToFront();
                mProgessbar.setIndeterminate(true);
                mProgessbar.setMax(18);
                mProgessbar.setProgress(10);
                mProgessbar.requestLayout();
            }
            if (camera == 1){
                if (mSeekBar1 != null){
                    mSeekBar1.setVisibility(View.VISIBLE);
                    mSeekBar1.setAlpha(0.6f);
                    mSeekBar1.bringToFront();
                    mSeekBar1.setProgress(90);
                }
            }
            if (camera == 2){
                if (mSeekBar2 != null){
                    mSeekBar2.setVisibility(View.VISIBLE);
                    mSeekBar2.setAlpha(0.8f);
                    mSeekBar2.bringToFront();
                    mSeekBar2.setProgress(90);
                }
            }
            return 0;
        }

        @Override
        public int onUp(int camera, float x, float y) {
            if (mProgessbar != null) {
                Log.d(TAG, "set progress bar invisible");
                mProgessbar.setVisibility(View.INVISIBLE);
            }
            if (mSeekBar1 != null){
                mSeekBar1.setVisibility(View.INVISIBLE);
                mSeekBar1.setAlpha(0);
            }

            if (mSeekBar2 != null){
                mSeekBar2.setVisibility(View.INVISIBLE);
                mSeekBar2.setAlpha(0);
            }
            return 0;
        }

        @Override
        public int setPosition(int camera, int angle) {
            if (mProgessbar != null) {
                Log.d(TAG, "set progress bar position");
                mProgessbar.setProgress(angle);
            }
            if (camera == 1){
                if (mSeekBar1 != null){
                    mSeekBar1.setProgress( angle*10+90);
                }

            }else if (camera == 2){
                if (mSeekBar2 != null){
                    mSeekBar2.setProgress(angle*10+90);
                }
            }
            return 0;
        }
    };

    /**
     * Field initialisers run in textual order, so Listener above is already set here; placing this
     * line first would pass null to SlideEvent.
     */
    GestureDetector.OnGestureListener onGestureListener = new SlideEvent(Listener);

    /**
     * Turns a slider bucket into an angle: buckets 0 and 1 give 10, bucket 3 gives 170, and any
     * other bucket, including 2, gives 90.
     */
    private int getangle(int pos){
        int ret = 90;
        switch(pos){
            case 0:
            case 1:
                ret = 10;
                break;
            case 3:
                ret = 170;
            default:
                break;
        }
        return ret;
    }


    SeekBar.OnSeekBarChangeListener sliderecv = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "onProgressChanged is called on " + seekBar.getId() + " " + progress);
            if(seekBar.getId() == R.id.seekBarchannel4){
               int pos =  progress / mSeekSize ;
                if (mCamera4Pos != pos ){
                    mCamera4Pos = pos;
                    ConnectServer.getInstance().set_camera(4, getangle(mCamera4Pos));
                }
            }

            if (seekBar.getId() == R.id.seekbarchannel3){
                int pos =  progress / mSeekSize ;
                if (mCamera3Pos != pos ){
                    mCamera3Pos = pos;
                    ConnectServer.getInstance().set_camera(3, getangle(mCamera3Pos));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStartTrackingTouch is called on " + seekBar.getId());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStopTrackingTouch is called on " + seekBar.getId());
        }
    };

    private SeekBar mSeekBar3;
    private SeekBar mSeekBar4;
    boolean mShowChannel34 = false;
    /**
     * Adds second_layout on top of the video layout, then looks up its switch, sliders and
     * progress bar; each view is checked for null before use.
     */
    private void addlayout(){
        View secndview = LayoutInflater.from(this).inflate(R.layout.second_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(secndview, params);
        Switch sw_channel34 = findViewById(R.id.channel34switch);
        if (sw_channel34 != null){
            // The channel 3 and 4 sliders start hidden below, and the first switch click toggles
            // mShowChannel34 to true and shows them.
            sw_channel34.setChecked(true);
            sw_channel34.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSwitchClick(v);
                }
            });
        }
        mSeekBar3 = findViewById(R.id.seekbarchannel3);
        mSeekBar4 = findViewById(R.id.seekBarchannel4);

        if (mSeekBar3 != null){
            mSeekBar3.setVisibility(View.INVISIBLE);
            // Both channel sliders share sliderecv, which tells them apart by view id.
            mSeekBar3.setOnSeekBarChangeListener(sliderecv);

        }

        if (mSeekBar4 != null){
            mSeekBar4.setVisibility(View.INVISIBLE);
            mSeekBar4.setOnSeekBarChangeListener(sliderecv);
        }

        if (mProgessbar !=null){
            mProgessbar.setVisibility(View.INVISIBLE);
            mProgessbar.setMax(18);
        }
        mSeekBar1 = findViewById(R.id.seekBar);
        if (mSeekBar1 != null){
            mSeekBar1.setVisibility(View.INVISIBLE);
        }
        mSeekBar2 = findViewById(R.id.seekBar2);
        if (mSeekBar2 != null){
            mSeekBar2.setVisibility(View.INVISIBLE);
        }
        Log.d(TAG, " create via layout");

    }
    /**
     * Toggles mShowChannel34 and applies the result to both channel sliders. Each slider's max is
     * set to its current width in pixels, so the progress range, and with it how many mSeekSize
     * buckets exist, depends on the screen size.
     */
    private void onSwitchClick(View view){
        Log.d(TAG, " onSwitchClick is cliecked");
        mShowChannel34 = !mShowChannel34;
        int visible = View.INVISIBLE;
        if (mShowChannel34)
            visible = View.VISIBLE;
        Log.d(TAG, "mShowChannel34 is " + mShowChannel34);

        mSeekBar3 = findViewById(R.id.seekbarchannel3);
        mSeekBar4 = findViewById(R.id.seekBarchannel4);

        if (mSeekBar3 != null){
            Log.d(TAG, "set seek3 to " + visible);
            mSeekBar3.bringToFront();
            mSeekBar3.setMax(mSeekBar3.getWidth());
            mSeekBar3.setVisibility(visible);
        }

        if (mSeekBar4 != null){
            Log.d(TAG, "set seek4 to " + visible);
            mSeekBar4.setMax(mSeekBar4.getWidth());
            mSeekBar4.bringToFront();
            mSeekBar4.setVisibility(visible);
        }
    }


    private void OnSeekBarClick4(){
        Log.d(TAG, "OnSeekBarClick4 is pressed");
    }


    private void OnSeekBarClick3(){
        Log.d(TAG, "OnSeekBarClick4 is pressed");
    }


    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        try {
            Log.d(TAG, "show fullscreen");
            ServiceBase.getServcieBase().getVideoService().Resume(width, height, 2, mToken, holder.getSurface());
        }catch(Exception e) {
            Log.d(TAG, ".getVideoService().Resume got exception " + e.toString());
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        Log.e(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        // Pauses the video service for mToken when the surface goes away; errors are only logged.
        Log.e(TAG, "surfaceDestroyed");
        try{
            ServiceBase.getServcieBase().getVideoService().Pause( mToken );
        } catch (Exception e1) {
            Log.d(TAG, ".getVideoService().Resume got exception " + e1.toString());
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "Stop media MediaCodec");
    }
}
