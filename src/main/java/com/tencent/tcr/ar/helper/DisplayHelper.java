package com.tencent.tcr.ar.helper;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

/**
 * Holds the display the AR view is shown on and the size of its GL surface.
 */
public class DisplayHelper implements DisplayManager.DisplayListener {

    public final DisplayManager displayManager;
    public final Display display;
    /**
     * GL surface size, set by the renderer in onSurfaceChanged.
     */
    public int width;
    public int height;

    public DisplayHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
    }
}
