/*
 * Names the client platform kinds: PC, ANDROID, and UNKNOWN.
 */
package com.tencent.tcr.sdk.plugin.constant;

public enum ClientPlatform {
    PC,
    ANDROID,
    UNKNOWN,
}
