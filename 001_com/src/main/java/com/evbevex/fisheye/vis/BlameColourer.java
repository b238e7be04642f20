/*
 * Colours chunks by author. process() groups the chunks by author and sorts the authors by total
 * lines, most first, so a legend index is an author's rank. Both line styles and legend styles are
 * "annotAuth" followed by that rank modulo 256, and they agree because both look the author up in
 * the same sorted list. A chunk with no author is counted and styled under "other".
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.util.CompareUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BlameColourer extends AnnotationColourer {

    /**
     * authors sorted by lines of code, most first
     */
    private List<String> authors;

    /**
     * chunk groups in the same order as the authors
     */
    private AnnotationColourer.ChunkGroup[] authorChunks;

    @Override
    protected void processEmpty() {
        authors = new ArrayList<String>(0);
        authorChunks = new AnnotationColourer.ChunkGroup[0];
    }

    @Override
    protected void process() {
        // Groups chunks by author; null authors are mapped to "other" so they fall into a single
        // group.
        final Map<String, AnnotationColourer.ChunkGroup> auths = new HashMap<String, AnnotationColourer.ChunkGroup>();
        for (Blame.BlameChunk chunk : this.chunks) {
            String tmpAuthor = chunk.getInfo().getAuthor();
            final String author = tmpAuthor != null ? tmpAuthor : "other";
            addToChunkGroupInMap(auths, author, chunk);
        }
        this.authors = new ArrayList<String>(auths.keySet());

        // sort authors by most contributions
        Collections.sort(this.authors, new Comparator<String>() {
            // The arguments are swapped so that larger line totals sort first; for example, totals
            // of 10 and 4 put the 10-line author at index 0. Collections.sort is stable, so ties
            // keep the order of the HashMap key set.
            public int compare(String o1, String o2) {
                final AnnotationColourer.ChunkGroup count1 = auths.get(o1);
                final AnnotationColourer.ChunkGroup count2 = auths.get(o2);
                return CompareUtil.compareTo(count2.getChunkTotal(), count1.getChunkTotal());
            }
        });

        // Filled in the same order as authors, so getLegendLOC(i) reads the line total of the
        // author at rank i.
        this.authorChunks = new AnnotationColourer.ChunkGroup[auths.size()];
        for (int i = 0; i < authorChunks.length; i++) {
            String author = this.authors.get(i);
            authorChunks[i] = auths.get(author);
        }
    }

    @Override
    public int getLegendSize() {
        return authors.size();
    }

    @Override
    public String getLegendStyle(int i) {
        String auth = authors.get(i);
        return "annotAuth" + authToStyle(auth);
    }

    @Override
    public String getLegendName(int i) {
        return authors.get(i);
    }

    @Override
    public long getLegendKey(int i) {
        // The key is the rank itself, the same as the author's position in authors.
        return i;
    }

    @Override
    public int getLegendLOC(int i) {
        return authorChunks[i].getChunkTotal();
    }

    @Override
    public int getLegendStyleKey(int i) {
        return authToStyle(authors.get(i));
    }

    @Override
    public String getLineStyle(int idx, Blame.BlameChunk chunk) {
        String author = chunk.getInfo().getAuthor();
        // chunks without an author are grouped under "other" in process()
        return "annotAuth" + authToStyle(author != null ? author : "other");
    }

    /**
     * Converts the author's rank to a style number by taking it modulo 256; for example, rank 300
     * gives 44. An author not in the list gives -1, and since Java's % keeps the sign, the result
     * is -1.
     */
    private int authToStyle(String auth) {
        int idx = authPosition(auth);
        return idx % 256;
    }

    /**
     * Searches the sorted list linearly and returns -1 for an author that process() never grouped.
     */
    public int authPosition(String auth) {
        return authors.indexOf(auth);
    }
}
