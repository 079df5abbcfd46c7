/*
 * Runs every actor of a stage: hero, monsters, NPCs, props, effects, bullets, skill actors and
 * orbs. setKind binds an actor to its shared sprite slot and resets its state, and monster kinds
 * also get their balance stats. Each frame draw calls update and then paint. update only runs
 * while the field screen is current and no dialog is open. update advances the frame counters,
 * runs the per-kind logic and recomputes locked. The action code, set only through setAction,
 * picks the pose row, the attack reach, the lock and what body() does about falling, hit reactions
 * and death. Hits go out through GameState (tryAttack against the player, attackMonsters and the
 * attackWith* calls against monsters), which reads back the box and reach defined here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every hero, monster, NPC, prop, effect, bullet and orb of a stage. GameState builds and spawns
 * them, and draw(Graphics) is the only call they get each frame, so draw also moves the actor,
 * runs its action and AI, deals the hits of its attack frames and handles its death.
 * posX/posY is the bottom centre (feet) in world pixels; flipped means facing left.
 */
public final class Actor {
    /**
     * frame and frameTimer both restart at 0 in setAction and grow by one in each update. frame
     * picks the animation column, and frameTimer times the steps of the current action.
     */
    public int posX, posY, frame, frameTimer, height, power, hp, maxHp, mp, maxMp, level, defense, critRate, accuracy, evasion;
    public int expReward, goldReward, speedX, speedY, jumpPower, minX, maxX, minY, maxY, aiTimer, aiDelay;
    /**
     * orb() reads bulletType as the amount an orb gives when it reaches the hero.
     */
    public int idleChance, walkChance, attackChance, attackRange, dashRange, popupType, bulletOwner, bulletType, baseVariant;
    /**
     * setKind sets leftExtent and rightExtent to half the cell width and upExtent to the cell
     * height. box() uses them for overlap tests and moveX() uses them to keep the body inside
     * minX..maxX.
     */
    public int leftExtent, rightExtent, upExtent;
    // frames since the feet left the ground; the air attack needs more than 1
    public int airTime;
    public byte kind, action, hitSkill, hitStun, hitShake, hitForce;
    /**
     * locked is recomputed by lock() on every setAction, setActive and update. It tells whether
     * the current action may be cut short.
     */
    public boolean dashing, canTurn, intangible, alive, dead, hitThisSwing, locked;

    /**
     * Slots are shared per kind through GameCanvas2.entries. After release() nulls the slot, draw
     * does nothing.
     */
    private Slot slot;
    private byte moveDir, phase;
    // the hit of the hero's ground combo, 0 to 2
    private byte combo;
    private int variant;
    private boolean flipped, secondJump;
    // velX/velY are per frame; push is a knock-back distance still to slide
    private int velX, velY, push, stun, regenTimer;
    // offset from posX/posY to the bottom centre of the cell: effects are centred, props sit in their tile
    private int offX, offY;

    private static GameCanvas2 engine() {
        return _Project.instance.screen.engine;
    }

    private static boolean isMonster(byte k) {
        // True for kinds 11 to 25 and 57 to 68.
        return k >= 11 && k <= 25 || k >= 57 && k <= 68;
    }

