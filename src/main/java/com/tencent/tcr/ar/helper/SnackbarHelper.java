/*
 * Keeps a single TextView, found by VIEW_TAG, at the bottom of the activity's content frame; the
 * first show creates it and hide removes it. The target activity, message and error flag are
 * recorded under the instance lock, then the view work is posted with runOnUiThread, so the checks
 * and the UI changes run on different threads. A repeat of the same text and kind to the same
 * activity is dropped before posting, and hide only acts for the activity shown last.
 */
package com.tencent.tcr.ar.helper;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows one status line at the bottom of an activity until it is replaced or hidden. Callable from any thread; a
 * message that is already showing is not posted again.
 */
public class SnackbarHelper {

    private static final String VIEW_TAG = "SnackbarHelper";
    private static final int MESSAGE_COLOR = 0xBF323232;
    private static final int ERROR_COLOR = 0xBFB00020;

    private static final SnackbarHelper INSTANCE = new SnackbarHelper();

    private Activity mActivity;
    private String mMessage;
    private boolean mError;

    public static SnackbarHelper getInstance() {
        return INSTANCE;
    }

    public void showMessage(Activity activity, String message) {
        show(activity, message, false);
    }

    /**
     * An error stays until hidden; tapping it finishes the activity.
     */
    public void showError(Activity activity, String message) {
        show(activity, message, true);
    }

    public void hide(final Activity activity) {
        synchronized (this) {
            // Only the activity that owns the shown text can hide it; a second hide, or one from
            // another activity, does nothing.
            if (mActivity != activity || mMessage == null) {
                return;
            }
            mMessage = null;
        }
        activity.runOnUiThread(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            TextView view = content == null ? null : content.findViewWithTag(VIEW_TAG);
            if (view != null) {
                content.removeView(view);
            }
        });
    }

    private void show(final Activity activity, final String message, final boolean error) {
        synchronized (this) {
            // Example: showMessage(a, "Searching") twice posts once, while the same text as an
            // error, or to another activity, posts again.
            if (mActivity == activity && mError == error && mMessage != null && TextUtils.equals(mMessage, message)) {
                return;
            }
            mActivity = activity;
            // A null message is stored as "", so a non-null mMessage always means something is
            // showing.
            mMessage = message == null ? "" : message;
            mError = error;
        }
        activity.runOnUiThread(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            // The existing tagged view is reused, so repeated shows update one line instead of
            // stacking views.
            TextView view = content.findViewWithTag(VIEW_TAG);
            if (view == null) {
                view = new TextView(activity);
                view.setTag(VIEW_TAG);
                view.setTextColor(0xFFFFFFFF);
                // 16 dp padding converted to pixels by screen density, for example 48 px at
                // density 3.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                view.setPadding(padding, padding, padding, padding);
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            view.setText(message);
            view.setBackgroundColor(error ? ERROR_COLOR : MESSAGE_COLOR);
            if (error) {
                view.setOnClickListener(v -> activity.finish());
            } else {
                // A message lets touches through to the views below it.
                view.setOnClickListener(null);
                // setOnClickListener(null) does not make the view non-clickable again after an
                // error listener was set, so that is cleared here.
                view.setClickable(false);
            }
            // Keeps the line on top of views added to the content frame after it.
            view.bringToFront();
        });
    }
}
