package com.solnorex.onepieceringtone;

	final class AudioTrackInfoCallback implements TrackInfoCallback {
		final Audio436983 owner;
		final AudioItem item;
		
		AudioTrackInfoCallback(Audio436983 audio436983, AudioItem audioItem) {
			owner = audio436983;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// The progress dialog is removed first. A null info clears artist, album and year
			// to empty strings.
			owner.removeDialog(Audio436983.DIALOG_GETTING_TRACK_INFO);
			owner.setupWindowTitle();
			owner.trackTitle = item.title;
			if (info != null) {
				owner.trackArtist = info.artist;
				owner.trackAlbum = info.album;
				owner.trackYear = info.year;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackYear = "";
			}
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.updatePlayButton();
			owner.showingTrackInfo = true;
			owner.refreshTrackInfo();
			// The info dialog is shown last, after every track field has been assigned.
			owner.showDialog(Audio436983.DIALOG_TRACK_INFO);
		}
	}