    /**
     * Rebinds the actor to kind k and clears motion, knock-back, stun, air time and the death and
     * dash flags. Example: a 32-pixel-wide cell gives extents of 16 on each side. Position, alive
     * and action are left unchanged.
     */
    public final void setKind(byte k) {
        this.kind = k;
        this.slot = GameCanvas2.entries[k];
        // A slot's image is loaded the first time any actor of that kind is set up.
        if (this.slot.image == null) {
            this.slot.init(k);
        }
        this.height = this.slot.cellH;
        this.leftExtent = this.rightExtent = this.slot.cellW / 2;
        this.upExtent = this.height;
        this.offX = this.offY = 0;
        this.variant = 0;
        this.moveDir = 0;
        this.velX = this.velY = this.push = this.stun = this.airTime = 0;
        this.dead = this.dashing = this.hitThisSwing = false;
        this.canTurn = true;
        switch (k) {
            case 0:
                // loadGameSlot overwrites the stats with the saved ones
                this.level = 1;
                GameState.applyBalance((byte) 0, this);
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
            case 47:
            case 48:
            case 49:
            case 50:
                // Kinds in this group are drawn with the cell centred on posY. paint puts the cell
                // bottom at posY + offY, which is half a cell below posY.
                this.offY = this.height / 2;
                break;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 69:
                // The cell's bottom centre lands 8 to the right of and 16 below posX/posY.
                this.offX = 8;
                this.offY = 16;
                break;
            default:
                if (isMonster(k)) {
                    // Balance rows 1-15 are kinds 11-25 and rows 16-27 the variants 57-68.
                    this.level = GameState.stageId < 126 ? GameState.stageId : 30;
                    GameState.applyBalance((byte) (k <= 25 ? k - 10 : k - 41), this);
                    this.idleChance = 30;
                    this.walkChance = 75;
                    this.attackChance = 100;
                    // A monster attacks from 16 pixels beyond its front extent.
                    this.attackRange = this.rightExtent + 16;
                    this.dashRange = 96;
                    this.aiDelay = 10;
                    // Gives each monster a random starting AI timer instead of all starting at 0.
                    this.aiTimer = Random.nextInt(10);
                }
                break;
        }
        // Runs last, after the extents are known, so the default bounds cover the whole map.
        resetBounds();
    }

    public final void resetBounds() {
        this.minX = 0;
        this.minY = 0;
        this.maxX = GameState.currentMap.pixelWidth();
        // Rows are 16 pixels tall, so the bottom bound is rows × 16.
        this.maxY = GameState.currentMap.rows() << 4;
    }

    public final void setAction(byte a) {
        // fire in the opening after a ground hit continues the combo, up to its third hit
        this.combo = (byte) (a == 21 && this.action == 21 && this.combo < 2 ? this.combo + 1 : 0);
        this.action = a;
        this.frame = 0;
        this.frameTimer = 0;
        // lock() runs after frameTimer is cleared, so a fresh action 21 starts locked.
        lock();
    }

    /**
     * Actions 5, 6, 8, 9, 22, 31 and 33 stay locked for their whole run. Other actions are locked
     * only while the actor is inactive.
     */
    private void lock() {
        switch (this.action) {
            case 5:
            case 6:
            case 8:
            case 9:
            case 22:
            case 31:
            case 33:
                this.locked = true;
                break;
            case 21:
                // each hit but the last leaves an opening for the next
                this.locked = this.frameTimer < 3 || this.combo == 2;
                break;
            default:
                this.locked = !this.alive;
                break;
        }
    }

    public final void setActive(boolean a) {
        this.alive = a;
        // Recomputed so that an inactive actor counts as locked.
        lock();
    }

    public final boolean isActive() {
        return this.alive;
    }

    public final void setFlipped(boolean f) {
        this.flipped = f;
    }

    public final boolean isFlipped() {
        return this.flipped;
    }

    public final void setPhase(byte p) {
        this.phase = p;
    }

    public final void setVariant(int f) {
        this.variant = f;
    }

    // 0 stop, 3 left, 4 right
    public final void setMoveDir(byte d) {
        this.moveDir = d;
        // Direction 0 keeps the current facing.
        if (d == 3) {
            this.flipped = true;
        } else if (d == 4) {
            this.flipped = false;
        }
    }

    public final void move(byte d) {
        setMoveDir(d);
        // Action 1 walks. hero() and monster() move the actor while it lasts.
        setAction((byte) 1);
    }

    public final void crouch() {
        this.moveDir = 0;
        // body() ends a crouch after 3 frames.
        setAction((byte) 10);
    }

