import javax.microedition.lcdui.Graphics;

/**
 * Lays out text inside a box and draws it in the style picked by type. The styles are static,
 * scrolling upward, a horizontal marquee, or paged through firstLine. Scrolling styles move one
 * step per paint call, so their speed follows the frame rate.
 */
public final class TextPanel {
    private byte type;
    private byte mode;
    private String[] lines;
    private int ticks = 0;
    private boolean finished = false;
    private int x;
    private int y;
    private int textOffsetX;
    private int textOffsetY;
    private int visibleLines;
    private int firstLine;
    private int originX;
    private int originY;
    private int width;
    private int height;

    /**
     * Type 3 keeps the text as one unwrapped line. Other types wrap it to width. When fromResource is
     * true, text names a resource that PackReader loads before wrapping; otherwise text itself is
     * wrapped.
     */
    public TextPanel(byte type, String text, int x, int y, int width, int height, boolean fromResource) {
        this.type = type;
        try {
            switch (type) {
                case 3:
                    lines = new String[1];
                    lines[0] = text;
                    break;
                default:
                    if (fromResource) {
                        lines = Random.wrapText(PackReader.readTextResource(text), GameScreen.font, width);
                    } else {
                        lines = Random.wrapText(text, GameScreen.font, width);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // textOffsetX centres the widest line. Example: width 176 and widest line 120 give an
        // offset of 28. textOffsetY centres the whole block and goes negative when the text is
        // taller than the box.
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            if (maxWidth < GameScreen.font.stringWidth(lines[i])) {
                maxWidth = GameScreen.font.stringWidth(lines[i]);
            }
        }
        this.textOffsetX = (width - maxWidth) / 2;
        this.textOffsetY = (height - lines.length * GameScreen.fontHeight) / 2;
        // This rounds down. Example: height 100 with fontHeight 12 gives 8 visible lines.
        this.visibleLines = height / GameScreen.fontHeight;
        switch (this.type) {
            case 0:
                this.x = x;
                // Text that fits is drawn still and reports finished at once. Otherwise it starts
                // half a box lower and scrolls in mode 1.
                if (this.visibleLines >= lines.length) {
                    this.y = y;
                    this.mode = 0;
                    this.finished = true;
                } else {
                    this.y = y + height / 2;
                    this.mode = 1;
                }
                break;
            case 1:
                this.x = x;
                this.y = y;
                this.mode = 0;
                break;
            case 2:
                this.x = x;
                if (this.visibleLines >= lines.length) {
                    this.y = y;
                    this.mode = 0;
                    this.finished = true;
                } else {
                    // Type 2 starts just below the bottom edge, so the text scrolls in from below.
                    this.y = y + height;
                    this.mode = 1;
                }
                break;
            case 3:
                // The marquee starts at the horizontal middle of the box and moves left from
                // there.
                this.x = x + width / 2;
                this.y = y + height / 2 - GameScreen.fontHeight / 2;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
                // Paged types centre the leftover space after whole glyph widths and whole lines.
                // Example: width 170 with a 12px glyph leaves 170 % 12 = 2, so the offset is 1.
                this.textOffsetX = width % GameScreen.font.stringWidth("口") / 2;
                this.textOffsetY = height % GameScreen.fontHeight / 2;
                this.x = x;
                this.y = y;
                if (this.visibleLines >= lines.length) {
                    this.finished = true;
                }
                break;
            case 8:
                // Type 8 drops the wrapped lines and keeps the raw text as one line. Its x comes
                // from width and GameScreen.screenWidth, not from the x argument.
                lines = new String[1];
                lines[0] = text;
                this.textOffsetX = 0;
                this.textOffsetY = height / 2 - GameScreen.fontHeight / 2;
                this.x = width - GameScreen.screenWidth / 3;
                this.y = y;
                break;
            case 15:
                this.x = x;
                if (this.visibleLines >= lines.length) {
                    this.y = y;
                    this.mode = 0;
                    this.finished = true;
                } else {
                    this.y = y + height;
                    this.mode = 1;
                }
                // Type 15 moves like type 2, but this vertical offset is applied only in the
                // static mode 0 drawing.
                this.textOffsetY = height % GameScreen.fontHeight / 2;
                break;
            case 16:
                // Type 16 never scrolls by itself. Both branches give the same position and differ
                // only in finished.
                if (this.visibleLines >= lines.length) {
                    this.x = x;
                    this.y = y;
                    this.mode = 0;
                    this.finished = true;
                } else {
                    this.x = x;
                    this.y = y;
                    this.mode = 0;
                }
                this.textOffsetY = height % GameScreen.fontHeight / 2;
                break;
        }
        // The origin keeps the box corner, while x and y are moving draw positions. advance and
        // reset restore x and y relative to the origin.
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
    }

    // Moves scrolling and marquee text one step.
    private void advance() {
        // While GameCanvas2.verifyHash0() returns true, no text moves.
        if (GameCanvas2.verifyHash0()) {
            return;
        }
        switch (this.type) {
            case 0:
                // Type 0 rises 1px per call until its last line reaches the middle of the box. It
                // then waits: on the 11th call at rest it sets finished, and it does not loop.
                if (this.y + lines.length * GameScreen.fontHeight > this.originY + this.visibleLines / 2 * GameScreen.fontHeight) {
                    this.y--;
                } else {
                    this.ticks++;
                    if (this.ticks > 10) {
                        this.finished = true;
                        return;
                    }
                    return;
                }
                break;
            case 2:
                // Once the block plus one spare line has passed above the top edge, it jumps back
                // below the bottom. Type 2 moves 1px per call and type 15 moves 5px.
                if (this.y + (lines.length + 1) * GameScreen.fontHeight > this.originY) {
                    this.y--;
                } else {
                    this.y = this.originY + this.height;
                }
                break;
            case 3:
                // Once the line's right end passes the left edge, the marquee restarts at the
                // right edge. Type 3 moves 3px per call and type 8 moves 5px.
                if (this.x + GameScreen.font.stringWidth(lines[0]) > this.originX) {
                    this.x -= 3;
                } else {
                    this.x = this.originX + this.width;
                }
                break;
            case 8:
                if (this.x + GameScreen.font.stringWidth(lines[0]) > this.originX) {
                    this.x -= 5;
                } else {
                    this.x = this.originX + this.width;
                }
                break;
            case 15:
                if (this.y + (lines.length + 1) * GameScreen.fontHeight > this.originY) {
                    this.y -= 5;
                } else {
                    this.y = this.originY + this.height;
                }
                break;
        }
    }

    public final boolean isDone() {
        return this.finished;
    }

    public final void paint(Graphics graphics) {
        // Clipping to the box cuts scrolling text at its edges. The clip is widened again at the
        // end. Scrolling types advance inside paint, so painting twice per frame doubles their
        // speed.
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        int counter = 0;
        switch (this.type) {
            case 0:
                switch (this.mode) {
                    case 0: {
                        int color = 16766827;
                        for (int i = 0; i < lines.length; i++) {
                            DrawUtil.drawString(graphics, lines[i], this.x, this.y + i * GameScreen.fontHeight, color, 0);
                        }
                        break;
                    }
                    case 1: {
                        int color = 16766827;
                        for (int i = 0; i < lines.length; i++) {
                            // Only lines that overlap the box are drawn.
                            if (this.y + (i + 1) * GameScreen.fontHeight > this.originY && this.y + i * GameScreen.fontHeight < this.originY + this.height) {
                                DrawUtil.drawString(graphics, lines[i], this.x + textOffsetX, this.y + i * GameScreen.fontHeight, color, 0);
                            }
                        }
                        this.advance();
                        break;
                    }
                }
                // While scrolling, ten 1px rows fade the edges. Top rows run from alpha 255 down
                // to 30, and bottom rows run from 0 up to 225 in steps of 25.
                if (this.mode == 1) {
                    for (counter = 0; counter < 10; counter++) {
                        GameCanvas2.fillRectAlpha(graphics, this.originX, this.originY + counter, this.width, 1, 255 - counter * 25, 0);
                        GameCanvas2.fillRectAlpha(graphics, this.originX, this.originY + this.height - 10 + counter, this.width, 1, counter * 25, 0);
                    }
                }
                break;
            case 1: {
                int color = 16766827;
                for (int i = 0; i < lines.length; i++) {
                    DrawUtil.drawString(graphics, lines[i], this.x + textOffsetX, this.y + textOffsetY + i * GameScreen.fontHeight, color, 0);
                }
                break;
            }
            case 2:
                switch (this.mode) {
                    case 0: {
                        int color = 16777215;
                        for (int i = 0; i < lines.length; i++) {
                            DrawUtil.drawString(graphics, lines[i], this.x + textOffsetX, this.y + textOffsetY + i * GameScreen.fontHeight, color, 0);
                        }
                        break;
                    }
                    case 1: {
                        int color = 16777215;
                        for (int i = 0; i < lines.length; i++) {
                            DrawUtil.drawString(graphics, lines[i], this.x + textOffsetX, this.y + i * GameScreen.fontHeight, color, 0);
                        }
                        this.advance();
                        break;
                    }
                }
                break;
            case 3:
                // Four dark copies offset by 1px under a white copy give the text an outline.
                DrawUtil.drawString(graphics, lines[0], this.x - 1, this.y, 0, 0);
                DrawUtil.drawString(graphics, lines[0], this.x + 1, this.y, 0, 0);
                DrawUtil.drawString(graphics, lines[0], this.x, this.y - 1, 0, 0);
                DrawUtil.drawString(graphics, lines[0], this.x, this.y + 1, 0, 0);
                DrawUtil.drawString(graphics, lines[0], this.x, this.y, 16777215, 0);
                this.advance();
                break;
            case 4:
            case 5:
            case 6:
            case 10:
                for (counter = 0; counter < this.visibleLines; counter++) {
                    if (counter + this.firstLine < lines.length) {
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], this.x + textOffsetX, this.y + textOffsetY + counter * GameScreen.fontHeight, 0, 0);
                    }
                }
                break;
            case 7:
                for (counter = 0; counter < this.visibleLines; counter++) {
                    if (counter + this.firstLine < lines.length) {
                        // Types 7 and 9 reset the clip to the whole screen before each line,
                        // so their text is not cut to the box.
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], this.x + textOffsetX, this.y + textOffsetY + counter * GameScreen.fontHeight, 0, 0);
                    }
                }
                // The scroll indicator sits 3px right of the box and is 15px wide. It is given the
                // line count, page size and first line.
                GameCanvas2.drawScrollBar(graphics, this.x + this.width + 3, this.y, 15, this.height, lines.length, this.visibleLines, this.firstLine);
                break;
            case 8:
                // Type 8 moves before drawing; the other scrolling types draw first.
                this.advance();
                DrawUtil.drawString(graphics, lines[0], this.x, this.y, 16777215, 0);
                break;
            case 9:
                for (counter = 0; counter < this.visibleLines; counter++) {
                    if (counter + this.firstLine < lines.length) {
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], (this.x + this.textOffsetX) - 1, (this.y + this.textOffsetY) + counter * GameScreen.fontHeight, 0, 0);
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], (this.x + this.textOffsetX) + 1, (this.y + this.textOffsetY) + counter * GameScreen.fontHeight, 0, 0);
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], this.x + this.textOffsetX, ((this.y + this.textOffsetY) + counter * GameScreen.fontHeight) - 1, 0, 0);
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], this.x + this.textOffsetX, ((this.y + this.textOffsetY) + counter * GameScreen.fontHeight) + 1, 0, 0);
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], this.x + this.textOffsetX, (this.y + this.textOffsetY) + counter * GameScreen.fontHeight, 16777215, 0);
                    }
                }
                // When the text is longer than one page, each paint shows the scene prompt and
                // steps the guide animation.
                if (this.visibleLines < lines.length) {
                    _Project.instance.screen.engine.drawGuideAt(graphics, GameScreen.screenWidth / 2 - 8, 294);
                    _Project.instance.screen.engine.guide.nextFrame();
                }
                break;
            case 15:
                switch (this.mode) {
                    case 0:
                        for (counter = 0; counter < lines.length; counter++) {
                            // A dark copy offset 1px down and right acts as a drop shadow.
                            DrawUtil.drawString(graphics, lines[counter], (this.x + this.textOffsetX) + 1, ((this.y + this.textOffsetY) + counter * GameScreen.fontHeight) + 1, 0, 0);
                            DrawUtil.drawString(graphics, lines[counter], this.x + this.textOffsetX, this.y + this.textOffsetY + counter * GameScreen.fontHeight, 16777215, 0);
                        }
                        break;
                    case 1:
                        for (counter = 0; counter < lines.length; counter++) {
                            if (this.y + (counter + 1) * GameScreen.fontHeight > this.originY && this.y + counter * GameScreen.fontHeight < this.originY + this.height) {
                                DrawUtil.drawString(graphics, lines[counter], (this.x + this.textOffsetX) + 1, (this.y + counter * GameScreen.fontHeight) + 1, 0, 0);
                                DrawUtil.drawString(graphics, lines[counter], this.x + this.textOffsetX, this.y + counter * GameScreen.fontHeight, 16777215, 0);
                            }
                        }
                        this.advance();
                        break;
                }
                break;
            case 16:
                for (counter = 0; counter < this.visibleLines; counter++) {
                    if (counter + this.firstLine < lines.length) {
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], (this.x + this.textOffsetX) + 1, ((this.y + this.textOffsetY) + counter * GameScreen.fontHeight) + 1, 0, 0);
                        DrawUtil.drawString(graphics, lines[counter + this.firstLine], this.x + this.textOffsetX, this.y + this.textOffsetY + counter * GameScreen.fontHeight, 16777215, 0);
                    }
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameCanvas2.drawScrollBar(graphics, this.x + this.width + 3, this.y, 15, this.height, lines.length, this.visibleLines, this.firstLine);
                break;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final void reset() {
        // Type 3 returns to its starting x, the box middle. Type 9 goes back to the first page.
        // Other types are left unchanged.
        switch (this.type) {
            case 3:
                this.x = this.originX + this.width / 2;
                break;
            case 9:
                this.firstLine = 0;
                this.finished = false;
                break;
        }
    }

    public final boolean scrollPage() {
        // Returns true only when no further page exists, either because the text already finished
        // or because it all fits. Example: 20 lines with 8 visible go 0→8 (false), 8→16 and
        // finished (false), then true.
        if (!this.finished && this.firstLine + this.visibleLines < lines.length) {
            this.firstLine += this.visibleLines;
            if (this.firstLine + this.visibleLines >= lines.length) {
                this.finished = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Pages forward like scrollPage, but after the last page the next call wraps to the first page
     * instead of reporting the end.
     */
    public final void cycleScroll() {
        if (!this.finished) {
            if (this.firstLine + this.visibleLines < lines.length) {
                this.firstLine += this.visibleLines;
                if (this.firstLine + this.visibleLines >= lines.length) {
                    this.finished = true;
                }
            }
        } else {
            this.firstLine = 0;
            this.finished = false;
        }
    }

    public final void scrollUp() {
        if (this.firstLine - 1 >= 0) {
            this.firstLine--;
        }
    }

    public final void scrollDown() {
        // firstLine never goes past lines.length - visibleLines, so the last line stops at the
        // bottom row.
        if (this.firstLine + 1 <= lines.length - this.visibleLines) {
            this.firstLine++;
        }
    }

    /**
     * After release, lines is null, so the panel must not be painted or scrolled again.
     */
    public final void release() {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        lines = null;
    }
}
