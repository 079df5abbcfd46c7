import javax.microedition.lcdui.Image;

/**
 * The art of one actor kind, held in GameCanvas2.entries[kind]. It is one sheet "act_kind.png"
 * of 4 frame columns: characters have a row per pose (see Actor.paint), effects a row per variant
 * (setVariant), and bullets, props and grass a single row.
 */
public final class Slot {
    public Image image;
    public int cellW, cellH;

    public final void init(int kind) {
        String pack = "res_role";
        int rows = 8;
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                pack = "res_hero";
                break;
            case 4:
            case 5:
            case 6:
            case 29:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 43:
            case 45:
            case 46:
            case 50:
                pack = "res_effect";
                rows = 4;
                break;
            case 28:
            case 47:
            case 48:
            case 49:
                pack = "res_effect";
                rows = 1;
                break;
            case 42:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 69:
                rows = 1;
                break;
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                // palette variants 57/58 of 18 ... 67/68 of 23 share their base kind's sheet
                kind = 18 + (kind - 57) / 2;
                break;
        }
        this.image = GameCanvas2.loadImage(pack, "act_" + kind);
        this.cellW = this.image.getWidth() / 4;
        this.cellH = this.image.getHeight() / rows;
    }

    public final void clear() {
        this.image = null;
    }
}
