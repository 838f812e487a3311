package com.dorrenix.snowrallycanadajava;

// Placement data of a decoration item
class ItemProperty {
	/**
	 * Wrapped section index the item currently sits on.
	 */
	int segmentNo;
	float height;
	/**
	 * Vertex offset from the section center across the road.
	 */
	int sideOffset;
	float offsetRandom, forwardShift;
	/**
	 * Degrees; -100 or below means no rotation.
	 */
	float aspectAngle;
}
