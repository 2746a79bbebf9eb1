/*
 * Splits wheel entries into pages of six, one per free slot.
 */
package com.fendavan.cobblemonfieldsurvival.client;

import java.util.List;

/** Pagination d'une roue radiale de huit secteurs, dont deux réservés à la navigation. */
public final class FieldCommandPagination {
    public static final int PAGE_SIZE = 6;

    private FieldCommandPagination() {}

    public static int pages(int entries) {
        // Rounds up, and zero or a negative count still gives one page: 13 entries give (13 + 5) /
        // 6 = 3 pages.
        return entries <= 0 ? 1 : (entries + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    public static boolean hasNext(int entries, int page) {
        return page + 1 < pages(entries);
    }

    public static int next(int entries, int page) {
        // From the last page it wraps back to 0.
        return hasNext(entries, page) ? page + 1 : 0;
    }

    public static <T> List<T> slice(List<T> entries, int page) {
        // An out-of-range page is clamped to the nearest valid one, and the result is a subList
        // view of entries.
        int safePage = Math.max(0, Math.min(page, pages(entries.size()) - 1));
        int start = safePage * PAGE_SIZE;
        return entries.subList(start, Math.min(entries.size(), start + PAGE_SIZE));
    }
}
