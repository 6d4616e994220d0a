/*
 * Robolectric tests of the Audioplayer screen: opening it expands or loads its playlist, the track
 * list picks its column count, a tap downloads and plays a track, and a long press shows a track's
 * details. setUp gives each test a fresh local broadcast manager, runs AsyncTask work inline,
 * resets the player's cache entry, binds AudioCacheService to an instance built here and gives
 * every media source a duration. The screen only starts services, and open and the Host calls run
 * them, so each test decides when the playlist, download and audio services do their work. Tracks
 * come from a TestServer on port 8765, the port in the playlist's URLs, and a path the test
 * doesn't serve fails to download.
 */
package com.dorsatro.qasidah.nasidaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Body of every served track; a download is right when the track's file holds exactly these
     * bytes.
     */
    static final byte[] AUDIO = "ID3 track audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // With no actions its filter matches nothing the app sends; what counts is that it
        // replaces the LocalBroadcastManager singleton, so screens from an earlier test get none
        // of this test's broadcasts.
        Broadcasts.listen();
        // The background part of every AsyncTask then runs at once on the calling thread, while
        // its results still reach the screen through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Null for the player's cache file in AudioCacheService's static map, so each test starts
        // from the same cache state whatever an earlier test stored.
        AudioCacheService.putCacheMap(Audioplayer.CACHE_FILE, null);
        // Robolectric doesn't create bound services on its own: bindService for this component now
        // hands back the binder of this instance.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Each data source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play the downloaded files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the screen and runs the services it starts, as the host would. */
    private static Audioplayer open() throws Exception {
        Audioplayer player = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // Runs the playlist work the screen started, so its list is filled before a test looks at
        // it.
        Host.runStartedServices();
        // Lets main-thread work queued for the next 100 ms run, so the screen has handled what the
        // services sent back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return player;
    }

    private static RecyclerView tracks(Audioplayer player) {
        return player.findViewById(R.id.tracks);
    }

    private static View track(Audioplayer player, int index) {
        // Null, and so a NullPointerException, if that position isn't laid out.
        return tracks(player).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Reads the laid-out children, not the adapter, so it checks the titles the screen actually
     * shows.
     */
    private static List<String> shownTitles(Audioplayer player) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks(player).getChildCount(); i++) {
            titles.add(((TextView) tracks(player).getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Polls up to 500 times 20 ms apart, about 10 seconds, idling the main looper each time so
     * results posted from other threads are delivered; the final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * ProgressDialog extends AlertDialog, so it must be excluded to tell the info dialog from the
     * one shown while fetching; null while that or nothing is showing.
     */
    private static String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean info = dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        return info ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void openingExpandsThePlaylistOnceThenLoadsTheSavedFile() throws Exception {
        // First open: no saved playlist file yet, so the screen expands the playlist from
        // resources and saves it, leaving status SAVED.
        Audioplayer player = open();
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(player));
        assertEquals(PlaylistManagerTest.TITLES, shownTitles(player));
        // Portrait: one column.
        assertEquals(1, ((GridLayoutManager) tracks(player).getLayoutManager()).getSpanCount());

        // Second open finds the saved file and loads it, so the status is FRESH and the same
        // titles show.
        player = open();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(player));
        assertEquals(PlaylistManagerTest.TITLES, shownTitles(player));

        // A third screen, whose load intent is taken from the queue before any service runs it.
        Robolectric.buildActivity(Audioplayer.class).setup();
        Intent load = Host.nextStartedService();
        PlaylistManager manager = Robolectric.buildIntentService(PlaylistManager.class, load).create().get();
        // The cancel reaches onStartCommand before the load is handled, so the load is cancelled
        // and the screen reports it with a toast.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 2);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_load_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheColumnCountFollowsThePortraitColumnWidth() throws Exception {
        // 470 pixels wide, 320 in portrait: two columns of 235 come closest to one of 320.
        RecyclerView tracks = tracks(open());
        assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());

        // Detached and attached again, it keeps two columns.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        // The list is a DetachingRecyclerView, which drops its adapter when detached, so removing
        // and adding it again runs that path.
        parent.removeView(tracks);
        parent.addView(tracks);
        assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATrackDownloadsItOnceAndPlaysItsFile() throws Exception {
        try (TestServer server = new TestServer(8765).serve("/audio/track2.mp3", "audio/mpeg", AUDIO)
                .serve("/audio/track3.mp3", "audio/mpeg", AUDIO)) {
            Audioplayer player = open();
            // Tapping the second track starts a download and then AudioService; running them
            // returns the AudioService.
            track(player, 1).performClick();
            AudioService audio = Host.runStartedServices(AudioService.class);
            String path = PlaylistManager.getCurrentPlaylist().tracks.get(1).path;
            assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
            assertEquals(DataSource.toDataSource(path), shadowOf(audio.mediaPlayer).getDataSource());
            assertTrue(audio.mediaPlayer.isPlaying());

            // A second tap on a track already downloaded starts AudioService alone, with no
            // download.
            track(player, 1).performClick();
            assertEquals(AudioService.class.getName(), Host.nextStartedService().getComponent().getClassName());
            assertNull(Host.nextStartedService());

            // track1.mp3 isn't served: its download fails, and the playing track goes on.
            track(player, 0).performClick();
            // The progress view shows from the tap until the download ends.
            assertEquals(View.VISIBLE, player.findViewById(R.id.progress).getVisibility());
            // Null because the failed download starts no AudioService.
            assertNull(Host.runStartedServices(AudioService.class));
            assertEquals(View.GONE, player.findViewById(R.id.progress).getVisibility());
            assertEquals(app.getString(R.string.unable_to_download_track), ShadowToast.getTextOfLatestToast());
            assertTrue(audio.mediaPlayer.isPlaying());

            track(player, 2).performClick();
            audio = Host.runStartedServices(AudioService.class);
            path = PlaylistManager.getCurrentPlaylist().tracks.get(2).path;
            assertEquals(DataSource.toDataSource(path), shadowOf(audio.mediaPlayer).getDataSource());

            // Clears the earlier toast, so the check below can only pass on a new one.
            ShadowToast.reset();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the tap itself shows the toast, before any service is run.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            track(player, 0).performClick();
            assertEquals(app.getString(R.string.unable_to_download_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void longPressingATrackShowsItsInfo() throws Exception {
        try (TestServer server = new TestServer(8765).serve("/audio/track1.mp3", "audio/mpeg", AUDIO)) {
            Audioplayer player = open();
            // The shadow retriever keys metadata by data source, here the file in the cache folder
            // that the screen fetches track info into.
            DataSource fetched = DataSource.toDataSource(
                    player.getCacheDir() + "/" + Audioplayer.TRACK_INFO_FILE);
            ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
            ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
            ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");

            // A long press shows a progress dialog while the track's file is fetched and read.
            track(player, 0).performLongClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // The info reaches the screen through the main looper, so it is polled for.
            waitFor(() -> shownTrackInfo() != null);
            assertEquals("Track one\nAn artist\nAn album\nA genre\nhttp://localhost:8765/audio/track1.mp3",
                    shownTrackInfo());

            // track3.mp3 isn't served in this test, so fetching its info fails with a toast.
            track(player, 2).performLongClick();
            waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));

            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Offline, no fetch is tried: the dialog shows at once with just the title and URL, so
            // no wait is needed.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            track(player, 1).performLongClick();
            assertEquals("Track two\nhttp://localhost:8765/audio/track2.mp3", shownTrackInfo());
        }
    }
}
