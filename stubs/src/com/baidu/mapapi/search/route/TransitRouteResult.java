/*
 * Stand-in for the Baidu Map SDK's TransitRouteResult: the outcome of a transit route search and its
 * route lines.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransitRouteResult extends SearchResult {

	private final List<TransitRouteLine> routeLines;

	TransitRouteResult(ERRORNO error, List<TransitRouteLine> routeLines) {
		super(error);
		this.routeLines = Collections.unmodifiableList(new ArrayList<TransitRouteLine>(routeLines));
	}

	public List<TransitRouteLine> getRouteLines() {
		return routeLines;
	}
}
