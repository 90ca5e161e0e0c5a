/*
 * ListsCallback that re-weights a list of ResolveInfoWeight entries from a history of
 * ActivityWeightRecord entries, then sorts the list. Each entry's weight is reset to 0 and indexed
 * by package name. The history is then walked from last to first, adding each matching record's
 * weight times a shrinking factor. Collections.sort orders the result by the entries' own natural
 * ordering.
 */
package com.mivorio.dev232445.app294309;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageWeightSorter implements ListsCallback{

    final IntentChooserModel host;
    private final Map scores;
    private PackageWeightSorter(IntentChooserModel intentchoosermodel)
    {
        super();
        host = intentchoosermodel;
        scores = new HashMap();
    }

    PackageWeightSorter(IntentChooserModel intentchoosermodel, byte ignored)
    {
        this(intentchoosermodel);
    }
    @Override
    public final void onItemsChanged(List list, List list1)
    {
        // Example: two matching records of weight 1, newest first, give 1 + 0.95 = 1.95 for that
        // package.
        float f = 1.0F;
        Map map = scores;
        map.clear();
        int i = list.size();
        for(int j = 0; j < i; j++)
        {
            ResolveInfoWeight info = (ResolveInfoWeight)list.get(j);
            info.weight = 0.0F;
            // Entries that share a package name collapse to the last one put in the map, so
            // earlier ones keep weight 0.
            map.put(info.resolveInfo.activityInfo.packageName, info);
        }

        // Newer history records count more; each older one is weighted down by 0.95.
        int k = list1.size() - 1;
        while(k >= 0)
        {
            ActivityWeightRecord record = (ActivityWeightRecord)list1.get(k);
            ResolveInfoWeight matched = (ResolveInfoWeight)map.get(record.activity.getPackageName());
            if(matched != null)
            {
                matched.weight = matched.weight + f * record.weight;
                // The factor shrinks only after a match, so records for packages not in the list
                // don't reduce the weight of older records.
                f *= 0.95F;
            }
            k--;
        }
        Collections.sort(list);
    }
}
