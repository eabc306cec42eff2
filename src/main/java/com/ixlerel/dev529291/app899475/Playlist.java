/*
 * Keeps a fixed list of tracks and walks it through the current index: next and previous turn that
 * index into a position in play order, which is the index itself in SEQUENTIAL mode and a lookup
 * in the order array in SHUFFLE mode. PlaylistExpander assembles a list inside the class lock from
 * resource arrays, reading .m3u and .pls entries on the way; PlaylistLoader writes a timestamp
 * line plus the JSON form and reads them back, parsing through fromJson under the same lock.
 * prepareSync takes that lock too, so its caller waits behind any build or parse in progress.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with its current track, repeat and play modes, shuffle order and the
 * metadata of the list. PlaylistExpander builds it from the track arrays, expanding .m3u and .pls
 * lists into their tracks; PlaylistLoader saves it to and loads it from a JSON file in the app's
 * files.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlayMode {SEQUENTIAL, SHUFFLE}

    /** How PlaylistExpander treats entries of type "playlist": AUTOMATIC adds the tracks they list. */
    public enum ExpandMode {AUTOMATIC}

    /** Who moves on: the user (MANUAL) or the end of the current track (AUTOMATIC). */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    /** The track type of an .m3u or .pls list that the expander replaces by its tracks. */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Identity used by isSameAs; the expander sets it from its id or, when that is null, from its
     * path.
     */
    public String id;
    public String name;
    /** Folder of the asset tracks, relative to the assets root; empty for the root. */
    public String folder;
    public String author;
    public String category;
    public String description;
    public String imageUrl;
    public String artwork;
    public String options;
    /** Class name of the activity showing this list. */
    public String ownerClassName;
    /**
     * Within this class autoPlay, shuffle, repeat and continuous are only copied and saved; next,
     * previous and shuffle() go by repeatMode and playMode instead.
     */
    public boolean autoPlay;
    public boolean shuffle;
    public boolean repeat;
    public boolean continuous;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Set once in the constructor, where order is sized from it, so the track count must stay
     * fixed afterwards.
     */
    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: order[position] is a track index. */
    private final int[] order;
    /** -1 while no track is current. */
    private int currentIndex = -1;

    /**
     * Starts with the identity order 0, 1, 2, …, the same order SEQUENTIAL play uses, and with no
     * current track.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /**
     * Playlists are built and loaded on the managers' worker threads, under the class lock. Taking
     * that lock here waits for a build in progress and makes the latest built lists visible to the
     * calling thread before it compares them.
     */
    public static synchronized void prepareSync() {
    }

    /** True when any of the tracks is an .m3u or .pls list, which then has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // types and files are parallel arrays read at the same index, so files must be at least as
        // long as types; an entry counts only with type playlist and a non-empty file name.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /** The same list (same id), though maybe another copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** True only for this very object; a reloaded copy isSameAs but does not match. */
    public boolean matches(Object other) {
        return other == this;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is stored unchecked; an out-of-range value behaves like no current track, since
     * getCurrentItem gives null and next then starts from the first track in play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).url, url))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. The end of a track (AUTOMATIC) stays on it with
     * repeat ONE_TRACK, goes round to the first with ALL_TRACKS, and with OFF stops at the last
     * one: then nothing changes and false is returned. The user (MANUAL) always moves on, going
     * round at the end. With no current track, the first one in play order becomes current.
     *
     * @return false when there is no next track to play
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty())
            return false;
        boolean automatic = (advanceType == AdvanceType.AUTOMATIC);
        // ONE_TRACK holds only for the end of a track with a track current; a manual skip or no
        // current track falls through to the normal move.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // Example, SEQUENTIAL with 3 tracks and current 2: position 3 equals the size, so
        // AUTOMATIC with OFF returns false and keeps track 2, while MANUAL or ALL_TRACKS wraps to
        // track 0. With no current track positionOf gives -1, so position 0 is chosen.
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (automatic && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order, going round to the last one. */
    public void previous() {
        if (items.isEmpty())
            return;
        // Example, 3 tracks and no current track: -1 - 1 is negative, so position 2, the last in
        // play order, becomes current; in SHUFFLE mode that is order[2].
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = items.size() - 1;
        currentIndex = trackAt(position);
    }

    /** Draws a new play order for SHUFFLE mode; the current track comes first in it. */
    public void shuffle() {
        // Fisher–Yates shuffle of the order array; it does not check playMode, and trackAt reads
        // the order only in SHUFFLE mode.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int track = order[i];
            order[i] = order[j];
            order[j] = track;
        }
        // Swaps the current track to position 0, e.g. drawn order [2, 0, 1] with current 1 becomes
        // [1, 0, 2]; with no current track (-1) nothing matches and the drawn order stays.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** True when the other list has the same shuffle order as this one. */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Position of a track in play order, -1 for none. */
    private int positionOf(int index) {
        // positionOf gives -1 for no current track, which next and previous rely on: next adds one
        // to reach position 0, previous subtracts one and wraps to the last position.
        if (!isValidIndex(index))
            return -1;
        if (playMode != PlayMode.SHUFFLE)
            return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private int trackAt(int position) {
        // Inverse of positionOf; position must lie in 0..size-1, which next and previous ensure by
        // wrapping.
        return playMode == PlayMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Key names here must match those fromJson reads; enums go out by name(), so renaming a
     * constant makes older files fail in valueOf. org.json's put removes a key given a null value,
     * and fromJson turns the missing key back into null through optString.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("description", item.description)
                    .put("type", item.type.typeName));
        }
        JSONArray playOrder = new JSONArray();
        for (int track : order)
            playOrder.put(track);
        return new JSONObject().put("id", id).put("name", name).put("folder", folder).put("author", author)
                .put("category", category).put("description", description).put("imageUrl", imageUrl)
                .put("artwork", artwork).put("options", options).put("ownerClassName", ownerClassName)
                .put("autoPlay", autoPlay).put("shuffle", shuffle).put("repeat", repeat).put("continuous", continuous)
                .put("repeatMode", repeatMode.name()).put("playMode", playMode.name()).put("state", state.name())
                .put("currentIndex", currentIndex).put("order", playOrder).put("tracks", tracks);
    }

    /**
     * Runs under the class lock, like build and prepareSync. Strings come back through optString
     * with a null fallback, while booleans, enums, currentIndex and order use throwing getters, so
     * a file without them fails with JSONException, which getPlaylist wraps in IOException.
     */
    private static synchronized Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.fromName(track.getString("type")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
        playlist.folder = json.optString("folder", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.options = json.optString("options", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.autoPlay = json.getBoolean("autoPlay");
        playlist.shuffle = json.getBoolean("shuffle");
        playlist.repeat = json.getBoolean("repeat");
        playlist.continuous = json.getBoolean("continuous");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
        playlist.state = AudioService.State.valueOf(json.getString("state"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray playOrder = json.getJSONArray("order");
        // Copies the saved order position by position over the constructor's identity order;
        // toJson wrote one entry per track.
        for (int i = 0; i < playOrder.length(); i++)
            playlist.order[i] = playOrder.getInt(i);
        return playlist;
    }

    /**
     * Saves a playlist to, and loads it from, a file in the app's files. The file's first line is
     * a JSON header with the time it was saved (timestamp, in milliseconds); the rest is the
     * playlist as JSON. Loading reads the header first, so a caller can drop a stale file unread.
     */
    public static class PlaylistLoader {

        public enum LoaderCancelMode {NONE, CANCELLED}

        private static final String KEY_TIMESTAMP = "timestamp";

        /**
         * volatile so a cancel set on another thread is seen by whichever thread calls
         * isCancelled.
         */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /** When the file was saved, read by load() and set by save(). */
        public long timestamp;

        /**
         * Null on a loader made with the no-argument constructor; only save uses it.
         */
        private final Playlist playlist;
        private String filename;
        /**
         * volatile because isLoading, isSaving and hasFailed are read from other threads while the
         * work runs.
         */
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        /** A loader that loads a playlist. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header. A missing file throws FileNotFoundException; a file
         * without a valid header makes hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // The filename is kept so getPlaylist can reopen the same file. For an empty file
            // readLine gives null, and String.valueOf turns it into the text null, which is not a
            // JSON object, so it sets failed like any bad header.
            this.filename = filename;
            loading = true;
            try (BufferedReader reader = open(context, filename)) {
                timestamp = new JSONObject(String.valueOf(reader.readLine())).getLong(KEY_TIMESTAMP);
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /** Reads the playlist of the file load() opened. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Reopens the file instead of continuing load's reader, skips the header line and
            // rejoins the rest with newlines; filename must have been set by load() first.
            loading = true;
            try (BufferedReader reader = open(context, filename)) {
                reader.readLine();
                StringBuilder body = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; )
                    body.append(line).append('\n');
                return fromJson(new JSONObject(body.toString()));
            } catch (JSONException e) {
                // A malformed body is reported as IOException, the same type a read error gives.
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /** Writes the header, stamped now, and the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            // MODE_PRIVATE replaces any existing file; the timestamp is updated before the body is
            // written, so it changes even when writing the body then fails.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                timestamp = System.currentTimeMillis();
                // JSONObject.toString has no line breaks, so the header is exactly the one line
                // load reads and getPlaylist skips.
                writer.write(new JSONObject().put(KEY_TIMESTAMP, timestamp) + "\n");
                writer.write(playlist.toJson().toString());
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static BufferedReader open(Context context, String filename) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types). An
     * entry of type "playlist" is an .m3u or .pls list, an asset path (in the folder, like the
     * tracks) or an http(s) URL, that is read when building and replaced by the tracks it lists;
     * a track of a list is a live stream when its length is negative (#EXTINF:-1, LengthN=-1).
     * The build can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        /**
         * Splits a PLS line into key, entry number and value: File2=song.mp3 gives file, 2 and
         * song.mp3, case-insensitively; lines such as NumberOfEntries or Version do not match and
         * are ignored.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(file|title|length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

        /** Opens the asset lists. */
        public Context context;
        /** The id of a list built from a Context, and the asset folder of its tracks. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /** The asset folder of the tracks and lists; path when not set. */
        public String folder;
        public String author;
        public String category;
        public String description;
        public String imageUrl;
        public String artwork;
        public String options;
        public boolean autoPlay;
        public boolean shuffle;
        public boolean repeat;
        public boolean continuous;

        /**
         * When null, build uses path as the list id instead.
         */
        private final String id;
        private final String name;
        /**
         * Each entry holds file, title, description and type at indices 0 to 3, as build reads
         * them.
         */
        private final List<String[]> entries = new ArrayList<>();
        private volatile boolean cancelled;
        /**
         * Set by build on its worker thread and volatile so isRunning and isPending see them from
         * other threads.
         */
        private volatile boolean running;
        private volatile boolean finished;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander(Context context) {
            this(null, null);
            this.context = context;
        }

        /** Adds the tracks of the four parallel string arrays. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Reads every array up to files.length, so the others must be at least as long; calls
         * append, so two calls give both sets in order.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++)
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            return this;
        }

        /**
         * Builds the playlist, reading each list entry. Returns null when a list can't be read or
         * the build is cancelled.
         */
        public Playlist build() {
            // running and finished are reset in the finally block, so a cancelled or failed build
            // also ends finished and isPending stays false afterwards.
            running = true;
            // folder defaults to path once and stays set on this expander.
            if (folder == null)
                folder = path;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] entry : entries) {
                    // Cancellation is checked before each entry, inside expand before each line,
                    // and once more after the loop, so a cancel during the last list still returns
                    // null.
                    if (cancelled)
                        return null;
                    if (TYPE_PLAYLIST.equals(entry[3]))
                        items.addAll(expand(entry[0], entry[1], entry[2]));
                    else
                        items.add(new AudioItem(entry[0], entry[1], entry[2], AudioItem.Type.fromName(entry[3])));
                }
                if (cancelled)
                    return null;
                // The list is created and filled inside the class lock that prepareSync and
                // fromJson also take, so a thread entering prepareSync afterwards sees every field
                // set here.
                synchronized (Playlist.class) {
                    Playlist playlist = new Playlist(id != null ? id : path, name, items);
                    playlist.folder = folder;
                    playlist.author = author;
                    playlist.category = category;
                    playlist.description = description;
                    playlist.imageUrl = imageUrl;
                    playlist.artwork = artwork;
                    playlist.options = options;
                    playlist.ownerClassName = ownerClassName;
                    playlist.autoPlay = autoPlay;
                    playlist.shuffle = shuffle;
                    playlist.repeat = repeat;
                    playlist.continuous = continuous;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // currentIndex is still -1 here, so shuffle() keeps the drawn order without
                    // moving a track to the front.
                    if (playMode == PlayMode.SHUFFLE)
                        playlist.shuffle();
                    return playlist;
                }
            } catch (IOException e) {
                // A list that can't be opened or read ends the whole build with null, not just its
                // own entry; the printed stack trace is the only report.
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                finished = true;
            }
        }

        /** Stops a build: a list being read is left at its next line. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Not yet built. */
        public boolean isPending() {
            return !running && !finished;
        }

        /** The tracks of one .m3u or .pls list; its title and description stand in for missing ones. */
        private List<AudioItem> expand(String location, String title, String description) throws IOException {
            // Reads both formats in one pass: a [playlist] line switches to PLS mode, where FileN,
            // TitleN and LengthN fill slot N of plsEntries; before that, M3U rules apply, where an
            // #EXTINF line sets the title and live flag for the next non-comment line.
            List<AudioItem> items = new ArrayList<>();
            // A TreeMap keeps slots in ascending N whatever order the lines come in, so File2
            // before File1 still yields track 1 first.
            Map<Integer, String[]> plsEntries = new TreeMap<>();
            boolean pls = false;
            String entryTitle = null;
            boolean live = false;
            InputStream in;
            // AudioItem.isRemote decides how to open the list: over the network, or as an asset
            // under the folder, e.g. folder music and list a.m3u open music/a.m3u. Either stream
            // is closed through the reader below.
            if (new AudioItem(location, null, null, null).isRemote())
                in = new URL(location).openConnection().getInputStream();
            else
                in = context.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + location : location);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls) {
                        Matcher m = PLS_LINE.matcher(line);
                        if (m.matches()) {
                            String[] fields = plsEntries.get(Integer.valueOf(m.group(2)));
                            // The first key seen for a number creates its slot; a key repeated for
                            // the same number overwrites the earlier value.
                            if (fields == null)
                                plsEntries.put(Integer.valueOf(m.group(2)), fields = new String[3]);
                            String key = m.group(1).toLowerCase(Locale.US);
                            fields[key.equals("file") ? 0 : key.equals("title") ? 1 : 2] = m.group(3).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        // Any length starting with '-' counts as live; the title is the text after
                        // the first comma, e.g. #EXTINF:120,Artist - Song gives Artist - Song, and
                        // no comma gives no title.
                        live = line.startsWith("#EXTINF:-");
                        int comma = line.indexOf(',');
                        entryTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A track line uses up the pending #EXTINF title and live flag, so they
                        // apply to that one line only.
                        items.add(track(location, line, entryTitle, live, title, description));
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            // PLS tracks are added after the loop, behind any M3U-style tracks read before the
            // [playlist] line; a slot without a FileN line is skipped.
            for (String[] fields : plsEntries.values()) {
                if (fields[0] != null)
                    items.add(track(location, fields[0], fields[1], fields[2] != null && fields[2].startsWith("-"), title, description));
            }
            return items;
        }

        /** A track of a list; a relative location is taken relative to the list's own. */
        private static AudioItem track(String listLocation, String location, String title, boolean live,
                                       String listTitle, String listDescription) throws IOException {
            // An empty or missing title falls back to the list's title, while the description
            // always comes from the list entry.
            AudioItem item = new AudioItem(location, title != null && title.length() > 0 ? title : listTitle,
                    listDescription, live ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO);
            // A remote list resolves the track with java.net.URL, so .../lists/a.pls plus b.mp3
            // gives .../lists/b.mp3; an asset list keeps its own text up to the last slash, so
            // dir/a.m3u plus b.mp3 gives dir/b.mp3, and a list with no slash gives b.mp3
            // unchanged.
            if (item.isAsset()) {
                if (new AudioItem(listLocation, null, null, null).isRemote())
                    item.url = new URL(new URL(listLocation), location).toString();
                else
                    item.url = listLocation.substring(0, listLocation.lastIndexOf('/') + 1) + location;
            }
            return item;
        }
    }
}
