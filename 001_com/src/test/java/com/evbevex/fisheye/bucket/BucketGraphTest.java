/*
 * Checks that revision line counts recorded in a BucketGraph come back as per-bucket totals and as
 * per-author pie slices. Before each test, a new database file is created in the temporary folder
 * and the graph is opened over a handle on it. Each test adds revisions with addRevision, calls
 * commit, and then queries through a ParameterSetRetrieve. The handle is closed after each test.
 * The first test also draws the pie data as an image and checks its size.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.vis.LineCountChartPie;
import com.evbevex.fisheye.vis.LineCountChartTest;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.jfree.data.general.DefaultPieDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BucketGraphTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private InfinityDbHandle dbh;
    private BucketGraph graph;

    @Before
    public void openGraph() throws Exception {
        File file = new File(tmp.getRoot(), "data.bin");
        InfinityDbUtil.createIfNeccessary(file);
        dbh = new InfinityDbHandle(file, 0);
        // The string tables use the same handle as the graph, so both read and write the same
        // database file.
        graph = new BucketGraph(dbh, "rep", true, new CommonStringTables(dbh));
    }

    @After
    public void closeGraph() throws Exception {
        dbh.close();
    }

    @Test
    public void insertedLineCountsSumPerAuthorAndRenderAsPiePng() throws Exception {
        long day = 24 * 3600 * 1000L;
        long t = System.currentTimeMillis() - 30 * day;
        // Under "src", only the A.java and b.txt revisions count: 10 + 5 - 3 = 12 by the last
        // bucket, while the first bucket holds only ann's first 10; doc/c.txt is outside the path
        // and is left out.
        graph.addRevision(new Path("src/A.java"), "trunk", new Date(t), 10, "ann", true);
        graph.addRevision(new Path("src/b.txt"), "trunk", new Date(t + 2 * day), 5, "bob", true);
        graph.addRevision(new Path("src/A.java"), "trunk", new Date(t + 3 * day), -3, "ann", true);
        graph.addRevision(new Path("doc/c.txt"), "trunk", new Date(t + 3 * day), 4, "ann", true);
        // All queries in this test run after this commit.
        graph.commit();

        ParameterSetRetrieve src = new ParameterSetRetrieve(new Path("src"), "__TRUNKLIKE__");
        BucketData all = graph.getBuckets(src).getFirst();
        assertEquals(12, all.getTotalAtBucket(all.getLastBucket()));
        assertEquals(10, all.getTotalAtBucket(all.getFirstBucket()));

        // This pie covers the whole repository, split by author, at four days after t: ann has 10
        // - 3 + 4 = 11 and bob has 5.
        CalculatedBucketGraphPie pie = graph.getPieData(new ParameterSetRetrieve(new Path(""), "__TRUNKLIKE__", "__ALL_EXTENSIONS__", "__ALL_AUTHORS__",
                ParameterSetRetrieve.BreakdownOption.AUTHOR), new Date(t + 4 * day), null);
        DefaultPieDataset data = pie.getPieData();
        assertEquals(11, data.getValue("ann").intValue());
        assertEquals(5, data.getValue("bob").intValue());

        LineCountChartTest.assertPng(new LineCountChartPie().renderPathHistoryImage(pie, 320, 200, false), 320, 200);
    }

    @Test
    public void mixedCaseAuthorsAllKeepTheirLineCounts() throws Exception {
        Date date = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        String[] authors = {"Ann", "Bob", "Cy", "Dee", "Eve"};
        // Ann to Eve get 1 to 5 lines, so each author's count is its index plus one.
        SumMap<String> byAuthor = SumMap.getInstance();
        for (int i = 0; i < authors.length; i++) {
            byAuthor.put(authors[i], i + 1);
        }
        // A single revision carries every author's count in one SumMap; the committing author
        // passed here is "Cy".
        graph.addRevision(new Path("src/A.java"), "trunk", date, byAuthor, "Cy", true, 1);
        graph.commit();

        DefaultPieDataset data = graph.getPieData(new ParameterSetRetrieve(new Path(""), "__TRUNKLIKE__", "__ALL_EXTENSIONS__", "__ALL_AUTHORS__",
                ParameterSetRetrieve.BreakdownOption.AUTHOR), new Date(), null).getPieData();
        // The keys are looked up in lower case with Locale.US, so each mixed-case name must come
        // out lowercased with its own count kept.
        for (int i = 0; i < authors.length; i++) {
            String name = authors[i].toLowerCase(Locale.US);
            assertTrue(data.getKeys().toString(), data.getKeys().contains(name));
            assertEquals(i + 1, data.getValue(name).intValue());
        }
    }
}
