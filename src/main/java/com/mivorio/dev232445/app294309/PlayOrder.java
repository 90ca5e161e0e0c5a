/*
 * Three playback orderings: sequential, shuffle and random.
 */
package com.mivorio.dev232445.app294309;

enum PlayOrder {
		SEQUENTIAL, SHUFFLE, RANDOM
	}
