/*
 * Checks Playlist on its own, using lists of generated tracks. The tests cover how next and
 * previous move under each repeat mode and advance type, how shuffle orders play, how sameness
 * differs from matching, and how index lookups treat URLs, titles and out-of-range positions.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/** Playlist's own rules the player and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {

    /**
     * Track i gets the file "t" + i + ".wav", the title "T" + i, an empty description and the type
     * audio; a size of 0 gives an empty list.
     */
    private static Playlist list(String id, int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "audio";
        }
        return new Playlist.PlaylistExpander(id, "List").addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a", 3);
        // A new list starts before its first track, so the first automatic advance lands on 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        assertFalse("OFF stops at the end", p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // A manual advance wraps from the last track to 0 even with repeat OFF.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK repeats only on an automatic advance; a manual one still moves on, from 1 to
        // 2.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // previous wraps as well, from 0 back to 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());

        assertFalse(list("empty", 0).next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOwnOrder() {
        Playlist p = list("a", 20);
        Playlist other = list("a", 20);
        // Two unshuffled lists of the same size share their order.
        assertTrue(p.sharesOrderWith(other));
        p.setCurrentIndex(5);
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.shuffle();
        // Shuffling keeps the current track, 5.
        assertEquals(5, p.getCurrentIndex());
        assertFalse(p.sharesOrderWith(other));
        assertTrue(p.sharesOrderWith(p));

        Set<Integer> played = new HashSet<>();
        StringBuilder order = new StringBuilder();
        // With repeat OFF the loop ends after the last track of the shuffled order, so each of the
        // other 19 tracks plays once and 5 never plays again.
        while (p.next(Playlist.AdvanceType.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
            order.append(p.getCurrentIndex()).append(' ');
        }
        assertEquals(19, played.size());
        assertFalse(played.contains(5));
        // The shuffled order must differ from the plain sequence after 5.
        assertNotEquals("6 7 8 9 10 11 12 13 14 15 16 17 18 19 0 1 2 3 4 ", order.toString());
        int last = p.getCurrentIndex();
        // previous followed by a manual next comes back to the same track.
        p.previous();
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals(last, p.getCurrentIndex());
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals("MANUAL goes round to the first of the order", 5, p.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesIdsAndMatchesTheObject() {
        Playlist a = list("a", 2);
        Playlist copy = list("a", 3);
        assertTrue(a.isSameAs(copy));
        // isSameAs compares ids only, so a 2-track list and a 3-track list with id "a" count as
        // the same; matches holds only for the object itself.
        assertFalse(a.matches(copy));
        assertTrue(a.matches(a));
        assertFalse(a.isSameAs(list("b", 2)));
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void indexLookupsAndChecks() {
        Playlist p = list("a", 3);
        AudioItem same = new AudioItem("t1.wav", "T1", "other text", AudioItem.Type.AUDIO);
        AudioItem renamed = new AudioItem("t2.wav", "New title", "", AudioItem.Type.AUDIO);
        // same differs only in its description and is found; renamed differs in its title and is
        // not, though indexOfUrl still finds its URL at 2.
        assertEquals(1, p.indexOf(same));
        assertEquals(-1, p.indexOf(renamed));
        assertEquals(2, p.indexOfUrl(renamed.url));
        assertEquals(-1, p.indexOfUrl("none.wav"));
        assertTrue(AudioItem.areSame(p.getItem(1), same));

        assertTrue(p.isValidIndex(0) && p.isValidIndex(2));
        assertFalse(p.isValidIndex(-1) || p.isValidIndex(3));
        // An index past the end gives null rather than throwing.
        assertNull(p.getItem(3));
        p.setCurrentIndex(1);
        assertTrue(p.isCurrentIndex(1));
        assertFalse(p.isCurrentIndex(2));
    }
}
