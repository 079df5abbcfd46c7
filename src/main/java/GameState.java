/*
 * Holds the live state of one stage and the player's progress, and moves it along as its update
 * and action methods are called. loadStage builds a stage from the current TileMap. It counts
 * spawn tiles, sizes the monster, pickup and door arrays, fills fixed pools of effects and
 * bullets, places actors tile by tile, snaps the camera and restores the player from the base
 * record. Player attacks spend mp and switch on one of three attack actors, and the attackWith
 * methods, attackMonsters and tryAttack send overlaps through tryHitTarget, applyHit,
 * calculateDamage and applyStatusEffect, which lower hp, fill hitPopups and set the defender's
 * reaction. updateCamera and updateShake move the map view only through scrollBy, so camX and camY
 * must stay in step with it. Progress lives in two record stores whose byte layouts the save and
 * load methods must keep identical, and loadBalanceTable must run before anything reads
 * balanceTable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Screen, mode, camera, shake-pan, map and stage fields are static, so every instance shares them,
 * while pools, player stats and counters belong to the instance. The static helpers
 * worldToScreenX, worldToScreenY, focusOn and isInTown read currentMap, so a loadStage must have
 * run before they are called.
 */
public final class GameState {

    /**
     * Owning canvas. It is reached for the item bag, skill levels through getCount, titles, quest,
     * stage events, notices and the id arrays that the save and load methods write. It is set once
     * in the constructor and never replaced in this class.
     */
    private GameCanvas2 engine;
    /**
     * The last value passed to changeScreen. levelUp, addGold, addItem, canInteract and
     * isDialogOpen check it to suppress notices or block input.
     */
    public static byte currentScreen;
    /**
     * Screen that changeScreen derives from the screen that was current before each switch. Within
     * this class only changeScreen writes it.
     */
    public static byte mode;
    /**
     * Screen remembered when changeScreen enters screen 33. A later switch to 127 copies it back
     * into mode, but only while mode is still 33.
     */
    public static byte prevMode;
    /**
     * Count of monster tiles, codes 29 to 52, from loadStage's first scan. Ordinary stages size
     * monsters from it, while stages 15, 20, 25, 30 and 126 allocate ten slots and do not use it.
     */
    private int monsterCount;
    /**
     * Count of pickup tiles 54, 57, 58 and 59 on the current map. When it is 0, loadStage leaves
     * pickups as the array it already held, which is null before any stage had pickups.
     */
    public int pickupCount;
    /**
     * Count of door tiles 53 and 56. As with pickupCount, a count of 0 leaves doors as it was.
     */
    public int doorCount;
    public static int frameCounter;
    /**
     * True only for stages 15, 20, 25 and 30. loadStage clears it first on every load.
     */
    public boolean bossRoom;
    public static TileMap currentMap;
    /**
     * Stage that the next loadStage builds. loadGameSlot sets it from the first byte of the map
     * record, and saveMap writes it back. In stage 126 isPlayerOnExit never reports an exit and
     * calculateDamage skips hp loss. Stage 127 builds the town actors.
     */
    public static byte stageId;
    /**
     * Created anew by each loadStage, so a reference kept from an earlier stage is no longer
     * this.player.
     */
    public Actor player;
    /**
     * Attack actors of kinds 1, 2 and 3, reused for every swing. Each use method deactivates the
     * player and the other two before activating its own, so after any of them succeeds only that
     * attack actor is active.
     */
    public Actor attackA, attackB, attackC;
    public Actor[] townNpcs;
    /**
     * Monster pool. Ordinary stages size it from monsterCount, while stages 15, 20, 25, 30 and 126
     * use ten slots with slot 0 preset. Stage 127 does not reassign it, so the previous stage's
     * array remains.
     */
    public Actor[] monsters;
    /**
     * Ten actors shared by every spawn method that draws from effects. A spawn takes the first
     * inactive slot, and a request is dropped when all ten are active.
     */
    public Actor[] effects;
    /**
     * Single actor of kind 43. launchRangeAttack ignores requests while it is active.
     */
    public Actor rangeAttack;
    /**
     * Three hundred actors shared by spawnBulletAt, spawnBullet and spawnProjectile. They are
     * created inactive in loadStage and only reactivated afterwards.
     */
    public Actor[] bullets;
    /**
     * One row of forty town sprites, created only for stage 127.
     */
    public Actor[][] gridSprites;
    public Actor[] pickups;
    public Actor[] doors;

    /**
     * Offset of the current shake step. On an even step updateShake scrolls by its negation, and
     * on the odd step it scrolls by the offset itself and zeroes it, so each pair leaves the view
     * where it started. Example: type 0 with amount 4 sets panY to −4, scrolls by (0, 4), then by
     * (0, −4).
     */
    private static int panX = 0, panY = 0;
    /**
     * Static, so a shake in progress blocks startShake for every instance until updateShake clears
     * it.
     */
    private static boolean shaking;
    /**
     * Types 0 and 1 move along y in opposite directions, and 2 and 3 along x. Any other value
     * still counts steps but moves nothing.
     */
    private byte shakeType;
    private int shakeAmount, shakeSteps, shakeStep;
    private boolean shakeLoop;

    /**
     * Mode 0 eases toward targetCamX and targetCamY, and mode 1 follows the player. updateCamera
     * does nothing for any other value.
     */
    private static byte cameraMode = 1;
    /**
     * Camera top-left in world pixels. loadStage sets them together with setView; elsewhere in
     * this class they change only alongside a scrollBy of the same difference.
     */
    public static int camX, camY;
    /**
     * Where mode 0 moves the camera. focusOn clamps it to the target actor's bounds, while
     * setCameraTarget stores it as given.
     */
    public static int targetCamX, targetCamY;
    /**
     * Most pixels updateCamera moves per call on that axis: on both axes in mode 0, and
     * horizontally only in mode 1. resetCameraSpeed restores 16.
     */
    public static byte camSpeedX = 16;
    public static byte camSpeedY = 16;
    /**
     * Fixed step that follow mode uses when the player is past the right bound.
     */
    private static byte camStepLimit = 16;
    // Player status
    private int experience = 0;
    /**
     * Changed through addGold, spendGold and loseExpPercent. It is saved in the base record right
     * after the five id bytes.
     */
    private int gold = 0;
    /**
     * Set by every levelUp and never cleared in this class.
     */
    public boolean leveledUp;
    public boolean paused;
    public int combo;
    /**
     * Points available to spend. saveBaseGame starts it at 1, addSkillPoint (also called by
     * levelUp) raises it, and spendSkillPoint lowers it with no floor.
     */
    private int skillPoints;
    /**
     * addGold sets the flag and zeroes the timer on every call, including the addGold(0) at the
     * end of loadStage.
     */
    public boolean goldAnimating;
    public int goldAnimTimer;
    /**
     * Set from skill 14's level by resetSkillCooldown and lowered by tickSkillCooldown. While it
     * is above 0, tryAttack cannot hit the player.
     */
    private int skillCooldown;
    /**
     * Set by calculateDamage when an attacker in action 22 lands a hit. Nothing in this class
     * clears it.
     */
    public boolean bossEngaged;
    /**
     * Counts grounded skill-0 hits on the player while skill 14 is learned. At 3 the player gets
     * action 33 and the count restarts. loadStage resets it to 0.
     */
    public int dropCounter;
    /**
     * Twenty popup slots of eight ints each. Column 0 is 0 for a free slot, 3 for a normal hit, 5
     * for a critical hit and 7 for a heal. The remaining columns hold amount, x, y, two flag
     * columns, style and variant. A hit that finds no free slot shows no number.
     */
    public int[][] hitPopups = new int[20][8];
    /**
     * Set by setInvulnerable and cleared by tickTimers when invulnerableTimer reaches 0. Read
     * through isInvulnerable.
     */
    private boolean invulnerable;
    private int invulnerableTimer;
    /**
     * Three-tick flag started by spawnSparkEffect and cleared by tickTimers. Read through
     * isFlashing.
     */
    private boolean flashing;
    private int flashTimer;
    /**
     * Progress flags from the map record, sized by the count stored there. loadStage reads indices
     * 0, 4, 5, 6 and 7, and spawnBulletAt reads index 2, so loadGameSlot must have filled at least
     * eight entries before a stage loads. saveMapData writes exactly eight.
     */
    public boolean[] unlocked;
    /**
     * Counters kept for the map record: saved by saveMapState, restored by loadGameSlot and
     * started at 0 by saveMapData. No method in this class changes them.
     */
    public int maxCombo;
    public int killCount;
    public int itemUseCount;
    public int framesPlayed;
    /**
     * Handle shared by every save and load method. Each method reopens the store by name and
     * closes it, and the load methods set the handle back to null, so between calls it holds a
     * closed store or nothing.
     */
    private static RecordStore saveStore;
    /**
     * Twenty-eight rows of 24 ints parsed from the data resource. Row 0 supplies the player's
     * starting stats and level-up growth, and applyBalance reads any row.
     */
    private static int[][] balanceTable;

    /* ============================================================= */

    public GameState(GameCanvas2 engine) {
        // Stores the engine only. player, the pools and unlocked remain null until loadGameSlot
        // and loadStage have run.
        this.engine = engine;
    }

    // Keyboard handling

    public final void changeScreen(byte state) {
        // Case 33 falls through to default, so it first remembers the previous screen in prevMode
        // and then, like any other screen, copies the previous screen into mode. Screen 127 changes
        // mode instead: over the field (currentScreen 31) it becomes 31, otherwise 30 or 127 become
        // 31 and 33 restores prevMode.
        switch (state) {
            case 33:
                prevMode = currentScreen;
            default:
                mode = currentScreen;
                break;
            case 127:
                // A notice over the field returns to the field, whichever screen led there (the
                // character menu, a dialogue, the shop); those have been left already.
                if (currentScreen == 31) {
                    mode = 31;
                }
                switch (mode) {
                    case 30:
                    case 127:
                        mode = 31;
                        break;
                    // Example: going from screen 31 to 33 sets prevMode and mode to 31. Screen 36
                    // then sets mode to 33, and a following 127 finds mode 33 and restores 31.
                    case 33:
                        mode = prevMode;
                        break;
                }
                break;
        }
        // currentScreen is updated only after the switch above, so mode is always derived from the
        // screen before this one.
        currentScreen = state;
        // mode 32 shows both notice 6 and notice 8. levelUp skips its own notice 6 while currentScreen
        // is 32.
        switch (mode) {
            case 32:
                this.engine.titleSet.checkTitle((byte) 6);
                this.engine.titleSet.checkTitle((byte) 8);
                break;
        }

        // Every key restarts engine.moneyFrame from 0.
        engine.moneyFrame = 0;
    }
    // Sprite and actor setup

    private static void initActor(Actor actor, byte kind, byte action, int x, int y, byte phase, boolean flipped, boolean active) {
        // Resets an actor for reuse. Kind, facing, position and the active flag come from the
        // arguments, action and phase always start at 0, and intangible is cleared so the actor
        // can be hit. Fields such as hp, frame and stats keep their old values.
        actor.setKind(kind);
        actor.setAction((byte) 0);
        actor.setFlipped(flipped);
        actor.setPhase((byte) 0);
        actor.setActive(active);
        actor.posX = x;
        actor.posY = y;
        actor.intangible = false;
    }
    // Stage loading and map file parsing

