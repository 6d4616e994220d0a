/*
 * Tests FileDownloader, an IntentService that fetches a URL to a file path or a folder and reports
 * each step as a local broadcast, plus the Downloader.start call that reports to a listener
 * instead. Action, extra and broadcast names are spelled out as the strings the service reads and
 * sends, under the EXTRA and BROADCAST prefixes. Each test serves bytes from a TestServer, records
 * the five broadcast actions with a fresh Broadcasts, runs one intent and checks the broadcasts'
 * order and extras and the file left on disk.
 */
package com.dorsatro.qasidah.nasidaria;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EXTRA = "com.dorsatro.qasidah.nasidaria.extra.";
    static final String BROADCAST = "com.dorsatro.qasidah.nasidaria.FileDownloader.broadcast.";
    static final String DOWNLOADING = BROADCAST + "DOWNLOADING";
    static final String PROGRESS = BROADCAST + "PROGRESS";
    static final String DOWNLOADED = BROADCAST + "DOWNLOADED";
    static final String ERROR = BROADCAST + "ERROR";
    static final String CANCELLED = BROADCAST + "CANCELLED";
    static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A request as the app sends it: the Accept header to send, and content types whose answers
     * are refused, here HTML.
     */
    private static Intent download(String fromUri, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
        return intent;
    }

    private static Broadcasts listen() throws Exception {
        return Broadcasts.listen(DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED);
    }

    /**
     * A new service instance per intent, run on the test thread, so all its broadcasts are sent
     * before this returns.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
    }

    @Test
    public void downloadsToAFileAndToAFolder() throws Exception {
        try (TestServer server = new TestServer().serve("/a/song.mp3", "audio/mpeg", AUDIO)) {
            File file = new File(app.getFilesDir(), "named.mp3");
            Broadcasts broadcasts = listen();
            handle(download(server.url("/a/song.mp3"), file.getPath()));
            // Exactly one PROGRESS for this 20-byte body, and its TOTAL_BYTES is 20.
            assertEquals(asList(DOWNLOADING, PROGRESS, DOWNLOADED), broadcasts.actions());
            assertEquals(file.getPath(), broadcasts.last(DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(AUDIO.length, broadcasts.last(PROGRESS).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals("audio/*", server.lastAccept);

            File guessed = new File(app.getCacheDir(), "song.mp3");
            broadcasts = listen();
            // A folder as TO_PATH: the file is named after the URL's last segment, song.mp3.
            handle(download(server.url("/a/song.mp3"), app.getCacheDir().getPath()));
            assertEquals(guessed.getPath(), broadcasts.last(DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
            assertArrayEquals(AUDIO, Files.readAllBytes(guessed.toPath()));
        }
    }

    @Test
    public void refusedAnswersAndMissingExtrasBroadcastErrorAndKeepNoFile() throws Exception {
        // The charset parameter doesn't hide the type: text/html; charset=utf-8 still matches the
        // refused text/html.
        try (TestServer server = new TestServer().serve("/page.mp3", "text/html; charset=utf-8", AUDIO)) {
            // Both a refused type and an unserved path end in ERROR right after DOWNLOADING, with
            // no file left behind.
            for (String path : asList("/page.mp3", "/missing.mp3")) {
                File file = new File(app.getFilesDir(), "refused.mp3");
                Broadcasts broadcasts = listen();
                handle(download(server.url(path), file.getPath()));
                assertEquals(asList(DOWNLOADING, ERROR), broadcasts.actions());
                assertNotNull(broadcasts.last(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
                assertFalse(file.exists());
            }
            Broadcasts broadcasts = listen();
            // Without TO_PATH the service reports invalid parameters.
            handle(download(server.url("/page.mp3"), null));
            assertEquals(app.getString(R.string.error_invalid_parameters),
                    broadcasts.last(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", AUDIO)) {
            File file = new File(app.getFilesDir(), "kept.mp3");
            Files.write(file.toPath(), "old".getBytes());
            Broadcasts broadcasts = listen();
            // OVERWRITE false with the file present: only DOWNLOADED is sent, no DOWNLOADING, and
            // the old bytes stay.
            handle(download(server.url("/song.mp3"), file.getPath()).putExtra(EXTRA + "OVERWRITE", false));
            assertEquals(asList(DOWNLOADED), broadcasts.actions());
            assertArrayEquals("old".getBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void cancelForTheRunningUriStopsTheDownload() throws Exception {
        byte[] large = new byte[6 * 1024 * 1024];
        // A 6 MiB body that the server holds after its first 3 MiB, counting down paused and
        // waiting for resume, so the cancel lands mid-transfer.
        try (TestServer server = new TestServer().serve("/large.mp3", "audio/mpeg", large, 3 * 1024 * 1024)) {
            String uri = server.url("/large.mp3");
            File file = new File(app.getFilesDir(), "large.mp3");
            Broadcasts broadcasts = listen();
            Intent intent = download(uri, file.getPath());
            FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
            // onHandleIntent blocks on the held body, so it runs on its own thread while the test
            // plays the host delivering the cancel to onStartCommand.
            Thread worker = new Thread(() -> service.onHandleIntent(intent));
            worker.start();
            assertTrue(server.paused.await(10, TimeUnit.SECONDS));

            Intent cancel = new Intent("com.dorsatro.qasidah.nasidaria.FileDownloader.action.CANCEL");
            cancel.putExtra(EXTRA + "FROM_URI", uri);
            service.onStartCommand(cancel, 0, 2);
            server.resume.countDown();
            // Bounded wait; the assertions below fail if the worker is still stuck.
            worker.join(10000);

            assertEquals(uri, broadcasts.last(CANCELLED).getStringExtra(EXTRA + "FROM_URI"));
            assertNull(broadcasts.last(DOWNLOADED));
            assertFalse(file.exists());

            // The host queues the cancel for onHandleIntent too: it downloads nothing there.
            handle(cancel);
            assertNull(broadcasts.last(ERROR));
        }
    }

    @Test
    public void theResultListenerHearsTheOutcome() throws Exception {
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", AUDIO)) {
            final DownloadResult[] result = new DownloadResult[2];
            final int[] code = new int[1];
            // Index 0 is the served file and index 1 an unserved path; the arrays carry results
            // out of the listener.
            for (final String path : asList("/song.mp3", "/missing.mp3")) {
                final CountDownLatch done = new CountDownLatch(1);
                final int index = path.equals("/song.mp3") ? 0 : 1;
                File file = new File(app.getCacheDir(), "result" + index);
                // start returns before the outcome, and the listener is called later, so each
                // round waits on its own latch.
                Downloader.start(server.url(path), file, "audio/*", null, new Downloader.DownloadListener() {
                    @Override
                    public void onResult(DownloadResult downloadResult) {
                        result[index] = downloadResult;
                        done.countDown();
                    }

                    @Override
                    public void onStatus(String message, int statusCode) {
                        code[0] = statusCode;
                    }
                });
                assertTrue(done.await(10, TimeUnit.SECONDS));
            }
            assertTrue(result[0].success);
            assertArrayEquals(AUDIO, Files.readAllBytes(result[0].file.toPath()));
            assertFalse(result[1].success);
            // code keeps only the last status reported, the one for the unserved path.
            assertEquals(Downloader.STATUS_REFUSED, code[0]);
        }
    }
}
