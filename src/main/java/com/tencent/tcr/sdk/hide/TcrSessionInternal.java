/*
 * Extends the public TcrSession with SDK-internal operations: registering session observers,
 * reading the current render view and remote desktop info, and injecting touch input either as
 * separate fields or as a packed ByteBuffer.
 */
package com.tencent.tcr.sdk.hide;

import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.RemoteDesktopInfo;
import com.tencent.tcr.sdk.api.view.TcrRenderView;

import java.nio.ByteBuffer;

public interface TcrSessionInternal extends TcrSession {

    void addSessionObserver(Observer observer);

    void deleteSessionObserver(Observer observer);

    TcrRenderView getCurrentRenderView();

    RemoteDesktopInfo getRemoteDesktopInfo();

    boolean isTcrJ();

    void touch(float x, float y, int screenWidth, int screenHeight, int actionType, int pointerId, long buttonState);

    void touch(ByteBuffer byteBuffer);

}
