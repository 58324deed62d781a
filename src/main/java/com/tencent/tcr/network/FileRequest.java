/*
 * Volley request that saves the raw response body to a destination file and hands that File to the
 * success listener. parseNetworkResponse writes the bytes on Volley's worker thread. If the body
 * is null or the file can't be opened or written, the result is null, and deliverResponse sends a
 * FileWriteError to the error listener instead. Caching is turned off in the constructor.
 */
package com.tencent.tcr.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.IOUtils;
import com.tencent.component.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRequest extends Request<File> {

    private static final String TAG = "FileRequest";
    private final Response.Listener<File> mListener;
    private final File mDestination;

    public FileRequest(File destination, int method,
                       String url, Response.Listener<File> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        setShouldCache(false);
        mListener = listener;
        mDestination = destination;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        // Even a failed write is wrapped in Response.success; the null result is what signals the
        // failure to deliverResponse.
        return Response.success(writeBytes(mDestination, response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File response) {
        if (response == null) {
            deliverError();
        } else {
            mListener.onResponse(response);
        }
    }

    private void deliverError() {
        Response.ErrorListener l = getErrorListener();
        if (l != null) {
            l.onErrorResponse(new FileWriteError());
        }
    }

    /**
     * Touches dest, then opens it without append, so any existing content is replaced. Returns
     * dest only after the write and close succeed; on a write error the stream is closed quietly
     * and null is returned.
     */
    private File writeBytes(File dest, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        FileUtils.touch(dest);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(dest);
        } catch (IOException e) {
            LogUtils.e(TAG, "open:" + dest + " failed:" + e.getMessage());
        }

        if (output != null) {
            try {
                output.write(bytes);
                output.close();
            } catch (IOException e) {
                LogUtils.w(TAG, "write response failed e:" + e);
                IOUtils.closeSilently(output);
                return null;
            }
            return dest;
        }
        return null;
    }

    public static class FileWriteError extends VolleyError {

        private static final long serialVersionUID = -2068362853794519747L;
    }
}
