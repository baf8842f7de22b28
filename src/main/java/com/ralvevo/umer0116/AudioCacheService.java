/*
 * Keeps an in-memory map of audio cache items for one current cache file, starts helper services
 * that download audio and load or save cache files, and turns their local broadcasts into its own
 * AudioCache broadcasts. Start intents in onStartCommand and bound callers go through download,
 * deleteCachedFile and the item setters. A download is recorded in pendingDownloads and
 * activeDownloadCount while a foreground notification is shown. Four receivers registered in
 * onCreate settle those downloads and update item state, and each state change stamps
 * lastChangeTime through statusListener. When the last counted download ends, or the service is
 * destroyed, the map is saved only if it changed since the last save request. The static caches
 * map shares maps by file name across the process, and loadingFilename and savingFilename each
 * track a single running load or save.
 */
package com.ralvevo.umer0116;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this service instance wrapped in a ServiceBinder from onBind and can call its
 * public methods directly.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static, so it outlives any one service instance and is what the static getCache and putCache
     * read and write. It stays null until the first putCache with a non-empty name.
     * ConcurrentHashMap rejects null keys and values, and putCache checks both before touching it.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through it, so all of this traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is null until onCreate registers it and null again after onDestroy unregisters
     * it. The null checks in onCreate make sure each one is registered only once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each holds the cache file whose save or load is running, or is empty. Saver and loader
     * results are acted on only when their FILENAME matches. saveFile and loadFile refuse to start
     * a second job for the name already held, and a different name replaces it.
     */
    private String savingFilename, loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;

    // The cache has unsaved changes while lastChangeTime is newer than lastSaveTime.
    private long lastSaveTime, lastChangeTime, saveRequestTime;

    /**
     * Holds the uris that have a download started or reported DOWNLOADING and no final result yet.
     * The set is null rather than empty when nothing is pending, so every removal sets it back to
     * null once it empties, and isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes this same
     * builder before it posts the notification again.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;
    /**
     * Counts download() calls that are still waiting for a final result. download() adds one for
     * each FileDownloader it starts. DOWNLOADED, CANCELLED and ERROR for a counted uri each take
     * one off. The value is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;

    /**
     * Holds the cache file that cacheMap belongs to. It is empty until setCurrentFile runs.
     * download() sends it as AUDIO_CACHE_FILENAME so that later results can be matched back to
     * this file even if the current file has changed by then.
     */
    String currentFilename = "";

    // Cache file to load once the running save has finished.
    private String pendingLoadFilename = "";

    /**
     * An optional outside listener. statusListener calls it after broadcasting each state change,
     * and null means there is none.
     */
    private CacheListener.StatusListener listener;

    /**
     * Given to every AudioCacheMap this service creates or adopts, so deletions made by the map
     * itself become DELETED or ERROR broadcasts. onDestroy detaches it from the map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                // The message comes from a string resource with the path filled in, and it is sent
                // with the uri as the FILE extra.
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer runs before onCreate, so a map exists before any cache file is chosen.
     * onCreate attaches statusListener to it and replaces the map only when it is null or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * This is the single point where map state changes become unsaved changes. hasUnsavedChanges
     * compares the stamp made here against lastSaveTime. The STATUS_CHANGE broadcast carries the
     * state's enum name, not its ordinal.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.State state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralvevo.umer0116.extra.STATUS", state.name());
            intent.putExtra("com.ralvevo.umer0116.extra.FILE", uri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Each event is handled only when it was sent for the current cache file or when its uri is
     * already in cacheMap. The five actions are tested in separate if blocks, but because an
     * intent has one action, at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.ralvevo.umer0116.extra.AUDIO_CACHE_FILENAME");
            boolean wasPending = false;
            // A null or different AUDIO_CACHE_FILENAME makes this false. The event is then handled
            // here only for uris that cacheMap already holds.
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.ralvevo.umer0116.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.ralvevo.umer0116.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADING);
                        // This marks the uri as pending even if the DOWNLOADING event came from a
                        // download this instance did not start, but it does not add to
                        // activeDownloadCount. Only download() does that.
                        AudioCacheService.this.addPendingDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ralvevo.umer0116.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.ralvevo.umer0116.extra.TO_PATH", path);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.ralvevo.umer0116.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.ralvevo.umer0116.extra.TO_PATH");
                        // The item is marked to keep and then set to DOWNLOADED. The state change
                        // goes through statusListener, so it stamps lastChangeTime and is picked
                        // up by the saveIfChanged below.
                        AudioCacheService.this.cacheMap.setKeep(uri, true);
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADED);
                        // Autoplay runs only when the download intent carried AUTOPLAY and a
                        // PendingIntent. A PendingIntent that was cancelled in the meantime is
                        // ignored without any broadcast.
                        if (intent.getBooleanExtra("com.ralvevo.umer0116.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ralvevo.umer0116.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // wasPending must be decided before the uri is removed from
                        // pendingDownloads just below. In the other order, isPending would always
                        // be false at this point.
                        if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                            wasPending = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        // For example, two started downloads give a count of 2. The first
                        // DOWNLOADED takes it to 1 and nothing else happens. The second takes it
                        // to 0, saves if changed and removes the foreground notification. A
                        // current-cache result that was never counted would take 0 to -1, which is
                        // clamped back to 0.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the block above handled the uri. An item that this
                    // map also holds is therefore both updated here and forwarded to its own cache
                    // file.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String path = intent.getStringExtra("com.ralvevo.umer0116.extra.TO_PATH");
                        // The cache file, the uri and the path must all be non-empty. Otherwise
                        // the result is not forwarded at all.
                        if (!(cacheFilename == null || cacheFilename.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.ralvevo.umer0116.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the download result is copied, including the AUTOPLAY
                            // ones, and then the cache file name, KEY and PATH are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ralvevo.umer0116.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.ralvevo.umer0116.extra.KEY", uri);
                            updaterIntent.putExtra("com.ralvevo.umer0116.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // plain startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only changes the shared notification. It does not touch item state,
            // pendingDownloads or activeDownloadCount.
            if ("com.ralvevo.umer0116.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    long progressBytes = intent.getLongExtra("com.ralvevo.umer0116.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralvevo.umer0116.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ralvevo.umer0116.extra.TO_PATH");
                    // The notification text is the last segment of TO_PATH, taken by fileNameOf.
                    // When there is no path, the text is empty.
                    String name = path != null ? fileNameOf(path) : "";
                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder().setContentText(name);
                    // Missing byte extras default to 0, which gives a progress of 0 out of 0.
                    int max = (int) totalBytes;
                    int progress = (int) progressBytes;
                    // Uses the same id that startForeground posted, so each update replaces the
                    // foreground notification instead of adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, builder.setProgress(max, progress, false).build());
                }
            }
            // A cancelled download sends no DOWNLOADED broadcast. The CANCELLED state still
            // reaches listeners as STATUS_CHANGE through statusListener.
            if ("com.ralvevo.umer0116.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.CANCELLED);
                    // For the current cache file the count is taken down even when the uri is not
                    // pending. The clamp below keeps the count from going negative.
                    if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // The ERROR state is set first, so STATUS_CHANGE goes out before the ERROR broadcast.
            // The uri is then settled the same way as for CANCELLED.
            if ("com.ralvevo.umer0116.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.ralvevo.umer0116.extra.ERROR_MESSAGE");
                    // Without a message, the generic error broadcast goes out with an empty FILE
                    // extra. With one, it carries the message and the uri.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    }
                    if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE merges another file's map into the current one and deletes that
     * file. A plain LOADED for the current file installs the loaded map. A LOADED for another
     * tracked file is only announced. CANCELLED, FILE_NOT_FOUND and ERROR act only on the tracked
     * load and clear loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvevo.umer0116.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ralvevo.umer0116.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        AudioCacheService audioCacheService = AudioCacheService.this;
                        // A merge request for the current file itself does nothing and broadcasts
                        // nothing.
                        if (!filename.equals(audioCacheService.currentFilename)) {
                            // The loaded map is expected in the static caches under filename. When
                            // it is missing, nothing is merged and no LOADED is sent.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = audioCacheService.deleteListener;
                                cache.statusListener = audioCacheService.statusListener;
                                // The current map's items are merged into the loaded map, and the
                                // loaded map then becomes cacheMap with both listeners attached.
                                if (!(cache == audioCacheService.cacheMap || audioCacheService.cacheMap == null)) {
                                    cache.mergeFrom(audioCacheService.cacheMap);
                                }
                                audioCacheService.cacheMap = cache;
                                // The merged map is stored under currentFilename, not under the
                                // loaded name, so it replaces the current file's entry. The loaded
                                // file's own entry is removed below.
                                AudioCacheService.putCache(audioCacheService.currentFilename, audioCacheService.cacheMap);
                                File fileStreamPath = audioCacheService.getFileStreamPath(filename);
                                String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    // The source file is deleted on a background task. The merge
                                    // is already complete in memory by then.
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // The result of removing the merged cache file is ignored.
                                        }
                                    }).execute(absolutePath);
                                }
                                // Sets the same notfound_ preference flag that a FILE_NOT_FOUND
                                // during a merge sets.
                                AudioCacheService.markNotFound(audioCacheService, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // setCurrentFile adopts the loaded map from caches and merges in what the
                        // old map held. loadingFilename is cleared only after this call. If the
                        // map were missing and setCurrentFile called loadFile, that call is
                        // refused because the name is still being loaded.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        // Marks the newly installed map as changed, so it is saved at the next
                        // saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        // A LOAD_CACHE of a file that isn't current only fills caches.
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.ralvevo.umer0116.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                // A cancel for any load other than the tracked one is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.ralvevo.umer0116.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                // During a merge, a missing file is only flagged in preferences. Otherwise only
                // the tracked load reports a generic error.
                if (intent.getBooleanExtra("com.ralvevo.umer0116.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.ralvevo.umer0116.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                // Errors from merge loads are dropped, so they cause no broadcast and no state
                // change.
                if (!intent.getBooleanExtra("com.ralvevo.umer0116.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * On each final result for savingFilename, this clears it and starts any load waiting in
     * pendingLoadFilename. A waiting load therefore begins whether the save succeeded, was
     * cancelled or failed. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvevo.umer0116.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                // For example, a save requested at t=100, a change at t=150 and SAVED at t=200
                // leave lastSaveTime at 100, below lastChangeTime of 150, so hasUnsavedChanges
                // stays true.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The save counts from when it was requested, so changes made while it ran
                    // still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveRequestTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ralvevo.umer0116.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        // loadFile already clears pendingLoadFilename when the names match. The
                        // next line clears it in every case.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralvevo.umer0116.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralvevo.umer0116.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save leaves lastSaveTime unchanged and sends the generic error,
                    // which carries no file name.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that were forwarded to another cache file's updater. SAVED
     * runs autoplay if asked and always broadcasts DOWNLOADED. A pending key also settles the
     * download count. CANCELLED and ERROR only settle pending keys and send no broadcast of their
     * own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvevo.umer0116.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralvevo.umer0116.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ralvevo.umer0116.extra.PATH");
                    if (intent.getBooleanExtra("com.ralvevo.umer0116.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ralvevo.umer0116.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException unused) {
                            }
                        }
                    }
                    // Both branches return, so DOWNLOADED is broadcast once for a pending key and
                    // does not repeat at the end.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A key that is not pending is still announced as downloaded, but the count is
                    // left alone.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.ralvevo.umer0116.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralvevo.umer0116.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.ralvevo.umer0116.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralvevo.umer0116.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The capacity of every map this service and its workers create.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * download() calls this once for each FileDownloader it starts. Each call adds one to
     * activeDownloadCount and posts the same notification id as foreground, so repeated calls keep
     * a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        // The count goes up before startForeground, so each started download needs exactly one
        // final result to bring it back down.
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for filename, and a null or empty name does nothing. The shared
     * map is created even when the call only removes an entry.
     */
    public static void putCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                caches.put(filename, audioCacheMap);
                return;
            }
            caches.remove(filename);
        }
    }

    /**
     * Writes a notfound_<filename> flag set to true in the private AudioCacheService preferences.
     * apply() writes asynchronously and reports no failure.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for filename after putting the map into caches under that name. A
     * second request for the name already being saved is dropped. A request for a different name
     * replaces savingFilename, so only the later save's result is matched.
     */
    private void saveFile(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, audioCacheMap);
            intent.putExtra("com.ralvevo.umer0116.extra.FILENAME", filename);
            this.savingFilename = filename;
            // This request time, not the completion time, becomes lastSaveTime when SAVED arrives.
            this.saveRequestTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, and also when no map was ever put.
     */
    public static AudioCacheMap getCache(String filename) {
        if (!(filename == null || filename.length() <= 0 || caches == null)) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename only when a change was stamped after the last
     * completed save was requested.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Sent when download() finds the file already on disk, so the caller gets the existing path
     * without a new download.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvevo.umer0116.extra.FROM_URI", uri);
        intent.putExtra("com.ralvevo.umer0116.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service with no state change has nothing to save. Any
        // state change stamps a time above 0.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The channel id audio_cache matches the channel created in onCreate. The builder is ongoing
     * and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", "c.mp3" stays unchanged,
     * "dir/" gives "" and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * The set is created lazily. Adding a uri that is already pending leaves the set unchanged.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename. The checks in
     * saveFile still apply.
     */
    final void requestSave(String filename) {
        saveFile(filename, this.cacheMap);
    }

    /**
     * This and the setters below do nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemSize(String uri, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setSize(uri, size);
        }
    }

    public final void setItemState(String uri, int size, CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndState(uri, size, state);
        }
    }

    public final void setItemStatus(String uri, CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(uri, state);
        }
    }

    /**
     * Replaces any earlier listener, and null removes it.
     */
    public final void setStatusListener(CacheListener.StatusListener listener) {
        this.listener = listener;
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvevo.umer0116.extra.FROM_URI", uri);
        intent.putExtra("com.ralvevo.umer0116.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When caches has no map for filename, an empty map is published under that name and a load is
     * started, and the loader receiver later calls this again with merge true. When a map exists,
     * it is adopted with this service's listeners, and with merge the old map's items are copied
     * into it. currentFilename is set last in both cases.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(defaultCapacity(), this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            putCache(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            if (merge && this.cacheMap != null && cache != this.cacheMap) {
                cache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        this.currentFilename = filename;
    }

    /**
     * Returns true when the uri is already pending, when it is cached with its file on disk, or
     * when a download was started. Returns false for a null or empty uri, a null map, or when
     * storage is unavailable.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending uri is not counted twice.
        if (isPending(uri)) {
            return true;
        }
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is missing from disk falls through to a new download.
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String cachePath = this.cacheMap.getCachePath(uri);
                if (new File(cachePath).exists()) {
                    this.cacheMap.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, cachePath);
                    return true;
                }
            }
            // Nothing below runs, and download returns false, unless StorageUtil.isAvailable()
            // returns true.
            if (StorageUtil.isAvailable()) {
                this.cacheMap.setState(uri, CacheItem.State.QUEUED);
                // The result of mkdirs is ignored, and a directory that already exists is fine.
                new File(this.cacheMap.getDirectory()).mkdirs();
                String downloadPath = this.cacheMap.getDownloadPath(uri);
                this.cacheMap.setPath(uri, downloadPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralvevo.umer0116.extra.FROM_URI", uri);
                intent.putExtra("com.ralvevo.umer0116.extra.TO_PATH", this.cacheMap.getCachePath(uri));
                intent.putExtra("com.ralvevo.umer0116.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralvevo.umer0116.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFilename when the result
                // arrives, and it forwards results for other files to AudioCacheUpdater.
                intent.putExtra("com.ralvevo.umer0116.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.ralvevo.umer0116.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ralvevo.umer0116.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ralvevo.umer0116.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ralvevo.umer0116.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // This raises activeDownloadCount and makes the service foreground before the
                // downloader starts.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The DOWNLOADING broadcast adds the same uri again later, which leaves the set
                // unchanged.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * Starts AudioCacheLoader unless this same name is already loading. A different name replaces
     * loadingFilename, and results for the earlier name are then ignored, except a LOADED for the
     * current file.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ralvevo.umer0116.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A load that starts here no longer needs to wait for a save.
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvevo.umer0116.extra.FROM_URI", uri);
        intent.putExtra("com.ralvevo.umer0116.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setKeep(String uri, boolean keep) {
        if (this.cacheMap != null) {
            this.cacheMap.setKeep(uri, keep);
        }
    }

    /**
     * This error carries no uri and no file name. It is used for download, load and save failures
     * alike.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvevo.umer0116.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the uri into FILE and the text into ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvevo.umer0116.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralvevo.umer0116.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null uri or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Starts a download without overwrite or autoplay, so an item already on disk is only
     * announced as ALREADY_IN_CACHE.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true once the checks pass and the item is cached, before the background delete
     * finishes. The outcome arrives later as a DELETED or ERROR broadcast. If the file is already
     * gone, the item is reset right away without any broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && StorageUtil.isAvailable() && this.cacheMap.isCached(uri)) {
            final String cachePath = this.cacheMap.getCachePath(uri);
            // The callback may run after onDestroy has set cacheMap to null.
            final AudioCacheMap audioCacheMap = this.cacheMap;
            if (cachePath != null && cachePath.length() > 0) {
                if (new File(cachePath).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                audioCacheMap.setKeep(uri, false);
                                // A successful delete leaves the item in the same state as the
                                // missing-file case below, not kept and READY.
                                audioCacheMap.setState(uri, CacheItem.State.READY);
                                AudioCacheService.this.broadcastDeleted(uri, cachePath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(cachePath);
                } else {
                    this.cacheMap.setKeep(uri, false);
                    this.cacheMap.setState(uri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null once the map is gone.
     */
    public final CacheItem getItem(String uri) {
        return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return this.cacheMap != null && this.cacheMap.hasItem(uri);
    }

    public final boolean isCached(String uri) {
        return this.cacheMap != null && this.cacheMap.isCached(uri);
    }

    public final String getCachePath(String uri) {
        return this.cacheMap != null ? this.cacheMap.getCachePath(uri) : "";
    }

    public final String getFileName(String uri) {
        return this.cacheMap != null ? this.cacheMap.getFileName(uri) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvevo.umer0116.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralvevo.umer0116.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvevo.umer0116.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered, because registration goes through
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so download progress makes no sound. The channel is created only on
            // API 26 and up, where every notification needs one.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Nothing from this channel shows on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps a map that setCurrentFile may have installed already and replaces only a missing
        // or EMPTY one. The statusListener is then attached whichever map remains.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCapacity(), this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            // Results from every helper service arrive through LocalBroadcastManager with
            // CATEGORY_DEFAULT, matching the category they are sent with here.
            IntentFilter intentFilter = new IntentFilter("com.ralvevo.umer0116.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralvevo.umer0116.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralvevo.umer0116.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralvevo.umer0116.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvevo.umer0116.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralvevo.umer0116.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ralvevo.umer0116.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvevo.umer0116.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Clearing the tracked names on registration means a result from before this instance
            // was created is not matched.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralvevo.umer0116.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ralvevo.umer0116.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralvevo.umer0116.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvevo.umer0116.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralvevo.umer0116.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ralvevo.umer0116.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvevo.umer0116.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never receives
        // that save's result.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This must run while cacheMap is still set, because saveIfChanged saves that map under
        // currentFilename.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // After this, the public getters return empty values and the setters do nothing. A map
        // that was saved stays in the static caches.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every start intent must carry an action, because a null from getAction() throws here. With
     * START_NOT_STICKY the system does not restart the service with a null intent after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up and does nothing else.
        if (!action.equals("com.ralvevo.umer0116.AudioCache.action.START")) {
            if (action.equals("com.ralvevo.umer0116.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                // An empty FILENAME falls back to currentFilename. If both are empty, saveFile
                // ignores the request.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED, the save runs only when a state change came after the last
                // SAVED request time. Without it, the save always runs.
                if (!intent.getBooleanExtra("com.ralvevo.umer0116.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    requestSave(filename);
                }
            } else if (action.equals("com.ralvevo.umer0116.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.ralvevo.umer0116.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Loading a file that is not current only fills caches. It does not change
                // cacheMap.
                loadFile(filename);
            } else if (!action.equals("com.ralvevo.umer0116.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ralvevo.umer0116.AudioCache.action.DOWNLOAD")) {
                    // The boolean result of download is not used here. Failures show up only
                    // through the broadcasts.
                    download(intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI"), intent.getBooleanExtra("com.ralvevo.umer0116.extra.OVERWRITE", false), intent.getBooleanExtra("com.ralvevo.umer0116.extra.AUTOPLAY", false), intent.getParcelableExtra("com.ralvevo.umer0116.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.ralvevo.umer0116.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.ralvevo.umer0116.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY is returned for every action.
        return START_NOT_STICKY;
    }
}
