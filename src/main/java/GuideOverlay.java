import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws tutorial key markers. Each marker is an animated pointer sprite, a digit from a strip
 * image and, for some types, an animated direction sprite. It also holds one hint text panel.
 */
public final class GuideOverlay {
    /**
     * count is static, and every constructor resets it to 0. paint reads the first count entries
     * of types, xs and ys, so those arrays need at least count entries.
     */
    private static int count;
    private byte[] types;
    private int[] xs;
    private int[] ys;
    private Image arrowImage;
    public Image numImage;
    private Image buttonImage;
    private TextPanel hint;
    private int frame;
    private int step = 0;

    public GuideOverlay(int size) {
        GuideOverlay.count = 0;
        // The size argument is not used; the marker arrays stay unallocated.
        if (0 > 0) {
            this.types = new byte[0];
            this.xs = new int[0];
            this.ys = new int[0];
        }
        this.arrowImage = GameCanvas2.loadImage("res_ui", "ui_guide_arrow");
        this.numImage = GameCanvas2.loadImage("res_ui", "ui_guide_num");
        this.buttonImage = GameCanvas2.loadImage("res_ui", "ui_guide_button");
    }

    /**
     * Each listed type draws the same pointer, digit and direction sprite as the same type in
     * drawGuide. Unlisted types draw nothing.
     */
    public final void paint(Graphics graphics) {
        if (GuideOverlay.count > 0) {
            for (int i = 0; i < GuideOverlay.count; i++) {
                switch (this.types[i]) {
                    case 5:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 0, this.xs[i], this.ys[i]);
                        break;
                    case 6:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 1, this.xs[i], this.ys[i]);
                        break;
                    case 1:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 1, this.xs[i], this.ys[i]);
                        this.drawDirectionArrow(graphics, (byte) 0, this.xs[i], this.ys[i]);
                        break;
                    case 3:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 2, this.xs[i], this.ys[i]);
                        this.drawDirectionArrow(graphics, (byte) 2, this.xs[i], this.ys[i]);
                        break;
                    case 7:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 2, this.xs[i], this.ys[i]);
                        break;
                    case 8:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 3, this.xs[i], this.ys[i]);
                        break;
                    case 2:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 3, this.xs[i], this.ys[i]);
                        this.drawDirectionArrow(graphics, (byte) 1, this.xs[i], this.ys[i]);
                        break;
                    case 9:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 4, this.xs[i], this.ys[i]);
                        break;
                    case 10:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 5, this.xs[i], this.ys[i]);
                        break;
                    case 18:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 6, this.xs[i], this.ys[i]);
                        this.drawDirectionArrow(graphics, (byte) 4, this.xs[i], this.ys[i]);
                        break;
                    case 11:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 6, this.xs[i], this.ys[i]);
                        break;
                    case 12:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 7, this.xs[i], this.ys[i]);
                        break;
                    case 13:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 8, this.xs[i], this.ys[i]);
                        break;
                    case 14:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 9, this.xs[i], this.ys[i]);
                        break;
                    case 15:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 10, this.xs[i], this.ys[i]);
                        break;
                    case 16:
                        this.drawKeyButton(graphics, this.xs[i], this.ys[i]);
                        this.drawNumber(graphics, 11, this.xs[i], this.ys[i]);
                        break;
                }
            }
        }
    }

    /**
     * Ids 19 to 27 pick the hint text; any other id leaves it empty. Any previous panel is
     * released before a new one replaces it.
     */
    public final void setHint(byte hintId) {
        String text = "";
        switch (hintId) {
            case 19:
                text = "4(左)键、6(右)键进行移动";
                break;
            case 20:
                text = "小心陷阱！1键、2(上)键、3键进行跳跃";
                break;
            case 21:
                text = "空中可进行第二次跳跃";
                break;
            case 22:
                text = "5(中)键进行攻击";
                break;
            case 23:
                text = "攻击分为3段，5(中)键继续攻击";
                break;
            case 24:
                text = "5(中)键最后一击";
                break;
            case 25:
                text = "任意时间任意技能的组合是游戏的特色，*键使用“龙翔”追击敌人";
                break;
            case 26:
                text = "#键使用技能“龙腾”，游戏中各种技能可以随意组合";
                break;
            case 27:
                text = "0键使用技能“流星”";
                break;
        }
        if (this.hint != null) {
            this.hint.release();
            this.hint = null;
        }
        // The hint is a type 8 single-line marquee, 23px tall and screenWidth wide. drawGuide paints
        // it for types 19 to 27, so setHint must have run before those types are drawn.
        this.hint = new TextPanel((byte) 8, text, 0, 0, GameScreen.screenWidth, 23, false);
    }

    // Tutorial hint types first show their text, then fall through to the matching key marker.
    public final void drawGuide(Graphics graphics, int type, int x, int y) {
        // Types 0, 4 and unlisted values draw nothing. Hint text appears only while the game is not
        // paused, but the marker is drawn either way. Since painting the hint also advances it,
        // the marquee pauses while the game is paused.
        switch (type) {
            case 0:
                break;
            case 27:
                if (!_Project.instance.screen.engine.suspended) {
                    this.hint.paint(graphics);
                }
            case 5:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 0, x, y);
                break;
            case 6:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 1, x, y);
                break;
            case 1:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 1, x, y);
                this.drawDirectionArrow(graphics, (byte) 0, x, y);
                break;
            case 3:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 2, x, y);
                this.drawDirectionArrow(graphics, (byte) 2, x, y);
                break;
            case 7:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 2, x, y);
                break;
            case 8:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 3, x, y);
                break;
            case 25:
                if (!_Project.instance.screen.engine.suspended) {
                    this.hint.paint(graphics);
                }
            case 16:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 11, x, y);
                break;
            case 2:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 3, x, y);
                this.drawDirectionArrow(graphics, (byte) 1, x, y);
                break;
            case 9:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 4, x, y);
                break;
            case 17:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 4, x, y);
                this.drawDirectionArrow(graphics, (byte) 3, x, y);
                break;
            case 4:
                break;
            case 22:
            case 23:
            case 24:
                if (!_Project.instance.screen.engine.suspended) {
                    this.hint.paint(graphics);
                }
            case 10:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 5, x, y);
                break;
            case 11:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 6, x, y);
                break;
            case 12:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 7, x, y);
                break;
            case 13:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 8, x, y);
                break;
            case 14:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 9, x, y);
                break;
            case 26:
                if (!_Project.instance.screen.engine.suspended) {
                    this.hint.paint(graphics);
                }
            case 15:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 10, x, y);
                break;
            case 19:
                if (!_Project.instance.screen.engine.suspended) {
                    this.hint.paint(graphics);
                }
            case 18:
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 6, x, y);
                this.drawDirectionArrow(graphics, (byte) 4, x, y);
                break;
            // Types 20 and 21 repeat the type 2 marker inline, because case 2 is not directly
            // below and fall-through cannot reach it.
            case 20:
            case 21:
                if (!_Project.instance.screen.engine.suspended) {
                    this.hint.paint(graphics);
                }
                this.drawKeyButton(graphics, x, y);
                this.drawNumber(graphics, 3, x, y);
                this.drawDirectionArrow(graphics, (byte) 1, x, y);
                break;
            default:
                break;
        }
    }

    public final void nextFrame() {
        // frame cycles 0 to 3. The pointer and digit use frames 0–1 for one pose and 2–3 for the
        // other, giving a two-pose bob over four frames.
        if (this.frame + 1 < 4) {
            this.frame++;
        } else {
            this.frame = 0;
        }
    }

    private void drawKeyButton(Graphics graphics, int x, int y) {
        // The first pose is a 19x20 cell at source (0,0). The second is a 35x24 cell at (19,0),
        // drawn 8px left and 2px up to keep it centred.
        switch (this.frame % 4) {
            case 0:
            case 1:
                DrawUtil.drawRegion(graphics, this.buttonImage, GameState.worldToScreenX(x), GameState.worldToScreenY(y), 0, 0, 19, 20);
                break;
            case 2:
            case 3:
                DrawUtil.drawRegion(graphics, this.buttonImage, GameState.worldToScreenX(x) - 8, GameState.worldToScreenY(y) - 2, 19, 0, 35, 24);
                break;
        }
    }

    private void drawNumber(Graphics graphics, int digit, int x, int y) {
        // Each digit is a 7px-wide cell, so digit 3 reads from source x 21. The drop of 4px or 2px
        // follows the pointer pose.
        switch (this.frame % 4) {
            case 0:
            case 1:
                DrawUtil.drawRegion(graphics, this.numImage, (GameState.worldToScreenX(x) + 9) - 3, (GameState.worldToScreenY(y) + 9) - 4, digit * 7, 0, 7, 7);
                break;
            case 2:
            case 3:
                DrawUtil.drawRegion(graphics, this.numImage, (GameState.worldToScreenX(x) + 9) - 3, (GameState.worldToScreenY(y) + 9) - 2, digit * 7, 0, 7, 7);
                break;
        }
    }

    private void drawDirectionArrow(Graphics graphics, byte type, int x, int y) {
        int index = 0;
        // step maps to cells 0,1,2,3,2,0, which plays the strip forward and back. Each call
        // advances step, so several direction sprites drawn in one frame share and speed up this
        // cycle.
        switch (this.step) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            case 4:
                index = 2;
                break;
            case 5:
                index = 0;
                break;
        }
        // Type 1 reads the type 0 cells in reverse order and passes transform 4 to DrawUtil. Type
        // 2 is a single still 20x43 cell. Types 3 and 4 read the second row of the strip, at y 16
        // or 17.
        switch (type) {
            case 0:
                switch (index) {
                    case 0:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) - 18) - 0, (GameState.worldToScreenY(y) - 2) - 30, 0, 0, 17, 16);
                        break;
                    case 1:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) - 18) + 1, (GameState.worldToScreenY(y) - 2) - 30, 17, 0, 17, 16);
                        break;
                    case 2:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) - 18) + 2, ((GameState.worldToScreenY(y) - 2) - 30) - 1, 34, 0, 17, 17);
                        break;
                    case 3:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) - 18) + 3, (GameState.worldToScreenY(y) - 2) - 30, 51, 0, 16, 17);
                        break;
                }
                break;
            case 1:
                switch (index) {
                    case 0:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, GameState.worldToScreenX(x) + 24, (GameState.worldToScreenY(y) - 2) - 19, 50, 0, 17, 16, (byte) 4);
                        break;
                    case 1:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, (GameState.worldToScreenX(x) + 24) - 1, (GameState.worldToScreenY(y) - 2) - 19, 33, 0, 17, 16, (byte) 4);
                        break;
                    case 2:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, (GameState.worldToScreenX(x) + 24) - 2, ((GameState.worldToScreenY(y) - 2) - 19) - 1, 16, 0, 17, 17, (byte) 4);
                        break;
                    case 3:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, (GameState.worldToScreenX(x) + 24) - 3, (GameState.worldToScreenY(y) - 2) - 19, 0, 0, 16, 17, (byte) 4);
                        break;
                }
                break;
            case 2:
                DrawUtil.drawRegionTransformed(graphics, this.arrowImage, ((GameState.worldToScreenX(x) - 16) + 20) - 0, ((GameState.worldToScreenY(y) - 25) - 43) + 0, 0, 0, 20, 43, (byte) 3);
                break;
            case 3:
                switch (index) {
                    case 0:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, ((GameState.worldToScreenX(x) - 30) + 2) - 0, GameState.worldToScreenY(y) + 0, 51, 16, 16, 18, (byte) 4);
                        break;
                    case 1:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, ((GameState.worldToScreenX(x) - 30) + 2) - 0, GameState.worldToScreenY(y) + 0, 35, 16, 16, 18, (byte) 4);
                        break;
                    case 2:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, ((GameState.worldToScreenX(x) - 30) + 1) - 0, GameState.worldToScreenY(y) + 0, 18, 17, 17, 17, (byte) 4);
                        break;
                    case 3:
                        DrawUtil.drawRegionTransformed(graphics, this.arrowImage, (GameState.worldToScreenX(x) - 30) - 0, GameState.worldToScreenY(y) + 0, 0, 17, 18, 17, (byte) 4);
                        break;
                }
                break;
            case 4:
                switch (index) {
                    case 0:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) + 32) - 0, GameState.worldToScreenY(y) + 0, 0, 16, 16, 18);
                        break;
                    case 1:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) + 32) - 0, GameState.worldToScreenY(y) + 0, 16, 16, 16, 18);
                        break;
                    case 2:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) + 32) - 0, GameState.worldToScreenY(y) + 0, 32, 17, 17, 17);
                        break;
                    case 3:
                        DrawUtil.drawRegion(graphics, this.arrowImage, (GameState.worldToScreenX(x) + 32) - 0, GameState.worldToScreenY(y) + 0, 49, 17, 18, 17);
                        break;
                }
                break;
        }
        // step wraps after 5, giving a six-step cycle.
        if (this.step + 1 <= 5) {
            this.step++;
        } else {
            this.step = 0;
        }
    }
}
