/*
 * Turns a colourer's legend into JFreeChart datasets: a pie of lines of code per name, an XY
 * series of lines of code per key, and a category dataset taken directly from an age-blame
 * colourer. For the pie, totals are sorted largest first and the tail is folded into one "other"
 * slice. This keeps the chart readable when many authors have small shares.
 */
package com.evbevex.fisheye.vis;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.IntComparator;

import com.evbevex.fisheye.util.CompareUtil;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.List;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LineCountDatasetProducer {
    /**
     * Legend entries with the same name collapse to one map entry, and the later value replaces
     * the earlier one.
     */
    public PieDataset produceAuthorLineCountDataset(AnnotationColourer data) {
        Object2LongMap<String> map = new Object2LongOpenHashMap();
        List<LegendValue> legend = data.getLegend();
        for (LegendValue value : legend) {
            map.put(value.getName(), value.getLinesOfCode());
        }

        DefaultPieDataset pie = new DefaultPieDataset();
        consolidatePieData(map, pie);
        return pie;
    }

    public XYDataset produceAgeLineCountDataset(AnnotationColourer data) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        List<LegendValue> legend = data.getLegend();
        XYSeries series = new XYSeries("LOC");
        for (LegendValue value : legend) {
            series.add(value.getKey(), value.getLinesOfCode());
        }
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * The colourer must be an AgeBlameColourer; any other type fails the cast with
     * ClassCastException.
     */
    public CategoryDataset produceAgeBlameLineCountDataset(AnnotationColourer colouer) {
        AgeBlameColourer producer = (AgeBlameColourer) colouer;
        return producer.getDataset();
    }

    /**
     * Copies the map into parallel arrays of totals and names, sorts them by total in descending
     * order, and then fills the dataset.
     */
    private void consolidatePieData(final Object2LongMap<String> map, final DefaultPieDataset dataset) {
        long[] vals = new long[map.size()];
        String[] authors = new String[map.size()];
        long grandTotal = 0;
        String keys[] = map.keySet().toArray(new String[map.size()]);
        for (int i = 0; i < keys.length; i++) {
            String author = keys[i];
            long total = map.getLong(author);
            vals[i] = total;
            grandTotal += total;
            authors[i] = author;
        }

        final class intComp implements IntComparator {
            public int compare(final int i, final int j) {
                final long a = vals[i];
                final long b = vals[j];
                // Arguments are swapped (b before a) so the merge sort orders totals in descending
                // order.
                return CompareUtil.compareTo(b, a);
            }
        }

        IntComparator comp = new intComp();
        // The sort only sees indices, so the swapper must move names and totals together to keep
        // the parallel arrays aligned.
        Swapper swapper = new Swapper() {
            public void swap(final int a, final int b) {
                String tmp = authors[a];
                authors[a] = authors[b];
                authors[b] = tmp;

                long tmpLong = vals[a];
                vals[a] = vals[b];
                vals[b] = tmpLong;
            }
        };

        GenericSorting.mergeSort(0, map.size(), comp, swapper);

        // Keeps the percentage division from dividing by zero when the map is empty or every total
        // is zero.
        grandTotal = Math.max(1, grandTotal);

        final int OTHER_THRESH = 92;
        final int OTHER_THRESH1 = 12;       // top 12 users
        boolean throwIntoOther = false;
        long other = 0;
        long total = 0;
        for (int i = 0; i < vals.length; i++) {
            String author = authors[i];
            final long val = vals[i];
            total += val;

            // up to 92% of total, or up to top 12 authors
            if (throwIntoOther) {
                other += val;
            } else {
                dataset.setValue (author, val);
                // The check runs after the slice is added, so the slice that crosses 92% and the
                // one at index 12 still get their own entries. That allows at most 13 named
                // slices. For example, totals 50, 30, 15, 5 reach 50%, 80% and then 95%, so the
                // remaining 5 goes to "other".
                throwIntoOther = (total * 100 / grandTotal > OTHER_THRESH) || (i >= OTHER_THRESH1);
            }
        }
        if (other != 0) {
            dataset.setValue("other", other);
        }
    }
}
