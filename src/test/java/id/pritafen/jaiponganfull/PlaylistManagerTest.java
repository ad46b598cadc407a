/*
 * Runs the same playlist job tests on each of three PlaylistManager service classes, which differ
 * in accessor names and in which fields an expansion keeps. Each Row binds one class's getter,
 * setter, status reader and load-intent factory, and the action and broadcast names are built from
 * the row's name. Tests save files with Playlist.PlaylistLoader, run intents through Host, and
 * compare playlists by their public field values. AudioService.playlist must be the very object
 * the manager holds.
 */
package id.pritafen.jaiponganfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The playlist jobs, run once per PlaylistManager copy.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this prefix across all rows, whereas actions and broadcasts carry the row's
     * name.
     */
    private static final String X = "id.pritafen.jaiponganfull.PlaylistManager.extra.";

    /**
     * carried lists, separated by spaces, the fields an expansion keeps from the old playlist;
     * every other field must match a new Playlist("", "").
     */
    record Row(Class<? extends Service> type, String name, Supplier<Playlist> get,
               Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status,
               BiFunction<Context, String, Intent> load, String carried) {
        /**
         * The "{0}" test name shows the row's name instead of the record's full dump.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> rows() {
        return List.of(new Object[]{new Row(Audio216003_PlaylistManager.class, "Audio216003",
                        Audio216003_PlaylistManager::getLoadedPlaylist,
                        Audio216003_PlaylistManager::setLoadedPlaylist,
                        Audio216003_PlaylistManager::getStatus,
                        Audio216003_PlaylistManager::createLoadIntent,
                        "description author genre source")},
                new Object[]{new Row(Audio216005_PlaylistManager.class, "Audio216005",
                        Audio216005_PlaylistManager::getCachedPlaylist,
                        Audio216005_PlaylistManager::setCachedPlaylist,
                        Audio216005_PlaylistManager::readStatus,
                        Audio216005_PlaylistManager::createLoadIntent,
                        "description album author genre")},
                new Object[]{new Row(Audio216043_PlaylistManager.class, "Audio216043",
                        Audio216043_PlaylistManager::getCurrentPlaylist,
                        Audio216043_PlaylistManager::setCurrentPlaylist,
                        Audio216043_PlaylistManager::readStatus,
                        Audio216043_PlaylistManager::createLoadIntent,
                        "playMode repeatMode currentIndex currentPosition")});
    }

    private final Row r;

    public PlaylistManagerTest(Row r) {
        this.r = r;
    }

    @Before
    public void reset() {
        // Both the manager's playlist and AudioService.playlist are static, so they are cleared
        // before every test.
        r.set.accept(null);
        AudioService.playlist = null;
    }

    @Test
    public void loadBroadcastsAndHoldsTheSavedPlaylist() throws Exception {
        Playlist p = sample("p1");
        new Playlist.PlaylistLoader(p).save(app(), "p1.json");
        Intent loaded = one(run(r.load.apply(app(), "p1.json")), "PLAYLIST_LOADED");
        assertEquals("p1.json", loaded.getStringExtra(X + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        // Compared by field values, since a load builds a new object.
        assertEquals(values(p), values(r.get.get()));
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(r.get.get(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingEmptyAndStale() throws Exception {
        // A missing file gives NOT_FOUND on the not-loaded broadcast, while an empty file name
        // gives ERROR_LOADING on the error broadcast.
        assertEquals("NOT_FOUND", st(one(run(r.load.apply(app(), "absent.json")), "PLAYLIST_NOT_LOADED")));
        assertEquals("ERROR_LOADING", st(one(run(r.load.apply(app(), "")), "ERROR")));
        new Playlist.PlaylistLoader(sample("old")).save(app(), "old.json");
        long saved = System.currentTimeMillis();
        // The wait is until more than 1 ms has passed since the save, so the file's age is over
        // the 1 ms limit. For example, a save read at 1000 means waiting until 1002, an age of at
        // least 2.
        Host.await(() -> System.currentTimeMillis() > saved + 1);
        Intent load = intent("LOAD").putExtra(X + "FILENAME", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", st(one(run(load), "PLAYLIST_NOT_LOADED")));
        // A stale load holds no playlist.
        assertNull(r.get.get());
    }

    @Test
    public void expandAddsOneTrackPerFileKeepsCarriedFieldsAndSaves() throws Exception {
        Playlist p = sample("p2");
        // Clearing the tracks leaves the expansion's tracks as the only ones.
        p.tracks.clear();
        r.set.accept(p);
        AudioService.playlist = p;
        // Giving both a file name and SAVE_AFTER_EXPANDING should broadcast both expanded and
        // saved.
        List<Intent> got = run(expand().putExtra(X + "FILENAME", "p2.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p2", one(got, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        one(got, "PLAYLIST_SAVED");
        Playlist e = r.get.get();
        String[] files = app().getResources().getStringArray(R.array.audio216005_files);
        String[] titles = app().getResources().getStringArray(R.array.audio216005_titles);
        // One track per entry of the files array, in array order, each titled from the matching
        // titles entry.
        assertEquals(files.length, e.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], e.tracks.get(i).path);
            assertEquals(titles[i], e.tracks.get(i).title);
        }
        // Each named field must equal p's value if the row keeps it, or a new playlist's value if
        // not. For example, the Audio216043 row keeps playMode 1 but must reset description.
        for (String f : "description author genre source album playMode repeatMode currentIndex currentPosition".split(" ")) {
            Field field = Playlist.class.getField(f);
            // The field's name is the failure message, so a mismatch names its field.
            assertEquals(f, field.get(r.carried.contains(f) ? p : new Playlist("", "")), field.get(e));
        }
        // The file written after expanding loads back equal to the expanded playlist.
        assertEquals(values(e), values(loadFile("p2.json")));
        assertSame(e, AudioService.playlist);
    }

    @Test
    public void saveWritesAFileThatLoadsBackTheSame() throws Exception {
        Playlist p = sample("p3");
        r.set.accept(p);
        Intent saved = one(run(intent("SAVE").putExtra(X + "FILENAME", "p3.json")), "PLAYLIST_SAVED");
        assertEquals("p3.json", saved.getStringExtra(X + "FILENAME"));
        assertEquals(values(p), values(loadFile("p3.json")));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFilenameFail() {
        // reset left no playlist, so expanding fails. Once a playlist is set, a save with no file
        // name fails too.
        assertEquals("ERROR_EXPANDING", st(one(run(expand()), "ERROR")));
        r.set.accept(sample("p"));
        assertEquals("ERROR_SAVING", st(one(run(intent("SAVE")), "ERROR")));
    }

    @Test
    public void cancelStopsTheServiceAndCancelsItsLaterWork() throws Exception {
        new Playlist.PlaylistLoader(sample("p4")).save(app(), "p4.json");
        r.set.accept(sample("p4"));
        List<Intent> got = Host.record(b("ERROR"));
        // Host.start, not Host.run, keeps the service alive after CANCEL so later commands can
        // reach the same instance.
        ServiceController<? extends Service> c = Host.start(intent("CANCEL"));
        Service s = c.get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Commands sent after the cancel, with start ids 2 and 3, are refused with cancelled
        // errors instead of doing the work.
        s.onStartCommand(r.load.apply(app(), "p4.json"), 0, 2);
        assertEquals("CANCELLED_LOADING", st(Host.awaitBroadcast(got, b("ERROR"))));
        // Clearing the list lets awaitBroadcast find the second error rather than the first.
        got.clear();
        s.onStartCommand(expand(), 0, 3);
        assertEquals("CANCELLED_EXPANDING", st(Host.awaitBroadcast(got, b("ERROR"))));
        c.destroy();
    }

    @Test
    public void statusReadsAnswerFromThePersistedStatus() throws Exception {
        // With no status persisted, the status is UNKNOWN and all three reads are false.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertReads(false, false, false);
        try (OutputStream out = app().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // A file that isn't a playlist is reported on the not-loaded broadcast, and ERROR_LOADING
        // is persisted.
        assertEquals("ERROR_LOADING", st(one(run(r.load.apply(app(), "bad.json")), "PLAYLIST_NOT_LOADED")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertReads(false, false, false);
        // Writing STATUS straight into the class's preferences shows the reads come from the
        // persisted value: LOADING alone makes only isLoadingOrExpanding true.
        app().getSharedPreferences("id.pritafen.jaiponganfull." + r.name + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        assertReads(false, true, false);
        r.set.accept(sample("p5"));
        ServiceController<? extends Service> c;
        // Holding the assets' lock stops the expansion at its first getStringArray.
        synchronized (app().getAssets()) {
            c = Host.start(expand());
            // EXPANDING is persisted before the blocked call, so it shows while the job waits on
            // the lock.
            Host.await(() -> status() == PlaylistStatus.EXPANDING);
            assertReads(true, true, true);
            assertEquals(PlaylistStatus.EXPANDING, status());
        }
        // Leaving the block releases the lock, so the expansion finishes and the service stops
        // itself.
        Host.awaitStopped(c.get());
        c.destroy();
        run(intent("SAVE").putExtra(X + "FILENAME", "p5.json"));
        // After a save the status is SAVED and all three reads are false.
        assertEquals(PlaylistStatus.SAVED, status());
        assertReads(false, false, false);
    }

    private static Context app() {
        return Host.app();
    }

    private String b(String name) {
        return "id.pritafen.jaiponganfull." + r.name + ".PlaylistManager.broadcast." + name;
    }

    /**
     * The explicit component r.type is what lets Host.start find the class.
     */
    private Intent intent(String action) {
        return new Intent("id.pritafen.jaiponganfull." + r.name + ".PlaylistManager.action." + action,
                null, app(), r.type);
    }

    /**
     * Every row expands from the same four audio216005 resource arrays.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.audio216005_files)
                .putExtra(X + "TITLES_RES_ID", R.array.audio216005_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio216005_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio216005_track_types);
    }

    private List<Intent> run(Intent intent) {
        // Each call registers a new receiver before running, so the returned list holds only this
        // run's broadcasts and later ones.
        List<Intent> got = Host.record(b("PLAYLIST_LOADED"), b("PLAYLIST_NOT_LOADED"),
                b("PLAYLIST_EXPANDED"), b("PLAYLIST_SAVED"), b("ERROR"));
        Host.run(intent);
        return got;
    }

    private Intent one(List<Intent> got, String name) {
        Intent intent = Host.find(got, b(name));
        assertNotNull(name, intent);
        return intent;
    }

    private static String st(Intent intent) {
        return intent.getStringExtra(X + "STATUS");
    }

    private PlaylistStatus status() {
        return r.status.apply(Host.app());
    }

    /**
     * The three reads are static methods taking a ContextWrapper, called by reflection on the
     * row's class; want follows the order of names.
     */
    private void assertReads(boolean expanding, boolean loadingOrExpanding, boolean savingOrExpanding)
            throws Exception {
        boolean[] want = {expanding, loadingOrExpanding, savingOrExpanding};
        String[] names = {"isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], want[i],
                    r.type.getDeclaredMethod(names[i], ContextWrapper.class).invoke(null, Host.app()));
        }
    }

    /**
     * Every field gets a set value, and the second track's description is null, so a save and load
     * must keep nulls. The set values also let the expand test tell a kept field from a reset one.
     */
    static Playlist sample(String id) {
        Playlist p = new Playlist(id, "Name " + id);
        p.description = "desc";
        p.author = "author";
        p.genre = "jaipong";
        p.source = "source";
        p.album = "album";
        p.playMode = 1;
        p.repeatMode = 2;
        p.currentIndex = 1;
        p.currentPosition = 4_000L;
        p.tracks.add(new AudioItem(id + "#1", "a.mp3", "A", "first", "audio/mpeg"));
        p.tracks.add(new AudioItem(id + "#2", "b.ogg", "B", null, "audio/ogg"));
        return p;
    }

    private static Playlist loadFile(String name) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), name);
        return loader.getPlaylist(app());
    }

    /**
     * Lists the public field values in getFields order, turning each list into a list of its
     * items' values. Two playlists with the same public state therefore give equal lists.
     */
    private static List<Object> values(Object o) throws IllegalAccessException {
        List<Object> values = new ArrayList<>();
        for (Field f : o.getClass().getFields()) {
            Object v = f.get(o);
            if (v instanceof List<?> items) {
                for (Object item : items) {
                    values.add(values(item));
                }
            } else {
                values.add(v);
            }
        }
        return values;
    }
}
