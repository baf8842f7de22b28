/*
 * Robolectric tests for the playlist manager IntentService, which loads, saves and expands the
 * static current playlist using files in the app's files directory. Each job is built by a
 * Robolectric controller and run once; the receiver registered in listen collects its local
 * broadcasts, and readStatus reads the PlaylistStatus the job stored in shared preferences. reset
 * nulls the LocalBroadcastManager singleton and the current playlist so neither carries over to
 * the next test. Playlist.Builder and Playlist.PlaylistFile are also tested directly for
 * cancellation.
 */
package com.ralvevo.umer0116;

import static com.ralvevo.umer0116.Audioplayer_1596595911_5be0789253_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	
	@Before
	public void listen() {
		final IntentFilter filter = new IntentFilter();
		// The five broadcasts a job can end with; CATEGORY_DEFAULT is added below so broadcasts
		// carrying it still match.
		for (final String action : new String[] {ACTION_BROADCAST_ERROR,
				ACTION_BROADCAST_PLAYLIST_LOADED, ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
				ACTION_BROADCAST_PLAYLIST_EXPANDED, ACTION_BROADCAST_PLAYLIST_SAVED}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}
	
	@After
	public void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		setCurrentPlaylist(null);
	}
	
	private static Intent intent(final String action, final String filename) {
		return new Intent(action).putExtra(EXTRA_FILENAME, filename);
	}
	
	private static IntentServiceController<Audioplayer_1596595911_5be0789253_PlaylistManager> manager(
			final Intent intent) {
		return Robolectric.buildIntentService(
				Audioplayer_1596595911_5be0789253_PlaylistManager.class, intent).create();
	}
	
	/** The controller's startCommand runs onHandleIntent on this thread and delivers broadcasts. */
	private List<Intent> run(final Intent intent) {
		broadcasts.clear();
		// destroy ends the service after its one job, so each run uses a new instance.
		manager(intent).startCommand(0, 1).destroy();
		// A copy, since broadcasts is cleared at the start of the next run.
		return new ArrayList<>(broadcasts);
	}
	
	/** Runs a job that must end in one broadcast, and checks the status it stored and sent. */
	private Intent runTo(final Intent intent, final String action, final PlaylistStatus status) {
		final List<Intent> sent = run(intent);
		assertEquals(1, sent.size());
		assertEquals(action, sent.get(0).getAction());
		assertEquals(status, readStatus(app));
		// Not every broadcast has a status extra; when present it must be the name of the stored
		// status.
		if (sent.get(0).hasExtra(EXTRA_STATUS)) {
			assertEquals(status.name(), sent.get(0).getStringExtra(EXTRA_STATUS));
		}
		return sent.get(0);
	}
	
	private void savePlaylist(final String filename) {
		// Two tracks with titles and no descriptions or types, plus the included playlist "jazz";
		// the save must end in SAVED.
		final Playlist.Builder builder = new Playlist.Builder("mix", "Evening")
				.addTracks(new String[] {"a/one.mp3", "b/two.ogg"}, new String[] {"One", "Two"},
						null, null);
		builder.includedPlaylistIds = Arrays.asList("jazz");
		setCurrentPlaylist(builder.build());
		runTo(intent(ACTION_SAVE, filename), ACTION_BROADCAST_PLAYLIST_SAVED, PlaylistStatus.SAVED);
		// Cleared so a later load has to fill the current playlist from the file.
		setCurrentPlaylist(null);
	}
	
	private void write(final String filename, final String text) throws IOException {
		final OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
	
	@Test
	public void savesTheCurrentPlaylistAndLoadsItBack() {
		// Loading makes the saved playlist current again with its description, included ids and
		// tracks, and stores FRESH.
		savePlaylist("mix.json");
		
		final Intent loaded = runTo(intent(ACTION_LOAD, "mix.json"),
				ACTION_BROADCAST_PLAYLIST_LOADED, PlaylistStatus.FRESH);
		assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		final Playlist playlist = getCurrentPlaylist();
		assertEquals("Evening", playlist.description);
		assertEquals(Arrays.asList("jazz"), playlist.includedPlaylistIds);
		assertEquals("b/two.ogg", playlist.tracks.get(1).file);
		assertEquals("Two", playlist.tracks.get(1).title);
	}
	
	@Test
	public void loadRejectsStaleMissingUnreadableNewAndUnnamedFiles() throws Exception {
		savePlaylist("mix.json");
		// Waiting 5 ms makes the file older than the 1 ms maximum age, so the load gives STALE.
		Thread.sleep(5);
		runTo(intent(ACTION_LOAD, "mix.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L),
				ACTION_BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
		// createLoadIntent accepts a playlist of any age
		runTo(createLoadIntent(app, "mix.json"), ACTION_BROADCAST_PLAYLIST_LOADED,
				PlaylistStatus.FRESH);
		
		runTo(intent(ACTION_LOAD, "none.json"), ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
				PlaylistStatus.NOT_FOUND);
		// "tracks" holds a number, so the file can't be read as a playlist and loading fails.
		write("bad.json", "{\"tracks\": 3}");
		runTo(intent(ACTION_LOAD, "bad.json"), ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
				PlaylistStatus.ERROR_LOADING);
		// An empty file is a new playlist: not loaded, and the status stays LOADING
		write("new.json", "");
		runTo(intent(ACTION_LOAD, "new.json"), ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
				PlaylistStatus.LOADING);
		// An empty filename sends ERROR instead of NOT_LOADED.
		runTo(intent(ACTION_LOAD, ""), ACTION_BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
	}
	
	@Test
	public void expandsTheCurrentPlaylistFromArraysAndSavesIt() {
		setCurrentPlaylist(new Playlist.Builder("demo", "Demo").build());
		// Expansion fills the current playlist from four string arrays and, with
		// SAVE_AFTER_EXPANDING, saves it to demo.json.
		final List<Intent> sent = run(intent(ACTION_EXPAND, "demo.json")
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		
		// EXPANDED comes before SAVED, and the saved status is the one left stored.
		assertEquals(2, sent.size());
		assertEquals(ACTION_BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
		assertEquals("demo", sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(ACTION_BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		final List<Playlist.Track> tracks = getCurrentPlaylist().tracks;
		assertEquals("Morning walk", tracks.get(0).title);
		assertEquals("evening_rain", tracks.get(1).title);
		assertEquals("Field recording", tracks.get(1).description);
		// The same instance is handed to AudioService.playlist.
		assertSame("the player gets the expanded playlist", getCurrentPlaylist(), AudioService.playlist);
	}
	
	@Test
	public void expandAndSaveFailWithoutAPlaylist() {
		// With no current playlist both jobs fail and store their own error status.
		runTo(intent(ACTION_EXPAND, null), ACTION_BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
		runTo(intent(ACTION_SAVE, "mix.json"), ACTION_BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
	}
	
	@Test
	public void cancelStopsAQueuedLoadOrExpansion() {
		savePlaylist("mix.json");
		final IntentServiceController<Audioplayer_1596595911_5be0789253_PlaylistManager> controller =
				manager(intent(ACTION_LOAD, "mix.json"));
		broadcasts.clear();
		// ACTION_CANCEL goes in through onStartCommand before the queued load runs, so the load
		// stops with one ERROR broadcast, stores CANCELLED_LOADING and leaves no current playlist.
		controller.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		controller.startCommand(0, 2);
		
		assertEquals(1, broadcasts.size());
		assertEquals(ACTION_BROADCAST_ERROR, broadcasts.get(0).getAction());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
		assertNull(getCurrentPlaylist());
		
		setCurrentPlaylist(new Playlist.Builder("demo", "Demo").build());
		final IntentServiceController<Audioplayer_1596595911_5be0789253_PlaylistManager> expand =
				manager(new Intent(ACTION_EXPAND));
		broadcasts.clear();
		expand.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		expand.startCommand(0, 2);
		assertEquals(1, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
	}
	
	@Test
	public void cancelledBuildsLoadsAndSavesStop() throws IOException {
		final Playlist.Builder builder = new Playlist.Builder("p", null)
				.addTracks(new String[] {"a.mp3"}, null, null, null);
		final Playlist playlist = builder.build();
		// After cancel, build returns null instead of a playlist.
		builder.cancel();
		assertNull(builder.build());
		
		new Playlist.PlaylistFile(playlist).save(app, "p.json");
		final Playlist.PlaylistFile loading = new Playlist.PlaylistFile();
		// A file already in STATE_CANCELLED stays cancelled through load.
		loading.state = Playlist.PlaylistFile.State.STATE_CANCELLED;
		loading.load(app, "p.json");
		assertTrue(loading.isCancelled());
		
		final Playlist.PlaylistFile saving = new Playlist.PlaylistFile(playlist);
		// A cancelled save throws InterruptedIOException and leaves no q.json behind.
		saving.state = Playlist.PlaylistFile.State.STATE_CANCELLED;
		try {
			saving.save(app, "q.json");
			fail();
		} catch (InterruptedIOException expected) {
		}
		assertFalse(new File(app.getFilesDir(), "q.json").exists());
	}
	
	@Test
	public void statusQueriesReadTheStoredStatus() {
		// With nothing stored the status is UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
		store(PlaylistStatus.EXPANDING);
		// EXPANDING counts as both loading and saving, while SAVING counts only as saving.
		assertTrue(isLoading(app) && isSaving(app));
		store(PlaylistStatus.SAVING);
		assertTrue(isSaving(app));
		assertFalse(isLoading(app));
	}
	
	private void store(final PlaylistStatus status) {
		// Writes the status name straight into the preferences readStatus reads, so the queries
		// can be tested without running a job.
		app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREF_STATUS, status.name()).commit();
	}
}
