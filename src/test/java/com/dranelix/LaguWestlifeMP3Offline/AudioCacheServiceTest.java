/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. setUp creates the
 * service, takes it from its binder, builds a Host that records the listed broadcast actions, and
 * serves three paths. Each test drives the service through action intents or direct bound calls,
 * then runs the worker services it started (FileDownloader, AudioCacheUpdater, AudioCacheSaver,
 * AudioCacheLoader) through the Host. It then checks the broadcasts, files, preferences and cache
 * entries that result. tearDown stops the server, destroys the service and clears the static
 * "other" cache map so no state leaks between tests.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name the service uses; FROM_URI and
     * TO_PATH are the extras naming a download's source and its cached file.
     */
    static final String P = "com.dranelix.LaguWestlifeMP3Offline.";
    static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH";
    /**
     * 20000 zero bytes served as the song; the same length is expected as the progress maximum and
     * the same content in the cached file.
     */
    static final byte[] SONG = new byte[20000];
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs inline on the calling thread, so each service call has finished its
        // background part before the next assertion runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Tests call the service directly, as a client bound in the same process would.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Only these actions are recorded; the FileDownloader PROGRESS action is included so the
        // watcher in the download test sees progress broadcasts.
        host = new Host(AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR, P + "FileDownloader.broadcast.PROGRESS");
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/music/song.mp3", 200, "audio/mpeg", SONG);
        serve("/page.html", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        server.start();
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 sends no body, used for the empty 404; otherwise the declared length
            // is the body's, so the song is announced as 20000 bytes.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
        // switchCache("other", …) registers a static map that would otherwise survive into later
        // tests.
        AudioCacheService.putCacheMap("other", null);
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    /**
     * Builds a broadcast as a worker sends it, with the default category added.
     */
    private static Intent broadcast(String name) {
        return new Intent(P + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Test
    public void startMakesChannelAndRegistersRelays() {
        // START must create the "audio_cache" channel and register the receivers that relay worker
        // broadcasts under the service's own actions.
        service.onStartCommand(action("START"), 0, 1);
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        // Queues "u" before the relayed broadcasts that name it.
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        host.send(broadcast("FileDownloader.broadcast.DOWNLOADING").putExtra(FROM_URI, "u"));
        assertEquals("u", host.last(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(FROM_URI));
        // The updater's SAVED, keyed by KEY and PATH, comes back as DOWNLOADED with the path in
        // TO_PATH.
        host.send(broadcast("AudioCacheUpdater.broadcast.SAVED").putExtra(P + "extra.KEY", "u").putExtra(P + "extra.PATH", "/p"));
        assertEquals("/p", host.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(TO_PATH));
        host.send(broadcast("AudioCacheSaver.broadcast.SAVED").putExtra(AudioCacheService.EXTRA_FILENAME, ""));
        assertNotNull(host.last(AudioCacheService.BROADCAST_SAVED));
        // A missing file with MERGE_AND_DELETE set must end in the preference "notfound_old";
        // Host.idle lets the pending work run first.
        host.send(broadcast("AudioCacheLoader.broadcast.FILE_NOT_FOUND").putExtra(AudioCacheService.EXTRA_FILENAME, "old")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        Host.idle();
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void downloadFetchesIntoCacheAndReportsDownloaded() throws Exception {
        String uri = url("/music/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Notification[] progress = new Notification[1];
        // The notification is captured while a PROGRESS broadcast is being delivered, because by
        // the end of the test no download notification remains.
        host.watcher = intent -> {
            if (intent.getAction().endsWith("PROGRESS"))
                progress[0] = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        };
        service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        host.runStarted(FileDownloader.class);

        String path = host.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(TO_PATH);
        assertEquals(uri, host.last(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(FROM_URI));
        assertEquals(SONG.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCurrentCachePath()));
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(path, service.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI still returns true. It only broadcasts
        // ALREADY_IN_CACHE with the existing path, resets the entry to READY and starts no
        // downloader.
        assertTrue(service.startDownload(uri));
        assertEquals(path, host.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertNull(host.nextStarted(FileDownloader.class));
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadReportsErrorForHtmlOrFailedRequestAndNeedsNetwork() {
        // An HTML content type and a 404 must each leave the entry in ERROR, with an ERROR
        // broadcast and no DOWNLOADED.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            host.received.clear();
            assertTrue(service.startDownload(url(path)));
            host.runStarted(FileDownloader.class);
            assertNotNull(host.last(AudioCacheService.BROADCAST_ERROR));
            assertNull(host.last(AudioCacheService.BROADCAST_DOWNLOADED));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
        }
        // With no active network the request is refused outright: false is returned, nothing is
        // started and no entry is added.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/music/song.mp3")));
        assertNull(host.nextStarted(FileDownloader.class));
        assertFalse(service.hasItem(url("/music/song.mp3")));
    }

    @Test
    public void downloadStoppedBeforeTheEndIsCancelled() {
        String uri = url("/music/song.mp3");
        service.startDownload(uri);
        Intent download = host.nextStarted(FileDownloader.class);
        // The downloader is destroyed before its work runs, as when the host stops it
        // mid-download. The entry must end CANCELLED with the partial file removed.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.destroy();
        // The worker's part, run after the host stopped the service
        downloader.get().onHandleIntent(download);
        Host.idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(host.last(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThereByUpdater() throws Exception {
        String uri = url("/music/song.mp3");
        // The download is queued while "other" is current, and the cache is switched back before
        // the downloader runs. The finished download therefore goes through AudioCacheUpdater into
        // the "other" file, not into the current map.
        service.switchCache("other", false);
        service.startDownload(uri);
        service.switchCache("current", false);
        host.runStarted(FileDownloader.class);
        assertNull(host.last(AudioCacheService.BROADCAST_DOWNLOADED));

        AudioCacheUpdater updater = host.runStarted(AudioCacheUpdater.class);
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        String path = host.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(TO_PATH);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // Drops the registered "other" map before reading it back, so the check covers the written
        // file.
        AudioCacheService.putCacheMap("other", null);
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "other");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertFalse(service.hasItem(uri));
    }

    /**
     * Makes an entry pinned to a path under the current cache. For a deletable entry, mkdirs
     * creates the parent folders and delete leaves the path free for a plain file. Otherwise the
     * path stays a non-empty folder, which cannot be deleted as a file.
     */
    private File cachedFile(String uri, boolean deletable) throws Exception {
        File file = new File(service.getCurrentCachePath(), uri);
        file.mkdirs();
        if (deletable)
            file.delete();
        new FileOutputStream(deletable ? file : new File(file, "inside")).close();
        service.setItemPinned(uri, true);
        service.currentCache.setFilePath(uri, file.getPath());
        return file;
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        File file = cachedFile("a.mp3", true);
        service.onStartCommand(action("DELETE").putExtra(FROM_URI, "a.mp3"), 0, 1);
        Host.idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), host.last(AudioCacheService.BROADCAST_DELETED).getStringExtra(TO_PATH));
        assertFalse(service.isCached("a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("a.mp3").status);
    }

    @Test
    public void mapDropsEntriesPastItsSizeAndReportsEachDelete() throws Exception {
        File deletable = cachedFile("a.mp3", true);
        File undeletable = cachedFile("b.mp3", false);
        // With the two cached entries, this fills the map exactly to its maximum; for a maximum of
        // 100, that is 98 extra entries. The two additions at 284–285 then push out both pinned
        // entries.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize() - 2; i++)
            service.setItemPriority("more" + i, i);
        assertTrue(service.hasItem("a.mp3"));
        service.setItemPriority("one more", 0);
        service.setItemPriority("and another", 0);

        assertFalse(service.hasItem("a.mp3") || service.hasItem("b.mp3"));
        assertFalse(deletable.exists());
        assertEquals("a.mp3", host.last(AudioCacheService.BROADCAST_DELETED).getStringExtra(FROM_URI));
        // The folder behind "b.mp3" cannot be removed, so the drop is reported as an ERROR naming
        // the key, with a message containing the path.
        Intent error = host.last(AudioCacheService.BROADCAST_ERROR);
        assertEquals("b.mp3", error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(undeletable.getPath()));
    }

    @Test
    public void saveWritesCacheToNamedFile() throws Exception {
        // Gives the saved map a non-default entry whose status can be checked after reading the
        // file back.
        service.setItemStatus("a.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "saved"), 0, 1);
        AudioCacheSaver saver = host.runStarted(AudioCacheSaver.class);

        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals("saved", host.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheService.putCacheMap("saved", null);
        assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(host.app, "saved").getItem("a.mp3").status);
    }

    @Test
    public void saveOnlyIfChangedSkipsUnchangedCache() {
        // With ONLY_IF_CHANGED, an unchanged cache starts no saver; after one status change the
        // same request starts one.
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(host.nextStarted(AudioCacheSaver.class));
        service.setItemStatus("a.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNotNull(host.nextStarted(AudioCacheSaver.class));
    }

    @Test
    public void switchCacheLoadsFileAndAnswersFromIt() throws Exception {
        // The file is a JSON array with one downloaded entry, in the form AudioCacheLoader.read
        // parses.
        writeCacheFile("library", "http://h/a.mp3", "/music/a.mp3");
        service.switchCache("library", true);
        // An entry set after switching but before the loader runs must survive the load (checked
        // at 327).
        service.setItemStatus("b.mp3", CacheItem.Status.QUEUED);
        host.runStarted(AudioCacheLoader.class);

        assertEquals("library", host.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://h/a.mp3"));
        // The file name is the last segment of the stored path: "/music/a.mp3" gives "a.mp3".
        assertEquals("a.mp3", service.getFileName("http://h/a.mp3"));
        assertTrue(service.hasItem("b.mp3"));
        host.received.clear();
        // LOAD_CACHE with no file name reloads the current cache, "library".
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        host.runStarted(AudioCacheLoader.class);
        assertEquals("library", host.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        writeCacheFile("other", "http://h/o.mp3", "/music/o.mp3");
        // Loading the same non-current file twice must report LOADED each time.
        for (int i = 0; i < 2; i++) {
            host.received.clear();
            service.onStartCommand(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "other"), 0, 3 + i);
            host.runStarted(AudioCacheLoader.class);
            assertEquals("other", host.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        }
        // Loaded for a later switch, not applied to the current cache
        assertFalse(service.isCached("http://h/o.mp3"));

        host.received.clear();
        // A missing file ends in ERROR with no LOADED broadcast.
        service.switchCache("absent", true);
        host.runStarted(AudioCacheLoader.class);
        assertNotNull(host.last(AudioCacheService.BROADCAST_ERROR));
        assertNull(host.last(AudioCacheService.BROADCAST_LOADED));
    }

    private void writeCacheFile(String name, String key, String path) throws Exception {
        try (OutputStream out = host.app.openFileOutput(name, 0)) {
            out.write(("[{\"key\":\"" + key + "\",\"path\":\"" + path + "\",\"downloaded\":true,\"status\":\"DOWNLOADED\"}]").getBytes());
        }
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIntoCurrentCache() throws Exception {
        writeCacheFile("old", "http://h/old.mp3", "/music/old.mp3");
        service.setItemStatus("new.mp3", CacheItem.Status.QUEUED);
        // The same intent is reused; the second putExtra replaces the file name.
        Intent load = new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.MERGE_AND_DELETE", true);
        host.start(AudioCacheLoader.class, load.putExtra(AudioCacheService.EXTRA_FILENAME, "old"));

        assertEquals("old", host.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://h/old.mp3"));
        assertTrue(service.hasItem("new.mp3"));
        // After merging, the old file is deleted.
        assertFalse(host.app.getFileStreamPath("old").exists());

        // A missing file under MERGE_AND_DELETE records "notfound_gone" in the preferences
        // instead.
        host.start(AudioCacheLoader.class, load.putExtra(AudioCacheService.EXTRA_FILENAME, "gone"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone", false));
    }

    @Test
    public void boundServiceReadsAndSetsEntries() {
        // Each status change is broadcast with the status name and the key.
        service.setItemStatus("a.mp3", CacheItem.Status.DOWNLOADING);
        Intent change = host.last(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("DOWNLOADING", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("a.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));

        // setItemStatusAt also stores the progress, here 40, and a later priority change keeps it.
        service.setItemStatusAt("a.mp3", 40, CacheItem.Status.QUEUED);
        service.setItemPriority("a.mp3", 5);
        CacheItem item = service.getItem("a.mp3");
        assertEquals(40, item.progress);
        assertEquals(5, item.priority);
        assertEquals("QUEUED", host.last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
        // A queued entry with progress is not cached; pinning alone makes isCached true.
        assertFalse(service.isCached("a.mp3"));
        service.setItemPinned("a.mp3", true);
        assertTrue(service.isCached("a.mp3"));
        assertFalse(service.hasItem("b.mp3"));
        assertEquals("", service.getItem("b.mp3").filePath);
    }
}
