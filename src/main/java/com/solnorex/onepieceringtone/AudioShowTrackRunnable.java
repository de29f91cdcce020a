/*
 * Fills the owner's track fields from the AudioItem alone and then shows the track info dialog;
 * unlike AudioTrackInfoCallback, it takes no artist, album or year from a TrackInfo.
 */
package com.solnorex.onepieceringtone;

	final class AudioShowTrackRunnable implements Runnable {

		final Audio436983 owner;
		final AudioItem item;
		
		AudioShowTrackRunnable(Audio436983 audio436983, AudioItem audioItem) {
			owner = audio436983;
			item = audioItem;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(Audio436983.DIALOG_GETTING_TRACK_INFO);
			owner.setupWindowTitle();
			owner.refreshTrackInfo();
			owner.trackTitle = item.title;
			// Only the title and description come from the item; the other fields are cleared so
			// that values from an earlier track do not remain.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.updatePlayButton();
			owner.showingTrackInfo = true;
			owner.showDialog(Audio436983.DIALOG_TRACK_INFO);
		}
	}