    // 0 up-left, 1 straight up, 2 up-right. A second jump is allowed once in the air.
    public final void jump(byte d) {
        // The first jump needs the actor on the ground and not already in action 3 or 4. The
        // second jump needs action 3 or 4, at least 2 frames airborne, and no second jump used
        // yet.
        if (this.action != 3 && this.action != 4 && isOnGround()) {
            this.secondJump = false;
        } else if ((this.action == 3 || this.action == 4) && this.airTime > 1 && !this.secondJump) {
            this.secondJump = true;
        } else {
            return;
        }
        this.velY = -this.jumpPower;
        // Example: with speedX 4, direction 0 gives velX -4, 1 gives 0 and 2 gives 4.
        this.velX = (d - 1) * this.speedX;
        if (d != 1) {
            this.flipped = d == 0;
        }
        setAction((byte) 3);
    }

    // A boss charge: 0 left, 2 right; the caller sets dashing.
    public final void startCharge(byte d) {
        // Any direction other than 0 charges to the right.
        setMoveDir(d == 0 ? (byte) 3 : (byte) 4);
        setAction((byte) 1);
    }

    // The actor faces the attacker, so it is pushed the other way.
    public final void knockBack(int force, byte stun) {
        // push is spent in body() at most 8 pixels per frame, and stun is counted down there in
        // action 6.
        this.push = this.flipped ? force : -force;
        this.stun = stun;
        this.velX = 0;
        setAction((byte) 6);
    }

    public final void knockDown(int force, byte stun) {
        this.push = this.flipped ? force : -force;
        this.stun = stun;
        this.velX = 0;
        // The actor is also popped upward. body() then runs action 8, which becomes 9 (getting
        // up), or 31 if the actor died.
        this.velY = -8;
        setAction((byte) 8);
    }

    // Thrown h pixels up.
    public final void launch(int h) {
        // v is the smallest integer with v² ≥ 8h. Example: h = 24 gives 8h = 192, and the loop
        // stops at v = 14 because 13² = 169. h = 0 gives v = 0.
        int v = 0;
        while (v * v < 8 * h) {
            ++v;
        }
        this.velY = -v;
        this.velX = 0;
        // With no stun, action 6 ends as soon as the actor has landed and any push is spent.
        this.stun = 0;
        setAction((byte) 6);
    }

    public final boolean isOnGround() {
        // Reaching the map's bottom bound also counts as ground.
        if (this.posY + 1 >= this.maxY) {
            return true;
        }
        // standing means the feet are on the last pixel row of a cell above a solid cell
        return (this.posY + 1 & 15) == 0 && GameState.currentMap.isSolid(this.posX >> 4, this.posY + 1 >> 4);
    }

    public final void stepVertical(boolean up) {
    }

    public final boolean overlaps(Actor o, int a, int b, int c) {
        // Tests o against this body's box, widened in front by the reach of the current action.
        return box(o, reach());
    }

    public final boolean touches(Actor o) {
        return box(o, 0);
    }

    /**
     * Compares the two boxes with strict inequalities, so boxes that only share an edge do not
     * overlap. Example: posX 100, extents 16, facing right, range 24 gives a box from 84 to 140.
     */
    private boolean box(Actor o, int range) {
        int left = this.posX + this.offX - this.leftExtent;
        int right = this.posX + this.offX + this.rightExtent;
        if (this.flipped) {
            left -= range;
        } else {
            right += range;
        }
        int top = this.posY + this.offY - this.upExtent;
        int otherLeft = o.posX + o.offX - o.leftExtent;
        int otherTop = o.posY + o.offY - o.upExtent;
        return left < o.posX + o.offX + o.rightExtent && right > otherLeft && top < o.posY + o.offY && this.posY + this.offY > otherTop;
    }

    // how far an attack reaches in front of the body
    private int reach() {
        switch (this.action) {
            case 11:
            case 21:
            case 22:
            case 24:
            case 33:
                return 24;
            case 23:
                return 150;
            case 25:
                return this.kind == 25 ? 100 : 0;
        }
        return 0;
    }

