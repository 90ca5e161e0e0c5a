/*
 * One-method listener that a lookup task calls with its result; since the call comes on the UI
 * thread, implementations may update views directly.
 */
package com.mivorio.dev232445.app294309;

/**
 * Gets the stream info of a live stream from RemoteTrackInfoTask on the UI thread:
 * StreamInfo.empty() when the host could not be asked or its answer could not be read.
 */
public interface StreamInfoCallback {

    void onStreamInfo(StreamInfo info);
}
