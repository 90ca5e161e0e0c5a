/*
 * Implementers get the value that File.delete returned; false also covers a file that was already
 * absent.
 */
package com.mivorio.dev232445.app294309;

/**
 * Told on the main thread whether FileDeleteTask deleted its file.
 */
interface FileDeleteListener {

	void onFileDeleted(boolean deleted);
}