    public final void release() {
        this.slot = null;
    }

    public final void draw(Graphics g) {
        if (!this.alive || this.slot == null) {
            return;
        }
        // Nothing moves while the field is not the current screen or a dialog is open.
        if (GameState.currentScreen == 31 && !engine().gameState.isDialogOpen()) {
            update();
        }
        // Checked again because update may have deactivated the actor this frame.
        if (this.alive) {
            paint(g);
        }
    }

    private void paint(Graphics g) {
        Image img = this.slot.image;
        int w = this.slot.cellW;
        int h = this.slot.cellH;
        int row;
        // The kinds listed take their row from variant. Every other kind takes its row from its
        // action.
        switch (this.kind) {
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
                row = this.variant;
                break;
            default:
                // poses: 0 idle, 1 walk, 2 air, 3 hurt, 4 down, 5 crouch, 6 attack, 7 second attack
                switch (this.action) {
                    case 1:
                        row = 1;
                        break;
                    case 3:
                    case 4:
                        row = 2;
                        break;
                    case 5:
                    case 6:
                        row = 3;
                        break;
                    case 8:
                    case 9:
                    case 31:
                        row = 4;
                        break;
                    case 10:
                        row = 5;
                        break;
                    case 11:
                    case 21:
                    case 23:
                    case 25:
                    case 33:
                        row = 6;
                        break;
                    case 22:
                    case 24:
                        row = 7;
                        break;
                    default:
                        row = 0;
                        break;
                }
                break;
        }
        // A sheet with fewer rows wraps the row. Example: with 3 rows, row 6 becomes row 0.
        row %= img.getHeight() / h;
        // Standing, walking, jumping, falling and action 32 loop through columns 0 to 3. Other
        // actions hold the last column. Example: frame 6 gives column 2 when looping and column 3
        // when held.
        int col = this.action <= 4 || this.action == 32 ? this.frame & 3 : Math.min(this.frame, 3);
        // blinks while dying
        if (this.action == 31 && (this.frameTimer & 1) == 1) {
            return;
        }
        // The cell is placed so that its bottom centre sits at posX + offX, posY + offY on screen.
        g.drawRegion(img, col * w, row * h, w, h, this.flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                GameState.worldToScreenX(this.posX + this.offX) - w / 2, GameState.worldToScreenY(this.posY + this.offY) - h, Graphics.TOP | Graphics.LEFT);
    }

    private void update() {
        GameState st = engine().gameState;
        // a charged skill stops time for the monsters
        if (isMonster(this.kind) && st.isChargedAttackActive()) {
            // Frozen monsters skip even the frame counters, so their actions resume where they
            // stopped.
            return;
        }
        // Counters rise before the kind logic, so the first update after setAction sees frameTimer
        // 1.
        ++this.frame;
        ++this.frameTimer;
        switch (this.kind) {
            case 0:
                hero(st);
                break;
            case 1:
            case 2:
            case 3:
                skill(st);
                break;
            case 48:
            case 49:
                orb(st);
                break;
            case 28:
                // fire: flies ahead until it hits the player, a bound or its time is up
                if (moveX(this.flipped ? -this.speedX : this.speedX) || st.tryAttack(this, (byte) 1, (byte) 100, (byte) 3, (byte) 0, (byte) 8) || this.frameTimer >= 12) {
                    setActive(false);
                }
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                // town NPCs: 23 ambient, 24 reaction
                if (this.action != 0 && this.frameTimer >= 8) {
                    setAction((byte) 0);
                }
                break;
            case 38:
            case 42:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 69:
                // These kinds have no per-frame logic.
                break;
            case 43:
                // the level-up burst rises from the hero's head
                this.posX = st.player.posX;
                this.posY = st.player.posY - st.player.height;
                if (this.frameTimer >= 8) {
                    setActive(false);
                }
                break;
            default:
                if (isMonster(this.kind)) {
                    monster(st);
                } else if (this.frameTimer >= 4) {
                    setActive(false);
                }
                break;
        }
        lock();
    }

