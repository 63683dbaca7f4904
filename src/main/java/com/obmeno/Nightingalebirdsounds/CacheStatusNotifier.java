package com.obmeno.Nightingalebirdsounds;

/**
 * Something that reports the status changes of cached items.
 */
public interface CacheStatusNotifier {

    interface CacheStatusListener {
        /**
         * Gets the key of an item and the state it has just moved to.
         */
        void onStatusChanged(String key, CacheItem.CacheItemState status);
    }
}
