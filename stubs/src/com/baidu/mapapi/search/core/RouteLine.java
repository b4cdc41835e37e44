/*
 * Stand-in for the Baidu Map SDK's RouteLine: one route from a start node to an end node as a
 * list of steps, with its total length.
 */
package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteLine<T extends RouteStep> {

	private final RouteNode starting;
	private final RouteNode terminal;
	private final List<T> steps;

	protected RouteLine(RouteNode starting, RouteNode terminal, List<T> steps) {
		this.starting = starting;
		this.terminal = terminal;
		this.steps = Collections.unmodifiableList(new ArrayList<T>(steps));
	}

	public RouteNode getStarting() {
		return starting;
	}

	public RouteNode getTerminal() {
		return terminal;
	}

	public List<T> getAllStep() {
		return steps;
	}

	/** Total length in metres. */
	public int getDistance() {
		int total = 0;
		for (T step : steps) {
			total += step.getDistance();
		}
		return total;
	}
}
