/*
 * Keeps a page's tracks and a play cursor that previous() and advance() move through, either in
 * index order or in a shuffled order. In SHUFFLE mode the cursor still holds a track index:
 * positionOf and indexAt translate between that index and its place in the shuffle order, which is
 * rebuilt lazily when missing or the wrong size. A PlaylistExpander collects tracks and expands
 * podcast feeds by pulling their XML over HTTP, while cancel() may arrive from another thread;
 * build() then hands over a new Playlist. A PlaylistLoader writes that playlist as JSON into
 * private app storage and reads it back. Once its state is CANCELLED, no later setState call can
 * change it.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page's list of tracks with its play cursor, shuffle and repeat modes. It is built by a
 * PlaylistExpander (from the page's resource arrays, or by expanding podcast feeds) or read back
 * from its JSON file by a PlaylistLoader.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * Modes are written to JSON with name() and read back with valueOf, so renaming a constant
     * makes older files load as FAILED.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Has a single value, but it is still saved and read by name like the modes.
     */
    public enum LoadPolicy {AUTOMATIC}

    /** MANUAL is the user asking for the next track, AUTOMATIC the end of the track played. */
    public enum TrackAdvance {MANUAL, AUTOMATIC}

    /** "Audio5405NN/playlist_K" */
    public String id;
    public String title;
    /** Asset folder of the tracks: the id's part before '/'. */
    public String folder;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /** When the tracks were expanded (ms); the manager's age limit is measured from it. */
    public long timestamp;
    /**
     * Never written to or read from JSON, so a playlist read by a PlaylistLoader always starts
     * Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Playlist itself never adds or removes tracks, so indexes stay valid for the object's life.
     */
    private final List<AudioItem> items;
    /**
     * Either -1, meaning no current track, or a valid index; every method that sets it keeps to
     * that.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled play order, made by shuffle(). */
    private List<Integer> shuffleOrder;

    /**
     * The folder is the id's text before the first '/', e.g. "abc/playlist_2" gives "abc". A null
     * id, an id without '/', or one starting with '/' gives "".
     */
    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        int slash = (id != null) ? id.indexOf('/') : -1;
        this.folder = (slash > 0) ? id.substring(0, slash) : "";
    }

    /** True when one of the page's tracks is a podcast feed, which the manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayId);
        final String[] files = resources.getStringArray(filesArrayId);

        // The files array sets the count, so the types array must be at least as long. The loop
        // stops at the first podcast entry.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** A trace only. */
    public static void logState() {
        Log.v(TAG, "playlist state check");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Finds this very item (by identity). */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Two items with the same uri are still different here; indexOf(String) matches by uri
            // instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins. Items with a null uri are skipped, and a null argument matches
            // nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Goes back one track in play order; at the start ALL_TRACKS wraps to the end, else it stays. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // With no current track this goes to the first track in play order. Example, SEQUENTIAL
        // with 3 tracks and current 0: position becomes -1, so OFF or ONE_TRACK stays at track 0
        // and ALL_TRACKS goes to track 2.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;

        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        // In SHUFFLE the position is mapped back through the shuffle order, so the cursor always
        // holds a track index.
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the track on an AUTOMATIC advance
     * only. Past the end ALL_TRACKS wraps to the start; otherwise there is no current track
     * any more (index -1), which ends playback.
     */
    public void advance(TrackAdvance advance) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Returning here leaves the cursor on the same track, so it plays again. A MANUAL advance,
        // or one with no current track, moves on.
        if ((advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return;
        }
        // Example, SEQUENTIAL with 3 tracks and current 2: position 3 is past the end, so OFF (or
        // ONE_TRACK on a manual advance) gives -1, and ALL_TRACKS gives track 0.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) + 1;

        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** Makes a new shuffled play order, starting with the current track. */
    public void shuffle() {
        // Starts from the indexes 0..size-1 in order. This runs whatever the shuffleMode is; the
        // order is used only in SHUFFLE.
        final List<Integer> order = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses the default random source, so each call gives a new order.
        Collections.shuffle(order);

        if (currentIndex != -1) {
            // Integer.valueOf is needed: remove(int) would drop the entry at that position instead
            // of the entry with that value.
            order.remove(Integer.valueOf(currentIndex));
            // Putting the current track first makes the next advance() go to order[1] and keeps
            // previous() from leaving the current track for a random one.
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Holds a position in play order: the index itself when SEQUENTIAL, its place in the shuffle
     * order when SHUFFLE.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // playOrder() always holds every index, so the lookup does not give -1 for a valid
        // currentIndex.
        return playOrder().indexOf(index);
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        return playOrder().get(position);
    }

    private List<Integer> playOrder() {
        // Built on the first shuffled move; a rebuild also puts the current track first.
        if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The same playlist: same id. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids match each other.
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /** This very object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist. Page side: from the page's resource arrays, or an empty skeleton that
     * carries the id, modes and owner. Manager side: addTracks copies plain tracks and expands
     * each podcast feed into its episodes; cancel() stops it between and during feeds.
     */
    public static class PlaylistExpander {

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Settings the caller fills in before build(), which copies each one onto the playlist.
         */
        public String id;
        public String title;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Collects tracks across withResources and addTracks calls; build() hands over a copy of
         * the list, so later additions don't change a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel() runs on another thread. Writes go through the synchronized
         * setState, so a CANCELLED state can't be overwritten by a late RUNNING, FINISHED or
         * FAILED.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /** The feed being read, so that cancel() can break it off. */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // Records the context's runtime class as the owner; id and title stay null until the
            // caller sets them.
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One track per index of the four arrays; a podcast entry stays an entry. */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesId);
            final String[] titles = resources.getStringArray(titlesId);
            final String[] descriptions = resources.getStringArray(descriptionsId);
            final String[] types = resources.getStringArray(typesId);

            // The files array sets the count; a shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException. The state is not touched, so build() still succeeds
            // from PENDING.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Copies the plain tracks and replaces each podcast feed entry with its episodes. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // false only when already cancelled: nothing is added and build() will return null.
            if (!setState(PlaylistLoader.LoadState.RUNNING)) {
                return this;
            }
            try {
                // The check on each pass lets cancel() stop the loop between feeds.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);

                    if (type == AudioItem.TrackType.PODCAST) {
                        // Adds zero or more episodes in place of the feed entry; the feed entry
                        // itself never becomes a track.
                        addEpisodes(files[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Has no effect if cancel() came in meanwhile, so build() still returns null then.
                setState(PlaylistLoader.LoadState.FINISHED);
            }
            catch (final IOException e) {
                Log.w(TAG, "feed not read: " + e);
                setState(PlaylistLoader.LoadState.FAILED);
            }
            catch (final XmlPullParserException e) {
                Log.w(TAG, "feed not parsed: " + e);
                setState(PlaylistLoader.LoadState.FAILED);
            }
            catch (final RuntimeException e) {
                // cancel() disconnects the feed from another thread, which the connection may
                // report as any runtime error; only then is it expected.
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            // openConnection does not contact the server yet; that happens at getResponseCode.
            final HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored before any network traffic so a cancel() from now on can disconnect it. A
            // cancel() that came just before is caught by the check below.
            connection = feed;

            try {
                if (isCancelled()) {
                    return;
                }
                // Any status other than 200 fails the whole expansion through the IOException.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + " answered " + feed.getResponseCode());
                }
                final XmlPullParser parser = Xml.newPullParser();
                // Namespace processing lets getNamespace tell plain RSS elements (namespace "")
                // from iTunes ones; without it both would share one prefix-qualified name.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration or the bytes.
                parser.setInput(feed.getInputStream(), null);

                // Channel-level elements such as the feed's own title also land in these, but they
                // are cleared when each item starts, so nothing carries into an episode.
                String uri = null, title = null, description = null, author = null, pubDate = null, duration = null;

                // The cancel check runs for every parser event, so a cancel() stops even a long
                // feed.
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled(); event = parser.next()) {
                    // getName is null for text events, so the name tests below simply fail for
                    // them.
                    final String name = parser.getName();
                    final boolean plain = "".equals(parser.getNamespace());
                    final boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());

                    if (event == XmlPullParser.START_TAG) {
                        if (plain && "item".equals(name)) {
                            uri = title = description = author = pubDate = duration = null;
                        }
                        else if (plain && "enclosure".equals(name)) {
                            // A missing url attribute leaves uri null, and the item is then
                            // dropped at its end tag.
                            uri = parser.getAttributeValue(null, "url");
                        }
                        else if (plain && "title".equals(name)) {
                            // nextText consumes the element up to its end tag, so the loop's
                            // next() continues after the title.
                            title = parser.nextText();
                        }
                        else if (plain && "description".equals(name)) {
                            description = parser.nextText();
                        }
                        else if (plain && "pubDate".equals(name)) {
                            pubDate = parser.nextText();
                        }
                        else if ((plain || itunes) && "author".equals(name)) {
                            // itunes:author wins over author
                            final String text = parser.nextText();
                            // Example: author "A" then itunes:author "B" gives "B"; itunes:author
                            // "B" then author "A" keeps "B"; two plain authors keep the first.
                            author = (itunes || (author == null)) ? text : author;
                        }
                        else if (itunes && "duration".equals(name)) {
                            duration = parser.nextText();
                        }
                    }
                    else if ((event == XmlPullParser.END_TAG) && plain && "item".equals(name) && (uri != null)) {
                        final AudioItem episode = new AudioItem(uri, title, description, AudioItem.TrackType.REMOTE);
                        episode.author = author;
                        episode.pubDate = pubDate;
                        episode.duration = duration;
                        items.add(episode);
                    }
                }
            }
            finally {
                // Cleared before disconnecting so that cancel() does not act on a feed that is
                // already done.
                connection = null;
                feed.disconnect();
            }
        }

        /** The playlist built, stamped with the expansion time; null when failed or cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and FINISHED all build, so a withResources-only expander builds
            // without addTracks ever running.
            if ((state == PlaylistLoader.LoadState.FAILED) || (state == PlaylistLoader.LoadState.CANCELLED)) {
                return null;
            }
            // The list is copied but the AudioItem objects are shared with the expander.
            final Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.loadPolicy = loadPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            // CANCELLED is set first so the loops stop, then any open feed is disconnected to
            // break off a blocked read. An IOException from that read only logs, since setState
            // can no longer leave CANCELLED.
            setState(PlaylistLoader.LoadState.CANCELLED);
            // Read once into a local because the worker may set the field to null between the
            // check and the use.
            final HttpURLConnection feed = connection;

            if (feed != null) {
                feed.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /** A cancelled expansion stays cancelled; returns false then. */
        private synchronized boolean setState(PlaylistLoader.LoadState newState) {
            // Makes CANCELLED final: the worker's later FINISHED or FAILED can't replace it.
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. load() reads the file and
     * its timestamp (the expansion time), getPlaylist() hands out what was read.
     */
    public static class PlaylistLoader {

        /**
         * Shared by PlaylistExpander and PlaylistLoader.
         */
        public enum LoadState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Public and volatile. Once it is CANCELLED, load() returns at once.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** The expansion time stored with the playlist. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * For saving: keeps the playlist and takes over its expansion time.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /** Throws FileNotFoundException for a missing file; a file that can't be parsed gives FAILED. */
        public void load(Context context, String filename) throws IOException {
            if (!setState(LoadState.RUNNING)) {
                return;
            }
            final String text;
            try {
                // A missing file throws FileNotFoundException, an IOException, so it sets FAILED
                // and is rethrown. That lets the caller tell a missing file from bad content,
                // which only sets FAILED.
                text = readText(context.openFileInput(filename));
            }
            catch (final IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            try {
                // Any missing required key throws JSONException; an unknown mode name makes
                // valueOf throw IllegalArgumentException. Both end as FAILED.
                final Playlist read = fromJson(new JSONObject(text));
                timestamp = read.timestamp;
                // Replaced only on success; after a failure any playlist given to the constructor
                // is kept.
                playlist = read;
                setState(LoadState.FINISHED);
            }
            catch (final JSONException e) {
                Log.w(TAG, filename + " not parsed: " + e);
                setState(LoadState.FAILED);
            }
            catch (final IllegalArgumentException e) {
                Log.w(TAG, filename + " not parsed: " + e);
                setState(LoadState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds, unless the constructor was given a playlist.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

            try {
                // Written as UTF-8, which is what readText decodes.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                setState(LoadState.FINISHED);
            }
            catch (final JSONException e) {
                setState(LoadState.FAILED);
                // The JSON error is wrapped so callers deal with IOException only.
                throw new IOException(e);
            }
            finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** A cancelled loader stays cancelled; returns false then. */
        private synchronized boolean setState(LoadState newState) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static String readText(InputStream in) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];

            try {
                // All bytes are collected before decoding once, so a multibyte character split
                // across two reads still decodes correctly.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
            }
            finally {
                in.close();
            }
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // A null value leaves the key out of the object. fromJson reads optional keys back as
            // null, but a missing id, folder or uri fails the load.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            // Written even though the constructor derives it; fromJson takes this stored value.
            json.put("folder", playlist.folder);
            json.put("loadPolicy", playlist.loadPolicy.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("timestamp", playlist.timestamp);

            final JSONArray items = new JSONArray();

            for (AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // Saved as the type's token, which TrackType.parse turns back into the type.
                entry.put("type", item.trackType.token);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("author", item.author);
                entry.put("pubDate", item.pubDate);
                entry.put("duration", item.duration);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray entries = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();

            for (int i = 0; i < entries.length(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                // uri and type are required; the other fields may be absent and become null.
                final AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.parse(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.author = entry.optString("author", null);
                item.pubDate = entry.optString("pubDate", null);
                item.duration = entry.optString("duration", null);
                items.add(item);
            }
            final Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
            // Replaces the folder the constructor derived from the id with the saved one.
            playlist.folder = json.getString("folder");
            playlist.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.timestamp = json.getLong("timestamp");
            return playlist;
        }
    }
}
