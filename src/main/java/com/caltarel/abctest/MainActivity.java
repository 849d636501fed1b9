/*
 * Runs the main screen: it shows a resolution list and a video window as fragments chosen by
 * orientation, lets the user pick a stable (TCP) or quick (UDP) link to a video server, and passes
 * resolution picks to the shared video service. onCreate first sets up ServiceBase with the
 * application context, stores a default server address in the "serverip" preferences and wires the
 * two link labels to onLinkClick. Resolution clicks go through onCheckboxClicked, which stores
 * mWidth and mHeight and sends them with mserverip on a new thread. The surface callbacks and
 * onStop show the logo on, pause or stop the same service under this activity's mToken.
 */
package com.caltarel.abctest;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltarel.insight.ConnectServer;
import com.caltarel.insight.LinkStateFrag;
import com.caltarel.insight.ServiceBase;
import com.caltarel.insight.VideoWindow;
import com.caltarel.insight.listoption;

public class MainActivity extends AppCompatActivity  implements SurfaceHolder.Callback {
    private CheckBox[] mCheckedView;
    private boolean mSurfaceDestroied;
    /**
     * Key that identifies this activity to the video service in ShowLogo and Pause; it holds the
     * class name, the same value as TAG.
     */
    private final String mToken = getClass().getName();
    private final String TAG = getClass().getName();
    /**
     * Sizes mLinkSeletor and bounds the loop in linkmanager, so it must not exceed the length of
     * mLinkSelectorId.
     */
    private final int CHECKBOXNUMBER = 4;
    private Button checkedView = null;

    /**
     * Written by onCheckboxClicked from the chosen resolution and by surfaceChanged from the
     * surface size; SetResolutionThread reads whatever is stored when its thread runs.
     */
    private int mWidth=0;
    private int mHeight=0;

    private int[] mViewid;
    /**
     * Indexes into mLinkSeletor, matching the order of mLinkSelectorId: stable on, stable off,
     * quick on, quick off.
     */
    private final int STABLE_ON_INDEX = 0;
    private final int STABLE_OFF_INDEX = 1;
    private final int QUICK_ON_INDEX = 2;
    private final int QUICK_OFF_INDEX = 3;
    /**
     * View id of the link label last applied by onLinkClick; it starts at 0, so the first click on
     * either label is always processed.
     */
    private int mInuselink = 0;

    private ImageView[] mLinkSeletor;
    private int[] mLinkSelectorId;

    /**
     * Only allocates the selector array and the id list; the views are looked up later by
     * linkmanager, once a layout exists.
     */
    public MainActivity(){
        super();
        mLinkSeletor = new ImageView[CHECKBOXNUMBER];
        mLinkSelectorId = new int[]{R.id.stable_on, R.id.stable_off, R.id.quick_on, R.id.quick_off};
    }

    /**
     * Must run after setContentView, because findViewById returns null before the layout is set;
     * onLinkClick then uses all four entries without null checks.
     */
    private void linkmanager(){
        for(int i = 0; i < CHECKBOXNUMBER; i++){
            mLinkSeletor[i] = findViewById(mLinkSelectorId[i]);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceBase.getServcieBase().initService(getApplicationContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.newui_layout);
        Configuration config = getResources().getConfiguration();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // These tags must match the ones onConfigurationChanged looks up. Otherwise a rotation
        // builds new fragments instead of reusing these. replace drops any fragments restored from
        // saved state, so they are not doubled.
        if (config.orientation == config.ORIENTATION_LANDSCAPE) {
            listoption.LM_Fragment ls_fragment = new listoption.LM_Fragment();
            fragmentTransaction.replace(R.id.resolutionframe, ls_fragment, "LANDSCAPE");
            VideoWindow.Horizontal video_h = new VideoWindow.Horizontal();
            fragmentTransaction.replace(R.id.video_window, video_h, "videowindow_h");
        } else {
            listoption.PM_Fragment pm_fragment = new listoption.PM_Fragment();
            fragmentTransaction.replace(R.id.resolutionframe, pm_fragment, "potrail");
            VideoWindow.Virtical video_v=new VideoWindow.Virtical();
            fragmentTransaction.replace(R.id.video_window, video_v, "videowindow_v");
        }
        // commitAllowingStateLoss lets the transaction run even after the activity state was
        // saved, at the price of losing the change if that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
        // The address field is hidden, yet onLinkClick still reads the address from it.
        mEditServerIP = findViewById(R.id.serverIPid);
        mEditServerIP.setVisibility(View.INVISIBLE);
        // On every launch the fixed default is written under "serverip", overwriting any address
        // onLinkClick saved earlier; commit writes it synchronously.
        SharedPreferences pref = getSharedPreferences("serverip",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        mserverip = "192.168.2.220";
        editor.putString("serverip", mserverip);
        editor.commit();
        mEditServerIP.setText(mserverip);

        TextView quicktext = findViewById(R.id.mQuickId);
        quicktext.setClickable(true);
        // Both labels send their own view to onLinkClick, which tells stable and quick apart by
        // view id.
        quicktext.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Log.d(TAG, "quick is selected");
                onLinkClick(view);
            }
        });

