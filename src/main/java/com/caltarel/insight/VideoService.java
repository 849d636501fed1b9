package com.caltarel.insight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.caltarel.abctest.R;

import java.io.IOException;

/**
 * The video service. It keeps the device address and the size to ask for, runs the link's reader
 * thread, and draws the logo and each frame, scaled, onto the current surface.
 */
public class VideoService {
    private static final String TAG = "VideoService";
    private final Context mContext;
    private final Object mSurfaceLock = new Object();
    private String mServerIp;
    private int mResolutionWidth;
    private int mResolutionHeight;
    private Thread mReader;
    /** The current surface, its size and the token that set it; null while there is none. */
    private Surface mSurface;
    private int mWidth;
    private int mHeight;
    private String mToken;

    VideoService(Context context) {
        mContext = context;
    }

    public void setServerIp(String ip) {
        mServerIp = ip;
    }

    /**
     * Keeps the size, and sends it at once while a link is open.
     */
    public void SetResolution(int width, int height) {
        mResolutionWidth = width;
        mResolutionHeight = height;
        ConnectServer.getInstance().send("RESOLUTION " + width + " " + height);
    }

    /**
     * Ends any open link, opens one of the given type (0 TCP, 1 UDP), sends the kept size and starts
     * the thread that draws each frame.
     */
    public synchronized void startLink(String ip, int type) throws RemoteException {
        Stop();
        final ConnectServer link = ConnectServer.getInstance();
        try {
            link.open(ip, type);
        } catch (IOException e) {
            throw new RemoteException("startLink " + ip + " got exception " + e.toString());
        }
        SetResolution(mResolutionWidth, mResolutionHeight);
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] frame;
                    while ((frame = link.readFrame()) != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                        if (bitmap != null) {
                            draw(bitmap, "frame");
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "link ended: " + e.toString());
                }
            }
        });
        mReader.start();
    }

    public void ShowLogo(int width, int height, String token, Surface surface) {
        Resume(width, height, 0, token, surface);
        draw(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo), "logo");
    }

    public void Resume(int width, int height, int mode, String token, Surface surface) {
        synchronized (mSurfaceLock) {
            mWidth = width;
            mHeight = height;
            mToken = token;
            mSurface = surface;
        }
    }

    /**
     * Stops drawing when the token owns the current surface.
     */
    public void Pause(String token) {
        synchronized (mSurfaceLock) {
            if (token.equals(mToken)) {
                mSurface = null;
            }
        }
    }

    /**
     * Ends the link and waits for its thread.
     */
    public synchronized void Stop() {
        ConnectServer.getInstance().close();
        if (mReader != null) {
            try {
                mReader.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "Stop got exception " + e.toString());
            }
            mReader = null;
        }
    }

    private void draw(Bitmap bitmap, String what) {
        synchronized (mSurfaceLock) {
            if (mSurface == null) {
                return;
            }
            Canvas canvas = mSurface.lockCanvas(null);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, mWidth, mHeight), null);
            mSurface.unlockCanvasAndPost(canvas);
            Log.d(TAG, what + " " + bitmap.getWidth() + "x" + bitmap.getHeight() + " drawn at " + mWidth + "x" + mHeight);
        }
    }
}
