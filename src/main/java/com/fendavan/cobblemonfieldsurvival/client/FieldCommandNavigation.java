package com.fendavan.cobblemonfieldsurvival.client;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pile de navigation entre les pages de la roue ; la page racine PARTY n'est
 * jamais retirée.
 */
public final class FieldCommandNavigation {
    private final Deque<FieldCommandPage> pages = new ArrayDeque<>();

    public FieldCommandNavigation() {
        reset();
    }

    public void reset() {
        pages.clear();
        pages.push(FieldCommandPage.PARTY);
    }

    public FieldCommandPage current() {
        return pages.peek();
    }

    /**
     * Null or the current page is ignored, so no page sits directly on itself.
     */
    public void push(FieldCommandPage page) {
        if (page != null && page != current()) pages.push(page);
    }

    /**
     * At the root, the stack is left unchanged and PARTY is returned.
     */
    public FieldCommandPage back() {
        if (pages.size() > 1) pages.pop();
        return current();
    }

    /**
     * Always at least 1.
     */
    public int depth() {
        return pages.size();
    }
}
