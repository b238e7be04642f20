/*
 * Builds a small bucket graph in a temporary database and renders line count charts from it. Six
 * weekly revisions are added and committed. A mini series for the src folder is drawn as a line
 * chart, and a full series broken down by author is drawn as an area chart. assertPng checks that
 * each image encodes to a PNG and reads back at the requested size.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.bucket.CalculatedBucketGraphXY;
import com.evbevex.fisheye.bucket.ParameterSetRetrieve;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import javax.imageio.ImageIO;

import org.jfree.chart.ChartUtilities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LineCountChartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The image encodes as a PNG that reads back at the size asked for.
     */
    public static void assertPng(BufferedImage image, int w, int h) throws Exception {
        // Encoding and decoding again proves the image survives a real PNG round trip; the first
        // four bytes must be the opening of the PNG signature.
        byte[] png = ChartUtilities.encodeAsPNG(image);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(w, read.getWidth());
        assertEquals(h, read.getHeight());
    }

    @Test
    public void miniAndFullLineCountChartsRenderPngs() throws Exception {
        File file = new File(tmp.getRoot(), "data.bin");
        // The database file is created before the handle opens it; the handle is closed in finally
        // even when a check fails.
        InfinityDbUtil.createIfNeccessary(file);
        InfinityDbHandle dbh = new InfinityDbHandle(file, 0);
        try {
            BucketGraph graph = new BucketGraph(dbh, "charts", true, new CommonStringTables(dbh));
            long day = 24 * 3600 * 1000L;
            // Six revisions a week apart, starting sixty days back, keep every point in the past.
            // Their line counts fall from 20 to 15, and i % 2 alternates between two authors,
            // which is why the author breakdown expects exactly two series.
            long t = System.currentTimeMillis() - 60 * day;
            for (int i = 0; i < 6; i++) {
                graph.addRevision(new Path("src/F" + i + ".java"), "trunk", new Date(t + i * 7 * day), 20 - i, i % 2 == 0 ? "ann" : "bob", true);
            }
            graph.commit();
            TimeZone tz = TimeZone.getTimeZone("UTC");

            CalculatedBucketGraphXY mini = graph.getXYSeries(new ParameterSetRetrieve(new Path("src"), "__TRUNKLIKE__"), 400);
            assertFalse(mini.noGraphData());
            assertPng(new LineCountChartLine().renderPathHistoryImage(mini, 400, 150, null, tz, true, null), 400, 150);

            CalculatedBucketGraphXY full = graph.getXYSeries(new ParameterSetRetrieve(new Path(""), "__TRUNKLIKE__", "__ALL_EXTENSIONS__", "__ALL_AUTHORS__",
                    ParameterSetRetrieve.BreakdownOption.AUTHOR), 600, null, null, false, null, 5, false);
            assertEquals(2, full.getLinecountCollection().getSeriesCount());
            assertPng(new LineCountChartArea().renderPathHistoryImage(full, 600, 300, null, tz, false, "tight"), 600, 300);
            // Rendering fills the series' rendering info with chart entities, and at least one
            // must be present.
            assertTrue(full.getChartRenderingInfo().getEntityCollection().getEntityCount() > 0);
        } finally {
            dbh.close();
        }
    }
}
