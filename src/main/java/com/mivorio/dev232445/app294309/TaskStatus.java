/*
 * Task lifecycle: pending, running, then cancelled, error or done.
 */
package com.mivorio.dev232445.app294309;

enum TaskStatus {
		PENDING, RUNNING, CANCELLED, ERROR, DONE
	}
