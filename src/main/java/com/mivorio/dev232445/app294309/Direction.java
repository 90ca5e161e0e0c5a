/*
 * Plain enum for a vertical direction, or none, carrying no data or behavior.
 */
package com.mivorio.dev232445.app294309;

public enum Direction {
   NONE,
   DOWN,
   UP;
}
