/*
 * Builds a JFreeChart category dataset that splits each age period's lines of code by author,
 * while every legend and line-style query is answered by an inner blame colourer. process() gives
 * the shared chunk list to both an age colourer and a blame colourer and runs both. It then walks
 * the age legend, groups each period's chunks by author, and adds each author's line total as a
 * value in the dataset. Because both inner colourers read the chunks field, it must be set before
 * process() is called.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.Blame;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.HashMap;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

public class AgeBlameColourer extends AnnotationColourer {

    final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    final BlameColourer blameColourer = new BlameColourer();
    final AgeColourer ageColourer  = new AgeColourer();

    @Override
    protected void processEmpty() {
        blameColourer.processEmpty();
    }

    @Override
    protected void process() {
        // Both inner colourers get this colourer's own chunk list, so they group the same chunks;
        // these assignments must come before their process() calls.
        blameColourer.chunks = chunks;
        ageColourer.chunks = chunks;
        blameColourer.process();
        ageColourer.process();

        // populate dataset
        Long2ObjectMap<ChunkGroup> chunkMap = ageColourer.getChunkMap();

        for (int i = 0; i < ageColourer.getLegendSize(); i++) {
            String period = ageColourer.getLegendName(i);
            ChunkGroup chunkGroup = chunkMap.get(ageColourer.getLegendKey(i));
            Map<String, ChunkGroup> authorMap = new HashMap<String, ChunkGroup>();
            // The chunk group for this period comes from the age colourer's map, looked up by the
            // legend key of the same index.
            Blame.BlameChunk[] chunks = chunkGroup.toArray();
            for (Blame.BlameChunk chunk : chunks) {
                addToChunkGroupInMap(authorMap, chunk.getInfo().getAuthor(), chunk);
            }
            for (Map.Entry<String, ChunkGroup> entry : authorMap.entrySet()) {
                ChunkGroup authChunks = entry.getValue();
                String author = entry.getKey();
                // Chunks whose author is null share one null key in authorMap and become the row
                // "no_author" in the dataset.
                author = author == null ? "no_author" : author;
                dataset.addValue(authChunks.getChunkTotal(), author, period);
            }

            // A period with no chunks adds no author values, so a zero under an empty-named row is
            // added to keep that period as a column in the chart.
            if (dataset.getColumnIndex(period) < 0) {
                dataset.addValue(0.0, "", period);
            }
        }
    }

    public DefaultCategoryDataset getDataset() {
        return dataset;
    }

    public int authPosition(String author) {
        return blameColourer.authPosition(author);
    }

    /**
     * The legend and line styles all come from the blame colourer, so they describe authors rather
     * than age periods.
     */
    @Override
    public int getLegendSize() {
        return blameColourer.getLegendSize();
    }

    @Override
    public String getLegendStyle(int i) {
        return blameColourer.getLegendStyle(i);
    }

    @Override
    public String getLegendName(int i) {
        return blameColourer.getLegendName(i);
    }

    @Override
    public long getLegendKey(int i) {
        return blameColourer.getLegendKey(i);
    }

    @Override
    public int getLegendLOC(int i) {
        return blameColourer.getLegendLOC(i);
    }

    @Override
    public int getLegendStyleKey(int i) {
        return blameColourer.getLegendStyleKey(i);
    }

    @Override
    public String getLineStyle(int idx, Blame.BlameChunk chunk) {
        return blameColourer.getLineStyle(idx, chunk);
    }
}
