/*
 * Background service that loads, expands and saves the playlist on a single worker thread,
 * reporting each outcome through local broadcasts and through a status persisted in shared
 * preferences. LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent, while
 * CANCEL is acted on in onStartCommand on the main thread so it can flag a task that is still
 * running. A successful load or expand is cached in a static field, and EXPAND and SAVE work on
 * whatever that field holds. Other components read progress through the static getStatus helpers,
 * which consult only the persisted status.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    /**
     * Every ACTION_ and BROADCAST_ name begins with the string returned by getActionPrefix, so one
     * prefix test covers all of them.
     */
    public static final String ACTION_LOAD = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is an empty string; otherwise EXPAND saves the expanded playlist
     * to that filename after broadcasting it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource-id extras name string arrays holding the encoded files, titles,
     * descriptions and track types that EXPAND hands to Playlist.ExpandTask.expand; an absent
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts, so listeners can tell
     * outcomes apart.
     */
    public static final String EXTRA_STATUS = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcasts sent by this service to notify listeners of changes to this service's state
    public static final String BROADCAST_LOADED = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.broadcast.PLAYLIST_SAVED"; // Broadcast that this playlist has been saved
    /**
     * Name of the private preferences file; saveStatus writes the status under PREF_STATUS and
     * getStatus reads it back.
     */
    public static final String SHARED_PREFS_KEY = "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a single intent and is reachable from the static accessors;
     * it is replaced only by a successful load or expand broadcast, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // Cache a reference to the currently-loaded playlist
    private LocalBroadcastManager broadcastManager;
    /**
     * The task fields and flags are volatile because onStartCommand and onDestroy write them on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.LoadTask loadTask;
    private volatile Playlist.ExpandTask expandTask;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled; // Set to true if the user cancels the load or expand operation
    /**
     * In-memory copy of the last status, used to fill EXTRA_STATUS; the static helpers read the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so any file that loads without
     * failing or being cancelled is accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        // All actions sent by this service have this prefix
        return "com.dranelix.LaguWestlifeMP3Offline.Audioplayer_1588837058_cbc775d276.PlaylistManager.";
    }

    // Called internally if the status of the service changes. The status is saved and
    // can be consulted via the getStatus() method by any activity needing to know the current status
    private void setStatus(PlaylistStatus status)
    {
        // Both copies are updated so the broadcasts from this instance and callers of getStatus
        // agree on the value.
        this.status = status;
        // saveStatus uses commit, which writes synchronously, so the status is stored before any
        // broadcast that follows.
        saveStatus(PREF_STATUS, status);
    }

    // Retrieve the saved status
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Stays UNKNOWN when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name;
        // saveStatus, the only writer of this key, stores name().
        if ((prefs != null) && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts here as well because an EXPAND with EXTRA_SAVE_AFTER_EXPANDING writes
        // the file once expansion ends.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If we're loading the playlist then cancel the load before destroying ourselves, but don't interrupt a save
        if (status != PlaylistStatus.SAVING)
        {
            // A load is cancelled by writing CANCELLED into its state; savePlaylist reuses the
            // loadTask field, which is why a SAVING status leaves it untouched.
            if ((loadTask != null) && ((loadTask.state == Playlist.LoadTask.LoadState.PENDING) || (loadTask.state == Playlist.LoadTask.LoadState.RUNNING)))
                loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
        }
        // Also do this if we're expanding the playlist
        if ((expandTask != null) && ((expandTask.state == Playlist.ExpandTask.ExpandState.PENDING) || (expandTask.state == Playlist.ExpandTask.ExpandState.RUNNING)))
            expandTask.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // This method executes in a background thread, so time-consuming methods can be called from here
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent passes 0 instead,
                // which turns the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename))
                {
                    // loadPlaylist returns a playlist only after setting FRESH; for a stale,
                    // missing, failed or cancelled file it returns null.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If the load was cancelled, broadcast the cancellation instead of the result
                    if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled()))
                    {
                        // A cancelled load is reported through BROADCAST_ERROR with
                        // CANCELLED_LOADING, not through NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else
                {
                    // A null or empty filename is rejected before any file access; broadcastError
                    // leaves out a null filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // NOT_LOADED carries whatever status loadPlaylist left, so listeners can tell
                // STALE from NOT_FOUND or ERROR_LOADING.
                if (playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist cached by an earlier LOAD or setCurrentPlaylist;
                // its id is kept so error broadcasts can still name it when expansion produces
                // nothing.
                Playlist compressedPlaylist = currentPlaylist;
                Playlist playlist = null;
                String compressedPlaylistId = null;
                if (compressedPlaylist != null) {
                    compressedPlaylistId = compressedPlaylist.id;
                    final int encodedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int encodedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int encodedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int encodedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist later rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // If the user cancels the expansion, stop expanding and broadcast the cancellation
                    if (cancelled)
                    {
                        // Only the flag is checked at this point; a CANCEL that arrives during
                        // expansion is seen through expandTask.isCancelled below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                        return;
                    } else if (compressedPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The task is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it while it works.
                            expandTask = new Playlist.ExpandTask(compressedPlaylist.id, compressedPlaylist.title);
                            if (expandTask != null)
                            {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no array, including the default 0.
                                String[] encodedFiles = resources.getStringArray(encodedFilesResId);
                                String[] encodedTitles = resources.getStringArray(encodedTitlesResId);
                                String[] encodedDescriptions = resources.getStringArray(encodedDescriptionsResId);
                                String[] encodedTrackTypes = resources.getStringArray(encodedTrackTypesResId);
                                expandTask.currentTrack = compressedPlaylist.currentTrack;
                                expandTask.repeat = compressedPlaylist.repeat;
                                expandTask.shuffle = compressedPlaylist.shuffle;
                                expandTask.position = compressedPlaylist.position;
                                playlist = expandTask.expand(encodedFiles, encodedTitles, encodedDescriptions, encodedTrackTypes).toPlaylist();
                            }
                        }
                    }
                    // If the expansion was cancelled, broadcast the cancellation
                    if ((expandTask != null) && expandTask.isCancelled())
                    {
                        // A cancel detected here skips both the EXPANDED status and the save, even
                        // when expand returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                    }
                    else
                    {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before
                            // broadcastPlaylistExpanded replaces the cache, so until then
                            // currentPlaylist still holds the compressed one.
                            AudioService.onPlaylistExpanded(playlist);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, compressedPlaylistId);
                        }

                        if (playlist != null)
                        {
                            // The save follows the broadcast, so listeners receive EXPANDED before
                            // the status moves to SAVING and then SAVED or ERROR_SAVING.
                            broadcastPlaylistExpanded(playlist);
                            // If told to save the playlist file after it's expanded, then do so
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                    }
                }
                else
                {
                    // With nothing cached to expand, the id is still null, so the error broadcast
                    // has no EXTRA_PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compressedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and turns a null cache or a missing filename into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
                // This will be handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A CANCEL request is handled here, on the main thread, so that it takes effect
        // while a load or expand operation is still running in onHandleIntent()
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag covers a CANCEL that arrives before any task object exists.
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.LoadTask.LoadState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // Stopping the service runs onDestroy, which flags any pending or running task a
                // second time.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisec)
    {
        Playlist playlist = null;
        loadTask = new Playlist.LoadTask();
        if (loadTask != null)
        {
            try
            {
                // The time is taken before loading, so a file's age is measured from when the load
                // began.
                long timeNow = System.currentTimeMillis();
                loadTask.load(this, filename);
                // Check that loading the playlist wasn't cancelled and didn't fail before we return it
                if (loadTask.isCancelled() || (loadTask.state == Playlist.LoadTask.LoadState.FAILED))
                    playlist = null;
                else
                {
                    // Example: with the one-day default of 86,400,000 ms, a file stamped 25 hours
                    // before timeNow is over the limit and becomes STALE; a timestamp later than
                    // timeNow gives a negative age and is also STALE unless the limit is 0 or
                    // less.
                    long fileAge = (timeNow - loadTask.timestamp);
                    // If a maximum age is set then check this playlist is not too old before using it. If it is, mark it stale
                    if ((maxAgeMillisec <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisec))) {
                        // Only a fresh playlist is built and passed to AudioService; a stale one
                        // returns null and the caller broadcasts NOT_LOADED.
                        playlist = new Playlist(loadTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e)
            {
                // Caught before IOException, of which it is a subclass, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The save wraps the playlist in a new LoadTask and stores it in the shared
                // loadTask field, replacing any finished load task.
                loadTask = new Playlist.LoadTask(playlist);
                if (loadTask != null)
                    {
                        try {
                            loadTask.save(this, filename);
                            // SAVED is stored before BROADCAST_PLAYLIST_SAVED goes out, so a
                            // receiver calling getStatus sees the final value.
                            setStatus(PlaylistStatus.SAVED);
                            broadcastPlaylistSaved(filename);
                        } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_SAVING);
                            broadcastError(filename, null);
                        }
                }
            } else
            {
                // A missing filename and a null playlist both end as ERROR_SAVING with a
                // BROADCAST_ERROR.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // Same file and mode as getStatus, so the key written here is the one read there.
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cache changes only on a successful load; callers pass a non-null playlist, since its
        // id is read without a check.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the compressed one in the cache, so a later SAVE writes
        // the expanded form.
        currentPlaylist = playlist;
        if (playlist != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share one action, so this status is how listeners tell cancellation from
        // load, expand and save errors.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // LOAD and SAVE errors pass a filename, EXPAND errors a playlist id; null values are left
        // out of the intent.
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // A playlist set here is the one the next EXPAND or SAVE intent works on.
        currentPlaylist = playlist;
    }
}
