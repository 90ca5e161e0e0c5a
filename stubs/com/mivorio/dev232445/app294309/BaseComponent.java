package com.mivorio.dev232445.app294309;

/**
 * Stand-in for the component base class of the ad and analytics SDK (the one whose lifecycle
 * hooks ActivityTracker stands in for), which can't be had here. The first commit's
 * EmptyComponent, PlaceholderComponent and StubComponent extend it without calling any of its
 * members, and nothing uses them. This stand-in has no members and does nothing.
 */
public abstract class BaseComponent {
}
