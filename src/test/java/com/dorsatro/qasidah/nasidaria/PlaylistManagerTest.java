/*
 * Tests PlaylistManager and three other playlist services built the same way, each an
 * IntentService that takes actions under its own prefix and answers with local broadcasts. EXPAND
 * builds tracks from four resource arrays, LOAD reads a saved file, and both set the service's
 * current playlist, which AudioService.playlist shares. PlaylistManager also keeps a status in
 * shared preferences, read back through readStatus and its helpers. Cancels go to onStartCommand
 * ahead of onHandleIntent, as the host delivers them.
 */
package com.dorsatro.qasidah.nasidaria;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix across all four services.
     */
    static final String EXTRA = "com.dorsatro.qasidah.nasidaria.PlaylistManager.extra.";
    /**
     * PlaylistManager's actions are this prefix plus action., its broadcasts this prefix plus
     * broadcast.
     */
    static final String PREFIX = "com.dorsatro.qasidah.nasidaria.Audioplayer_1582527510_81e5116d22.PlaylistManager.";
    /**
     * Titles from audioplayer_titles, also what AudioplayerTest expects on screen.
     */
    static final List<String> TITLES = asList("Track one", "Track two", "Track three");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * With SAVE_AFTER_EXPANDING the service saves the result under FILENAME, so EXPAND sends
     * PLAYLIST_EXPANDED then PLAYLIST_SAVED.
     */
    static Intent expandIntent(String action, String filename) {
        return new Intent(action)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static void handle(Class<? extends IntentService> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    private static Broadcasts listen(String prefix) throws Exception {
        String broadcast = prefix + "broadcast.";
        return Broadcasts.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    /** EXPAND with SAVE_AFTER_EXPANDING, then LOAD of the saved file, through one playlist service. */
    private void expandSaveAndLoad(Class<? extends IntentService> service, String prefix,
                                   Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
        // An empty playlist with id sample; the LOAD below reports PLAYLIST_ID sample, read back
        // from the file EXPAND saved.
        setCurrent.accept(new Playlist("sample", "Sample"));
        Broadcasts broadcasts = listen(prefix);
        handle(service, expandIntent(prefix + "action.EXPAND", "sample.playlist"));
        assertEquals(asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
                broadcasts.actions());
        Playlist expanded = current.get();
        assertEquals(TITLES, titles(expanded));
        assertEquals("http://localhost:8765/audio/track2.mp3", expanded.tracks.get(1).url);
        // The same object, so AudioService plays the service's current playlist.
        assertSame(expanded, AudioService.playlist);

        broadcasts = listen(prefix);
        handle(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "sample.playlist"));
        assertEquals("sample", broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // LOAD builds a new object from the file rather than keeping the expanded one.
        assertNotSame(expanded, current.get());
        assertEquals(TITLES, titles(current.get()));
        assertSame(current.get(), AudioService.playlist);
    }

    @Test
    public void expandSavesAndTheNextLoadReadsTheSameTracks() throws Exception {
        expandSaveAndLoad(PlaylistManager.class, PREFIX, PlaylistManager::setCurrentPlaylist,
                PlaylistManager::getCurrentPlaylist);
        // A successful LOAD leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        Broadcasts broadcasts = listen(PREFIX);
        // No such file: PLAYLIST_NOT_LOADED with status NOT_FOUND.
        handle(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals("NOT_FOUND", broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(PlaylistManager.EXTRA_STATUS));

        Playlist playlist = new Playlist("old", "Old");
        new Playlist.PlaylistLoader(playlist).save(app, "old.playlist");
        // Makes the file older than the 1 ms maximum age given below, so LOAD reports STALE.
        Thread.sleep(20);
        broadcasts = listen(PREFIX);
        handle(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "old.playlist")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(PlaylistManager.EXTRA_STATUS));

        broadcasts = listen(PREFIX);
        // An empty filename is an error, not NOT_FOUND, and that status is stored as well.
        handle(PlaylistManager.class, PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", broadcasts.last(PlaylistManager.BROADCAST_ERROR)
                .getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsLaterWork() throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("One", "http://localhost:8765/one.mp3", "", "audio"));
        PlaylistManager.setCurrentPlaylist(playlist);
        Broadcasts broadcasts = listen(PREFIX);
        // SAVE writes the current playlist under FILENAME in the app's files folder and sends only
        // PLAYLIST_SAVED.
        handle(PlaylistManager.class, new Intent(PlaylistManager.ACTION_SAVE).putExtra(EXTRA + "FILENAME", "saved.playlist"));
        assertEquals(asList(PlaylistManager.BROADCAST_PLAYLIST_SAVED), broadcasts.actions());
        assertTrue(app.getFileStreamPath("saved.playlist").exists());

        broadcasts = listen(PREFIX);
        PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // A CANCEL through onStartCommand before the LOAD is handled stops it with
        // CANCELLED_LOADING.
        service.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 1);
        service.onHandleIntent(PlaylistManager.createLoadIntent(app, "saved.playlist"));
        assertEquals("CANCELLED_LOADING", broadcasts.last(PlaylistManager.BROADCAST_ERROR)
                .getStringExtra(PlaylistManager.EXTRA_STATUS));
        // The same cancel still holds for a later EXPAND on this instance, which sends the second
        // ERROR broadcast.
        service.onHandleIntent(expandIntent(PlaylistManager.ACTION_EXPAND, ""));
        assertEquals("CANCELLED_EXPANDING", broadcasts.all(PlaylistManager.BROADCAST_ERROR).get(1)
                .getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void theStatusHelpersFollowTheStoredStatus() {
        // Worked through: LOADING makes only isLoading true, EXPANDING makes all three true,
        // SAVING makes only isSavingOrExpanding true.
        for (PlaylistStatus status : asList(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING)) {
            // commit writes synchronously, so readStatus sees the value at once.
            app.getSharedPreferences(PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE).edit()
                    .putString(PlaylistManager.PREF_STATUS, status.name()).commit();
            assertEquals(status, PlaylistManager.readStatus(app));
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app));
            assertEquals(status != PlaylistStatus.SAVING, PlaylistManager.isLoading(app));
            assertEquals(status != PlaylistStatus.LOADING, PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void theFirstOtherServiceLoadsAndExpands() throws Exception {
        // This service's prefix is spelled out; the next two tests read theirs from
        // getActionPrefix.
        expandSaveAndLoad(Audioplayer_1582526425_d3967925d2_PlaylistManager.class,
                "com.dorsatro.qasidah.nasidaria.Audioplayer_1582526425_d3967925d2.PlaylistManager.",
                Audioplayer_1582526425_d3967925d2_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582526425_d3967925d2_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void theSecondOtherServiceLoadsAndExpands() throws Exception {
        expandSaveAndLoad(Audioplayer_1582528406_bc3fe82063_PlaylistManager.class,
                Audioplayer_1582528406_bc3fe82063_PlaylistManager.getActionPrefix(),
                Audioplayer_1582528406_bc3fe82063_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582528406_bc3fe82063_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void theThirdOtherServiceLoadsAndExpands() throws Exception {
        expandSaveAndLoad(Audioplayer_1582528998_38a7788109_PlaylistManager.class,
                Audioplayer_1582528998_38a7788109_PlaylistManager.getActionPrefix(),
                Audioplayer_1582528998_38a7788109_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582528998_38a7788109_PlaylistManager::getCurrentPlaylist);
    }
}
