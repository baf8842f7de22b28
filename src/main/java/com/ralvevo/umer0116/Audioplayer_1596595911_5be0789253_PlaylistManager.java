/*
 * Loads, expands and saves a playlist in the background, handling queued intents one at a time on
 * the service's worker thread and reporting each outcome as a local broadcast. Each status change
 * is written by name to private shared preferences, so other components can poll isLoading,
 * isExpanding or isSaving without binding. The working playlist lives in a static field: a load or
 * expansion replaces it, and expand and save read it, so a load or setCurrentPlaylist must come
 * first. A cancel intent is caught in onStartCommand on the main thread, which flags the in-flight
 * file or builder; the worker checks those flags after each step.
 */
package com.ralvevo.umer0116;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596595911_5be0789253_PlaylistManager extends IntentService {
	
	public static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1596595911_5be0789253.PlaylistManager";
	
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static, so it outlives each service instance. It is written on the worker thread and can be
	 * read from any thread through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced at the start of each load and save so that a cancel can reach the file operation in
	 * progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.Builder expander = null;
	
	public Audioplayer_1596595911_5be0789253_PlaylistManager() {
		super("Audioplayer_1596595911_5be0789253_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596595911_5be0789253_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored status the result stays UNKNOWN. valueOf throws
			// IllegalArgumentException if the stored string names no constant.
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs
						.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A file operation is marked cancelled only while this instance's status is not SAVING.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistFile != null
				&& (this.playlistFile.state == Playlist.PlaylistFile.State.STATE_SAVING
				|| this.playlistFile.state == Playlist.PlaylistFile.State.STATE_LOADING)) {
			
			this.playlistFile.state = Playlist.PlaylistFile.State.STATE_CANCELLED;
		}
		
		if (this.expander != null && (this.expander.state == Playlist.Builder.State.STATE_BUILDING
						|| this.expander.state == Playlist.Builder.State.STATE_DETERMINE_TITLES)) {
			
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work so that pollers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the null test on playlist. A cancelled load
					// therefore sends the error broadcast with CANCELLED_LOADING rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || playlistFile != null && playlistFile.isCancelled()
							|| expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;	
					}
					
					if (playlist != null) {
						
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so that receivers calling getCurrentPlaylist get this
						// playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
						
					} else {
						Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist explains the failure: STALE, NOT_FOUND or
						// ERROR_LOADING. For a new, empty playlist file it is still LOADING.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(errorIntent);						
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String currentPlaylistId = sourcePlaylist.id;
					
					// Each ID defaults to 0 when absent, and 0 names no resource, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						final Resources resources = getResources();

						if (resources != null) {										
							expander = new Playlist.Builder(sourcePlaylist.id,
									sourcePlaylist.description);
							
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Carrying these over lets the expanded playlist keep the source's id,
							// parent, included IDs, type and data.
							expander.parentPlaylistId = sourcePlaylist.parentPlaylistId;
							expander.includedPlaylistIds = sourcePlaylist.includedPlaylistIds;
							expander.type = sourcePlaylist.type;
							expander.data = sourcePlaylist.data;
							
							expandedPlaylist = expander
									.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
					
					// Checked after build because a cancel from onStartCommand can arrive while
					// the tracks are being built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after AudioService has been given the expanded playlist,
						// and before the broadcast goes out.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						
						// Saving follows the broadcast, so receivers see EXPANDED first and then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Nothing has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued. Once set, every later
				// load or expand handled by this instance ends as cancelled.
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.STATE_CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Assigned before load so that a cancel arriving mid-read can mark it.
		playlistFile = new Playlist.PlaylistFile();
		try {
			// Captured before reading, so time spent loading does not count toward the playlist's
			// age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			
			// A file in STATE_NEW_PLAYLIST falls through to return null without changing the
			// status.
			if (!playlistFile.isCancelled()
					&& playlistFile.state != Playlist.PlaylistFile.State.STATE_NEW_PLAYLIST) {
				
				// A stored playlist older than maxAgeMillis (or from the future) is stale
				final long age = now - (playlistFile.timestamp);
				// Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
				// 90,000,000, so the result is STALE. A future timestamp gives a negative age and
				// is also stale. A maxAgeMillis of 0 or less skips the check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);						
					return null;
				}
				final Playlist playlist = new Playlist(playlistFile,
						this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService gets the playlist before onHandleIntent stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Any failed check or thrown IOException falls through to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the ERROR_SAVING status and error broadcast that follow.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(final PlaylistStatus value) {
		// The field feeds the broadcasts sent by this instance, and the stored copy feeds
		// readStatus.
		status = value;

		storeStatus(PREF_STATUS, value);
	}
	
	private void storeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is persisted before the next step. It
				// runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status setStatus last set, so callers set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private static final String ACTION_PREFIX = "com.example.audioplayer.Audioplayer_1596595911_5be0789253.PlaylistManager.";
	/**
	 * The extras use a different prefix from the actions, so receivers should use these constants
	 * rather than build the keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.example.audioplayer.PlaylistManager.";

	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String PREF_STATUS = "STATUS";
}
