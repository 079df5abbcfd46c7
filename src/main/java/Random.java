import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: random numbers, stand-alone images, text wrapping and tagged sections of a
 * text resource.
 */
public final class Random {
    // The class name hides java.util.Random, so the generator is named in full.
    private static final java.util.Random generator = new java.util.Random();

    // Returns 0 to n - 1
    public static int nextInt(int n) {
        return (generator.nextInt() >>> 1) % n;
    }

    /**
     * Loads "/name.png" from the JAR root, outside the .bmi packs. Returns null when it is
     * missing.
     */
    public static Image createImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Breaks text into lines no wider than width, one character at a time, and always at '\n'.
     * A '\r' is dropped. Null text gives no lines.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        if (text != null) {
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\r') {
                    continue;
                }
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    continue;
                }
                // A character that does not fit starts the next line; a line holds at least one.
                if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the text between the first open at or after from and the next close after it, or
     * the rest of the text when no close follows. Returns "" when open is not found.
     */
    public static String extractSection(String text, String open, String close, int from) {
        int start = text.indexOf(open, from);
        if (start < 0) {
            return "";
        }
        start += open.length();
        int end = text.indexOf(close, start);
        if (end < 0) {
            return text.substring(start);
        }
        return text.substring(start, end);
    }
}
