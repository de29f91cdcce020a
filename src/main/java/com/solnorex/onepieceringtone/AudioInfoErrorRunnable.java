package com.solnorex.onepieceringtone;

import android.widget.Toast;

	final class AudioInfoErrorRunnable implements Runnable {
		
		final Audio436983 owner;
		
		AudioInfoErrorRunnable(Audio436983 audio436983) {
			owner = audio436983;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}
	}
