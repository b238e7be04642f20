package com.evbevex.fisheye.cvsrep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents list of diff hunks between two revisions.
 * The hunks alternate between deletes to the ancestor and adds to the child. Depending on whether the child line index
 * falls within the ancestor delete range there can be a number of add hunks per delete.
 */
public class ChunkList implements Iterable<Chunk> {
    /**
     * List of the HUNKS contained in the diff.
     */
    private final List<Chunk> mHunks = new ArrayList<Chunk>();

    public ChunkList() {
    }

    public void addDelete(int aLine, int aCount) {
        mHunks.add(new Chunk(false, aLine, aCount));
    }

    public void addAdd(int aLine, int aCount) {
        mHunks.add(new Chunk(true, aLine, aCount));
    }

    /**
     * For debugging
     */
    public String toString() {
        return mHunks.toString();
    }

    public Iterator<Chunk> iterator() {
        return mHunks.iterator();
    }

    public int size() {
        return mHunks.size();
    }

    public Chunk getChunk(int i) {
        return mHunks.get(i);
    }

    public Chunk[] asArray() {
        Chunk[] chunks = new Chunk[mHunks.size()];
        mHunks.toArray(chunks);
        return chunks;
    }

    /**
     * Attaches text to the last chunk, so it must follow the addAdd it belongs to; on an empty
     * list this throws.
     */
    public void addLine(FileChunk textLine) {
        mHunks.get(mHunks.size() - 1).addLine(textLine);
    }

    /**
     * Collects the text of every chunk in list order.
     */
    public List<FileChunk> getAddedLines() {
        final List<FileChunk> added = new ArrayList<FileChunk>();
        for (Chunk hunk : mHunks) {
            added.addAll(hunk.getText());
        }
        return added;
    }

    /**
     * Transcribe the included HUNKS to spans as side effect of calling back the passed in LineInfoListener.
     * The listener is called back in list order for each add and delete hunk, together with the running line offset
     * caused by the preceding hunks.
     */
    public void applyHunksToSpans(LineInfoListener lines, boolean reverse) {
        //swap offsets if reversing
        final int doffset = reverse ? 1 : 0;
        // Adds insert after the given line, hence the +1. When reversing, deletes take the +1
        // instead.
        final int aoffset = reverse ? 0 : 1;

        int offset = 0;
        boolean isAdd;
        int count;

        for (Chunk hunk : this) {
            //reverse add and delete for reversed diffs
            isAdd = hunk.isAdd() ^ reverse;
            count = hunk.getCount();
            if (isAdd) {
                lines.addLines(offset + aoffset, hunk);
                // Forward mode moves later positions by the net change. In reverse mode the offset
                // stays 0.
                offset += reverse ? 0 : count;
            } else {
                lines.removeLines(offset + doffset, hunk);
                offset -= reverse ? 0 : count;
            }
        }
    }
}
