package com.helpshift.util;

import android.support.annotation.NonNull;

public class Version implements Comparable {

    @NonNull
    public final int[] parts;

    public Version(@NonNull String version) {
        // Only the text before the first hyphen is parsed, so "7.1.0-beta" gives [7, 1, 0]; an
        // empty or non-numeric part, as in "1..2", throws NumberFormatException.
        final String[] stringParts = version.split("-")[0].split("\\.");
        parts = new int[stringParts.length];
        for (int i = 0; i < stringParts.length; i++) {
            parts[i] = Integer.parseInt(stringParts[i]);
        }
    }

    public final int compare(@NonNull Version o) {
        final int length = Math.max(parts.length, o.parts.length);
        for (int i = 0; i < length; i++) {
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
            final int part1 = i < parts.length ? parts[i] : 0;
            final int part2 = i < o.parts.length ? o.parts[i] : 0;
            if (part1 == part2) {
                continue;
            }
            // Results are always -1, 0 or 1, never a difference.
            return part1 < part2 ? -1 : 1;
        }
        return 0;
    }

    /**
     * @param other The version to verify if it at most this.
     * @return true if other is a version before (or equal) this.
     */
    public final boolean isAtLeast(Version other) {
        // True when this version is greater than or equal to other.
        final int result = this.compare(other);
        return result == 1 || result == 0;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compare((Version) another);
    }
}