    private void hero(GameState st) {
        // hp and Qi regain per second (10 frames)
        if (++this.regenTimer >= 10 && this.hp > 0) {
            this.regenTimer = 0;
            st.healHp(this.accuracy + st.computeAccuracy());
            st.addMp(this.evasion + st.computeEvasion());
        }
        if (this.hp <= 0) {
            // body() then moves the hero into action 31. Because the kind is 0, the hero is never
            // deactivated there.
            this.dead = true;
        }
        body();
        switch (this.action) {
            case 1:
                // A walk with moveDir 0 leaves the hero in place.
                if (this.moveDir == 3 || this.moveDir == 4) {
                    moveX(this.flipped ? -this.speedX : this.speedX);
                }
                break;
            case 21:
                // the third hit of the combo knocks down
                if (this.frameTimer == 2 && this.combo < 2) {
                    st.attackMonsters((byte) 0, (byte) 100, (byte) 3, (byte) 0, (byte) 3, 0);
                } else if (this.frameTimer == 2) {
                    st.attackMonsters((byte) 2, (byte) 127, (byte) 4, (byte) 0, (byte) 12, 0);
                }
                // Ending at 6 leaves frames 3 to 5 unlocked for the next combo input.
                if (this.frameTimer >= 6) {
                    end();
                }
                break;
            case 22:
                if (this.frameTimer == 2) {
                    st.attackMonsters((byte) 0, (byte) 100, (byte) 3, (byte) 0, (byte) 3, 0);
                }
                // After an air attack, the hero stands if landed and otherwise falls in action 4.
                if (this.frameTimer >= 4) {
                    if (isOnGround()) {
                        end();
                    } else {
                        setAction((byte) 4);
                    }
                }
                break;
            case 33:
                // counter after the third hit taken; power is a byte, so 127 is the most
                if (this.frameTimer == 2) {
                    st.attackMonsters((byte) 1, (byte) 127, (byte) 4, (byte) 0, (byte) 12, 0);
                }
                if (this.frameTimer >= 4) {
                    end();
                }
                break;
            case 31:
                // knocked out: the notice's answers revive the hero in town
                if (this.frameTimer == 10) {
                    // Sent on exactly frame 10, so the notice opens only once.
                    engine().showNotice((byte) 0, true, true);
                }
                break;
        }
    }

