/*
 * String request that follows HTTP 302 responses by queuing a fresh RedirectableRequest for the
 * Location header, with the same method and listeners, so the caller's success listener gets the
 * body of the final target. The caller's error listener is wrapped and is called only when the
 * failed response was not a redirect that could be queued. Each follow-up request wraps its own
 * errors the same way, so successive redirects chain.
 */
package com.tencent.tcr.network;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.component.utils.LogUtils;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

public class RedirectableRequest extends StringRequest {

    private static final String TAG = "RedirectStringRequest";

    public RedirectableRequest(final RequestQueue queue, final int method, final String url,
                               final Response.Listener<String> listener,
                               final Response.ErrorListener errorListener) {
        // The wrapper is an anonymous class built inside the super call, where no instance members
        // can be used, so it captures the constructor arguments and calls the static redirect.
        super(method, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (!redirect(queue, method,
                        networkResponse, url, listener, errorListener)) {
                    errorListener.onErrorResponse(error);
                }
            }
        });
        setShouldCache(false);
    }

    private static boolean redirect(RequestQueue queue,
                                    int method,
                                    NetworkResponse networkResponse, String oldUrl,
                                    Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {

        // Failures that carry no response, such as timeouts or no connection, go straight to the
        // caller's error listener.
        if (null == networkResponse) {
            return false;
        }

        boolean isRedirect = false;
        if (networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            // it's moved temporarily, need to redirect
            List<Header> headers = networkResponse.allHeaders;
            if (null!=headers) {
                for (Header header : headers) {
                    // Case-insensitive name match; the first Location header wins, and its value
                    // is queued unchanged.
                    if (header.getName().equalsIgnoreCase("Location")) {
                        String url = header.getValue();
                        LogUtils.d(TAG, String.format(Locale.ENGLISH,
                                "redirect to:%s old url:%s ", url, oldUrl));
                        RedirectableRequest request = new RedirectableRequest(
                                queue, method, url, listener, errorListener);
                        queue.add(request);
                        isRedirect = true;
                        break;
                    }
                }
            }
        }
        // True only when a follow-up request was added; in that case the original error is not
        // reported.
        return isRedirect;
    }

}
