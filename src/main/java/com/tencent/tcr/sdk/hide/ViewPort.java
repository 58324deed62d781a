/*
 * Keeps a process-wide singleton that turns the video size, rotation, view size and scale type
 * into the rectangle, in view pixels, where the video is drawn. Each setter stores its input,
 * skips the work when the input is unchanged, and calls updateViewPort. updateViewPort recomputes
 * the rectangle once every input is valid and pushes it to java.util.Observable observers.
 * setVideoSize does its work on the UI thread through ThreadUtils, while the other setters act on
 * the calling thread.
 */
package com.tencent.tcr.sdk.hide;

import android.graphics.Rect;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ViewPort extends Observable {
    private static final String LOG_TAG = "ViewPort";

    /**
     * Raw decoded video size before rotation; it stays 0 until setVideoSize runs.
     */
    private int videoWidth;
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * These are the defaults. A setter can replace either one with null, which makes
     * updateViewPort return early.
     */
    private TcrRenderView.VideoRotation videoRotation = TcrRenderView.VideoRotation.ROTATION_0;
    private TcrRenderView.ScaleType scaleType = TcrRenderView.ScaleType.SCALE_ASPECT_FIT;
    /**
     * Holds the last computed rectangle, or null before the first valid computation. It keeps its
     * old value when inputs become invalid, because updateViewPort returns before assigning it.
     */
    private Rect viewPort;

    private ViewPort() {
    }

    /**
     * Static accessors that take the instance as an argument. setVideoWidth returns the value it
     * assigned.
     */
    private static int getVideoWidth(final ViewPort viewPort) {
        return viewPort.videoWidth;
    }

    private static int setVideoWidth(final ViewPort viewPort, final int value) {
        return viewPort.videoWidth = value;
    }

    private static int getVideoHeight(final ViewPort viewPort) {
        return viewPort.videoHeight;
    }

    private static int setVideoHeight(final ViewPort viewPort, final int value) {
        return viewPort.videoHeight = value;
    }

    /**
     * Inputs must be at least 1; updateViewPort checks this, so neither ratio divides by zero.
     * FILL stretches to the whole view. FIT letterboxes inside the view, for example 1920x1080
     * video in a 2000x1000 view gives height 1000, width 1777 and left 111. CROP covers the view
     * and centres the overflow. The same input gives width 2000, height 1125 and top -62.
     */
    private static Rect computeViewPort(
            final TcrRenderView.ScaleType scaleType,
            final int videoWidth, final int videoHeight,
            final int viewWidth, final int viewHeight) {
        // Ratios are computed in double so that integer division cannot truncate them. The results
        // are cast back to int, which drops any fraction.
        final double videoRatio = 1.0 * videoWidth / videoHeight;
        final double viewRatio = 1.0 * viewWidth / viewHeight;
        LogUtils.d(LOG_TAG, String.format(Locale.ENGLISH,
                "scaleType:%s video[%d,%d]:%3f view[%d,%d]:%3f",
                scaleType, videoWidth, videoHeight, videoRatio, viewWidth, viewHeight, viewRatio));
        switch (scaleType) {
            case SCALE_ASPECT_FILL:
                return new Rect(0, 0, viewWidth, viewHeight);

            case SCALE_ASPECT_FIT: {
                // When the view is wider than the video, the bars go at the sides; otherwise they
                // go at the top and bottom.
                if (viewRatio > videoRatio) {
                    final int height = viewHeight;
                    final int width = (int) (videoRatio * height);
                    final int left = (viewWidth - width) / 2;
                    return new Rect(left, 0, left + width, height);
                } else {
                    final int width = viewWidth;
                    final int height = (int) (width / videoRatio);
                    final int top = (viewHeight - height) / 2;
                    return new Rect(0, top, width, top + height);
                }
            }

            case SCALE_ASPECT_CROP: {
                // Crop swaps the branches of FIT: the side that would get bars is filled instead,
                // and the other side overflows the view with a negative offset.
                if (viewRatio > videoRatio) {
                    final int width = viewWidth;
                    final int height = (int) (width / videoRatio);
                    final int top = (viewHeight - height) / 2;
                    return new Rect(0, top, width, top + height);
                } else {
                    final int height = viewHeight;
                    final int width = (int) (videoRatio * height);
                    final int left = (viewWidth - width) / 2;
                    return new Rect(left, 0, left + width, height);
                }
            }
        }

        // Reached only for a ScaleType constant that has no case above.
        throw new IllegalArgumentException(String.format(Locale.ENGLISH,
                "unexpected ScaleType:%s", scaleType));
    }

    public static ViewPort getInstance() {
        return InstanceHolder.getInstance();
    }

    private static void refreshViewPort(final ViewPort viewPort) {
        viewPort.updateViewPort();
    }

    /**
     * Every early return leaves both viewPort and the observers untouched.
     */
    private void updateViewPort() {
        if (videoRotation == null) {
            LogUtils.v(LOG_TAG, "updateViewPort() mVideoRotation=null");
            return;
        }

        int width;
        int height;
        // Rotation values that are odd multiples of 90 swap width and height: 1920x1080 at 90
        // degrees is laid out as 1080x1920, while 0 and 180 keep the order.
        if (videoRotation.getValue() / 90 % 2 == 0) {
            width = getVideoWidth(this);
        } else {
            width = getVideoHeight(this);
        }
        if (videoRotation.getValue() / 90 % 2 == 0) {
            height = getVideoHeight(this);
        } else {
            height = getVideoWidth(this);
        }

        // These checks, together with the view-size check below, keep computeViewPort from
        // dividing by zero.
        if (width < 1 || height < 1) {
            LogUtils.v(LOG_TAG, "updateViewPort() video size < 1 "
                    + "[" + width + "," + height + "]");
            return;
        }

        if (viewWidth < 1 || viewHeight < 1) {
            LogUtils.v(LOG_TAG, "updateViewPort() view size < 1 "
                    + "[" + viewWidth + "," + viewHeight + "]");
            return;
        }

        if (scaleType == null) {
            LogUtils.v(LOG_TAG, "updateViewPort() mScaleType=null");
            return;
        }

        viewPort = computeViewPort(scaleType, width, height, viewWidth, viewHeight);

        LogUtils.v(LOG_TAG, "updateViewPort() new ViewPort:" + viewPort);

        // notifyObservers calls observers only after setChanged. Every observer receives the new
        // Rect as its argument, even when it equals the previous one.
        setChanged();
        notifyObservers(viewPort);
        clearChanged();
    }

    public int getViewPortBottom() {
        // Returns 0 until a rectangle has been computed.
        if (viewPort == null) {
            return 0;
        }
        return viewPort.bottom;
    }

    public int getViewPortRight() {
        if (viewPort == null) {
            return 0;
        }
        return viewPort.right;
    }

    public void setVideoSize(final int videoWidth, final int videoHeight) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The comparison and the update both run inside the UI-thread task, so on this
                // path the stored size is read and written only on that thread.
                if (getVideoWidth(ViewPort.this) == videoWidth
                        && getVideoHeight(ViewPort.this) == videoHeight) {
                    return;
                }

                setVideoWidth(ViewPort.this, videoWidth);
                setVideoHeight(ViewPort.this, videoHeight);
                LogUtils.d(LOG_TAG, String.format(Locale.ENGLISH,
                        "setVideoSize[%d,%d]", videoWidth, videoHeight));
                refreshViewPort(ViewPort.this);
            }
        });
    }

    public void setVideoScaleType(final TcrRenderView.ScaleType scaleType) {
        // An identity comparison is enough here because ScaleType values are enum constants.
        if (this.scaleType == scaleType) {
            return;
        }

        this.scaleType = scaleType;
        LogUtils.d(LOG_TAG, String.format(Locale.ENGLISH,
                "setVideoScaleType[%s]", scaleType));
        updateViewPort();
    }

    public void setVideoRotation(final TcrRenderView.VideoRotation rotation) {
        if (videoRotation == rotation) {
            return;
        }

        videoRotation = rotation;
        LogUtils.d(LOG_TAG, String.format(Locale.ENGLISH,
                "setVideoRotation[%d]", rotation.getValue()));
        updateViewPort();
    }

    @Override
    public synchronized void addObserver(final Observer observer) {
        super.addObserver(observer);
        // Recomputes right after registering, so the new observer gets the current rectangle at
        // once when the inputs are valid. Every other observer is notified again as well.
        this.updateViewPort();
    }

    public TcrRenderView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setViewSize(final int viewWidth, final int viewHeight) {
        // Equal sizes skip both the recompute and the notification.
        if (this.viewWidth == viewWidth && this.viewHeight == viewHeight) {
            return;
        }

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        LogUtils.d(LOG_TAG, String.format(Locale.ENGLISH,
                "setViewSize[%d,%d]", viewWidth, viewHeight));
        updateViewPort();
    }

    public TcrRenderView.VideoRotation getVideoRotation() {
        return videoRotation;
    }

    /**
     * Holder idiom: INSTANCE is created when InstanceHolder is first used, and JVM class
     * initialization guarantees this happens once.
     */
    public static class InstanceHolder {
        private static final ViewPort INSTANCE = new ViewPort();

        private InstanceHolder() {
        }

        public static ViewPort getInstance() {
            return INSTANCE;
        }
    }
}
