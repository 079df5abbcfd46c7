import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The stage event overlay. On the boss stages 15, 20, 25 and 30 and on the prologue 126 the
 * event opens with the stage's dialogue from /dialogue/d_boss.ugt (afterDialogue 5, so closing it
 * calls endDialogue). After it, a boss stage is fought until its boss falls, which sets the stage's flag
 * in GameState.unlocked; the prologue instead walks through GuideOverlay's nine key hints and then
 * ends with the final CG (state 126), which leads to the town.
 */
public final class FontSet {
    // The hint each tutorial step waits for is taught by the key group of the same index: 0
    // move, 1 jump (also the second jump), 3 attack (also the combo and the last hit), 6 '*',
    // 7 '#' and 8 '0'.
    private static final byte[] EXPECT = {0, 1, 1, 3, 3, 3, 6, 7, 8};
    private GameState gameState;
    private byte stageId;
    private boolean enabled;
    // 0 waits for the first field frame, 1 dialogue, 2 tutorial, 3 boss fight, 4 prologue end.
    private int phase;
    private int timer;
    private int hint;
    private boolean showing;

    public FontSet(GameState gameState) {
        this.gameState = gameState;
    }

    public final void prepare(byte stageId) {
        this.stageId = stageId;
        this.phase = 0;
        this.timer = 0;
        this.hint = 0;
        this.showing = false;
    }

    public final void show(boolean on, int phase) {
        this.enabled = on;
        this.phase = phase;
    }

    public final void setEnabled(boolean on) {
        this.enabled = on;
    }

    // A waiting tutorial hint freezes the field like a dialogue until its key is pressed.
    public final boolean isShowing() {
        return this.enabled && this.showing;
    }

    // The event takes the field keys, except during a boss fight.
    public final boolean isOpen() {
        return this.enabled && this.phase != 3;
    }

    // The fight HUD is hidden while the opening dialogue runs.
    public final boolean isDone() {
        return this.enabled && this.phase < 2;
    }

    // Called when the event's dialogue closes.
    public final void endDialogue() {
        if (this.stageId == 126) {
            this.phase = 2;
            this.timer = 0;
        } else {
            this.phase = 3;
        }
    }

    public final void update() {
        if (!this.enabled || GameState.currentScreen != 31) {
            return;
        }
        GameCanvas2 engine = _Project.instance.screen.engine;
        switch (this.phase) {
            case 0:
                this.phase = 1;
                engine.openDialogue("/dialogue/d_boss.ugt", (byte) 5, this.stageId);
                break;
            case 2:
                // The next hint comes 6 frames after the last key, once a hit the boss dealt
                // no longer holds the hero (a skill under way does not count); the second jump's
                // hint waits until the hero is in the air, the attack's until he is back on the
                // ground, and the combo's two hints come in the opening a ground hit leaves for
                // the next. A hit that cuts the jump or the combo short leaves the hero standing;
                // then the hint that starts it comes again.
                Actor hero = this.gameState.player;
                if (++this.timer > 6 && hero.action == 0 && (this.hint == 2 || this.hint == 4 || this.hint == 5)) {
                    this.hint = this.hint == 2 ? 1 : 3;
                }
                if (this.hint == 4 || this.hint == 5 ? hero.action == 21 && !hero.locked
                        : this.timer > 6 && (!hero.locked || !hero.alive) && (this.hint != 2 || hero.airTime > 1)
                                && (this.hint != 3 || hero.isOnGround())) {
                    if (this.hint < EXPECT.length) {
                        engine.guide.setHint((byte) (19 + this.hint));
                        this.showing = true;
                    } else {
                        this.phase = 4;
                        this.timer = 0;
                    }
                }
                break;
            case 3:
                if (this.gameState.monsters[0].hp <= 0) {
                    switch (this.stageId) {
                        case 15:
                            this.gameState.unlocked[4] = true;
                            break;
                        case 20:
                            this.gameState.unlocked[6] = true;
                            break;
                        case 25:
                            this.gameState.unlocked[7] = true;
                            break;
                        case 30:
                            this.gameState.unlocked[5] = true;
                            break;
                    }
                    this.enabled = false;
                }
                break;
            case 4:
                if (++this.timer > 30) {
                    this.enabled = false;
                    engine.startTransition((byte) 126, (byte) 1, 10);
                }
                break;
        }
    }

    public final void handleKey(int keyCode) {
        if (!this.enabled || this.phase != 2) {
            return;
        }
        int group;
        switch (keyCode) {
            case -3:
            case -4:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                group = 0;
                break;
            case -1:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                group = 1;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                group = 3;
                break;
            case Canvas.KEY_STAR:
                group = 6;
                break;
            case Canvas.KEY_POUND:
                group = 7;
                break;
            case Canvas.KEY_NUM0:
                group = 8;
                break;
            default:
                return;
        }
        // A waiting hint takes only its own key. Between hints the keys taught so far work.
        if (this.showing) {
            if (group != EXPECT[this.hint]) {
                return;
            }
            this.showing = false;
            this.timer = 0;
            this.hint++;
        } else if (group >= this.hint) {
            return;
        }
        // The skills are used here, as GameState.canInteract refuses them on stage 126.
        switch (group) {
            case 6:
                this.gameState.useAttackA();
                break;
            case 7:
                this.gameState.useAttackB();
                break;
            case 8:
                this.gameState.useAttackC();
                break;
            default:
                this.phase = 3;
                _Project.instance.screen.engine.handleKeyCode(keyCode);
                this.phase = 2;
                break;
        }
    }

    public final void drawFront(Graphics g) {
        if (this.isShowing()) {
            DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, 23, 0);
        }
    }

    public final void drawBack(Graphics g) {
        if (this.isShowing()) {
            _Project.instance.screen.engine.guide.drawGuide(g, 19 + this.hint, this.gameState.player.posX - 10, this.gameState.player.posY - this.gameState.player.height - 40);
        }
    }
}
