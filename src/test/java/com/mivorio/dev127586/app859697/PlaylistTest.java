/*
 * Unit tests for the list rules the screens rely on, run under Robolectric. They cover how track
 * types are parsed and guessed from URLs, how PLS text turns into items, and how a builder expands
 * playlist entries while stopping on cancel or a failed fetch. They also check that a loader gives
 * nothing for a broken file, and how next and previous move the current index under each repeat
 * and shuffle mode. The expansion test starts its own RadioServer and always stops it in a finally
 * block.
 */
package com.mivorio.dev127586.app859697;

import static org.junit.Assert.*;

import android.app.Application;
import com.mivorio.dev127586.app859697.Playlist.AdvanceReason;
import com.mivorio.dev127586.app859697.Playlist.RepeatMode;
import com.mivorio.dev127586.app859697.Playlist.ShuffleMode;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.RadioServer;

/** The rules the PlaylistManagers and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Parsing ignores case and leading spaces, so " STREAM" still parses, and an unknown word
     * throws IllegalArgumentException instead of falling back to a default.
     */
    @Test
    public void typesComeFromTheirWordsAndListedUrlsFromTheirExtension() {
        assertEquals(TrackType.PLAYLIST, TrackType.parse("Playlist"));
        assertEquals(TrackType.STREAM, TrackType.parse(" STREAM"));
        try {
            TrackType.parse("podcast");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The type comes from the path's extension, ignoring case and any query string, so
        // "a.m4a?session=1" is a FILE. A URL with no extension counts as a STREAM.
        assertEquals(TrackType.FILE, TrackType.ofUrl("http://h/tone.WAV"));
        assertEquals(TrackType.FILE, TrackType.ofUrl("https://host/a.m4a?session=1"));
        assertEquals(TrackType.STREAM, TrackType.ofUrl("http://h/stream"));

        AudioItem file = new AudioItem("http://h/tone.wav", "Tone", null, TrackType.FILE);
        assertTrue(file.isDownloadable());
        assertFalse(new AudioItem("http://h/stream", "Live", null, TrackType.STREAM).isDownloadable());
        assertFalse(new AudioItem("a.wav", "Asset", null, TrackType.ASSET).isRemote());
        // Sameness is judged by URI alone: the two items differ in title yet count as the same,
        // and a null partner gives false instead of throwing.
        assertTrue(AudioItem.areSame(file, new AudioItem(file.uri, "other title", null, TrackType.FILE)));
        assertFalse(AudioItem.areSame(file, null));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }

    @Test
    public void parsesPls() {
        // File2 appears before File1 in the text, yet the result is ordered by entry number: File1
        // ends up at index 0. File2 has no Title line, so it takes the default title "Entry" and
        // the default description "Desc". Each type is guessed from the URL, so a.mp3 is a FILE
        // and "live" is a STREAM.
        List<AudioItem> pls = Playlist.parseTracks("[playlist]\r\nFile2=http://h/live\r\nFile1=http://h/a.mp3\r\n"
                + "Title1=Song\r\nNumberOfEntries=2\r\n", "Entry", "Desc");
        assertEquals(2, pls.size());
        assertEquals("http://h/a.mp3", pls.get(0).uri);
        assertEquals("Song", pls.get(0).title);
        assertEquals(TrackType.FILE, pls.get(0).type);
        assertEquals("Entry", pls.get(1).title);
        assertEquals(TrackType.STREAM, pls.get(1).type);
        assertEquals("Desc", pls.get(1).description);
    }

    @Test
    public void expansionKeepsOtherEntriesAndStopsOnCancelOrFailure() throws Exception {
        // Port 0 lets the system choose a free port, and radio.url builds addresses on whatever
        // port was bound.
        RadioServer radio = RadioServer.start(0);
        try {
            String[] titles = {"Asset", "Radio"};
            String[] descriptions = {"", ""};
            String[] types = {"asset", "playlist"};
            // The "playlist" entry is replaced in place by the two tracks its PLS lists, and the
            // asset before it is kept. Two inputs become three outputs, in order.
            Playlist playlist = new Playlist.PlaylistBuilder("Radio243949/radio_playlist_0", null)
                    .expandTracks(new String[] {"a.wav", radio.url("/radio.pls")}, titles, descriptions, types).build();
            assertEquals(Arrays.asList("a.wav", radio.url("/tone.wav"), radio.url("/stream")),
                    Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)));

            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Radio243949/radio_playlist_0", null);
            // A builder cancelled before it expands gives null from build instead of a partial
            // list.
            cancelled.cancel();
            assertNull(cancelled.expandTracks(new String[] {"a.wav", radio.url("/radio.pls")}, titles, descriptions, types).build());

            Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("Radio243949/radio_playlist_0", null);
            // A fetch that fails also gives null, but it does not mark the builder cancelled, so
            // callers can still tell the two cases apart.
            assertNull(failing.expandTracks(new String[] {"a.wav", radio.url("/missing.pls")}, titles, descriptions, types).build());
            assertFalse(failing.isCancelled());
        } finally {
            radio.stop();
        }

        // The file holds text that is not a playlist, so loading it must flag failure and building
        // from it must give null.
        Application app = RuntimeEnvironment.getApplication();
        OutputStream out = app.openFileOutput("broken.json", 0);
        out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "broken.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.buildPlaylist(app));
        Playlist.PlaylistLoader cancelledLoader = new Playlist.PlaylistLoader();
        // A loader already in the CANCELLED state also builds nothing, even though the file
        // exists.
        cancelledLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelledLoader.load(app, "broken.json");
        assertNull(cancelledLoader.buildPlaylist(app));
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist playlist = new Playlist(Arrays.asList(track("a"), track("b"), track("c")));
        // Stepping back from the fresh list wraps to the last index (2), and a manual next from
        // there wraps forward to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // At the last track with the default repeat mode, finishing a track ends the list: next
        // returns false. ONE_TRACK stays on index 2, and ALL_TRACKS wraps to 0.
        assertFalse(playlist.next(AdvanceReason.COMPLETED));
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // With three tracks, each of twenty shuffled manual steps must land on a valid index other
        // than the current one.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(AdvanceReason.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
        // An empty list has nowhere to go, so next returns false.
        assertFalse(new Playlist(Arrays.<AudioItem>asList()).next(AdvanceReason.MANUAL));
    }

    /**
     * Builds a FILE item whose URL ends in .mp3 and whose title is the given name.
     */
    private static AudioItem track(String name) {
        return new AudioItem("http://h/" + name + ".mp3", name, null, TrackType.FILE);
    }
}
