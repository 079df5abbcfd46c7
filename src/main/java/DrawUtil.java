import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers. Colours are 0xRRGGBB and anchors are Graphics anchors. The font is left
 * as GameScreen set it.
 */
public final class DrawUtil {
    /**
     * The game's transform codes 0-7 as Sprite transforms: 1, 2 and 3 rotate 90, 180 and 270
     * degrees clockwise, 4 mirrors, 6 flips vertically.
     */
    private static final int[] TRANSFORMS = {
            Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    // The whole image with its top-left corner at (x, y)
    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the w by h cell at (srcX, srcY) to (x, y). It clips instead of cutting the region out
     * of the image, so a cell that reaches past the image edge draws only what is there.
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a cell of the transformed image. The cell (srcX, srcY, w, h) is given in the
     * coordinates of the image after the transform.
     */
    public static void drawRegionTransformed(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, byte transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[transform], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // The whole image transformed, with its top-left corner at (x, y)
    public static void drawImageTransformed(Graphics g, Image img, int x, int y, byte transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(Graphics g, String s, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // s in outline one pixel left, right, up and down, then s in fill at (x, y)
    public static void drawString(Graphics g, String s, int x, int y, int fill, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws value from a strip of equal cells, digit d being the cell at d * cellW. A sign, when
     * asked for, and a minus take cell 10. y is the top edge; align 0, 1 and 2 put x at the left
     * edge, the centre and the right edge. gap is added between cells.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int cellW, int cellH, int gap, boolean sign, int align) {
        String s = (sign && value >= 0 ? "+" : "") + value;
        int width = s.length() * (cellW + gap) - gap;
        if (align == 1) {
            x -= width / 2;
        } else if (align == 2) {
            x -= width;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cell = c >= '0' && c <= '9' ? c - '0' : 10;
            drawRegion(g, digits, x + i * (cellW + gap), y, cell * cellW, 0, cellW, cellH);
        }
    }
}
