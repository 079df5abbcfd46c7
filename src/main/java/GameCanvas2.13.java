import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
    public boolean active;
    public static byte state;
    public GameState player;
    public Quest dialog;
    public GuideOverlay effects;
    public FontSet overlay;
    public CursorGrid hud;
    public static Slot[] entries;
    public TreasureShop gameData;
    private TextPanel[][] cellGrid;
    private StoryDialog battleView;
    private byte menuMode;
    public SpriteLayer infoPanel;
    private int dialogOffset;
    /**
     * errorTimer is static, so it is shared across all instances.
     */
    private static int errorTimer;
    private byte phase2;
    private boolean confirmPending;
    private boolean cancelPending;
    private int stage;
    private TextPanel cursorSprite;
    public byte[] levelData;
    private byte selectedIndex;
    public int bonusTimer;
    public byte popupState;
    private Image boardSelectIcon;
    private byte cursorCol;
    private byte cursorRow;
    public byte[][][] counts;
    private int[] cursorPos;
    public int pageIndex;
    private int columnIndex;
    public int arrowIndex;
    public boolean bagOpen;
    private Image iconSheet;
    public byte selectedSlot;
    public byte confirmedSlot;
    private int skillCharge;
    private int slotB;
    private int recallCharge;
    private int comboCharge;

    private void drawSlotMenu(Graphics g) {
        // A 125-wide panel starting 62 px left of halfWidth/2 is centred on that point.
        int panelX = GameScreen.halfWidth / 2 - 62;
        int panelW = 125;
        int panelH = 21;
        this.drawFilledPanel(g, panelX, 29, panelW, panelH, 255, 0xfaca79);
        if (this.confirmedSlot >= 0) {
            DrawUtil.drawRegion(g, this.iconSheet, GameScreen.halfWidth / 2 - 24, 32, this.confirmedSlot * 49, 0, 49, 14);
        }
        int bagX = 22;
        int bagY = 64;
        int bagW = 199;
        int bagH = 82;
        this.drawFilledPanel(g, bagX, bagY, bagW, bagH, 127, 0x32241b);
        for (int i = 0; i < 12; i++) {
            // The highlight is drawn only while popupState is 1. It is drawn before the icon but
            // outside its area, so neither covers the other.
            if (i == this.selectedSlot && this.popupState == 1) {
                // i % 3 << 6 parses as (i % 3) * 64: three columns 64 px apart and rows 17 px
                // apart. The frame is 3 px left of and 2 px above the icon, and 54x18 around the
                // 49x14 icon. Slot 4 gives hiX 94 and iconX 97.
                int hiX = 56 + (this.selectedSlot % 3 << 6) - 24 - 2;
                int hiY = 78 + this.selectedSlot / 3 * 17 - 6 - 2;
                DrawUtil.drawLine(g, hiX, hiY, hiX + 54, hiY, 65280);
                DrawUtil.drawLine(g, hiX, hiY + 18, hiX + 54, hiY + 18, 65280);
                DrawUtil.drawLine(g, hiX, hiY, hiX, hiY + 18, 65280);
                DrawUtil.drawLine(g, hiX + 54, hiY, hiX + 54, hiY + 18, 65280);
            }
            int iconX = 57 + (i % 3 << 6) - 24;
            int iconY = 78 + i / 3 * 17 - 6;
            // Icon row 0 of the sheet is used for filled cells and row 14 for empty ones. Column
            // i*49 selects the slot's icon.
            if (this.hud.isCellFilled(i)) {
                DrawUtil.drawRegion(g, this.iconSheet, iconX, iconY, i * 49, 0, 49, 14);
            } else {
                DrawUtil.drawRegion(g, this.iconSheet, iconX, iconY, i * 49, 14, 49, 14);
            }
        }
        int dlgX = 22;
        int dlgY = 165;
        int dlgW = 199;
        int dlgH = 129;
        this.drawFilledPanel(g, dlgX, dlgY, dlgW, dlgH, 127, 0x32241b);
        this.hud.panels[_Project.instance.canvas.effects.selection].draw(g);
        // The ticker advances once per draw of this menu, so its pace follows the repaint rate.
        _Project.instance.canvas.effects.ticker.tick();
    }

    private static void drawFrameTop(Graphics g, int cx, int y, int thickness) {
        int fullW = 102;
        int fillW = fullW - 2;
        int startX = 124;
        int bodyColor = 0x782810;
        DrawUtil.fillBox(g, startX, y, fullW, 3, bodyColor);
        int highlightColor = 0xf8f8a8;
        // The highlight row is one pixel wider than the bar on each side. Its three end pixels on
        // each side are then repainted body, dark, light so both ends shade the same way:
        // startX-1..startX+1 on the left and startX+100..startX+102 on the right.
        DrawUtil.fillBox(g, startX - 1, y + 1, fullW + 2, 1, highlightColor);
        DrawUtil.fillBox(g, startX - 1, y + 1, 1, 1, bodyColor);
        DrawUtil.fillBox(g, startX, y + 1, 1, 1, 0xa85040);
        DrawUtil.fillBox(g, startX + 1, y + 1, 1, 1, 0xf8b848);
        int rightColor = 0xf8b848;
        DrawUtil.fillBox(g, startX + fillW, y + 1, 1, 1, rightColor);
        DrawUtil.fillBox(g, startX + fillW + 1, y + 1, 1, 1, 0xa85040);
        DrawUtil.fillBox(g, startX + fillW + 2, y + 1, 1, 1, bodyColor);
    }

    /**
     * The interior is inset 4 px on each side, so w and h must exceed 8 for it to show. Corners
     * come from 5x5 cells at source x 0, 5, 10 and 15: top-left, top-right, bottom-left,
     * bottom-right. The edge lines run between corners, from x+5 to x+w-5.
     */
    public final void drawRoundedPanel(Graphics g, int x, int y, int w, int h, boolean filled, int color) {
        DrawUtil.fillRect(g, x + 4, y + 4, w - 8, h - 8, color);
        int cornerSize = 5;
        DrawUtil.drawRegion(g, this.boardSelectIcon, x, y, 0, 0, cornerSize, cornerSize);
        DrawUtil.drawRegion(g, this.boardSelectIcon, x + w - cornerSize, y, cornerSize, 0, cornerSize, cornerSize);
        DrawUtil.drawRegion(g, this.boardSelectIcon, x, y + h - cornerSize, 10, 0, cornerSize, cornerSize);
        DrawUtil.drawRegion(g, this.boardSelectIcon, x + w - cornerSize, y + h - cornerSize, 15, 0, cornerSize, cornerSize);

        int edge = 7874576;
        // From the top, rows 0-3 are edge, light, edge, shadow. The bottom mirrors this from h-2
        // up, with an extra dark line at h-1. The right side follows the same pattern.
        DrawUtil.drawLine(g, x + cornerSize, y, x + w - cornerSize, y, edge);
        DrawUtil.drawLine(g, x + cornerSize, y + h - 2, x + w - cornerSize, y + h - 2, edge);
        DrawUtil.drawLine(g, x, y + cornerSize, x, y + h - cornerSize, edge);
        DrawUtil.drawLine(g, x + w - 2, y + cornerSize, x + w - 2, y + h - cornerSize, edge);

        int darkBorder = 5789784;
        DrawUtil.drawLine(g, x + cornerSize, y + h - 1, x + w - cornerSize, y + h - 1, darkBorder);
        DrawUtil.drawLine(g, x + w - 1, y + cornerSize, x + w - 1, y + h - cornerSize, darkBorder);

        int lightBorder = 16316584;
        DrawUtil.drawLine(g, x + cornerSize, y + 1, x + w - cornerSize, y + 1, lightBorder);
        DrawUtil.drawLine(g, x + cornerSize, y + h - 3, x + w - cornerSize, y + h - 3, lightBorder);
        DrawUtil.drawLine(g, x + 1, y + cornerSize, x + 1, y + h - cornerSize, lightBorder);
        DrawUtil.drawLine(g, x + w - 3, y + cornerSize, x + w - 3, y + h - cornerSize, lightBorder);

        DrawUtil.drawLine(g, x + cornerSize, y + 2, x + w - cornerSize, y + 2, edge);
        DrawUtil.drawLine(g, x + cornerSize, y + h - 4, x + w - cornerSize, y + h - 4, edge);
        DrawUtil.drawLine(g, x + 2, y + cornerSize, x + 2, y + h - cornerSize, edge);
        DrawUtil.drawLine(g, x + w - 4, y + cornerSize, x + w - 4, y + h - cornerSize, edge);

        int shadowColor = 13150360;
        DrawUtil.drawLine(g, x + cornerSize, y + 3, x + w - cornerSize, y + 3, shadowColor);
        DrawUtil.drawLine(g, x + cornerSize, y + h - 5, x + w - cornerSize, y + h - 5, shadowColor);
        DrawUtil.drawLine(g, x + 3, y + cornerSize, x + 3, y + h - cornerSize, shadowColor);
        DrawUtil.drawLine(g, x + w - 5, y + 4, x + w - 5, y + h - cornerSize, shadowColor);
    }

    /**
     * Same frame as drawRoundedPanel, but the interior is blended at the given alpha through
     * fillRectAlpha.
     */
    public final void drawFilledPanel(Graphics g, int x, int y, int w, int h, int alpha, int color) {
        fillRectAlpha(g, x + 4, y + 4, w - 8, h - 8, alpha, color);
        int size = 5;
        DrawUtil.drawRegion(g, this.boardSelectIcon, x, y, 0, 0, size, size);
        DrawUtil.drawRegion(g, this.boardSelectIcon, x + w - size, y, size, 0, size, size);
        DrawUtil.drawRegion(g, this.boardSelectIcon, x, y + h - size, 10, 0, size, size);
        DrawUtil.drawRegion(g, this.boardSelectIcon, x + w - size, y + h - size, 15, 0, size, size);

        int edge = 7874576;
        DrawUtil.drawLine(g, x + size, y, x + w - size, y, edge);
        DrawUtil.drawLine(g, x + size, y + h - 2, x + w - size, y + h - 2, edge);
        DrawUtil.drawLine(g, x, y + size, x, y + h - size, edge);
        DrawUtil.drawLine(g, x + w - 2, y + size, x + w - 2, y + h - size, edge);

        int darkBorder = 5789784;
        DrawUtil.drawLine(g, x + size, y + h - 1, x + w - size, y + h - 1, darkBorder);
        DrawUtil.drawLine(g, x + w - 1, y + size, x + w - 1, y + h - size, darkBorder);

        int lightBorder = 16316584;
        DrawUtil.drawLine(g, x + size, y + 1, x + w - size, y + 1, lightBorder);
        DrawUtil.drawLine(g, x + size, y + h - 3, x + w - size, y + h - 3, lightBorder);
        DrawUtil.drawLine(g, x + 1, y + size, x + 1, y + h - size, lightBorder);
        DrawUtil.drawLine(g, x + w - 3, y + size, x + w - 3, y + h - size, lightBorder);

        DrawUtil.drawLine(g, x + size, y + 2, x + w - size, y + 2, edge);
        DrawUtil.drawLine(g, x + size, y + h - 4, x + w - size, y + h - 4, edge);
        DrawUtil.drawLine(g, x + 2, y + size, x + 2, y + h - size, edge);
        DrawUtil.drawLine(g, x + w - 4, y + size, x + w - 4, y + h - size, edge);

        int shadowColor = 13150360;
        DrawUtil.drawLine(g, x + size, y + 3, x + w - size, y + 3, shadowColor);
        DrawUtil.drawLine(g, x + size, y + h - 5, x + w - size, y + h - 5, shadowColor);
        DrawUtil.drawLine(g, x + 3, y + size, x + 3, y + h - size, shadowColor);
        DrawUtil.drawLine(g, x + w - 5, y + 4, x + w - 5, y + h - size, shadowColor);
    }

    public static void drawBorder(Graphics g, int reserved, int x, int y, int w, int h, int color) {
        // The 2 px strips lie inside the w x h rectangle. Corners are painted twice with the same
        // colour.
        DrawUtil.fillRect(g, x, y, 2, h, color);
        DrawUtil.fillRect(g, x, y, w, 2, color);
        DrawUtil.fillRect(g, x + w - 2, y, 2, h, color);
        DrawUtil.fillRect(g, x, y + h - 2, w, 2, color);
    }

    // Layered translucent strips that fade towards the inside, with a solid outer line
    private static void drawGlowFrame(Graphics g, int x, int y, int w, int h, int color) {
        // The 5, 4, 3 and 2 pixel strips overlap. The outermost pixel gets four layers of alpha 42
        // plus the 220 line, and the pixel 4 in from the edge gets only one layer. Corners are
        // covered by both a vertical and a horizontal strip, so they come out denser than the
        // sides.
        fillRectAlpha(g, x, y, 5, h, 42, color);
        fillRectAlpha(g, x, y, w, 5, 42, color);
        fillRectAlpha(g, x + w - 5, y, 5, h, 42, color);
        fillRectAlpha(g, x, y + h - 5, w, 5, 42, color);
        fillRectAlpha(g, x, y, 4, h, 42, color);
        fillRectAlpha(g, x, y, w, 4, 42, color);
        fillRectAlpha(g, x + w - 4, y, 4, h, 42, color);
        fillRectAlpha(g, x, y + h - 4, w, 4, 42, color);
        fillRectAlpha(g, x, y, 3, h, 42, color);
        fillRectAlpha(g, x, y, w, 3, 42, color);
        fillRectAlpha(g, x + w - 3, y, 3, h, 42, color);
        fillRectAlpha(g, x, y + h - 3, w, 3, 42, color);
        fillRectAlpha(g, x, y, 2, h, 42, color);
        fillRectAlpha(g, x, y, w, 2, 42, color);
        fillRectAlpha(g, x + w - 2, y, 2, h, 42, color);
        fillRectAlpha(g, x, y + h - 2, w, 2, 42, color);
        fillRectAlpha(g, x, y, 1, h, 220, color);
        fillRectAlpha(g, x, y, w, 1, 220, color);
        fillRectAlpha(g, x + w - 1, y, 1, h, 220, color);
        fillRectAlpha(g, x, y + h - 1, w, 1, 220, color);
    }

    // Opaque colours use fillRect; translucent ones are blended through drawRGB
    public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int alpha, int color) {
        // Zero sizes are widened to one pixel, so a zero-width strip still draws a single column.
        if (w == 0) {
            w = 1;
        }
        if (h == 0) {
            h = 1;
        }
        // Alpha is clamped to 0..255 so the shift below cannot spill into other bits.
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        int argb;
        // The alpha is ORed into bits 24-31 of color, so color must be plain 0xRRGGBB; any higher
        // bits it carries are merged into the alpha. A top byte of 0xFF takes the opaque fillRect
        // path.
        if (((argb = color | alpha << 24) & ~0xffffff) == -16777216) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        // Alpha 0 draws nothing. Any other alpha builds a w*h ARGB buffer on every call and blends
        // it with drawRGB. For example, alpha 127 and 0x32241b give pixels of 0x7f32241b.
        if ((argb & ~0xffffff) != 0) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            g.drawRGB(pixels, 0, w, x, y, w, h, true);
        }
    }

    /**
     * 50, 56 and 53 are Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5, paired here with the device's
     * negative up, down and select codes. dialogOffset wraps through 7 entries, 0..6.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                if (this.dialogOffset - 1 < 0) {
                    this.dialogOffset = 6;
                } else {
                    this.dialogOffset--;
                }
                break;
            case -2:
            case 56:
                if (this.dialogOffset + 1 > 6) {
                    this.dialogOffset = 0;
                } else {
                    this.dialogOffset++;
                }
                break;
            case -6:
            case -5:
            case 53:
                switch (this.dialogOffset) {
                    case 0:
                        this.releaseByState((byte) 33);
                        this.player.onKeyPressed(this.menuMode);
                        break;
                    case 1:
                        // On stages 126 and 127, entry 1 just closes the menu like entry 0 instead
                        // of starting a transition.
                        if (GameState.stageId == 127 || GameState.stageId == 126) {
                            this.releaseByState((byte) 33);
                            this.player.onKeyPressed(this.menuMode);
                        } else {
                            this.startTransition((byte) 1, (byte) 1, 1);
                        }
                        break;
                    case 2:
                        this.releaseByState((byte) 33);
                        this.gameData.open((byte) 127);
                        break;
                    case 3:
                        this.loadScene((byte) 7);
                        break;
                    case 4:
                        this.loadScene((byte) 6);
                        break;
                    case 5:
                        this.startTransition((byte) 2, (byte) 1, 1);
                        break;
                    case 6:
                        this.startTransition((byte) 3, (byte) 1, 1);
                }
                break;
            case -7:
                this.releaseByState((byte) 33);
                this.player.onKeyPressed(this.menuMode);
        }

    }

    /**
     * selectedIndex stops at both ends instead of wrapping. Selecting requires levelData to be
     * non-empty.
     */
    private void handleItemKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                if (this.selectedIndex - 1 >= 0) {
                    this.selectedIndex--;
                }
                break;
            case -2:
            case 56:
                if (this.selectedIndex + 1 < this.levelData.length) {
                    this.selectedIndex++;
                }
                break;
            case -6:
            case -5:
            case 53:
                // Dispatch uses the value stored at the selected position, not the position
                // itself. Values 4-10 map to effects 5, 0, 1, 2, 3, 4, 6, which is not a straight
                // offset.
                switch (this.levelData[this.selectedIndex]) {
                    case 1:
                        this.loadScene((byte) 35);
                        break;
                    case 2:
                        this.player.onKeyPressed((byte) 31);
                        this.dialog.triggerNpc(this.player.findNearbyMenuIcon());
                        break;
                    case 3:
                        this.player.onKeyPressed((byte) 31);
                        break;
                    case 4:
                        this.applyItemEffect((byte) 5);
                        break;
                    case 5:
                        this.applyItemEffect((byte) 0);
                        break;
                    case 6:
                        this.applyItemEffect((byte) 1);
                        break;
                    case 7:
                        this.applyItemEffect((byte) 2);
                        break;
                    case 8:
                        this.applyItemEffect((byte) 3);
                        break;
                    case 9:
                        this.applyItemEffect((byte) 4);
                        break;
                    case 10:
                        this.applyItemEffect((byte) 6);
                }
                break;
            case -7:
                this.player.onKeyPressed((byte) 31);
        }

    }

    /**
     * Returns true only when the slot's count is above zero and the use is accepted. The count is
     * not decremented here. Slots 0, 3, 5 and 6 each own a charge field and can start only while
     * that charge is 0. Starting one cuts every other running charge down to 2. A slot that is
     * still charging sets errorTimer to 10, but a slot with no count does not.
     */
    public final boolean useSlot(byte slotIndex) {
        switch (slotIndex) {
            case 0:
                if (this.counts[0][0][0] <= 0) {
                    break;
                }
                // The charge value comes from getRestCostA and is not checked here. If it were 0,
                // the slot could be used again at once.
                if (this.skillCharge == 0) {
                    this.skillCharge = this.player.getRestCostA();
                    if (this.slotB > 0) {
                        this.slotB = 2;
                    }
                    if (this.recallCharge > 0) {
                        this.recallCharge = 2;
                    }
                    if (this.comboCharge > 0) {
                        this.comboCharge = 2;
                    }
                    return true;
                }
                errorTimer = 10;

                break;
            case 6:
                if (this.counts[2][0][0] > 0) {
                    if (this.slotB == 0) {
                        this.slotB = this.player.getRestCostB();
                        if (this.skillCharge > 0) {
                            this.skillCharge = 2;
                        }
                        if (this.recallCharge > 0) {
                            this.recallCharge = 2;
                        }
                        if (this.comboCharge > 0) {
                            this.comboCharge = 2;
                        }
                        return true;
                    }
                    errorTimer = 10;

                }
                break;
            case 3:
                if (this.counts[1][0][0] > 0) {
                    if (this.recallCharge == 0) {
                        this.recallCharge = this.player.getRestCostC();
                        if (this.skillCharge > 0) {
                            this.skillCharge = 2;
                        }
                        if (this.slotB > 0) {
                            this.slotB = 2;
                        }
                        if (this.comboCharge > 0) {
                            this.comboCharge = 2;
                        }
                        return true;
                    }
                    errorTimer = 10;

                }
                break;
            case 5:
                if (this.counts[1][2][0] > 0) {
                    if (this.comboCharge == 0) {
                        this.comboCharge = this.player.getRestCostD();
                        if (this.skillCharge > 0) {
                            this.skillCharge = 2;
                        }
                        if (this.slotB > 0) {
                            this.slotB = 2;
                        }
                        if (this.recallCharge > 0) {
                            this.recallCharge = 2;
                        }
                        return true;
                    }
                    errorTimer = 10;

                }
                break;
            case 1:
            case 4:
            case 7:
            default:
                break;
            // Slots 2 and 8 have no charge. Any positive count accepts them. Slots 1, 4, 7 and all
            // other values are always refused.
            case 2:
                if (this.counts[0][2][0] > 0) {
                    return true;
                }
                break;
            case 8:
                if (this.counts[2][2][0] > 0) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Indices 0-8 map row-major onto a 3x3 block: i -> counts[i/3][i%3][0], so 5 ->
     * counts[1][2][0]. Indices 9-16 map to second index 3-5, with only two entries for the middle
     * row. Any other index, negative ones included, yields 0. useSlot reads the same cells for 0,
     * 2, 3, 5, 6 and 8.
     */
    public final int getCount(byte itemIndex) {
        switch (itemIndex) {
            case 0:
                return this.counts[0][0][0];
            case 1:
                return this.counts[0][1][0];
            case 2:
                return this.counts[0][2][0];
            case 3:
                return this.counts[1][0][0];
            case 4:
                return this.counts[1][1][0];
            case 5:
                return this.counts[1][2][0];
            case 6:
                return this.counts[2][0][0];
            case 7:
                return this.counts[2][1][0];
            case 8:
                return this.counts[2][2][0];
            case 9:
                return this.counts[0][3][0];
            case 10:
                return this.counts[0][4][0];
            case 11:
                return this.counts[0][5][0];
            case 12:
                return this.counts[1][3][0];
            case 13:
                return this.counts[1][4][0];
            case 14:
                return this.counts[2][3][0];
            case 15:
                return this.counts[2][4][0];
            case 16:
                return this.counts[2][5][0];
            default:
                return 0;
        }
    }

    /**
     * Acts only in stage 1. While neither flag is pending, any key sends 31. While one is pending,
     * only the keys -7 and -6 do anything.
     */
    private void handleGameKey(int keyCode) {
        if (this.stage == 1) {
            if (this.confirmPending || this.cancelPending) {
                switch (keyCode) {
                    case -7:
                        // Every branch of this inner switch returns, default included, so case -7
                        // never falls through into -6.
                        switch (this.phase2) {
                            case 0:
                                if (!this.gameData.isUnlocked((byte) 2)) {
                                    this.player.loseExpPercent();
                                }

                                // HP and attack are restored to a third of (stored max + computed
                                // max), truncated. For example, 90 + 30 gives 40.
                                this.player.setHp((this.player.getMaxHp() + this.player.computeMaxHp()) / 3);
                                this.player.setAttack((this.player.getMaxAttack() + this.player.computeMaxAttack()) / 3);
                                // The game is saved to slot 127 before states 33, 31 and 20 are
                                // released and scene 30 loads.
                                this.player.saveGameSlot((byte) 127, true);
                                this.releaseByState((byte) 33);
                                this.releaseByState((byte) 31);
                                this.releaseByState((byte) 20);
                                this.loadScene((byte) 30);
                                return;
                            case 1:
                            case 2:
                            case 3:
                                this.releaseByState((byte) 33);
                                this.releaseByState((byte) 20);
                                this.player.saveMap();
                                this.player.onKeyPressed(GameState.mode);
                                return;
                            case 4:
                            case 5:
                            case 6:
                                this.player.saveMap();
                                this.player.onKeyPressed(GameState.mode);
                                return;
                            case 9:
                                this.loadScene((byte) 32);
                                this.bonusTimer = 2;
                                this.popupState = 2;
                                this.arrowIndex = 1;
                                return;
                            default:
                                return;
                        }
                    case -6:
                        switch (this.phase2) {
                            case 0:
                                if (!this.gameData.isUnlocked((byte) 2)) {
                                    this.player.loseExpPercent();
                                }

                                this.player.setHp((this.player.getMaxHp() + this.player.computeMaxHp()) / 3);
                                this.player.setAttack((this.player.getMaxAttack() + this.player.computeMaxAttack()) / 3);
                                this.player.saveGameSlot((byte) 127, true);
                                this.releaseByState((byte) 33);
                                this.releaseByState((byte) 31);
                                this.releaseByState((byte) 20);
                                this.loadScene((byte) 30);
                                return;
                            // Unlike the -7 key, -6 gives phases 1, 2 and 3 distinct outcomes:
                            // save and go to scene 30, save the map and go to scene 4, or quit.
                            case 1:
                                this.player.saveGameSlot((byte) 127, true);
                                this.releaseByState((byte) 33);
                                this.releaseByState((byte) 31);
                                this.releaseByState((byte) 20);
                                this.loadScene((byte) 30);
                                return;
                            case 2:
                                this.player.saveMap();
                                this.releaseByState((byte) 33);
                                this.releaseByState((byte) 31);
                                this.releaseByState((byte) 20);
                                this.loadScene((byte) 4);
                                return;
                            case 3:
                                _Project.instance.quit();
                                return;
                            case 4:
                            case 5:
                            case 6:
                                this.player.saveMap();
                                this.player.onKeyPressed(GameState.mode);
                                return;
                            case 9:
                                this.loadScene((byte) 32);
                                this.bonusTimer = 2;
                                this.popupState = 2;
                                this.arrowIndex = 1;
                                return;
                            default:
                                return;
                        }
                }
            } else {
                this.player.onKeyPressed((byte) 31);
            }

        }
    }

    private void handleDirectionKey(int direction) {
        switch (direction) {
            case -7:
            case -6:
                this.player.onKeyPressed((byte) 31);
                break;
            case -2:
            case 56:
                // Scrolling happens only when tryConsumeKey accepts one of the two key ids. The
                // second id is tried only if the first fails.
                if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
                    this.cursorSprite.scrollDown();
                }
                break;
            case -1:
            case 50:
                if (GameScreen.tryConsumeKey(0, 2) || GameScreen.tryConsumeKey(9, 2)) {
                    this.cursorSprite.scrollUp();
                }
        }

    }

    /**
     * Soft key -6 stores GameState.lastKey in menuMode before opening scene 33. handleMenuKey
     * later passes menuMode back to player.onKeyPressed when the menu closes.
     */
    private void handleSystemKey(int keyCode) {
        switch (keyCode) {
            case -6:
                this.menuMode = GameState.lastKey;
                this.loadScene((byte) 33);
                break;
            case -5:
            case 53:
                this.battleView.handleKey(keyCode);
        }

    }

    /**
     * Only the cell at the current cursorCol/cursorRow is reset. cursorCol and cursorRow
     * themselves keep their values, and cursorPos needs at least two entries.
     */
    private void resetState() {
        this.columnIndex = 0;
        this.pageIndex = 0;
        this.cursorPos[0] = 0;
        this.cursorPos[1] = 0;
        this.arrowIndex = 0;
        this.cellGrid[this.cursorCol][this.cursorRow].reset();
    }

}
