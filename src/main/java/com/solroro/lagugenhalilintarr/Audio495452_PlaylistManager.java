/*
 * Runs playlist work off the main thread: loading a saved playlist file, expanding a loaded
 * playlist with tracks from string-array resources, and saving a playlist to the app's private
 * storage. The intent's action picks the branch in onHandleIntent, and results go out as local
 * broadcasts carrying the filename, the playlist ID or a status name. The current playlist lives
 * in a static field, so an expand or save request works on whatever the last load or expand
 * produced, and AudioService is told of each loaded or expanded playlist. Progress is kept both in
 * a field and in shared preferences, which the static isLoading, isExpanding and isSaving helpers
 * read for other components. A cancel request is caught in onStartCommand on the main thread and
 * sets flags that the running work checks.
 */
package com.solroro.lagugenhalilintarr;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread, which is why the fields shared between them
 * are volatile.
 */
public class Audio495452_PlaylistManager extends IntentService
{
	// The playlist most recently loaded or expanded by this service, shared with other threads
	private static Playlist loadedPlaylist;

	private static final String ACTION_PREFIX = "com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * All of these are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the Audio495452 part
	private static final String EXTRA_PREFIX = "com.solroro.lagugenhalilintarr.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The last status is persisted under this file name and key, so other components can read it
	 * without a reference to the running service.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.solroro.lagugenhalilintarr.Audio495452.PlaylistManager";
	public static final String SHARED_PREFERENCES_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	// Information about the data file
	private volatile Playlist.PlaylistFileState fileState;
	// Builder for expanding the playlist from the resource files
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Written on the main thread by a cancel request and read on the worker thread. Once set it
	 * stays true for the life of this instance, so later load and expand intents handled by the
	 * same instance also take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The following static methods are the interface to other threads into
	// the workings of this service; the status is read from the shared preferences

