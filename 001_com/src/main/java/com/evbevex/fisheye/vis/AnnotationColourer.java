/*
 * Base for colourers that give a CSS style class to each blame chunk and describe a legend of
 * styled groups. A subclass fills its state from the chunks list in process(), or sets empty state
 * in processEmpty(). Afterwards getLegend() reads the per-index legend accessors, and
 * getStyleClass() styles the chunk at the current chunk index. ChunkGroup and the static helpers
 * collect chunks under a key and keep a running total of their lines.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.Blame;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AnnotationColourer {

    /**
     * Position in chunks of the chunk that getStyleClass() styles; callers move it with
     * setChunkIndex before each call.
     */
    private int chunkIndex;
    protected List<Blame.BlameChunk> chunks;

    public abstract String getLineStyle(int idx, Blame.BlameChunk chunk);
    public abstract int getLegendSize();
    public abstract String getLegendStyle(int i);
    public abstract String getLegendName(int i);
    public abstract long getLegendKey(int i);
    public abstract int getLegendLOC(int i);
    public abstract int getLegendStyleKey(int i);
    protected abstract void process();
    protected abstract void processEmpty();

    public int getChunkIndex() {
        return chunkIndex;
    }

    public void setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    /**
     * Builds one LegendValue for each index from 0 to getLegendSize()-1 from four accessors, so a
     * subclass must answer all of them for every index in that range.
     */
    public List<LegendValue> getLegend() {
        int len = getLegendSize();
        List<LegendValue> legend = new ArrayList<LegendValue>(len);
        for (int i = 0; i < len; i++) {
            String c = getLegendStyle(i);
            String name = getLegendName(i);
            int loc = getLegendLOC(i);
            long key = getLegendKey(i);
            legend.add(new LegendValue(key, name, c, loc));
        }
        return legend;
    }

    /**
     * Needs chunks to be set and chunkIndex to be within its bounds, because List.get throws for
     * an index outside the list.
     */
    public String getStyleClass() {
        Blame.BlameChunk chunk = getCurrentChunk();
        return getLineStyle(chunkIndex, chunk);
    }

    private Blame.BlameChunk getCurrentChunk() {
        return chunks.get(chunkIndex);
    }

    /**
     * A container class that stores the total number of lines and list of chunks for a given key.
     */
    static class ChunkGroup {

        /**
         * chunks in the order they were added
         */
        private final List<Blame.BlameChunk> chunks = new ArrayList<Blame.BlameChunk>();

        /**
         * total lines of code for the chunks
         */
        private int chunkTotal = 0;

        /**
         * Keeps chunkTotal equal to the sum of the lengths of all added chunks; for example,
         * chunks of length 3 and 5 give a total of 8.
         */
        public void addChunk(Blame.BlameChunk chunk) {
            chunks.add(chunk);
            chunkTotal += chunk.getLength();
        }

        public int getChunkTotal() {
            return chunkTotal;
        }

        /**
         * The view is read-only, so chunks can only be added through addChunk, which keeps the
         * total in step.
         */
        public List<Blame.BlameChunk> getChunks() {
            return Collections.unmodifiableList(chunks);
        }

        /**
         * Returns a new array, so later additions to the group do not change an array that was
         * already returned.
         */
        public Blame.BlameChunk[] toArray() {
            return chunks.toArray(new Blame.BlameChunk[chunks.size()]);
        }
    }

    /**
     * Appends the chunk to the list stored under key and creates a list of capacity 1 the first
     * time that key is seen.
     */
    static void addToListInMap(final Map<String, List<Blame.BlameChunk>> chunkMap, String key, Blame.BlameChunk chunk) {
        List<Blame.BlameChunk> chunks;
        if (chunkMap.containsKey(key)) {
            chunks = chunkMap.get(key);
        } else {
            chunks = new ArrayList<Blame.BlameChunk>(1);
            chunkMap.put(key, chunks);
        }
        chunks.add(chunk);
    }

    /**
     * Uses the same get-or-create pattern for a ChunkGroup, so the group's line total grows with
     * each chunk added under the key.
     */
    static void addToChunkGroupInMap(final Map<String, ChunkGroup> chunkMap, String key, Blame.BlameChunk chunk) {
        ChunkGroup chunks;
        if (chunkMap.containsKey(key)) {
            chunks = chunkMap.get(key);
        } else {
            chunks = new ChunkGroup();
            chunkMap.put(key, chunks);
        }
        chunks.addChunk(chunk);
    }

    /**
     * Variant for fastutil maps with primitive long keys; it groups chunks the same way without
     * boxing the key.
     */
    static void addToChunkGroupInMap(final Long2ObjectMap<ChunkGroup> chunkMap, long key, Blame.BlameChunk chunk) {
        ChunkGroup chunks;
        if (chunkMap.containsKey(key)) {
            chunks = chunkMap.get(key);
        } else {
            chunks = new ChunkGroup();
            chunkMap.put(key, chunks);
        }
        chunks.addChunk(chunk);
    }
}
