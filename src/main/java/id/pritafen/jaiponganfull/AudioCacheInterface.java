/*
 * Lists the operations on cache items looked up by a string key, on cache files by filename and on
 * downloads by uri; the four item setters take the same arguments as AudioCacheMap's setStatus,
 * setState, setFlag and setProgress.
 */
package id.pritafen.jaiponganfull;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
public interface AudioCacheInterface {
    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemState(String key, int size, CacheItem.ItemStatus state);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    void mergeAndDelete(String filename);

    void setCurrentFile(String filename);

    boolean download(String uri);

    boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();
}
