/*
 * Keeps one Runnable posted through ThreadUtils after a stored delay. schedule replaces it,
 * restart pushes its deadline back by removing and reposting it, and cancel drops it.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.ThreadUtils;

public class DelayedTask {
    private Runnable task;
    private long delayMillis;

    public void restart() {
        ThreadUtils.removeCallbacks(this.task);
        ThreadUtils.postDelayed(this.task, this.delayMillis);
    }

    public void schedule(Runnable runnable, long delay) {
        cancel();
        this.task = runnable;
        this.delayMillis = delay;
        ThreadUtils.postDelayed(runnable, delay);
    }

    public void cancel() {
        ThreadUtils.removeCallbacks(this.task);
        this.task = null;
    }
}
