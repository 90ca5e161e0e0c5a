/*
 * States for loading, expanding and saving, with cancelled and error variants, plus freshness and
 * unknown.
 */
package com.mivorio.dev232445.app294309;

public enum LoadState {
		LOADING, FRESH, STALE, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED, CANCELLED_LOADING, CANCELLED_EXPANDING, CANCELLED_SAVING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, UNKNOWN
	}
