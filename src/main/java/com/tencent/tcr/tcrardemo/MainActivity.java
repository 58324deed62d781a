/*
 * Runs a fullscreen AR session that streams from a cloud game. A TcrArSession is created once
 * camera permission is held, either in onCreate or after the permission result. The inner observer
 * then drives the flow. On STATE_INITED it reads preferences, builds the render view and asks
 * CloudGameApi to start a game for the client session, and a successful reply starts the session
 * with the returned server session. On STATE_CONNECTED the render view and gamepad overlay are
 * added, and STATE_CLOSED finishes the activity. Lifecycle callbacks forward resume, pause and
 * stop to the render view and release the session.
 */
package com.tencent.tcr.tcrardemo;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.tcr.ar.TcrArSession;
import com.tencent.tcr.ar.helper.SnackbarHelper;
import com.tencent.tcr.ar.view.TcrArRenderView;
import com.tencent.tcr.tcrardemo.server.CloudGameApi;
import com.tencent.tcr.tcrardemo.server.data.GameStartParam;
import com.tencent.tcr.tcrardemo.server.data.ServerResponse;
import com.tencent.tcr.tcrardemo.util.PermissionUtil;

public class MainActivity extends AppCompatActivity {
  private static final String TAG = "MainActivity";
  private TcrArSession mTcrArSession;
  /**
   * A single instance is given to both the session and the render view, so their events all reach
   * the same switch.
   */
  private final TcrArSessionObserver mObserver  = new TcrArSessionObserver();
  /**
   * Null until STATE_INITED, which is why every lifecycle method checks it.
   */
  private TcrArRenderView mTcrArRenderView;
  /**
   * Starts at zero, so the first back press always shows the toast.
   */
  private long mLastBackPressed;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_main);
    // With permission already granted the session starts now. Otherwise it is created in
    // onRequestPermissionsResult.
    if (PermissionUtil.hasCameraPermission(this)) {
      mTcrArSession = new TcrArSession(getApplicationContext(), mObserver);
    }

    PermissionUtil.checkPermissions(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mTcrArRenderView != null) {
      mTcrArRenderView.resume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mTcrArRenderView != null) {
      mTcrArRenderView.pause();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both checks are needed: the session is null when permission was denied, and the render view
    // is null before STATE_INITED.
    if (mTcrArSession != null) {
      mTcrArSession.release();
    }

    if (mTcrArRenderView != null) {
      mTcrArRenderView.stop();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is examined. An empty result array, as on a cancelled request, leaves
    // the session null with no message.
    if (requestCode == PermissionUtil.CAMERA_CODE && grantResults.length > 0) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        mTcrArSession = new TcrArSession(getApplicationContext(), mObserver);
      } else {
        SnackbarHelper.getInstance().showError(this, "启动失败，请开启摄像头权限");
      }
    }
  }
  class TcrArSessionObserver implements TcrArSession.Observer {
    @Override
    public void onEvent(TcrArSession.Event event, @Nullable Object eventData) {
      switch (event) {
        case STATE_INITED:
          Log.i(TAG, "init session success, clientSession:" + eventData);
          //resolve remote session id here
          String clientSession = (String) eventData;
          // Preference keys come from string resources, so they match the settings screen that
          // writes them.
          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
          //启动cloud渲染
          boolean use_anchor = sharedPreferences.getBoolean(MainActivity.this.getResources()
            .getString(R.string.pref_key_use_anchor), false);
          boolean blend_background = sharedPreferences.getBoolean(MainActivity.this.getResources()
            .getString(R.string.pref_key_blend_background), false);
          // Built here but not attached to any layout until STATE_CONNECTED.
          mTcrArRenderView = new TcrArRenderView(mTcrArSession, MainActivity.this, use_anchor, blend_background,
            mObserver);

          // An unset experience code becomes an empty string, and an unset user id becomes "test".
          String experienceCode = sharedPreferences.getString(MainActivity.this.getResources()
            .getString(R.string.pref_key_experienceCode), "");

          String userId = sharedPreferences.getString(MainActivity.this.getResources()
            .getString(R.string.pref_key_userId), "test");

          CloudGameApi api = new CloudGameApi(MainActivity.this);
          // The call is asynchronous; whether the session starts is decided only in the callbacks
          // below.
          api.startGame(new GameStartParam(clientSession, experienceCode, userId), new CloudGameApi.IServerSessionListener() {
            @Override
            public void onFailed(String msg) {
              Log.e(TAG, "start Cloud Application Render failed:" + msg);
            }

            @Override
            public void onSuccess(ServerResponse resp) {
              // A code of 0 means success. Any other code shows the server's message instead.
              if (resp.code == 0) {
                // A true return only means the attempt began; a completed connection is reported
                // later as STATE_CONNECTED.
                if (!mTcrArSession.startSession(resp.serverSession)) {
                  SnackbarHelper.getInstance().showError(MainActivity.this, "连接云游戏失败");
                }
              } else {
                SnackbarHelper.getInstance().showError(MainActivity.this, resp.message);
              }
            }
          });
          break;
        case STATE_CONNECTED:
          Log.i(TAG, "start session success..");
          // View changes are posted to the UI thread; runOnUiThread runs the block at once when
          // already on it.
          runOnUiThread(() -> {
            // A reconnect brings STATE_CONNECTED again; the views are added once.
            if (mTcrArRenderView.getParent() != null) {
              return;
            }
            ((FrameLayout)findViewById(R.id.main)).addView(mTcrArRenderView);
            ((FrameLayout)findViewById(R.id.main)).addView(new GamePadView(getApplicationContext(), mTcrArRenderView));
          });
          break;
        case STATE_CLOSED:
          Log.w(TAG, "connection closed.");
          // Finishing leads to onDestroy, which releases the session and stops the render view.
          MainActivity.this.finish();
          break;
        case INIT_AR_FAILED:
          SnackbarHelper.getInstance().showError(MainActivity.this, (String) eventData);
          break;
        case STARTING:
        case READY_TO_PLACE:
        case SEARCHING_PLANE:
          // These progress events carry their text in eventData, which is cast straight to String.
          SnackbarHelper.getInstance().showMessage(MainActivity.this, (String) eventData);
          break;
        case SUCCESS:
          SnackbarHelper.getInstance().hide(MainActivity.this);
          break;
        case CLIENT_STATS:
          // Stats events are dropped silently rather than logged by the default branch.
          break;
        default:
          Log.i(TAG, "event:" + event.toString() + " msg:" + eventData);
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Example: a press at 10000 ms stores that time. A second press at 11500 ms passes because
    // 12000 > 11500 and exits, while one at 12500 ms shows the toast again and resets the time.
    if (mLastBackPressed + 2000 > System.currentTimeMillis()) {
      super.onBackPressed();
      finish();
    } else {
      Toast.makeText(this, "再点击一次返回启动页", Toast.LENGTH_SHORT).show();
      mLastBackPressed = System.currentTimeMillis();
    }
  }
}