        TextView stabletext = findViewById(R.id.mStableId);
        stabletext.setClickable(true);
        stabletext.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Log.d(TAG, "stabletext is selected");
                onLinkClick(view);
            }
        });
        linkmanager();
    }

    /**
     * Click handler for the resolution views; the view is passed on so its id selects the size.
     */
    public void onResolutionClick(View view) {
        Log.d(TAG, " " + view.getId() + "is clicked");
        onCheckboxClicked(view);
    }

    /**
     * Runs on a worker thread. The address is sent before the size. Any exception from either call
     * is logged and turned into false.
     */
    private boolean SetResolutionThread() {
        boolean ret = true;
        try {
            ServiceBase.getServcieBase().getVideoService().setServerIp(mserverip);
            ServiceBase.getServcieBase().getVideoService().SetResolution(mWidth, mHeight);
        }catch(Exception e){
            Log.d(TAG, "SetResolutionThread got exception " + e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * Maps each size group, with its horizontal and vertical views, to a width, height and
     * selection index; for example a click on r720pid_h gives 1280x720 and index 3.
     */
    public void onCheckboxClicked(View view) {
        int width = 0;
        int height = 0;
        int selectid=-1;
        switch(view.getId()) {
            case R.id.deselectimg_h_1080p:
            case R.id.h1080pid_h:
            case R.id.deselectimg_v_1080p:
            case R.id.f1080pid_v:
                width = 1920;
                height = 1080;
                selectid=1;
                break;

            case R.id.deselectimg_h_720p:
            case R.id.r720pid_h:
            case R.id.deselectimg_v_720p:
            case R.id.r720pid_v:
                width = 1280;
                height = 720;
                selectid=3;
                break;

            case R.id.deselectimg_h_480p:
            case R.id.f480pid_h:
            case R.id.deselectimg_v_480p:
            case R.id.f480pid_v:
                width = 720;
                height = 576;
                selectid=5;
                break;

            case R.id.deselectimg_h_360p:
            case R.id.r360pid_h:
            case R.id.deselectimg_v_360p:
            case R.id.r360pip_v:
                width = 352;
                height = 288;
                selectid=7;
                break;
            // An unknown id leaves width and height at 0 and selectid at -1, and those values are
            // still stored and sent below.
            default:
                Log.e(TAG, "onCheckboxClicked invalid view Id " + view.getId());
                break;
        }
        mWidth = width;
        mHeight = height;
        // The shared selection is updated before the service call, so the list shows the pick even
        // if that call fails.
        listoption.ResolutionMgr.getInstance().SetSelection(selectid);
        // Each click starts its own thread to keep the service call off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SetResolutionThread();
            }
        }).start();
    }

    private String mserverip;
    private EditText mEditServerIP;

    private ConnectServer mConnection;
    /**
     * A click on the link already in use only logs. Otherwise the address is read from the field
     * and sent to the service; if that throws, the method returns before saving the address,
     * switching images or starting video.
     */
    public void onLinkClick(View view) {
        int id = view.getId();
        int type = 0;
        if (mInuselink == id) {
            Log.d(TAG, "You have set it.");
        }else {
            mserverip = mEditServerIP.getText().toString();
            Log.d(TAG, "onLinkClick server ip is " + mserverip);
            try {
                ServiceBase.getServcieBase().getVideoService().setServerIp(mserverip);
            } catch (Exception e) {
                Log.d(TAG, "onLinkClick got exception " + e.toString());
                return;
            }
            SharedPreferences pref = getSharedPreferences("serverip", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("serverip", mserverip);
            editor.commit();
            mEditServerIP.setText(mserverip);
            mEditServerIP.setVisibility(View.INVISIBLE);
            // Stable sets type 0 and link state 2; quick sets type 1 and link state 1. Each branch
            // shows the on image of its own link and the off image of the other.
            if (id == R.id.mStableId) {
                Log.d(TAG, "use tcp connection");
                type = 0;
                LinkStateFrag.setLinkstate(2);
                mLinkSeletor[STABLE_OFF_INDEX].setVisibility(View.INVISIBLE);
                mLinkSeletor[STABLE_ON_INDEX].setVisibility(View.VISIBLE);
                mLinkSeletor[QUICK_OFF_INDEX].setVisibility(View.VISIBLE);
                mLinkSeletor[QUICK_ON_INDEX].setVisibility(View.INVISIBLE);
            } else if(id == R.id.mQuickId) {
                Log.d(TAG, "use udp connection");
                type = 1;
                LinkStateFrag.setLinkstate(1);
                mLinkSeletor[STABLE_OFF_INDEX].setVisibility(View.VISIBLE);
                mLinkSeletor[STABLE_ON_INDEX].setVisibility(View.INVISIBLE);
                mLinkSeletor[QUICK_OFF_INDEX].setVisibility(View.INVISIBLE);
                mLinkSeletor[QUICK_ON_INDEX].setVisibility(View.VISIBLE);
            }
            // Set only after the address was accepted, so a failed setServerIp leaves the earlier
            // link marked as in use.
            mInuselink = id;
            boolean usefullscreen = false;
            if (usefullscreen){
                Intent mystart = new Intent("com.caltarel.insight.FullscreenActivitydrxview");
                mystart.putExtra("type", type);
                mystart.putExtra("ip", mserverip);
                Log.d(TAG, "YOU SET SERVER IP IS " + mserverip);
                startActivity(mystart);
            }else{
                // Starts playback in the embedded window with the saved address and the chosen
                // type.
                VideoWindow.StartVideo(mserverip, type);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Log.d(TAG, "onConfigurationChanged is called.");
        if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "ORIENTATION_LANDSCAPE is called.");
            Fragment ls_fragment = fragmentManager.findFragmentByTag("LANDSCAPE");
            if (ls_fragment == null){
                ls_fragment = new listoption.LM_Fragment();
            }
            fragmentTransaction.replace(R.id.resolutionframe, ls_fragment, "LANDSCAPE");
            Fragment videowindow_h = fragmentManager.findFragmentByTag("videowindow_h");
            if (videowindow_h == null){
                videowindow_h = new VideoWindow.Horizontal();
            }
            fragmentTransaction.replace(R.id.video_window, videowindow_h, "videowindow_h");
        }else {
            Log.d(TAG, "portrail_ is called.");
            Fragment pm_fragment = fragmentManager.findFragmentByTag("potrail");
            if (pm_fragment == null){
                pm_fragment = new listoption.PM_Fragment();
            }
            fragmentTransaction.replace(R.id.resolutionframe, pm_fragment, "potrail");
            Fragment videowindow_v = fragmentManager.findFragmentByTag("videowindow_v");
            if (videowindow_v == null) {
                videowindow_v = new VideoWindow.Virtical();
            }
            fragmentTransaction.replace(R.id.video_window, videowindow_v, "videowindow_v");
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, String.format("surfaceChanged %d %d %d", format, width, height));
        mHeight = height;
        mWidth = width;
        Surface sf = holder.getSurface();
        try {
            Log.d(TAG, "WILL SHOW LOGO");
            ServiceBase.getServcieBase().getVideoService().ShowLogo(mWidth, mHeight, mToken, sf);
        }catch(Exception e) {
            Log.e(TAG, "stop got exception " + e.toString());
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        Log.e(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        Log.e(TAG, "surfaceDestroyed");
        try{
            ServiceBase.getServcieBase().getVideoService().Pause( mToken );
        } catch (Exception e1) {
            Log.d(TAG, "pause got exception " + e1.toString());
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "Stop media MediaCodec");
        if (isFinishing()) {
            try {
                ServiceBase.getServcieBase().getVideoService().Stop();
            } catch (Exception e) {
                Log.e(TAG, "ServiceBase.getServcieBase().getVideoService().Stop() got exception " + e.toString());
            }
        } else {
            try {
                ServiceBase.getServcieBase().getVideoService().Pause(mToken);
            } catch (Exception e) {
                Log.e(TAG, "ServiceBase.getServcieBase().getVideoService().Pause() got exception " + e.toString());
            }
        }
    }
}
