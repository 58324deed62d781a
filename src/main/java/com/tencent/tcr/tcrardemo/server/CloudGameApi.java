package com.tencent.tcr.tcrardemo.server;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.tcrardemo.server.data.GameStartParam;
import com.tencent.tcr.tcrardemo.server.data.ServerResponse;

import java.nio.charset.StandardCharsets;

/**
 * The demo's business server: it starts the cloud game for a client session and hands back the
 * server session.
 */
public class CloudGameApi {
    private static final String TAG = "CloudGameApi";
    /**
     * The setting (Java system property) that holds the business server's address, e.g.
     * "http://127.0.0.1:8086". Unset, this machine is used.
     */
    public static final String SERVER_PROPERTY = "tcrardemo.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8086";
    private static final String START_GAME_PATH = "/StartGame";
    /**
     * Starting a cloud instance can take a while; no retry, the RequestId stays that of the param.
     */
    private static final int TIMEOUT_MS = 15000;

    private final RequestQueue mRequestQueue;
    private final Gson mGson = new Gson();

    public interface IServerSessionListener {
        /**
         * The request failed or the reply could not be read.
         */
        void onFailed(String msg);

        /**
         * The server replied; resp.code tells whether the game started.
         */
        void onSuccess(ServerResponse resp);
    }

    public CloudGameApi(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * POSTs the param as JSON to the business server. The listener is called on the main thread.
     */
    public void startGame(GameStartParam param, IServerSessionListener listener) {
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + START_GAME_PATH;
        final String body = mGson.toJson(param);
        LogUtils.i(TAG, "startGame " + url + " " + body);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            ServerResponse resp = null;
            try {
                resp = mGson.fromJson(response, ServerResponse.class);
            } catch (JsonParseException e) {
                LogUtils.e(TAG, "startGame parse failed:" + e);
            }
            if (resp == null) {
                listener.onFailed("bad response:" + response);
            } else {
                listener.onSuccess(resp);
            }
        }, error -> listener.onFailed(String.valueOf(error))) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }
}
