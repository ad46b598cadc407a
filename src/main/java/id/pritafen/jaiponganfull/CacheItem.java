/*
 * Mutable record of a cached file's status, path, saved flag, size and progress, all public and
 * set directly.
 */
package id.pritafen.jaiponganfull;

/**
 * The state of one cached file.
 */
public class CacheItem {
    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public ItemStatus status = ItemStatus.READY;
    public String path = "";
    /**
     * True once the file is downloaded to path.
     */
    public boolean saved;
    public int size;
    public int progress;

    /**
     * A new item: READY, empty path, not saved, size and progress 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
