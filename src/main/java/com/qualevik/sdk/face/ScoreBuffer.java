package com.qualevik.sdk.face;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the most recent items, at most capacity of them and none older than maxAgeMillis, each
 * with a score, and gives the best-scored one.
 */
public class ScoreBuffer<T> {

    private static final class Entry<T> {
        final T item;
        final float score;
        final long time;

        Entry(T item, float score, long time) {
            this.item = item;
            this.score = score;
            this.time = time;
        }
    }

    private final int capacity;
    private final long maxAgeMillis;
    private final ArrayDeque<Entry<T>> entries = new ArrayDeque<>();

    public ScoreBuffer(int capacity, long maxAgeMillis) {
        this.capacity = capacity;
        this.maxAgeMillis = maxAgeMillis;
    }

    public synchronized void add(T item, float score) {
        long now = System.currentTimeMillis();
        dropOld(now);
        if (entries.size() >= capacity) {
            entries.removeFirst();
        }
        entries.addLast(new Entry<>(item, score, now));
    }

    /** The highest-scored item still kept (the latest of equal scores), or null when empty. */
    public synchronized T getBest() {
        dropOld(System.currentTimeMillis());
        Entry<T> best = null;
        for (Entry<T> entry : entries) {
            if (best == null || entry.score >= best.score) {
                best = entry;
            }
        }
        return best == null ? null : best.item;
    }

    public synchronized void clear() {
        entries.clear();
    }

    private void dropOld(long now) {
        Iterator<Entry<T>> iterator = entries.iterator();
        while (iterator.hasNext() && now - iterator.next().time > maxAgeMillis) {
            iterator.remove();
        }
    }
}