    private void monster(GameState st) {
        // The dead flag makes die run only once, so rewards are never paid twice.
        if (this.hp <= 0 && !this.dead) {
            die(st);
        }
        body();
        // AI runs only while a live monster is standing or walking, so it never cuts an attack or
        // hit reaction short.
        if (!this.dead && this.hp > 0 && (this.action == 0 || this.action == 1)) {
            switch (this.kind) {
                case 14:
                    st.updateFireballAi(this);
                    break;
                case 24:
                    st.updateBossAi(this);
                    break;
                case 25:
                    st.updateFireBreathAi(this);
                    break;
                default:
                    st.updateMonsterAi(this);
                    break;
            }
        }
        switch (this.action) {
            case 1:
                if (this.dashing) {
                    // a boss charge
                    if (moveX(this.flipped ? -3 * this.speedX : 3 * this.speedX) || this.frameTimer >= 8) {
                        this.dashing = false;
                        this.canTurn = true;
                        setAction((byte) 0);
                    } else {
                        st.tryAttack(this, (byte) 1, (byte) 100, (byte) 4, (byte) 0, (byte) 16);
                    }
                    break;
                }
                if (this.moveDir == 0) {
                    // With no direction set, a walking monster keeps turning toward the player.
                    this.flipped = this.posX > st.player.posX;
                }
                moveX(this.flipped ? -this.speedX : this.speedX);
                break;
            case 11:
                if (this.frameTimer == 1) {
                    // The monster turns toward the player once, on the first frame, and then
                    // commits to that side.
                    this.flipped = this.posX > st.player.posX;
                }
                if (this.frameTimer == 3) {
                    st.tryAttack(this, (byte) 0, (byte) 100, (byte) 3, (byte) 0, (byte) 3);
                }
                if (this.frameTimer >= 6) {
                    end();
                }
                break;
            case 21:
                if (this.kind == 24) {
                    if (this.frameTimer == 3) {
                        // Kind 24's blow lands on frame 3 with heavier numbers than the common
                        // attack.
                        st.tryAttack(this, (byte) 2, (byte) 120, (byte) 6, (byte) 0, (byte) 12);
                    }
                    if (this.frameTimer >= 6) {
                        end();
                    }
                    break;
                }
                // a dash at the player that ends on the first hit
                this.dashing = true;
                // The dash moves at twice the walking speed and stops at a bound, on a hit, or
                // after 6 frames.
                if (moveX(this.flipped ? -2 * this.speedX : 2 * this.speedX) || st.tryAttack(this, (byte) 1, (byte) 100, (byte) 3, (byte) 0, (byte) 12) || this.frameTimer >= 6) {
                    this.dashing = false;
                    end();
                }
                break;
            case 23:
                // Only kind 14 strikes in action 23. The other kinds just wait out its 8 frames.
                if (this.kind == 14 && this.frameTimer == 3) {
                    st.tryAttack(this, (byte) 1, (byte) 100, (byte) 3, (byte) 0, (byte) 12);
                }
                if (this.frameTimer >= 8) {
                    end();
                }
                break;
            case 24:
                if (this.frameTimer == 3) {
                    st.tryAttack(this, (byte) 0, (byte) 120, (byte) 3, (byte) 0, (byte) 4);
                }
                if (this.frameTimer >= 6) {
                    end();
                }
                break;
            case 25:
                // The attack is tried on frames 3, 4 and 5. Its reach is 100 for kind 25 and 0 for
                // the other kinds.
                if (this.frameTimer >= 3 && this.frameTimer <= 5) {
                    st.tryAttack(this, (byte) 1, (byte) 100, (byte) 4, (byte) 0, (byte) 16);
                }
                if (this.frameTimer >= 8) {
                    end();
                }
                break;
        }
    }

    // Rewards go out once, when hp first reaches 0; the body then finishes its fall and fades.
    private void die(GameState st) {
        this.dead = true;
        GameCanvas2 gc = engine();
        int exp = this.expReward * gc.treasureShop.getExpMultiplier();
        // The bonus is a percentage of the multiplied EXP. Example: 40 EXP with a multiplier of 2
        // and a 50 % bonus gives 80 + 40 = 120.
        exp += exp * st.getExpBonusRate(0) / 100;
        // the EXP comes as three purple orbs that fly to the hero
        for (int i = 0; i < 3; ++i) {
            // The first orb takes the remainder, so the three orbs add up to exp exactly. Example:
            // exp 100 gives 34, 33 and 33.
            st.spawnBulletAt((byte) 49, 0, i == 0 ? exp - exp / 3 * 2 : exp / 3, Random.nextInt(17) - 8, -4 - Random.nextInt(8), this.posX, this.posY - this.height / 2);
        }
        // Example: 50 gold with a 20 % bonus gives 60.
        st.addGold(this.goldReward + this.goldReward * st.getGoldBonusRate(0) / 100);
        st.spawnCoinEffect(this.posX, this.posY - this.height);
        ++st.killCount;
        gc.quest.onMonsterKilled(this.kind);
        // An item drops when Random.nextInt(100) is below rate. The rate is 10, or 30 once
        // treasure 0 is unlocked.
        int rate = 10;
        if (gc.treasureShop.isUnlocked((byte) 0)) {
            rate *= 3;
        }
        if (Random.nextInt(100) < rate) {
            gc.bag.addSlot((byte) Random.nextInt(6), this.posX, this.posY - 8);
        }
    }

