/*
 * Closes the owner's getting-track-info dialog and shows a long toast saying that the track
 * information could not be obtained.
 */
package com.solnorex.onepieceringtone;

import android.widget.Toast;

	final class AudioInfoErrorRunnable implements Runnable {
		
		final Audio436983 owner;
		
		AudioInfoErrorRunnable(Audio436983 audio436983) {
			owner = audio436983;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(Audio436983.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
