/*
 * Records the kind of source given to MediaPlayerWrapper; NONE until one is set and again after
 * recreate.
 */
package com.mivorio.dev232445.app294309;

public enum DataSourceType {
	NONE,
	FILE_DESCRIPTOR,
	PATH_OR_URL,
	CONTENT_URI;
}
