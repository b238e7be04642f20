/*
 * Holds shared chart styling and rendering helpers: two fixed colour palettes that callers index
 * by series or slice number with wrap-around, PNG rendering that also records layout info on the
 * graph object, and a label-derived colour. All members are static and the colour arrays are never
 * changed after class loading.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.bucket.CalculatedBucketGraph;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * A series of static utility methods used by the rest of the package.
 */
public class LineCountChartUtils {
    /**
     * Package-visible so other chart classes in the package can style gridlines and axis labels
     * the same way.
     */
    static final Color GRIDLINES = Color.LIGHT_GRAY;
    static final Color AXIS_LABELS = Color.GRAY;

    private static final Color TOPLINE_DARK = new Color(0x0c, 0x87, 0xc9);
    private static final Color TOPLINE_LIGHT = new Color(0xe6, 0xf2, 0xfa);

    private static final Color LIGHT_BLUE = new Color(71, 142, 199);
    private static final Color KHAKI = new Color(118, 152, 16);
    private static final Color ORANGE_PIE = new Color(216, 86, 31);
    private static final Color ORANGE_XY = new Color(215, 86, 31);
    private static final Color YELLOW_PIE = new Color(215, 229, 46);
    private static final Color YELLOW_XY = new Color(222, 228, 57);
    private static final Color DARK_BLUE = new Color(12, 67, 131);
    private static final Color GREEN = new Color(95, 190, 65);
    private static final Color LIGHT_ORANGE = new Color(245, 131, 43);
    private static final Color LIGHT_YELLOW = new Color(237, 239,  0);
    private static final Color BRIGHT_BLUE = new Color(0x0c, 0x87, 0xc9);
    private static final Color DIRTY_RED = new Color(173, 42, 21);
    private static final Color GREEN2 = new Color(174, 191, 71);

    /**
     * Ten pie-slice colours, picked by slice index modulo the length.
     */
    private static final Color[] LINE_COLOURS_PIE = new Color[] {
        LIGHT_BLUE,
        KHAKI,
        ORANGE_PIE,
        YELLOW_PIE,
        DARK_BLUE,
        GREEN,
        LIGHT_ORANGE,
        LIGHT_YELLOW,
        BRIGHT_BLUE,
        DIRTY_RED,
    };

    /**
     * Twelve XY series colours; the last two entries sit after a gap and are reached only once an
     * index passes ten.
     */
    private static final Color[] LINE_COLOURS_XY = new Color[] {
        ORANGE_XY,
        LIGHT_BLUE,
        KHAKI,
        YELLOW_XY,
        GREEN,
        DARK_BLUE,
        LIGHT_ORANGE,
        LIGHT_YELLOW,
        BRIGHT_BLUE,
        DIRTY_RED,

        TOPLINE_LIGHT,
        GREEN2
    };

    public static String getImageContentType() {
        return "image/png";
    }

    /**
     * Wraps the index by palette length; for example i = 13 gives 13 % 12 = 1, which is
     * LIGHT_BLUE. A negative i gives a negative remainder in Java and so an array index exception.
     */
    static Paint getXYColour(final int i) {
        return LINE_COLOURS_XY[i % LINE_COLOURS_XY.length];
    }

    static Paint getToplineColourDark() {
        return TOPLINE_DARK;
    }

    static Paint getToplineColourLight() {
        return TOPLINE_LIGHT;
    }

    /**
     * Same wrap-around rule as getXYColour, with ten entries: i = 10 maps back to LIGHT_BLUE.
     */
    static Paint getPieColour(final int i) {
        return LINE_COLOURS_PIE[i % LINE_COLOURS_PIE.length];
    }

    /**
     * A null stream renders only, so the same call serves both image-only and write-out uses.
     */
    static BufferedImage renderAndWriteChart(JFreeChart chart, CalculatedBucketGraph graphs, OutputStream out, final int w, final int h) throws IOException {
        BufferedImage image = renderChart(chart, graphs, w, h);
        if (out != null) ChartUtilities.writeBufferedImageAsPNG(out, image);
        return image;
    }

    static BufferedImage renderChart(JFreeChart chart, CalculatedBucketGraph graphs, final int w, final int h) {
        // The rendering info collects entity and area data while the chart draws, and is then
        // stored on graphs for later use with this image.
        ChartRenderingInfo info = new ChartRenderingInfo();
        BufferedImage image = chart.createBufferedImage(w, h, info);
        graphs.setChartRenderingInfo(info);
        return image;
    }

    static Color getColorFromString(final String label, final float age) {
        String orig = label;
        String newLabel = label;
        // Strips leading characters that are not letters or digits; if every character is
        // stripped, the original label is used instead.
        while (newLabel.length() > 0) {
            char c = newLabel.charAt(0);
            if (Character.isLetterOrDigit(c)) break;
            newLabel = newLabel.substring(1);
        }
        if (newLabel.length() == 0) newLabel = orig;

        List<Character> letters = new ArrayList<Character>();
        for (char c : (new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ.")).toCharArray()) {
            letters.add(c);
        }
        // Only the size of letters (27) is used by getHue, which makes the divisor base 28.
        float x = getHue(newLabel, letters);
        // Hue grows slightly with age; Color.getHSBColor uses only the fractional part of the hue.
        float hue = (x * 348 + age * 0.1f) / 360f;
        float saturation = (age + 155f) / 256f;
        float brightness = (192f - age) / 256f;
        return Color.getHSBColor(hue, .95f, .95f);
    }

    private static float getHue(String newLabel, final List<Character> letters) {
        float x = 0;
        newLabel = newLabel.toUpperCase();
        // At most the first three upper-cased characters count, and each later one weighs 28 times
        // less. For example "AB" gives 65/28 + 66/784.
        for (int i = 0; i < Math.min(3, newLabel.length()); i++) {
            int index = newLabel.charAt(i);
            if (index == -1) index = letters.size();
            x += index / Math.pow(letters.size() + 1, i + 1);
        }
        return x;
    }
}
