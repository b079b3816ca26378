/*
 * Stand-in for the WeChat SDK (openapi.BaseReq), which cannot be had here; only the members this
 * app calls: it is the type IWXAPI.sendReq takes.
 */
package com.tencent.mm.sdk.openapi;

/**
 * A request the app sends to WeChat.
 */
public abstract class BaseReq {
}
