/*
 * Callback receiving a cache item's key with its new status.
 */
package id.pritafen.jaiponganfull;

/**
 * Told of each status change of a cache item.
 */
public interface StatusListener {
    void setItemStatus(String key, CacheItem.ItemStatus status);
}
