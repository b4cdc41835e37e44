/*
 * Stand-in for ShareSDK's Platform: a social platform content can be shared to. No platform
 * plug-in is part of this build, so no Platform object ever exists (ShareSDK.getPlatformList is
 * empty); the type and its ShareParams are what the share UI code refers to.
 */
package cn.sharesdk.framework;

public abstract class Platform {

	Platform() {
	}

	/** Name the platform is listed under. */
	public abstract String getName();

	/** The fields of one share, handed to a ShareContentCustomizeCallback before posting. */
	public static class ShareParams {
	}
}
