/*
 * Stand-in for the WeChat Open SDK's IWXAPI. WeChat sign-in and pay are not part of this build:
 * registering the app is accepted, and nothing is ever paid.
 */
package com.tencent.mm.sdk.openapi;

/**
 * Only registerApp is declared here, while the SDK's IWXAPI also sends requests and handles
 * intents.
 */
public interface IWXAPI {

	/** Registers the app id with WeChat; true when accepted. */
	boolean registerApp(String appId);
}