    // falling, landing and the hit reactions of the hero and the monsters
    private void body() {
        if (this.push != 0) {
            // Example: a push of 20 slides 8, then 8, then 4.
            int d = this.push > 8 ? 8 : this.push < -8 ? -8 : this.push;
            this.push -= d;
            moveX(d);
        }
        // A negative velY lets a jump start even though the actor is still on the ground.
        if (this.velY < 0 || !isOnGround()) {
            ++this.airTime;
            // Gravity adds 4 per frame, and the fall speed is capped at 16.
            this.velY += 4;
            if (this.velY > 16) {
                this.velY = 16;
            }
            if (this.velX != 0) {
                moveX(this.velX);
            }
            if (this.velY < 0) {
                this.posY += this.velY;
            } else {
                // Falling goes one pixel at a time, so the actor stops on the first floor it meets
                // instead of passing through it.
                for (int i = 0; i < this.velY && !isOnGround(); ++i) {
                    ++this.posY;
                }
            }
            if (this.velY >= 0 && isOnGround()) {
                // Landing clears all vertical state and ends a jump or fall.
                this.velX = this.velY = this.airTime = 0;
                switch (this.action) {
                    case 3:
                    case 4:
                        end();
                        break;
                }
            }
        }
        // Standing, walking or crouching off a ledge turns into a fall. A jump turns into a fall
        // once it stops rising.
        if (!isOnGround()) {
            switch (this.action) {
                case 0:
                case 1:
                case 10:
                    setAction((byte) 4);
                    break;
                case 3:
                    if (this.velY >= 0) {
                        setAction((byte) 4);
                    }
                    break;
            }
        }
        // A hurt or knocked-down actor finishes that reaction first. Both reactions reach action
        // 31 through end() or the knock-down branch.
        if (this.dead && this.action != 6 && this.action != 8 && this.action != 31) {
            setAction((byte) 31);
        }
        switch (this.action) {
            case 5:
            case 9:
            case 10:
                if (this.frameTimer >= 3) {
                    end();
                }
                break;
            case 6:
                // A hurt state lasts until stun runs out, any push is spent, and the actor has
                // landed.
                if (--this.stun <= 0 && this.push == 0 && this.velY == 0 && isOnGround()) {
                    end();
                }
                break;
            case 8:
                if (--this.stun <= 0 && this.push == 0 && this.velY == 0 && isOnGround()) {
                    setAction(this.dead ? (byte) 31 : (byte) 9);
                }
                break;
            case 31:
                // A dead non-hero fades out for 10 frames and then leaves play.
                if (this.kind != 0 && this.frameTimer >= 10) {
                    setActive(false);
                }
                break;
        }
    }

    // The end of an action: dying, or back to standing (the hero walks on if a direction is held).
    private void end() {
        // A dead actor is always sent to action 31 here, whatever action just finished.
        if (this.dead) {
            setAction((byte) 31);
        } else if (this.kind == 0 && (GameCanvas2.leftPressed || GameCanvas2.rightPressed)) {
            // Right wins when both directions are held.
            move(GameCanvas2.rightPressed ? (byte) 4 : (byte) 3);
        } else {
            setAction((byte) 0);
        }
    }

    // Moves sideways inside the bounds; true when a bound stopped it.
    private boolean moveX(int dx) {
        // Example: with maxX 320 and rightExtent 16, posX is clamped to at most 304.
        this.posX += dx;
        if (this.posX < this.minX + this.leftExtent) {
            this.posX = this.minX + this.leftExtent;
            return true;
        }
        if (this.posX > this.maxX - this.rightExtent) {
            this.posX = this.maxX - this.rightExtent;
            return true;
        }
        return false;
    }

