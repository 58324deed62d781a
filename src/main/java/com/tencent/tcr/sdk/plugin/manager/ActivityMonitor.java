/*
 * Tracks whether one chosen activity is started and reports each change to java.util.Observable
 * observers, as one shared instance for the process. startMonitoring keeps a weak reference to the
 * activity and registers lifecycle callbacks on its application. Only start and stop events for
 * that exact activity flip the foreground flag, mark the observable changed, notify observers with
 * STATE_FOREGROUND or STATE_BACKGROUND and record a metric. stopMonitoring unregisters the
 * callbacks and drops both references.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tencent.component.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * 监控应用是否处于前台状态
 */
public class ActivityMonitor extends Observable {
    /**
     * These values are passed to observers as the notifyObservers argument, and the same numbers,
     * as longs, are recorded under the foreground_chg metric.
     */
    public static final int STATE_FOREGROUND = 0;
    public static final int STATE_BACKGROUND = 1;
    private static final String TAG = "ActivityMonitor";
    /**
     * Kept so that stopMonitoring unregisters from the same application the callbacks were
     * registered on.
     */
    private volatile Application mApplication;
    /**
     * Weak, so the monitor does not keep a finished activity alive. Once the reference is cleared,
     * no lifecycle event matches and the state stops changing.
     */
    private volatile WeakReference<Activity> mMonitoredActivity;
    /**
     * Every callback except start and stop only logs.
     */
    private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtils.d(TAG, "onActivityCreated:" + activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtils.d(TAG, "onActivityDestroyed:" + activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogUtils.d(TAG, "onActivityPaused:" + activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogUtils.d(TAG, "onActivityResumed:" + activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtils.d(TAG, "onActivitySaveInstanceState:" + activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Activity monitoredActivity = getMonitoredActivity(ActivityMonitor.this);
            LogUtils.d(TAG, "onActivityStarted() monitoredActivity=" + monitoredActivity + " activity=" + activity);
            // This is an identity comparison, so other activities of the same application never
            // change the state. If the reference has been cleared, the null result never equals a
            // delivered activity.
            if (monitoredActivity == activity) {
                LogUtils.i(TAG, "mIsForeground=true");
                setForeground(true);
                // java.util.Observable notifies only while its changed flag is set and clears the
                // flag afterwards, so the flag must be set before each notifyObservers call or
                // observers hear nothing.
                markChangedForStart(ActivityMonitor.this);
                ActivityMonitor.this.notifyObservers(STATE_FOREGROUND);
                MetricsReporter.getInstance().addKeyValueRecord("foreground_chg", 0L);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Activity monitoredActivity = getMonitoredActivity(ActivityMonitor.this);
            LogUtils.d(TAG, "onActivityStopped() monitoredActivity=" + monitoredActivity + " activity=" + activity);
            if (monitoredActivity == activity) {
                LogUtils.i(TAG, "mIsForeground=false");
                setForeground(false);
                markChangedForStop(ActivityMonitor.this);
                ActivityMonitor.this.notifyObservers(STATE_BACKGROUND);
                MetricsReporter.getInstance().addKeyValueRecord("foreground_chg", 1L);
            }
        }
    };
    /**
     * Starts as true, so isForeground reports foreground until the monitored activity is first
     * stopped.
     */
    private volatile boolean foreground = true;

    private ActivityMonitor() {
    }

    public static Activity getMonitoredActivity(ActivityMonitor activityMonitor) {
        return activityMonitor.readMonitoredActivity();
    }

    public static ActivityMonitor getInstance() {
        return ActivityMonitor.ActivityMonitorHolder.INSTANCE;
    }

    private Activity readMonitoredActivity() {
        return mMonitoredActivity == null ? null : mMonitoredActivity.get();
    }

    public static void markChangedForStart(ActivityMonitor activityMonitor) {
        activityMonitor.setChanged();
    }

    public static void markChangedForStop(ActivityMonitor activityMonitor) {
        activityMonitor.setChanged();
    }

    public void startMonitoring(Activity activity) {
        mMonitoredActivity = new WeakReference<>(activity);
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        mApplication = application;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Reads the field once so that the null check and the unregister call use the same
     * application. When monitoring never started, the null check skips unregistering.
     */
    public void stopMonitoring() {
        Application application = mApplication;
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        mMonitoredActivity = null;
        mApplication = null;
    }

    /**
     * Initialization-on-demand holder: the JVM creates the instance when getInstance first touches
     * this class.
     */
    public static final class ActivityMonitorHolder {
        public static final ActivityMonitor INSTANCE = new ActivityMonitor();

        private ActivityMonitorHolder() {
        }
    }
}
