/*
 * Keeps two fixed lists of eight location id strings. The primary ids are copied into a HashSet
 * for membership checks, while the secondary ids are returned as the array. Both getters return
 * the shared instance, so a caller's changes affect every user.
 */
package app.location;

import java.util.Arrays;
import java.util.HashSet;

import collections.ListUtils;

public final class LocationIds {
    private static final String[] primaryIds = new String[]{"2589581", "1149361", "357994", "294640", "289688", "290557", "102358", "1733045"};
    private static HashSet<String> idSet = new HashSet<>(ListUtils.listOf(Arrays.copyOf(primaryIds, primaryIds.length)));
    private static final String[] secondaryIds = new String[]{"2635167", "1269750", "1861060", "2077456", "953987", "1605651", "1819730", "2963597"};

    public static final HashSet<String> getIdSet() {
        return idSet;
    }

    public static final String[] getSecondaryIds() {
        return secondaryIds;
    }

}
