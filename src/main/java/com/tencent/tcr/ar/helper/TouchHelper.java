package com.tencent.tcr.ar.helper;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.tcr.ar.ArSessionCallback;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Touch listener of the AR view. While an anchor is still to be placed, touches are queued for the renderer's GL
 * thread (a move drags the preview anchor, a release places it). Otherwise a horizontal slide turns the view.
 */
public class TouchHelper implements View.OnTouchListener {

    /**
     * A slide across the whole view width turns the view by this angle (radians).
     */
    private static final float SLIDE_ANGLE = (float) Math.PI;

    public static final class Getter {
        public static final TouchHelper INSTANCE = new TouchHelper();
    }

    public static View.OnTouchListener getTouchListener() {
        return Getter.INSTANCE;
    }

    public volatile ArSessionCallback callback;
    public volatile boolean anchorMode;
    public volatile boolean placedStatus;
    /**
     * Filled on the UI thread, polled by the renderer on the GL thread, one event per frame.
     */
    public final Queue<MotionEvent> touchQueue = new ArrayBlockingQueue<>(16);

    private float mLastX;
    private long mLastTime;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ArSessionCallback arCallback = callback;
        if (arCallback != null) {
            arCallback.onTouch(event);
        }
        int action = event.getActionMasked();
        if (anchorMode && !placedStatus) {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                // When the queue is full the oldest event is dropped, so a release is never lost.
                MotionEvent copy = MotionEvent.obtain(event);
                while (!touchQueue.offer(copy)) {
                    touchQueue.poll();
                }
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // Turning rate in radians per second from the slide since the last event.
                float seconds = Math.max(event.getEventTime() - mLastTime, 1) / 1000f;
                float rate = (event.getX() - mLastX) / Math.max(view.getWidth(), 1) * SLIDE_ANGLE / seconds;
                mLastX = event.getX();
                mLastTime = event.getEventTime();
                if (arCallback != null) {
                    arCallback.setYaw(rate);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (arCallback != null) {
                    arCallback.setYaw(0);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
