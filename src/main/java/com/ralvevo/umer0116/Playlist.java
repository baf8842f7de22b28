package com.ralvevo.umer0116;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile keeps one as JSON in an app-private file, and Builder
 * makes one from arrays of track data.
 */
public class Playlist {
	
	public final String id;
	public final String description;
	public final String parentPlaylistId;
	public final List<String> includedPlaylistIds;
	public final String type;
	public final String data;
	public final List<Track> tracks;
	
	/**
	 * The playlist that the loaded file holds.
	 */
	public Playlist(final PlaylistFile file, final Context context) {
		this(file.playlist.id, file.playlist.description, file.playlist.parentPlaylistId,
				file.playlist.includedPlaylistIds, file.playlist.type, file.playlist.data,
				file.playlist.tracks);
	}
	
	private Playlist(final String id, final String description, final String parentPlaylistId,
			final List<String> includedPlaylistIds, final String type, final String data,
			final List<Track> tracks) {
		this.id = id;
		this.description = description;
		this.parentPlaylistId = parentPlaylistId;
		this.includedPlaylistIds = includedPlaylistIds;
		this.type = type;
		this.data = data;
		this.tracks = tracks;
	}
	
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;
		
		Track(final String file, final String title, final String description, final String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}
	
	/**
	 * Loads or saves a playlist. Setting the state to STATE_CANCELLED from another thread stops the
	 * work at the next track.
	 */
	public static class PlaylistFile {
		
		public enum State {
			STATE_LOADING, STATE_LOADED, STATE_NEW_PLAYLIST, STATE_SAVING, STATE_SAVED, STATE_CANCELLED
		}
		
		public volatile State state;
		/**
		 * When the playlist was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		
		private Playlist playlist;
		
		public PlaylistFile() {
			state = State.STATE_LOADING;
		}
		
		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
			state = State.STATE_SAVING;
		}
		
		public boolean isCancelled() {
			return state == State.STATE_CANCELLED;
		}
		
		/**
		 * An empty file holds no playlist yet and ends in STATE_NEW_PLAYLIST.
		 * 
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when the file cannot be read as a playlist
		 */
		public void load(final Context context, final String name) throws IOException {
			final InputStream in = context.openFileInput(name);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			final String text = bytes.toString("UTF-8");
			if (text.trim().length() == 0) {
				finish(State.STATE_NEW_PLAYLIST);
				return;
			}
			
			try {
				final JSONObject json = new JSONObject(text);
				final long savedAt = json.getLong("timestamp");
				final JSONArray jsonTracks = json.getJSONArray("tracks");
				final List<Track> tracks = new ArrayList<Track>();
				for (int i = 0; i < jsonTracks.length(); i++) {
					if (isCancelled()) return;
					
					final JSONObject track = jsonTracks.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
				List<String> includedIds = null;
				final JSONArray jsonIds = json.optJSONArray("includedPlaylistIds");
				if (jsonIds != null) {
					includedIds = new ArrayList<String>();
					for (int i = 0; i < jsonIds.length(); i++) {
						includedIds.add(jsonIds.getString(i));
					}
				}
				playlist = new Playlist(json.optString("id", null),
						json.optString("description", null),
						json.optString("parentPlaylistId", null), includedIds,
						json.optString("type", null), json.optString("data", null), tracks);
				timestamp = savedAt;
			} catch (JSONException e) {
				throw new IOException("Not a playlist: " + name, e);
			}
			finish(State.STATE_LOADED);
		}
		
		/**
		 * Writes the playlist with the time of the save as its timestamp.
		 * 
		 * @throws InterruptedIOException when cancelled; the file is then left as it was
		 */
		public void save(final Context context, final String name) throws IOException {
			timestamp = System.currentTimeMillis();
			final String text;
			try {
				final JSONArray jsonTracks = new JSONArray();
				for (final Track track : playlist.tracks) {
					if (isCancelled()) {
						throw new InterruptedIOException("Saving " + name + " was cancelled");
					}
					jsonTracks.put(new JSONObject().put("file", track.file)
							.put("title", track.title).put("description", track.description)
							.put("type", track.type));
				}
				final JSONObject json = new JSONObject().put("timestamp", timestamp)
						.put("id", playlist.id).put("description", playlist.description)
						.put("parentPlaylistId", playlist.parentPlaylistId)
						.put("type", playlist.type).put("data", playlist.data)
						.put("tracks", jsonTracks);
				if (playlist.includedPlaylistIds != null) {
					json.put("includedPlaylistIds", new JSONArray(playlist.includedPlaylistIds));
				}
				text = json.toString();
			} catch (JSONException e) {
				throw new IOException("Cannot save " + name, e);
			}
			
			final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			finish(State.STATE_SAVED);
		}
		
		private void finish(final State done) {
			if (!isCancelled()) {
				state = done;
			}
		}
	}
	
	/**
	 * Makes a playlist from arrays of track data. cancel() may be called from another thread while
	 * build() runs; build() then returns null.
	 */
	public static class Builder {
		
		public enum State {
			STATE_BUILDING, STATE_DETERMINE_TITLES, STATE_BUILT, STATE_CANCELLED
		}
		
		public volatile State state = State.STATE_BUILDING;
		
		public String parentPlaylistId;
		public List<String> includedPlaylistIds;
		public String type;
		public String data;
		
		private final String id;
		private final String description;
		private final List<Track> tracks = new ArrayList<Track>();
		
		public Builder(final String id, final String description) {
			this.id = id;
			this.description = description;
		}
		
		/**
		 * Adds one track per file; the other arrays are read by the same index, and a missing
		 * entry is empty.
		 */
		public Builder addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i),
						entry(trackTypes, i)));
			}
			return this;
		}
		
		/**
		 * A track with an empty title is given its file's name without the extension.
		 */
		public Playlist build() {
			advance(State.STATE_DETERMINE_TITLES);
			final List<Track> built = new ArrayList<Track>(tracks.size());
			for (final Track track : tracks) {
				if (isCancelled()) return null;
				
				if (track.title.length() == 0) {
					built.add(new Track(track.file, titleOf(track.file), track.description,
							track.type));
				} else {
					built.add(track);
				}
			}
			if (!advance(State.STATE_BUILT)) return null;
			
			return new Playlist(id, description, parentPlaylistId, includedPlaylistIds, type, data,
					built);
		}
		
		public synchronized void cancel() {
			state = State.STATE_CANCELLED;
		}
		
		public boolean isCancelled() {
			return state == State.STATE_CANCELLED;
		}
		
		private synchronized boolean advance(final State next) {
			if (isCancelled()) return false;
			
			state = next;
			return true;
		}
		
		private static String entry(final String[] values, final int index) {
			return values != null && index < values.length && values[index] != null
					? values[index] : "";
		}
		
		private static String titleOf(final String file) {
			final String name = file.substring(file.lastIndexOf('/') + 1);
			final int dot = name.lastIndexOf('.');
			return dot > 0 ? name.substring(0, dot) : name;
		}
	}
}
