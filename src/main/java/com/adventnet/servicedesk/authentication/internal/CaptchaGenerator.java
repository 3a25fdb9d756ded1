/*
 * Draws the given text on a 160 by 50 white canvas, first eight randomly coloured lines and then
 * each character in its own dark random colour, slightly tilted and shifted. It then encodes the
 * image as PNG and returns it as a base64 data URL. Any exception or error on the way, a null text
 * included, is logged and gives null.
 */
package com.adventnet.servicedesk.authentication.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Draws a captcha text as a PNG image, returned as a data URL ("data:image/png;base64,...") that
 * the login page shows in an img tag.
 */
public class CaptchaGenerator {

    private static final Logger LOGGER = Logger.getLogger(CaptchaGenerator.class.getName());
    private static final int WIDTH = 160;
    private static final int HEIGHT = 50;

    /** The image of the text, or null when it cannot be drawn. */
    public String getCaptchaImage(String captchaText) {
        try {
            // SecureRandom drives every colour, angle and position, so the same text gives a
            // different image on each call.
            SecureRandom random = new SecureRandom();
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            // noise lines behind the text
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 8; i++) {
                g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
                g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
            }
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
            // Spreads the characters over the width less a 10 px margin on each side: six
            // characters give 140 / 6 = 23 px apart. Math.max keeps empty text from dividing by
            // zero, and then only the noise is drawn.
            int step = (WIDTH - 20) / Math.max(1, captchaText.length());
            for (int i = 0; i < captchaText.length(); i++) {
                g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
                // A tilt between -0.3 and 0.3 radians; the baseline below falls between 31 and 38.
                double angle = (random.nextDouble() - 0.5) * 0.6;
                int x = 10 + i * step;
                int y = 35 + random.nextInt(8) - 4;
                g.rotate(angle, x, y);
                g.drawString(String.valueOf(captchaText.charAt(i)), x, y);
                // Undoing the rotation about the same point keeps the tilts from adding up across
                // characters.
                g.rotate(-angle, x, y);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (Exception | LinkageError | InternalError e) {
            // headless font set-up failures surface as errors
            LOGGER.log(Level.SEVERE, "Cannot draw the captcha image", e);
            return null;
        }
    }
}
