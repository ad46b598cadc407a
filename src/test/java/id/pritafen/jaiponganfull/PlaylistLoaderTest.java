/*
 * Checks two PlaylistLoader rules directly. A save stamps the file with the current time, which a
 * load reads back into timestampMillis. A loader already marked cancelled ends its load cancelled.
 */
package id.pritafen.jaiponganfull;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PlaylistLoader's rules that the managers' jobs can't reach: the save time and a cancelled load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    @Test
    public void loaderStampsTheSaveTimeAndStopsWhenCancelled() throws Exception {
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(PlaylistManagerTest.sample("p6")).save(Host.app(), "p6.json");
        long after = System.currentTimeMillis();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(Host.app(), "p6.json");
        // Reading the clock before and after the save bounds the stamp without fixing its value.
        assertTrue(loader.timestampMillis >= before && loader.timestampMillis <= after);
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        cancelled.load(Host.app(), "p6.json");
        assertTrue(cancelled.isCancelled());
    }
}
