package com.caltarel.insight;

import android.app.Fragment;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.caltarel.abctest.R;

/**
 * The video window of the main screen, one fragment per orientation, and the start of its link.
 */
public class VideoWindow {
    private static final String TAG = "VideoWindow";

    /**
     * Starts the service's link off the UI thread, as FullscreenActivitydrxview does.
     */
    public static void StartVideo(final String ip, final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceBase.getServcieBase().getVideoService().startLink(ip, type);
                } catch (RemoteException re) {
                    Log.d(TAG, "StartVideo got remote exception " + re.toString());
                }
            }
        }).start();
    }

    /**
     * Holds one SurfaceView and registers the activity, a SurfaceHolder.Callback, with its holder.
     */
    static class SurfaceFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            SurfaceView view = (SurfaceView) inflater.inflate(R.layout.video_window, container, false);
            view.getHolder().addCallback((SurfaceHolder.Callback) getActivity());
            return view;
        }
    }

    public static class Horizontal extends SurfaceFragment {
    }

    public static class Virtical extends SurfaceFragment {
    }
}