    // The skill actors run in place of the hero, who is inactive meanwhile and takes over again at the end.
    private void skill(GameState st) {
        Actor hero = st.player;
        // The charged form, action 25, lasts 12 frames and the normal form lasts 8.
        int len = this.action == 25 ? 12 : 8;
        boolean over = this.frameTimer >= len;
        switch (this.kind) {
            case 1:
                // 龙翔: flies ahead; the charged form hits on every other frame
                if (this.action == 25) {
                    // The charged form stays in place and strikes on even frames.
                    if ((this.frameTimer & 1) == 0) {
                        st.attackWithWarrior((byte) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 12);
                    }
                    break;
                }
                // The normal form flies 8 pixels a frame, strikes on frames 2 and 4, and makes a
                // fixed attack on frame 6.
                moveX(this.flipped ? -8 : 8);
                if (this.frameTimer == 2 || this.frameTimer == 4) {
                    st.attackWithWarrior((byte) 0, (byte) 0, (byte) 2, (byte) 0, (byte) 8);
                } else if (this.frameTimer == 6) {
                    st.attackWithWarriorFixed((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
                break;
            case 2:
                // 龙腾: throws the monsters up
                if (this.action == 25 ? (this.frameTimer & 1) == 0 : this.frameTimer == 2 || this.frameTimer == 4) {
                    st.attackWithMage((byte) 3, (byte) 100, this.action == 25 ? (byte) 32 : (byte) 24, (byte) 0, (byte) 0);
                }
                break;
            case 3:
                // 流星: in the air a dive that hits each monster once; on the ground three swings
                if (this.action == 25) {
                    // The monster flags are cleared on frames 1, 5 and 9 in the charged form, but
                    // only on frame 1 in the dive.
                    if (this.frameTimer % 4 == 1) {
                        st.clearMonsterFlags();
                    }
                    st.attackWithHunter((byte) 1, (byte) 100, (byte) 4, (byte) 0, (byte) 12);
                    break;
                }
                if (this.frameTimer == 1) {
                    st.clearMonsterFlags();
                }
                // The dive drops up to 16 pixels a frame and stops on the ground.
                for (int i = 0; i < 16 && !isOnGround(); ++i) {
                    ++this.posY;
                }
                st.attackWithHunter((byte) 2, (byte) 100, (byte) 6, (byte) 0, (byte) 16);
                // Replaces the length timer, so the dive ends only after it has landed and run at
                // least 4 frames.
                over = isOnGround() && this.frameTimer >= 4;
                break;
        }
        // The hidden hero is carried along with the skill so that it reappears where the skill
        // ended.
        hero.posX = this.posX;
        hero.posY = this.posY;
        if (over) {
            hero.setFlipped(this.flipped);
            hero.velX = hero.velY = 0;
            hero.setActive(true);
            // The hero comes back facing the way the skill faced, with no velocity, standing or
            // falling as the ground allows.
            hero.setAction(hero.isOnGround() ? (byte) 0 : (byte) 4);
            setActive(false);
        }
    }

    // Orbs scatter, then home in on the hero: purple (49) gives EXP, orange (48) hp and Qi.
    private void orb(GameState st) {
        Actor hero = st.player;
        // For the first 4 frames the orb drifts by its own speeds.
        if (this.frameTimer <= 4) {
            this.posX += this.speedX;
            this.posY += this.speedY;
            return;
        }
        int dx = hero.posX - this.posX;
        // The orb aims at the middle of the hero's body.
        int dy = hero.posY - hero.height / 2 - this.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        // The step grows with age: 9 pixels at frame 5, reaching the cap of 24 from frame 20 on.
        int step = Math.min(4 + this.frameTimer, 24);
        // The arrival test uses the summed x and y distance. It runs before the division, so dist
        // is never 0 when dividing.
        if (dist <= step) {
            if (this.kind == 49) {
                st.addExperience(this.bulletType);
            } else {
                st.healHp(this.bulletType);
                st.addMp(this.bulletType);
            }
            setActive(false);
            return;
        }
        // Example: dx 30, dy -40, dist 70 and step 9 move the orb by 3 and -5, because integer
        // division truncates toward zero.
        this.posX += dx * step / dist;
        this.posY += dy * step / dist;
    }
}
