package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in them. LoadTask reads and writes it as a file of
 * the app's own; ExpandTask builds its tracks from the app's four parallel string arrays.
 */
public class Playlist
{
    public static class Track
    {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id = "";
    String title = "";
    List<Track> tracks = new ArrayList<>();
    int currentTrack;
    boolean repeat;
    boolean shuffle;
    long position;

    Playlist()
    {
    }

    Playlist(LoadTask loadTask, Context context)
    {
        id = loadTask.playlist.id;
        title = loadTask.playlist.title;
        tracks = loadTask.playlist.tracks;
        currentTrack = loadTask.playlist.currentTrack;
        repeat = loadTask.playlist.repeat;
        shuffle = loadTask.playlist.shuffle;
        position = loadTask.playlist.position;
    }

    /**
     * Loads a playlist from a file of the app's own, or saves one to it. state may be set to CANCELLED
     * from another thread while a load runs; the load then stops between tracks.
     */
    public static class LoadTask
    {
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile LoadState state = LoadState.PENDING;
        long timestamp; // When the file was saved, in milliseconds since the epoch
        Playlist playlist = new Playlist(); // What load() read, or what save() writes

        LoadTask()
        {
        }

        LoadTask(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return (state == LoadState.CANCELLED);
        }

        // Throws FileNotFoundException when there is no such file, and IOException when it can't be read
        void load(Context context, String filename) throws IOException
        {
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            try
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                try
                {
                    timestamp = in.readLong();
                    playlist.id = in.readUTF();
                    playlist.title = in.readUTF();
                    playlist.currentTrack = in.readInt();
                    playlist.repeat = in.readBoolean();
                    playlist.shuffle = in.readBoolean();
                    playlist.position = in.readLong();
                    int trackCount = in.readInt();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                        playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                } finally
                {
                    in.close();
                }
            } catch (IOException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.RUNNING)
                state = LoadState.FINISHED;
        }

        void save(Context context, String filename) throws IOException
        {
            timestamp = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try
            {
                out.writeLong(timestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.title);
                out.writeInt(playlist.currentTrack);
                out.writeBoolean(playlist.repeat);
                out.writeBoolean(playlist.shuffle);
                out.writeLong(playlist.position);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks)
                {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } finally
            {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist's tracks from four parallel arrays, whose entries are taken as they stand.
     * cancel() may be called from another thread; the expansion then stops between tracks.
     */
    public static class ExpandTask
    {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        final String id;
        final String title;
        int currentTrack;
        boolean repeat;
        boolean shuffle;
        long position;
        private final List<Track> tracks = new ArrayList<>();

        ExpandTask(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled()
        {
            return (state == ExpandState.CANCELLED);
        }

        ExpandTask expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (isCancelled())
                return this;
            state = ExpandState.RUNNING;
            int trackCount = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            if (state == ExpandState.RUNNING)
                state = ExpandState.FINISHED;
            return this;
        }

        Playlist toPlaylist()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.tracks = new ArrayList<>(tracks);
            playlist.currentTrack = currentTrack;
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.position = position;
            return playlist;
        }
    }
}
