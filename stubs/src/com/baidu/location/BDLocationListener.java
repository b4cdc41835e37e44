/*
 * Stand-in for the Baidu Location SDK's BDLocationListener: the callback a LocationClient hands
 * each fix to, on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
