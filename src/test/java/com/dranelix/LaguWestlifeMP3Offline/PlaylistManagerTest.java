/*
 * Drives the PlaylistManager service through Host. Host starts it with an intent and lets its
 * worker finish, and the test then checks the local broadcasts Host recorded, the current playlist
 * and AudioService.playlist. Both playlists are static and reset before each test so none leaks
 * into the next. The tests cover expand, save and load, the status kept in shared preferences,
 * failure statuses, and a cancel that arrives before the work it stops.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import static com.dranelix.LaguWestlifeMP3Offline.PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    private Host host;

    @Before
    public void setUp() {
        // Only broadcasts of these five actions are recorded; others sent by the service are not
        // seen by last().
        host = new Host(BROADCAST_LOADED, BROADCAST_NOT_LOADED, BROADCAST_EXPANDED, BROADCAST_ERROR, BROADCAST_PLAYLIST_SAVED);
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for PlaylistManager; the filename may be null, which the save test
        // relies on.
        return new Intent(action, null, host.app, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Holds id, title, current track, repeat and position but no tracks; expanding must fill the
     * tracks from resource arrays and keep these fields.
     */
    private static Playlist compressed() {
        Playlist playlist = new Playlist();
        playlist.id = "hits";
        playlist.title = "Hits";
        playlist.currentTrack = 1;
        playlist.repeat = true;
        playlist.position = 1234;
        return playlist;
    }

    private Intent expandIntent() {
        // Each array is passed by resource id; the expand test shows they yield two tracks.
        return intent(ACTION_EXPAND, "hits.pl").putExtra(EXTRA_FILES_RES_ID, R.array.encoded_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.encoded_titles).putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.encoded_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.encoded_track_types);
    }

    @Test
    public void expandBuildsTracksFromArraysThenSaves() {
        setCurrentPlaylist(compressed());
        // EXTRA_SAVE_AFTER_EXPANDING makes the same run also save, which broadcasts PLAYLIST_SAVED
        // with the filename.
        host.start(MANAGER, expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("hits", host.last(BROADCAST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("hits.pl", host.last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(2, expanded.tracks.size());
        Playlist.Track track = expanded.tracks.get(1);
        // Joined with spaces, so one assertion checks file, title, description and type of the
        // second track.
        assertEquals("track_2.mp3 Track 2 Second placeholder track audio", track.file + " " + track.title + " " + track.description + " " + track.type);
        assertEquals(1, expanded.currentTrack);
        assertTrue(expanded.repeat);
        assertEquals(1234, expanded.position);
    }

    @Test
    public void loadReadsSavedPlaylistAndHandsItToAudioService() {
        setCurrentPlaylist(compressed());
        host.start(MANAGER, expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        // Cleared so the following load can only get the playlist from the saved file.
        setCurrentPlaylist(null);

        host.start(MANAGER, intent(ACTION_LOAD, "hits.pl"));
        assertEquals("hits", host.last(BROADCAST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Hits", loaded.title);
        assertEquals("Track 2", loaded.tracks.get(1).title);
        assertEquals(1234, loaded.position);
    }

    @Test
    public void keptStatusIsReadByAnyComponentAsWorkGoesOn() {
        List<String> statuses = new ArrayList<>();
        // Runs on every change to the status preferences and records the status with the three
        // flags. For example, EXPANDING sets all three, SAVING only isSavingOrExpanding and
        // LOADING only isLoadingOrExpanding.
        SharedPreferences.OnSharedPreferenceChangeListener watcher = (prefs, key) -> statuses.add(getStatus(host.app) + " "
                + isLoadingOrExpanding(host.app) + " " + isSavingOrExpanding(host.app) + " " + isExpanding(host.app));
        host.app.getSharedPreferences(SHARED_PREFS_KEY, 0).registerOnSharedPreferenceChangeListener(watcher);
        setCurrentPlaylist(compressed());
        // The worker's part runs on this thread here, so each status is seen as it is kept
        PlaylistManager manager = Robolectric.buildService(MANAGER).create().get();
        // Calling onHandleIntent directly skips the worker thread, so each kept status reaches the
        // listener in order.
        manager.onHandleIntent(expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        manager.onHandleIntent(createLoadIntent(host.app, "hits.pl"));
        assertEquals(List.of("EXPANDING true true true", "EXPANDED false false false", "SAVING false true false",
                "SAVED false false false", "LOADING true false false", "FRESH false false false"), statuses);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws InterruptedException {
        setCurrentPlaylist(compressed());
        host.start(MANAGER, intent(ACTION_SAVE, "hits.pl"));
        // Waiting 5 ms makes the saved file older than the 1 ms maximum age below, so the load
        // reports STALE.
        Thread.sleep(5);

        host.start(MANAGER, intent(ACTION_LOAD, "hits.pl").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", host.last(BROADCAST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // A name never saved gives NOT_FOUND, and AudioService.playlist stays null because setUp
        // cleared it.
        host.start(MANAGER, createLoadIntent(host.app, "none.pl"));
        assertEquals("NOT_FOUND", host.last(BROADCAST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertNull(host.last(BROADCAST_LOADED));
        assertNull(AudioService.playlist);
        // An empty filename is an error broadcast with ERROR_LOADING rather than a NOT_LOADED
        // report.
        host.start(MANAGER, intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveWithoutPlaylistOrNameIsAnError() {
        // setUp left no current playlist, so saving fails.
        host.start(MANAGER, intent(ACTION_SAVE, "hits.pl"));
        assertEquals("ERROR_SAVING", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // Cleared so the next last() can only find the broadcast of the second save.
        host.received.clear();
        setCurrentPlaylist(compressed());
        host.start(MANAGER, intent(ACTION_SAVE, null));
        assertEquals("ERROR_SAVING", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(host.last(BROADCAST_PLAYLIST_SAVED));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        setCurrentPlaylist(compressed());
        // Saved first so the load has a file to read and its error can only come from the cancel.
        host.start(MANAGER, intent(ACTION_SAVE, "hits.pl"));
        Intent[] work = {createLoadIntent(host.app, "hits.pl"), expandIntent()};
        String[] cancelled = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < work.length; i++) {
            host.received.clear();
            // Created but not yet started, so nothing is queued before the cancel.
            PlaylistManager manager = Robolectric.buildService(MANAGER, work[i]).create().get();
            // Cancel arrives with start id 1 and the work with id 2. The work must then end with
            // one error broadcast carrying the matching cancelled status, and the kept status must
            // be the same.
            manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
            manager.onStartCommand(work[i], 0, 2);
            Host.idle();
            assertEquals(1, host.received.size());
            assertEquals(BROADCAST_ERROR, host.received.get(0).getAction());
            assertEquals(cancelled[i], host.received.get(0).getStringExtra(EXTRA_STATUS));
            assertEquals(cancelled[i], getStatus(host.app).name());
            assertNull(host.last(BROADCAST_LOADED));
            assertNull(host.last(BROADCAST_EXPANDED));
        }
    }
}
