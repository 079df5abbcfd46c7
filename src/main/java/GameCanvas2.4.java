import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;


/**
 * Canvas for the game screens. loadScene swaps in the resources for one state byte.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

    /**
     * State values are sparse and must fit in a byte. loadScene also handles 9, 31, 32 and 126,
     * which have no named constant.
     */
    public static final byte ST_INIT = 0;
    public static final byte ST_SYS = 1;
    public static final byte ST_CG = 2;
    public static final byte ST_CGTUT = 3;
    public static final byte ST_COVER = 4;
    public static final byte ST_ABOUT = 5;
    public static final byte ST_HELP = 6;
    public static final byte ST_WORLDMAP = 20;
    public static final byte ST_LOAD = 30;
    public static final byte ST_SYSTEM = 33;
    public static final byte ST_BUYPROPER = 35;
    public static final byte ST_P1END0 = 51;

    /**
     * Assigns only the fields the given state needs. Fields loaded for earlier states keep their
     * values, and states without a case get only the common steps before and after the switch.
     */
    public final void loadScene(byte state) {
        // Cleared on every scene change, before effects or resources are set up.
        GameCanvas2.tickCount = 0;

        initEffects(state);
        switch (state) {
            case ST_INIT:
                this.logoSide = Random.createImage("logo_m");
                this.logoBackground = Random.createImage("logo_s");
                this.logoMain = Random.createImage("logo_c");
                break;

            case ST_SYS:

                this.cornerIcon = loadImage("res_else", "music_button");
                this.dialogFrame = loadImage("res_else", "music_text");

                break;

            case ST_CG: {
                // These counters restart at 0 on each entry, so a replay does not resume
                // mid-sequence.
                this.skipBlink = 0;
                this.cgFrame = 0;

                this.cgTimer = 0;

                // Images from this archive are read one after another through the same stream,
                // which is closed right after the last one.
                DataInputStream is = loader.readHeader("res_cg.bmi");
                this.cgBlackLine = loadPng(is, "cg_blackline");
                this.backdropImageK = loadPng(is, "cg_cover");
                this.backdropImageN = loadPng(is, "cg_cover_eff");
                this.backdropImageG = loadPng(is, "cg_hill");
                this.backdropImageH = loadPng(is, "cg_hill_eff");
                this.backdropImageJ = loadPng(is, "cg_hill_man");
                this.backdropImageI = loadPng(is, "cg_hill_poetry");
                this.cgManImage = loadPng(is, "cg_logo");
                this.cgManName = loadPng(is, "cg_man");
                this.backdropImageB = loadPng(is, "cg_man_back");
                this.backdropImageC = loadPng(is, "cg_man_name");
                this.backdropImageD = loadPng(is, "cg_woman");
                this.backdropImageE = loadPng(is, "cg_woman_back");
                this.backdropImageF = loadPng(is, "cg_woman_name");
                loader.close(is);

                this.playMidi("/sprite/ani_r_c.sprite");

            }
                break;

            case ST_CGTUT: {
                this.skipBlink = 0;
                // These counters restart at 0 on each entry, as in ST_CG.
                this.introPhase = 0;
                this.phaseFrame = 0;

                // This image is in the res_cg archive, so it is fetched on its own rather than
                // through the res_cg_tut stream opened next. loadImage takes the archive name
                // without the .bmi suffix.
                this.cgBlackLine = loadImage("res_cg", "cg_blackline");

                DataInputStream is = loader.readHeader("res_cg_tut.bmi");
                this.phaseImageA = loadPng(is, "cg_tut01");
                this.phaseImageB = loadPng(is, "cg_tut02");
                this.phaseImageC = loadPng(is, "cg_tut03");
                this.phaseImageD = loadPng(is, "cg_tut04");
                this.phaseImageE = loadPng(is, "cg_tut05");
                this.phaseImageF = loadPng(is, "cg_tut06");
                loader.close(is);

                // The first panel spans y = 10 to 310. The other six share one box from y = 185 to
                // 295, the same bottom edge as the final panel in state 126 (205 + 90).
                this.introPanelA = new TextPanel(
                        (byte) 1, "/info_cg_tut_00.ugt", 10, 10,
                        220, 300, true);
                this.introPanelB = new TextPanel(
                        (byte) 0, "/info_cg_tut_01.ugt", 10, 185,
                        220, 110, true);
                this.introPanelC = new TextPanel(
                        (byte) 0, "/info_cg_tut_02.ugt", 10, 185,
                        220, 110, true);
                this.introPanelD = new TextPanel(
                        (byte) 0, "/info_cg_tut_03.ugt", 10, 185,
                        220, 110, true);
                this.introPanelE = new TextPanel(
                        (byte) 0, "/info_cg_tut_04.ugt", 10, 185,
                        220, 110, true);
                this.introPanelF = new TextPanel(
                        (byte) 0, "/info_cg_tut_05.ugt", 10, 185,
                        220, 110, true);
                this.introPanelG = new TextPanel(
                        (byte) 0, "/info_cg_tut_06.ugt", 10, 185,
                        220, 110, true);

            }

                break;

            case ST_COVER: {

                // the continue entry is offered only when a save exists
                this.menuIndex = 0;
                if (GameState.saveExists("ugame_project7_base")) {

                    this.menuIndex = 1;
                }

                DataInputStream is = loader.readHeader("res_cg.bmi");
                this.cgBlackLine = loadPng(is, "cg_blackline");

                this.backdropImageK = loadPng(is, "cg_cover");
                this.coverArrow = loadPng(is, "cover_arrow");
                this.coverCmd = loadPng(is, "cover_back");
                // Unlike its neighbours, this image is not taken from the open res_cg stream.
                this.coverTitle = Random.createImage("cover_cmd");
                this.backdropImageM = loadPng(is, "cover_logo");
                this.backdropImageL = loadPng(is, "cover_title");
                loader.close(is);

                // Each band is fullHeight/3/3 tall, which for non-negative ints equals
                // fullHeight/9. The five bands stack from y = 20, with shifts giving the 2x and 4x
                // offsets. With fullHeight 320 the band height is 35 and the tops are 20, 55, 90,
                // 125 and 160. Across bottomBar, cloud and bird, only the last two arguments
                // differ from layer to layer.
                this.bottomBar.setLayer(0, 0, 20, GameScreen.halfWidth,
                        GameScreen.fullHeight
                                / 3 / 3, -3, 7);
                this.bottomBar.setLayer(1, 0, 20 + GameScreen.fullHeight / 3 / 3,
                        GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3,
                        -1,
                        7);
                this.bottomBar.setLayer(2, 0,
                        20 + (GameScreen.fullHeight / 3 / 3 << 1),
                        GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3,
                        1,
                        7);
                this.bottomBar.setLayer(3, 0,
                        20 + GameScreen.fullHeight / 3 / 3 * 3,
                        GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3,
                        -2, 7);
                this.bottomBar.setLayer(4, 0,
                        20 + (GameScreen.fullHeight / 3 / 3 << 2),
                        GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3,
                        -4, 7);

                this.cloud.setLayer(0, 0, 20, GameScreen.halfWidth,
                        GameScreen.fullHeight
                                / 3 / 3, -2, 6);
                this.cloud.setLayer(1, 0, 20 + GameScreen.fullHeight / 3 / 3,
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -3, 6);
                this.cloud.setLayer(2, 0,
                        20 + (GameScreen.fullHeight / 3 / 3 << 1),
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -4, 6);
                this.cloud.setLayer(3, 0,
                        20 + GameScreen.fullHeight / 3 / 3 * 3,
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -5, 6);
                this.cloud.setLayer(4, 0,
                        20 + (GameScreen.fullHeight / 3 / 3 << 2),
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -6, 6);
                this.bird.setLayer(0, 0, 20, GameScreen.halfWidth,
                        GameScreen.fullHeight
                                / 3 / 3, -2, 4);
                this.bird.setLayer(1, 0, 20 + GameScreen.fullHeight / 3 / 3,
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -2, 4);
                this.bird.setLayer(2, 0,
                        20 + (GameScreen.fullHeight / 3 / 3 << 1),
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -4, 4);
                this.bird.setLayer(3, 0,
                        20 + GameScreen.fullHeight / 3 / 3 * 3,
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -3, 4);
                this.bird.setLayer(4, 0,
                        20 + (GameScreen.fullHeight / 3 / 3 << 2),
                        GameScreen.halfWidth,
                        GameScreen.fullHeight / 3 / 3, -2, 4);


                // Mode 2 never starts music here. When bgmPlayer already exists, nothing is
                // started or resumed, so the current track keeps playing.
                if (GameState.mode != 2
                        && GameCanvas2.bgmPlayer == null) {

                    this.playMidi("/sprite/ani_r_c.sprite");
                    this.resumeMusic();

                }
            }
                break;

            case ST_ABOUT:

                this.aboutInfo = new TextPanel(
                        (byte) 6, "/info_about.ugt", 13, 33,
                        202, 265, true);
                this.pageImageC = loadImage("res_proper", "page_back");

                break;

            case ST_HELP:

                this.helpInfo = new TextPanel((byte) 6,
                        "/info_help.ugt", 13, 33, 202, 265, true);
                this.pageImageC = loadImage("res_proper", "page_back");
                break;

            case 9:
                this.menuImageB = loadImage("res_else", "save_button");
                this.menuImageA = loadImage("res_else", "save_text");
                break;

            case ST_WORLDMAP: {

                // Cleared on every entry, whatever it held from an earlier visit.
                this.worldInit = false;
                // nodePositions and nodeTypes have the same shape: six groups, with one node in
                // group 0 and five in each of the others. An entry added to one table needs a
                // matching entry at the same indices in the other. The inner arrays allocated here
                // are replaced by the makeIntPair results.
                this.nodePositions = new int[6][][];
                this.nodePositions[0] = new int[1][2];
                this.nodePositions[0][0] = makeIntPair(174, 69);
                this.nodePositions[1] = new int[5][2];
                this.nodePositions[1][0] = makeIntPair(176, 95);
                this.nodePositions[1][1] = makeIntPair(154, 99);
                this.nodePositions[1][2] = makeIntPair(143, 116);
                this.nodePositions[1][3] = makeIntPair(125, 92);
                this.nodePositions[1][4] = makeIntPair(120, 114);
                this.nodePositions[2] = new int[5][2];
                this.nodePositions[2][0] = makeIntPair(121, 163);
                this.nodePositions[2][1] = makeIntPair(108, 179);
                this.nodePositions[2][2] = makeIntPair(46, 197);
                this.nodePositions[2][3] = makeIntPair(41, 175);
                this.nodePositions[2][4] = makeIntPair(48, 156);
                this.nodePositions[3] = new int[5][2];
                this.nodePositions[3][0] = makeIntPair(141, 32);
                this.nodePositions[3][1] = makeIntPair(121, 36);
                this.nodePositions[3][2] = makeIntPair(98, 35);
                this.nodePositions[3][3] = makeIntPair(84, 54);
                this.nodePositions[3][4] = makeIntPair(64, 44);
                this.nodePositions[4] = new int[5][2];
                this.nodePositions[4][0] = makeIntPair(190, 116);
                this.nodePositions[4][1] = makeIntPair(210, 130);
                this.nodePositions[4][2] = makeIntPair(192, 150);
                this.nodePositions[4][3] = makeIntPair(220, 160);
                this.nodePositions[4][4] = makeIntPair(205, 185);
                this.nodePositions[5] = new int[5][2];
                this.nodePositions[5][0] = makeIntPair(198, 217);
                this.nodePositions[5][1] = makeIntPair(189, 242);
                this.nodePositions[5][2] = makeIntPair(169, 271);
                this.nodePositions[5][3] = makeIntPair(138, 270);
                this.nodePositions[5][4] = makeIntPair(96, 268);
                this.nodeTypes = new byte[6][];
                this.nodeTypes[0] = new byte[1];
                this.nodeTypes[0][0] = 4;
                this.nodeTypes[1] = new byte[5];
                this.nodeTypes[1][0] = 9;
                this.nodeTypes[1][1] = 6;
                this.nodeTypes[1][2] = 6;
                this.nodeTypes[1][3] = 7;
                this.nodeTypes[1][4] = 4;
                this.nodeTypes[2] = new byte[5];
                this.nodeTypes[2][0] = 5;
                this.nodeTypes[2][1] = 6;
                this.nodeTypes[2][2] = 10;
                this.nodeTypes[2][3] = 4;
                this.nodeTypes[2][4] = 1;
                this.nodeTypes[3] = new byte[5];
                this.nodeTypes[3][0] = 8;
                this.nodeTypes[3][1] = 6;
                this.nodeTypes[3][2] = 6;
                this.nodeTypes[3][3] = 6;
                this.nodeTypes[3][4] = 3;
                this.nodeTypes[4] = new byte[5];
                this.nodeTypes[4][0] = 4;
                this.nodeTypes[4][1] = 4;
                this.nodeTypes[4][2] = 4;
                this.nodeTypes[4][3] = 4;
                this.nodeTypes[4][4] = 4;
                this.nodeTypes[5] = new byte[5];
                this.nodeTypes[5][0] = 4;
                this.nodeTypes[5][1] = 4;
                this.nodeTypes[5][2] = 5;
                this.nodeTypes[5][3] = 6;
                this.nodeTypes[5][4] = 3;
            }
                this.backgroundImage3 = loadImage("res_map_world",
                        "worldmap_back");
                this.mapImageA = loadImage("res_map_world", "worldmap_arrow");
                this.mapImageB = loadImage("res_map_world", "worldmap_clew");
                this.selectionImage = loadImage("res_map_world", "worldmap_button");
                // Entering the world map always switches to the town track and resumes it, whereas
                // the cover starts music only when no player exists.
                this.playMidi("/music_town.mid");
                this.resumeMusic();

                break;

            case ST_LOAD: {
                // Both start empty on each entry.
                this.blockSize = 0;
                this.blockImage = loadImage("res_else", "loading");
                this.loadingText = "";
            }
                break;

            case 31:
                // When menuOpen is true, bgmPlayer must already exist, because getState is
                // called on it directly. Playback resumes only if the player is not in the STARTED
                // state.
                if (this.menuOpen && GameCanvas2.bgmPlayer.getState() != Player.STARTED) {
                    this.resumeMusic();
                }
                break;

            case 32: {
                // Row lengths 6, 5 and 6 must stay equal to those of skillData and nodeOffsets
                // below. Each panel takes the section keyed by its tree letter and index: "[a0]"
                // to "[a5]", "[b0]" to "[b4]" and "[c0]" to "[c5]".
                this.cellGrid = new TextPanel[3][];
                this.cellGrid[0] = new TextPanel[6];
                this.cellGrid[1] = new TextPanel[5];
                this.cellGrid[2] = new TextPanel[6];
                String text = "";
                // If the read throws, only a stack trace is printed, and the panels below are
                // still created from the default text.
                try {
                    text = PackReader.readTextResource("/info_jm.ugt");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < this.cellGrid[0].length; i++) {
                    this.cellGrid[0][i] = new TextPanel((byte) 3,
                            Random.getSection(text, "[a" + i + "]", "e", 0), 31, 260, 196,
                            40, false);
                }
                for (int i = 0; i < this.cellGrid[1].length; i++) {
                    this.cellGrid[1][i] = new TextPanel((byte) 3,
                            Random.getSection(text, "[b" + i + "]", "e", 0), 31, 260, 196,
                            40, false);
                }
                for (int i = 0; i < this.cellGrid[2].length; i++) {
                    this.cellGrid[2][i] = new TextPanel((byte) 3,
                            Random.getSection(text, "[c" + i + "]", "e", 0), 31, 260, 196,
                            40, false);
                }
                // Rows per tree (6, 5, 6) match cellGrid and nodeOffsets, and the same
                // index is used in all three tables. The second value is -1 or the index of an
                // earlier row in the same tree, never a later one. For example, row 4 of every
                // tree points at row 3.
                this.skillData = new int[3][][];
                this.skillData[0] = new int[6][];
                this.skillData[0][0] = makeIntQuint(5, -1, 200, 1, 1);
                this.skillData[0][1] = makeIntQuint(6, 0, 300, 10, 2);
                this.skillData[0][2] = makeIntQuint(15, 1, 5000, 1, 1);
                this.skillData[0][3] = makeIntQuint(5, -1, 250, 10, 3);
                this.skillData[0][4] = makeIntQuint(10, 3, 500, 10, 4);
                this.skillData[0][5] = makeIntQuint(10, 4, 2000, 5, 10);
                this.skillData[1] = new int[5][];
                this.skillData[1][0] = makeIntQuint(3, -1, 100, 1, 1);
                this.skillData[1][1] = makeIntQuint(4, 0, 200, 10, 2);
                this.skillData[1][2] = makeIntQuint(10, 1, 3000, 1, 1);
                this.skillData[1][3] = makeIntQuint(15, -1, 500, 10, 1);
                this.skillData[1][4] = makeIntQuint(15, 3, 2000, 10, 1);
                this.skillData[2] = new int[6][];
                this.skillData[2][0] = makeIntQuint(1, -1, 50, 1, 1);
                this.skillData[2][1] = makeIntQuint(2, 0, 300, 10, 2);
                this.skillData[2][2] = makeIntQuint(15, 1, 5000, 1, 1);
                this.skillData[2][3] = makeIntQuint(12, -1, 1000, 1, 1);
                this.skillData[2][4] = makeIntQuint(20, 3, 3000, 10, 2);
                this.skillData[2][5] = makeIntQuint(45, 4, 4000, 10, 2);
                // Both are class-level calls on TextPanel rather than calls on one panel.
                this.dialog.layoutTitle(175, 240);
                this.dialog.layoutDescription(175, 240);
                DataInputStream is = loader.readHeader("res_proper.bmi");
                this.barFull = loadPng(is, "else_number_green");
                this.barEmpty = loadPng(is, "else_number_red");
                this.dividerImage = loadPng(is, "item_arm_uplevel");
                this.categoryImage = loadPng(is, "item_back");
                this.cellImage = loadPng(is, "item_box1_1");
                this.arrowSprite = loadPng(is, "item_box1_2");
                this.itemIconImage = loadPng(is, "item_choose_arrow");
                this.categoryNormalImage = loadPng(is, "item_cmd");
                this.itemFrameImage = loadPng(is, "item_text");
                this.pageImageA = loadPng(is, "jm_back_icon");
                this.coinIcon = loadPng(is, "jm_boardselect1");
                this.pageBack = loadPng(is, "jm_name");
                this.arrowImage3 = loadPng(is, "jm_skill_arrow");
                this.pageBox11 = loadPng(is, "jm_skill_text");
                this.iconSheet = loadPng(is, "name_text");
                this.pageImageC = loadPng(is, "page_back");
                this.pageBox12 = loadPng(is, "page_box1_1");
                this.pageBox21 = loadPng(is, "page_box1_2");
                this.pageImageB = loadPng(is, "page_jm_back1");
                this.backIcon = loadPng(is, "page_text");
                this.badgeImageB = loadPng(is, "role_arm_text");
                this.barBack = loadPng(is, "role_difficulty");
                this.barFrame = loadPng(is, "role_text");
                loader.close(is);
                // This image is in res_ui, not in the res_proper stream just closed.
                this.badgeImageA = loadImage("res_ui", "role_arm_lv");
                // The third value numbers the entries across all three trees in order, 0 to 16.
                // Tree 0 holds 0 to 5, tree 1 holds 6 to 10 and tree 2 holds 11 to 16, so
                // nodeOffsets[1][2] carries 6 + 2 = 8. Adding or removing an entry shifts every
                // later number.
                this.nodeOffsets = new int[3][][];
                this.nodeOffsets[0] = new int[6][3];
                this.nodeOffsets[0][0] = makeIntTriple(25, 115, 0);
                this.nodeOffsets[0][1] = makeIntTriple(30, 141, 1);
                this.nodeOffsets[0][2] = makeIntTriple(18, 161, 2);
                this.nodeOffsets[0][3] = makeIntTriple(62, 46, 3);
                this.nodeOffsets[0][4] = makeIntTriple(68, 64, 4);
                this.nodeOffsets[0][5] = makeIntTriple(71, 90, 5);
                this.nodeOffsets[1] = new int[5][3];
                this.nodeOffsets[1][0] = makeIntTriple(37, 71, 6);
                this.nodeOffsets[1][1] = makeIntTriple(38, 103, 7);
                this.nodeOffsets[1][2] = makeIntTriple(51, 112, 8);
                this.nodeOffsets[1][3] = makeIntTriple(42, 48, 9);
                this.nodeOffsets[1][4] = makeIntTriple(45, 7, 10);
                this.nodeOffsets[2] = new int[6][3];
                this.nodeOffsets[2][0] = makeIntTriple(54, 86, 11);
                this.nodeOffsets[2][1] = makeIntTriple(64, 122, 12);
                this.nodeOffsets[2][2] = makeIntTriple(52, 174, 13);
                this.nodeOffsets[2][3] = makeIntTriple(50, 32, 14);
                this.nodeOffsets[2][4] = makeIntTriple(24, 35, 15);
                this.nodeOffsets[2][5] = makeIntTriple(10, 70, 16);
                // The grid and cursor start fresh on every entry, and slot, arrow, page, column
                // and bonusTimer all return to 0. State 35 resets the same grid and cursor but leaves
                // selectedSlot, arrowIndex and bonusTimer as they were.
                this.slotGrid = new int[5][4];
                this.cursorPos = new int[2];
                this.selectedSlot = 0;
                this.arrowIndex = 0;
                this.pageIndex = 0;
                this.columnIndex = 0;
                this.bonusTimer = 0;
            }
                break;

            case ST_SYSTEM:
                // Reset to 0 on each entry.
                this.dialogOffset = 0;
                this.loadingImageA = Random.createImage("system_text");
                this.loadingImageB = loadImage("res_menu", "system_choose");
                this.loadingImageC = loadImage("res_menu", "system_back");
                break;

            case ST_BUYPROPER: {
                // item_back, the item boxes, the choose arrow, item_text, jm_skill_arrow and
                // page_back are also loaded by state 32 into the same fields. Whichever of the two
                // states ran last determines what they hold.
                DataInputStream is = loader.readHeader("res_proper.bmi");
                this.pageImageD = loadPng(is, "buy_arrow");
                this.pageImageE = loadPng(is, "buy_bs");
                this.categoryImage = loadPng(is, "item_back");
                this.cellImage = loadPng(is, "item_box1_1");
                this.arrowSprite = loadPng(is, "item_box1_2");
                this.itemIconImage = loadPng(is, "item_choose_arrow");
                this.itemFrameImage = loadPng(is, "item_text");
                this.arrowImage3 = loadPng(is, "jm_skill_arrow");
                this.pageImageC = loadPng(is, "page_back");
                this.pageBox22 = loadPng(is, "page_box2_1");
                this.hintFrame = loadPng(is, "page_box2_2");
                loader.close(is);
                this.slotGrid = new int[5][4];
                this.cursorPos = new int[2];
                this.pointsType = 0;
                this.cursorX = 0;
                this.pageIndex = 0;
                this.columnIndex = 0;
                this.cursorY = 0;
            }
                break;

            case ST_P1END0: {
                // Each entry starts at page 0.
                this.saveNoticeStep = 0;
                this.noticeImageA = loadImage("res_else", "e_p_1_back");

            }
                break;

            case 126:
                this.coverImage = loadImage("res_cg_tut", "cg_final");
                this.cgFinalInfo = new TextPanel((byte) 0, "/info_cg_final.ugt", 10, 205, 220, 90, true);
                break;

            default:
                break;
        }

        // Runs after this state's fields are assigned, for every state including the default case.
        this.player.onKeyPressed(state);
    }

}
