/*
 * Packs a list of numeric ranges into a compact byte array and reads it back. Each range is a
 * start value and a count. Before encoding and after decoding, the ranges are sorted and any that
 * overlap or touch are merged. The bytes are a varint range count followed by a varlong start and
 * varint count for each range.
 */
package org.lordavo.blocksigningplugin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class LineageCodec {

    /**
     * Covers the count consecutive values beginning at start.
     */
    static final class Range {
        final long start;
        final int count;

        Range(long start, int count) {
            this.start = start;
            this.count = count;
        }

        /**
         * Inclusive last value, e.g. start 5 and count 3 end at 7.
         */
        long end() {
            return start + count - 1L;
        }
    }

    static byte[] encode(List<Range> ranges) {
        List<Range> norm = normalize(ranges);
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        writeVarInt(out, norm.size());
        for (Range r : norm) {
            writeVarLong(out, r.start);
            writeVarInt(out, r.count);
        }
        return out.toByteArray();
    }

    /**
     * Empty or null input yields an empty list; idx is a one-element cursor shared by the read
     * helpers so each call continues where the last stopped.
     */
    static List<Range> decode(byte[] data) {
        if (data == null || data.length == 0) return List.of();
        int[] idx = new int[] { 0 };
        int n = readVarInt(data, idx);
        if (n <= 0) return List.of();
        List<Range> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long start = readVarLong(data, idx);
            int count = readVarInt(data, idx);
            // Ranges with zero or negative counts are dropped.
            if (count <= 0) continue;
            out.add(new Range(start, count));
        }
        return normalize(out);
    }

    /**
     * Sorts a copy by start and folds each range into the current one when it begins no later than
     * one past the current end. For example, [5,count 3] and [8,count 2] touch because 8 <= 7+1,
     * so newEnd is 9 and they merge into [5,count 5]. Returns an unmodifiable list.
     */
    static List<Range> normalize(List<Range> ranges) {
        if (ranges == null || ranges.isEmpty()) return List.of();
        List<Range> r = new ArrayList<>(ranges);
        r.sort(Comparator.comparingLong(a -> a.start));
        List<Range> merged = new ArrayList<>();
        Range cur = r.get(0);
        for (int i = 1; i < r.size(); i++) {
            Range nxt = r.get(i);
            long curEnd = cur.end();
            if (nxt.start <= curEnd + 1L) {
                long newEnd = Math.max(curEnd, nxt.end());
                int newCount = (int) (newEnd - cur.start + 1L);
                cur = new Range(cur.start, newCount);
            } else {
                merged.add(cur);
                cur = nxt;
            }
        }
        merged.add(cur);
        return Collections.unmodifiableList(merged);
    }

    /**
     * Negative counts add nothing to the total.
     */
    static long countUnits(List<Range> ranges) {
        long total = 0L;
        for (Range r : ranges) total += Math.max(0, r.count);
        return total;
    }

    /**
     * Writes seven bits per byte, lowest group first, with the high bit set while more follow; 300
     * becomes 0xAC 0x02. The unsigned shift makes negative values take five bytes.
     */
    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        int v = value;
        while ((v & ~0x7f) != 0) {
            out.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write(v & 0x7f);
    }

    /**
     * Returns 0 when the data ends mid-number or more than five bytes are read; the cursor has
     * still advanced past the bytes consumed.
     */
    private static int readVarInt(byte[] data, int[] idx) {
        int numRead = 0;
        int result = 0;
        byte read;
        do {
            if (idx[0] >= data.length) return 0;
            read = data[idx[0]++];
            int value = (read & 0x7f);
            result |= (value << (7 * numRead));
            numRead++;
            if (numRead > 5) return 0;
        } while ((read & 0x80) != 0);
        return result;
    }

    private static void writeVarLong(ByteArrayOutputStream out, long value) {
        long v = value;
        while ((v & ~0x7fL) != 0L) {
            out.write((int) ((v & 0x7fL) | 0x80L));
            v >>>= 7;
        }
        out.write((int) (v & 0x7fL));
    }

    /**
     * Same scheme as readVarInt with up to ten bytes; a truncated or overlong value reads as 0.
     */
    private static long readVarLong(byte[] data, int[] idx) {
        int numRead = 0;
        long result = 0L;
        byte read;
        do {
            if (idx[0] >= data.length) return 0L;
            read = data[idx[0]++];
            long value = (read & 0x7fL);
            result |= (value << (7 * numRead));
            numRead++;
            if (numRead > 10) return 0L;
        } while ((read & 0x80) != 0);
        return result;
    }
}