	static void setLoadedPlaylist(Playlist loaded)
	{
		loadedPlaylist = loaded;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both helpers return true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	public Audio495452_PlaylistManager()
	{
		super("Audio495452_PlaylistManager");
	}

	// Creates an intent that loads the playlist from the given file without an age limit
	static Intent createLoadIntent(Context caller, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				caller, Audio495452_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist. Without this extra, ACTION_LOAD falls back to
		// 24 h.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// Nothing much to do here; the loading and parsing of the data file
		// happens in onHandleIntent
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Because the worker thread may be busy in onHandleIntent, the flags are set here at once
		// instead of waiting in the queue; the cancel intent is still passed to super and later
		// reaches onHandleIntent as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This service is an IntentService, so long-running code in onHandleIntent
			// is stopped by setting flags that onHandleIntent checks
			this.cancelled = true;
			if (this.fileState != null)
			{
				this.fileState.state = Playlist.PlaylistFileState.FileState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}

			this.stopSelf();      // Stop the service
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A read in progress is marked cancelled, but savePlaylist sets SAVING before it marks the
		// file state WRITING and changes the status only after the write ends, so a write it
		// started is left alone.
		if (this.status != PlaylistStatus.SAVING && this.fileState != null &&
				(this.fileState.state == Playlist.PlaylistFileState.FileState.READING ||
						this.fileState.state == Playlist.PlaylistFileState.FileState.WRITING))
		{
			this.fileState.state = Playlist.PlaylistFileState.FileState.CANCELLED;
		}
		// Only a builder that has not finished is cancelled; a finished one is left as it is.
		if (this.expander != null &&
				(this.expander.loadMode == Playlist.PlaylistBuilder.LoadMode.PENDING ||
						this.expander.loadMode == Playlist.PlaylistBuilder.LoadMode.RUNNING))
		{
			// Cancel the expansion
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Load the playlist data from the specified file
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 h applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing extra gives null here; the error broadcast then carries no filename
				// extra, and its status is ERROR_LOADING.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel sources wins over a result, so a playlist that did load
				// is neither stored nor broadcast here.
				if (this.cancelled ||
						(this.fileState != null && this.fileState.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Signal completion of file loading
				if (loaded != null)
				{
					if (loaded != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = loaded;      // save to return to other threads
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the file state ended FAILED without an exception.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Finish loading the playlist from this app's resources
				// This code assumes that the resource ID is for a string array
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expand; with none there
				// is nothing to expand.
				Playlist incompletePlaylist = loadedPlaylist;
				if (incompletePlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = incompletePlaylist.playlistId;

				Playlist newPlaylist = null;
				// A missing extra yields 0, which is not a valid resource ID, so getStringArray
				// would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so a save can still be requested;
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, incompletePlaylist.playlistId);
				}
				else if (incompletePlaylist != null)
				{
					Resources res = this.getResources();
					if (res != null)
					{
						// Kept in the field so a cancel request or onDestroy can stop it while
						// setTracks and build run. It keeps the source playlist's ID and load
						// mode.
						this.expander = new Playlist.PlaylistBuilder(incompletePlaylist.playlistId, incompletePlaylist.loadMode);
						if (expander != null)
						{
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);

							// Copy the playlist's properties to the builder
							expander.title = incompletePlaylist.title;
							expander.description = incompletePlaylist.description;
							expander.type = incompletePlaylist.type;
							expander.flag = incompletePlaylist.flag;
							// In shuffle mode the expanded playlist gets its shuffle order
							expander.shuffleMode = incompletePlaylist.shuffleMode;

							newPlaylist = expander.setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}
				// Either successfully expanded the playlist or the resource access failed
				if (this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null)
				{
					// If a save follows, the status moves on to SAVING and then SAVED or
					// ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(newPlaylist);

					// Broadcast BROADCAST_PLAYLIST_EXPANDED
					if (newPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;    // save to return to other threads
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the expanded playlist if requested
					if (saveAfterExpanding)
					{
						// savePlaylist sends its own saved or error broadcast after the expanded
						// one.
						this.savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand stored; when there is none, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand()
			}
		}
	}

	/**
	 * Each call replaces the shared file state, so a cancel request marks only the read now under
	 * way.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		this.fileState = new Playlist.PlaylistFileState();

		Playlist loadedPlaylist = null;
		if (this.fileState != null)
		{
			try
			{
				// Taken before reading, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				this.fileState.load(this, filename);

				if (!this.fileState.isCancelled() && this.fileState.state != Playlist.PlaylistFileState.FileState.FAILED)
				{
					long lastModifiedAge = now - this.fileState.lastModified;
					// With the one-day default of 86,400,000 ms, a file modified 3 h ago has age
					// 10,800,000 and is FRESH, while one modified 25 h ago is STALE. A
					// lastModified in the future gives a negative age and is STALE unless the
					// limit is 0 or less.
					if (maxAgeInMilliseconds <= 0 || (lastModifiedAge >= 0 && lastModifiedAge <= maxAgeInMilliseconds))
					{
						loadedPlaylist = new Playlist(this.fileState, this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e1)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null whenever the file was stale, missing, unreadable, failed or cancelled.
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		this.fileState = new Playlist.PlaylistFileState(playlist);
		if (this.fileState == null) return;

		try
		{
			Playlist.PlaylistFileState fileState = this.fileState;
			// WRITING is visible to onDestroy, which leaves a file in this state alone while the
			// status is SAVING.
			fileState.state = Playlist.PlaylistFileState.FileState.WRITING;
			DataOutputStream out = null;
			try
			{
				out = new DataOutputStream(new BufferedOutputStream(
						this.openFileOutput(filename, Context.MODE_PRIVATE)));
				fileState.write(out);
				fileState.state = Playlist.PlaylistFileState.FileState.WRITTEN;
			}
			catch (IOException e)
			{
				fileState.state = Playlist.PlaylistFileState.FileState.FAILED;
				throw e;
			}
			finally
			{
				// Close runs even if flush throws. An IOException from write, flush or close
				// reaches the outer catch, so SAVED is broadcast only when all three succeed.
				try
				{
					if (out != null)
					{
						try
						{
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
				}
				catch (IOException e2)
				{
					throw e2;
				}
			}
			// At this point, no exceptions were thrown

			// Signal completion of file writing
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field is updated first for this thread; commit then writes the preference
		// synchronously, so a readStatus on another thread after this returns sees the new value.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN; a stored string that names no enum constant
		// makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The broadcast carries the current status, so callers set the error or cancel status first,
	 * as every call in this class does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
