/*
 * Formats a number with a thousands-scale suffix: its magnitude is divided by 1000 until it is
 * below 1000, the suffix table gives the letter, and the sign is put back before formatting.
 */
package com.evbevex.fisheye.util;

import java.text.DecimalFormat;

public class LargeNumberFormatter
{
    private static final String[] scaleSuffix = {"", "K", "M", "G", "T", "P", "E"};

    public static String formatValue(String format, double value)
    {
        return formatValue(new DecimalFormat(format), value);
    }

    public static String formatValue(DecimalFormat df, double value)
    {
        int sign = (int) Math.signum(value);
        value = Math.abs(value);
        int index = 0;
        // For 1,234,567 with pattern "0.#", two divisions give 1.234567 at index 2, so the result
        // is "1.2M". A magnitude of 1000^7 or more throws.
        while (value >= 1000)
        {
            value /= 1000;
            index++;
            if (index == scaleSuffix.length) {
                throw new IllegalArgumentException("number too large");
            }
        }
        value *= sign;
        return df.format(value) + scaleSuffix[index];
    }
}
