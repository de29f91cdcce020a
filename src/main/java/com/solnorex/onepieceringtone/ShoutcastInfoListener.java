/*
 * Adapts a ShoutcastInfoTask's two callbacks to one item of an Audio436983 screen. A track result
 * goes to owner.showTrackInfo together with the stored item, and a status message is written
 * straight into the owner's lastStatusHtml field.
 */
package com.solnorex.onepieceringtone;

	/**
	 * Passes ShoutcastInfoTask results for one item on to the owner.
	 */
	final class ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
		final Audio436983 owner;
		final AudioItem item;
		
		ShoutcastInfoListener(Audio436983 audio436983, AudioItem audioItem) {
			owner = audio436983;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(AudioTrack track) {
			owner.showTrackInfo(item, track);
		}

		@Override
		public final void onStatus(String message, int httpCode) {
			// Only codes -3 and -1 keep the message in lastStatusHtml. All other codes are
			// dropped.
			if (httpCode == -3 || httpCode == -1) {
				owner.lastStatusHtml = message;
			}
		}
	}
