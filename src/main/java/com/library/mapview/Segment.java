/*
 * Holds one route step: its plain-text instruction, distance text and start point, with getters
 * for the instruction and start.
 */
package com.library.mapview;

import com.google.android.maps.GeoPoint;

/**
 * One step of a route: its plain-text instruction, its distance and where it starts.
 */
public class Segment {

	public String	instruction;
	public String	distanceText;
	public GeoPoint	startPoint;

	public String getInstruction() {
		return instruction;
	}

	public GeoPoint startPoint() {
		return startPoint;
	}
}
