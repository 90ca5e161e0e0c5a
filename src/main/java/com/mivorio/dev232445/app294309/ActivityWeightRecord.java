/*
 * Immutable value that holds an activity component, a long timestamp and a float weight, with
 * equality over all three fields. The String constructor parses a flattened component name and
 * hands it to the main constructor. If the string does not parse, unflattenFromString yields null,
 * and both equals and hashCode accept a null activity. equals, hashCode and toString all read the
 * same three fields, so records that compare equal also hash alike.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityWeightRecord {
    public final ComponentName activity;
    public final long time;
    public final float weight;

    public ActivityWeightRecord(ComponentName activity, long time, float weight) {
        super();
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    public ActivityWeightRecord(String activity, long time, float weight) {
        this(ComponentName.unflattenFromString(activity), time, weight);
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if(this == other) {
            result = true;
        }
        else if(other == null) {
            result = false;
        }
        else if(this.getClass() != other.getClass()) {
            result = false;
        }
        else {
            // Null activities are equal only to each other, and an activity mismatch returns false
            // at once, before time and weight are checked.
            ActivityWeightRecord record = (ActivityWeightRecord) other;
            if(this.activity == null) {
                if(record.activity != null) {
                    return false;
                }
            }
            else if(!this.activity.equals(record.activity)) {
                return false;
            }

            if(this.time != record.time) {
                result = false;
            }
            else if(Float.floatToIntBits(this.weight) != Float.floatToIntBits(record.weight)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public final int hashCode() {
        int prime = 31;
        // The hash starts from the activity hash (0 for null) plus 31, then folds in the time's
        // two 32-bit halves and the weight bits, multiplying by 31 at each step; for example, a
        // null activity with time 0 and weight 0.0f gives (31*31+0)*31+0 = 29791.
        int hash = (this.activity == null ? 0 : this.activity.hashCode()) + prime;
        return (hash * prime + ((int) (this.time ^ (this.time >>> 32)))) * prime + Float.floatToIntBits(this.weight);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("; activity:").append(this.activity);
        builder.append("; time:").append(this.time);
        // BigDecimal prints the float's exact binary value, so 0.1f appears as its full decimal
        // expansion rather than as 0.1.
        builder.append("; weight:").append(new BigDecimal(this.weight));
        builder.append("]");
        return builder.toString();
    }
}
