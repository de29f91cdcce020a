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
			// Dialog 3 is removed before anything else. A null info clears artist, album and year
			// to empty strings.
			owner.removeDialog(3);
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
			// Dialog 2 is shown last, after every track field has been assigned.
			owner.showDialog(2);
		}
	}
