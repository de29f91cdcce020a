/*
 * Runs playlist jobs in the background: it loads a playlist from a private file, expands the
 * current playlist from string-array resources, or saves it, with IntentService handling one
 * intent at a time in onHandleIntent. Each step records a PlaylistStatus both in the status field
 * and in shared preferences, so other components can query progress through the static helpers.
 * Results go out as local broadcasts carrying the file name, the playlist id or the status. The
 * static currentPlaylist is shared state: a successful load or expand replaces it, and expand and
 * save read it, so a load or setCurrentPlaylist must come before either. CANCEL is acted on in
 * onStartCommand, which sets flags and cancels the active loader or expander.
 */
package com.solnorex.onepieceringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Manager - a Playlist is loaded from a file, expanded from
 * resource arrays, or saved to a file.
 * <p>
 * <b>Intent Actions (suffix added to ".Audio436983.PlaylistManager.action"):</b>
 * <ul>
 * <li>LOAD, EXPAND, SAVE</li>
 * <li>CANCEL</li>
 * </ul>
 *
 * <p><b>Intent Extras (suffix added to ".PlaylistManager.extra"):</b>
 * <ul>
 * <li>FILENAME - file containing the playlist (string).
 *     For Load, this is the file to read the playlist from.
 *     For Save and Expand, this is the file to write the playlist to.</li>
 * <li>MAX_AGE_MILLISECS - for Load, the maximum age of the saved playlist.</li>
 * <li>FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID -
 *     for Expand, the string array resources the playlist is expanded from.</li>
 * <li>SAVE_AFTER_EXPANDING - if expanding and playlist file name is set,
 *     write it to disk after expanding</li>
 * </ul>
 * </p>
 */