    public final void loadStage() {
        // Rebuilds the whole stage in a fixed order. It creates the map, allocates the pools,
        // counts spawn tiles, creates per-stage actors, places actors from tiles, snaps the
        // camera, and then reads the saved player record. The record is read last because setHp,
        // setMp and the stat fields write into the player object created here.
        this.bossRoom = false;
        // dropCounter restarts with each stage, so a partial count of grounded hits does not carry
        // across loads.
        this.dropCounter = 0;

        // A new TileMap replaces the old one on every load. The static helpers (worldToScreenX,
        // isInTown, focusOn) always read the current one.
        currentMap = new TileMap("map_city.sce", "map_cun_01");
        // Starts the new map at the origin before loading. The camera snap near the end of this
        // method sets the real view.
        currentMap.setView(0, 0);
        // The visible width is GameScreen.screenWidth. All camera clamping below uses screenWidth as
        // the view width and screenHeight as the view height.
        currentMap.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
        // Fills the tile grid that both scans below read, so it must come before them.
        currentMap.load(stageId);

        // Effects and bullets are rebuilt on every load, so nothing spawned in the previous stage
        // carries over.
        this.effects = new Actor[10];
        for (int i = 0; i < this.effects.length; ++i) {
            this.effects[i] = new Actor();
            initActor(this.effects[i], (byte) 50, (byte) 0, 0, 0, (byte) 0, false, false);
        }
        this.bullets = new Actor[300];
        for (int i = 0; i < this.bullets.length; ++i) {
            this.bullets[i] = new Actor();
            initActor(this.bullets[i], (byte) 49, (byte) 0, 0, 0, (byte) 0, false, false);
        }
        // The three attack actors and the range attack start inactive. The use methods and
        // launchRangeAttack switch them on.
        this.attackA = new Actor();
        initActor(this.attackA, (byte) 1, (byte) 0, 0, 0, (byte) 0, false, false);
        this.attackB = new Actor();
        initActor(this.attackB, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, false);
        this.attackC = new Actor();
        initActor(this.attackC, (byte) 3, (byte) 0, 0, 0, (byte) 0, false, false);
        this.rangeAttack = new Actor();
        initActor(this.rangeAttack, (byte) 43, (byte) 0, 0, 0, (byte) 0, false, false);

        // next free slot in monsters, pickups and doors
        int monsterSlot = 0;
        this.monsterCount = 0;
        this.pickupCount = 0;
        int pickupSlot = 0;
        this.doorCount = 0;
        int doorSlot = 0;

        // The first scan counts only. Positions are set in the second scan, after the stage switch
        // has created the player and monsters.
        for (int k = 0; k < currentMap.rows(); ++k) {
            for (int l = 0; l < currentMap.columns(); ++l) {
                // tileAt takes the column first, then the row.
                switch (currentMap.tileAt(l, k)) {
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52: {
                        ++this.monsterCount;
                        break;
                    }
                    case 53: {
                        ++this.doorCount;
                        break;
                    }
                    case 54: {
                        ++this.pickupCount;
                        break;
                    }
                    case 56: {
                        ++this.doorCount;
                        break;
                    }
                    case 57: {
                        ++this.pickupCount;
                        break;
                    }
                    case 58: {
                        ++this.pickupCount;
                        break;
                    }
                    case 59: {
                        ++this.pickupCount;
                        break;
                    }
                }
            }
        }
        // Pickups and doors are allocated blank here. initActor sets them up when the second scan
        // reaches their tiles.
        if (this.pickupCount > 0) {
            this.pickups = new Actor[this.pickupCount];
            for (int k = 0; k < this.pickups.length; ++k) {
                this.pickups[k] = new Actor();
            }
        }
        if (this.doorCount > 0) {
            this.doors = new Actor[this.doorCount];
            for (int k = 0; k < this.doors.length; ++k) {
                this.doors[k] = new Actor();
            }
        }

        // stageId must match one of these cases, because only they create the player and, except
        // for the town, the monster array that the placement scan and camera snap use. Most stages
        // place the player at 40, 272 unless a tile 1 moves it.
        switch (stageId) {
            case 1: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 272, (byte) 0, false, true);
                // Sized by monsterCount from the first pass, so monsterSlot from the placement pass
                // ends exactly at monsters.length.
                this.monsters = new Actor[this.monsterCount];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                engine.playMidi("/sprite/ani_r_f.sprite");
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 272, (byte) 0, false, true);
                this.monsters = new Actor[this.monsterCount];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                engine.playMidi("/sprite/ani_r_f.sprite");
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 21: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 272, (byte) 0, false, true);
                this.monsters = new Actor[this.monsterCount];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                engine.playMidi("/sprite/ani_r_f.sprite");
                break;
            }
            case 15: {
                // Boss stages start the player at 720, 208 and give slot 0 a preset actor. A tile
                // 1 in the map still moves the player.
                this.bossRoom = true;
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 720, 208, (byte) 0, false, true);
                // Ten slots regardless of the map's monster tiles. monsterSlot starts at 0 in these
                // stages, so any monster tile in the map is placed from slot 0 onward, and at most
                // 10 fit.
                this.monsters = new Actor[10];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                // the boss
                initActor(this.monsters[0], (byte) 24, (byte) 0, 480, 240, (byte) 0, true, true);
                engine.playMidi("/sprite/ani_r_f.sprite");

                // While unlocked[4] is false the stage event is prepared and shown. Once it is
                // true, slot 0 is still set up, but its alive flag is cleared.
                if (!this.unlocked[4]) {
                    this.engine.stageEvent.prepare(stageId);
                    this.engine.stageEvent.show(true, 0);
                } else {
                    this.monsters[0].alive = false;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 272, (byte) 0, false, true);
                this.monsters = new Actor[this.monsterCount];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                engine.playMidi("/sprite/ani_r_f.sprite");
                break;
            }
            case 20: {
                this.bossRoom = true;
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 720, 208, (byte) 0, false, true);
                this.monsters = new Actor[10];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                // the boss
                initActor(this.monsters[0], (byte) 25, (byte) 0, currentMap.pixelWidth() / 2, 262, (byte) 0, true, true);
                if (!this.unlocked[6]) {
                    this.engine.stageEvent.prepare(stageId);
                    this.engine.stageEvent.show(true, 0);
                    engine.playMidi("/sprite/ani_r_f.sprite");
                } else {
                    this.monsters[0].alive = false;
                    engine.playMidi("/sprite/ani_r_f.sprite");
                }
                break;
            }
            case 22:
            case 23:
            case 24: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 272, (byte) 0, false, true);
                this.monsters = new Actor[this.monsterCount];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                engine.playMidi("/sprite/ani_r_f.sprite");
                break;
            }
            case 25: {
                this.bossRoom = true;
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 720, 208, (byte) 0, false, true);
                this.monsters = new Actor[10];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                // the boss
                initActor(this.monsters[0], (byte) 14, (byte) 0, currentMap.pixelWidth() / 2, 208, (byte) 0, true, true);
                engine.playMidi("/sprite/ani_r_f.sprite");
                if (!this.unlocked[7]) {
                    this.engine.stageEvent.prepare(stageId);
                    this.engine.stageEvent.show(true, 0);
                } else {
                    this.monsters[0].alive = false;
                }
                break;
            }
            case 26:
            case 27:
            case 28:
            case 29: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 272, (byte) 0, false, true);
                this.monsters = new Actor[this.monsterCount];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                engine.playMidi("/sprite/ani_r_f.sprite");
                break;
            }
            case 30: {
                this.bossRoom = true;
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 720, 208, (byte) 0, false, true);
                this.monsters = new Actor[10];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                // the boss
                initActor(this.monsters[0], (byte) 24, (byte) 0, 13 * 32, 17 * 16, (byte) 0, true, true);
                engine.playMidi("/sprite/ani_r_f.sprite");
                if (!this.unlocked[5]) {
                    this.engine.stageEvent.prepare(stageId);
                    this.engine.stageEvent.show(true, 0);
                } else {
                    this.monsters[0].alive = false;
                }
                break;
            }
            // Fixed stage: a kind-14 actor in slot 0 at 220, 208 with 20000 hp. monsterSlot begins
            // at 1, so map monster tiles fill slots 1 onward, at most nine of them.
            case 126: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 278, (byte) 0, false, true);
                this.monsters = new Actor[10];
                for (int k = 0; k < this.monsters.length; ++k) {
                    this.monsters[k] = new Actor();
                }
                initActor(this.monsters[0], (byte) 14, (byte) 0, 110 << 1, 104 << 1, (byte) 0, true, true);
                // calculateDamage does not subtract hp while stageId is 126, so hits routed
                // through it leave these 20000 points as they are.
                this.monsters[0].maxHp = 20000;
                this.monsters[0].hp = 20000;
                monsterSlot = 1;
                // The pool was rebuilt just above and is all inactive, so this kind-38 effect
                // takes slot 0.
                for (int k = 0; k < this.effects.length; ++k) {
                    if (!this.effects[k].isActive()) {
                        this.effects[k].setKind((byte) 38);
                        this.effects[k].setAction((byte) 0);
                        this.effects[k].frame = 0;
                        this.effects[k].frameTimer = 0;
                        this.effects[k].posX = 200;
                        this.effects[k].posY = 208;
                        this.effects[k].setFlipped(false);
                        this.effects[k].resetBounds();
                        this.effects[k].setActive(true);
                        break;
                    }
                }
                // Unlike the boss stages, this stage shows its event with no unlocked check.
                this.engine.stageEvent.prepare(stageId);
                this.engine.stageEvent.show(true, 0);
                engine.playMidi("/sprite/ani_r_f.sprite");
                break;
            }
            case 127: {
                this.player = new Actor();
                initActor(this.player, (byte) 0, (byte) 0, 40, 278, (byte) 0, false, true);
                // townNpcs exists only after stage 127 has been loaded. hasMenuIcon and
                // findNearbyMenuIcon dereference it without a null check.
                this.townNpcs = new Actor[5];
                for (int k = 0; k < this.townNpcs.length; ++k) {
                    this.townNpcs[k] = new Actor();
                }

                // The order sets the index findNearbyMenuIcon returns: 0 at x 799, 1 at 337, 2 at
                // 482 facing flipped, 3 at 603 and 4 at 730, all on y 270.
                initActor(this.townNpcs[0], (byte) 31, (byte) 0, 799, 270, (byte) 0, false, true);
                initActor(this.townNpcs[1], (byte) 32, (byte) 0, 337, 270, (byte) 0, false, true);
                initActor(this.townNpcs[2], (byte) 33, (byte) 0, 482, 270, (byte) 0, true, true);
                initActor(this.townNpcs[3], (byte) 34, (byte) 0, 603, 270, (byte) 0, false, true);
                initActor(this.townNpcs[4], (byte) 35, (byte) 0, 730, 270, (byte) 0, false, true);
                // Forty kind-42 sprites spaced 30 px apart, from x 0 to 1170 on y 300. Each starts
                // at the frame Random.nextInt(5) returns.
                this.gridSprites = new Actor[1][40];
                for (int k = 0; k < this.gridSprites[0].length; ++k) {
                    this.gridSprites[0][k] = new Actor();
                    initActor(this.gridSprites[0][k], (byte) 42, (byte) 0, k * 30, 300, (byte) 0, false, true);
                    this.gridSprites[0][k].frame = Random.nextInt(5);
                }
                // The town prepares its event without calling show.
                this.engine.stageEvent.prepare(stageId);
                engine.playMidi("/sprite/ani_r_t.sprite");
                break;
            }
        }
        // place the player, items, monsters, doors and pickups from the map tiles
        for (int k = 0; k < currentMap.rows(); ++k) {
            for (int l = 0; l < currentMap.columns(); ++l) {
                switch (currentMap.tileAt(l, k)) {
                    case 1: {
                        this.player.posX = (l << 4) + 8;
                        this.player.posY = k << 4;
                        // Drops the actor one pixel per step, at most 16, until isOnGround reports
                        // ground, so it moves down by no more than one tile. If the map holds
                        // several tile 1 entries, the last in scan order wins.
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.player.isOnGround()) {
                                ++this.player.posY;
                            }
                        }
                        break;
                    }
                    // Tiles 3 to 18 add item ids 0 to 15, and tiles 19 to 26 add ids 17 to 24,
                    // each at the tile centre. Id 16 has no tile, and tile 27 places nothing.
                    case 3: {
                        this.engine.bag.addSlot((byte) 0, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 4: {
                        this.engine.bag.addSlot((byte) 1, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 5: {
                        this.engine.bag.addSlot((byte) 2, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 6: {
                        this.engine.bag.addSlot((byte) 3, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 7: {
                        this.engine.bag.addSlot((byte) 4, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 8: {
                        this.engine.bag.addSlot((byte) 5, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 9: {
                        this.engine.bag.addSlot((byte) 6, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 10: {
                        this.engine.bag.addSlot((byte) 7, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 11: {
                        this.engine.bag.addSlot((byte) 8, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 12: {
                        this.engine.bag.addSlot((byte) 9, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 13: {
                        this.engine.bag.addSlot((byte) 10, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 14: {
                        this.engine.bag.addSlot((byte) 11, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 15: {
                        this.engine.bag.addSlot((byte) 12, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 16: {
                        this.engine.bag.addSlot((byte) 13, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 17: {
                        this.engine.bag.addSlot((byte) 14, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 18: {
                        this.engine.bag.addSlot((byte) 15, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 19: {
                        this.engine.bag.addSlot((byte) 17, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 20: {
                        this.engine.bag.addSlot((byte) 18, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 21: {
                        this.engine.bag.addSlot((byte) 19, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 22: {
                        this.engine.bag.addSlot((byte) 20, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 23: {
                        this.engine.bag.addSlot((byte) 21, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 24: {
                        this.engine.bag.addSlot((byte) 22, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 25: {
                        this.engine.bag.addSlot((byte) 23, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 26: {
                        this.engine.bag.addSlot((byte) 24, (l << 4) + 8, (k << 4) + 8);
                        break;
                    }
                    case 28: {
                        // Item 25 appears only when the dialog is complete. The slot is still not
                        // counted anywhere, because items live in engine.bag and not in the arrays
                        // above.
                        if (this.engine.quest.isSubmittable()) {
                            this.engine.bag.addSlot((byte) 25, (l << 4) + 8, (k << 4) + 8);
                        }
                        break;
                    }
                    case 29: {
                        // Monsters start flipped and are dropped onto the ground like the player.
                        // Each monster tile consumes the next monsterSlot, so tile order decides
                        // monster index order, row by row and left to right.
                        initActor(this.monsters[monsterSlot], (byte) 11, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    // Tile codes do not map to kinds in order; each case names its own kind. A new
                    // monster tile therefore needs both a case here and a count in the first scan.
                    case 30: {
                        initActor(this.monsters[monsterSlot], (byte) 12, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 31: {
                        initActor(this.monsters[monsterSlot], (byte) 13, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 32: {
                        initActor(this.monsters[monsterSlot], (byte) 15, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 33: {
                        initActor(this.monsters[monsterSlot], (byte) 16, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 34: {
                        initActor(this.monsters[monsterSlot], (byte) 17, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 35: {
                        initActor(this.monsters[monsterSlot], (byte) 18, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 36: {
                        initActor(this.monsters[monsterSlot], (byte) 57, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 37: {
                        initActor(this.monsters[monsterSlot], (byte) 58, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 38: {
                        initActor(this.monsters[monsterSlot], (byte) 20, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 39: {
                        initActor(this.monsters[monsterSlot], (byte) 61, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 40: {
                        initActor(this.monsters[monsterSlot], (byte) 62, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 41: {
                        initActor(this.monsters[monsterSlot], (byte) 19, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 42: {
                        initActor(this.monsters[monsterSlot], (byte) 59, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 43: {
                        initActor(this.monsters[monsterSlot], (byte) 60, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 44: {
                        initActor(this.monsters[monsterSlot], (byte) 21, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 45: {
                        initActor(this.monsters[monsterSlot], (byte) 63, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 46: {
                        initActor(this.monsters[monsterSlot], (byte) 64, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 47: {
                        initActor(this.monsters[monsterSlot], (byte) 23, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 48: {
                        initActor(this.monsters[monsterSlot], (byte) 67, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 49: {
                        initActor(this.monsters[monsterSlot], (byte) 68, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 50: {
                        initActor(this.monsters[monsterSlot], (byte) 22, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 51: {
                        initActor(this.monsters[monsterSlot], (byte) 65, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 52: {
                        initActor(this.monsters[monsterSlot], (byte) 66, (byte) 0, (l << 4) + 8, k << 4, (byte) 0, true, true);
                        for (int i1 = 0; i1 < 16; ++i1) {
                            if (!this.monsters[monsterSlot].isOnGround()) {
                                ++this.monsters[monsterSlot].posY;
                            }
                        }
                        ++monsterSlot;
                        break;
                    }
                    case 53: {
                        // Doors and pickups are anchored at the tile's top-left corner, not its
                        // center. Tile 53 gives kind 54 unflipped, and tile 56 gives kind 53
                        // flipped. Both count against doorCount.
                        initActor(this.doors[doorSlot], (byte) 54, (byte) 0, l << 4, k << 4, (byte) 0, false, true);
                        ++doorSlot;
                        break;
                    }
                    // Pickup kinds: tile 54 gives 55, tile 57 gives 51, tile 58 gives 52, and tile
                    // 59 gives 69 flipped. Each takes the next pickup slot.
                    case 54: {
                        initActor(this.pickups[pickupSlot], (byte) 55, (byte) 0, l << 4, k << 4, (byte) 0, false, true);
                        ++pickupSlot;
                        break;
                    }
                    case 56: {
                        initActor(this.doors[doorSlot], (byte) 53, (byte) 0, l << 4, k << 4, (byte) 0, true, true);
                        ++doorSlot;
                        break;
                    }
                    case 57: {
                        initActor(this.pickups[pickupSlot], (byte) 51, (byte) 0, l << 4, k << 4, (byte) 0, false, true);
                        ++pickupSlot;
                        break;
                    }
                    case 58: {
                        initActor(this.pickups[pickupSlot], (byte) 52, (byte) 0, l << 4, k << 4, (byte) 0, false, true);
                        ++pickupSlot;
                        break;
                    }
                    case 59: {
                        initActor(this.pickups[pickupSlot], (byte) 69, (byte) 0, l << 4, k << 4, (byte) 0, true, true);
                        ++pickupSlot;
                        break;
                    }
                }
            }
        }

        // Once unlocked[0] is set, the town spawn ignores tile 1 and uses mid-map plus 40 at row
        // 17. For a 1600-pixel map that is x 840, y 272, followed by the same 16-pixel drop.
        if (stageId == 127 && this.unlocked[0]) {
            this.player.posX = currentMap.pixelWidth() / 2 + 40;
            this.player.posY = 17 << 4;
            for (int k = 0; k < 16; ++k) {
                if (!this.player.isOnGround()) {
                    ++this.player.posY;
                }
            }
        }

        Actor focus = this.player;
        // The camera snap centers the player horizontally in the screenWidth-wide view. Vertically
        // the camera top is 48 px higher than centering would need, so the player sits 48 px below
        // the middle. The max clamp runs after the min clamp, so when the allowed range is
        // narrower than the view, maxX − screenWidth wins. For example, with a hypothetical
        // screenWidth of 240 and posX 56, 56 − 120 = −64, which is raised to minX.
        targetCamX = focus.posX - GameScreen.screenWidth / 2;
        if (targetCamX < focus.minX) {
            targetCamX = focus.minX;
        }
        if (targetCamX > focus.maxX - GameScreen.screenWidth) {
            targetCamX = focus.maxX - GameScreen.screenWidth;
        }
        targetCamY = focus.posY - GameScreen.screenHeight / 2 - 48;
        if (targetCamY < focus.minY) {
            targetCamY = focus.minY;
        }
        if (targetCamY > focus.maxY - GameScreen.screenHeight) {
            targetCamY = focus.maxY - GameScreen.screenHeight;
        }

        // When the map view already sits above 0 and the clamped target is also negative, the
        // target falls back to camY.
        if (currentMap.viewY() < 0 && targetCamY < 0) {
            targetCamY = camY;
        }
        // Follow mode is selected before the snap, so the next updateCamera continues from this
        // framing.
        setCameraMode((byte) 1);

        // Assigned outright instead of stepped, so the stage opens already framed.
        camX = targetCamX;
        camY = targetCamY;
        currentMap.setView(camX, camY);

        // Record 1 is laid out by saveBaseState, and saveBaseGame writes the same layout. Every
        // read below must keep the same order and width. The sequence is: 5 bytes; gold int; slot
        // count and bytes; 26 item ints; 5 effect ints; full count and bytes; 8 ranks; 8 points; 8
        // booleans; skill point int; 6 + 5 + 6 count bytes; then 11 stat ints.
        saveStore = openStore("ugame_project7_base");
        // A brand-new store holds only openStore's one-byte placeholder. Reading then stops with
        // an exception after equippedIdA, and every later field keeps its value from the stage
        // switch. A full record comes from saveBaseGame.
        if (saveStore != null) {
            try {
                byte[] array = saveStore.getRecord(1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
                this.engine.equippedIdA = dataInputStream.readByte();
                this.engine.equippedIdB = dataInputStream.readByte();
                this.engine.selectedId = dataInputStream.readByte();
                this.engine.equippedIdC = dataInputStream.readByte();
                this.engine.wornTitle = dataInputStream.readByte();
                this.gold = dataInputStream.readInt();
                // A count of 0 or less gives an empty array, so slotItemIds is non-null once this
                // field has been read.
                int slotCount = dataInputStream.readInt();
                if (slotCount > 0) {
                    this.engine.slotItemIds = new byte[slotCount];
                    for (int k = 0; k < this.engine.slotItemIds.length; ++k) {
                        this.engine.slotItemIds[k] = dataInputStream.readByte();
                    }
                } else {
                    this.engine.slotItemIds = new byte[0];
                }
                // Counts for items 0 to 25 come first, then timers 6 to 10, the full list, and the
                // stacks, durations and flags for items 17 to 24.
                for (int k = 0; k < 26; ++k) {
                    this.engine.bag.setCount(k, dataInputStream.readInt());
                }
                for (int k = 0; k < 5; ++k) {
                    this.engine.bag.setTimer((byte) (k + 6), dataInputStream.readInt());
                }
                int fullCount = dataInputStream.readInt();
                if (fullCount > 0) {
                    this.engine.fullItemIds = new byte[fullCount];
                    for (int k = 0; k < this.engine.fullItemIds.length; ++k) {
                        this.engine.fullItemIds[k] = dataInputStream.readByte();
                    }
                } else {
                    this.engine.fullItemIds = new byte[0];
                }
                for (int k = 0; k < 8; ++k) {
                    this.engine.bag.setStack((byte) (k + 17), dataInputStream.readInt());
                }
                for (int k = 0; k < 8; ++k) {
                    this.engine.bag.setDuration((byte) (k + 17), dataInputStream.readInt());
                }
                for (int k = 0; k < 8; ++k) {
                    this.engine.bag.applyBuff((byte) (k + 17), dataInputStream.readBoolean());
                }
                this.skillPoints = dataInputStream.readInt();
                // Three skill groups of 6, 5 and 6 levels, each stored in index 0 of its skill
                // entry.
                for (int k = 0; k < 3; ++k) {
                    switch (k) {
                        case 0: {
                            for (int i2 = 0; i2 < 6; ++i2) {
                                this.engine.skillLevels[0][i2][0] = dataInputStream.readByte();
                            }
                            break;
                        }
                        case 1: {
                            for (int i2 = 0; i2 < 5; ++i2) {
                                this.engine.skillLevels[1][i2][0] = dataInputStream.readByte();
                            }
                            break;
                        }
                        default: {
                            for (int i2 = 0; i2 < 6; ++i2) {
                                this.engine.skillLevels[2][i2][0] = dataInputStream.readByte();
                            }
                            break;
                        }
                    }
                }

                // setLevel does nothing while GameCanvas2.verifyHash16(), and the stream still
                // advances, so later fields stay aligned.
                setLevel(dataInputStream.readInt());
                this.experience = dataInputStream.readInt();
                // This reads hp, maxHp, mp, maxMp in the order saveBaseState writes them. setHp
                // and setMp store raw values without clamping, so the order of current before
                // max does not matter.
                setHp(dataInputStream.readInt());
                this.player.maxHp = dataInputStream.readInt();
                setMp(dataInputStream.readInt());
                this.player.maxMp = dataInputStream.readInt();
                this.player.power = dataInputStream.readInt();
                this.player.defense = dataInputStream.readInt();
                this.player.critRate = dataInputStream.readInt();
                this.player.accuracy = dataInputStream.readInt();
                this.player.evasion = dataInputStream.readInt();
            } catch (Exception ex) {
            }
            // The close runs even after a failed read. A failed read leaves the fields read so far
            // set and the rest unchanged.
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // The store is closed above and the reference dropped. The next save reopens it by name.
        saveStore = null;
        // Replays any level-ups the restored experience already earns, and restarts the gold
        // animation without changing gold. Example: level 2 with 250 experience gives 250 ≥ 200,
        // surplus 50, and level 3 with 50 experience.
        addExperience(0);
        addGold(0);
    }

    // WORLD TO SCREEN COORDINATES

    public static int worldToScreenX(int worldX) {
        // Subtracts the view origin. With viewX 320, an actor at world x 400 draws at screen x 80.
        return worldX - currentMap.viewX();
    }

    public static int worldToScreenY(int worldY) {
        return worldY - currentMap.viewY();
    }

    private void vibrate(int n) {
        // Vibrates for a fixed 200 ms, and only while the vibration setting is on.
        if (this.engine.vibrationOn) {
            Display.getDisplay(_Project.instance).vibrate(200);
        }
    }
    // SCREEN SHAKE EFFECT

    public final void startShake(byte type, int amount, int steps, boolean loop) {
        // Ignored while a shake runs, so a new request cannot restart or strengthen the current
        // one.
        if (!shaking) {
            this.shakeType = type;
            this.shakeAmount = amount;
            // Each requested step is an out-and-back pair. For example, steps = 3 gives 6 steps: 3
            // displacements and 3 returns.
            this.shakeSteps = steps << 1;
            this.shakeStep = 0;
            this.shakeLoop = loop;
            shaking = true;
        }
    }

    /**
     * Advances one step per call. Even steps push the view by shakeAmount in the shakeType
     * direction, and odd steps pull it back. steps must be positive for the shake to end, because
     * with 0 the step counter never equals shakeSteps − 1.
     */
    public final void updateShake() {
        if (shaking) {
            if (this.shakeStep < this.shakeSteps) {
                if (this.shakeStep % 2 == 0) {
                    switch (this.shakeType) {
                        case 0: {
                            panY -= this.shakeAmount;
                            break;
                        }
                        case 1: {
                            panY += this.shakeAmount;
                            break;
                        }
                        case 2: {
                            panX -= this.shakeAmount;
                            break;
                        }
                        case 3: {
                            panX += this.shakeAmount;
                            break;
                        }
                    }
                    currentMap.scrollBy(-panX, -panY);
                } else {
                    currentMap.scrollBy(panX, panY);
                    panY = (panX = 0);
                }
            }
            // shakeSteps is even, so the last step is a return and the view is at rest before a
            // restart or stop. Example: amount 8 with steps 2 gives shakeSteps 4. Each restart
            // passes 4/2 = 2 steps, which are doubled back to 4, while the amount goes 8, 4, 2, 1,
            // and the run at 1 ends the shake.
            if (this.shakeStep == this.shakeSteps - 1) {
                // each repeat shakes half as hard for half as long
                if (this.shakeAmount > 1 && this.shakeSteps > 1 && this.shakeLoop) {
                    shaking = false;
                    this.startShake(this.shakeType, this.shakeAmount / 2, this.shakeSteps / 2, this.shakeLoop);
                    return;
                }
                panY = (panX = 0);
                this.shakeAmount = 0;
                shaking = false;
            } else {
                ++this.shakeStep;
            }
        }
    }
    // CAMERA SYSTEM

    public static void setCameraMode(byte newMode) {
        cameraMode = newMode;
    }

    public static void resetCameraSpeed() {
        camSpeedY = (camSpeedX = 16);
    }

    public static void setCameraTarget(int x, int y) {
        // Switches to mode 0 without clamping, unlike focusOn, so updateCamera steps to the point
        // exactly as given.
        targetCamX = x;
        targetCamY = y;
        cameraMode = 0;
    }

    public static void focusOn(Actor target) {
        // Uses the same framing and clamps as the snap in loadStage, but only sets the target and
        // mode 0. updateCamera then moves toward it by at most camSpeedX and camSpeedY pixels per
        // call.
        targetCamX = target.posX - GameScreen.screenWidth / 2;
        if (targetCamX < target.minX) {
            targetCamX = target.minX;
        }
        if (targetCamX > target.maxX - GameScreen.screenWidth) {
            targetCamX = target.maxX - GameScreen.screenWidth;
        }
        targetCamY = target.posY - GameScreen.screenHeight / 2 - 48;
        if (targetCamY < target.minY) {
            targetCamY = target.minY;
        }
        if (targetCamY > target.maxY - GameScreen.screenHeight) {
            targetCamY = target.maxY - GameScreen.screenHeight;
        }

        if (currentMap.viewY() < 0 && targetCamY < 0) {
            targetCamY = camY;
        }
        cameraMode = 0;
    }

    public final void updateCamera() {
        switch (cameraMode) {
            case 0: {
                // Moves one pixel at a time and never overshoots. Example: camX 100, target 130
                // and speed 16 give 116 after one call and 130 after the next.
                int startX = camX;
                int startY = camY;
                if (camX != targetCamX) {
                    if (camX < targetCamX) {
                        for (int i = 0; i < camSpeedX; ++i) {
                            if (camX + 1 <= targetCamX) {
                                ++camX;
                            }
                        }
                    } else {
                        for (int j = 0; j < camSpeedX; ++j) {
                            if (camX - 1 >= targetCamX) {
                                --camX;
                            }
                        }
                    }
                }
                if (camY != targetCamY) {
                    if (camY < targetCamY) {
                        for (int k = 0; k < camSpeedY; ++k) {
                            if (camY + 1 <= targetCamY) {
                                ++camY;
                            }
                        }
                    } else {
                        for (int l = 0; l < camSpeedY; ++l) {
                            if (camY - 1 >= targetCamY) {
                                --camY;
                            }
                        }
                    }
                }
                // Scrolls by only this call's change, which keeps the map view in step with camX
                // and camY.
                currentMap.scrollBy(camX - startX, camY - startY);
                break;
            }
            case 1: {
                // Player-follow mode. Horizontally the camera steps toward the centered position,
                // pixel by pixel, up to camSpeedX per frame, and snaps when within 1 px. Near the
                // left bound it moves toward minX. Past the right bound it moves by camStepLimit
                // toward maxX − screenWidth.
                int startX = camX;
                int startY = camY;
                // Example with screenWidth 240 and the player at x 500: the wanted position is
                // 380. From camX 370, nine steps reach 379, where the 1-pixel window snaps it to
                // 380 within the same call.
                if (this.player.posX - GameScreen.screenWidth / 2 >= this.player.minX && this.player.posX - GameScreen.screenWidth / 2 <= this.player.maxX - GameScreen.screenWidth) {
                    for (int i1 = 0; i1 < camSpeedX; ++i1) {
                        if (camX + 1 >= this.player.posX - GameScreen.screenWidth / 2 && camX - 1 <= this.player.posX - GameScreen.screenWidth / 2) {
                            camX = this.player.posX - GameScreen.screenWidth / 2;
                        } else {
                            if (camX + 1 < this.player.posX - GameScreen.screenWidth / 2) {
                                ++camX;
                            }
                            if (camX - 1 > this.player.posX - GameScreen.screenWidth / 2) {
                                --camX;
                            }
                        }
                    }
                } else {
                    // From either side the camera moves one pixel per iteration toward minX and
                    // stops there. Example: minX 0 and camX 20 give 4 after one call of 16
                    // iterations.
                    if (this.player.posX - GameScreen.screenWidth / 2 < this.player.minX) {
                        for (int i1 = 0; i1 < camSpeedX; ++i1) {
                            if (camX < this.player.minX) {
                                if (camX + 1 < this.player.minX) {
                                    ++camX;
                                } else {
                                    camX = this.player.minX;
                                }
                            } else {
                                if (camX > this.player.minX) {
                                    if (camX - 1 > this.player.posX - GameScreen.screenWidth / 2) {
                                        --camX;
                                        if (camX < this.player.minX) {
                                            camX = this.player.minX;
                                        }
                                    }
                                    if (camX - 1 <= this.player.minX || camX + 1 >= this.player.minX) {
                                        continue;
                                    }
                                }
                                camX = this.player.minX;
                            }
                        }
                    }
                    // Past the right bound, a camera beyond maxX − screenWidth moves back by
                    // camStepLimit per call until it lands there. A camera below it reaches maxX −
                    // screenWidth in the same call whenever camX + camStepLimit is less than maxX.
                    if (this.player.posX - GameScreen.screenWidth / 2 > this.player.maxX - GameScreen.screenWidth) {
                        if (camX > this.player.maxX - GameScreen.screenWidth) {
                            if (camX - camStepLimit > this.player.maxX - GameScreen.screenWidth) {
                                camX -= camStepLimit;
                            } else {
                                camX = this.player.maxX - GameScreen.screenWidth;
                            }
                        } else if (camX < this.player.maxX - GameScreen.screenWidth) {
                            if (camX + camStepLimit < this.player.posX - GameScreen.screenWidth / 2) {
                                camX += camStepLimit;
                                if (camX > this.player.maxX) {
                                    camX = this.player.maxX - GameScreen.screenWidth;
                                }
                            }
                            if (camX + camStepLimit < this.player.maxX) {
                                camX = this.player.maxX - GameScreen.screenWidth;
                            }
                        } else {
                            camX = this.player.maxX - GameScreen.screenWidth;
                        }
                    }
                }
                // Vertical framing is not eased. Inside the bounds, camY jumps straight to the
                // framed value on each call.
                if (this.player.posY - GameScreen.screenHeight / 2 - 48 >= this.player.minY && this.player.posY - GameScreen.screenHeight / 2 - 48 <= this.player.maxY - GameScreen.screenHeight) {
                    camY = this.player.posY - GameScreen.screenHeight / 2 - 48;
                } else {
                    // Above the top of a map taller than the screen, camY pins to minY. Example of
                    // the other branch: screenHeight 320 and a 15-row map (240 px) give camY −(320
                    // − 240)/2 = −40.
                    if (this.player.posY - GameScreen.screenHeight / 2 - 48 < this.player.minY && currentMap.rows() << 4 > GameScreen.screenHeight) {
                        camY = this.player.minY;
                    } else {
                        // map shorter than the screen: center it vertically
                        camY = -(GameScreen.screenHeight - (currentMap.rows() << 4)) / 2;
                    }
                    // Below the bottom of a map taller than the screen, camY pins to maxY −
                    // screenHeight, raised to 0 if that is negative. This replaces the value set
                    // just above.
                    if (this.player.posY - GameScreen.screenHeight / 2 - 48 > this.player.maxY - GameScreen.screenHeight && currentMap.rows() << 4 > GameScreen.screenHeight) {
                        camY = this.player.maxY - GameScreen.screenHeight;
                        if (camY < 0) {
                            camY = 0;
                        }
                    }
                }
                currentMap.scrollBy(camX - startX, camY - startY);
                break;
            }
        }
    }

    public static boolean isInTown() {
        // Reads the inTown flag of the map that loadStage created.
        return currentMap.inTown;
    }
    // MAP AND PLAYER UTILITIES
    // PLAYER STATS AND COMBAT SYSTEM

    public final boolean isPlayerOnExit() {
        // Never true while GameCanvas2.verifyHash0() or in stage 126. Exit tiles are code 2, checked
        // at the tile under the player's position.
        if (GameCanvas2.verifyHash0()) {
            return false;
        }
        // Column and row come from integer division by the tile size. Java division truncates
        // toward zero, so with 16-pixel tiles an x from −15 to −1 still gives column 0 and passes
        // the ≥ 0 test.
        if (stageId != 126 && this.player.posX / currentMap.tileWidth() >= 0 && this.player.posY / currentMap.tileHeight() >= 0) {
            switch (currentMap.tileAt(this.player.posX / currentMap.tileWidth(), this.player.posY / currentMap.tileHeight())) {
                case 2: {
                    return true;
                }
            }
        }
        return false;
    }

    public final int getLevel() {
        return this.player.level;
    }

    public final void setLevel(int level) {
        // Writes are dropped while GameCanvas2.verifyHash16(). That includes the level read from the
        // save in loadStage.
        if (GameCanvas2.verifyHash16()) {
            return;
        }
        this.player.level = level;
    }

    public final int getMaxHp() {
        // Reports 0 while GameCanvas2.verifyHash16() is true, whatever maxHp holds.
        if (GameCanvas2.verifyHash16()) {
            return 0;
        }
        return this.player.maxHp;
    }

    public final void setHp(int hp) {
        this.player.hp = hp;
    }

    public final int getHp() {
        // Reports 0 while GameCanvas2.verifyHash0() is true. setHp still writes the field through.
        if (GameCanvas2.verifyHash0()) {
            return 0;
        }
        return this.player.hp;
    }

    public final int computeHpBonus() {
        // Skill 15 gives 60 per level, item 24 adds rank·3 percent of maxHp while its buff is
        // active, and titles 0, 10 and 11 add flat amounts when unlocked and worn. Example: maxHp
        // 500, skill 15 at level 1 and item 24 at rank 2 give 60 + 500·6/100 = 90.
        int bonus = 0;
        bonus += this.getCritBase(0);
        if (this.engine.bag.isBuffActive((byte) 24)) {
            bonus += this.player.maxHp * (this.engine.bag.getStack((byte) 24) * 3) / 100;
        }
        if (this.engine.titleSet.isUnlocked(0) && CursorGrid.isWorn(0)) {
            bonus += 30;
        }
        if (this.engine.titleSet.isUnlocked(10) && CursorGrid.isWorn(10)) {
            bonus += 1000;
        }
        if (this.engine.titleSet.isUnlocked(11) && CursorGrid.isWorn(11)) {
            bonus += 5000;
        }
        return bonus;
    }

    public final void healHp(int amount) {
        // Caps at maxHp plus the bonus. A negative amount is applied without any lower bound.
        if (this.player.hp + amount <= this.player.maxHp + this.computeHpBonus()) {
            this.player.hp += amount;
        } else {
            this.player.hp = this.player.maxHp + this.computeHpBonus();
        }
    }

    public final void addMaxHp(int amount) {
        // Current hp moves by the same amount, so a level-up gain also heals that much. A negative
        // amount lowers both.
        this.player.maxHp += amount;
        this.player.hp += amount;
    }

    public final int getMp() {
        return this.player.mp;
    }

    public final int computeMpBonus() {
        // Bonus on top of maxMp, used as the cap in addMp and levelUp. Item 23 adds rank·2
        // percent; for example, maxMp 200 at rank 3 adds 200·6/100 = 12.
        int bonus = 0;
        bonus += this.getAccuracyBonusBase(0);
        if (this.engine.bag.isBuffActive((byte) 23)) {
            bonus += this.player.maxMp * (this.engine.bag.getStack((byte) 23) << 1) / 100;
        }
        if (this.engine.titleSet.isUnlocked(0) && CursorGrid.isWorn(0)) {
            bonus += 20;
        }
        if (this.engine.titleSet.isUnlocked(10) && CursorGrid.isWorn(10)) {
            bonus += 600;
        }
        if (this.engine.titleSet.isUnlocked(11) && CursorGrid.isWorn(11)) {
            bonus += 3000;
        }
        return bonus;
    }

    public final void setMp(int mp) {
        this.player.mp = mp;
    }

    public final int getMaxMp() {
        return this.player.maxMp;
    }

    public final void addMp(int amount) {
        // Same capping rule as healHp, against maxMp plus computeMpBonus().
        if (this.player.mp + amount <= this.player.maxMp + this.computeMpBonus()) {
            this.player.mp += amount;
        } else {
            this.player.mp = this.player.maxMp + this.computeMpBonus();
        }
    }

    private void reduceMp(int amount) {
        // Has no floor. In this class it runs only after canAfford has accepted the same amount.
        this.player.mp -= amount;
    }

    public final void addMaxMp(int amount) {
        this.player.maxMp += amount;
        this.player.mp += amount;
    }

    /**
     * Adds points to an item's meter. Reaching getItemCap raises the item's stack by one, zeroes
     * the meter and recurses with the remainder. Example: stack 1 (cap 300), meter 250 and 120
     * added give remainder 70, stack 2, and a meter of 70 against the new cap of 400.
     */
    public final void addItemCount(byte itemId, int points) {
        if (GameCanvas2.verifyHash0()) {
            return;
        }
        if (this.getItemStock(itemId) + points >= this.getItemCap(itemId)) {
            // rank up and carry the remainder over
            int remainder = points - (this.getItemCap(itemId) - this.getItemStock(itemId));
            this.engine.bag.setDurationChecked(itemId, 0);
            for (int i = 0; i < 1; ++i) {
                this.engine.bag.addStack(itemId);
            }
            this.addItemCount(itemId, remainder);
            return;
        }
        this.engine.bag.addDuration(itemId, points);
    }

    public final int getItemCap(byte itemId) {
        // 200 plus 100 per stack, so stack 0 needs 200 and stack 3 needs 500.
        return 200 + this.getItemOwned(itemId) * 100;
    }

    public final int getItemOwned(byte itemId) {
        return this.engine.bag.getStack(itemId);
    }

    public final int getItemStock(byte itemId) {
        return this.engine.bag.getDuration(itemId);
    }

    public final void addExperience(int amount) {
        // Level L needs L·100 experience, and the surplus carries on recursively. Example: level 3
        // with experience 250 gaining 180 gives 430 ≥ 300, surplus 130, level 4, and 130 stays
        // below 400.
        if (this.experience + amount >= this.player.level * 100) {
            int surplus = amount - (this.player.level * 100 - this.experience);
            this.experience = 0;
            this.levelUp();
            this.addExperience(surplus);
        } else {
            this.experience += amount;
        }
    }

    public final int getSkillPoints() {
        return this.skillPoints;
    }

    public final void addSkillPoint() {
        ++this.skillPoints;
    }

    public final void spendSkillPoint() {
        --this.skillPoints;
    }

    public final void levelUp() {
        // Growth comes from balanceTable row 0: power from column 9, defense from column 11 on
        // even levels, and max hp and mp from columns 5 and 7. Crit, accuracy and evasion grow by
        // columns 13, 16 and 19 every column-14, column-17 and column-20 levels. Those three
        // intervals are used with %, so they must not be 0.
        ++this.player.level;
        this.addPower(balanceTable[0][9]);
        if (this.player.level % 2 == 0) {
            this.player.defense += balanceTable[0][11];
        }
        this.addMaxHp(balanceTable[0][5]);
        this.addMaxMp(balanceTable[0][7]);
        // Refills hp and mp to their caps, bonuses included, after the maxima have grown.
        this.setHp(this.player.maxHp + this.computeHpBonus());
        this.setMp(this.player.maxMp + this.computeMpBonus());
        if (this.player.level % balanceTable[0][14] == 0) {
            this.addCritRate(balanceTable[0][13]);
        }
        if (this.player.level % balanceTable[0][17] == 0) {
            this.player.accuracy += balanceTable[0][16];
        }
        if (this.player.level % balanceTable[0][20] == 0) {
            this.player.evasion += balanceTable[0][19];
        }
        this.leveledUp = true;
        this.addSkillPoint();
        // changeScreen already shows notice 6 while mode is 32, so it is skipped here for currentScreen
        // 32.
        if (currentScreen != 32) {
            this.engine.titleSet.checkTitle((byte) 6);
        }
    }

    public final void loseExpPercent() {
        // Keeps 70 percent of both gold and experience, rounding down, so 333 gold becomes 233.
        this.gold = this.gold * 70 / 100;
        this.experience = this.experience * 70 / 100;
    }

    public final int getExp() {
        return this.experience;
    }

    public final int computeTotalExp() {
        int total = 0;
        // Sum of i·100 for i from 0 to level − 1. Level 4 gives 0 + 100 + 200 + 300 = 600.
        for (int i = 0; i < this.player.level; ++i) {
            total += i * 100;
        }
        return total;
    }

    public final int getGold() {
        return this.gold;
    }

    public final void addGold(int amount) {
        // Restarts the gold animation even for an amount of 0, which is how loadStage restarts it
        // after restoring gold.
        this.gold += amount;
        this.goldAnimating = true;
        this.goldAnimTimer = 0;
        if (currentScreen != GameCanvas2.ST_BUYPROPER) {
            this.engine.titleSet.checkTitle((byte) 7);
        }
    }

    public final void spendGold(int amount) {
        // Has no floor, so callers must compare with getGold first.
        this.gold -= amount;
    }

    public final void addPower(int amount) {
        this.player.power += amount;
    }

    public final int getPower() {
        return this.player.power;
    }

    public final int computeDamage() {
        // Returns the bonus that calculateDamage adds to player.power. Skill levels 9 and 15,
        // timer 6, items 19 and 21 and titles 3, 10 and 11 contribute, and the item 19 and 21
        // parts grow by half while title 8 is unlocked and worn. Example for item 21 alone: power
        // 100 at rank 4 gives 12, plus 6 from title 8.
        if (GameCanvas2.verifyHash0()) {
            return 0;
        }
        int bonus = 0;
        bonus += this.getRangeBonus(0);
        bonus += this.getDefenseBonus(0);
        if (this.engine.bag.hasTimer((byte) 6)) {
            bonus += this.player.power;
        }
        if (this.engine.bag.isBuffActive((byte) 19)) {
            bonus += this.engine.bag.getStack((byte) 19) * 6;
            if (this.engine.titleSet.isUnlocked(8) && CursorGrid.isWorn(8)) {
                bonus += this.engine.bag.getStack((byte) 19) * 6 * 50 / 100;
            }
        }
        if (this.engine.bag.isBuffActive((byte) 21)) {
            bonus += this.player.power * (this.engine.bag.getStack((byte) 21) * 3) / 100;
            if (this.engine.titleSet.isUnlocked(8) && CursorGrid.isWorn(8)) {
                bonus += this.player.power * (this.engine.bag.getStack((byte) 21) * 3) / 100 * 50 / 100;
            }
        }
        if (this.engine.titleSet.isUnlocked(3) && CursorGrid.isWorn(3)) {
            bonus += this.player.power / 2;
        }
        if (this.engine.titleSet.isUnlocked(10) && CursorGrid.isWorn(10)) {
            bonus += 100;
        }
        if (this.engine.titleSet.isUnlocked(11) && CursorGrid.isWorn(11)) {
            bonus += 500;
        }
        return bonus;
    }

    public final int getSpeed() {
        // Returns defense. calculateDamage adds computeSpeed to it when the player defends.
        return this.player.defense;
    }

    public final int computeSpeed() {
        // Effect 7 adds a flat 20. Items 20 and 21 add percentages of defense. Here the extra half
        // depends on titleSet.isUnlocked(8) alone, without CursorGrid.isWorn(8).
        int bonus = 0;
        bonus += this.getSpeedBonus(0);
        if (this.engine.bag.hasTimer((byte) 7)) {
            bonus += 20;
        }
        if (this.engine.bag.isBuffActive((byte) 20)) {
            // Example: defense 40 with item 20 at rank 3 gives 40·6/100 = 2, plus 2·50/100 = 1
            // while title 8 is unlocked.
            bonus += this.player.defense * (this.engine.bag.getStack((byte) 20) << 1) / 100;
            if (this.engine.titleSet.isUnlocked(8)) {
                bonus += this.player.defense * (this.engine.bag.getStack((byte) 20) << 1) / 100 * 50 / 100;
            }
        }
        if (this.engine.bag.isBuffActive((byte) 21)) {
            bonus += this.player.defense * this.engine.bag.getStack((byte) 21) / 100;
            if (this.engine.titleSet.isUnlocked(8)) {
                bonus += this.player.defense * this.engine.bag.getStack((byte) 21) / 100 * 50 / 100;
            }
        }
        if (this.engine.titleSet.isUnlocked(7) && CursorGrid.isWorn(7)) {
            bonus += 5;
        }
        if (this.engine.titleSet.isUnlocked(10) && CursorGrid.isWorn(10)) {
            bonus += 15;
        }
        if (this.engine.titleSet.isUnlocked(11) && CursorGrid.isWorn(11)) {
            bonus += 75;
        }
        return bonus;
    }

    public final void addCritRate(int amount) {
        this.player.critRate += amount;
    }

    public final int getCritRate() {
        return this.player.critRate;
    }

    public final int computeHitRate() {
        // calculateDamage adds this to critRate to get the threshold for doubling a hit. Example:
        // critRate 5, skill 10 at level 2 and title 0 worn give 10, so a Random.nextInt(100) roll
        // below 10 doubles the hit.
        int bonus = 0;
        bonus += this.getHitBonus(0);
        if (this.engine.titleSet.isUnlocked(0) && CursorGrid.isWorn(0)) {
            bonus += 3;
        }
        if (this.engine.titleSet.isUnlocked(10) && CursorGrid.isWorn(10)) {
            bonus += 30;
        }
        if (this.engine.titleSet.isUnlocked(11) && CursorGrid.isWorn(11)) {
            bonus += 100;
        }
        return bonus;
    }

    public final int getAccuracy() {
        return this.player.accuracy;
    }

    public final int computeAccuracy() {
        // Title 7 adds the whole base accuracy, doubling it.
        int bonus = 0;
        bonus += this.getAccuracyBonus(0);
        if (this.engine.titleSet.isUnlocked(7) && CursorGrid.isWorn(7)) {
            bonus += this.player.accuracy;
        }
        return bonus;
    }

    public final int getEvasion() {
        return this.player.evasion;
    }

    public final int computeEvasion() {
        // Title 5 adds the whole base evasion, doubling it.
        int bonus = 0;
        bonus += this.getEvasionBonus(0);
        if (this.engine.titleSet.isUnlocked(5) && CursorGrid.isWorn(5)) {
            bonus += this.player.evasion;
        }
        return bonus;
    }

    public final int getAttackACost() {
        // 30 plus 15 per level of skill 1. Level 2 costs 60, and useAttackACharged pays three
        // times that, 180.
        return 30 + this.engine.getCount((byte) 1) * 15;
    }

    private int getAttackACostX3() {
        return this.getAttackACost() * 3;
    }

    public final int getSkillCostA() {
        // Same price as getSkillCostB, since both come from skill 4. Level 1 costs 30.
        return 20 + this.engine.getCount((byte) 4) * 10;
    }

    public final int getSkillCostB() {
        return 20 + this.engine.getCount((byte) 4) * 10;
    }

    public final int getSkillCostC() {
        // 30 plus 15 per level of skill 7. useAttackB pays this, and useAttackBCharged pays three
        // times it.
        return 30 + this.engine.getCount((byte) 7) * 15;
    }

    private int getSkillCostCX3() {
        return this.getSkillCostC() * 3;
    }

    private boolean canAfford(int amount) {
        if (amount <= this.player.mp) {
            return true;
        }
        // On failure tickCount (the low-Qi notice) is set to 10, and the calling attack method skips useSlot because
        // of short-circuit evaluation.
        GameCanvas2.tickCount = 10;
        return false;
    }

    public final int getDamagePercentA(int extraLevels) {
        // The DamagePercent values are the damage percentage in calculateDamage. A is used for
        // attacker kind 3, B for kind 1 and C for kind 2. For example, B at skill 1 level 2 is 90, so damage × 90/100.
        return 50 + (this.engine.getCount((byte) 4) + extraLevels) * 10;
    }

    public final int getDamagePercentB(int extraLevels) {
        return 50 + (this.engine.getCount((byte) 1) + extraLevels) * 20;
    }

    public final int getDamagePercentC(int extraLevels) {
        return 50 + (this.engine.getCount((byte) 7) + extraLevels) * 10;
    }

    public final boolean isBossStage() {
        // True in stage 126, or in any stage once skill 7 reaches level 3.
        if (stageId == 126) {
            return true;
        }
        if (this.engine.getCount((byte) 7) >= 3) {
            return true;
        }
        return false;
    }

    public final int getRangeBonus(int extraLevels) {
        // 5 per level of skill 9 plus extraLevels. computeDamage passes 0.
        return (this.engine.getCount((byte) 9) + extraLevels) * 5;
    }

    public final int getHitBonus(int extraLevels) {
        return this.engine.getCount((byte) 10) + extraLevels;
    }

    public final int getCooldownTurns(int extraLevels) {
        // calculateDamage divides comboCount by this value for kind-0 attacks, so skill 11's level
        // plus extraLevels must stay below 6. Example: comboCount 25 at level 1 adds 25/5 = 5.
        return 6 - (this.engine.getCount((byte) 11) + extraLevels);
    }

    public final int getGoldBonusRate(int extraLevels) {
        // 10 per level of skill 13 plus extraLevels.
        return (this.engine.getCount((byte) 13) + extraLevels) * 10;
    }

    public final int getExpBonusRate(int extraLevels) {
        return this.engine.getCount((byte) 12) << 1;
    }

    public final void resetSkillCooldown() {
        // The cooldown starts at skill 14's level. tickSkillCooldown lowers it by one per call,
        // down to 0.
        this.skillCooldown = this.engine.getCount((byte) 14);
    }

    public final void tickSkillCooldown() {
        if (this.skillCooldown > 0) {
            --this.skillCooldown;
        }
    }

    public final int getAccuracyBonus(int extraLevels) {
        // The accuracy and evasion bonuses both follow skill 16's level one for one.
        return this.engine.getCount((byte) 16) + extraLevels;
    }

    public final int getEvasionBonus(int extraLevels) {
        return this.engine.getCount((byte) 16) + extraLevels;
    }

    public final int getDefenseBonus(int extraLevels) {
        // Skill 15 feeds several bonuses at different rates per level: 3 damage here, 1 defense
        // through getSpeedBonus, 60 hp through getCritBase and 30 mp through getAccuracyBonusBase.
        return (this.engine.getCount((byte) 15) + extraLevels) * 3;
    }

    public final int getSpeedBonus(int extraLevels) {
        return this.engine.getCount((byte) 15) + extraLevels;
    }

    public final int getCritBase(int extraLevels) {
        return (this.engine.getCount((byte) 15) + extraLevels) * 60;
    }

    public final int getAccuracyBonusBase(int extraLevels) {
        return (this.engine.getCount((byte) 15) + extraLevels) * 30;
    }

    public final int getRestCostA() {
        // 50, or 2 while timer 10 runs. getRestCostB matches it, and getRestCostC and getRestCostD
        // start at 10 instead.
        int cost = 50;
        if (this.engine.bag.hasTimer((byte) 10)) {
            cost = 2;
        }
        return cost;
    }

    public final int getRestCostB() {
        int cost = 50;
        if (this.engine.bag.hasTimer((byte) 10)) {
            cost = 2;
        }
        return cost;
    }

    public final int getRestCostC() {
        int cost = 10;
        if (this.engine.bag.hasTimer((byte) 10)) {
            cost = 2;
        }
        return cost;
    }

    public final int getRestCostD() {
        int cost = 10;
        if (this.engine.bag.hasTimer((byte) 10)) {
            cost = 2;
        }
        return cost;
    }

    public static int getComboCount() {
        // Static view of the combo counter, which calculateDamage raises on every hit by attacker
        // kinds 0 to 3.
        return GameCanvas2.comboCount;
    }

    public final boolean hasMenuIcon() {
        // townNpcs is created only by stage 127's setup. It returns true on the first icon the
        // player touches.
        for (int i = 0; i < this.townNpcs.length; ++i) {
            if (this.player.touches(this.townNpcs[i])) {
                return true;
            }
        }
        return false;
    }

    public final int findNearbyMenuIcon() {
        // Index of the first touched town actor in townNpcs order, or −1 when none is touched.
        for (int i = 0; i < this.townNpcs.length; ++i) {
            if (this.player.touches(this.townNpcs[i])) {
                return i;
            }
        }
        return -1;
    }

    public final void addItem(int list, byte itemId, int amount) {
        // List 0 is the countable list, slotItemIds. List 1 is fullItemIds, whose entries are
        // turned on as buffs and taken out of tabZeroAltItems. Any other list value only reaches
        // the check at the end.
        switch (list) {
            case 0: {
                // An id is appended only while its count is still 0, so it is listed once. The
                // count is raised only after this test.
                if (this.engine.bag.itemCounts[itemId] == 0) {
                    final byte[] itemIds = this.engine.slotItemIds;
                    this.engine.slotItemIds = new byte[itemIds.length + 1];
                    for (int i = 0; i < itemIds.length; ++i) {
                        this.engine.slotItemIds[i] = itemIds[i];
                    }
                    this.engine.slotItemIds[itemIds.length] = itemId;
                }
                // Item 16 never auto-equips. Any other item fills equippedIdA when that is
                // negative, or else equippedIdB when that is negative and A holds a different id.
                if (itemId != 16) {
                    if (this.engine.equippedIdA < 0) {
                        this.engine.equippedIdA = itemId;
                    } else if (this.engine.equippedIdB < 0 && this.engine.equippedIdA != itemId) {
                        this.engine.equippedIdB = itemId;
                    }
                }
                this.engine.bag.itemCounts[itemId] += amount;
                break;
            }
            case 1: {
                final byte[] fullItemIds = this.engine.fullItemIds;
                this.engine.fullItemIds = new byte[fullItemIds.length + 1];
                for (int j = 0; j < fullItemIds.length; ++j) {
                    this.engine.fullItemIds[j] = fullItemIds[j];
                }
                this.engine.fullItemIds[fullItemIds.length] = itemId;
                this.engine.bag.applyBuff(itemId, true);
                this.engine.showNotice((byte) 9, true, true);
                // Each entry equal to itemId is marked −1, carried to the end by one swapping pass
                // and cut off, so the list shrinks by one for each match.
                for (int k = 0; k < this.engine.tabZeroAltItems.length; ++k) {
                    if (this.engine.tabZeroAltItems[k] == itemId) {
                        this.engine.tabZeroAltItems[k] = -1;
                        // shift the removed entry to the end and cut the list there
                        for (int i = 0; i < this.engine.tabZeroAltItems.length; ++i) {
                            if (i + 1 < this.engine.tabZeroAltItems.length && this.engine.tabZeroAltItems[i] == -1) {
                                this.engine.tabZeroAltItems[i] = this.engine.tabZeroAltItems[i + 1];
                                this.engine.tabZeroAltItems[i + 1] = -1;
                            }
                        }
                        // Example: [4, 9, 7] with itemId 9 becomes [4, −1, 7], then [4, 7, −1]
                        // after the pass, and the cut at the first −1 leaves [4, 7].
                        boolean found = false;
                        int newLength = 0;
                        final byte[] copy = new byte[this.engine.tabZeroAltItems.length];
                        for (int i = 0; i < this.engine.tabZeroAltItems.length; ++i) {
                            copy[i] = this.engine.tabZeroAltItems[i];
                            if (this.engine.tabZeroAltItems[i] == -1 && !found) {
                                newLength = i;
                                found = true;
                            }
                        }
                        this.engine.tabZeroAltItems = new byte[newLength];
                        for (int i = 0; i < newLength; ++i) {
                            this.engine.tabZeroAltItems[i] = copy[i];
                        }
                    }
                }
                break;
            }
        }
        // Notice 2 is suppressed while currentScreen is ST_BUYPROPER (35), the same state that silences
        // addGold.
        if (currentScreen != GameCanvas2.ST_BUYPROPER) {
            this.engine.titleSet.checkTitle((byte) 2);
        }
    }

    public final void removeItem(int list, byte itemId, int amount) {
        // The id leaves slotItemIds and its equip slots only when the count lands exactly on 0. A
        // count pushed below 0 skips that step.
        this.engine.bag.itemCounts[itemId] -= amount;
        if (this.engine.bag.itemCounts[itemId] == 0) {
            this.discardItem(itemId);
        }
    }

    public final void discardItem(int itemId) {
        if (GameCanvas2.verifyHash0()) {
            return;
        }
        // Clears the first slot holding itemId, along with any equip or selection that points to
        // it, then compacts. Later duplicates stay.
        for (int i = 0; i < this.engine.slotItemIds.length; ++i) {
            if (this.engine.slotItemIds[i] == itemId) {
                this.engine.slotItemIds[i] = -1;
                if (this.engine.equippedIdA == itemId) {
                    this.engine.equippedIdA = -1;
                }
                if (this.engine.equippedIdB == itemId) {
                    this.engine.equippedIdB = -1;
                }
                if (this.engine.selectedId == itemId) {
                    this.engine.selectedId = -1;
                }
                this.compactList(0);
                return;
            }
        }
    }

    public final void unequipItem(int fullIndex, byte tabZeroAltItem) {
        // fullIndex is an index into fullItemIds, not an id. The id to return to tabZeroAltItems
        // is passed separately.
        this.engine.fullItemIds[fullIndex] = -1;
        this.compactList(1);
        final byte[] tabZeroAltItems = this.engine.tabZeroAltItems;
        this.engine.tabZeroAltItems = new byte[tabZeroAltItems.length + 1];
        for (int i = 0; i < tabZeroAltItems.length; ++i) {
            this.engine.tabZeroAltItems[i] = tabZeroAltItems[i];
        }
        this.engine.tabZeroAltItems[tabZeroAltItems.length] = tabZeroAltItem;
        // Turns off the buff that addItem's list 1 path turned on.
        this.engine.bag.applyBuff(tabZeroAltItem, false);
    }

    // Moves the -1 entry to the end of the list and truncates the list there.
    private void compactList(int list) {
        switch (list) {
            case 0: {
                // One forward pass carries a single −1 to the end by swapping it with its right
                // neighbour. [3, −1, 5, 8] becomes [3, 5, −1, 8], then [3, 5, 8, −1], and the copy
                // is cut to length 3.
                for (int i = 0; i < this.engine.slotItemIds.length; ++i) {
                    if (i + 1 < this.engine.slotItemIds.length && this.engine.slotItemIds[i] == -1) {
                        this.engine.slotItemIds[i] = this.engine.slotItemIds[i + 1];
                        this.engine.slotItemIds[i + 1] = -1;
                    }
                }
                boolean found = false;
                int newLength = 0;
                final byte[] copy = new byte[this.engine.slotItemIds.length];
                for (int j = 0; j < this.engine.slotItemIds.length; ++j) {
                    copy[j] = this.engine.slotItemIds[j];
                    if (this.engine.slotItemIds[j] == -1 && !found) {
                        found = true;
                        newLength = j;
                    }
                }
                this.engine.slotItemIds = new byte[newLength];
                for (int k = 0; k < newLength; ++k) {
                    this.engine.slotItemIds[k] = copy[k];
                }
                break;
            }
            case 1: {
                for (int l = 0; l < this.engine.fullItemIds.length; ++l) {
                    if (l + 1 < this.engine.fullItemIds.length && this.engine.fullItemIds[l] == -1) {
                        this.engine.fullItemIds[l] = this.engine.fullItemIds[l + 1];
                        this.engine.fullItemIds[l + 1] = -1;
                    }
                }
                boolean found = false;
                int newLength = 0;
                final byte[] copy = new byte[this.engine.fullItemIds.length];
                for (int n4 = 0; n4 < this.engine.fullItemIds.length; ++n4) {
                    copy[n4] = this.engine.fullItemIds[n4];
                    if (this.engine.fullItemIds[n4] == -1 && !found) {
                        found = true;
                        newLength = n4;
                    }
                }
                this.engine.fullItemIds = new byte[newLength];
                for (int n5 = 0; n5 < newLength; ++n5) {
                    this.engine.fullItemIds[n5] = copy[n5];
                }
                break;
            }
        }
    }

    public final void useAttackA() {
        // Mp is not spent while timer 9 runs. attackA copies the player's position, facing and
        // power, the player is deactivated, and the other two attacks are switched off.
        if (this.canAfford(this.getAttackACost()) && this.engine.useSlot((byte) 0)) {
            if (!this.engine.bag.hasTimer((byte) 9)) {
                this.reduceMp(this.getAttackACost());
            }
            this.attackA.setPhase((byte) 0);
            this.attackA.power = this.player.power;
            this.attackA.posX = this.player.posX;
            this.attackA.posY = this.player.posY;
            this.attackA.setFlipped(this.player.isFlipped());
            this.attackA.resetBounds();
            this.attackA.setAction((byte) 0);
            this.player.dashing = false;
            this.player.setActive(false);
            this.attackB.setActive(false);
            this.attackC.setActive(false);
            this.attackA.setActive(true);
        }
    }

    public final void useAttackACharged() {
        // Charged variant: triple cost, skill slot 2 and action 25. isChargedAttackActive and
        // calculateDamage recognise action 25.
        if (this.canAfford(this.getAttackACostX3()) && this.engine.useSlot((byte) 2)) {
            if (!this.engine.bag.hasTimer((byte) 9)) {
                this.reduceMp(this.getAttackACostX3());
            }
            this.attackA.setPhase((byte) 0);
            this.attackA.power = this.player.power;
            this.attackA.posX = this.player.posX;
            this.attackA.posY = this.player.posY;
            // Facing comes from whichever attack actor is active, checked in the order A, B, C, so
            // the last active one wins. With none active, attackA keeps its previous facing.
            if (this.attackA.isActive()) {
                this.attackA.setFlipped(this.attackA.isFlipped());
            }
            if (this.attackB.isActive()) {
                this.attackA.setFlipped(this.attackB.isFlipped());
            }
            if (this.attackC.isActive()) {
                this.attackA.setFlipped(this.attackC.isFlipped());
            }
            this.attackA.resetBounds();
            this.attackA.setAction((byte) 25);
            this.player.dashing = false;
            this.player.setActive(false);
            this.attackB.setActive(false);
            this.attackC.setActive(false);
            this.attackA.setActive(true);
            // The spark sits 10 px below the top of the player (posY − height + 10).
            // spawnSparkEffect also starts the three-tick flash.
            this.spawnSparkEffect(true, 0, this.player.posX, this.player.posY - this.player.height + 10);
        }
    }

    public final void useAttackB() {
        // Uses slot 6 and getSkillCostC. Unlike attackA, attackB keeps its phase from the previous
        // swing.
        if (this.canAfford(this.getSkillCostC()) && this.engine.useSlot((byte) 6)) {
            if (!this.engine.bag.hasTimer((byte) 9)) {
                this.reduceMp(this.getSkillCostC());
            }
            this.attackB.power = this.player.power;
            this.attackB.posX = this.player.posX;
            this.attackB.posY = this.player.posY;
            this.attackB.setFlipped(this.player.isFlipped());
            this.attackB.resetBounds();
            this.attackB.setAction((byte) 0);
            this.player.dashing = false;
            this.player.setActive(false);
            this.attackA.setActive(false);
            this.attackC.setActive(false);
            this.attackB.setActive(true);
        }
    }

    public final void useAttackBCharged() {
        if (GameCanvas2.verifyHash0()) {
            return;
        }
        // Uses slot 8 and three times getSkillCostC, with action 25 and the same spark as the
        // charged attackA.
        if (this.canAfford(this.getSkillCostCX3()) && this.engine.useSlot((byte) 8)) {
            if (!this.engine.bag.hasTimer((byte) 9)) {
                this.reduceMp(this.getSkillCostCX3());
            }
            this.attackB.power = this.player.power;
            this.attackB.posX = this.player.posX;
            this.attackB.posY = this.player.posY;
            this.attackB.setFlipped(this.player.isFlipped());
            this.attackB.resetBounds();
            this.attackB.setAction((byte) 25);
            this.player.dashing = false;
            this.player.setActive(false);
            this.attackA.setActive(false);
            this.attackC.setActive(false);
            this.attackB.setActive(true);
            this.spawnSparkEffect(true, 0, this.player.posX, this.player.posY - this.player.height + 10);
        }
    }

    public final void useAttackC() {
        // In the air it uses slot 5, getSkillCostA and action 0. On the ground it uses slot 3,
        // getSkillCostB and action 25.
        if (!this.player.isOnGround()) {
            if (this.canAfford(this.getSkillCostA()) && this.engine.useSlot((byte) 5)) {
                if (!this.engine.bag.hasTimer((byte) 9)) {
                    this.reduceMp(this.getSkillCostA());
                }
                this.attackC.power = this.player.power;
                this.attackC.posX = this.player.posX;
                this.attackC.posY = this.player.posY;
                this.attackC.setFlipped(this.player.isFlipped());
                this.attackC.resetBounds();
                this.attackC.setAction((byte) 0);
                this.player.dashing = false;
                this.player.setActive(false);
                this.attackA.setActive(false);
                this.attackB.setActive(false);
                this.attackC.setActive(true);
            }
        } else if (this.canAfford(this.getSkillCostB()) && this.engine.useSlot((byte) 3)) {
            if (!this.engine.bag.hasTimer((byte) 9)) {
                this.reduceMp(this.getSkillCostB());
            }
            this.attackC.power = this.player.power;
            this.attackC.posX = this.player.posX;
            this.attackC.posY = this.player.posY;
            this.attackC.setFlipped(this.player.isFlipped());
            this.attackC.resetBounds();
            this.attackC.setAction((byte) 25);
            this.player.dashing = false;
            this.player.setActive(false);
            this.attackA.setActive(false);
            this.attackB.setActive(false);
            this.attackC.setActive(true);
        }
    }

    /* ============================================================= */

    public final void spawnEffect(int variant, boolean bFlip, int x, int y) {
        // Places a kind-50 effect with the given variant in the first free slot.
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 50);
                this.effects[i].action = 0;
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].setVariant(variant);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].setFlipped(bFlip);
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnEffectA(boolean bFlip, int x, int y) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 6);
                this.effects[i].action = 0;
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                // The variant comes from the slot's own baseVariant, so it depends on which slot
                // is free.
                this.effects[i].setVariant(this.effects[i].baseVariant);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].setFlipped(bFlip);
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnEffectB(boolean bFlip, int x, int y) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 6);
                this.effects[i].action = 0;
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].setVariant(1);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].setFlipped(bFlip);
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnPopup(int popupType, int x, int y) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 37);
                // popupType is stored on the effect before the other fields are reset.
                this.effects[i].popupType = popupType;
                this.effects[i].action = 0;
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].setVariant(0);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].setFlipped(false);
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnHealEffect(boolean bFlip, int x, int y, int magnitude) {
        // only when the point is on screen (with a 20 pixel margin)
        if (x - currentMap.viewX() < -20 || x - currentMap.viewX() > GameScreen.screenWidth + 20 || y - currentMap.viewY() < -20 || y - currentMap.viewY() > GameScreen.screenHeight + 20) {
            return;
        }
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 36);
                this.effects[i].setFlipped(bFlip);
                // Action 1, with power carrying the magnitude.
                this.effects[i].action = 1;
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].setVariant(0);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].power = magnitude;
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnCoinEffect(int x, int y) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                // Facing is not set, so the slot keeps its last value.
                this.effects[i].setKind((byte) 39);
                this.effects[i].action = 0;
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].setVariant(0);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnDamageNumber(boolean bFlip, int variant, int x, int y, int gold) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 40);
                this.effects[i].action = 0;
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].setVariant(variant);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                // power carries half the gold argument, rounded down, so 25 gives 12.
                this.effects[i].power = gold / 2;
                this.effects[i].setFlipped(bFlip);
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnHitSpark(boolean bFlip, int x, int y) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 29);
                this.effects[i].setAction((byte) 0);
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].setFlipped(bFlip);
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    private void spawnSparkEffect(boolean bFlip, int variant, int x, int y) {
        // The flash starts even when no slot is free. tickTimers clears it after three calls.
        flashTimer = 3;
        flashing = true;

        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 4);
                this.effects[i].action = 0;
                this.effects[i].setVariant(0);
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].resetBounds();
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnBurst(boolean bFlip, int variant, int x, int y) {
        if (GameCanvas2.verifyHash0()) {
            return;
        }
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 5);
                this.effects[i].action = 0;
                this.effects[i].setVariant(variant);
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].setFlipped(bFlip);
                this.effects[i].resetBounds();
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnBulletAt(byte kind, int owner, int type, int velX, int velY, int posX, int posY) {
        for (int i = 0; i < this.bullets.length; ++i) {
            if (!this.bullets[i].isActive()) {
                this.bullets[i].setKind((byte) 49);
                this.bullets[i].setPhase((byte) 0);
                this.bullets[i].bulletOwner = owner;
                this.bullets[i].bulletType = type;
                this.bullets[i].setAction((byte) 32);
                this.bullets[i].frame = 0;
                this.bullets[i].frameTimer = 0;
                this.bullets[i].posX = posX;
                this.bullets[i].posY = posY;
                this.bullets[i].speedX = velX;
                this.bullets[i].speedY = velY;
                this.bullets[i].resetBounds();
                this.bullets[i].setFlipped(false);
                this.bullets[i].setActive(true);
                // The first bullet spawned through here shows notice 4 once and sets unlocked[2],
                // which saveMapState stores.
                if (!this.unlocked[2]) {
                    this.engine.showNotice((byte) 4, true, true);
                    this.unlocked[2] = true;
                }
                break;
            }
        }
    }

    public final void spawnBullet(int type, int velX, int velY, int posX, int posY) {
        for (int i = 0; i < this.bullets.length; ++i) {
            if (!this.bullets[i].isActive()) {
                // Kind 48 with no owner set, drawn from the same pool as spawnBulletAt.
                this.bullets[i].setKind((byte) 48);
                this.bullets[i].setPhase((byte) 0);
                this.bullets[i].setAction((byte) 32);
                this.bullets[i].bulletType = type;
                this.bullets[i].frame = 0;
                this.bullets[i].frameTimer = 0;
                this.bullets[i].posX = posX;
                this.bullets[i].posY = posY;
                this.bullets[i].speedX = velX;
                this.bullets[i].speedY = velY;
                this.bullets[i].resetBounds();
                this.bullets[i].setFlipped(false);
                this.bullets[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnProjectile(byte kind, int startX, int startY) {
        if (GameCanvas2.verifyHash0()) {
            return;
        }
        for (int i = 0; i < this.bullets.length; ++i) {
            if (!this.bullets[i].isActive()) {
                // Kind 47 with action 0. speedX and speedY keep whatever the slot last held.
                this.bullets[i].setKind((byte) 47);
                this.bullets[i].setAction((byte) 0);
                this.bullets[i].frame = 0;
                this.bullets[i].frameTimer = 0;
                this.bullets[i].posX = startX;
                this.bullets[i].posY = startY;
                this.bullets[i].resetBounds();
                this.bullets[i].setFlipped(false);
                this.bullets[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnMissile(int startX, int startY) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                // Missiles and smoke draw from effects, not from bullets.
                this.effects[i].setKind((byte) 45);
                this.effects[i].action = 0;
                this.effects[i].setVariant(0);
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].posX = startX;
                this.effects[i].posY = startY;
                this.effects[i].resetBounds();
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void spawnSmoke(int startX, int startY) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].isActive()) {
                this.effects[i].setKind((byte) 46);
                this.effects[i].action = 0;
                this.effects[i].setVariant(0);
                this.effects[i].frame = 0;
                this.effects[i].frameTimer = 0;
                this.effects[i].posX = startX;
                this.effects[i].posY = startY;
                this.effects[i].resetBounds();
                this.effects[i].setActive(true);
                break;
            }
        }
    }

    public final void launchRangeAttack(int n) {
        // Ignored while active, so only one range attack exists at a time. It starts at the
        // player's top (posY − height).
        if (!this.rangeAttack.isActive()) {
            this.rangeAttack.action = 0;
            this.rangeAttack.setVariant(0);
            this.rangeAttack.frame = 0;
            this.rangeAttack.frameTimer = 0;
            this.rangeAttack.posX = this.player.posX;
            this.rangeAttack.posY = this.player.posY - this.player.height;
            this.rangeAttack.resetBounds();
            this.rangeAttack.setActive(true);
        }
    }

    /* ============================================================= */

    public final void attackMonsters(byte skillId, byte power, byte stun, byte shakeType, byte force, int value) {
        // The byte arguments map in order onto tryHitTarget's skillId, power, stun, shakeType and
        // force, with the player as attacker. Dead monsters are skipped.
        for (int i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].dead) {
                this.tryHitTarget(this.player, this.monsters[i], skillId, power, stun, shakeType, force);
            }
        }
    }

    public final boolean tryAttack(Actor attacker, byte skillId, byte power, byte stun, byte shakeType, byte force) {
        // Hits the player only while timer 8 is off, skillCooldown is 0 or less, and the player is
        // not in action 9 unless skillId is 4. Returns whether tryHitTarget landed.
        if (!this.engine.bag.hasTimer((byte) 8) && this.skillCooldown <= 0 && (this.player.action != 9 || skillId == 4)) {
            if (this.tryHitTarget(attacker, this.player, skillId, power, stun, shakeType, force)) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasTarget(final Actor actor) {
        // True if actor overlaps any living, tangible monster, using the same overlap arguments as
        // the attack methods.
        for (int i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].dead && actor.overlaps(this.monsters[i], 0, 1, 1) && !this.monsters[i].intangible) {
                return true;
            }
        }
        return false;
    }

    public final void attackWithWarrior(byte skillId, byte power, byte stun, byte shakeType, byte force) {
        for (int i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].dead && this.attackA.overlaps(this.monsters[i], 0, 1, 1) && !this.monsters[i].intangible) {
                this.monsters[i].setFlipped(!this.attackA.isFlipped());
                // Always skillId 1 and power 127. For attacker kind 1, calculateDamage ignores the
                // power argument and scales by getDamagePercentB instead.
                this.applyHit(this.attackA, this.monsters[i], (byte) 1, (byte) 127, stun, (byte) 3, force);
            }
        }
    }

    public final void attackWithWarriorFixed(byte skillId, byte power, byte stun, byte shakeType, byte force) {
        for (int i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].dead && this.attackA.overlaps(this.monsters[i], 0, 1, 1) && !this.monsters[i].intangible) {
                // Applies a fixed hit (skill 1, power 127, stun 2, shake 3, force 36) to each
                // overlapping monster. Unlike attackWithWarrior, it does not turn the monster.
                this.applyHit(this.attackA, this.monsters[i], (byte) 1, (byte) 127, (byte) 2, (byte) 3, (byte) 36);
            }
        }
    }

    public final void attackWithMage(byte skillId, byte power, byte stun, byte shakeType, byte force) {
        for (int i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].dead && this.attackB.overlaps(this.monsters[i], 0, 1, 1) && !this.monsters[i].intangible) {
                this.monsters[i].setFlipped(!this.attackB.isFlipped());
                // Passes skillId, power, stun and force through with shake type 3, after turning
                // each monster away from attackB.
                this.applyHit(this.attackB, this.monsters[i], skillId, power, stun, (byte) 3, force);
            }
        }
    }

    public final void attackWithHunter(byte skillId, byte power, byte stun, byte shakeType, byte force) {
        if (GameCanvas2.verifyHash16()) {
            return;
        }
        for (int i = 0; i < this.monsters.length; ++i) {
            // hitThisSwing keeps one attackC swing from hitting a monster twice. clearMonsterFlags
            // must run between swings, or later swings skip those monsters.
            if (!this.monsters[i].dead && this.attackC.overlaps(this.monsters[i], 0, 1, 1) && !this.monsters[i].intangible && !this.monsters[i].hitThisSwing) {
                this.monsters[i].setFlipped(!this.attackC.isFlipped());
                this.applyHit(this.attackC, this.monsters[i], skillId, power, stun, (byte) 3, force);
                this.monsters[i].hitThisSwing = true;
            }
        }
    }

    public final void clearMonsterFlags() {
        for (int i = 0; i < this.monsters.length; ++i) {
            this.monsters[i].hitThisSwing = false;
        }
    }

    private boolean tryHitTarget(Actor attackerActor, Actor targetActor, byte skillId, byte power, byte stun, byte shakeType, byte force) {
        // Rejects a target that does not overlap, is intangible or inactive, or is in action 9
        // without skill 4. Kind 24 in action 21 is also immune.
        if ((!attackerActor.overlaps(targetActor, 0, 1, 1) || targetActor.intangible || !targetActor.isActive()) || (targetActor.action == 9 && skillId != 4)) {
            return false;
        }
        if (targetActor.kind == 24 && targetActor.action == 21) {
            return false;
        }
        // Targets in actions 23 to 25 keep their facing. For any other action, the attacker's kind
        // decides how the target turns.
        switch (targetActor.action) {
            case 23:
            case 24:
            case 25: {
                break;
            }
            default: {
                // turn the target to face away from the attacker
                switch (attackerActor.kind) {
                    case 24: {
                        targetActor.setFlipped(!attackerActor.isFlipped());
                        break;
                    }
                    case 40: {
                        attackerActor.setVariant(3);
                        targetActor.setFlipped(!attackerActor.isFlipped());
                        break;
                    }
                    case 25:
                    case 36: {
                        switch (attackerActor.action) {
                            case 23:
                            case 25: {
                                targetActor.setFlipped(!attackerActor.isFlipped());
                                break;
                            }
                            case 24: {
                                if (targetActor.posX > attackerActor.posX) {
                                    targetActor.setFlipped(true);
                                    break;
                                }
                                targetActor.setFlipped(false);
                                break;
                            }
                        }
                        break;
                    }
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55: {
                        break;
                    }
                    default: {
                        // Turns the target away from the attacker by position. On equal x it takes
                        // the opposite of the attacker's facing.
                        if (targetActor.posX > attackerActor.posX) {
                            targetActor.setFlipped(true);
                        } else if (targetActor.posX < attackerActor.posX) {
                            targetActor.setFlipped(false);
                        } else if (attackerActor.isFlipped()) {
                            targetActor.setFlipped(false);
                        } else {
                            targetActor.setFlipped(true);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Returns true once applyHit is reached, even when applyHit's action table then does
        // nothing.
        applyHit(attackerActor, targetActor, skillId, power, stun, shakeType, force);
        return true;
    }

    private void applyHit(Actor attacker, Actor target, byte skillId, byte power, byte stun, byte shakeType, byte force) {
        // Only target actions 0, 1, 3 to 6, 8 to 11, 21 and 22 take hits, with skillId 0 to 4, and
        // action 9 takes them only with skill 4. Each accepted hit runs calculateDamage before
        // applyStatusEffect, so the status step sees the lowered hp.
        switch (target.action) {
            case 0:
            case 1:
            case 11:
                switch (skillId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            case 3:
            case 4: {
                switch (skillId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (skillId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (skillId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (skillId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (skillId) {
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (skillId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            }
            case 21:
            case 22: {
                switch (skillId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        calculateDamage(attacker, target, skillId, power, stun, shakeType, force);
                        applyStatusEffect(attacker, target, skillId, stun, force);
                        break;
                    }
                }
                break;
            }
        }
    }

    private void calculateDamage(Actor attacker, Actor defender, byte skillId, byte power, byte stun, byte shakeType, byte force) {
        // A hit from attacker kinds 0 to 3 landing while a charged attack is active gives two
        // ticks of invulnerability.
        switch (attacker.kind) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.isChargedAttackActive()) {
                    this.setInvulnerable(2);
                }
                break;
            }
        }
        int isCrit = 0;
        // Style and variant are rolled per hit and stored in popup columns 6 and 7.
        int popupStyle = 5 + Random.nextInt(3);
        int popupVariant = Random.nextInt(5);
        int damage;
        switch (attacker.kind) {
            case 0: {
                // Example: power 100, bonus 20, power argument 80, comboCount 25 and skill 11 at
                // level 1 give 120·80/100 + 25/5 = 101.
                damage = (this.player.power + this.computeDamage()) * power / 100 + GameCanvas2.comboCount / this.getCooldownTurns(0);
                if (Random.nextInt(100) < this.player.critRate + this.computeHitRate()) {
                    damage <<= 1;
                    isCrit = 1;
                }
                ++GameCanvas2.comboCount;
                GameCanvas2.comboTimer = 18;
                GameCanvas2.comboPulse = 3;
                break;
            }
            case 1: {
                damage = this.player.power + this.computeDamage();
                if (attacker.action != 25) {
                    damage = damage * this.getDamagePercentB(0) / 100;
                } else {
                    // Charged hit: the base is scaled by (base · skill 2 level · 33 / 100)
                    // percent. Example: base 100 at level 3 gives a factor of 99 and damage of 99.
                    damage = damage * ((this.player.power + this.computeDamage()) * this.engine.getCount((byte) 2) * 33 / 100) / 100;
                }
                if (Random.nextInt(100) < this.player.critRate + this.computeHitRate()) {
                    damage <<= 1;
                    isCrit = 1;
                }
                ++GameCanvas2.comboCount;
                GameCanvas2.comboTimer = 18;
                GameCanvas2.comboPulse = 3;
                this.vibrate(2);
                break;
            }
            case 2: {
                damage = this.player.power + this.computeDamage();
                if (attacker.action != 25) {
                    damage = damage * this.getDamagePercentC(0) / 100;
                } else {
                    // Charged hit: the factor is the base times skill 8's level. Example: base 100
                    // at level 2 gives 200 percent, so damage 200. At level 0 the result is 0,
                    // which is later raised to 1.
                    damage = damage * ((this.player.power + this.computeDamage()) * this.engine.getCount((byte) 8) * 100 / 100) / 100;
                }
                if (Random.nextInt(100) < this.player.critRate + this.computeHitRate()) {
                    damage <<= 1;
                    isCrit = 1;
                }
                ++GameCanvas2.comboCount;
                GameCanvas2.comboTimer = 18;
                GameCanvas2.comboPulse = 3;
                this.vibrate(2);
                break;
            }
            case 3: {
                damage = this.player.power + this.computeDamage();
                damage = damage * this.getDamagePercentA(0) / 100;
                if (Random.nextInt(100) < this.player.critRate + this.computeHitRate()) {
                    damage <<= 1;
                    isCrit = 1;
                }
                ++GameCanvas2.comboCount;
                GameCanvas2.comboTimer = 18;
                GameCanvas2.comboPulse = 3;
                this.vibrate(2);
                break;
            }
            default: {
                // Other attackers use their own power scaled by the power argument, and their own
                // critRate as the doubling threshold.
                damage = attacker.power * power / 100;
                if (Random.nextInt(100) < attacker.critRate) {
                    damage <<= 1;
                    isCrit = 1;
                }
                break;
            }
        }
        int defense;
        switch (defender.kind) {
            case 0: {
                // The player's defense includes computeSpeed. Other defenders use their own field.
                defense = this.player.defense + this.computeSpeed();
                break;
            }
            default: {
                defense = defender.defense;
                break;
            }
        }
        // Capped at 75, so outside stage 126 at least a quarter of the damage passes. Example: 200
        // damage against defense 90 uses 75 and leaves 50.
        if (defense > 75) {
            defense = 75;
        }
        // Stage 126 skips defense. Attackers other than kinds 0 to 3 deal ten times and those
        // kinds three times, and the hp step below is skipped.
        if (stageId != 126) {
            damage = damage * (100 - defense) / 100;
        } else if (attacker.kind != 0 && attacker.kind != 1 && attacker.kind != 2 && attacker.kind != 3) {
            damage *= 10;
        } else {
            damage *= 3;
        }
        // Minimum of 1 before the random spread.
        if (damage <= 0) {
            damage = 1;
        }
        // Adds damage·nextInt(5)/100 plus nextInt(5). With rolls 2 and 3, 50 becomes 50 + 1 + 3 =
        // 54.
        damage += damage * Random.nextInt(5) / 100 + Random.nextInt(5);
        if (stageId != 126) {
            defender.hp -= damage;
            // With comboCount at 300 or more and title 4 unlocked and worn, the defender's hp is
            // set to 0 whatever the damage.
            if (GameCanvas2.comboCount >= 300 && this.engine.titleSet.isUnlocked(4) && CursorGrid.isWorn(4)) {
                defender.hp = 0;
            }
        }
        if (defender.hp < 0) {
            defender.hp = 0;
        }

        // Takes the first free popup slot. Critical hits sit 20 px higher, and a critical hit from
        // attacker kinds 0 to 3 sets engine.flashFrames to 1.
        for (int l = 0; l < this.hitPopups.length; ++l) {
            if (this.hitPopups[l][0] == 0) {
                if (isCrit == 0) {
                    this.hitPopups[l][0] = 3;
                    this.hitPopups[l][3] = defender.posY - defender.height - Random.nextInt(20) + Random.nextInt(10);
                } else {
                    this.hitPopups[l][0] = 5;
                    this.hitPopups[l][3] = defender.posY - defender.height - Random.nextInt(20) + Random.nextInt(10) - 20;
                }
                this.hitPopups[l][1] = damage;
                this.hitPopups[l][2] = defender.posX - Random.nextInt(5) + Random.nextInt(10);
                this.hitPopups[l][4] = isCrit;
                this.hitPopups[l][5] = isCrit;
                this.hitPopups[l][6] = popupStyle;
                this.hitPopups[l][7] = popupVariant;
                if (isCrit == 1 && (attacker.kind == 0 || attacker.kind == 1 || attacker.kind == 2 || attacker.kind == 3)) {
                    this.engine.flashFrames = 1;
                }
                break;
            }
        }
        // The hit parameters are recorded on the defender before the status step, whether or not
        // the hit took its hp to 0.
        defender.hitSkill = skillId;
        defender.hitStun = stun;
        defender.hitShake = shakeType;
        defender.hitForce = force;
        this.spawnEffect(0, attacker.isFlipped(), defender.posX - Random.nextInt(5) + Random.nextInt(10), defender.posY - defender.height + defender.height / 3 - Random.nextInt(5) + Random.nextInt(10));
        // An attacker in action 22 marks bossEngaged.
        if (attacker.action == 22) {
            this.bossEngaged = true;
        }
    }

    private void applyStatusEffect(Actor attacker, Actor defender, byte skillId, byte stun, byte force) {
        // Kinds 20, 61 and 62 always get action 5, and other living defenders react by skillId. A
        // defender at 0 hp goes to the shorter switch at the end.
        if (defender.hp > 0) {
            switch (defender.kind) {
                case 20:
                case 61:
                case 62: {
                    defender.setAction((byte) 5);
                    return;
                }
                default: {
                    switch (skillId) {
                        case -1: {
                            return;
                        }
                        case 0: {
                            // Skill 0 on the ground, outside actions 6 and 9, gives action 5. The
                            // exception is a roll under 10 of nextInt(100): it gives kind 14
                            // action 24 and kind 25 action 23 outside stage 126, and kind 24
                            // action 21 in any stage.
                            if (defender.isOnGround() && defender.action != 6 && defender.action != 9) {
                                switch (defender.kind) {
                                    case 14: {
                                        if (Random.nextInt(100) < 10) {
                                            if (stageId != 126) {
                                                defender.setAction((byte) 24);
                                                break;
                                            }
                                            defender.setAction((byte) 5);
                                            break;
                                        }
                                        defender.setAction((byte) 5);
                                        break;
                                    }
                                    case 24: {
                                        if (Random.nextInt(100) < 10) {
                                            defender.setAction((byte) 21);
                                            break;
                                        }
                                        defender.setAction((byte) 5);
                                        break;
                                    }
                                    case 25: {
                                        if (Random.nextInt(100) < 10) {
                                            if (stageId != 126) {
                                                defender.setAction((byte) 23);
                                                break;
                                            }
                                            defender.setAction((byte) 5);
                                            break;
                                        }
                                        defender.setAction((byte) 5);
                                        break;
                                    }
                                    default: {
                                        defender.setAction((byte) 5);
                                        break;
                                    }
                                }
                                switch (defender.kind) {
                                    case 0: {
                                        // For the player (kind 0) with skill 14 learned, every
                                        // third such hit switches to action 33 and restarts
                                        // dropCounter.
                                        if (this.engine.getCount((byte) 14) > 0) {
                                            ++this.dropCounter;
                                            if (this.dropCounter >= 3) {
                                                defender.setAction((byte) 33);
                                                this.dropCounter = 0;
                                            }
                                        }
                                        break;
                                    }
                                }
                                return;
                            }
                            // Skill 0 in the air or in actions 6 or 9: an attacker of kind 0 in
                            // action 22 launches the defender by 48. Otherwise knockback uses
                            // force·7, so force 3 gives 21.
                            if (attacker.kind == 0) {
                                if (attacker.action == 22) {
                                    defender.launch(48);
                                    return;
                                }
                                defender.knockBack(force * 7, stun);
                                return;
                            }
                            defender.knockBack(force * 7, stun);
                            return;
                        }
                        case 1: {
                            defender.knockBack(force, stun);
                            return;
                        }
                        case 2: {
                            defender.knockDown(force, stun);
                            return;
                        }
                        case 3: {
                            defender.launch(stun);
                            return;
                        }
                        case 4: {
                            defender.knockBack(force, stun);
                            break;
                        }
                    }
                    return;
                }
            }
        }
        // At 0 hp, kinds 20, 61 and 62 still get action 5. Otherwise skill 2 knocks down, 3
        // launches, −1 does nothing and any other skill knocks back.
        switch (defender.kind) {
            case 20:
            case 61:
            case 62: {
                defender.setAction((byte) 5);
                return;
            }
            default: {
                switch (skillId) {
                    case -1: {
                        return;
                    }
                    case 2: {
                        defender.knockDown(force, stun);
                        return;
                    }
                    case 3: {
                        defender.launch(stun);
                        return;
                    }
                    default: {
                        defender.knockBack(force, stun);
                        return;
                    }
                }
            }
        }
    }

    public final void showHealPopup(int amount, final Actor actor) {
        // Uses the popup table with type 7 and 2 in column 4. The popup is dropped when all twenty
        // slots are in use.
        for (int i = 0; i < this.hitPopups.length; ++i) {
            if (this.hitPopups[i][0] == 0) {
                this.hitPopups[i][0] = 7;
                this.hitPopups[i][1] = amount;
                this.hitPopups[i][2] = actor.posX - Random.nextInt(5) + Random.nextInt(10);
                this.hitPopups[i][3] = actor.posY - actor.height - Random.nextInt(20) + Random.nextInt(10);
                this.hitPopups[i][4] = 2;
                this.hitPopups[i][5] = 0;
                this.hitPopups[i][6] = 0;
                this.hitPopups[i][7] = 0;
                break;
            }
        }
    }

    public final void updateMonsterAi(final Actor actor) {
        // Decides only when not dashing, not in action 5, on the ground, alive and with aiTimer
        // past aiDelay. roll is compared in order with idleChance, walkChance and attackChance.
        // The first threshold it falls below picks idle, walk or attack, and above all three
        // nothing changes.
        if (!actor.dashing && actor.action != 5 && actor.isOnGround() && actor.hp > 0 && actor.aiTimer > actor.aiDelay) {
            final int roll = Random.nextInt(100) + 1;
            final int dirRoll = Random.nextInt(100);
            Random.nextInt(100);
            if (roll < actor.idleChance) {
                actor.setAction((byte) 0);
            } else if (roll < actor.walkChance) {
                if (actor.posX > this.player.posX) {
                    if (dirRoll < 0) {
                        if (distanceX(actor, this.player) <= actor.attackRange) {
                            actor.setAction((byte) 11);
                            return;
                        }
                        actor.setMoveDir((byte) 3);
                    } else if (distanceX(actor, this.player) < actor.attackRange) {
                        actor.setAction((byte) 11);
                        return;
                    }
                } else if (dirRoll < 0) {
                    if (distanceX(actor, this.player) <= actor.attackRange) {
                        actor.setAction((byte) 11);
                        return;
                    }
                    actor.setMoveDir((byte) 4);
                } else if (distanceX(actor, this.player) < actor.attackRange) {
                    actor.setAction((byte) 11);
                    return;
                }
                actor.setAction((byte) 1);
            } else if (roll < actor.attackChance) {
                // Attacks only within dashRange horizontally and under 48 px vertically. It then
                // stops, faces the player and takes action 21.
                if (distanceX(actor, this.player) < actor.dashRange) {
                    int distanceY;
                    if (actor.posY > this.player.posY) {
                        distanceY = actor.posY - this.player.posY;
                    } else {
                        distanceY = this.player.posY - actor.posY;
                    }
                    if (distanceY < 48) {
                        actor.setMoveDir((byte) 0);
                        if (actor.posX > this.player.posX) {
                            actor.setFlipped(true);
                        } else {
                            actor.setFlipped(false);
                        }
                        actor.setAction((byte) 21);
                    }
                }
            }
            actor.aiTimer = 0;
        }
        // A walk ends once aiTimer passes aiDelay again.
        if (actor.action == 1 && actor.aiTimer > actor.aiDelay) {
            actor.setAction((byte) 0);
        }
        ++actor.aiTimer;
    }

    public final void updateBossAi(final Actor actor) {
        // Acts on a roll under 30 once aiTimer passes aiDelay. It stops, faces the player and
        // rolls again: under 30 it moves, under 85 it attacks, and otherwise it idles.
        if (Random.nextInt(100) < 30 && actor.aiTimer > actor.aiDelay) {
            actor.setMoveDir((byte) 0);
            if (actor.posX > this.player.posX) {
                actor.setFlipped(true);
            } else {
                actor.setFlipped(false);
            }
            final int roll = Random.nextInt(100);
            Random.nextInt(100);
            if (roll < 30) {
                // A roll under 80 moves with direction 3 when the player is within 100 px on the
                // left, and with direction 4 when within 100 px on the right. Otherwise the pair
                // is reversed, at any distance.
                if (Random.nextInt(100) < 80) {
                    if (this.player.posX < actor.posX) {
                        if (actor.posX - this.player.posX < 100) {
                            actor.setMoveDir((byte) 3);
                            actor.setAction((byte) 1);
                            actor.aiTimer = 0;
                            actor.aiDelay = 4;
                        }
                    } else if (this.player.posX - actor.posX < 100) {
                        actor.setMoveDir((byte) 4);
                        actor.setAction((byte) 1);
                        actor.aiTimer = 0;
                        actor.aiDelay = 4;
                    }
                } else if (this.player.posX < actor.posX) {
                    actor.setMoveDir((byte) 4);
                    actor.setAction((byte) 1);
                    actor.aiTimer = 0;
                    actor.aiDelay = 4;
                } else {
                    actor.setMoveDir((byte) 3);
                    actor.setAction((byte) 1);
                    actor.aiTimer = 0;
                    actor.aiDelay = 4;
                }
            } else if (roll < 85) {
                // Within 50 px it takes action 21. Within 150 px it starts a charge in the facing
                // direction (startCharge 0 when flipped, 2 otherwise) with turning locked. Beyond
                // that it does nothing.
                if (distanceX(this.player, actor) < 50) {
                    actor.setAction((byte) 21);
                } else if (distanceX(this.player, actor) < 150) {
                    actor.dashing = true;
                    actor.canTurn = false;
                    if (actor.isFlipped()) {
                        actor.startCharge((byte) 0);
                    } else {
                        actor.startCharge((byte) 2);
                    }
                }
            } else {
                actor.setAction((byte) 0);
            }
            // Every decision ends with aiTimer 0 and aiDelay 10, replacing the 4 that the move
            // branches set.
            actor.aiTimer = 0;
            actor.aiDelay = 10;
        }
        ++actor.aiTimer;
    }

    public final void updateFireballAi(final Actor actor) {
        if (Random.nextInt(100) < 30 && actor.aiTimer > actor.aiDelay) {
            actor.setMoveDir((byte) 0);
            if (actor.posX > this.player.posX) {
                actor.setFlipped(true);
            } else {
                actor.setFlipped(false);
            }
            final int roll = Random.nextInt(100);
            Random.nextInt(100);
            if (roll < 30) {
                if (Random.nextInt(100) < 80) {
                    if (this.player.posX < actor.posX) {
                        if (actor.posX - this.player.posX < 100) {
                            actor.setMoveDir((byte) 3);
                            actor.setAction((byte) 1);
                            actor.aiTimer = 0;
                            actor.aiDelay = 4;
                        }
                    } else if (this.player.posX - actor.posX < 100) {
                        actor.setMoveDir((byte) 4);
                        actor.setAction((byte) 1);
                        actor.aiTimer = 0;
                        actor.aiDelay = 4;
                    }
                } else if (this.player.posX < actor.posX) {
                    actor.setMoveDir((byte) 4);
                    actor.setAction((byte) 1);
                    actor.aiTimer = 0;
                    actor.aiDelay = 4;
                } else {
                    actor.setMoveDir((byte) 3);
                    actor.setAction((byte) 1);
                    actor.aiTimer = 0;
                    actor.aiDelay = 4;
                }
            } else if (roll < 85) {
                // Uses the same movement logic as updateBossAi. Attacks use action 24 within 50 px
                // and action 23 at any other distance.
                if (distanceX(this.player, actor) < 50) {
                    actor.setAction((byte) 24);
                } else {
                    actor.setAction((byte) 23);
                }
            } else {
                actor.setAction((byte) 0);
            }
            actor.aiTimer = 0;
            actor.aiDelay = 10;
        }
        ++actor.aiTimer;
    }

    public final void updateFireBreathAi(final Actor actor) {
        // Decides on a roll under 50, and its move branch uses 70 where updateBossAi uses 80.
        if (Random.nextInt(100) < 50 && actor.aiTimer > actor.aiDelay) {
            actor.setMoveDir((byte) 0);
            if (actor.posX > this.player.posX) {
                actor.setFlipped(true);
            } else {
                actor.setFlipped(false);
            }
            final int roll = Random.nextInt(100);
            Random.nextInt(100);
            if (roll < 30) {
                if (Random.nextInt(100) < 70) {
                    if (this.player.posX < actor.posX) {
                        if (actor.posX - this.player.posX < 100) {
                            actor.setMoveDir((byte) 3);
                            actor.setAction((byte) 1);
                            actor.aiTimer = 0;
                            actor.aiDelay = 4;
                        }
                    } else if (this.player.posX - actor.posX < 100) {
                        actor.setMoveDir((byte) 4);
                        actor.setAction((byte) 1);
                        actor.aiTimer = 0;
                        actor.aiDelay = 4;
                    }
                } else if (this.player.posX < actor.posX) {
                    actor.setMoveDir((byte) 4);
                    actor.setAction((byte) 1);
                    actor.aiTimer = 0;
                    actor.aiDelay = 4;
                } else {
                    actor.setMoveDir((byte) 3);
                    actor.setAction((byte) 1);
                    actor.aiTimer = 0;
                    actor.aiDelay = 4;
                }
            } else if (roll < 85) {
                // Under 50 px it takes action 24 plus a hit spark at the actor. Under 100 it takes
                // action 25. Under 150 it takes action 23 with a kind-28 effect moving at twice
                // the actor's speedX. Beyond that it does nothing.
                if (distanceX(this.player, actor) < 50) {
                    actor.setAction((byte) 24);
                    this.spawnHitSpark(actor.isFlipped(), actor.posX, actor.posY);
                } else if (distanceX(this.player, actor) < 100) {
                    actor.setAction((byte) 25);
                } else if (distanceX(this.player, actor) < 150) {
                    actor.setAction((byte) 23);
                    for (int j = 0; j < this.effects.length; ++j) {
                        if (!this.effects[j].isActive()) {
                            this.effects[j].setKind((byte) 28);
                            this.effects[j].setAction((byte) 1);
                            this.effects[j].posX = actor.posX;
                            this.effects[j].posY = actor.posY;
                            this.effects[j].speedX = actor.speedX << 1;
                            this.effects[j].resetBounds();
                            this.effects[j].setFlipped(actor.isFlipped());
                            this.effects[j].setActive(true);
                            this.effects[j].frame = 0;
                            this.effects[j].frameTimer = 0;
                            break;
                        }
                    }
                }
            } else {
                actor.setAction((byte) 0);
            }
            actor.aiTimer = 0;
            actor.aiDelay = 10;
        }
        ++actor.aiTimer;
    }

    public static int distanceX(final Actor from, final Actor to) {
        // Absolute horizontal distance, so the result is the same in either argument order.
        int distance;
        if (from.posX > to.posX) {
            distance = from.posX - to.posX;
        } else {
            distance = to.posX - from.posX;
        }
        return distance;
    }

    public final void setInvulnerable(final int ticks) {
        // tickTimers clears the flag after ticks calls. With ticks of 0 the flag is set, but
        // tickTimers never reaches the clearing branch.
        this.invulnerableTimer = ticks;
        this.invulnerable = true;
    }

    public final void tickTimers() {
        // Each flag clears on the call that brings its timer to 0, so setInvulnerable(2) is
        // cleared on the second call.
        if (this.invulnerableTimer > 0) {
            --this.invulnerableTimer;
            if (this.invulnerableTimer == 0) {
                this.invulnerable = false;
            }
        }
        if (this.flashTimer > 0) {
            --this.flashTimer;
            if (this.flashTimer == 0) {
                this.flashing = false;
            }
        }
    }

    public final boolean canInteract() {
        // In stage 126, currentScreen 31 blocks interaction regardless of engine.interactEnabled.
        if (currentScreen == 31 && stageId == 126) {
            return false;
        }
        return this.engine.interactEnabled;
    }

    public final boolean isInvulnerable() {
        return this.invulnerable;
    }

    public final boolean isFlashing() {
        return this.flashing;
    }

    public final boolean isChargedAttackActive() {
        // attackC's action 25, from a grounded useAttackC, is not counted.
        if (this.attackA.isActive() && this.attackA.action == 25) {
            return true;
        }
        if (this.attackB.isActive() && this.attackB.action == 25) {
            return true;
        }
        return false;
    }

    public final boolean isLastBossTurn() {
        if (GameCanvas2.verifyHash0()) {
            return false;
        }
        // True only on frame 0 of an active charged attackB.
        return this.attackB.isActive() && this.attackB.action == 25 && this.attackB.frame == 0;
    }

    public final boolean isDialogOpen() {
        // Screens 33, 36 and 127 always count as open. Other screens defer to
        // stageEvent.isShowing.
        switch (currentScreen) {
            case 33:
            case 36:
            case 127: {
                return true;
            }
            default: {
                return this.engine.stageEvent.isShowing();
            }
        }
    }

    public static boolean saveExists(final String name) {
        // Names over 32 characters, the record store name limit, are refused up front. Opening
        // with create set means checking a missing name creates an empty store, which is then
        // reported as absent.
        if (name.length() > 32) {
            return false;
        }
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final int records = store.getNumRecords();
            store.closeRecordStore();
            if (records != 0) {
                return true;
            }
        } catch (Exception ex) {}
        return false;
    }

    public static RecordStore openStore(final String name) {
        // An empty store gets a one-byte placeholder, so record 1 exists for setRecord(1, …) to
        // overwrite. On failure this returns null, the save methods' setRecord then throws inside
        // their try, and the save is skipped.
        if (name.length() > 32) {
            return null;
        }
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                final byte[] array = {-1};
                store.addRecord(array, 0, array.length);
            }
            return store;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void saveBaseGame() {
        // Writes a starting base record in the layout loadStage reads: no gold or items, stacks of
        // 1 for items 17 to 24, level 1, and starting stats from balanceTable row 0 with hp and mp
        // at their maxima. It needs loadBalanceTable to have run first.
        saveStore = openStore("ugame_project7_base");
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // equippedIdA, equippedIdB, selectedId, equippedIdC and wornTitle all start at −1,
            // meaning empty.
            dataOutputStream.writeByte(-1);
            dataOutputStream.writeByte(-1);
            dataOutputStream.writeByte(-1);
            dataOutputStream.writeByte(-1);
            dataOutputStream.writeByte(-1);
            // Gold 0, then a slot count of 0 with no bytes after it.
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);
            for (int i = 0; i < 26; ++i) {
                dataOutputStream.writeInt(0);
            }
            for (int j = 0; j < 5; ++j) {
                dataOutputStream.writeInt(0);
            }
            // Full-list count of 0, again with no bytes after it.
            dataOutputStream.writeInt(0);
            for (int k = 0; k < 8; ++k) {
                dataOutputStream.writeInt(1);
            }
            for (int l = 0; l < 8; ++l) {
                dataOutputStream.writeInt(0);
            }
            for (int n = 0; n < 8; ++n) {
                dataOutputStream.writeBoolean(false);
            }
            // skillPoints starts at 1.
            dataOutputStream.writeInt(1);
            for (int n2 = 0; n2 < 3; ++n2) {
                switch (n2) {
                    case 0: {
                        for (int n3 = 0; n3 < 6; ++n3) {
                            dataOutputStream.writeByte(0);
                        }
                        break;
                    }
                    case 1: {
                        for (int n4 = 0; n4 < 5; ++n4) {
                            dataOutputStream.writeByte(0);
                        }
                        break;
                    }
                    default: {
                        for (int n5 = 0; n5 < 6; ++n5) {
                            dataOutputStream.writeByte(0);
                        }
                        break;
                    }
                }
            }
            // Level 1 and 0 experience, then hp and maxHp both from column 4 and mp and maxMp both
            // from column 6.
            dataOutputStream.writeInt(1);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(balanceTable[0][4]);
            dataOutputStream.writeInt(balanceTable[0][4]);
            dataOutputStream.writeInt(balanceTable[0][6]);
            dataOutputStream.writeInt(balanceTable[0][6]);
            dataOutputStream.writeInt(balanceTable[0][8]);
            dataOutputStream.writeInt(balanceTable[0][10]);
            dataOutputStream.writeInt(balanceTable[0][12]);
            dataOutputStream.writeInt(balanceTable[0][15]);
            dataOutputStream.writeInt(balanceTable[0][18]);
            // Closing flushes the data stream, so toByteArray holds the whole record.
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            saveStore.setRecord(1, byteArray, 0, byteArray.length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    public final void saveMapData() {
        // Writes a fresh map record in the layout loadGameSlot reads, resuming at stage 126.
        saveStore = openStore("ugame_project7_map");
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(126);
            // Only nodeDone row 0 starts done. The row lengths come from engine, so the record
            // matches loadGameSlot only while those lengths stay the same between save and load.
            for (int i = 0; i < this.engine.nodeDone.length; ++i) {
                for (int j = 0; j < this.engine.nodeDone[i].length; ++j) {
                    if (i == 0) {
                        dataOutputStream.writeBoolean(true);
                    } else {
                        dataOutputStream.writeBoolean(false);
                    }
                }
            }
            // state 0, then quest accepted and finished both true, index 0 and progress 0.
            dataOutputStream.writeByte(0);
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeInt(0);
            // 12 title flags, all off, matching the 12 read into titleSet.flags.
            for (int k = 0; k < 12; ++k) {
                dataOutputStream.writeBoolean(false);
            }
            // unlocked count of 8 followed by eight false flags. loadGameSlot sizes unlocked from
            // this count.
            dataOutputStream.writeInt(8);
            for (int l = 0; l < 8; ++l) {
                dataOutputStream.writeBoolean(false);
            }
            // maxCombo, killCount, itemUseCount and framesPlayed all start at 0.
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            saveStore.setRecord(1, byteArray, 0, byteArray.length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    public final void saveMap() {
        // Stores the current stage, then the player record through saveBaseState.
        this.saveMapState(stageId, true);
    }

    public final void saveBaseState() {
        saveStore = openStore("ugame_project7_base");
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Field order must match loadStage's read sequence exactly. Inserting or widening a
            // field shifts every later read.
            dataOutputStream.writeByte(this.engine.equippedIdA);
            dataOutputStream.writeByte(this.engine.equippedIdB);
            dataOutputStream.writeByte(this.engine.selectedId);
            dataOutputStream.writeByte(this.engine.equippedIdC);
            dataOutputStream.writeByte(this.engine.wornTitle);
            dataOutputStream.writeInt(this.gold);
            // Each id list is written as its length, then that many bytes, which loadStage reads
            // back into a new array.
            dataOutputStream.writeInt(this.engine.slotItemIds.length);
            if (this.engine.slotItemIds.length > 0) {
                for (int i = 0; i < this.engine.slotItemIds.length; ++i) {
                    dataOutputStream.writeByte(this.engine.slotItemIds[i]);
                }
            }
            for (int j = 0; j < 26; ++j) {
                dataOutputStream.writeInt(this.engine.bag.getCount((byte) j));
            }
            for (int k = 0; k < 5; ++k) {
                dataOutputStream.writeInt(this.engine.bag.getTimer((byte) (k + 6)));
            }
            dataOutputStream.writeInt(this.engine.fullItemIds.length);
            if (this.engine.fullItemIds.length > 0) {
                for (int l = 0; l < this.engine.fullItemIds.length; ++l) {
                    dataOutputStream.writeByte(this.engine.fullItemIds[l]);
                }
            }
            for (int n = 0; n < 8; ++n) {
                dataOutputStream.writeInt(this.engine.bag.getStack((byte) (n + 17)));
            }
            for (int n2 = 0; n2 < 8; ++n2) {
                dataOutputStream.writeInt(this.engine.bag.getDuration((byte) (n2 + 17)));
            }
            for (int n3 = 0; n3 < 8; ++n3) {
                dataOutputStream.writeBoolean(this.engine.bag.isBuffActive((byte) (n3 + 17)));
            }
            dataOutputStream.writeInt(this.skillPoints);
            for (int n4 = 0; n4 < 3; ++n4) {
                switch (n4) {
                    case 0: {
                        for (int n5 = 0; n5 < 6; ++n5) {
                            dataOutputStream.writeByte(this.engine.skillLevels[0][n5][0]);
                        }
                        break;
                    }
                    case 1: {
                        for (int n6 = 0; n6 < 5; ++n6) {
                            dataOutputStream.writeByte(this.engine.skillLevels[1][n6][0]);
                        }
                        break;
                    }
                    default: {
                        for (int n7 = 0; n7 < 6; ++n7) {
                            dataOutputStream.writeByte(this.engine.skillLevels[2][n7][0]);
                        }
                        break;
                    }
                }
            }
            // Level comes first, then experience, hp, maxHp, mp, maxMp and the five stats, the
            // same order saveBaseGame writes.
            dataOutputStream.writeInt(this.player.level);
            dataOutputStream.writeInt(this.experience);
            dataOutputStream.writeInt(this.player.hp);
            dataOutputStream.writeInt(this.player.maxHp);
            dataOutputStream.writeInt(this.player.mp);
            dataOutputStream.writeInt(this.player.maxMp);
            dataOutputStream.writeInt(this.player.power);
            dataOutputStream.writeInt(this.player.defense);
            dataOutputStream.writeInt(this.player.critRate);
            dataOutputStream.writeInt(this.player.accuracy);
            dataOutputStream.writeInt(this.player.evasion);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            saveStore.setRecord(1, byteArray, 0, byteArray.length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    public final void saveMapState(final byte stage, final boolean withPlayer) {
        saveStore = openStore("ugame_project7_map");
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // stage is stored as the stage to resume. saveMap passes the current stageId.
            dataOutputStream.writeByte(stage);
            // nodeDone is written row by row with the engine's current row lengths.
            for (int i = 0; i < this.engine.nodeDone.length; ++i) {
                for (int j = 0; j < this.engine.nodeDone[i].length; ++j) {
                    dataOutputStream.writeBoolean(this.engine.nodeDone[i][j]);
                }
            }
            // GameCanvas2.state and the quest fields follow, then the twelve title flags.
            dataOutputStream.writeByte(GameCanvas2.state);
            dataOutputStream.writeBoolean(this.engine.quest.accepted);
            dataOutputStream.writeBoolean(this.engine.quest.finished);
            dataOutputStream.writeByte(this.engine.quest.index);
            dataOutputStream.writeInt(this.engine.quest.progress);
            for (int k = 0; k < 12; ++k) {
                dataOutputStream.writeBoolean(this.engine.titleSet.isUnlocked(k));
            }
            // unlocked is written with its length first, so loadGameSlot can rebuild an array of
            // any size.
            dataOutputStream.writeInt(this.unlocked.length);
            for (int l = 0; l < this.unlocked.length; ++l) {
                dataOutputStream.writeBoolean(this.unlocked[l]);
            }
            dataOutputStream.writeInt(this.maxCombo);
            dataOutputStream.writeInt(this.killCount);
            dataOutputStream.writeInt(this.itemUseCount);
            dataOutputStream.writeInt(this.framesPlayed);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            saveStore.setRecord(1, byteArray, 0, byteArray.length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {}
        // The player record follows the map record only when withPlayer is true.
        if (withPlayer) {
            this.saveBaseState();
        }
    }

    public final void loadGameSlot() {
        // Reads the map record in saveMapState's order. stageId is only set here; a later
        // loadStage builds the stage.
        saveStore = openStore("ugame_project7_map");
        if (saveStore != null) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(1)));
                stageId = dataInputStream.readByte();
                for (int i = 0; i < this.engine.nodeDone.length; ++i) {
                    for (int j = 0; j < this.engine.nodeDone[i].length; ++j) {
                        this.engine.nodeDone[i][j] = dataInputStream.readBoolean();
                    }
                }
                GameCanvas2.state = dataInputStream.readByte();
                // Java evaluates arguments left to right, so these four reads consume the fields
                // in the written order: accepted, finished, index, progress.
                this.engine.quest.setState(dataInputStream.readBoolean(), dataInputStream.readBoolean(), dataInputStream.readByte(), dataInputStream.readInt());
                for (int k = 0; k < 12; ++k) {
                    // Title flags go straight into titleSet.owned.
                    this.engine.titleSet.owned[k] = dataInputStream.readBoolean();
                }
                // A new array replaces unlocked only once this count is read. A failure before
                // that point leaves the old array, or null, in place.
                this.unlocked = new boolean[dataInputStream.readInt()];
                for (int l = 0; l < this.unlocked.length; ++l) {
                    this.unlocked[l] = dataInputStream.readBoolean();
                }
                this.maxCombo = dataInputStream.readInt();
                this.killCount = dataInputStream.readInt();
                this.itemUseCount = dataInputStream.readInt();
                this.framesPlayed = dataInputStream.readInt();
            } catch (Exception ex) {}
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {}
        }
        // The store is closed above and the reference dropped; it stays available by name.
        saveStore = null;
    }

    // Reads "[n]...[/n]" blocks of '|'-terminated numbers from /data.ugt; 'e' characters are skipped.
    public static void loadBalanceTable() {
        try {
            // Allocated before reading, so after a failure the rows not yet parsed stay 0.
            balanceTable = new int[28][24];
            final String text = PackReader.readTextResource("/data.ugt");
            // Section i fills row i − 1. Each '|' ends a number and moves to the next column,
            // digits after the last '|' are dropped, and 'e' is skipped, so "1e0|" parses as 10. A
            // section with more than 24 numbers, or an empty number, throws and stops parsing.
            for (int i = 1; i <= 28; ++i) {
                final String section = Random.extractSection(text, "[" + i + "]", "[/" + i + "]", 0);
                int column = 0;
                String digits = "";
                for (int j = 0; j < section.length(); ++j) {
                    if (section.substring(j, j + 1).equals("|")) {
                        balanceTable[i - 1][column] = Integer.parseInt(digits);
                        ++column;
                        digits = "";
                    } else if (!section.substring(j, j + 1).equals("e")) {
                        digits += section.substring(j, j + 1);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void applyBalance(final byte row, final Actor actor) {
        // Each stat is base plus growth per level above 1, read from the given row. row must be 0
        // to 27, and actor.level must be set before the call. For example, a column 4 of 100 and a
        // column 5 of 20 at level 3 give maxHp 140.
        actor.expReward = balanceTable[row][0];
        actor.expReward += balanceTable[row][1] * (actor.level - 1);
        actor.goldReward = balanceTable[row][2];
        actor.goldReward += balanceTable[row][3] * (actor.level - 1);
        actor.maxHp = balanceTable[row][4];
        actor.maxHp += balanceTable[row][5] * (actor.level - 1);
        actor.hp = actor.maxHp;
        actor.maxMp = balanceTable[row][6];
        actor.maxMp += balanceTable[row][7] * (actor.level - 1);
        actor.mp = actor.maxMp;
        actor.power = balanceTable[row][8];
        actor.power += balanceTable[row][9] * (actor.level - 1);
        actor.defense = balanceTable[row][10];
        // Defense grows every second level. At level 5 that is (5 − 1)/2 = 2 steps of column 11.
        actor.defense += balanceTable[row][11] * ((actor.level - 1) / 2);
        actor.critRate = balanceTable[row][12];
        // Crit, accuracy and evasion grow in steps. With column 14 at 5, level 12 adds 12/5 = 2
        // times column 13. A zero interval skips the growth instead of dividing.
        if (balanceTable[row][14] > 0) {
            actor.critRate += balanceTable[row][13] * (actor.level / balanceTable[row][14]);
        }
        actor.accuracy = balanceTable[row][15];
        if (balanceTable[row][17] > 0) {
            actor.accuracy += balanceTable[row][16] * (actor.level / balanceTable[row][17]);
        }
        actor.evasion = balanceTable[row][18];
        if (balanceTable[row][20] > 0) {
            actor.evasion += balanceTable[row][19] * (actor.level / balanceTable[row][20]);
        }
        // Movement values come straight from columns 21 to 23 and do not scale with level.
        actor.speedX = balanceTable[row][21];
        actor.jumpPower = balanceTable[row][22];
        actor.speedY = balanceTable[row][23];
    }
}
