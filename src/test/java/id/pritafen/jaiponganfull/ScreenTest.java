/*
 * Runs the same checks against each playlist screen, one parameter row per screen: that the
 * playlist shows and is saved to a file on first start and reloaded on a later start, that tapping
 * a track shows its tags or a toast, and that destroying the screen clears the list's adapter.
 * Each row carries the screen class, a setter that clears that screen's static playlist, the
 * playlist file name, the title and path resource arrays, and the first line the info dialog must
 * show. The shadow below is installed for every test so that dialogs removed by id also stop
 * showing.
 */
package id.pritafen.jaiponganfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The screens' jobs, run once per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenTest.AndroidRemoveDialog.class)
public class ScreenTest {
    /**
     * Android's removeDialog dismisses a showing dialog; Robolectric's only forgets it.
     */
    @Implements(Activity.class)
    public static class AndroidRemoveDialog extends ShadowActivity {
        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Looks the dialog up before the superclass forgets the id, since after that it can no
            // longer be found.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    private final Class<? extends Activity> screen;
    private final Consumer<Playlist> setPlaylist;
    private final String file;
    private final List<String> titles;
    private final String[] files;
    private final String firstLine;

    public ScreenTest(Class<? extends Activity> screen, Consumer<Playlist> setPlaylist, String file,
                      int titles, int files, String firstLine) {
        this.screen = screen;
        this.setPlaylist = setPlaylist;
        this.file = file;
        // The title and path arrays are passed as resource ids and turned into values here, so
        // each row can name them as constants.
        this.titles = Arrays.asList(Host.app().getResources().getStringArray(titles));
        this.files = Host.app().getResources().getStringArray(files);
        this.firstLine = firstLine;
    }

    /**
     * The parameter named "{2}" is the playlist file name, so each run is labelled by its file.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> rows() {
        Consumer<Playlist> set05 = Audio216005_PlaylistManager::setCachedPlaylist;
        Consumer<Playlist> set43 = Audio216043_PlaylistManager::setCurrentPlaylist;
        return List.of(
                new Object[]{Audio216005.class, set05, Audio216005.PLAYLIST_FILE,
                        R.array.audio216005_titles, R.array.audio216005_files, "audio216005#1"},
                new Object[]{Audio216043.class, set43, Audio216043.PLAYLIST_FILE,
                        R.array.audio216043_titles, R.array.audio216043_files, "Kendang 1"});
    }

    @Before
    public void resetPlaylist() {
        // The playlist is held in static state, so without clearing it one test's playlist would
        // leak into the next test or screen.
        setPlaylist.accept(null);
    }

    @Test
    public void firstStartSavesThePlaylistAndASecondStartLoadsIt() {
        ActivityController<? extends Activity> first = start();
        assertEquals(titles, shown(first.get()));
        assertTrue(new File(Host.app().getFilesDir(), file).exists());
        first.destroy();
        // Clearing the playlist again forces the second start to load the saved file instead of
        // reusing the cached list.
        setPlaylist.accept(null);

        // Built without start() so that exactly one started service can be run, followed by a
        // check that no further one was queued.
        ActivityController<? extends Activity> second = Robolectric.buildActivity(screen).setup();
        Host.run(Host.nextStartedService());
        assertNull("expanded again", Host.nextStartedService());
        assertEquals(titles, shown(second.get()));
    }

    @Test
    public void tappingATrackShowsItsInfoOrAToastWhenItCantBeRead() {
        DataSource readable = DataSource.toDataSource(files[0]);
        // Only files[0] gets tags, and no comment is set, which is why the expected text has an
        // empty "Comment: " line.
        ShadowMediaMetadataRetriever.addMetadata(readable, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tati");
        ShadowMediaMetadataRetriever.addMetadata(readable, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kembang");
        ShadowMediaMetadataRetriever.addMetadata(readable, MediaMetadataRetriever.METADATA_KEY_GENRE, "Sunda");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]),
                new IllegalArgumentException("unreadable"));
        RecyclerView list = list(start().get());

        list.getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits for a dialog other than the progress dialog to appear, since the info is produced
        // off the main thread.
        Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // This holds only if the progress dialog has been dismissed, and the removeDialog shadow
        // above is what dismisses a dialog removed by id.
        assertFalse(progress.isShowing());
        assertEquals(firstLine + "\nArtist: Tati\nAlbum: Kembang\nGenre: Sunda\nComment: \nPath: " + files[0],
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());

        list.getChildAt(1).performClick();
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // On the unreadable path no info dialog opens, so the latest dialog is still the progress
        // dialog, and it must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenDropsTheListsAdapter() {
        ActivityController<? extends Activity> controller = start();
        RecyclerView list = list(controller.get());
        controller.destroy();
        assertNull(list.getAdapter());
    }

    private ActivityController<? extends Activity> start() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // Runs every service the start queued, so the playlist is in place before any assertion.
        Host.runStartedServices();
        return controller;
    }

    static RecyclerView list(Activity activity) {
        // The cast fails if the screen's first content view is not a DetachingRecyclerView, so
        // every test also checks the list's type.
        return (DetachingRecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> shown(Activity activity) {
        RecyclerView list = list(activity);
        List<String> shown = new ArrayList<>();
        // Reads only the child views that were laid out, so the result matches the titles only
        // when every row is attached.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return shown;
    }
}
