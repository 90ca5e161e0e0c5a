/*
 * Single-method contract that reports, as a boolean, whether something is ready.
 */
package com.mivorio.dev232445.app294309;

public interface BooleanCheck {
    boolean isReady();
}
