package com.mivorio.dev232445.app294309;

/**
 * Gets the result of a metadata request on a playing stream: the stream url and the song title
 * it names, either of which may be null or empty.
 */
interface MetadataResultListener {

    void onMetadataResult(String streamUrl, String songTitle);
}
