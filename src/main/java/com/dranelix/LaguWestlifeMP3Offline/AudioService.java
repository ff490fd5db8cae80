package com.dranelix.LaguWestlifeMP3Offline;

/**
 * The player's side of playlists, as far as this part of the app goes: PlaylistManager hands it each
 * playlist that it loads or expands, and it keeps the one handed last as the playlist to play.
 */
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
