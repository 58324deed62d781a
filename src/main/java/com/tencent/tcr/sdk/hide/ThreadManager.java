/*
 * Provides process-wide threads: two scheduled executors, each backed by one thread, one for IO
 * and one for CPU work, plus a factory for started HandlerThreads. Both executors are created when
 * the class loads and are not shut down here. Because each executor has a single thread, tasks on
 * the same executor run one at a time.
 */
package com.tencent.tcr.sdk.hide;

import android.os.HandlerThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

    private final static ScheduledExecutorService ioExecutor
            = Executors.newScheduledThreadPool(1, new ThreadManager.NamedThreadFactory("ThreadManager-IO"));

    private final static ScheduledExecutorService cpuExecutor
            = Executors.newScheduledThreadPool(1, new ThreadManager.NamedThreadFactory("ThreadManager-CPU"));

    /**
     * The thread is started before it is returned, so getLooper can be called on it right away.
     * The caller is responsible for quitting it.
     */
    public static HandlerThread newHandlerThread(String name) {
        HandlerThread thread = new HandlerThread("TcrThreadManager-" + name);
        thread.start();
        return thread;
    }

    public static ScheduledExecutorService getCpuExecutor() {
        return cpuExecutor;
    }

    public static ScheduledExecutorService getIoExecutor() {
        return ioExecutor;
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber;
        private final ThreadGroup group;
        private final String namePrefix;

        /**
         * Threads join the security manager's group when one is installed; otherwise they join the
         * group of the thread that creates the factory.
         */
        public NamedThreadFactory(String namePrefix) {
            this.threadNumber = new AtomicInteger(1);
            SecurityManager s = System.getSecurityManager();
            this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Names run prefix-thread-1, prefix-thread-2 and so on. A stack size of 0 leaves the
            // size to the default.
            Thread t = new Thread(this.group, runnable, this.namePrefix + "-thread-" + this.threadNumber.getAndIncrement(), 0L);
            // New threads inherit daemon status and priority from the creating thread. Both are
            // reset here so that pool threads are always non-daemon and run at normal priority.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }

            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }

            return t;
        }
    }
}
