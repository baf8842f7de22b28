// A stand-in for the app's player, which is not rebuilt here. It only keeps the playlist that the
// PlaylistManager hands it.
package com.ralvevo.umer0116;

public class AudioService {
	
	static volatile Playlist playlist = null;
	
	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}
	
	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
