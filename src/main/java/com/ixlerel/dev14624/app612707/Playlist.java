/*
 * Holds a list of AudioItems, the current index and, in SHUFFLE mode, a stored play order; next
 * and previous walk that order, which is redrawn whenever it is missing or its length no longer
 * matches the items. PlaylistExpander fills a new Playlist from parallel track arrays, fetching
 * FEED entries on a daemon thread while build polls a volatile cancel flag. PlaylistStorage writes
 * a playlist with a timestamp to a private file and reads it back, and open must run before read.
 * Both helpers track progress with StorageState, and all playlists share one Random, created by
 * syncState and drawn from under the Playlist.class lock.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A list of tracks with a current track and a play order that follows the shuffle and repeat
 * modes. {@link PlaylistExpander} builds one from the screens' resource arrays (fetching podcast
 * feeds), {@link PlaylistStorage} saves it as JSON and reads it back.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadType {
        AUTOMATIC,
        MANUAL
    }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** Shared by every playlist's shuffle; made by {@link #syncState()}. */
    private static Random random;

    /**
     * May be null after reading a file that has no id.
     */
    public final String id;
    /** The part of the id before its first '/', which names the screen the playlist belongs to. */
    public final String ownerTag;
    public String title;
    /** Asset folder the asset tracks' uris are relative to; empty for none. */
    public String folder = "";
    public String description;
    public String image;
    public String author;
    public String info;
    /** Name of the activity class that shows this playlist. */
    public String ownerClass;
    /** The resource array entries the playlist was built from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistStorage, so a playlist read back starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by PlaylistExpander and PlaylistStorage; no public method adds or removes
     * tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indices in shuffled play order; null until the first shuffle. */
    private int[] order;
    /**
     * Kept within 0..size()-1, or -1, by setCurrentIndex, next and previous.
     */
    private int currentIndex = -1;

    Playlist(final String id) {
        this.id = id;
        // String.valueOf turns a null id into "null"; e.g. "podcasts/3" gives ownerTag "podcasts",
        // and an id without '/' is its own tag.
        final String name = String.valueOf(id);
        final int slash = name.indexOf('/');
        ownerTag = slash < 0 ? name : name.substring(0, slash);
    }

    /**
     * True when the track type and file arrays name a podcast feed, which has to be fetched
     * (expanded) before its tracks are known.
     */
    static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array; a FEED entry with an empty file doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the shared state the playlists' play order needs (the shuffle's random source).
     */
    static synchronized void syncState() {
        // Synchronized so concurrent first calls create a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null when there is none
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * @return the current track's index, -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // Out-of-range values, e.g. 5 in a 3-track list, become -1; the shuffle order is left as
        // it is.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(final int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when tracks repeat.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when other is this same playlist (the same id), perhaps in another copy.
     */
    public boolean isPlayingFrom(final Playlist other) {
        // Two distinct playlists with null ids never count as the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * True when other has the same id, title, current index and tracks (every field of every
     * track).
     */
    public boolean contentEquals(final Playlist other) {
        // Shuffle and repeat modes, play order, folder and the playlist's own description, image
        // and author aren't compared.
        if (other == null || !isPlayingFrom(other) || !same(title, other.title)
                || currentIndex != other.currentIndex || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            final AudioItem a = items.get(i);
            final AudioItem b = other.items.get(i);
            if (!a.isSameAs(b) || !same(a.title, b.title) || !same(a.description, b.description)
                    || !same(a.artist, b.artist) || !same(a.album, b.album) || !same(a.date, b.date)
                    || a.duration != b.duration) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when other plays its tracks in the same order as this one.
     */
    public boolean sharesOrderWith(final Playlist other) {
        // playOrder may draw a new shuffle on either playlist as a side effect; two SEQUENTIAL
        // playlists of equal size always match.
        return other != null && (other == this || Arrays.equals(playOrder(), other.playOrder()));
    }

    /**
     * Draws a new random play order. The current track leads it, so the tracks after it are the
     * ones not played yet.
     */
    public void shuffle() {
        // Ensures random exists before the lock below uses it.
        syncState();
        final int size = items.size();
        final int[] newOrder = new int[size];
        for (int i = 0; i < size; i++) {
            newOrder[i] = i;
        }
        synchronized (Playlist.class) {
            // Fisher–Yates shuffle: each position from the end swaps with a random one at or
            // before it, giving every order the same chance.
            for (int i = size - 1; i > 0; i--) {
                final int j = random.nextInt(i + 1);
                final int swap = newOrder[i];
                newOrder[i] = newOrder[j];
                newOrder[j] = swap;
            }
        }
        // Worked: order [2,0,1] with current track 1 at position 2 becomes [1,0,2]; with no
        // current track (-1) positionOf finds nothing and the order stays.
        final int position = positionOf(newOrder, currentIndex);
        if (position > 0) {
            newOrder[position] = newOrder[0];
            newOrder[0] = currentIndex;
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. A track that ended is played again with repeat
     * ONE_TRACK; after the last track the order starts again with ALL_TRACKS, otherwise there is
     * no current track (-1).
     */
    public void next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only a track that ended repeats under ONE_TRACK; a MANUAL next still moves on, and with
        // no current track the walk starts.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        final int[] playOrder = playOrder();
        // With no current track positionOf gives -1, so the walk starts at position 0. Worked: in
        // order [2,0,1], current 0 at position 1 moves to track 1; current 1 at the end goes to 2
        // with ALL_TRACKS, otherwise to -1.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        currentIndex = position < 0 ? -1 : playOrder[position];
    }

    /**
     * Moves to the previous track of the play order; before the first one it goes round to the
     * last with repeat ALL_TRACKS, otherwise it stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        final int[] playOrder = playOrder();
        // No current track starts from the end. Worked: in order [2,0,1], current 2 at position 0
        // gives -1, so ALL_TRACKS moves to track 1 and the other modes stay on 2.
        int position = currentIndex < 0 ? playOrder.length - 1 : positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
    }

    private int[] playOrder() {
        // The SEQUENTIAL order is built fresh on each call and leaves the stored shuffle alone.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            final int[] sequence = new int[items.size()];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
            return sequence;
        }
        // A missing order, or one left from a different track count such as one read from a file,
        // is redrawn with the current track first.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Linear search; -1 when the index is absent, which next and shuffle treat as no current
     * track.
     */
    private static int positionOf(final int[] playOrder, final int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static boolean same(final String a, final String b) {
        // Null-aware equality: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). An entry
     * of type FEED is a podcast feed: build() fetches it over HTTP and its RSS 2.0 items become the
     * tracks. build() may run on a worker thread while cancel() is called from another.
     */
    public static class PlaylistExpander {
        /**
         * The iTunes podcast namespace; compared with each element's namespace to tell
         * itunes:title from title and so on.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * These fields are copied into the playlist by build, so set them before calling it.
         */
        public String id;
        public String title;
        public String description;
        public String image;
        public String author;
        public String info;
        public String ownerClass;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public LoadType loadType = LoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Volatile so a cancel from another thread is seen by build's loops; it reuses
         * PlaylistStorage's states.
         */
        private volatile PlaylistStorage.StorageState state = PlaylistStorage.StorageState.PENDING;

        /**
         * An expander for a screen; the screen sets the id and adds its tracks.
         */
        public PlaylistExpander(final Context context) {
            // Leaves id and title null.
            this(null, null);
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four arrays in files, titles, descriptions, types order and replaces any set
         * before; returns this for chaining.
         */
        public PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId,
                                              final int descriptionsResId, final int typesResId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                          final String[] trackTypes) {
            // The arrays are kept as given, not copied, and build hands the same arrays to the
            // playlist.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistStorage.StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.StorageState.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistStorage.StorageState.FINISHED;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.StorageState.CANCELLED;
        }

        /**
         * Stops build(), also while it waits for a feed.
         */
        public void cancel() {
            // A cancel before build makes build return null at once; during build the entry loop,
            // the feed wait and the feed parser all check it.
            state = PlaylistStorage.StorageState.CANCELLED;
        }

        /**
         * @return the playlist, or null when a feed could not be fetched or read, or when cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStorage.StorageState.RUNNING;
            final Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.info = info;
            playlist.ownerClass = ownerClass;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                // No files gives an empty playlist that still finishes.
                final int count = files == null ? 0 : files.length;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Missing type, title or description entries come back null from entry.
                    final AudioItem.Type type = AudioItem.Type.parse(entry(trackTypes, i));
                    if (type == AudioItem.Type.FEED) {
                        readFeed(playlist, files[i]);
                    } else {
                        // Each non-feed entry becomes one track, typed from its entry.
                        playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A cancel during the failure keeps CANCELLED rather than FAILED.
                if (!isCancelled()) {
                    state = PlaylistStorage.StorageState.FAILED;
                }
                return null;
            }
            // A cancel that ended readFeed's wait returns normally, so it is caught here.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistStorage.StorageState.FINISHED;
            return playlist;
        }

        private static String entry(final String[] values, final int index) {
            // An index past the end or a null array gives null, so the other arrays may be shorter
            // than files.
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Fetches an RSS 2.0 feed and adds its items (those with an enclosure) as remote tracks.
         * The channel's title, description, author, link and image fill what the playlist lacks.
         * The fetch runs on its own thread, so a cancel ends the wait at once; the fetch thread
         * is left to end by itself (it reads nothing more once cancelled).
         */
        private void readFeed(final Playlist playlist, final String url) throws IOException, XmlPullParserException {
            // The FutureTask carries the fetch's exception back to get as an ExecutionException.
            final FutureTask<Void> fetch = new FutureTask<>(() -> {
                fetchFeed(playlist, url);
                return null;
            });
            final Thread thread = new Thread(fetch, "PlaylistExpander feed");
            // Daemon, so a fetch still running after a cancel doesn't hold up VM exit.
            thread.setDaemon(true);
            thread.start();
            try {
                // Polls every 100 ms, so a cancel ends the wait within about that long; the method
                // then returns without an error.
                while (!isCancelled()) {
                    try {
                        // A return from get means the fetch thread finished without error.
                        fetch.get(100, TimeUnit.MILLISECONDS);
                        return;
                    } catch (TimeoutException e) {
                        // still fetching: look at the cancel flag again
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the interrupt becomes an
                // InterruptedIOException, which build's IOException handler catches.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Feed fetch interrupted: " + url);
            } catch (ExecutionException e) {
                // Parser and I/O errors are rethrown as they are; anything else, such as a runtime
                // exception, is wrapped in an IOException.
                final Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                if (cause instanceof XmlPullParserException) {
                    throw (XmlPullParserException) cause;
                }
                throw new IOException("Cannot read feed " + url, cause);
            }
        }

        private void fetchFeed(final Playlist playlist, final String url) throws IOException, XmlPullParserException {
            final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            try {
                // 15 s each for connecting and for each read.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                final int code = http.getResponseCode();
                // Only 200 is accepted here, so other 2xx answers count as failures.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // The stream closes before disconnect runs.
                try (InputStream in = http.getInputStream()) {
                    parseFeed(playlist, in);
                }
            } finally {
                http.disconnect();
            }
        }

        private void parseFeed(final Playlist playlist, final InputStream in) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name (duration for itunes:duration) and
            // getNamespace the URI that tells them apart.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            final List<AudioItem> episodes = new ArrayList<>();
            // The loop also stops on cancel; episodes read so far are still added below, but build
            // then discards the playlist.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                // Handled before the START_TAG filter; items without an enclosure url are dropped
                // here.
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    if (item.uri != null) {
                        episodes.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                final boolean itunes = ITUNES.equals(parser.getNamespace());
                if ("item".equals(name)) {
                    // Every episode is REMOTE; its uri stays null until an enclosure is seen.
                    item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                } else if (item != null) {
                    // nextText moves the parser to the element's end tag, so the loop's next()
                    // continues after it.
                    if ("title".equals(name) && !itunes) {
                        item.title = parser.nextText().trim();
                    } else if ("enclosure".equals(name)) {
                        // A later enclosure in the same item replaces an earlier one.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("description".equals(name) && !itunes) {
                        item.description = parser.nextText().trim();
                    } else if ("duration".equals(name) && itunes) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("author".equals(name)) {
                        // author has no namespace test, so both author and itunes:author set the
                        // artist, the later one winning.
                        item.artist = parser.nextText().trim();
                    }
                } else if (parser.getDepth() == 3) {
                    // a child of <channel>
                    if ("title".equals(name) && !itunes) {
                        // Depth counts rss as 1 and channel as 2; the channel title is kept aside
                        // and applied at the end, only to null fields.
                        channelTitle = parser.nextText().trim();
                    } else if ("description".equals(name) && !itunes && playlist.description == null) {
                        // Each channel field fills the playlist only when it is still null, so
                        // values set by the screen or by an earlier feed win.
                        playlist.description = parser.nextText().trim();
                    } else if ("link".equals(name) && !itunes && playlist.info == null) {
                        playlist.info = parser.nextText().trim();
                    } else if ("author".equals(name) && itunes) {
                        channelAuthor = parser.nextText().trim();
                    } else if ("image".equals(name) && itunes && playlist.image == null) {
                        // Whichever image comes first, itunes:image href or image/url, is kept.
                        playlist.image = parser.getAttributeValue(null, "href");
                    }
                } else if (parser.getDepth() == 4 && "url".equals(name) && !itunes && playlist.image == null) {
                    // <channel><image><url>
                    playlist.image = parser.nextText().trim();
                }
            }
            // When several feeds build one playlist, the first feed's title and author stay.
            if (playlist.title == null) {
                playlist.title = channelTitle;
            }
            if (playlist.author == null) {
                playlist.author = channelAuthor;
            }
            // Episodes are added only after the whole feed is read, so a channel title and author
            // that follow the items can still fill album and artist.
            for (final AudioItem episode : episodes) {
                if (episode.album == null) {
                    episode.album = channelTitle;
                }
                if (episode.artist == null) {
                    episode.artist = channelAuthor;
                }
                playlist.items.add(episode);
            }
        }

        /**
         * itunes:duration in seconds: "ss", "mm:ss" or "hh:mm:ss"; 0 when it is none of these.
         */
        private static int parseDuration(final String text) {
            int seconds = 0;
            try {
                // Worked: "1:02:03" gives (1*60+2)*60+3 = 3723 seconds and "90" gives 90; an empty
                // string fails to parse and gives 0.
                for (final String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, in a file of the app's files folder, and
     * reads it back: open() reads the file and its timestamp, read() makes the playlist. Another
     * thread may cancel it by setting state to CANCELLED.
     */
    public static class PlaylistStorage {

        public enum StorageState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED; moveTo never leaves that state.
         */
        public volatile StorageState state = StorageState.PENDING;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Null with the no-argument constructor; save then fails with an IOException.
         */
        private final Playlist playlist;
        /**
         * Set by open and needed by read; a cancelled open leaves it unchanged.
         */
        private JSONObject saved;

        public PlaylistStorage() {
            this(null);
        }

        /**
         * @param playlist the playlist save() writes
         */
        public PlaylistStorage(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        public boolean isFinished() {
            return state == StorageState.FINISHED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        private void moveTo(final StorageState next) {
            // Keeps CANCELLED sticky, so a cancelled storage never reports FINISHED or FAILED.
            if (state != StorageState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the saved file and its timestamp.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(final Context context, final String filename) throws IOException {
            moveTo(StorageState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Cancel is checked between 8 KB reads.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled read returns quietly without parsing, and read then throws unless an
                // earlier open set saved.
                if (isCancelled()) {
                    return;
                }
                saved = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp fails as not a saved playlist.
                timestamp = saved.getLong("timestamp");
            } catch (IOException e) {
                moveTo(StorageState.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(StorageState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        /**
         * @return the playlist of the opened file
         */
        public Playlist read(final Context context) throws IOException {
            if (saved == null) {
                throw new IOException("No playlist file open");
            }
            try {
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // reported as an IOException too.
                final Playlist result = fromJson(saved.getJSONObject("playlist"));
                moveTo(StorageState.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(StorageState.FAILED);
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(final Context context, final String filename) throws IOException {
            moveTo(StorageState.RUNNING);
            final byte[] bytes;
            try {
                final JSONObject file = new JSONObject();
                file.put("timestamp", System.currentTimeMillis());
                file.put("playlist", toJson(playlist));
                // Serializing first means a JSON failure, or a null playlist, leaves any existing
                // file untouched.
                bytes = file.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | NullPointerException e) {
                moveTo(StorageState.FAILED);
                throw new IOException("Cannot save playlist", e);
            }
            // Cancel is checked once, before the file is opened; a write already started runs to
            // the end.
            if (isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces the file's earlier contents.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                moveTo(StorageState.FAILED);
                throw e;
            }
            moveTo(StorageState.FINISHED);
        }

        private static JSONObject toJson(final Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores nothing, so null fields are left out and
            // optString reads them back as null.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("description", p.description);
            json.put("image", p.image);
            json.put("author", p.author);
            json.put("info", p.info);
            json.put("ownerClass", p.ownerClass);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            // The shuffle order is written only once it has been drawn; playbackState and the
            // source arrays are not saved at all.
            if (p.order != null) {
                final JSONArray order = new JSONArray();
                for (final int index : p.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            final JSONArray items = new JSONArray();
            for (final AudioItem item : p.items) {
                final JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("date", item.date);
                track.put("duration", item.duration);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            // A missing id yields a null id, whose ownerTag becomes "null".
            final Playlist p = new Playlist(json.optString("id", null));
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", "");
            p.description = json.optString("description", null);
            p.image = json.optString("image", null);
            p.author = json.optString("author", null);
            p.info = json.optString("info", null);
            p.ownerClass = json.optString("ownerClass", null);
            // The modes, the items and each track's type are required; a missing one throws
            // JSONException.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject track = items.getJSONObject(i);
                final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.date = track.optString("date", null);
                // A missing duration reads as 0.
                item.duration = track.optInt("duration");
                p.items.add(item);
            }
            final JSONArray order = json.optJSONArray("order");
            if (order != null) {
                // The saved order is taken as is; playOrder redraws it if its length no longer
                // matches.
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            // Set after the tracks are added so the range check sees them; out-of-range or missing
            // values give -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
