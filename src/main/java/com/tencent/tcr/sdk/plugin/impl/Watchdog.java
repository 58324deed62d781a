/*
 * A single lazily created DelayedTask shared process-wide; DataChannelMgr restarts it before each
 * key message and binary send.
 */
package com.tencent.tcr.sdk.plugin.impl;

public class Watchdog extends DelayedTask {

    public static class WatchdogHolder {

        private static final Watchdog INSTANCE = new Watchdog();

        private WatchdogHolder() {
        }

        public static Watchdog getInstance() {
            return INSTANCE;
        }
    }

    private Watchdog() {
    }

    public static Watchdog getInstance() {
        return WatchdogHolder.getInstance();
    }
}
