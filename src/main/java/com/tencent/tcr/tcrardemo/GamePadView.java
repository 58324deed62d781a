/*
 * Overlays two buttons on the AR render view passed in, plus a GamepadManager hosted in the
 * layout's gamepad container. One button toggles the gamepad, and the other resets the render
 * view's slide rotation. The gamepad config text is read from an app asset once, at construction,
 * and reused on every show. Showing makes the manager visible and hands it that text, and hiding
 * only sets it to GONE. A null render view turns both buttons into no-ops.
 */
package com.tencent.tcr.tcrardemo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tencent.tcr.ar.view.TcrArRenderView;
import com.tencent.tcrgamepad.GamepadManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class GamePadView extends FrameLayout {
  private static final String TAG = "GamePadView";
  /**
   * Null when the asset read failed; that null is still passed to showGamepad.
   */
  private String mCustomGamePadCfg;
  private GamepadManager mGamePadManager;
  private final TcrArRenderView mTcrArRenderView;
  /**
   * Drives the toggle. It only changes when a render view exists, so without one it stays false.
   */
  private boolean mGamePadShowing = false;

  public GamePadView(Context context, TcrArRenderView tcrArRenderView) {
    super(context);
    mTcrArRenderView = tcrArRenderView;
    initView(context);
  }

  private void initView(Context context) {
    // From here the application context, not the caller's, backs the inflater, the GamepadManager
    // and the asset read.
    context = context.getApplicationContext();
    // attachToRoot is true, so the inflated views become children of this layout and the
    // findViewById calls below can find them.
    LayoutInflater.from(context).inflate(R.layout.view_gamepadbutton, this, true);
    Button gamePadButton = findViewById(R.id.gamepadButton);
    gamePadButton.setOnClickListener(v -> {
      showCustomGamePad(!mGamePadShowing);
    });

    Button resetSlideRotationButton = findViewById(R.id.resetSlideRotationButton);
    resetSlideRotationButton.setOnClickListener(v -> {
      resetSlideRotation();
    });
    mGamePadManager = new GamepadManager(context);
    FrameLayout gamePad = this.findViewById(R.id.gamepad);
    gamePad.addView(mGamePadManager);
    // Read once here. Later edits to the asset are not picked up until a new view is built.
    mCustomGamePadCfg = readConfigFile(context);
  }

  private void resetSlideRotation() {
    if (mTcrArRenderView != null) {
      mTcrArRenderView.resetSlideRotation();
    }
  }

  private void showCustomGamePad(boolean show) {
    // Without a render view the click changes neither visibility nor mGamePadShowing.
    if (mTcrArRenderView != null) {
      if (show) {
        mGamePadManager.setVisibility(VISIBLE);
        mGamePadManager.showGamepad(mCustomGamePadCfg);
      } else {
        mGamePadManager.setVisibility(GONE);
      }
      mGamePadShowing = show;
    }
  }

  private static String readConfigFile(Context context) {
    String cfgStr = null;
    try {
      InputStream inputStream = context.getAssets().open("config/xr-android.cfg");
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

      char[] inputBuffer = new char[inputStream.available()];
      // A single read call fills at most inputBuffer.length chars and returns the count. That
      // count bounds the string built below.
      int length = inputStreamReader.read(inputBuffer);
      inputStreamReader.close();
      inputStream.close();

      // The buffer is sized in bytes; multi-byte characters decode to fewer chars than that.
      cfgStr = new String(inputBuffer, 0, length);
    } catch (Exception e) {
      // Any failure, including a missing asset, is logged, and the method returns null.
      Log.e(TAG, "readConfigFile failed:" + e);
    }
    return cfgStr;
  }
}
