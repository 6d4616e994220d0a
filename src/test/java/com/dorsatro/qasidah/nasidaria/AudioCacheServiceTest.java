/*
 * Drives AudioCacheService under Robolectric through downloads from a local TestServer,
 * notifications and cancelling, saving, loading and merging cache files, and AudioCacheMap's
 * eviction. AsyncTasks run inline. Started-service intents are taken with Host.nextStartedService
 * and run with Host.run or Host.runStartedServices, so queued work happens only where a test calls
 * for it. Broadcasts collects the service's replies by action, and each test asserts on them only
 * after running the queued work.
 */
package com.dorsatro.qasidah.nasidaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's action, broadcast and extra names; each test appends a name such
     * as DOWNLOAD, DELETED or TO_PATH.
     */
    static final String ACTION = "com.dorsatro.qasidah.nasidaria.AudioCache.action.";
    static final String BROADCAST = "com.dorsatro.qasidah.nasidaria.AudioCache.broadcast.";
    static final String EXTRA = "com.dorsatro.qasidah.nasidaria.extra.";
    /**
     * The body the server sends, compared byte for byte with the cached file.
     */
    static final byte[] AUDIO = "ID3 cached audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Executed AsyncTasks run on the calling thread at once, so their work is done before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The receivers are registered before the service is created, so no broadcast from it is
        // missed.
        broadcasts = Broadcasts.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        // Only onCreate runs here; each test calls onStartCommand or the service's methods itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent intent(String action) {
        return new Intent(ACTION + action);
    }

    private static Intent download(String url) {
        return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void downloadCachesTheFileAndTellsOfItOnce() throws Exception {
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", AUDIO)) {
            String url = server.url("/song.mp3");
            // FLAG_IMMUTABLE is required for a PendingIntent on recent Android versions; its
            // action, autoplay, is checked below as the first broadcast the app sent.
            PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
                    PendingIntent.FLAG_IMMUTABLE);
            service.onStartCommand(download(url).putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
            // The service is in the foreground as soon as the download is requested, before any
            // byte is fetched.
            assertNotNull(shadowOf(service).getLastForegroundNotification());

            // The download itself happens only when the queued request is run here.
            Host.run(Host.nextStartedService());
            String path = broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
            // The cached file sits directly in the service's cache directory.
            assertEquals(new File(service.getCacheDirectory(), new File(path).getName()).getPath(), path);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isItemCached(url));
            assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(url).state);
            assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
            assertTrue(shadowOf(service).isForegroundStopped());
            assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

            // A second request for the same URL sends ALREADY_IN_CACHE with the same path and
            // leaves the service out of the foreground.
            service.onStartCommand(download(url), 0, 2);
            assertEquals(path, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(shadowOf(service).isForegroundStopped());

            // DELETE removes both the file and the entry, so isItemCached turns false.
            service.onStartCommand(intent("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 3);
            assertEquals(path, broadcasts.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
            assertFalse(new File(path).exists());
            assertFalse(service.isItemCached(url));

            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the device counts as offline: downloadFile returns false,
            // records no item and does not go to the foreground.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertFalse(service.downloadFile(server.url("/other.mp3")));
            assertFalse(service.hasItem(server.url("/other.mp3")));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void progressUpdatesTheNotificationAndCancelEndsTheItemCancelled() throws Exception {
        // The server sends a 6 MiB body and holds it at 3 MiB until resume is counted down, so the
        // transfer is still under way while the test checks progress and cancels.
        byte[] large = new byte[6 * 1024 * 1024];
        try (TestServer server = new TestServer().serve("/large.mp3", "audio/mpeg", large, 3 * 1024 * 1024)) {
            String url = server.url("/large.mp3");
            assertTrue(service.downloadFile(url));
            Intent request = Host.nextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
            // onHandleIntent runs on a thread of its own, so this thread can poll the notification
            // and cancel mid-transfer.
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            int progress = 0;
            // Polls every 50 ms, at most 200 times (about 10 s), until the notification shows
            // nonzero progress.
            for (int i = 0; i < 200 && progress == 0; i++) {
                Thread.sleep(50);
                Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                progress = shown == null ? 0 : shown.extras.getInt(Notification.EXTRA_PROGRESS);
                Host.nextStartedService();
            }
            // At least 2 MiB has been reported by the time the server pauses at 3 MiB, and the
            // item is still DOWNLOADING.
            assertTrue(progress >= 2 * 1024 * 1024);
            assertEquals(CacheItem.CacheItemState.DOWNLOADING, service.getCacheItem(url).state);

            service.cancelDownload(url);
            // The intent cancelDownload sends is delivered to the downloader by hand; then the
            // server resumes so the blocked read returns, and join waits up to 10 s for the worker
            // to end.
            downloader.onStartCommand(Host.nextStartedService(), 0, 2);
            server.resume.countDown();
            worker.join(10000);
            Host.nextStartedService();
            assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(url).state);
        }
    }

    @Test
    public void theCacheFileIsSavedAndReadBackInANewService() throws Exception {
        // Port 1 serves nothing; the queued request taken next is never run, and the size, state
        // and flag are set by hand.
        String key = "http://127.0.0.1:1/saved.mp3";
        assertTrue(service.downloadFile(key));
        Host.nextStartedService();
        service.setItemSizeAndState(key, 42, CacheItem.CacheItemState.DOWNLOADED);
        service.setItemFlag(key, true);
        String path = service.getItemPath(key);
        service.onStartCommand(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 1);
        Host.runStartedServices();
        assertEquals("saved.cache", broadcasts.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the map kept for saved.cache makes the second service read it back from the
        // file.
        AudioCacheService.putCacheMap("saved.cache", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCacheFile("saved.cache");
        Host.runStartedServices();
        assertEquals("saved.cache", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(path, second.getItemStoragePath(key));
        assertEquals(42, second.getCacheItem(key).size);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, second.getCacheItem(key).state);

        // A cache file that does not exist ends in an ERROR broadcast.
        second.onStartCommand(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 1);
        Host.runStartedServices();
        assertNotNull(broadcasts.last(BROADCAST + "ERROR"));
    }

    @Test
    public void anotherCacheFileIsMergedInOnceAndDeleted() throws Exception {
        service.setItemFlag("http://127.0.0.1:1/before.mp3", true);
        service.switchCacheFile("current.cache");
        Host.runStartedServices();
        service.setItemFlag("http://127.0.0.1:1/current.mp3", true);
        // A separate map of capacity 10 with no removal listener, saved as other.cache in internal
        // storage.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.changeCachedFlag("http://127.0.0.1:1/other.mp3", true);
        other.save(app, "other.cache");

        // Merging keeps the entry made before the switch to current.cache and the one made after
        // it, then deletes other.cache; a second call queues no work.
        service.loadCacheIfNeeded("other.cache");
        Host.runStartedServices();
        assertTrue(service.isItemCached("http://127.0.0.1:1/other.mp3"));
        assertTrue(service.isItemCached("http://127.0.0.1:1/current.mp3"));
        assertTrue(service.isItemCached("http://127.0.0.1:1/before.mp3"));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        service.loadCacheIfNeeded("other.cache");
        assertNull(Host.nextStartedService());
    }

    @Test
    public void aDownloadForTheFileSwitchedFromIsRecordedThere() throws Exception {
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", AUDIO)) {
            String url = server.url("/song.mp3");
            service.switchCacheFile("first.cache");
            Host.runStartedServices();
            assertTrue(service.downloadFile(url));
            Intent request = Host.nextStartedService();
            // The switch happens after the download was queued and before it runs, so the result
            // is written to first.cache on disk and not to the current map.
            service.switchCacheFile("second.cache");
            Host.run(request);
            Host.runStartedServices();

            String path = broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
            AudioCacheMap first = AudioCacheMap.load(app, "first.cache");
            assertEquals(path, first.getKeyStoragePath(url));
            assertEquals(CacheItem.CacheItemState.DOWNLOADED, first.getItemState(url));
            assertFalse(service.hasItem(url));
        }
    }

    @Test
    public void pastItsCapacityTheMapDropsItsOldestEntryAndItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Capacity 2; the listener records each dropped key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + deleted));
        File oldest = new File(app.getCacheDir(), "oldest.mp3");
        Files.write(oldest.toPath(), AUDIO);
        map.setQueuedPath("a", oldest.getPath());
        map.setItemState("b", CacheItem.CacheItemState.QUEUED);
        // Adding c makes three entries, one past capacity 2, so a, the oldest, is dropped and its
        // file deleted: the listener gets "a true" and b and c remain.
        map.setItemState("c", CacheItem.CacheItemState.QUEUED);
        assertEquals(java.util.Arrays.asList("a true"), removed);
        assertFalse(oldest.exists());
        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
    }
}
