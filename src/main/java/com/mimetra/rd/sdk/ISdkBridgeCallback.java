/*
 * Having a single method, it can be passed as a lambda, as StartApp does to print replies.
 */
package com.mimetra.rd.sdk;

/**
 * Handed in by the game through SdkMgr.Init; receives each reply as {"cmd": ..., "cxt": ...}.
 */
public interface ISdkBridgeCallback {
	void OnCall(String json);
}