public class Audio436983_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names below begin with this prefix; the extra keys do not, since
	 * they lack the Audio436983 segment.
	 */
	public static String getPrefix() {
		return "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.";
	}
	
	/*
	 * Shared preferences holding the status
	 */
	private static final String PREFS_NAME = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager";
	
	/*
	 * Intent action names
	 */
	private static final String ACTION_LOAD   = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE   = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.action.EXPAND";
	
	/*
	 * Intent extra keys
	 */
	private static final String EXTRA_FILE_NAME    = "com.solnorex.onepieceringtone.PlaylistManager.extra.FILENAME";
	/**
	 * The key names a maximum age in milliseconds, read by the LOAD branch of onHandleIntent.
	 */
	private static final String EXTRA_MAX_BEHIND   = "com.solnorex.onepieceringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS       = "com.solnorex.onepieceringtone.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID  = "com.solnorex.onepieceringtone.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solnorex.onepieceringtone.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solnorex.onepieceringtone.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorex.onepieceringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorex.onepieceringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorex.onepieceringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/*
	 * Intent broadcast action names
	 */
	private static final String BROADCAST_ERROR            = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED  = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED   = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solnorex.onepieceringtone.Audio436983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Assigned in onCreate, and every broadcast goes through it, so results reach only receivers
	 * in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread; the same field holds the store for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistFileStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives any one service instance and is visible to the static getters from
	 * other components.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio436983_PlaylistManager() {
		super("Audio436983_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist
	 * from the given file, whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent r = new Intent(ACTION_LOAD, null, context, Audio436983_PlaylistManager.class);
		r.putExtra(EXTRA_FILE_NAME, fileName);
		// A max age of 0 fails the "> 0" test in loadPlaylist, so the file's age is never checked;
		// without this extra onHandleIntent would use its one-day default (86400000 ms).
		r.putExtra(EXTRA_MAX_BEHIND, 0L);
		return r;
	}


	/**
 	* Load playlist from a file; a playlist older than the given
 	* maximum age (if positive) is not used
 	*/
	private Playlist loadPlaylist(String fileName, long maxBehindMilliseconds) {
		// Returns null when the load is cancelled, fails, throws, or finds a stale file; the
		// status it sets (or leaves as set by the caller) tells onHandleIntent which case
		// occurred.
		Playlist r = null;
		playlistLoader = new Playlist.PlaylistFileStore();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistFileStore.State.FAILED ) {
					r = null;
				} else {
					/*
					 * Playlist was loaded from a file, which can be stale
					 */
					long betweenSaved = now - playlistLoader.savedTimeMillis;
					// Example: with a max age of 86400000 and a file saved 90000000 ms ago,
					// betweenSaved exceeds the limit and the result is STALE; a save time later
					// than now (negative difference) is also treated as stale.
					if (maxBehindMilliseconds > 0 && (betweenSaved < 0 || betweenSaved > maxBehindMilliseconds)) {
						r = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						r = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sets the current playlist and
						// broadcasts.
						AudioService.onPlaylistLoaded(r);
					}
				}
			} catch (FileNotFoundException x) {
				// file just not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				// Any other I/O failure; FileNotFoundException, a subclass, is caught above and
				// gives NOT_FOUND instead.
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // loader exists to use
		return r;
	}


	/**
	 * Gives UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper service) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences p = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			r = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return r;
	}


	/**
	 * Sets the playlist that is expanded and saved by this service.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper service) {
		// True only while an expand job is between its EXPANDING status and its final status.
		return readStatus(service) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus s = readStatus(service);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus s = readStatus(service);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}


	/**
	 * The field feeds the broadcast extras, and commit writes synchronously, so readStatus in
	 * other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}


	/**
	 * Receivers learn why the job failed from the status name, which is added to every error
	 * broadcast; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}


	/**
	* Save a playlist to a private file of this application.
	*/
	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist or a missing or empty file name is reported as ERROR_SAVING before any
		// file is opened.
		if (p == null || fileName == null || ("").equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy and CANCEL can see its state; onDestroy,
			// however, leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFileStore(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.state = Playlist.PlaylistFileStore.State.SAVING;
					DataOutputStream out = null;
					try {
						out = new DataOutputStream(
							new BufferedOutputStream(
								openFileOutput(fileName, MODE_PRIVATE)
							)
						);
						playlistLoader.write(out);
						playlistLoader.state = Playlist.PlaylistFileStore.State.DONE;
					} catch (IOException x) {
						// Marks the store FAILED and rethrows, so the outer catch reports
						// ERROR_SAVING.
						playlistLoader.state = Playlist.PlaylistFileStore.State.FAILED;
						throw x;
					} finally {
						if (out != null) {
							try {
								// The nested finally closes the stream even if flushing throws.
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					// Reached only when the write, flush and close have all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILE_NAME, fileName);
					localBroadcastManager.sendBroadcast(i);
				} catch (IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			} // else just can't do anything
		} // else the extras seemed ok
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast in onHandleIntent uses
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A save in progress (status SAVING) is left to finish; otherwise a loader still in the
	 * LOADING or SAVING state is marked CANCELLED, and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		/*
		* Service is being shutdown, so if loading or expanding is
		* still running, tell it to stop
		*/
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.state == Playlist.PlaylistFileStore.State.LOADING
			|| playlistLoader.state == Playlist.PlaylistFileStore.State.SAVING)) {
			playlistLoader.state = Playlist.PlaylistFileStore.State.CANCELLED;
		}
		if (playlistExpander != null
			&& (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
			|| playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	* Handle intents
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// Without the extra, the limit is one day (24 × 60 × 60 × 1000 ms);
				// createLoadIntent passes 0 to disable the check.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_BEHIND, 86400000L);
				if (fileName == null || ("").equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loaded = loadPlaylist(fileName, maxAgeMs);
					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loaded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast, so receivers calling
						// getCurrentPlaylist get the one just loaded.
						setCurrentPlaylist(loaded);
						i.putExtra(EXTRA_FILE_NAME, fileName);
						i.putExtra(EXTRA_PLAYLIST_ID,  loaded.id);
						localBroadcastManager.sendBroadcast(i);
					} else {
						/*
						 * tell the listeners that the playlist was not loaded,
						 * with the status that says why
						 */
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILE_NAME, fileName);
						localBroadcastManager.sendBroadcast(i);
					}
				} // else actually have a file to load, so start loading it in
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist; when it is null, the job ends
				// with ERROR_EXPANDING and no id (see the else branch at the end).
				Playlist playlist = Audio436983_PlaylistManager.currentPlaylist;
				String playlistId = "";
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids must be given; a missing extra leaves 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int resFiles  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName  = intent.getStringExtra(EXTRA_FILE_NAME);
					boolean saveAfterExpanding;
					// Only an empty name turns saving off; a null name with the save flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					if ("".equals(fileName)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that CANCEL or onDestroy on the main thread can
							// cancel it while expand runs here.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.mediaType);
							if (playlistExpander != null) {
								String[] files  = resources.getStringArray(resFiles);
								String[] titles = resources.getStringArray(resTitles);
								String[] descriptions = resources.getStringArray(resDescriptions);
								String[] types = resources.getStringArray(resTrackTypes);
								// The header fields are copied from the source playlist before
								// expanding, so the result keeps its folder, title, description,
								// image and options.
								playlistExpander.path = playlist.folder;
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								playlistExpander.options = playlist.options;
								expanded = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
							}
						}
					}
					// A cancelled expander takes precedence over any result it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which becomes current below.
						AudioService.onPlaylistExpanded(expanded);
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcastManager.sendBroadcast(i);
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				Playlist playlist = Audio436983_PlaylistManager.currentPlaylist;
				// savePlaylist replaces the SAVING status with ERROR_SAVING when there is no
				// current playlist or no file name.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
	 * running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFileStore.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy and its own
				// cancellation of any running work.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
