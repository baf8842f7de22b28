/*
 * Robolectric tests drive AudioCacheService through its start actions and binder methods, then run
 * each helper service it started (loader, saver, updater or file downloader) one at a time and
 * check the local broadcasts, cache files and item states that result. setUp registers a receiver
 * that collects the AudioCache broadcasts into received, starts the service with its START action
 * and takes the instance from its binder. tearDown nulls the LocalBroadcastManager singleton and
 * the static caches field, so no receiver or cache map carries over into the next test. Downloads
 * come from a local HttpServer that is created once and shared by the tests. actions() drains what
 * was received, so each assertion sees only broadcasts sent since the previous call.
 */
package com.ralvevo.umer0116;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, broadcast and extra names the service uses, e.g. P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.ralvevo.umer0116.";
    private Application app;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();
    /**
     * The downloader now running; runNext sets it before starting the job, and the server's
     * handler thread reads it to cancel /slow.mp3, hence volatile.
     */
    private static volatile FileDownloader downloader;
    private static HttpServer server;
    /**
     * Root URL of the local server with the port it was given, set once the server starts.
     */
    private static String base;

    /**
     * Serves audio files on this machine, each filled with its path's length; /slow.mp3 cancels
     * the running download half way.
     */
    private static synchronized void serve() throws Exception {
        // The server outlives a single test, so later calls reuse it; the method is synchronized
        // so two callers can't create two servers.
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path starting with /page is sent as HTML, which the downloader refuses with
            // "Unacceptable content type text/html".
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The status is 404 for /missing and 200 otherwise, and the declared length is always
            // 40000, the two 20000-byte halves written below, so a finished download is 40000
            // bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 40000);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] half = new byte[20000];
                // Every byte is the path length, so a file can be told apart by its content:
                // "/a.mp3" has 6 characters and "/other/a.mp3" has 12, the values checked on the
                // last byte of each cached file.
                Arrays.fill(half, (byte) path.length());
                out.write(half);
                out.flush();
                // For /slow the running FileDownloader gets ACTION_CANCEL after the first half, so
                // the download stops part way and must leave no file.
                if (path.startsWith("/slow")) {
                    downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 9);
                }
                out.write(half);
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reporting external storage as mounted makes checks such as StorageUtil.isAvailable
        // succeed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An executor that runs each task inline makes AsyncTask work finish on the calling thread
        // before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Each name becomes P + "AudioCache.broadcast." + name, giving the nine broadcasts this
        // receiver listens to.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter must list every category an intent carries, so without CATEGORY_DEFAULT
        // broadcasts sent with that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Builds the service with the START action and runs onCreate and one start command with id
        // 1; services it starts are only recorded until runNext runs them.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
        // onBind returns a ServiceBinder whose getService hands back this service instance for
        // direct calls.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    }

    @After
    public void tearDown() throws Exception {
        // Each pair is a class and a static field nulled by reflection: the LocalBroadcastManager
        // singleton, which drops the receiver from setUp, and AudioCacheService.caches, which
        // holds the cache maps.
        for (Object[] field : new Object[][]{{LocalBroadcastManager.class, "mInstance"}, {AudioCacheService.class, "caches"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the next started service as Android would; false when none is left. */
    private boolean runNext() {
        // Takes the next recorded startService intent off the shadow's list, so each one runs
        // once.
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return false;
        }
        // Dispatch by the component's short class name; anything not a loader, saver or updater is
        // taken to be a FileDownloader.
        String name = next.getComponent().getShortClassName();
        if (name.endsWith("AudioCacheLoader")) {
            Robolectric.buildIntentService(AudioCacheLoader.class, next).create().startCommand(0, 1);
        } else if (name.endsWith("AudioCacheSaver")) {
            Robolectric.buildIntentService(AudioCacheSaver.class, next).create().startCommand(0, 1);
        } else if (name.endsWith("AudioCacheUpdater")) {
            Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().startCommand(0, 1);
        } else {
            IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, next).create();
            // Stored before startCommand so that while the job runs the server can reach this
            // instance to cancel it.
            downloader = controller.get();
            controller.startCommand(0, 1);
        }
        // Idling the main looper delivers broadcasts and main-thread callbacks posted by the job,
        // so a service those callbacks start is recorded before the next call.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void runStarted() {
        // Loops until no started service is left, which includes services started by earlier ones,
        // such as a saver started when a download ends.
        while (runNext()) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        // Idle first so pending local broadcasts reach received before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the text after the last dot, e.g.
            // "com.ralvevo.umer0116.AudioCache.broadcast.SAVED" gives "SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        received.clear();
        return actions;
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    private void start(Intent intent) {
        // Start id 2 follows the id 1 used in setUp; the services it starts then all run.
        service.onStartCommand(intent, 0, 2);
        runStarted();
    }

    @Test
    public void startCreatesChannelAndRegistersReceivers() {
        // Creating the service made the "audio_cache" channel; the FileDownloader DOWNLOADING
        // broadcast sent below reaches the service's own receiver, which marks the item and relays
        // an AudioCache DOWNLOADING broadcast.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache");
        assertEquals("Audio downloads", channel.getName());
        assertEquals("Unable to delete /x", app.getString(R.string.unable_to_delete_file, "/x"));
        assertEquals("Downloading", app.getString(R.string.status_downloading));
        Intent downloading = new Intent(P + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading.putExtra(P + "extra.FROM_URI", "u").putExtra(P + "extra.AUDIO_CACHE_FILENAME", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.DOWNLOADING, service.getItem("u").state);
        assertTrue(actions().contains("DOWNLOADING"));
    }

    @Test
    public void currentFileIsSavedAndLoadedBackWithEntriesSetWhileLoading() {
        // No file "c1" exists yet, so the load started by setCurrentFile ends in ERROR.
        service.setCurrentFile("c1", false);
        runStarted();
        assertEquals("a missing file gives ERROR", List.of("ERROR"), actions());
        service.setItemState("u1", 10, CacheItem.State.DOWNLOADED);
        // Saving writes "c1" to the app's files directory and broadcasts STATUS_CHANGE then SAVED.
        start(action("SAVE_CACHE"));
        assertEquals(List.of("STATUS_CHANGE", "SAVED"), actions());
        assertTrue(app.getFileStreamPath("c1").exists());
        // ONLY_IF_CHANGED right after a save with no change sends no broadcast at all.
        start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue("nothing changed, nothing saved", actions().isEmpty());

        // Dropping the in-memory map for "c1" makes setCurrentFile read the file again instead of
        // reusing the map.
        AudioCacheService.putCache("c1", null);
        service.setCurrentFile("c1", false);
        // Set while the load is still queued: after it runs, u2 is kept beside u1 read from the
        // file.
        service.setItemState("u2", 20, CacheItem.State.READY);
        runStarted();
        assertEquals(List.of("STATUS_CHANGE", "LOADED"), actions());
        assertEquals(10, service.getItem("u1").size);
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem("u1").state);
        assertEquals(20, service.getItem("u2").size);

        // A name with no file behind it ends in ERROR.
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "none"));
        assertEquals(List.of("ERROR"), actions());
        service.setCurrentFile("c2", false);
        // With "c2" current, "c1" is loaded through LOAD_CACHE twice, each time after clearing its
        // map, and both times sends LOADED; the map is then kept under "c1" in getCache.
        for (int i = 0; i < 2; i++) {
            AudioCacheService.putCache("c1", null);
            start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "c1"));
            assertTrue("a file that isn't current loads again", actions().contains("LOADED"));
        }
        assertEquals(10, AudioCacheService.getCache("c1").getItem("u1").size);
    }

    @Test
    public void downloadsIntoTheCacheThenDeletes() throws Exception {
        serve();
        service.setCurrentFile("c", false);
        runStarted();
        actions();
        // The autoplay intent; after the a.mp3 download it must be the first broadcast the app
        // sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Three downloads are queued: a.mp3 with autoplay through the start action, b.mp3 and
        // other/a.mp3 through downloadItem, which returns true for each.
        service.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "a.mp3").putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 2);
        assertTrue(service.downloadItem(base + "b.mp3"));
        assertTrue(service.downloadItem(base + "other/a.mp3"));
        // Only the first queued job runs here, so its progress notification can be read: the
        // maximum is the 40000-byte content length and the text ends with the cache file name.
        runNext();
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        assertEquals(40000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_a.mp3"));
        runStarted();
        List<String> actions = actions();
        assertTrue(actions.toString(), actions.containsAll(List.of("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        String path = service.getCachePath(base + "a.mp3");
        assertEquals(40000, new File(path).length());
        // A cache file is named by the hex of the uri's hashCode, "_" and the last path segment,
        // inside getCacheDirectory.
        assertEquals(new File(service.getCacheDirectory(), Integer.toHexString((base + "b.mp3").hashCode()) + "_b.mp3").length(), 40000);
        assertTrue(service.isCached(base + "b.mp3"));
        assertTrue(service.getFileName(base + "a.mp3").endsWith("_a.mp3"));
        String otherPath = service.getCachePath(base + "other/a.mp3");
        // other/a.mp3 shares its last segment with a.mp3 but has a different uri hash, so the two
        // get different files.
        assertFalse("a file for each uri", otherPath.equals(path));
        // Last bytes are 6 and 12, the lengths of "/a.mp3" and "/other/a.mp3" written by serve.
        assertEquals(6, Files.readAllBytes(new File(path).toPath())[39999]);
        assertEquals(12, Files.readAllBytes(new File(otherPath).toPath())[39999]);

        // Downloading a cached uri without overwrite starts no job and reports ALREADY_IN_CACHE.
        service.download(base + "a.mp3", false, false, null);
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
        // With OVERWRITE the download runs; once it ends the cache is saved and the service leaves
        // the foreground.
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", base + "c.mp3").putExtra(P + "extra.OVERWRITE", true));
        assertTrue("saved once the only started download ends", actions().contains("SAVED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", ""));
        assertTrue("an empty uri starts nothing", shadowOf(service).isForegroundStopped());
        start(action("SAVE_CACHE"));
        Thread.sleep(5);

        // DELETE removes the file and reports STATUS_CHANGE and DELETED; the item stays but no
        // longer counts as cached.
        start(action("DELETE").putExtra(P + "extra.FROM_URI", base + "a.mp3"));
        assertFalse(new File(path).exists());
        assertTrue(actions().containsAll(List.of("STATUS_CHANGE", "DELETED")));
        assertFalse(service.isCached(base + "a.mp3"));
        // onDestroy saves the cache; the saver it starts is run, the static map for "c" is dropped
        // and setUp builds a new service, so the reload below reads only what was written to the
        // file.
        service.onDestroy();
        runStarted();
        AudioCacheService.putCache("c", null);
        setUp();
        service.setCurrentFile("c", false);
        runStarted();
        assertTrue(service.hasItem(base + "a.mp3"));
        assertFalse("the delete was saved on destroy", service.isCached(base + "a.mp3"));
    }

    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() throws Exception {
        serve();
        // Three downloads that must each fail: /missing answers 404, /page answers text/html and
        // /slow is cancelled half way.
        for (String name : new String[]{"missing.mp3", "page.mp3", "slow.mp3"}) {
            assertTrue(service.downloadItem(base + name));
        }
        runStarted();
        // received is read directly instead of through actions(); only ERROR broadcasts with their
        // message are kept, and the cancelled download adds none.
        List<String> messages = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("ERROR")) {
                messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(List.of("HTTP 404 Not Found", "Unacceptable content type text/html"), messages);
        assertEquals(CacheItem.State.ERROR, service.getItem(base + "page.mp3").state);
        assertEquals(CacheItem.State.CANCELLED, service.getItem(base + "slow.mp3").state);
        // Neither a failed nor a cancelled download leaves a file, partial or whole, in the cache
        // directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        serve();
        // The download is queued while "other" is current, then "current" is chosen before it
        // runs.
        service.setCurrentFile("other", false);
        service.downloadItem(base + "a.mp3");
        service.setCurrentFile("current", false);
        runStarted();
        assertTrue(actions().contains("DOWNLOADED"));
        // The result goes to the file that was current when the download was queued, not to the
        // current map; a fresh map with capacity 10 and no listener loads "other" to check it.
        assertFalse(service.hasItem(base + "a.mp3"));
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(app, "other");
        assertTrue(other.isCached(base + "a.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED, other.getItem(base + "a.mp3").state);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        // A saved file "old" holding one item of size 5.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setSize("old", 5);
        old.save(app, "old");
        service.setCurrentFile("current", false);
        service.setItemStatus("new", CacheItem.State.QUEUED);
        runStarted();
        actions();
        // MERGE_AND_DELETE loads "old" into the current map, keeping items already there, deletes
        // the file and records "notfound_old" in the service's shared preferences.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old").putExtra(P + "extra.MERGE_AND_DELETE", true));
        runStarted();
        assertEquals(List.of("LOADED"), actions());
        assertEquals(5, service.getItem("old").size);
        assertTrue(service.hasItem("new"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        File a = new File(app.getFilesDir(), "a.mp3");
        File full = new File(app.getFilesDir(), "full");
        assertTrue(a.createNewFile() && full.mkdir() && new File(full, "x").createNewFile());
        // Capacity 2 with the service's delete listener, which deletes an evicted item's file and
        // broadcasts the result.
        AudioCacheMap map = new AudioCacheMap(2, service.cacheMap.deleteListener);
        map.setPath("a", a.getPath());
        map.setPath("full", full.getPath());
        // Reading "a" makes it the most recently used, so adding "c" evicts "full" and adding "d"
        // then evicts "a".
        map.getItem("a");
        map.setPath("c", "");
        map.setPath("d", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        // "full" is a non-empty directory, so deleting it fails and gives ERROR first; deleting
        // a.mp3 then gives DELETED, in eviction order.
        assertEquals(P + "AudioCache.broadcast.ERROR", received.get(0).getAction());
        assertEquals("Unable to delete " + full.getPath(), received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(P + "AudioCache.broadcast.DELETED", received.get(1).getAction());
    }

    @Test
    public void boundClientEditsItemsAndHearsEveryStateChange() {
        List<String> heard = new ArrayList<>();
        service.setStatusListener((uri, state) -> heard.add(uri + "=" + state));
        // setItemState and both setItemStatus calls reach the listener and each sends
        // STATUS_CHANGE, even when the state stays QUEUED; the size and keep changes send nothing.
        service.setItemState("u", 7, CacheItem.State.QUEUED);
        service.setItemStatus("u", CacheItem.State.QUEUED);
        service.setItemStatus("u", CacheItem.State.DOWNLOADING);
        service.setItemSize("u", 9);
        service.setKeep("u", true);
        assertEquals(List.of("u=QUEUED", "u=QUEUED", "u=DOWNLOADING"), heard);
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "STATUS_CHANGE"), actions());
        CacheItem item = service.getItem("u");
        assertEquals(9, item.size);
        assertTrue(item.keep);
        // An item with no file path isn't cached, and its file name is "".
        assertFalse("no path, so not cached", service.isCached("u"));
        assertEquals("", service.getFileName("u"));
        // An unknown uri gives an item with an empty uri rather than null.
        assertEquals("", service.getItem("none").uri);
        assertTrue(service.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void loaderAndSaverReportCancelsAndErrors() throws Exception {
        // Queues a load of "c" without running it, and the file is written only afterwards.
        service.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "c"), 0, 2);
        new AudioCacheMap(1, null).save(app, "c");
        IntentServiceController<AudioCacheLoader> loader = Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService()).create();
        // ACTION_CANCEL reaches the loader before the queued load runs, so the load ends in
        // CANCELLED and registers no map under "c".
        loader.get().onStartCommand(new Intent(AudioCacheLoader.ACTION_CANCEL), 0, 1);
        loader.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CANCELLED"), actions());
        assertEquals(null, AudioCacheService.getCache("c"));
        // The saver is cancelled the same way before its job runs.
        service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "c"), 0, 3);
        IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create();
        saver.get().onStartCommand(new Intent(AudioCacheSaver.ACTION_CANCEL), 0, 1);
        saver.startCommand(0, 2);
        assertEquals(List.of("CANCELLED"), actions());

        // A file that isn't a saved cache makes the load fail with ERROR.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a cache".getBytes());
        }
        start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad"));
        assertEquals(List.of("ERROR"), actions());

        // A directory at the cache file's path can't be written as a file, so saving fails.
        assertTrue(app.getFileStreamPath("dir").mkdirs());
        start(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "dir"));
        assertEquals("an unwritable file gives ERROR", List.of("ERROR"), actions());
    }
}
