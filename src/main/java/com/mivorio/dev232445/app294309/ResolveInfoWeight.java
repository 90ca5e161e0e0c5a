/*
 * Pairs a ResolveInfo with a float weight so that sorting puts higher weights first; equals and
 * hashCode depend only on the weight, not on the ResolveInfo or model.
 */
package com.mivorio.dev232445.app294309;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class ResolveInfoWeight implements Comparable<Object> {

    public final ResolveInfo resolveInfo;
    final IntentChooserModel model;
    public float weight;

    public ResolveInfoWeight(IntentChooserModel model, ResolveInfo resolveInfo) {
        this.model = model;
        this.resolveInfo = resolveInfo;
    }

    @Override
    public final int compareTo(Object other) {
        // Subtracts this weight's bit pattern from the other's; for non-negative floats the bit
        // patterns order the same way as the values, so 2.0 sorts before 1.0.
        return Float.floatToIntBits(((ResolveInfoWeight) other).weight) - Float.floatToIntBits(weight);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        ResolveInfoWeight that = (ResolveInfoWeight) other;
        // Two entries with the same weight are equal even when they wrap different ResolveInfo
        // objects.
        return Float.floatToIntBits(weight) == Float.floatToIntBits(that.weight);
    }

    @Override
    public final int hashCode() {
        return Float.floatToIntBits(weight) + 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("resolveInfo:").append(this.resolveInfo.toString());
        // new BigDecimal widens the float and prints its exact binary value, so 0.1f prints as
        // 0.100000001490116119384765625.
        sb.append("; weight:").append(new BigDecimal(this.weight));
        sb.append("]");
        return sb.toString();
    }
}
