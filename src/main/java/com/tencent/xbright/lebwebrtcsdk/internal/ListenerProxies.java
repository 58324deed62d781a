/*
 * Builds dynamic proxies that make listener calls asynchronous. Each interface call is logged on
 * the calling thread when a tag is given. It is then posted to the Handler, which invokes the same
 * method on the app's implementation. Object methods are answered by the proxy itself. Exceptions
 * thrown by the app's listener are rethrown on the Handler thread.
 */
package com.tencent.xbright.lebwebrtcsdk.internal;

import android.os.Handler;

import org.twebrtc.Logging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Wraps a listener so that every call is posted to a Handler and forwarded to the app's
 * listener there. The proxy is never null; with a null listener the calls are dropped.
 * Listener methods must return void.
 */
public final class ListenerProxies {

    private ListenerProxies() {}

    /**
     * @param tag logs each call under this tag; null logs nothing
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> listenerInterface, final T impl, final Handler handler, final String tag) {
        InvocationHandler invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) {
                // equals, hashCode and toString are handled locally, so the proxy can be compared
                // and printed without reaching the app listener or the Handler.
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            // Only toString reaches this branch. It prints the interface name and
                            // the wrapped object.
                            return listenerInterface.getSimpleName() + "Proxy(" + impl + ")";
                    }
                }
                if (tag != null) {
                    Logging.d(tag, listenerInterface.getSimpleName() + "." + method.getName()
                            + (args == null ? "()" : Arrays.toString(args)));
                }
                // The log line above still appears for dropped calls, so calls made without a
                // listener can still be traced.
                if (impl == null) {
                    return null;
                }
                // The call is posted, not run, so the caller never waits. args is captured as
                // given and read only when the Runnable runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(impl, args);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so the listener's own
                            // RuntimeException or Error surfaces unchanged. Checked exceptions are
                            // wrapped in a RuntimeException.
                            Throwable cause = e.getCause();
                            if (cause instanceof RuntimeException) {
                                throw (RuntimeException) cause;
                            }
                            if (cause instanceof Error) {
                                throw (Error) cause;
                            }
                            throw new RuntimeException(cause);
                        }
                    }
                });
                return null;
            }
        };
        return (T) Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                new Class<?>[]{listenerInterface}, invocationHandler);
    }
}
