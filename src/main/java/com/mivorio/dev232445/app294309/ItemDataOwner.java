package com.mivorio.dev232445.app294309;

/**
 * The owner that ItemData entries name. Nothing in the first commit creates ItemData or asks
 * its owner for anything, so the owner has no members.
 */
final class ItemDataOwner {
}
