import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage map: a grid of 16 px cells, each with a tile code (spawn markers and the exit) and a
 * solid flag, plus the view the camera moves. The maps are read from a plain text file: a [key]
 * section gives each cell character as "char code solid", and a [stageId] section per stage gives
 * one line of characters per row.
 */
public final class TileMap {
    private String file;
    private Image tiles;
    private byte[][] codes;
    private boolean[][] solid;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    // true only in the town, stage 127
    public boolean inTown;

    /**
     * file is the map text file at the JAR root; name is the tile strip in res_map_cunzhuang.bmi:
     * cell 0 is the top of the ground and cell 1 the ground below it.
     */
    public TileMap(String file, String name) {
        this.file = file;
        this.tiles = GameCanvas2.loadImage("res_map_cunzhuang", name);
    }

    public final void load(byte stageId) {
        this.inTown = stageId == 127;
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream is = GameCanvas2.openResource(getClass(), this.file);
            int c;
            while ((c = is.read()) >= 0) {
                buffer.append((char) c);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String text = buffer.toString();
        String[] key = lines(Random.extractSection(text, "[key]", "[/key]", 0));
        byte[] keyCodes = new byte[128];
        boolean[] keySolid = new boolean[128];
        for (int i = 0; i < key.length; i++) {
            int space = key[i].indexOf(' ', 2);
            keyCodes[key[i].charAt(0)] = (byte) Integer.parseInt(key[i].substring(2, space));
            keySolid[key[i].charAt(0)] = key[i].charAt(space + 1) == '1';
        }
        String[] rows = lines(Random.extractSection(text, "[" + stageId + "]", "[/" + stageId + "]", 0));
        this.codes = new byte[rows.length][rows.length > 0 ? rows[0].length() : 0];
        this.solid = new boolean[rows.length][rows.length > 0 ? rows[0].length() : 0];
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length() && col < this.codes[row].length; col++) {
                char c = rows[row].charAt(col);
                this.codes[row][col] = keyCodes[c];
                this.solid[row][col] = keySolid[c];
            }
        }
    }

    // The non-empty lines of a section, without '\r'
    private static String[] lines(String text) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final int rows() {
        return this.codes.length;
    }

    public final int columns() {
        return this.codes.length > 0 ? this.codes[0].length : 0;
    }

    // The tile code of a cell, 0 outside the map
    public final int tileAt(int col, int row) {
        if (row < 0 || row >= rows() || col < 0 || col >= columns()) {
            return 0;
        }
        return this.codes[row][col];
    }

    // Whether a cell is ground that actors stand on; false outside the map
    public final boolean isSolid(int col, int row) {
        if (row < 0 || row >= rows() || col < 0 || col >= columns()) {
            return false;
        }
        return this.solid[row][col];
    }

    public final int tileWidth() {
        return 16;
    }

    public final int tileHeight() {
        return 16;
    }

    public final int pixelWidth() {
        return columns() << 4;
    }

    public final int getHeight() {
        return rows() << 4;
    }

    public final void setView(int x, int y) {
        this.viewX = x;
        this.viewY = y;
    }

    public final void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public final void scrollBy(int dx, int dy) {
        this.viewX += dx;
        this.viewY += dy;
    }

    public final int viewX() {
        return this.viewX;
    }

    public final int viewY() {
        return this.viewY;
    }

    // Draws the solid cells in view; a cell under another solid cell uses tile 1, else tile 0.
    public final void paint(Graphics g) {
        int firstRow = this.viewY < 0 ? 0 : this.viewY >> 4;
        int lastRow = Math.min(rows() - 1, (this.viewY + this.viewHeight) >> 4);
        int firstCol = this.viewX < 0 ? 0 : this.viewX >> 4;
        int lastCol = Math.min(columns() - 1, (this.viewX + this.viewWidth) >> 4);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                if (this.solid[row][col]) {
                    DrawUtil.drawRegion(g, this.tiles, (col << 4) - this.viewX, (row << 4) - this.viewY, isSolid(col, row - 1) ? 16 : 0, 0, 16, 16);
                }
            }
        }
    }

    public final void clear() {
        this.tiles = null;
        this.codes = null;
        this.solid = null;
    }
}
