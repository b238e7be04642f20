package com.evbevex.fisheye.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.ChartUtilities;

/**
 * A small bar standing for the time from start to end, with the selected timeframe (sstart to
 * send) marked in it. An x position on the bar maps back to start + x * (end - start) / width.
 */
public class TimeframeVisualiser {
    private final long start;
    private final long end;
    private final long sstart;
    private final long send;

    public TimeframeVisualiser(long start, long end, long sstart, long send) {
        this.start = start;
        this.end = end;
        this.sstart = sstart;
        this.send = send;
    }

    public String getImageContentType() {
        return LineCountChartUtils.getImageContentType();
    }

    private int toX(long t, int width) {
        if (end <= start) {
            return 0;
        }
        return (int) Math.max(0, Math.min(width, (t - start) * width / (end - start)));
    }

    public void renderTimeline(int width, int height, OutputStream out) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setPaint(LineCountChartUtils.getToplineColourLight());
            g.fillRect(0, 0, width, height);
            int x1 = toX(sstart, width);
            int x2 = toX(send, width);
            g.setPaint(LineCountChartUtils.getToplineColourDark());
            g.fillRect(x1, 0, Math.max(1, x2 - x1), height);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, width - 1, height - 1);
        } finally {
            g.dispose();
        }
        ChartUtilities.writeBufferedImageAsPNG(out, image);
    }
}
