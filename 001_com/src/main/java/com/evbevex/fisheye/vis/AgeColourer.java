/*
 * Sorts blame chunks into six age bands and answers the colourer's legend and line-style queries
 * from them. Ages are measured against one instant taken when the colourer is created. process()
 * rebuilds the band-to-group map and the ordered list of bands that actually occur, and every
 * legend index i is a position in that list. So legend calls see data only after process() or
 * processEmpty() has run. Line styles are worked out from the chunk's band directly and do not use
 * the map.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.Blame;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Colours lines by the age of the revision that last changed them, in fixed age bands; the legend
 * lists the bands present, newest first.
 */
class AgeColourer extends AnnotationColourer {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Exclusive upper limits in milliseconds, ascending and parallel to BAND_NAMES. The final
     * Long.MAX_VALUE ends the band search in band 5 for any older date.
     */
    private static final long[] BAND_LIMITS = {DAY, 7 * DAY, 30 * DAY, 91 * DAY, 365 * DAY, Long.MAX_VALUE};
    private static final String[] BAND_NAMES = {"last day", "last week", "last month", "last 3 months", "last year", "older"};

    /**
     * Fixed once, so process() and later getLineStyle() calls put a given chunk in the same band.
     */
    private final long now = System.currentTimeMillis();
    private Long2ObjectMap<ChunkGroup> chunkMap = new Long2ObjectOpenHashMap<ChunkGroup>();
    private List<Long> bands = new ArrayList<Long>();

    private long band(Blame.BlameChunk chunk) {
        // Example: a chunk dated 10 days before now has age 10*DAY. It is not below DAY or 7*DAY
        // but is below 30*DAY, so b ends at 2, "last month". A date after now gives a negative age
        // and lands in band 0.
        long age = now - chunk.getInfo().getDate();
        int b = 0;
        while (age >= BAND_LIMITS[b]) {
            b++;
        }
        return b;
    }

    @Override
    protected void processEmpty() {
        chunkMap = new Long2ObjectOpenHashMap<ChunkGroup>();
        bands = new ArrayList<Long>();
    }

    @Override
    protected void process() {
        // Starts from empty collections, so calling process() again does not add bands or chunks
        // twice.
        processEmpty();
        for (Blame.BlameChunk chunk : chunks) {
            addToChunkGroupInMap(chunkMap, band(chunk), chunk);
        }
        // Walking band numbers upward puts the newest band first in the legend and skips bands
        // with no chunks.
        for (long b = 0; b < BAND_NAMES.length; b++) {
            if (chunkMap.containsKey(b)) {
                bands.add(b);
            }
        }
    }

    public Long2ObjectMap<ChunkGroup> getChunkMap() {
        return chunkMap;
    }

    @Override
    public int getLegendSize() {
        return bands.size();
    }

    @Override
    public String getLegendStyle(int i) {
        return "annotAge" + bands.get(i);
    }

    @Override
    public String getLegendName(int i) {
        return BAND_NAMES[bands.get(i).intValue()];
    }

    @Override
    public long getLegendKey(int i) {
        return bands.get(i);
    }

    @Override
    public int getLegendLOC(int i) {
        // bands holds only keys present in chunkMap, so this lookup finds a group.
        return chunkMap.get(bands.get(i).longValue()).getChunkTotal();
    }

    @Override
    public int getLegendStyleKey(int i) {
        return bands.get(i).intValue();
    }

    @Override
    public String getLineStyle(int idx, Blame.BlameChunk chunk) {
        return "annotAge" + band(chunk);
    }
}
