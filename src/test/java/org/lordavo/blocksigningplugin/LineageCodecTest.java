/*
 * Tests LineageCodec's byte form of ranges: a round trip merges overlapping and touching ranges
 * into sorted order, countUnits sums their lengths, and null, empty or cut-short bytes and
 * non-positive counts give empty or fewer ranges rather than an error.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineageCodecTest {

    private static String text(List<LineageCodec.Range> ranges) {
        StringBuilder sb = new StringBuilder();
        // Each range prints as [start,end] with end inclusive, so Range(4,2) prints [4,5].
        for (LineageCodec.Range r : ranges) sb.append('[').append(r.start).append(',').append(r.end()).append(']');
        return sb.toString();
    }

    @Test
    void encodeAndDecodeRoundTripOverOverlappingAndTouchingRanges() {
        List<LineageCodec.Range> ranges = List.of(new LineageCodec.Range(300, 5), new LineageCodec.Range(1, 3),
                new LineageCodec.Range(4, 2), new LineageCodec.Range(302, 10), new LineageCodec.Range(-7, 1));
        List<LineageCodec.Range> decoded = LineageCodec.decode(LineageCodec.encode(ranges));

        // 1-3 and 4-5 touch and merge into [1,5]; 300-304 overlaps 302-311, giving [300,311]; the
        // lone -7 sorts first.
        assertEquals("[-7,-7][1,5][300,311]", text(decoded));
        // 18 = 1 + 5 + 12.
        assertEquals(18, LineageCodec.countUnits(decoded));
        // Encoding the decoded list gives the same bytes as the raw list, so encode writes the
        // merged form.
        assertArrayEquals(LineageCodec.encode(ranges), LineageCodec.encode(decoded));
    }

    @Test
    void badInputGivesEmptyOrDroppedRanges() {
        // Null and empty input give an empty list.
        assertTrue(LineageCodec.decode(null).isEmpty());
        assertTrue(LineageCodec.decode(new byte[0]).isEmpty());
        assertTrue(LineageCodec.normalize(null).isEmpty());

        byte[] bytes = LineageCodec.encode(List.of(new LineageCodec.Range(300, 2), new LineageCodec.Range(1000, 4)));
        // Cut inside the second range's start: the missing values read as 0, so its count drops it.
        assertEquals("[300,301]", text(LineageCodec.decode(Arrays.copyOf(bytes, bytes.length - 2))));

        // A count of zero or less is dropped on decode, and adds nothing to countUnits.
        byte[] nonPositive = LineageCodec.encode(List.of(new LineageCodec.Range(5, 0), new LineageCodec.Range(50, -3),
                new LineageCodec.Range(80, 2)));
        assertEquals("[80,81]", text(LineageCodec.decode(nonPositive)));
        assertEquals(2, LineageCodec.countUnits(List.of(new LineageCodec.Range(1, -4), new LineageCodec.Range(9, 2))));
    }
}
