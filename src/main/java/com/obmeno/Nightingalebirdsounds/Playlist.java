/*
 * Holds a playlist's details, its tracks and a current index, and moves that index in play order:
 * either list order or shuffleOrder, a permutation of the track indexes that is rebuilt whenever
 * its size differs from the track count. next and previous map the current index to a play
 * position, step it and map it back, with the repeat and advance modes deciding what happens at
 * either end. Playlists come from Builder (resource arrays), PlaylistExpander (resource arrays
 * with remote .m3u or .pls files replaced by their entries) or PlaylistFile, which writes toJson
 * output with a timestamp and reads it back for the JSON constructor.
 */
package com.obmeno.Nightingalebirdsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with the current position, the play order (sequential or a shuffle
 * order) and the repeat mode that decides where playback goes at the end of a track.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a skip by the listener and always wraps around; AUTOMATIC is the end of a track
     * and follows the repeat mode.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum NotificationButtons { AUTOMATIC }

    /**
     * Shared by all playlists and created lazily; shuffle calls checkInitialized first, so it is
     * never used while null.
     */
    private static Random random;

    public String id = "";
    public String name = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    /** The asset folder that the bundled tracks' uris are relative to. */
    public String folder = "";
    public Builder.Source source = Builder.Source.RESOURCES;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** A permutation of the track indexes, used as the play order while shuffling. */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public NotificationButtons notificationButtons = NotificationButtons.AUTOMATIC;
    public boolean autoResume;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; the getters treat any index outside the item range the same way.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that a PlaylistFile read back.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // json is only set by a successful load or by write, so the file must have gone through
        // one of them before this constructor runs.
        JSONObject json = file.json;
        id = json.optString("id");
        name = json.optString("name");
        title = json.optString("title");
        description = json.optString("description");
        author = json.optString("author");
        imageUrl = json.optString("imageUrl");
        folder = json.optString("folder");
        // A missing key keeps the field's default; a stored name that is not in the enum makes
        // valueOf throw IllegalArgumentException.
        source = Builder.Source.valueOf(json.optString("source", source.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        notificationButtons = NotificationButtons.valueOf(json.optString("notificationButtons", notificationButtons.name()));
        autoResume = json.optBoolean("autoResume");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // Any field missing from a track object becomes an empty string, the optString
            // default.
            AudioItem item = new AudioItem(object.optString("title"), object.optString("uri"),
                    object.optString("description"), AudioItem.Type.parse(object.optString("type")));
            item.artist = object.optString("artist");
            item.album = object.optString("album");
            item.year = object.optString("year");
            items.add(item);
        }
        // The saved order is restored as it stands; if its length no longer matches the tracks,
        // isShuffling replaces it on first use.
        array = json.optJSONArray("shuffleOrder");
        for (int i = 0; array != null && i < array.length(); i++)
            shuffleOrder.add(array.optInt(i));
        currentIndex = json.optInt("currentIndex", -1);
    }

    /**
     * Writes each key that the JSON constructor reads back; the timestamp is added by
     * PlaylistFile.write.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("description", description)
                .put("author", author).put("imageUrl", imageUrl).put("folder", folder)
                .put("source", source.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("notificationButtons", notificationButtons.name())
                .put("autoResume", autoResume).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", array);
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * True when a track type in the resources names a remote playlist file (.m3u or .pls), which
     * the playlist manager expands into its tracks.
     */
    public static boolean isExpandable(Context context) {
        // Returns on the first PLAYLIST type found, and false for an array that has none.
        for (String type : context.getResources().getStringArray(R.array.Audio309883_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Makes sure the shared state used for shuffling exists.
     */
    public static synchronized void checkInitialized() {
        if (random == null)
            random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Both tests must hold, so passing -1 while no track is current gives false.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True while the play order is the shuffle order. A playlist switched to SHUFFLE without an
     * order for its tracks (a loaded or expanded one) gets one here.
     */
    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // A size mismatch, such as an expanded playlist switched to SHUFFLE with an empty order,
        // reshuffles before the order is indexed, so positions are then computed against the new
        // order.
        if (shuffleOrder.size() != items.size())
            shuffle();
        return true;
    }

    /**
     * Where the current track stands in play order, or -1 when there is none.
     */
    private int playPosition() {
        if (!isValidIndex(currentIndex))
            return -1;
        // In shuffle mode the position is where the current index sits in the order, e.g. order
        // [2, 0, 1] with current index 0 gives position 1.
        return isShuffling() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1; the callers only pass values they have already wrapped.
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. Returns false, and stays, when there is nothing to
     * play next: an empty list, or the end of the list with repeat off at the end of a track.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty())
            return false;
        // At the end of a track with ONE_TRACK repeat, the index stays and true is returned so the
        // same track plays again; a manual skip still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no valid current track playPosition is -1, so the first track in play order comes
        // next.
        int position = playPosition() + 1;
        // E.g. with 3 tracks at position 2, position 3 wraps to 0, except on an automatic advance
        // with repeat OFF, which stops and keeps the index.
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = playPosition();
        // Position 0, or -1 when no track is current, both go to the last track in play order;
        // e.g. with 4 tracks and position 0 the index becomes trackAt(3).
        currentIndex = trackAt(position <= 0 ? items.size() - 1 : position - 1);
        return true;
    }

    /**
     * Makes a new random play order that holds each track once.
     */
    public void shuffle() {
        // Makes sure the shared Random exists before it is passed to Collections.shuffle.
        checkInitialized();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, with two null ids counting as equal.
        return other != null && EqualityUtils.equal(id, other.id);
    }

    /**
     * Builds a playlist from the four resource arrays, which line up index by index.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String pathPrefix = "";
        public Source source = Source.RESOURCES;
        public NotificationButtons notificationButtons = NotificationButtons.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String clientId = "";
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set before; a titles, descriptions or types array shorter than
            // files gives empty strings for the missing entries.
            items.clear();
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        AudioItem.Type.parse(entry(types, i))));
            return this;
        }

        /**
         * The built playlist gets a new list holding the builder's tracks; its current index stays
         * -1.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = clientId;
            playlist.folder = pathPrefix;
            playlist.source = source;
            playlist.notificationButtons = notificationButtons;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // A shuffled playlist gets its order at once; a sequential one leaves shuffleOrder
            // empty until isShuffling builds it.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    private static String entry(String[] array, int index) {
        // A null or too short array gives an empty string instead of throwing.
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState { LOADING, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * volatile because it can be set to CANCELLED from another thread while load is reading.
         */
        public volatile FileState state;
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        /**
         * A file made this way is for load; write reads from the playlist given to the other
         * constructor.
         */
        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True when the operation was cancelled or failed part way.
         */
        public boolean hasError() {
            return state == FileState.CANCELLED || state == FileState.ERROR;
        }

        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            state = FileState.LOADING;
            // A missing file throws FileNotFoundException here, leaving the state at LOADING.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Reading stops once the state is CANCELLED, and the method then returns with the
                // bytes read so far discarded.
                while ((count = in.read(buffer)) != -1 && state != FileState.CANCELLED)
                    bytes.write(buffer, 0, count);
            } catch (IOException e) {
                state = FileState.ERROR;
                throw e;
            } finally {
                in.close();
            }
            if (state == FileState.CANCELLED)
                return;
            try {
                // Decoded as UTF-8, the charset that write encodes with.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getLong and getJSONArray throw for a missing timestamp or items, so an object
                // without either counts as not a playlist file; the tracks themselves are parsed
                // later by the Playlist constructor.
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // SAVED marks that json now holds a readable playlist for the Playlist constructor.
            state = FileState.SAVED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The timestamp is taken just before serialising, so the stored field matches what
                // is written.
                timestamp = System.currentTimeMillis();
                json = playlist.toJson().put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Only the UTF-8 JSON text is written, with no length or terminator; the state is not
            // changed here.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each remote playlist file (.m3u or
     * .pls) by the tracks that it lists.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PREPARING, EXPANDING, EXPANDED, CANCELLED, ERROR }

        /**
         * volatile so that a cancel from another thread is seen by the loop in addTracks.
         */
        public volatile ExpandState state = ExpandState.PREPARING;
        public String title = "";
        public String description = "";
        public String author = "";
        public String imageUrl = "";
        public String folder = "";
        private final String id;
        private final Builder.Source source;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(String id, Builder.Source source) {
            this.id = id;
            this.source = source;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call leaves PREPARING; a later call on an expander already EXPANDED
            // adds nothing, since the loop and the final check both need EXPANDING.
            if (state == ExpandState.PREPARING)
                state = ExpandState.EXPANDING;
            // The state test ends the loop after a cancel or after the first failed fetch.
            for (int i = 0; i < files.length && state == ExpandState.EXPANDING; i++) {
                AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                    continue;
                }
                try {
                    // A playlist entry is replaced in place by all of its fetched tracks, so the
                    // resource order is kept.
                    items.addAll(fetch(files[i], entry(titles, i), entry(descriptions, i)));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only EXPANDING turns into ERROR, so a cancel made during the fetch stays
                    // CANCELLED.
                    if (state == ExpandState.EXPANDING)
                        state = ExpandState.ERROR;
                }
            }
            if (state == ExpandState.EXPANDING)
                state = ExpandState.EXPANDED;
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // Built only from a completed expansion; the current index stays -1 and the modes keep
            // their defaults.
            if (state != ExpandState.EXPANDED)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * The tracks of a remote .m3u or .pls file. An entry that the file gives no title takes
         * the resource title. A length of -1 marks a live stream.
         */
        private static List<AudioItem> fetch(String uri, String title, String description) throws IOException {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<String>();
            try {
                // Anything but 200 is thrown, and addTracks turns it into ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are dropped and the others trimmed, so the format test and key
                    // parsing below see no stray whitespace.
                    if (line.trim().length() > 0)
                        lines.add(line.trim());
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // A file is read as PLS only when its first non-blank line is "[playlist]" in any
            // case; anything else is parsed as M3U.
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            String entryTitle = "";
            boolean stream = false;
            for (String line : lines) {
                if (pls) {
                    int equals = line.indexOf('=');
                    // A line without '=', or starting with it, gets an empty key and is skipped
                    // below.
                    String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
                    String value = equals > 0 ? line.substring(equals + 1).trim() : "";
                    // Strips the trailing entry number, e.g. "file12" gives field "file" and
                    // number 12; a key with no digits stays unchanged and is skipped, as are
                    // fields other than file, title and length.
                    String field = key.replaceAll("[0-9]+$", "");
                    if (field.equals(key) || !(field.equals("file") || field.equals("title") || field.equals("length")))
                        continue;
                    int number = Integer.parseInt(key.substring(field.length()));
                    // Entries are numbered from 1, so a number of 0 is skipped.
                    if (number <= 0)
                        continue;
                    // Entries may come in any order: the list is padded with placeholder tracks up
                    // to the number, each with the resource title and an empty uri, and the entry
                    // then fills its own slot.
                    while (tracks.size() < number)
                        tracks.add(new AudioItem(title, "", description, AudioItem.Type.URL));
                    AudioItem track = tracks.get(number - 1);
                    if (field.equals("file"))
                        track.uri = new URL(url, value).toString();
                    else if (field.equals("title") && value.length() > 0)
                        track.title = value;
                    else if (value.equals("-1"))
                        track.type = AudioItem.Type.STREAM;
                } else if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    // The title after the first comma and a -1 length apply only to the next URI
                    // line.
                    int comma = line.indexOf(',');
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    // The text between the 8-character "#EXTINF:" prefix and the comma is the
                    // length, e.g. "#EXTINF:-1,Radio" gives the title Radio and a stream.
                    stream = line.substring(8, comma >= 0 ? comma : line.length()).trim().startsWith("-1");
                } else if (!line.startsWith("#")) {
                    // Any other comment line, such as #EXTM3U, is ignored; every remaining line is
                    // a track URI, resolved against the playlist URL.
                    tracks.add(new AudioItem(entryTitle.length() > 0 ? entryTitle : title,
                            new URL(url, line).toString(), description,
                            stream ? AudioItem.Type.STREAM : AudioItem.Type.URL));
                    // Reset so that a URI line without its own #EXTINF takes the resource title
                    // and plays as a plain URL.
                    entryTitle = "";
                    stream = false;
                }
            }
            return tracks;
        }
    }
}
