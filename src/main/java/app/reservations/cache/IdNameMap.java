/*
 * A map from customer id to name that keeps the order in which ids were added, so iterating it
 * lists customers in that order.
 */
package app.reservations.cache;

import java.util.LinkedHashMap;

/**
 * Customer ids mapped to their shown names, in insertion order.
 */
public class IdNameMap extends LinkedHashMap<Long, String> {

    /**
     * Reserves the first position for an id that has no name yet.
     */
    public void addPlaceholder(Long id) {
        put(id, "");
    }
}
