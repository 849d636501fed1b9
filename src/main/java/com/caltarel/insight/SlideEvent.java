package com.caltarel.insight;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a press and slide into camera moves: a press on the left half of the screen is camera 1,
 * on the right half camera 2; the horizontal distance slid gives an angle of -9..9, half the
 * screen's width giving 9; a tap-up or a fling ends the move.
 */
public class SlideEvent implements GestureDetector.OnGestureListener {
    public interface SlideCallback {
        int onDown(int camera, float x, float y);

        int onUp(int camera, float x, float y);

        int setPosition(int camera, int angle);
    }

    private final SlideCallback mCallback;
    private int mCamera;

    public SlideEvent(SlideCallback callback) {
        mCallback = callback;
    }

    private static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mCamera = e.getX() < screenWidth() / 2 ? 1 : 2;
        mCallback.onDown(mCamera, e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int angle = (int) ((e2.getX() - e1.getX()) * 18 / screenWidth());
        mCallback.setPosition(mCamera, Math.max(-9, Math.min(9, angle)));
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mCallback.onUp(mCamera, e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return onSingleTapUp(e2);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
}
