/*
 * Draws a fresh random six-character word as a 160x50 image on each call, using one shared
 * SecureRandom. Each character gets its own dark colour and a small vertical jitter, then six
 * lines in random colours are drawn across the image.
 */
package com.evbevex.fisheye.web.security;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Image challenges for the login page: each request draws a random word as an image.
 */
public class CaptchaManager {
    private static final CaptchaManager INSTANCE = new CaptchaManager();
    /**
     * 31 characters: the letters without i, l and o, and the digits 2 to 9.
     */
    private static final String CHARS = "abcdefghjkmnpqrstuvwxyz23456789";

    /**
     * SecureRandom is thread-safe, so the single shared instance can serve calls from any thread.
     */
    private final SecureRandom random = new SecureRandom();

    public static CaptchaManager getInstance() {
        return INSTANCE;
    }

    public BufferedImage getImageChallengeForID(String id, Locale locale) {
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            word.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        // Six glyphs placed 23 pixels apart from x=12 fit within the 160-pixel width, and each
        // baseline falls between y=27 and y=36.
        BufferedImage img = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setFont(new Font(Font.SERIF, Font.BOLD, 28));
        for (int i = 0; i < word.length(); i++) {
            // Each colour channel of a glyph is below 120, so the characters stay dark on the
            // white background, while the lines use the full 0 to 255 range.
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.drawString(String.valueOf(word.charAt(i)), 12 + i * 23, 32 + random.nextInt(10) - 5);
        }
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            g.drawLine(random.nextInt(160), random.nextInt(50), random.nextInt(160), random.nextInt(50));
        }
        g.dispose();
        return img;
    }
}
