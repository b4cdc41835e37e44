/*
 * Stand-in for the Baidu Map SDK's RoutePlanSearch. Baidu's route service is not rebuilt: a
 * search answers its listener on the main thread with one route line made from the two plan
 * nodes, a single straight step from start to end whose length is the real great-circle
 * distance (DistanceUtil). A search missing either end, or with an end at the location SDK's
 * "no position" point (4.9E-324, 4.9E-324: a fix without position), answers RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Only drivingSearch exists here; Baidu's class also offers walkingSearch and transitSearch, so
 * the walking and transit listener methods never fire.
 */
public class RoutePlanSearch {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener mListener;
	private boolean mDestroyed = false;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		mListener = listener;
	}

	/** Returns false once destroyed; otherwise the answer follows on the main thread. */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		if (mDestroyed || option == null) {
			return false;
		}
		LatLng start = option.from == null ? null : option.from.getLocation();
		LatLng end = option.to == null ? null : option.to.getLocation();
		final DrivingRouteResult result;
		if (start == null || end == null || noPosition(start) || noPosition(end)) {
			result = new DrivingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND,
					Collections.<DrivingRouteLine>emptyList());
		} else {
			int distance = (int) Math.round(DistanceUtil.getDistance(start, end));
			List<RouteStep> steps = new ArrayList<RouteStep>();
			steps.add(new RouteStep(Arrays.asList(start, end), distance));
			DrivingRouteLine line = new DrivingRouteLine(new RouteNode(start), new RouteNode(end), steps);
			result = new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR, Collections.singletonList(line));
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed && mListener != null) {
					mListener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	private static boolean noPosition(LatLng point) {
		return point.latitude == Double.MIN_VALUE && point.longitude == Double.MIN_VALUE;
	}

	/** Drops the listener and any answer not yet delivered. */
	public void destroy() {
		mDestroyed = true;
		mListener = null;
		mMainHandler.removeCallbacksAndMessages(null);
	}
}
