import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main game Canvas, also run as a Runnable. The static block reads the data blob once per class
 * load; each constructor builds the game objects and loads the shared UI images.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
  public boolean suspended;
  /**
   * Static, so every canvas instance shares one current state.
   */
  public static byte state;
  public GameState gameState;
  public Quest quest;
  public GuideOverlay guide;
  public FontSet stageEvent;
  public CursorGrid titleSet;
  public static Slot[] entries;
  public ItemManager bag;
  private static PackReader loader;
  public TreasureShop treasureShop;
  private TextPanel[][] skillTexts;
  private StoryDialog storyDialog;
  private Image bigPetal;
  private byte menuMode;
  private SpriteLayer glowDots;
  public SpriteLayer sparkDots;
  private SpriteLayer glowRings;
  public SpriteLayer sparkRings;
  public SpriteLayer bloodEffect;
  private SpriteLayer frontPetals;
  private SpriteLayer middlePetals;
  private SpriteLayer backPetals;
  private boolean transitionActive;
  public boolean paused;
  /** Lets the hero use skills on a stage; GameState.canInteract reads it. */
  public boolean interactEnabled = true;
  private boolean fadingIn;
  private int fadeStep;
  private int slideDelay;
  private int fadeSteps;
  private byte nextState;
  private byte transitionType;
  private Image logoMain;
  private Image logoSide;
  private Image logoBackground;
  private int splashIndex;
  private int splashTick;
  private int frontPetalTimer;
  private int middlePetalTimer;
  private int phase;
  private int cgFrame;
  private Image cgBlackLine;
  private Image cgLogo;
  private Image cgManImage;
  private Image cgManBack;
  private Image cgManName;
  private Image cgWomanImage;
  private Image cgWomanBack;
  private Image cgWomanName;
  private Image cgHill;
  private Image cgHillEff;
  private Image cgHillPoetry;
  private Image cgHillMan;
  private Image cgCover;
  private Image coverTitle;
  private Image coverLogo;
  private Image cgCoverEff;
  private int skipBlink;
  private int promptBlink;
  private int introPhase;
  private int phaseFrame;
  private int phaseOffset;
  private Image cgTut1;
  private Image cgTut2;
  private Image cgTut3;
  private Image cgTut4;
  private Image cgTut5;
  private Image cgTut6;
  private TextPanel introText1;
  private TextPanel introText2;
  private TextPanel introText3;
  private TextPanel introText4;
  private TextPanel introText5;
  private TextPanel introText6;
  private TextPanel introText7;
  private Image cgFinal;
  private TextPanel cgFinalInfo;
  private Image coverBack;
  private Image coverCmd;
  private Image coverArrow;
  private int menuIndex;
  private int arrowOffset;
  private Image saveText;
  private Image saveButton;
  private Image fightIconLeft;
  private Image fightIconRight;
  private Image fightIconSkill;
  private int loadDelay;
  private Image loadingImage;
  private String loadingText;
  private Image systemText;
  private Image systemChoose;
  private Image systemBack;
  private int systemRow;
  private Image musicButton;
  private Image musicText;
  private TextPanel aboutInfo;
  private TextPanel helpInfo;
  private boolean musicEnabled;
  public boolean vibrationOn;
  private boolean enemyInfoVisible;
  private boolean titleVisible;
  private byte settingsIndex;
  private Image townSky;
  private Image townBamboo4;
  private Image townBamboo3;
  private Image townBamboo2;
  private Image townBamboo1;
  private Image townHouse1;
  private Image townHouse2;
  private Image townWell;
  private Image townGrass2;
  private Image townGrass1;
  private Image townExit;
  private Image townMow;
  private Image townRail;
  private Image townClothes;
  private Image forestBack;
  private Image forestFront;
  private Image forestFrontTop;
  private Image forestGrass;
  private Image cliffCloud;
  private Image cliffHill;
  private Image cliffSky1;
  private Image cliffSky2;
  private Image cliffStone;
  private Image cliffTree;
  private int cloudOffset;
  private int farOffset;
  private int nearOffset;
  private Image cliffBack;
  private Image cliffStone2;
  private Image cliffHill2;
  private Image cliffTree2;
  private Image precipiceBack;
  private Image precipiceHill;
  private Image precipiceJoss;
  private Image fortBack;
  private Image fortTower;
  private int townExitFrame;
  private int partEndFrames;
  private Image partEndBack;
  private Image bossHpBar;
  private Image bossBox;
  private Image bossName;
  private int noticeTimer;
  public static int tickCount;
  private static int errorTimer;
  private byte noticeType;
  private String[] noticeLines;
  private boolean noticeConfirmable;
  private boolean noticeCancellable;
  private int noticeGrowStep;
  private String[] choiceLines;
  private TextPanel infoDialogPanel;
  private int hintTimer;
  private int questFlashTimer;
  private int questX;
  private int questY;
  private Image bigDigits;
  private Image hitDigits;
  private Image criticalDigits;
  private Image hitText;
  private Image hitBack;
  private Image criticalEffect;
  private Image criticalBack;
  public static int comboCount;
  public static int lastCombo;
  public static int comboTimer;
  public static int comboPulse;
  public int flashFrames;
  private Image hpBar;
  private Image hpNumber;
  private Image autoIcon;
  public int moneyFrame;
  private Image npcDialogueIcon;
  public Image questTips;
  private int questIndex;
  public byte[] menuOptions;
  private String[] menuLabels;
  private byte optionIndex;
  public byte shopMode;
  public byte shopFocus;
  private byte buyState;
  private boolean costDialogOpen;
  private boolean noGoldShown;
  private int quantity;
  private int itemPrice;
  private int mapFrame;
  private Image worldMapBack;
  private Image worldMapButton;
  private Image worldMapArrow;
  private Image worldMapClew;
  private int worldRow;
  private int worldCol;
  private boolean worldInit;
  private int[][][] nodePositions;
  private byte[][] nodeTypes;
  public boolean[][] nodeDone;
  private int pulseCounter;
  public Image yesNoIcon;
  private String[] levelNames;
  private int frameCounter;
  public int bonusTimer;
  public byte popupState;
  private Image boardSelectIcon;
  private Image skillBoardSelect;
  private Image skillText;
  private Image pageFrame11;
  private Image pageFrame12;
  private Image pageFrame21;
  private Image pageFrame22;
  private Image pageText;
  private Image skillNames;
  private Image skillArrow;
  private Image jmBackIcon;
  private Image skillPageBack;
  private Image pageBackImage;
  private Image buyArrow;
  private Image buyLabels;
  public static Image heroHead;
  private Image skillIcons;
  private Image skillIconsDark;
  private Image armLevel;
  private Image armText;
  private Image moneyIcon;
  public Image digitFont;
  public Image systemDigits;
  private Image redDigits;
  private Image greenDigits;
  private Image roleText;
  private Image difficultyImage;
  private byte cursorCol;
  private byte cursorRow;
  private int[][][] nodeOffsets;
  private int[][][] skillData;
  public byte[][][] skillLevels;
  private byte pulseFrame;
  private byte pulseTimer;
  public boolean detailOpen;
  private boolean errorShown;
  private byte errorCode;
  private TextPanel detailPanel;
  private int[][] slotGrid;
  private int[] cursorPos;
  public int pageIndex;
  private int columnIndex;
  private Image itemBack;
  private Image itemCmd;
  public int arrowIndex;
  private Image itemBox1;
  private Image itemBox2;
  private Image itemText;
  private Image chooseArrow;
  public byte[] slotItemIds;
  public byte[] fullItemIds;
  private byte[] tabZeroItems;
  public byte[] tabZeroAltItems;
  private int cursorFrame;
  private boolean fullPopupOpen;
  private boolean slotPopupOpen;
  private byte popupOption;
  public byte equippedIdA;
  public byte equippedIdB;
  public byte selectedId;
  public byte equippedIdC;
  public boolean bagOpen;
  private Image armUpgradeImage;
  private boolean messageShown;
  private byte messageCode;
  private Image nameText;
  public byte selectedSlot;
  public byte wornTitle;
  public static boolean leftPressed;
  public static boolean rightPressed;
  private int recallCharge;
  private int comboCharge;
  private int actionHigh;
  private int actionLow;
  private static Image scrollBarIcon1;
  private static Image scrollBarIcon2;
  private static Player bgmPlayer;
  public static byte afterDialogue;
  private static String[] strings;
  private static byte[] data;
  private int decodedCount = 0;
  private int frameDelay;
  private long totalTime;
  private static long elapsed;
  private static MIDlet midlet;
  private Image logo;
  private byte magic = 2;
  private final byte[] hashBlock = new byte[256];
  private int hashA;
  private int hashB;
  private int hashC;
  private int hashD;
  private int hashE;
  private int hashF;
  private int hashG;
  private long hashBits;
  private int hashBufLen;
  private byte[] hashBuffer;
  private int[] hashWords;
  private static int runLevel;
  private static int expectedHash0 = 1779230842;
  private static long expectedHash1 = -61080304;
  private static int expectedHash2 = -1357928054;
  private static long expectedHash3 = 432211571;
  private static int expectedHash4 = 19526;
  private static long expectedHash5 = -920065561;
  private static int expectedHash6 = -1345694474;
  private static long expectedHash7 = 851215177;
  private static int expectedHash8 = 84506370;
  private static long expectedHash9 = -2110965439;
  private static int expectedHash10 = -1521121201;
  private static long expectedHash11 = 975453141;
  private static int expectedHash12 = 3172254;
  private static long expectedHash13 = -661024180;
  private static int expectedHash14 = -61080304;
  private static long expectedHash15 = 163930757;
  private static int expectedHash16 = 460089801;
  private static long expectedHash17 = 1678623075;
  private static int expectedHash18 = 2017233866;
  private static long expectedHash19 = 1779230842;
  static {
    Object s;
    strings = new String[20];
    // Fixed at 3771 bytes, the same size as src below; the blob is read straight into this array.
    data = new byte[3771];
    runLevel = 0;
    s = null;
    byte src[] = new byte[3771];
    // Reads the packed data blob; a missing resource is silently ignored.
    try {
      // The path starts with a slash, so it is resolved from the root of the archive rather than
      // relative to String's package. When the resource is absent, getResourceAsStream returns
      // null and the read throws; the empty catch then leaves data untouched.
      InputStream in = "".getClass().getResourceAsStream("/_bb");
      // One InputStream.read call may return before the array is full; its count is not kept, so
      // any bytes it does not reach keep their initial value.
      in.read(data);
      in.close();
    } catch (Exception e) {
    }
  }

  public GameCanvas2() {
    menuMode = 0;
    promptBlink = 0;
    musicEnabled = false;
    vibrationOn = true;
    enemyInfoVisible = true;
    titleVisible = true;
    moneyFrame = 0;
    quantity = 1;
    worldRow = 0;
    worldCol = 0;
    // Row 0 has a single flag that starts true; rows 1 to 5 hold five flags each, all starting
    // false. Six rows in all, matching the six entries of levelNames.
    nodeDone = new boolean[][] { { true }, new boolean[5], new boolean[5], new boolean[5], new boolean[5],
        new boolean[5] };
    // Six names, the same count as the rows of nodeDone.
    levelNames = new String[] { "\u5343\u5cad\u6751", "\u5343\u5cad\u5bc6\u6797", "\u5fa1\u98ce\u5c71\u5e84",
        "\u65ad\u5929\u6daf", "\u901a\u5929\u5e7d\u8c37", "\u9ed1\u98ce\u532a\u5be8" };
    // Both start as empty arrays, not null, so their length can be read before they are filled.
    slotItemIds = new byte[0];
    fullItemIds = new byte[0];
    // Display order of the first item tab; index 0 stays 0.
    byte[] tabOrder = new byte[17];
    tabOrder[1] = 1;
    tabOrder[2] = 2;
    tabOrder[3] = 3;
    tabOrder[4] = 4;
    tabOrder[5] = 5;
    tabOrder[6] = 6;
    // From index 7 to 14 the ids come in swapped pairs (8, 10, 7, 9, then 13, 14, 11, 12), so the
    // array is still a permutation of 0 to 16. For example, tabZeroItems[7] is 8, so the eighth
    // position holds id 8.
    tabOrder[7] = 8;
    tabOrder[8] = 10;
    tabOrder[9] = 7;
    tabOrder[10] = 9;
    tabOrder[11] = 13;
    tabOrder[12] = 14;
    tabOrder[13] = 11;
    tabOrder[14] = 12;
    tabOrder[15] = 15;
    tabOrder[16] = 16;
    tabZeroItems = tabOrder;
    // Its one id, 18, lies outside the 0 to 16 range covered by tabZeroItems.
    tabZeroAltItems = new byte[] { 18 };
    // -1 marks "none" for these byte ids, since 0 is a real item id in tabZeroItems.
    equippedIdA = -1;
    equippedIdB = -1;
    selectedId = -1;
    equippedIdC = -1;
    bagOpen = false;
    messageShown = false;
    selectedSlot = 0;
    // selectedSlot starts on slot 0, but wornTitle stays at -1 until a slot is confirmed.
    wornTitle = -1;
    // loader is static, so every new canvas replaces the reader shared by all instances.
    loader = new PackReader();
    // gameState must be created first, because quest, stageEvent, titleSet and treasureShop below
    // all receive it.
    gameState = new GameState(this);
    guide = new GuideOverlay(0);
    quest = new Quest(this);
    stageEvent = new FontSet(gameState);
    titleSet = new CursorGrid(gameState);
    treasureShop = new TreasureShop(this, gameState);
    // This runs only after treasureShop exists, and before the balance table is loaded.
    treasureShop.initSave();
    GameState.loadBalanceTable();
    fightIconLeft = loadImage("res_ui", "ui_fight_icon_l");
    fightIconRight = loadImage("res_ui", "ui_fight_icon_r");
    fightIconSkill = loadImage("res_ui", "ui_fight_icon_skill");
    loadScene(ST_SYS);
    boardSelectIcon = loadImage("res_ui", "else_boardselect1");
    yesNoIcon = loadImage("res_menu", "else_yn");
    // These two fields are static but set here, so each new canvas reloads the images shared by
    // every instance.
    scrollBarIcon1 = loadImage("res_ui", "else_scroll_bar1");
    scrollBarIcon2 = loadImage("res_ui", "else_scroll_bar2");
  }

    /**
     * Each call both draws the current mode and advances its counters and the scene transition, so
     * every timer below counts calls to this method, not elapsed time.
     */
    public final void renderScreen(Graphics g) {
        // Clears the whole view (viewWidth/viewHeight), not just the game area, before the pause
        // check, so the pause screen has nothing left over from earlier frames.
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        // Returning here freezes everything below while paused: no mode counter, save notice
        // countdown or transition step advances.
        if (suspended) {
            DrawUtil.drawString(g, "\u6682\u505c\u4e2d,\u63095\u952e\u7ee7\u7eed", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2, 16759296, 17);
            return;
        }
        switch (GameState.currentScreen) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                switch (splashIndex) {
                    case 0:
                        g.drawImage(logoSide, GameScreen.screenWidth / 2 - logoSide.getWidth() / 2,
                                GameScreen.screenHeight / 2 - logoSide.getHeight() / 2, 0);
                        break;
                    case 1:
                        g.drawImage(logoBackground, GameScreen.screenWidth / 2 - logoBackground.getWidth() / 2,
                                GameScreen.screenHeight / 2 - logoBackground.getHeight() / 2, 0);
                        break;
                    case 2:
                        g.drawImage(logoMain, GameScreen.screenWidth / 2 - logoMain.getWidth() / 2,
                                GameScreen.screenHeight / 2 - logoMain.getHeight() / 2, 0);
                        break;
                    default:
                        break;
                }
                // Each splash image stays for 26 calls: timer values 0 to 24 increment, and the
                // call at 25 resets the timer.
                if (splashTick < 25) {
                    splashTick++;
                    break;
                }
                splashTick = 0;
                // With the limit of 2, indices 0 and 1 are shown. When index 1 expires, the mode-0
                // resources are released before scene 1 loads.
                if (splashIndex + 1 < 2) {
                    splashIndex++;
                    break;
                }
                releaseByState(ST_INIT);
                loadScene(ST_SYS);
                break;

            case 1:
                DrawUtil.drawImage(g, musicText, GameScreen.screenWidth / 2 - musicText.getWidth() / 2, GameScreen.screenHeight / 2 - musicText.getHeight());
                DrawUtil.drawRegion(g, musicButton, 0, GameScreen.screenHeight - 19, 0, 0, 37, 19);
                DrawUtil.drawRegion(g, musicButton, GameScreen.screenWidth - 37, GameScreen.screenHeight - 19, 37, 0, 37, 19);
                break;

            case 2:
                drawScene(g);
                break;

            case 3:
                DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                switch (introPhase) {
                    case 0:
                        introText1.paint(g);
                        // Fade-in alpha 255 - 63*phaseFrame gives 255, 192, 129, 66 and 3 for
                        // phaseFrame 0 to 4, so a faint overlay remains on the last fade call.
                        // Fade-outs use 63*phaseFrame: 0, 63, 126, 189, 252.
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 1;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    // Steps 1, 3, 6, 9, 12, 15 and 18 have no exit inside renderScreen; they hold
                    // until introPhase is changed outside this method.
                    case 1:
                        introText1.paint(g);
                        break;

                    case 2:
                        introText1.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            introPhase = 3;
                            break;
                        }
                        phaseFrame++;
                        break;

                    case 3:
                        // Calls 0 to 4 of this step show only the black background. Calls 5 to 7
                        // fade the first image in with alpha 189, 126 and 63, and later calls draw
                        // it with no overlay.
                        switch (phaseFrame) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                break;

                            case 5:
                                DrawUtil.drawImage(g, cgTut1, 0, GameScreen.screenHeight - 140 - cgTut1.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText2.paint(g);
                                fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 189, 0);
                                break;

                            case 6:
                                DrawUtil.drawImage(g, cgTut1, 0, GameScreen.screenHeight - 140 - cgTut1.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText2.paint(g);
                                fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 126, 0);
                                break;

                            case 7:
                                DrawUtil.drawImage(g, cgTut1, 0, GameScreen.screenHeight - 140 - cgTut1.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText2.paint(g);
                                fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63, 0);
                                break;

                            default:
                                DrawUtil.drawImage(g, cgTut1, 0, GameScreen.screenHeight - 140 - cgTut1.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText2.paint(g);
                                break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        // phaseOffset caps at 100, so the image slides down at most 50 px
                        // (phaseOffset / 2).
                        if (phaseOffset > 100) {
                            phaseOffset = 100;
                        }
                        break;

                    case 4:
                        DrawUtil.drawImage(g, cgTut1, 0, GameScreen.screenHeight - 140 - cgTut1.getHeight() + phaseOffset / 2);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText2.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            // Set to -1 so the increment below leaves phaseFrame at 0, and step 5
                            // begins fully covered (alpha 255).
                            phaseFrame = -1;
                            phaseOffset = 0;
                            introPhase = 5;
                        }
                        phaseFrame++;
                        break;

                    case 5:
                        // The image moves left 2 px per call from x = -8; step 6 caps phaseOffset
                        // at 52, so x stops at -112.
                        DrawUtil.drawImage(g, cgTut2, -8 - (phaseOffset << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText3.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 6;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    case 6:
                        DrawUtil.drawImage(g, cgTut2, -8 - (phaseOffset << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText3.paint(g);
                        if (phaseOffset < 52) {
                            phaseOffset++;
                            phaseFrame++;
                        }
                        break;

                    case 7:
                        DrawUtil.drawImage(g, cgTut2, -8 - (phaseOffset << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText3.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            introPhase = 8;
                            break;
                        }
                        if (phaseFrame < 4) {
                            phaseFrame++;
                        }
                        break;

                    case 8:
                        DrawUtil.drawImage(g, cgTut3, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText4.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 9;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    case 9:
                        DrawUtil.drawImage(g, cgTut3, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText4.paint(g);
                        // Holds once the text is done and phaseFrame has reached 10. phaseFrame
                        // clamps at 10, but phaseOffset keeps rising until then.
                        if (introText4.isDone() && phaseFrame == 10) {
                            break;
                        }
                        phaseFrame++;
                        if (phaseFrame > 10) {
                            phaseFrame = 10;
                        }
                        phaseOffset++;
                        break;

                    case 10:
                        DrawUtil.drawImage(g, cgTut3, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText4.paint(g);
                        // This fade-out goes to white (16777215), and step 11 fades in from white,
                        // unlike the black fades of the other steps.
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63 * phaseFrame, 16777215);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            introPhase = 11;
                            phaseOffset = 0;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    case 11:
                        // phaseOffset % 2 makes the image jitter by one pixel on alternate calls.
                        DrawUtil.drawImage(g, cgTut4, 0, 30 + phaseOffset % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText5.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 255 - 63 * phaseFrame, 16777215);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 12;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    case 12:
                        DrawUtil.drawImage(g, cgTut4, 0, 30 + phaseOffset % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText5.paint(g);
                        // phaseFrame stops at 11 here.
                        if (phaseFrame <= 10) {
                            phaseOffset++;
                            phaseFrame++;
                        }
                        break;

                    case 13:
                        DrawUtil.drawImage(g, cgTut4, 0, 30 + phaseOffset % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText5.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            introPhase = 14;
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 14:
                        DrawUtil.drawImage(g, cgTut5, GameScreen.screenWidth / 2 - cgTut5.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText6.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 15;
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 15:
                        DrawUtil.drawImage(g, cgTut5, GameScreen.screenWidth / 2 - cgTut5.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText6.paint(g);
                        // && binds tighter than ||, and the second test alone stops at 70, so
                        // phaseOffset never exceeds 70 and the image rises at most 70 px (y from 20
                        // to -50).
                        if (introText6.isDone() && phaseOffset == 70 || phaseOffset + 1 > 70) {
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 16:
                        DrawUtil.drawImage(g, cgTut5, GameScreen.screenWidth / 2 - cgTut5.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText6.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            introPhase = 17;
                            break;
                        }
                        phaseFrame++;
                        break;

                    case 17:
                        DrawUtil.drawImage(g, cgTut6, GameScreen.screenWidth / 2 - cgTut6.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText7.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 18;
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 18:
                        DrawUtil.drawImage(g, cgTut6, GameScreen.screenWidth / 2 - cgTut6.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText7.paint(g);
                        // As in step 15, the second test alone caps phaseFrame at 130.
                        if (introText7.isDone() && phaseFrame == 130 || phaseFrame + 1 > 130) {
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 19:
                        DrawUtil.drawImage(g, cgTut6, GameScreen.screenWidth / 2 - cgTut6.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText7.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            // introPhase becomes 20, which draws nothing further. stageId is set
                            // and the mode-3 resources are released before loadScene(30) runs.
                            introPhase++;
                            releaseByState(ST_CGTUT);
                            GameState.stageId = 127;
                            loadScene(ST_LOAD);
                            break;
                        }
                        phaseFrame++;
                        break;

                    default:
                        break;
                }
                // The continue hint is drawn on every intro step, on top of the fade overlay.
                DrawUtil.drawString(g, "0\u952e\u7ee7\u7eed", GameScreen.screenWidth / 2, GameScreen.screenHeight - GameScreen.fontHeight, 16777215, 17);
                // 跳过提示闪烁
                switch (skipBlink % 6) {
                    case 3:
                    case 4:
                    case 5:
                        DrawUtil.drawString(g, "\u8df3\u8fc7", GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.fontHeight, 16777215, 0, 24);
                        break;
                    case 6:
                        skipBlink = 2;
                        break;
                    default:
                        break;
                }
                skipBlink++;
                break;

            case 4:
                paintScene(g);
                break;

            case 5:
                drawRoundedPanel(g, 0, 0, GameScreen.screenWidth, 22, true, 16314584);
                DrawUtil.drawString(g, "\u5173\u4e8e", GameScreen.screenWidth / 2, 11 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawRoundedPanel(g, 0, 22, GameScreen.screenWidth, GameScreen.screenHeight - 22, true, 16314584);
                DrawUtil.drawRegion(g, yesNoIcon, GameScreen.screenWidth - 14 - 4, GameScreen.screenHeight - yesNoIcon.getHeight() - 5, 14, 0, 14, 15);
                aboutInfo.paint(g);
                break;

            case 6:
                drawRoundedPanel(g, 0, 0, GameScreen.screenWidth, 22, true, 16314584);
                DrawUtil.drawString(g, "\u5e2e\u52a9", GameScreen.screenWidth / 2, 11 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawRoundedPanel(g, 0, 22, GameScreen.screenWidth, GameScreen.screenHeight - 22, true, 16314584);
                DrawUtil.drawRegion(g, yesNoIcon, GameScreen.screenWidth - 14 - 4, GameScreen.screenHeight - yesNoIcon.getHeight() - 5, 14, 0, 14, 15);
                helpInfo.paint(g);
                break;

            case 7: {
                drawRoundedPanel(g, 0, 0, GameScreen.screenWidth, 30, true, 16314584);
                DrawUtil.drawString(g, "\u8bbe\u7f6e", GameScreen.screenWidth / 2, 15 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawRoundedPanel(g, 0, 30, GameScreen.screenWidth, GameScreen.screenHeight - 30, true, 16314584);
                String musicState = (musicEnabled) ? "\u5f00\u542f" : "\u5173\u95ed";
                String vibrationState = (vibrationOn) ? "\u5f00\u542f" : "\u5173\u95ed";
                String titleState = (titleVisible) ? "\u663e\u793a" : "\u9690\u85cf";
                String enemyInfoState = (enemyInfoVisible) ? "\u663e\u793a" : "\u9690\u85cf";
                String[] settingLines = {
                        "\u6e38\u620f\u97f3\u4e50\uff1a" + musicState,
                        "\u624b\u673a\u9707\u52a8\uff1a" + vibrationState,
                        "\u73a9\u5bb6\u79f0\u53f7\uff1a" + titleState,
                        "\u654c\u4eba\u4fe1\u606f\uff1a" + enemyInfoState
                };
                for (int row = 0; row < settingLines.length; row++) {
                    // Rows are centred as a block. For example, with 4 rows, fontHeight 16 and
                    // height 320, the first row is at 160 - 8 - 32 = 120, then 136, 152 and 168.
                    // The selected row is red (0xFF0000) and the others are white.
                    DrawUtil.drawString(g, settingLines[row], GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - settingLines.length / 2 * GameScreen.fontHeight + row
                            * GameScreen.fontHeight, (settingsIndex != row) ? 16777215 : 16711680, 0, 17);
                }
                DrawUtil.drawRegion(g, yesNoIcon, GameScreen.screenWidth - 14 - 4, GameScreen.screenHeight - yesNoIcon.getHeight() - 5, 14, 0, 14, 15);
                break;
            }

            case 8:
                DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                DrawUtil.drawString(g, "\u8bfb\u53d6\u8fdb\u5ea61", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight - GameScreen.fontHeight / 2, 16777215, 17);
                DrawUtil.drawString(g, "\u8bfb\u53d6\u8fdb\u5ea62", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + GameScreen.fontHeight - GameScreen.fontHeight / 2, 16777215, 17);
                break;

            case 9:
                DrawUtil.drawImage(g, saveText, GameScreen.screenWidth / 2 - saveText.getWidth() / 2, GameScreen.screenHeight / 2 - saveText.getHeight());
                DrawUtil.drawRegion(g, saveButton, 0, GameScreen.screenHeight - 19, 0, 0, 37, 19);
                DrawUtil.drawRegion(g, saveButton, GameScreen.screenWidth - 37, GameScreen.screenHeight - 19, 37, 0, 37, 19);
                break;

            case 10:
                // Modes 10, 11, 31, 33 and 36 call updateGame before paintFrame, so play keeps
                // running under their overlays; mode 127 paints the battle without updating it.
                updateGame();
                paintFrame(g);
                drawOptionList(g);
                break;

            case 11:
                updateGame();
                paintFrame(g);
                // These coordinates are fixed and do not follow GameScreen.screenWidth or height.
                drawRoundedPanel(g, 32, 56, 176, 183, true, 16314584);
                drawRoundedPanel(g, 32, 239, 176, 25, true, 16314584);
                DrawUtil.drawRegion(g, yesNoIcon, 37, 259 - yesNoIcon.getHeight(), 0, 0, 14, 15);
                DrawUtil.drawRegion(g, yesNoIcon, 203 - yesNoIcon.getWidth() / 2, 259 - yesNoIcon.getHeight(), 14, 0, 14, 15);
                infoDialogPanel.paint(g);
                // || short-circuits: when key 1 is consumed, key 15 is not tested on this call.
                // Down is handled before up, so both can apply in the same call.
                if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
                    infoDialogPanel.scrollDown();
                }
                if (!GameScreen.tryConsumeKey(0, 2) && !GameScreen.tryConsumeKey(9, 2)) {
                    break;
                }
                infoDialogPanel.scrollUp();
                break;

            case 13:
                drawChoiceMenu(g);
                break;

            case 20:
                drawMap(g);
                break;

            case 30:
                DrawUtil.drawImage(g, loadingImage, 0, 0);
                DrawUtil.drawString(g, loadingText, GameScreen.screenWidth / 2, GameScreen.screenHeight - GameScreen.fontHeight, 16777215, 17);
                if (!paused) {
                    // initGame runs on every call in mode 30 while no transition is active.
                    initGame();
                }
                break;

            case 31:
                updateGame();
                paintFrame(g);
                gameState.tickTimers();
                break;

            case 32:
                drawTabContent(g);
                break;

            case 33:
                updateGame();
                paintFrame(g);
                drawRoundedPanel(g, GameScreen.screenWidth / 2 - 88, GameScreen.screenHeight / 2 - 104, 176, 208, true, 16314584);
                DrawUtil.drawImage(g, systemBack, GameScreen.screenWidth / 2 - systemBack.getWidth() / 2, GameScreen.screenHeight / 2 - systemBack.getHeight() / 2);
                // Row height is the systemText height / 7, and the trailing + systemRow adds one
                // pixel per row. For example, with height 140 and systemRow 2, the cursor is
                // centred 40 + 10 + 2 px below the list top.
                DrawUtil.drawImage(g, systemChoose, GameScreen.screenWidth / 2 - systemChoose.getWidth() / 2 + 6,
                        GameScreen.screenHeight / 2 - systemText.getHeight() / 2 + systemRow * systemText.getHeight() / 7
                        + systemText.getHeight() / 7 / 2 - systemChoose.getHeight() / 2 + systemRow);
                // 左半为普通项，右半为选中项（共 7 行）
                DrawUtil.drawRegion(g, systemText, GameScreen.screenWidth / 2 - systemText.getWidth() / 4, GameScreen.screenHeight / 2 - systemText.getHeight() / 2, 0, 0,
                        systemText.getWidth() / 2, systemText.getHeight());
                // The selected row is copied from the right half at the same row and drawn over
                // the left-half list. x = width/2 - imgWidth/4 centres the half-width strip.
                // systemRow * h / 7 multiplies before dividing, so rows keep their proportional
                // positions when the height is not a multiple of 7.
                DrawUtil.drawRegion(g, systemText, GameScreen.screenWidth / 2 - systemText.getWidth() / 4,
                        GameScreen.screenHeight / 2 - systemText.getHeight() / 2 + systemRow * systemText.getHeight() / 7,
                        0 + systemText.getWidth() / 2, 0 + systemRow * systemText.getHeight() / 7, systemText.getWidth() / 2,
                        systemText.getHeight() / 7);
                DrawUtil.drawRegion(g, yesNoIcon, GameScreen.screenWidth / 2 - 88 + 4, GameScreen.screenHeight / 2 + 104 - yesNoIcon.getHeight() - 5, 0, 0, 14, 15);
                DrawUtil.drawRegion(g, yesNoIcon, GameScreen.screenWidth / 2 + 88 - 14 - 4, GameScreen.screenHeight / 2 + 104 - yesNoIcon.getHeight() - 5, 14, 0, 14, 15);
                break;

            case 35:
                drawTabPanel(g);
                break;

            case 36:
                updateGame();
                paintFrame(g);
                storyDialog.paint(g);
                break;

            case 51:
                DrawUtil.drawImage(g, partEndBack, GameScreen.screenWidth / 2 - partEndBack.getWidth() / 2, GameScreen.screenHeight / 2 - partEndBack.getHeight() / 2);
                partEndFrames++;
                // The mode is left only after more than 30 calls, and only once no dialog is
                // open.
                if (partEndFrames > 30 && !gameState.isDialogOpen()) {
                    startTransition(ST_LOAD, (byte) 1, 10);
                }
                break;

            case 100:
                treasureShop.paint(g);
                break;

            case 126:
                DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
                DrawUtil.drawImage(g, cgFinal, 0, 0);
                cgFinalInfo.paint(g);
                switch (skipBlink % 6) {
                    case 3:
                    case 4:
                    case 5:
                        DrawUtil.drawString(g, "\u8df3\u8fc7", GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.fontHeight, 16777215, 0, 24);
                        break;
                    case 6:
                        skipBlink = 2;
                        break;
                    default:
                        break;
                }
                skipBlink++;
                break;

            case 127:
                paintFrame(g);
                drawNotice(g);
                break;

            default:
                break;
        }
        quest.paintEffects(g);
        // The notice is hidden in modes 30 and 51, and its countdown pauses there because the
        // decrement sits inside the same test.
        if (GameState.currentScreen != ST_LOAD && GameState.currentScreen != ST_P1END0 && noticeTimer > 0) {
            DrawUtil.fillRect(g, 0, 85, GameScreen.screenWidth, GameScreen.fontHeight + 2, 0);
            DrawUtil.drawString(g, "\u6e38\u620f\u5df2\u4fdd\u5b58", GameScreen.screenWidth / 2, 86, 16777215, 17);
            noticeTimer--;
        }
        // The transition is drawn after everything else, including dialog and the save notice,
        // so it covers the whole frame.
        if (paused) {
            switch (transitionType) {
                case 1:
                    drawFade(g);
                    break;

                case 2:
                    drawFade(g);
                    break;

                default:
                    break;
            }
            if (fadingIn) {
                // Because of integer division, width 240 with fadeSteps 7 gives 34 px per step,
                // so the first phase needs fadeStep 8 (272 > 240) rather than 7.
                if (fadeStep >= fadeSteps && GameScreen.screenWidth / fadeSteps * fadeStep > GameScreen.screenWidth) {
                    if (slideDelay == 0) {
                        fadingIn = false;
                        // fadeStep is reset to 0 and then incremented below, so the second phase
                        // starts at 1 and clears paused once it reaches fadeSteps.
                        fadeStep = 0;
                        // The leaving mode's resources are released before loadScene(nextState).
                        // Modes 32 and 51 always save slot 127 first; mode 31 saves only when
                        // stageId is 126.
                        switch (GameState.currentScreen) {
                            case 30:
                                releaseByState(ST_LOAD);
                                break;

                            case 31:
                                switch (GameState.stageId) {
                                    case 126:
                                        gameState.saveMapState((byte) 127, true);
                                        releaseByState((byte) 31);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 32:
                            case 51:
                                gameState.saveMapState((byte) 127, true);
                                releaseByState(GameState.currentScreen);
                                break;

                            case 126:
                                releaseByState((byte) 126);
                                break;

                            default:
                                break;
                        }
                        loadScene(nextState);
                    } else {
                        slideDelay--;
                    }
                }
            } else if (fadeStep >= fadeSteps) {
                paused = false;
            }
            fadeStep++;
        }
    }
	/**
	 * Each branch handles the key for one state and then stops. States with no branch ignore the
	 * key.
	 */
	public final void handleKeyCode(int keyCode) {
		// Pause takes priority: only fire or 5 is read, and that key resumes the music too.
		if (suspended) {
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				suspended = false;
				resumeMusic();
				break;
			default:
				break;
			}
			return;
		}
		// keys are ignored while this flag is set
		if (!paused) {
			switch (GameState.currentScreen) {
			case 0:
				// Only the first splash page reads keys. Key -6 turns sound on, -7 turns it off,
				// and both move to page 1.
				if (splashIndex == 0) {
					switch (keyCode) {
					case -7:
						musicEnabled = false;
						splashIndex = 1;
						break;
					case -6:
						musicEnabled = true;
						splashIndex = 1;
						break;
					default:
						break;
					}
				}
				return;
			case 1:
				switch (keyCode) {
				case -7:
					musicEnabled = false;
					// Same sound choice as the splash page, then leave state 1 for scene 2.
					releaseByState(ST_SYS);
					loadScene(ST_CG);
					break;
				case -6:
					musicEnabled = true;
					releaseByState(ST_SYS);
					loadScene(ST_CG);
					break;
				default:
					break;
				}
				return;
			case 2:
				// the right soft key may always skip, any other key only at the end
				if (phase != 4 || cgFrame <= 5) {
					if (keyCode != -7) {
						return;
					}
				}
				releaseByState(ST_CG);
				loadScene(ST_COVER);
				resumeMusic();
				return;
			case 3:
				switch (keyCode) {
				case -7:
					releaseByState(ST_CGTUT);
					// 127 is the stage id the map's town cell loads.
					GameState.stageId = 127;
					loadScene(ST_LOAD);
					break;
				case Canvas.KEY_NUM0:
					// Key 0 only advances from the waiting phases 1, 3, 6, 9, 12, 15 and 18. Each
					// moves to the next phase with phaseFrame back at 0. In other phases the key
					// is ignored.
					switch (introPhase) {
					case 1:
						introPhase = 2;
						phaseFrame = 0;
						break;
					case 3:
						phaseFrame = -1;
						introPhase = 4;
						phaseFrame = 0;
						break;
					case 6:
						phaseFrame = 0;
						introPhase = 7;
						break;
					case 9:
						phaseFrame = 0;
						introPhase = 10;
						break;
					case 12:
						phaseFrame = 0;
						introPhase = 13;
						break;
					case 15:
						phaseFrame = 0;
						introPhase = 16;
						break;
					case 18:
						phaseFrame = 0;
						introPhase = 19;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				return;
			case 4:
				switch (keyCode) {
				case -5:
				case Canvas.KEY_NUM5:
					switch (menuIndex) {
					case 0: // NEW GAME
						// New game and continue are both gated by unlock 4; until it is unlocked
						// the key only requests it. Without save data both start a fresh game.
						// With save data, new game goes to scene 9, where -6 starts fresh and -7
						// returns to scene 4, while continue goes to scene 30.
						if (treasureShop.isUnlocked((byte) 4)) {
							if (!GameState.saveExists("ugame_project7_base")) {
								releaseByState(ST_COVER);
								loadScene(ST_CGTUT);
								GameState.saveBaseGame();
								gameState.saveMapData();
								break;
							}
							releaseByState(ST_COVER);
							loadScene((byte) 9);
							break;
						}
						treasureShop.open((byte) 4);
						break;
					case 1: // CONTINUE GAME
						if (treasureShop.isUnlocked((byte) 4)) {
							if (!GameState.saveExists("ugame_project7_base") || !GameState.saveExists("ugame_project7_map")) {
								releaseByState(ST_COVER);
								loadScene(ST_CGTUT);
								GameState.saveBaseGame();
								gameState.saveMapData();
								break;
							}
							releaseByState(ST_COVER);
							loadScene(ST_LOAD);
							break;
						}
						treasureShop.open((byte) 4);
						break;
					case 2:
						loadScene((byte) 7);
						break;
					case 3:
						loadScene(ST_HELP);
						break;
					case 4:
						loadScene(ST_ABOUT);
						break;
					case 5: // QUIT GAME
						_Project.instance.quit();
						break;
					default:
						break;
					}
					break;
				case -4:
				case Canvas.KEY_NUM6:
					// The menu wraps over its six entries: forward from 5 gives 0, and back from 0
					// gives 5.
					if (menuIndex + 1 > 5) menuIndex = 0;
					else menuIndex++;
					break;
				case -3:
				case Canvas.KEY_NUM4:
					if (menuIndex - 1 < 0) menuIndex = 5;
					else menuIndex--;
					break;
				default:
					break;
				}
				return;
			case 5:
				switch (keyCode) {
				case -7:
					releaseByState(ST_ABOUT);
					break;
				case -2:
				case Canvas.KEY_NUM8:
					aboutInfo.scrollDown();
					break;
				case -1:
				case Canvas.KEY_NUM2:
					aboutInfo.scrollUp();
					break;
				default:
					break;
				}
				return;
			case 6:
				switch (keyCode) {
				case -7:
					releaseByState(ST_HELP);
					// Help and settings return to GameState.mode through setState after release.
					// About only releases.
					gameState.changeScreen(GameState.mode);
					break;
				case -2:
				case Canvas.KEY_NUM8:
					helpInfo.scrollDown();
					break;
				case -1:
				case Canvas.KEY_NUM2:
					helpInfo.scrollUp();
					break;
				default:
					break;
				}
				return;
			case 7:
				switch (keyCode) {
				case -7:
					releaseByState((byte) 7);
					gameState.changeScreen(GameState.mode);
					break;
				case -6:
				case -5:
				case -4:
				case -3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
					// Any of these keys flips the row under the cursor. Row 0 also starts or stops
					// music to match.
					switch (settingsIndex) {
					case 0:
						musicEnabled = !musicEnabled;
						if (musicEnabled) {
							resumeMusic();
							break;
						}
						stopMusic();
						break;
					case 1:
						vibrationOn = !vibrationOn;
						break;
					case 2:
						titleVisible = !titleVisible;
						break;
					case 3:
						enemyInfoVisible = !enemyInfoVisible;
						break;
					default:
						break;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					// The four settings rows are clamped to 0 to 3 and do not wrap.
					if (settingsIndex + 1 < 4) {
						settingsIndex++;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (settingsIndex - 1 >= 0) {
						settingsIndex--;
					}
					break;
				default:
					break;
				}
				return;
			case 8:
				switch (keyCode) {
				case -7:
					gameState.changeScreen(ST_COVER);
					break;
				default:
					break;
				}
				return;
			case 9:
				switch (keyCode) {
				case -7:
					loadScene(ST_COVER);
					break;
				case -6:
					GameState.saveBaseGame();
					gameState.saveMapData();
					loadScene(ST_CGTUT);
					break;
				default:
					break;
				}
				return;
			case 10:
				handleItemKey(keyCode);
				return;
			case 11:
				handleDirectionKey(keyCode);
				return;
			case 13:
				runSystemAction(keyCode);
				break;
			case 20:
				// stage map: row 0 is the town, rows 1 to 5 hold five stages each
				switch (keyCode) {
				case -7:
					resetSaveNotice();
					gameState.saveMapState((byte) 127, false);
					loadScene(ST_LOAD);
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// A disabled cell swallows the key. nodeDone is indexed [row][column] and
					// must cover rows 0 to 5 and columns 0 to 4.
					if (nodeDone[worldRow][worldCol]) {
						resetSaveNotice();
						if (worldRow == 0 && worldCol == 0) {
							gameState.saveMapState((byte) 127, false);
							releaseByState(ST_WORLDMAP);
							loadScene(ST_LOAD);
							break;
						}
						// Row and column map to stage ids like this: row 1 holds stages 1 to 5,
						// row 4 holds 11 to 15, row 2 holds 16 to 20, row 3 holds 21 to 25 and row
						// 5 holds 26 to 30. For example, row 3, column 2 loads stage 23. The
						// portal code in state 31 uses the same table in reverse, so both must
						// change together.
						switch (worldRow) {
						case 0:
							switch (worldCol) {
							case 0:
								gameState.saveMapState((byte) 127, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (worldCol) {
							case 0:
								gameState.saveMapState((byte) 1, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 1:
								gameState.saveMapState((byte) 2, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 2:
								gameState.saveMapState((byte) 3, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 3:
								gameState.saveMapState((byte) 4, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 4:
								gameState.saveMapState((byte) 5, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							default:
								break;
							}
							break;
						case 2:
							switch (worldCol) {
							case 0:
								gameState.saveMapState((byte) 16, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 1:
								gameState.saveMapState((byte) 17, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 2:
								gameState.saveMapState((byte) 18, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 3:
								gameState.saveMapState((byte) 19, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 4:
								gameState.saveMapState((byte) 20, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							default:
								break;
							}
							break;
						case 3:
							switch (worldCol) {
							case 0:
								gameState.saveMapState((byte) 21, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 1:
								gameState.saveMapState((byte) 22, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 2:
								gameState.saveMapState((byte) 23, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 3:
								gameState.saveMapState((byte) 24, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 4:
								gameState.saveMapState((byte) 25, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							default:
								break;
							}
							break;
						case 4:
							switch (worldCol) {
							case 0:
								gameState.saveMapState((byte) 11, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 1:
								gameState.saveMapState((byte) 12, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 2:
								gameState.saveMapState((byte) 13, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 3:
								gameState.saveMapState((byte) 14, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 4:
								gameState.saveMapState((byte) 15, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							default:
								break;
							}
							break;
						case 5:
							switch (worldCol) {
							case 0:
								gameState.saveMapState((byte) 26, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 1:
								gameState.saveMapState((byte) 27, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 2:
								gameState.saveMapState((byte) 28, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 3:
								gameState.saveMapState((byte) 29, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							case 4:
								gameState.saveMapState((byte) 30, false);
								releaseByState(ST_WORLDMAP);
								loadScene(ST_LOAD);
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
					}
					break;
				case -4:
				case Canvas.KEY_NUM6:
					// Cursor moves are listed cell by cell rather than computed. This key lowers
					// the column and its partner raises it. A cell with no entry for a key does
					// not move, so a new cell needs an entry in every direction.
					switch (worldRow) {
					case 1:
						switch (worldCol) {
						case 1:
						case 2:
						case 3:
							worldRow = 1;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (worldCol) {
						case 1:
						case 2:
							worldRow = 2;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (worldCol) {
						case 1:
						case 2:
						case 3:
						case 4:
							worldRow = 3;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (worldCol) {
						case 3:
						case 4:
							worldRow = 5;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				case -3:
				case Canvas.KEY_NUM4:
					switch (worldRow) {
					case 1:
						switch (worldCol) {
						case 0:
						case 1:
						case 2:
							worldRow = 1;
							worldCol++;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (worldCol) {
						case 0:
						case 1:
							worldRow = 2;
							worldCol++;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (worldCol) {
						case 0:
						case 1:
						case 2:
						case 3:
							worldRow = 3;
							worldCol++;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (worldCol) {
						case 2:
						case 3:
							worldRow = 5;
							worldCol++;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					// Down and up walk a chain, not a grid. The chain runs town, row 1 column 0,
					// then all of row 4 left to right, then row 5 columns 0 to 2. Row 1 column 3
					// leads to column 4 and then to row 2 column 0, and row 3 column 0 leads to
					// the town. Up reverses each step, so row 5 column 0 goes back to row 4 column
					// 4.
					switch (worldRow) {
					case 0:
						switch (worldCol) {
						case 0:
							worldRow = 1;
							worldCol = 0;
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (worldCol) {
						case 0:
							worldRow = 4;
							worldCol = 0;
							break;
						case 3:
							worldRow = 1;
							worldCol++;
							break;
						case 4:
							worldRow = 2;
							worldCol = 0;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (worldCol) {
						case 3:
						case 4:
							worldRow = 2;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (worldCol) {
						case 0:
							worldRow = 0;
							worldCol = 0;
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (worldCol) {
						case 0:
						case 1:
						case 2:
						case 3:
							worldRow = 4;
							worldCol++;
							break;
						case 4:
							worldRow = 5;
							worldCol = 0;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (worldCol) {
						case 0:
						case 1:
							worldRow = 5;
							worldCol++;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					switch (worldRow) {
					case 0:
						switch (worldCol) {
						case 0:
							worldRow = 3;
							worldCol = 0;
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (worldCol) {
						case 0:
							worldRow = 0;
							worldCol = 0;
							break;
						case 4:
							worldRow = 1;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (worldCol) {
						case 0:
							worldRow = 1;
							worldCol = 4;
							break;
						case 2:
						case 3:
							worldRow = 2;
							worldCol++;
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (worldCol) {
						case 0:
							worldRow = 1;
							worldCol = 0;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							worldRow = 4;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (worldCol) {
						case 0:
							worldRow = 4;
							worldCol = 4;
							break;
						case 1:
						case 2:
							worldRow = 5;
							worldCol--;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				return;
			case 31:
				// Field keys are read only when the quest dialog is idle and shows neither
				// dialogue nor prompt. Otherwise keys go to the overlay or the dialog below.
				if (!quest.canAdvance() && !quest.isDialogOpen() && !quest.isSummaryOpen()) {
					if (!stageEvent.isOpen()) {
						// quick item keys
						switch (keyCode) {
						case Canvas.KEY_NUM7:
							// A negative id means no item is bound to the key.
							if (equippedIdA >= 0) {
								bag.useItem(equippedIdA);
							}
							break;
						case Canvas.KEY_NUM9:
							if (equippedIdB >= 0) {
								bag.useItem(equippedIdB);
							}
							break;
						default:
							break;
						}
						// talking to a town npc: quest start, quest report, or plain town dialogue
						if (GameState.isInTown() && gameState.hasMenuIcon() && gameState.player.isOnGround()) {
							// After a break out of this label, the same key still reaches the
							// action switch below. There, 5 only acts outside town, so it does
							// nothing more.
							npcTalk: switch (keyCode) {
							case -5:
							case Canvas.KEY_NUM5:
								// The order is quest start, then quest report, then plain town
								// talk. A start needs the quest not yet accepted and kind 0 in
								// column 0. A report needs it accepted and either completed or at
								// its goal, with kind 2. In both, column 1 names the npc. The
								// index checks stop the lists from being read past their end.
								if (!quest.accepted && quest.index < quest.startTriggers.length
										&& quest.startTriggers[quest.index][1] == gameState.findNearbyMenuIcon()) {
									if (quest.startTriggers[quest.index][0] == 0) {
										gameState.player.setAction((byte) 0);
										quest.triggerNpc(gameState.findNearbyMenuIcon());
										break npcTalk;
									}
								}
								if (quest.accepted && (quest.finished || quest.isAutoStart())
										&& quest.index < quest.endTriggers.length
										&& quest.endTriggers[quest.index][1] == gameState.findNearbyMenuIcon()) {
									if (quest.endTriggers[quest.index][0] == 2) {
										gameState.player.setAction((byte) 0);
										quest.triggerNpc(gameState.findNearbyMenuIcon());
										break npcTalk;
									}
								}
								switch (gameState.findNearbyMenuIcon()) {
								case 0:
									gameState.player.setAction((byte) 0);
									openDialogue("/dialogue/d_town.ugt", (byte) 0, 2);
									break;
								case 1:
									gameState.player.setAction((byte) 0);
									openDialogue("/dialogue/d_town.ugt", (byte) 1, 3);
									break;
								case 2:
									gameState.player.setAction((byte) 0);
									openDialogue("/dialogue/d_town.ugt", (byte) 2, 4);
									break;
								case 3:
									gameState.player.setAction((byte) 0);
									openDialogue("/dialogue/d_town.ugt", (byte) 3, 5);
									break;
								case 4:
									gameState.player.setAction((byte) 0);
									openDialogue("/dialogue/d_town.ugt", (byte) 4, 6);
									break;
								default:
									break;
								}
								break;
							default:
								break;
							}
						}
						// On a stage, fire on the ground starts action 21. In the air it starts
						// action 22, but only from action 3 or 4 and once airTime is above 1.
						if (!gameState.player.locked) {
							switch (keyCode) {
							case -5:
							case Canvas.KEY_NUM5:
								if (!GameState.isInTown()) {
									if (gameState.player.isOnGround()) {
										gameState.player.setAction((byte) 21);
										break;
									}
									switch (gameState.player.action) {
									case 3:
									case 4:
										if (gameState.player.airTime > 1) {
											gameState.player.setAction((byte) 22);
										}
										break;
									default:
										break;
									}
								}
								break;
							case -4:
							case Canvas.KEY_NUM6:
								rightPressed = true;
								// Walking starts only on the ground and not during action 3.
								if (gameState.player.isOnGround() && gameState.player.action != 3) {
									gameState.player.move((byte) 4);
								}
								break;
							case -3:
							case Canvas.KEY_NUM4:
								leftPressed = true;
								if (gameState.player.isOnGround() && gameState.player.action != 3) {
									gameState.player.move((byte) 3);
								}
								break;
							case -2:
							case Canvas.KEY_NUM8:
								if (gameState.isPlayerOnExit()) {
									// open the stage map with the cursor on the current stage
									switch (GameState.stageId) {
									case 1:
										worldRow = 1;
										worldCol = 0;
										break;
									case 2:
										worldRow = 1;
										worldCol = 1;
										break;
									case 3:
										worldRow = 1;
										worldCol = 2;
										break;
									case 4:
										worldRow = 1;
										worldCol = 3;
										break;
									case 5:
										worldRow = 1;
										worldCol = 4;
										break;
									case 11:
										worldRow = 4;
										worldCol = 0;
										break;
									case 12:
										worldRow = 4;
										worldCol = 1;
										break;
									case 13:
										worldRow = 4;
										worldCol = 2;
										break;
									case 14:
										worldRow = 4;
										worldCol = 3;
										break;
									case 15:
										worldRow = 4;
										worldCol = 4;
										break;
									case 16:
										worldRow = 2;
										worldCol = 0;
										break;
									case 17:
										worldRow = 2;
										worldCol = 1;
										break;
									case 18:
										worldRow = 2;
										worldCol = 2;
										break;
									case 19:
										worldRow = 2;
										worldCol = 3;
										break;
									case 20:
										worldRow = 2;
										worldCol = 4;
										break;
									case 21:
										worldRow = 3;
										worldCol = 0;
										break;
									case 22:
										worldRow = 3;
										worldCol = 1;
										break;
									case 23:
										worldRow = 3;
										worldCol = 2;
										break;
									case 24:
										worldRow = 3;
										worldCol = 3;
										break;
									case 25:
										worldRow = 3;
										worldCol = 4;
										break;
									case 26:
										worldRow = 5;
										worldCol = 0;
										break;
									case 27:
										worldRow = 5;
										worldCol = 1;
										break;
									case 28:
										worldRow = 5;
										worldCol = 2;
										break;
									case 29:
										worldRow = 5;
										worldCol = 3;
										break;
									case 30:
										worldRow = 5;
										worldCol = 4;
										break;
									case 127:
										// in town: point at the stage of the running quest, if any
										worldRow = 0;
										worldCol = 0;
										if (quest.accepted && !quest.finished) {
											// Only target kinds 1 and 4 to 7 carry a stage id in
											// column 1. Any other kind, or an id not on the map,
											// keeps the cursor on the town. quest.index is not
											// range checked here, so it must be a valid row of
											// targetInfo.
											switch (quest.conditions[quest.index][0]) {
											case 1:
											case 4:
											case 5:
											case 6:
											case 7:
												switch (quest.conditions[quest.index][1]) {
												case 1:
													worldRow = 1;
													worldCol = 0;
													break;
												case 2:
													worldRow = 1;
													worldCol = 1;
													break;
												case 3:
													worldRow = 1;
													worldCol = 2;
													break;
												case 4:
													worldRow = 1;
													worldCol = 3;
													break;
												case 5:
													worldRow = 1;
													worldCol = 4;
													break;
												case 11:
													worldRow = 4;
													worldCol = 0;
													break;
												case 12:
													worldRow = 4;
													worldCol = 1;
													break;
												case 13:
													worldRow = 4;
													worldCol = 2;
													break;
												case 14:
													worldRow = 4;
													worldCol = 3;
													break;
												case 15:
													worldRow = 4;
													worldCol = 4;
													break;
												case 16:
													worldRow = 2;
													worldCol = 0;
													break;
												case 17:
													worldRow = 2;
													worldCol = 1;
													break;
												case 18:
													worldRow = 2;
													worldCol = 2;
													break;
												case 19:
													worldRow = 2;
													worldCol = 3;
													break;
												case 20:
													worldRow = 2;
													worldCol = 4;
													break;
												case 21:
													worldRow = 3;
													worldCol = 0;
													break;
												case 22:
													worldRow = 3;
													worldCol = 1;
													break;
												case 23:
													worldRow = 3;
													worldCol = 2;
													break;
												case 24:
													worldRow = 3;
													worldCol = 3;
													break;
												case 25:
													worldRow = 3;
													worldCol = 4;
													break;
												case 26:
													worldRow = 5;
													worldCol = 0;
													break;
												case 27:
													worldRow = 5;
													worldCol = 1;
													break;
												case 28:
													worldRow = 5;
													worldCol = 2;
													break;
												case 29:
													worldRow = 5;
													worldCol = 3;
													break;
												case 30:
													worldRow = 5;
													worldCol = 4;
													break;
												default:
													break;
												}
												break;
											default:
												break;
											}
										}
										break;
									default:
										break;
									}
									resetSaveNotice();
									gameState.saveMap();
									releaseByState((byte) 31);
									loadScene(ST_WORLDMAP);
									break;
								}
								// Away from a portal, down crouches only from action 0 or 10.
								switch (gameState.player.action) {
								case 0:
									gameState.player.crouch();
									break;
								case 10:
									gameState.player.crouch();
									break;
								default:
									break;
								}
								break;
							case -1:
							case Canvas.KEY_NUM2:
								// This handler only sets leftPressed and rightPressed, and both can
								// be true at once. In that case jump runs twice, first with 0 and
								// then with 2.
								if (leftPressed) {
									gameState.player.jump((byte) 0);
								}
								if (rightPressed) {
									gameState.player.jump((byte) 2);
								}
								if (!leftPressed && !rightPressed) {
									gameState.player.jump((byte) 1);
								}
								break;
							case Canvas.KEY_POUND:
								// Pound and star toggle: they activate when inactive and
								// deactivate otherwise. The zero skill can only be activated from
								// here.
								if (!GameState.isInTown() && gameState.canInteract() && !gameState.attackB.isActive()) {
									gameState.useAttackB();
									break;
								}
								if (!GameState.isInTown() && gameState.canInteract() && gameState.attackB.isActive()) {
									gameState.useAttackBCharged();
								}
								break;
							case Canvas.KEY_STAR:
								if (!GameState.isInTown() && gameState.canInteract() && !gameState.attackA.isActive()) {
									gameState.useAttackA();
									break;
								}
								if (!GameState.isInTown() && gameState.canInteract() && gameState.attackA.isActive()) {
									gameState.useAttackACharged();
								}
								break;
							case Canvas.KEY_NUM0:
								if (!GameState.isInTown() && gameState.canInteract() && !gameState.attackC.isActive()) {
									gameState.useAttackC();
								}
								break;
							case Canvas.KEY_NUM1:
								gameState.player.jump((byte) 0);
								break;
							case Canvas.KEY_NUM3:
								gameState.player.jump((byte) 2);
								break;
							default:
								break;
							}
						} else if ((gameState.player.action == 21 || gameState.player.action == 22 || gameState.player.action == 4 || gameState.player.action == 0)
								&& !GameState.isInTown()) {
							// while acting, movement keys may break off an action 21
							switch (keyCode) {
							case -4:
							case Canvas.KEY_NUM6:
								if (gameState.player.action == 21) {
									gameState.player.setAction((byte) 0);
									gameState.player.frame = 0;
									rightPressed = true;
									if (gameState.player.isOnGround() && gameState.player.action != 3) {
										gameState.player.move((byte) 4);
									}
								}
								break;
							case -3:
							case Canvas.KEY_NUM4:
								if (gameState.player.action == 21) {
									gameState.player.setAction((byte) 0);
									gameState.player.frame = 0;
									leftPressed = true;
									if (gameState.player.isOnGround() && gameState.player.action != 3) {
										gameState.player.move((byte) 3);
									}
								}
								break;
							case -1:
							case Canvas.KEY_NUM2:
								if (gameState.player.action == 21) {
									gameState.player.setAction((byte) 0);
									gameState.player.frame = 0;
									if (leftPressed) {
										gameState.player.jump((byte) 0);
									}
									if (rightPressed) {
										gameState.player.jump((byte) 2);
									}
									if (!leftPressed && !rightPressed) {
										gameState.player.jump((byte) 1);
									}
								}
								break;
							// During an action these keys call activate even when the skill is
							// already running, unlike the toggles above.
							case Canvas.KEY_POUND:
								if (!GameState.isInTown() && gameState.canInteract()) {
									gameState.useAttackB();
								}
								break;
							case Canvas.KEY_STAR:
								if (!GameState.isInTown() && gameState.canInteract()) {
									gameState.useAttackA();
								}
								break;
							case Canvas.KEY_NUM0:
								if (!GameState.isInTown() && gameState.canInteract() && !gameState.attackC.isActive()) {
									gameState.useAttackC();
								}
								break;
							case Canvas.KEY_NUM1:
								if (gameState.player.action == 21) {
									gameState.player.setAction((byte) 0);
									gameState.player.frame = 0;
									gameState.player.jump((byte) 0);
								}
								break;
							case Canvas.KEY_NUM3:
								if (gameState.player.action == 21) {
									gameState.player.setAction((byte) 0);
									gameState.player.frame = 0;
									gameState.player.jump((byte) 2);
								}
								break;
							default:
								break;
							}
						}
						// Soft keys are read after the action handling, so they work whether or
						// not the hero is acting.
						switch (keyCode) {
						case -7:
							startTransition((byte) 32, (byte) 0, 0);
							break;
						case -6:
							// Record the state the in-game menu was opened from.
							menuMode = GameState.currentScreen;
							loadScene(ST_SYSTEM);
							break;
						default:
							break;
						}
						break;
					}
					// With the overlay open it gets every key, and key -6 still opens the in-game
					// menu.
					stageEvent.handleKey(keyCode);
					switch (keyCode) {
					case -6:
						menuMode = GameState.currentScreen;
						loadScene(ST_SYSTEM);
						break;
					default:
						break;
					}
					return;
				}
				// Keys reach the dialogue or prompt only when the dialog is not busy. While it is
				// busy they are dropped.
				if (!quest.canAdvance()) {
					if (quest.isDialogOpen()) {
						quest.handleKey(keyCode);
						return;
					}
					if (quest.isSummaryOpen()) {
						quest.onSummaryKey(keyCode);
						return;
					}
				}
				break;
			case 32:
				if (popupState == 0) {
					switch (keyCode) {
					case -7:
						startTransition((byte) 31, (byte) 0, 0);
						break;
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						resetState();
						// Tab 0 opens nothing. Tabs 1 to 4 open their popup, whose keys are then
						// routed on bonusTimer below.
						switch (bonusTimer) {
						case 1:
						case 2:
						case 3:
						case 4:
							if (popupState == 0) {
								popupState = 1;
							}
							break;
						default:
							break;
						}
						break;
					case -4:
					case Canvas.KEY_NUM6:
						resetState();
						// Tabs stay within 0 to 4 and do not wrap.
						if (bonusTimer + 1 <= 4) {
							bonusTimer++;
						}
						break;
					case -3:
					case Canvas.KEY_NUM4:
						resetState();
						if (bonusTimer - 1 >= 0) {
							bonusTimer--;
						}
						break;
					default:
						break;
					}
				} else {
					switch (bonusTimer) {
					case 1:
						handleSkillTreeKey(keyCode);
						break;
					case 2:
						handleBagKey(keyCode);
						break;
					case 3:
						// item grid of 3 columns and 4 rows
						switch (keyCode) {
						case -7:
							// Closing the popup sets selectedSlot back to 0 without toggling any
							// highlight.
							popupState--;
							selectedSlot = 0;
							break;
						case -6:
						case -5:
						case Canvas.KEY_NUM5:
							// wornTitle changes only when the slot can be selected.
							if (titleSet.isUnlocked(selectedSlot)) {
								wornTitle = selectedSlot;
							}
							break;
						case -4:
						case Canvas.KEY_NUM6:
							// Slots run row by row, with index = row * 3 + column. For example,
							// slot 4 is row 1, column 1, and down takes it to 7. The listed cases
							// are the grid edges, where the key does nothing.
							switch (selectedSlot) {
							case 2:
							case 5:
							case 8:
							case 11:
								break;
							default:
								// The old slot is toggled before the index changes and the new one
								// after, so exactly one slot stays highlighted.
								titleSet.descriptionPanels[selectedSlot].reset();
								selectedSlot++;
								titleSet.descriptionPanels[selectedSlot].reset();
								break;
							}
							break;
						case -3:
						case Canvas.KEY_NUM4:
							switch (selectedSlot) {
							case 0:
							case 3:
							case 6:
							case 9:
								break;
							default:
								titleSet.descriptionPanels[selectedSlot].reset();
								selectedSlot--;
								titleSet.descriptionPanels[selectedSlot].reset();
								break;
							}
							break;
						case -2:
						case Canvas.KEY_NUM8:
							switch (selectedSlot) {
							case 9:
							case 10:
							case 11:
								break;
							default:
								titleSet.descriptionPanels[selectedSlot].reset();
								selectedSlot += 3;
								titleSet.descriptionPanels[selectedSlot].reset();
								break;
							}
							break;
						case -1:
						case Canvas.KEY_NUM2:
							switch (selectedSlot) {
							case 0:
							case 1:
							case 2:
								break;
							default:
								titleSet.descriptionPanels[selectedSlot].reset();
								selectedSlot -= 3;
								titleSet.descriptionPanels[selectedSlot].reset();
								break;
							}
							break;
						case Canvas.KEY_NUM0:
							titleSet.descriptionPanels[selectedSlot].cycleScroll();
							break;
						default:
							break;
						}
						break;
					case 4:
						handleQuestKey(keyCode);
						break;
					default:
						break;
					}
				}
				return;
			case 33:
				handleMenuKey(keyCode);
				return;
			case 35:
				handleBuyKey(keyCode);
				return;
			case 36:
				handleSystemKey(keyCode);
				return;
			case 100:
				treasureShop.handleKey(keyCode);
				return;
			// Only -7 leaves this screen, by a transition to state 30.
			case 126:
				switch (keyCode) {
				case -7:
					startTransition(ST_LOAD, (byte) 1, 10);
					break;
				default:
					break;
				}
				return;
			case 127:
				handleGameKey(keyCode);
				return;
			default:
				break;
			}
		}
	}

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

                this.musicButton = loadImage("res_else", "music_button");
                this.musicText = loadImage("res_else", "music_text");

                break;

            case ST_CG: {
                // These counters restart at 0 on each entry, so a replay does not resume
                // mid-sequence.
                this.skipBlink = 0;
                this.phase = 0;

                this.cgFrame = 0;

                // Images from this archive are read one after another through the same stream,
                // which is closed right after the last one.
                DataInputStream is = loader.readHeader("res_cg.bmi");
                this.cgBlackLine = loadPng(is, "cg_blackline");
                this.cgCover = loadPng(is, "cg_cover");
                this.cgCoverEff = loadPng(is, "cg_cover_eff");
                this.cgHill = loadPng(is, "cg_hill");
                this.cgHillEff = loadPng(is, "cg_hill_eff");
                this.cgHillMan = loadPng(is, "cg_hill_man");
                this.cgHillPoetry = loadPng(is, "cg_hill_poetry");
                this.cgLogo = loadPng(is, "cg_logo");
                this.cgManImage = loadPng(is, "cg_man");
                this.cgManBack = loadPng(is, "cg_man_back");
                this.cgManName = loadPng(is, "cg_man_name");
                this.cgWomanImage = loadPng(is, "cg_woman");
                this.cgWomanBack = loadPng(is, "cg_woman_back");
                this.cgWomanName = loadPng(is, "cg_woman_name");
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
                this.cgTut1 = loadPng(is, "cg_tut01");
                this.cgTut2 = loadPng(is, "cg_tut02");
                this.cgTut3 = loadPng(is, "cg_tut03");
                this.cgTut4 = loadPng(is, "cg_tut04");
                this.cgTut5 = loadPng(is, "cg_tut05");
                this.cgTut6 = loadPng(is, "cg_tut06");
                loader.close(is);

                // The first panel spans y = 10 to 310. The other six share one box from y = 185 to
                // 295, the same bottom edge as the final panel in state 126 (205 + 90).
                this.introText1 = new TextPanel(
                        (byte) 1, "/info_cg_tut_00.ugt", 10, 10,
                        220, 300, true);
                this.introText2 = new TextPanel(
                        (byte) 0, "/info_cg_tut_01.ugt", 10, 185,
                        220, 110, true);
                this.introText3 = new TextPanel(
                        (byte) 0, "/info_cg_tut_02.ugt", 10, 185,
                        220, 110, true);
                this.introText4 = new TextPanel(
                        (byte) 0, "/info_cg_tut_03.ugt", 10, 185,
                        220, 110, true);
                this.introText5 = new TextPanel(
                        (byte) 0, "/info_cg_tut_04.ugt", 10, 185,
                        220, 110, true);
                this.introText6 = new TextPanel(
                        (byte) 0, "/info_cg_tut_05.ugt", 10, 185,
                        220, 110, true);
                this.introText7 = new TextPanel(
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

                this.cgCover = loadPng(is, "cg_cover");
                this.coverArrow = loadPng(is, "cover_arrow");
                this.coverBack = loadPng(is, "cover_back");
                // Unlike its neighbours, this image is not taken from the open res_cg stream.
                this.coverCmd = Random.createImage("cover_cmd");
                this.coverLogo = loadPng(is, "cover_logo");
                this.coverTitle = loadPng(is, "cover_title");
                loader.close(is);

                // Each band is screenHeight/3/3 tall, which for non-negative ints equals
                // screenHeight/9. The five bands stack from y = 20, with shifts giving the 2x and 4x
                // offsets. With screenHeight 320 the band height is 35 and the tops are 20, 55, 90,
                // 125 and 160. Across frontPetals, middlePetals and backPetals, only the last two arguments
                // differ from layer to layer.
                this.frontPetals.setBand(0, 0, 20, GameScreen.screenWidth,
                        GameScreen.screenHeight
                                / 3 / 3, -3, 7);
                this.frontPetals.setBand(1, 0, 20 + GameScreen.screenHeight / 3 / 3,
                        GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3,
                        -1,
                        7);
                this.frontPetals.setBand(2, 0,
                        20 + (GameScreen.screenHeight / 3 / 3 << 1),
                        GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3,
                        1,
                        7);
                this.frontPetals.setBand(3, 0,
                        20 + GameScreen.screenHeight / 3 / 3 * 3,
                        GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3,
                        -2, 7);
                this.frontPetals.setBand(4, 0,
                        20 + (GameScreen.screenHeight / 3 / 3 << 2),
                        GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3,
                        -4, 7);

                this.middlePetals.setBand(0, 0, 20, GameScreen.screenWidth,
                        GameScreen.screenHeight
                                / 3 / 3, -2, 6);
                this.middlePetals.setBand(1, 0, 20 + GameScreen.screenHeight / 3 / 3,
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -3, 6);
                this.middlePetals.setBand(2, 0,
                        20 + (GameScreen.screenHeight / 3 / 3 << 1),
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -4, 6);
                this.middlePetals.setBand(3, 0,
                        20 + GameScreen.screenHeight / 3 / 3 * 3,
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -5, 6);
                this.middlePetals.setBand(4, 0,
                        20 + (GameScreen.screenHeight / 3 / 3 << 2),
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -6, 6);
                this.backPetals.setBand(0, 0, 20, GameScreen.screenWidth,
                        GameScreen.screenHeight
                                / 3 / 3, -2, 4);
                this.backPetals.setBand(1, 0, 20 + GameScreen.screenHeight / 3 / 3,
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -2, 4);
                this.backPetals.setBand(2, 0,
                        20 + (GameScreen.screenHeight / 3 / 3 << 1),
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -4, 4);
                this.backPetals.setBand(3, 0,
                        20 + GameScreen.screenHeight / 3 / 3 * 3,
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -3, 4);
                this.backPetals.setBand(4, 0,
                        20 + (GameScreen.screenHeight / 3 / 3 << 2),
                        GameScreen.screenWidth,
                        GameScreen.screenHeight / 3 / 3, -2, 4);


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
                this.pageBackImage = loadImage("res_proper", "page_back");

                break;

            case ST_HELP:

                this.helpInfo = new TextPanel((byte) 6,
                        "/info_help.ugt", 13, 33, 202, 265, true);
                this.pageBackImage = loadImage("res_proper", "page_back");
                break;

            case 9:
                this.saveButton = loadImage("res_else", "save_button");
                this.saveText = loadImage("res_else", "save_text");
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
                this.worldMapBack = loadImage("res_map_world",
                        "worldmap_back");
                this.worldMapArrow = loadImage("res_map_world", "worldmap_arrow");
                this.worldMapClew = loadImage("res_map_world", "worldmap_clew");
                this.worldMapButton = loadImage("res_map_world", "worldmap_button");
                // Entering the world map always switches to the town track and resumes it, whereas
                // the cover starts music only when no player exists.
                this.playMidi("/music_town.mid");
                this.resumeMusic();

                break;

            case ST_LOAD: {
                // Both start empty on each entry.
                this.loadDelay = 0;
                this.loadingImage = loadImage("res_else", "loading");
                this.loadingText = "";
            }
                break;

            case 31:
                // When musicEnabled is true, bgmPlayer must already exist, because getState is
                // called on it directly. Playback resumes only if the player is not in the STARTED
                // state.
                if (this.musicEnabled && GameCanvas2.bgmPlayer.getState() != Player.STARTED) {
                    this.resumeMusic();
                }
                break;

            case 32: {
                // Row lengths 6, 5 and 6 must stay equal to those of skillData and nodeOffsets
                // below. Each panel takes the section keyed by its tree letter and index: "[a0]"
                // to "[a5]", "[b0]" to "[b4]" and "[c0]" to "[c5]".
                this.skillTexts = new TextPanel[3][];
                this.skillTexts[0] = new TextPanel[6];
                this.skillTexts[1] = new TextPanel[5];
                this.skillTexts[2] = new TextPanel[6];
                String text = "";
                // If the read throws, only a stack trace is printed, and the slots below are
                // still created from the default text.
                try {
                    text = PackReader.readTextResource("/info_jm.ugt");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < this.skillTexts[0].length; i++) {
                    this.skillTexts[0][i] = new TextPanel((byte) 3,
                            Random.extractSection(text, "[a" + i + "]", "e", 0), 31, 260, 196,
                            40, false);
                }
                for (int i = 0; i < this.skillTexts[1].length; i++) {
                    this.skillTexts[1][i] = new TextPanel((byte) 3,
                            Random.extractSection(text, "[b" + i + "]", "e", 0), 31, 260, 196,
                            40, false);
                }
                for (int i = 0; i < this.skillTexts[2].length; i++) {
                    this.skillTexts[2][i] = new TextPanel((byte) 3,
                            Random.extractSection(text, "[c" + i + "]", "e", 0), 31, 260, 196,
                            40, false);
                }
                // Rows per tree (6, 5, 6) match skillTexts and nodeOffsets, and the same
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
                // The quest log's lines (tab 4), laid out for the quest as it stands now.
                this.quest.layoutTitle(175, 240);
                this.quest.layoutDescription(175, 240);
                DataInputStream is = loader.readHeader("res_proper.bmi");
                this.greenDigits = loadPng(is, "else_number_green");
                this.redDigits = loadPng(is, "else_number_red");
                this.armUpgradeImage = loadPng(is, "item_arm_uplevel");
                this.itemBack = loadPng(is, "item_back");
                this.itemBox1 = loadPng(is, "item_box1_1");
                this.itemBox2 = loadPng(is, "item_box1_2");
                this.chooseArrow = loadPng(is, "item_choose_arrow");
                this.itemCmd = loadPng(is, "item_cmd");
                this.itemText = loadPng(is, "item_text");
                this.jmBackIcon = loadPng(is, "jm_back_icon");
                this.skillBoardSelect = loadPng(is, "jm_boardselect1");
                this.skillNames = loadPng(is, "jm_name");
                this.skillArrow = loadPng(is, "jm_skill_arrow");
                this.skillText = loadPng(is, "jm_skill_text");
                this.nameText = loadPng(is, "name_text");
                this.pageBackImage = loadPng(is, "page_back");
                this.pageFrame11 = loadPng(is, "page_box1_1");
                this.pageFrame12 = loadPng(is, "page_box1_2");
                this.skillPageBack = loadPng(is, "page_jm_back1");
                this.pageText = loadPng(is, "page_text");
                this.armText = loadPng(is, "role_arm_text");
                this.difficultyImage = loadPng(is, "role_difficulty");
                this.roleText = loadPng(is, "role_text");
                loader.close(is);
                // This image is in res_ui, not in the res_proper stream just closed.
                this.armLevel = loadImage("res_ui", "role_arm_lv");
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
                this.systemRow = 0;
                this.systemText = Random.createImage("system_text");
                this.systemChoose = loadImage("res_menu", "system_choose");
                this.systemBack = loadImage("res_menu", "system_back");
                break;

            case ST_BUYPROPER: {
                // item_back, the item boxes, the choose arrow, item_text, jm_skill_arrow and
                // page_back are also loaded by state 32 into the same fields. Whichever of the two
                // states ran last determines what they hold.
                DataInputStream is = loader.readHeader("res_proper.bmi");
                this.buyArrow = loadPng(is, "buy_arrow");
                this.buyLabels = loadPng(is, "buy_bs");
                this.itemBack = loadPng(is, "item_back");
                this.itemBox1 = loadPng(is, "item_box1_1");
                this.itemBox2 = loadPng(is, "item_box1_2");
                this.chooseArrow = loadPng(is, "item_choose_arrow");
                this.itemText = loadPng(is, "item_text");
                this.skillArrow = loadPng(is, "jm_skill_arrow");
                this.pageBackImage = loadPng(is, "page_back");
                this.pageFrame21 = loadPng(is, "page_box2_1");
                this.pageFrame22 = loadPng(is, "page_box2_2");
                loader.close(is);
                this.slotGrid = new int[5][4];
                this.cursorPos = new int[2];
                this.shopMode = 0;
                this.shopFocus = 0;
                this.pageIndex = 0;
                this.columnIndex = 0;
                this.buyState = 0;
            }
                break;

            case ST_P1END0: {
                // Each entry starts at page 0.
                this.partEndFrames = 0;
                this.partEndBack = loadImage("res_else", "e_p_1_back");

            }
                break;

            case 126:
                this.cgFinal = loadImage("res_cg_tut", "cg_final");
                this.cgFinalInfo = new TextPanel((byte) 0, "/info_cg_final.ugt", 10, 205, 220, 90, true);
                break;

            default:
                break;
        }

        // Runs after this state's fields are assigned, for every state including the default case.
        this.gameState.changeScreen(state);
    }


    // Releases the resources that belong to the given screen state
    public final void releaseByState(byte state) {
        // Each case releases and then nulls what it frees, so running the same case twice throws
        // at the first release on a null field. State 31 also needs gameState.player, bag and entries
        // to have been built by initGame.
        switch (state) {
        case 0:
            logoSide = logoBackground = logoMain = null;
            break;
        case 1:
            musicButton = musicText = null;
            break;
        case 2:
            cgBlackLine = cgLogo = cgManImage = cgManBack = cgManName = cgWomanImage = cgWomanBack = cgWomanName = //
                    cgHill = cgHillEff = cgHillPoetry = cgHillMan = cgCover = cgCoverEff = bigPetal = null;
            break;
        case 3:
            cgBlackLine = cgTut1 = cgTut2 = cgTut3 = cgTut4 = cgTut5 = cgTut6 = null;
            // The sprites are released before the fields are nulled. The null assignment
            // afterwards drops the last reference held here.
            introText1.release();
            introText2.release();
            introText3.release();
            introText4.release();
            introText5.release();
            introText6.release();
            introText7.release();
            introText1 = introText2 = introText3 = introText4 = introText5 = introText6 = introText7 = null;
            releaseMusic();
            break;
        case 4:
            cgBlackLine = cgCover = coverBack = coverCmd = coverLogo = coverTitle = coverArrow = bigPetal = null;
            releaseMusic();
            break;
        case 5:
            pageBackImage = null;
            // Leaving state 5 also makes the cover the game state's current screen, so this release
            // does more than drop the page image.
            gameState.changeScreen(ST_COVER);
            break;
        case 6:
            pageBackImage = null;
            break;
        case 7:
            break;
        case 9:
            saveButton = saveText = null;
            break;
        case 20:
            worldMapBack = worldMapArrow = worldMapClew = worldMapButton = null;
            break;
        case 30:
            loadingImage = null;
            loadingText = null;
            break;
        case 31:
            releaseMusic();
            // comboCount is static, so every reader sees this reset, not just this canvas.
            comboCount = 0;
            autoIcon = npcDialogueIcon = questTips = bossName = bossHpBar = bossBox //
                    = heroHead = hpBar = hpNumber = fightIconLeft = fightIconRight = skillIcons = skillIconsDark = null;
            townSky = townBamboo4 = townBamboo3 = townBamboo2 = townBamboo1 = townHouse1 = townHouse2 = townWell = townGrass2 = townGrass1 = //
                    townExit = townMow = townRail = townClothes = null;
            forestBack = forestFront = forestFrontTop = //
                    forestGrass = cliffCloud = cliffHill = cliffSky1 = cliffSky2 = cliffStone = //
                    cliffTree = cliffBack = cliffStone2 = cliffHill2 = cliffTree2 = precipiceJoss = precipiceBack = precipiceHill
                    //
                    = fortBack = fortTower = null;
            gameState.player.release();
            gameState.player = null;
            frontPetals = backPetals = middlePetals = bloodEffect = glowDots = glowRings = sparkDots = sparkRings = null;
            gameState.attackA.release();
            gameState.attackA = null;
            gameState.attackB.release();
            gameState.attackB = null;
            gameState.attackC.release();
            gameState.attackC = null;
            gameState.rangeAttack.release();
            gameState.rangeAttack = null;
            criticalEffect = criticalBack = hitText = criticalDigits = bigDigits = hitDigits = //
                    digitFont = moneyIcon = hitBack = null;
            bag.release();
            bag = null;
            systemDigits = null;
            for (int i = 0; i < gameState.effects.length; ++i) {
                gameState.effects[i].release();
                gameState.effects[i] = null;
            }
            for (int i = 0; i < gameState.bullets.length; ++i) {
                gameState.bullets[i].release();
                gameState.bullets[i] = null;
            }
            // The extra and bonus arrays are walked only when their counts are above zero. With a
            // count of zero the array reference is left untouched.
            if (gameState.pickupCount > 0) {
                for (int i = 0; i < gameState.pickups.length; ++i) {
                    gameState.pickups[i].release();
                    gameState.pickups[i] = null;
                }
                gameState.pickups = null;
            }
            if (gameState.doorCount > 0) {
                for (int i = 0; i < gameState.doors.length; ++i) {
                    gameState.doors[i].release();
                    gameState.doors[i] = null;
                }
                gameState.doors = null;
            }
            // The lists released here are chosen by GameState.stageId, so it must still name the
            // stage being left when this runs. Stage 127 owns townNpcs and gridSprites; every other
            // stage owns monsters.
            switch (GameState.stageId) {
                case 127:
                    for (int i = 0; i < gameState.townNpcs.length; ++i) {
                        gameState.townNpcs[i].release();
                        gameState.townNpcs[i] = null;
                    }
                    for (int i = 0; i < gameState.gridSprites.length; ++i) {
                        for (int j = 0; j < gameState.gridSprites[i].length; ++j) {
                            gameState.gridSprites[i][j].release();
                            gameState.gridSprites[i][j] = null;
                        }
                    }
                    break;
                default:
                    for (int i = 0; i < gameState.monsters.length; ++i) {
                        gameState.monsters[i].release();
                        gameState.monsters[i] = null;
                    }
                    break;
            }
            // All 70 slots are cleared, not only the ones initGame initialised, which is why
            // initGame constructs a Slot for every index.
            for (int i = 0; i < entries.length; ++i) {
                entries[i].clear();
                entries[i] = null;
            }
            entries = null;

            GameState.currentMap.clear();
            break;
        case 32:
            roleText = difficultyImage = pageBackImage = skillPageBack = skillBoardSelect = skillText = pageFrame11 = pageFrame12 = //
                    pageText = skillNames = skillArrow = jmBackIcon = itemBack = itemBox1 = itemBox2 = itemText = //
                    nameText = armUpgradeImage = chooseArrow = itemCmd = greenDigits = redDigits = armLevel = armText = null;
            resetState();
            for (int i = 0; i < skillTexts.length; ++i) {
                for (int j = 0; j < skillTexts[i].length; ++j) {
                    skillTexts[i][j].release();
                    skillTexts[i][j] = null;
                }
            }
            skillTexts = null;
            skillData = null;
            break;
        case 33:
            systemText = systemChoose = systemBack = null;
            break;
        case 35:
            itemBack = itemBox1 = itemBox2 = itemText = pageBackImage = pageFrame21 = pageFrame22 = //
                    buyArrow = buyLabels = chooseArrow = skillArrow = null;
            break;
        case 51:
            partEndBack = null;
            break;
        case 126:
            cgFinal = null;
            cgFinalInfo.release();
            cgFinalInfo = null;
            break;
        default:
            break;
        }
    }

    /**
     * Builds the particle layers for a screen state. Cases 2 and 4 share the petal layers, 20 and
     * 31 the cursor, light and blood layers, and 32 the two slots. All eight layer fields are
     * nulled only by releaseByState(31).
     */
    private void initEffects(byte stage) {
        switch (stage) {
        case 2:
        case 4:
            bigPetal = loadImage("res_cg", "pariticle_petal_big");
            frontPetals = new SpriteLayer((byte) 6, false);
            frontPetals.addImage(bigPetal, 8);
            // The region reaches 50 pixels past each edge of the screenWidth by screenHeight area, so
            // width and height both grow by 100.
            frontPetals.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 0);
            frontPetals.configure(100, 15, 1, 1000000, 25, 0, 0, 0x629EBE);
            frontPetals.setBandCount(5);
            // Rows are spaced by a ninth of screenHeight, computed as screenHeight / 3 / 3 with
            // integer division; the shift binds looser than the division. With screenHeight 320 the
            // ninth is 35, and the five rows start at 70, 105, 140, 175 and 210, each 35 high.
            frontPetals.setBand(0, 0, GameScreen.screenHeight / 3 / 3 << 1, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -3,
                    7);
            frontPetals.setBand(1, 0, GameScreen.screenHeight / 3 / 3 * 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -1,
                    7);
            frontPetals.setBand(2, 0, GameScreen.screenHeight / 3 / 3 << 2, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, 1,
                    7);
            frontPetals.setBand(3, 0, GameScreen.screenHeight / 3 / 3 * 5, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2,
                    7);
            frontPetals.setBand(4, 0, GameScreen.screenHeight / 3 / 3 * 6, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -4,
                    7);
            // The middle and back petal layers reuse the particle image and rows of frontPetals;
            // only the per-row values and the last argument differ.
            middlePetals = new SpriteLayer((byte) 7, false);
            middlePetals.addImage(bigPetal, 8);
            middlePetals.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 0);
            middlePetals.configure(100, 15, 1, 1000000, 25, 0, 0, 0x629EBE);
            middlePetals.setBandCount(5);
            middlePetals.setBand(0, 0, GameScreen.screenHeight / 3 / 3 << 1, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 6);
            middlePetals.setBand(1, 0, GameScreen.screenHeight / 3 / 3 * 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -3, 6);
            middlePetals.setBand(2, 0, GameScreen.screenHeight / 3 / 3 << 2, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -4, 6);
            middlePetals.setBand(3, 0, GameScreen.screenHeight / 3 / 3 * 5, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -5, 6);
            middlePetals.setBand(4, 0, GameScreen.screenHeight / 3 / 3 * 6, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -6, 6);
            backPetals = new SpriteLayer((byte) 8, false);
            backPetals.addImage(bigPetal, 8);
            backPetals.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 0);
            backPetals.configure(100, 15, 1, 1000000, 25, 0, 0, 0x629EBE);
            backPetals.setBandCount(5);
            backPetals.setBand(0, 0, GameScreen.screenHeight / 3 / 3 << 1, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 4);
            backPetals.setBand(1, 0, GameScreen.screenHeight / 3 / 3 * 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 4);
            backPetals.setBand(2, 0, GameScreen.screenHeight / 3 / 3 << 2, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -4, 4);
            backPetals.setBand(3, 0, GameScreen.screenHeight / 3 / 3 * 5, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -3, 4);
            backPetals.setBand(4, 0, GameScreen.screenHeight / 3 / 3 * 6, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 4);
            break;
        case 20:
        case 31:
            glowDots = new SpriteLayer((byte) 4, false);
            glowDots.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 2);
            glowDots.configure(100, 3, 1, 1000000, 10, 4, 7, 0x629EBE);
            glowDots.setBandCount(1);
            glowDots.setBand(0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 1, 0);
            glowRings = new SpriteLayer((byte) 4, false);
            glowRings.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 1);
            glowRings.configure(100, 8, 1, 1000000, 10, 8, 14, 0x629EBE);
            glowRings.setBandCount(1);
            glowRings.setBand(0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 1, 0);
            bloodEffect = new SpriteLayer((byte) 2, false);
            bloodEffect.setRegion(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 2);
            bloodEffect.configure(100, 125, 4, 1000000, 10, 0, -3, 0xFF0000);
            bloodEffect.setBandCount(1);
            bloodEffect.setBand(0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 1, 0);
            break;
        case 32:
            sparkDots = new SpriteLayer((byte) 5, false);
            sparkDots.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 2);
            sparkDots.configure(100, 15, 8, 1000000, 10, 0, 0, 0xFF0000);
            sparkDots.setBandCount(1);
            sparkDots.setBand(0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, 6);
            sparkRings = new SpriteLayer((byte) 5, false);
            sparkRings.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 1);
            sparkRings.configure(100, 25, 14, 1000000, 10, 0, 0, 0xFF0000);
            sparkRings.setBandCount(1);
            sparkRings.setBand(0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, 6);
            break;
        default:
            break;
        }
    }

    /**
     * Builds the in-game screen in this order: effects, counters, bag, shared UI images, save
     * slot, slot table, stage, then stage-specific images. It ends by starting the transition into
     * state 31.
     */
    private void initGame() {
        // Wait one extra frame before loading
        if (loadDelay < 1) {
            // The first call only raises loadDelay from 0 to 1. Loading runs on the next call, and
            // on any later call while loadDelay stays at 1 or more.
            loadDelay++;
            return;
        }

        initEffects((byte) 31);

        gameState.paused = false;
        // Each field visit may show the boss-stage tip again.
        treasureShop.clearBusy();
        // Three groups of counters with 6, 5 and 6 rows, each row one byte wide.
        skillLevels = new byte[3][][];
        skillLevels[0] = new byte[6][1];
        skillLevels[1] = new byte[5][1];
        skillLevels[2] = new byte[6][1];

        hintTimer = 0;
        stageEvent.setEnabled(false);

        bag = new ItemManager(gameState);

        autoIcon = loadImage("res_ui", "ui_auto");
        heroHead = loadImage("res_hero", "hero_head");
        systemDigits = loadImage("res_proper", "else_number_system");

        bigDigits = loadImage("res_ui", "ui_num_big");
        hitDigits = loadImage("res_ui", "ui_num_hit");
        criticalDigits = loadImage("res_ui", "ui_num_critical");
        hitText = loadImage("res_ui", "ui_text_hit");
        digitFont = loadImage("res_ui", "ui_number_money");
        moneyIcon = loadImage("res_ui", "ui_money");

        hpBar = loadImage("res_ui", "ui_game_hp");
        hpNumber = loadImage("res_ui", "ui_game_hp_number");
        npcDialogueIcon = loadImage("res_ui", "npc_dialogue");
        questTips = loadImage("res_ui", "quest_tips");
        fightIconLeft = loadImage("res_ui", "ui_fight_icon_l");
        fightIconRight = loadImage("res_ui", "ui_fight_icon_r");
        skillIcons = loadImage("res_proper", "jm_skill_icon");
        skillIconsDark = loadImage("res_proper", "jm_skill_icon_black");
        hitBack = loadImage("res_ui", "eff_hit_back");
        criticalEffect = loadImage("res_effect", "eff_critical");
        criticalBack = loadImage("res_effect", "eff_critical_back");

        gameState.loadGameSlot();

        // Every index gets a Slot, even those never initialised, because releaseByState(31) calls
        // clear on all of them without a null check.
        entries = new Slot[70];
        for (int i = 0; i < entries.length; ++i)
            entries[i] = new Slot();

        // These slots are initialised on every stage; stage 126 also initialises slot 40 below.
        entries[47].init(47);
        entries[6].init(6);
        entries[45].init(45);
        entries[46].init(46);
        entries[4].init(4);
        entries[5].init(5);

        switch (GameState.stageId) {
        case 126:
            entries[40].init(40);
            break;
        default:
            break;
        }

        gameState.loadStage();

        // Stage-specific map images; boss stages also load the boss bar and fall through
        switch (GameState.stageId) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            forestBack = loadImage("res_map_shulin", "map_tree1_back");
            forestFront = loadImage("res_map_shulin", "map_tree1_front");
            forestFrontTop = loadImage("res_map_shulin", "map_tree1_front_top");
            forestGrass = loadImage("res_map_shulin", "map_tree1_grass1");
            break;
        // No break: stage 15 loads the boss bar and then the same backdrop as stages 11 to 14.
        case 15:
            bossHpBar = loadImage("res_role_boss", "boss_hp");
            bossBox = loadImage("res_role_boss", "boss_box");
            bossName = loadImage("res_role_boss", "boss_name");
        case 11:
        case 12:
        case 13:
        case 14:
            precipiceBack = loadImage("res_map_duantianya", "map_duantianya_back");
            precipiceHill = loadImage("res_map_yougu", "map_precipice_hill");
            precipiceJoss = loadImage("res_map_yougu", "map_precipice_joss");
            break;
        case 25:
        case 126:
            cliffCloud = loadImage("res_map_duantianya", "map_duantianya_cloud");
            cliffHill = loadImage("res_map_duantianya", "map_duantianya_hill");
            cliffSky1 = loadImage("res_map_duantianya", "map_duantianya_sky1");
            cliffSky2 = loadImage("res_map_duantianya", "map_duantianya_sky2");
            cliffStone = loadImage("res_map_duantianya", "map_duantianya_stone");
            cliffTree = loadImage("res_map_duantianya", "map_duantianya_tree");
        // Stages 25 and 126 fall into this case, so they get the cliff scenery and the boss bar.
        // Stage 20 gets only the boss bar.
        case 20:
            bossHpBar = loadImage("res_role_boss", "boss_hp");
            bossBox = loadImage("res_role_boss", "boss_box");
            bossName = loadImage("res_role_boss", "boss_name");
            break;
        case 21:
        case 22:
        case 23:
        case 24:
            cliffBack = loadImage("res_map_duantianya", "map_duantianya_back");
            forestGrass = loadImage("res_map_shulin", "map_tree1_grass1");
            cliffStone = loadImage("res_map_duantianya", "map_duantianya_stone");
            cliffStone2 = loadImage("res_map_duantianya", "map_duantianya_stone2");
            cliffHill2 = loadImage("res_map_duantianya", "map_duantianya_hill2");
            cliffTree2 = loadImage("res_map_duantianya", "map_duantianya_tree2");
            break;
        // No break: stage 30 loads the boss bar and then the same images as stages 26 to 29.
        case 30:
            bossHpBar = loadImage("res_role_boss", "boss_hp");
            bossBox = loadImage("res_role_boss", "boss_box");
            bossName = loadImage("res_role_boss", "boss_name");
        case 26:
        case 27:
        case 28:
        case 29:
            fortBack = loadImage("res_map_shanzhai", "map_shanzhai_back");
            fortTower = loadImage("res_map_shanzhai", "map_shanzhai_tower");
            break;
        case 127: {
            // The town pack header stays open while the town images load and is closed after the
            // last one. Any added town image belongs between these two calls.
            DataInputStream is = loader.readHeader("res_map_cunzhuang.bmi");

            townBamboo1 = loadImage("res_map_cunzhuang", "map_town_bamboo1");
            townBamboo2 = loadImage("res_map_cunzhuang", "map_town_bamboo2");
            townBamboo3 = loadImage("res_map_cunzhuang", "map_town_bamboo3");
            townBamboo4 = loadImage("res_map_cunzhuang", "map_town_bamboo4");
            townClothes = loadImage("res_map_cunzhuang", "map_town_clothes");
            townExit = loadImage("res_map_cunzhuang", "map_town_exit");
            townGrass1 = loadImage("res_map_cunzhuang", "map_town_gross1");
            townGrass2 = loadImage("res_map_cunzhuang", "map_town_gross2");
            townHouse1 = loadImage("res_map_cunzhuang", "map_town_house1");
            townHouse2 = loadImage("res_map_cunzhuang", "map_town_house2");
            townMow = loadImage("res_map_cunzhuang", "map_town_mow");
            townRail = loadImage("res_map_cunzhuang", "map_town_rall");
            townSky = loadImage("res_map_cunzhuang", "map_town_sky");
            townWell = loadImage("res_map_cunzhuang", "map_town_well");

            loader.close(is);
            // saveGameSlot is called with stage id 127 only after every town image has loaded.
            resetSaveNotice();
            gameState.saveMapState((byte) 127, true);
            break;
        }
        default:
            break;
        }

        // A type 1 transition uses ten fade steps, here into state 31 with no delay.
        startTransition((byte) 31, (byte) 1, 0);
    }

    /**
     * One game frame. Timers, HUD and effects advance every frame; cooldowns and automatic item
     * use advance only outside menus and dialogs.
     */
    private void updateGame() {
        treasureShop.triggerTip();
        gameState.framesPlayed++;
        // The town dialogue is shown once, on the first visit
        if (!gameState.unlocked[0] && GameState.stageId == 127) {
            gameState.unlocked[0] = true;
            openDialogue("/dialogue/d_town.ugt", (byte) -1, 7);
        }

        titleSet.checkTitle((byte) 9);
        titleSet.checkTitle((byte) 10);
        gameState.updateShake();
        bag.tickTimers();
        guide.nextFrame();

        // While a menu or dialog is open, the cooldown counters and automatic item use hold their
        // values. The counters stop at zero.
        if (!gameState.isChargedAttackActive()) {
            if (!gameState.isDialogOpen()) {
                if (recallCharge > 0)
                    recallCharge--;
                if (comboCharge > 0)
                    comboCharge--;
                if (actionHigh > 0)
                    actionHigh--;
                if (actionLow > 0)
                    actionLow--;
                gameState.tickSkillCooldown();

                // The selected item is used automatically once HP or mana falls below a fifth
                if (selectedId >= 0) {
                    // A selectedId below zero means nothing is selected. Ids 0 to 2 watch hp and 3
                    // to 5 watch mana; any other id is never used automatically.
                    switch (selectedId) {
                    case 0:
                    case 1:
                    case 2:
                        // The fifth uses integer division. A maxHp of 240 gives 48, so the item is
                        // used at 47 or less. With maxHp below 5 the threshold is 0, and no hp of
                        // 0 or more triggers it.
                        if (gameState.player.hp >= gameState.player.maxHp / 5)
                            break;
                        bag.useItem(selectedId);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        if (gameState.player.mp >= gameState.player.maxMp / 5)
                            break;
                        bag.useItem(selectedId);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // While a transition has set paused, or a dialog is open, the overlay does not update.
        if (!(paused || gameState.isDialogOpen()))
            stageEvent.update();

        // This block reads townNpcs[0] to townNpcs[4], so the town stage must have at least five
        // townNpcs.
        if (GameState.isInTown()) {
            // Idle NPCs randomly play an ambient animation
            if (Random.nextInt(100) < 3 && gameState.townNpcs[1].action == 0)
                gameState.townNpcs[1].setAction((byte) 23);
            if (Random.nextInt(100) < 3 && gameState.townNpcs[2].action == 0)
                gameState.townNpcs[2].setAction((byte) 23);
            if (Random.nextInt(100) < 3 && gameState.townNpcs[3].action == 0)
                gameState.townNpcs[3].setAction((byte) 23);
            if (Random.nextInt(100) < 3 && gameState.townNpcs[4].action == 0)
                gameState.townNpcs[4].setAction((byte) 23);
            // Only the ambient animation of townNpcs[0] sets transitionActive, which blocks the reaction below
            // until no NPC is nearby.
            if (Random.nextInt(100) < 3 && gameState.townNpcs[0].action == 0) {
                gameState.townNpcs[0].setAction((byte) 23);
                transitionActive = true;
            }

            // transitionActive is cleared only when no NPC is nearby, so the reaction of townNpcs[1] fires at
            // most once while the player stays close.
            if (gameState.hasMenuIcon()) {
                if (!transitionActive) {
                    switch (gameState.findNearbyMenuIcon()) {
                    case 1:
                        if (Random.nextInt(100) < 100 && gameState.townNpcs[1].action == 0) {
                            gameState.townNpcs[1].setAction((byte) 24);
                            transitionActive = true;
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else {
                transitionActive = false;
            }

        }
        // The flag is cleared after the attack so the level-up handling runs once; player.paused
        // stays set.
        if (gameState.leveledUp) {
            gameState.launchRangeAttack(0);
            gameState.leveledUp = false;
            gameState.paused = true;
        }

    }

    /**
     * Starting a transition pauses this canvas and resets the fade counter. Type 0 fades in one
     * step and types 1 and 2 in ten; any other type keeps the previous fadeSteps.
     */
    public final void startTransition(byte next, byte type, int delay) {
        paused = true;
        fadingIn = true;
        slideDelay = delay;
        nextState = next;
        transitionType = type;
        fadeStep = 0;
        switch (type) {
        case 0:
            fadeSteps = 1;
            break;
        case 1:
            fadeSteps = 10;
            break;
        case 2:
            fadeSteps = 10;
            break;
        default:
            break;
        }
    }


  

    /**
     * 绘制渐变效果
     */
    private void drawFade(Graphics g) {
        // 0xFF / fadeSteps is integer-divided before the multiply, so fadeSteps must be non-zero
        // and the top value falls short of 0xFF. With fadeSteps 4 the step is 63 and a fade-in
        // runs 1, 64, 127, 190, 253. A fade-out runs the same values in reverse.
        final int alpha = fadingIn ? 0xFF / fadeSteps * (fadeStep) + 1 : 0xFF / fadeSteps * (fadeSteps - fadeStep) + 1;
        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, alpha, 0);
    }

    /**
     * 绘制场景、图片
     * 动画按 phase 分段播放，cgFrame 为段内帧计数
     */
    private void drawScene(Graphics g) {
        // Every frame repaints from black and nothing carries over between calls. A case that
        // draws no image, such as phase 1 frame 43, shows only this fill under the bars.
        DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x000000);
        switch (phase) {
            case 0:
            case 1:
            case 2:
                // frontPetalTimer counts 0 to 4, so a frontPetals sprite spawns every fifth frame.
                // middlePetalTimer alternates, so middle petals spawn every other frame, and two back
                // petals spawn every frame. Phase 3 spawns nothing.
                if (frontPetalTimer > 3) {
                    frontPetals.spawn(GameScreen.screenWidth / 2 - 25 + Random.nextInt(100), GameScreen.screenHeight / 4, 25 + Random.nextInt(10));
                    frontPetalTimer = 0;
                } else {
                    frontPetalTimer++;
                }
                if (middlePetalTimer > 0) {
                    middlePetals.spawn(GameScreen.screenWidth / 2 - 100 + Random.nextInt(250), GameScreen.screenHeight / 4 - 10 + Random.nextInt(25), 70 + Random.nextInt(15));
                    middlePetalTimer = 0;
                } else {
                    middlePetalTimer++;
                }
                for (int i = 0; i < 2; i++) {
                    backPetals.spawn(GameScreen.screenWidth / 2 - 100 + Random.nextInt(250), GameScreen.screenHeight / 3 - 10 + Random.nextInt(150), 10 + Random.nextInt(5));
                }
                break;
            case 4:
                // Phase 4 spawns around fixed y bases (40 here, 30 for middle and back petals) instead
                // of the screenHeight fractions used in phases 0-2.
                if (frontPetalTimer > 3) {
                    frontPetals.spawn(GameScreen.screenWidth / 2 - 25 + Random.nextInt(100), 40, 25 + Random.nextInt(10));
                    frontPetalTimer = 0;
                } else {
                    frontPetalTimer++;
                }
                if (middlePetalTimer > 0) {
                    middlePetals.spawn(GameScreen.screenWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(25), 70 + Random.nextInt(15));
                    middlePetalTimer = 0;
                } else {
                    middlePetalTimer++;
                }
                for (int i = 0; i < 2; i++) {
                    backPetals.spawn(GameScreen.screenWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(150), 10 + Random.nextInt(5));
                }
                break;
        }
        switch (phase) {
            case 0:
                // The logo sheet holds three frames stacked vertically, each getHeight() / 3 tall.
                // Frames 26 and 59 show the top one, 27 and 58 the middle one, and 28-57 the
                // bottom one, so the logo steps in and out symmetrically. It is centred on a
                // single frame's height and raised 20 pixels.
                if (cgFrame > 25 && cgFrame < 60) {
                    switch (cgFrame) {
                        case 26:
                        case 59:
                            DrawUtil.drawRegion(g, cgLogo, GameScreen.screenWidth / 2 - cgLogo.getWidth() / 2, GameScreen.screenHeight / 2 - cgLogo.getHeight() / 3 / 2 - 20, 0, 0, cgLogo.getWidth(),
                                    cgLogo.getHeight() / 3);
                            break;
                        case 27:
                        case 58:
                            DrawUtil.drawRegion(g, cgLogo, GameScreen.screenWidth / 2 - cgLogo.getWidth() / 2, GameScreen.screenHeight / 2 - cgLogo.getHeight() / 3 / 2 - 20, 0, cgLogo.getHeight() / 3,
                                    cgLogo.getWidth(), cgLogo.getHeight() / 3);
                            break;
                        default:
                            DrawUtil.drawRegion(g, cgLogo, GameScreen.screenWidth / 2 - cgLogo.getWidth() / 2, GameScreen.screenHeight / 2 - cgLogo.getHeight() / 3 / 2 - 20, 0, (cgLogo.getHeight() / 3) << 1,
                                    cgLogo.getWidth(), cgLogo.getHeight() / 3);
                            break;

                    }
                } else {
                    // Music resumes only on the first frame of the sequence. After the logo the
                    // phase waits until frame 83 before advancing.
                    if (cgFrame == 0) {
                        resumeMusic();
                    }
                    if (cgFrame == 83) {
                        // Set to -1 rather than 0 because the cgFrame++ at the end of this case
                        // still runs, so the next phase starts at frame 0 on the next call. Every
                        // phase change in this method uses the same pattern.
                        cgFrame = -1;
                        phase++;
                    }
                }
                drawPetals(g);
                cgFrame++;
                break;
            case 1:
                // Frames 0-3 wash the sprites to white (alpha 63, 126, 189, 255). Frames 4-6 bring
                // the backdrops in as the white clears, frames 12-13 fade the name in (90, 170),
                // and frames 14-32 fall to the default. Frames 33-35 darken toward black and
                // frames 36-42 hold full black. Frame 43 draws nothing of its own before moving to
                // phase 2.
                switch (cgFrame) {
                    case 0:
                        drawPetals(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4, 0xffFfff);
                        break;
                    case 1:
                        drawPetals(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 2, 0xffFFFF);
                        break;
                    case 2:
                        drawPetals(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 3, 0xffFFFF);
                        break;
                    case 3:
                        drawPetals(g);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF, 0xffFFFF);
                        break;

                    case 4:
                        drawImageIfVisible(g, cgWomanBack, -32 - 1, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, 0, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 3, 0xffFFFF);
                        break;
                    case 5:
                        drawImageIfVisible(g, cgWomanBack, -32 - 1, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -5, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 2, 0xffFFFF);
                        break;
                    case 6:
                        drawImageIfVisible(g, cgWomanBack, -32, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -10, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4, 0xffFFFF);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Backdrop B drifts right one pixel per frame from -31 at frame 7. The
                        // later cases use the same formula, so it reaches -3 at frame 35.
                        drawImageIfVisible(g, cgWomanBack, -31 + (cgFrame - 7), 70);
                        drawPetals(g);
                        // Backdrop A keeps sliding 5 pixels per frame, from -15 at frame 7 to -35
                        // at frame 11. From frame 12 on it is drawn at -45.
                        drawImageIfVisible(g, cgWomanImage, -10 - (cgFrame - 6) * 5, 70);
                        break;
                    case 12:
                        drawImageIfVisible(g, cgWomanBack, -31 + (cgFrame - 7), 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -45, 70);
                        drawImageAlpha(g, cgWomanName, 171, 88, 90);
                        break;
                    case 13:
                        drawImageIfVisible(g, cgWomanBack, -31 + (cgFrame - 7), 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -45, 70);
                        drawImageAlpha(g, cgWomanName, 171, 88, 0xFF * 2 / 3);
                        break;
                    case 33:
                        drawImageIfVisible(g, cgWomanBack, -31 + (cgFrame - 7), 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -45, 70);
                        drawImageAlpha(g, cgWomanName, 171, 88, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4, 0);
                        break;
                    case 34:
                        drawImageIfVisible(g, cgWomanBack, -31 + (cgFrame - 7), 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -45, 70);
                        drawImageAlpha(g, cgWomanName, 171, 88, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 2, 0);
                        break;
                    case 35:
                        drawImageIfVisible(g, cgWomanBack, -31 + (cgFrame - 7), 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -45, 70);
                        drawImageAlpha(g, cgWomanName, 171, 88, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 3, 0);
                        break;
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF, 0);
                        break;
                    case 43:
                        cgFrame = -1;
                        phase++;
                        break;

                    default:
                        drawImageIfVisible(g, cgWomanBack, -31 + (cgFrame - 7), 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgWomanImage, -45, 70);
                        drawImageAlpha(g, cgWomanName, 171, 88, 0xFF);
                        break;
                }
                cgFrame++;
                break;
            case 2:
                // Frames 0-2 lift a black overlay (189, 126, 63), frames 7-9 fade the name in, and
                // frames 27-30 wash to white. The figure moves 3 pixels per frame up to frame 9
                // (offset 27) and is held at 27 after that. The default case and frames 27-30
                // therefore continue from the same spot.
                switch (cgFrame) {
                    case 0:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + cgFrame * 3, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 3, 0);
                        break;
                    case 1:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + cgFrame * 3, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 2, 0);
                        break;
                    case 2:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + cgFrame * 3, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4, 0);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + cgFrame * 3, 70);
                        break;

                    case 7:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + cgFrame * 3, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 90);
                        break;
                    case 8:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + cgFrame * 3, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 0xFF * 2 / 3);
                        break;
                    case 9:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + cgFrame * 3, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 0xFF);
                        break;
                    case 27:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + 27, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4, 0xffFfff);
                        break;
                    case 28:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + 27, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 2, 0xffFfff);
                        break;
                    case 29:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + 27, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 3, 0xffFfff);
                        break;
                    case 30:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + 27, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF, 0xffFfff);
                        // The phase advances on this same frame, so the bar check after the switch
                        // sees phase 3 and skips its bars. These explicit calls keep the 70/103
                        // bars on the last white frame, the same heights phase 3 starts from.
                        drawTopBar(g, 70);
                        drawBottomBar(g, 103);
                        cgFrame = -1;
                        phase++;
                        break;
                    default:
                        drawImageIfVisible(g, cgManBack, 0 - cgFrame, 70);
                        drawPetals(g);
                        drawImageIfVisible(g, cgManImage, GameScreen.screenWidth - cgManImage.getWidth() + 27, 70);
                        drawImageAlpha(g, cgManName, 37, 83, 0xFF);
                        break;
                }
                cgFrame++;
                break;
            case 3:
                // Frames 0-97 pan the hill and play the poetry, frames 98-121 hold the final
                // layout, and frame 122 shows cgHillEff and moves to phase 4. The bars stay at
                // 70/103 for frames 0-2. They then shrink by 7 and 10 per frame through frame 11
                // and are drawn at 0 from frame 12.
                if (cgFrame < 98) {
                    switch (cgFrame) {
                        case 0:
                            // cgFrame / 4 is integer division, so the hill moves down one pixel
                            // every four frames. At frame 97 it reaches -40 + 24 = -16, the fixed
                            // y used by the hold frames below.
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            // The figure rises one pixel per frame. The hold frames reuse 110 -
                            // 97, so it stays where frame 97 left it.
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 3, 0xffFfff);
                            drawTopBar(g, 70);
                            drawBottomBar(g, 103);
                            break;
                        case 1:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4 * 2, 0xffFFFF);
                            drawTopBar(g, 70);
                            drawBottomBar(g, 103);
                            break;
                        case 2:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xFF / 4, 0xffFFFF);
                            drawTopBar(g, 70);
                            drawBottomBar(g, 103);
                            break;
                        case 3:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 63);
                            drawBottomBar(g, 90);
                            break;
                        case 4:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 56);
                            drawBottomBar(g, 80);
                            break;
                        case 5:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 49);
                            drawBottomBar(g, 70);
                            break;
                        case 6:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 42);
                            drawBottomBar(g, 60);
                            break;
                        case 7:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 35);
                            drawBottomBar(g, 50);
                            break;
                        case 8:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 28);
                            drawBottomBar(g, 40);
                            break;
                        case 9:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 21);
                            drawBottomBar(g, 30);
                            break;
                        case 10:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 14);
                            drawBottomBar(g, 20);
                            break;
                        case 11:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 7);
                            drawBottomBar(g, 10);
                            break;
                        default:
                            drawImageIfVisible(g, cgHill, 0, -40 + cgFrame / 4);
                            drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - cgFrame);
                            drawTopBar(g, 0);
                            drawBottomBar(g, 0);
                            break;
                    }
                    // cgHillPoetry is split into five equal-width columns and revealed right to
                    // left. Column 4 appears at frames 16-17, column 3 at 36-37, column 2 at
                    // 56-57, column 1 at 76-77 and column 0 at 96-97. Each column gets two
                    // drawClippedImage frames, passing 85 and then 170 (one and two thirds of
                    // 0xFF). After that it is drawn with drawRegion on every later frame.
                    // Example: a width of 200 gives 40-pixel columns, and column 4 is taken from
                    // source x 160 and drawn at x 168.
                    switch (cgFrame) {
                        case 16:
                            drawClippedImage(g, cgHillPoetry, 85, 8 + ((cgHillPoetry.getWidth() / 5) << 2), 8, ((cgHillPoetry.getWidth() / 5) << 2), 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                        case 17:
                            drawClippedImage(g, cgHillPoetry, 170, 8 + ((cgHillPoetry.getWidth() / 5) << 2), 8, ((cgHillPoetry.getWidth() / 5) << 2), 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                    }
                    if (cgFrame > 17) {
                        DrawUtil.drawRegion(g, cgHillPoetry, 8 + ((cgHillPoetry.getWidth() / 5) << 2), 8, ((cgHillPoetry.getWidth() / 5) << 2), 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                    }

                    switch (cgFrame) {
                        case 36:
                            drawClippedImage(g, cgHillPoetry, 85, 8 + cgHillPoetry.getWidth() / 5 * 3, 8, cgHillPoetry.getWidth() / 5 * 3, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                        case 37:
                            drawClippedImage(g, cgHillPoetry, 170, 8 + cgHillPoetry.getWidth() / 5 * 3, 8, cgHillPoetry.getWidth() / 5 * 3, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                    }
                    if (cgFrame > 37) {
                        DrawUtil.drawRegion(g, cgHillPoetry, 8 + cgHillPoetry.getWidth() / 5 * 3, 8, cgHillPoetry.getWidth() / 5 * 3, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                    }

                    switch (cgFrame) {
                        case 56:
                            drawClippedImage(g, cgHillPoetry, 85, 8 + ((cgHillPoetry.getWidth() / 5) << 1), 8, ((cgHillPoetry.getWidth() / 5) << 1), 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                        case 57:
                            drawClippedImage(g, cgHillPoetry, 170, 8 + ((cgHillPoetry.getWidth() / 5) << 1), 8, ((cgHillPoetry.getWidth() / 5) << 1), 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                    }
                    if (cgFrame > 57) {
                        DrawUtil.drawRegion(g, cgHillPoetry, 8 + ((cgHillPoetry.getWidth() / 5) << 1), 8, ((cgHillPoetry.getWidth() / 5) << 1), 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                    }

                    switch (cgFrame) {
                        case 76:
                            drawClippedImage(g, cgHillPoetry, 85, 8 + cgHillPoetry.getWidth() / 5, 8, cgHillPoetry.getWidth() / 5, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                        case 77:
                            drawClippedImage(g, cgHillPoetry, 170, 8 + cgHillPoetry.getWidth() / 5, 8, cgHillPoetry.getWidth() / 5, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                    }
                    if (cgFrame > 77) {
                        DrawUtil.drawRegion(g, cgHillPoetry, 8 + cgHillPoetry.getWidth() / 5, 8, cgHillPoetry.getWidth() / 5, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                    }

                    switch (cgFrame) {
                        case 96:
                            drawClippedImage(g, cgHillPoetry, 85, 8, 8, 0, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                        case 97:
                            drawClippedImage(g, cgHillPoetry, 170, 8, 8, 0, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                            break;
                    }
                    if (cgFrame > 97) {
                        DrawUtil.drawRegion(g, cgHillPoetry, 8, 8, 0, 0, cgHillPoetry.getWidth() / 5, cgHillPoetry.getHeight());
                    }
                    drawTopBar(g, 0);
                    drawBottomBar(g, 0);
                } else {

                    if (cgFrame < 122) {

                        // This is the same y the scrolling hill reached at frame 97 (-40 + 97 / 4
                        // = -16), so the picture does not jump when the scroll stops.
                        drawImageIfVisible(g, cgHill, 0, -16);
                        drawImageIfVisible(g, cgHillMan, 0, GameScreen.screenHeight - cgHillMan.getHeight() + 110 - 97);
                        drawImageAlpha(g, cgHillPoetry, 8, 8, 0xFF);
                    } else {
                        drawImageIfVisible(g, cgHillEff, 0, 0);
                        cgFrame = -1;
                        phase++;
                        // 设置各图层参数
                        frontPetals.setBand(0, 0, 20, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -3, 7);
                        // With band 0 above, each sprite layer is split into five horizontal
                        // bands, each screenHeight / 9 tall (two integer divisions by 3), stacked
                        // from y = 20. With a screenHeight of 320 the band height is 35 and the
                        // bands start at 20, 55, 90, 125 and 160. The last two arguments vary per
                        // band and per layer.
                        frontPetals.setBand(1, 0, 20 + GameScreen.screenHeight / 3 / 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -1, 7);
                        frontPetals.setBand(2, 0, 20 + ((GameScreen.screenHeight / 3 / 3) << 1), GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, 1, 7);
                        frontPetals.setBand(3, 0, 20 + GameScreen.screenHeight / 3 / 3 * 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 7);
                        frontPetals.setBand(4, 0, 20 + ((GameScreen.screenHeight / 3 / 3) << 2), GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -4, 7);

                        middlePetals.setBand(0, 0, 20, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 6);
                        middlePetals.setBand(1, 0, 20 + GameScreen.screenHeight / 3 / 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -3, 6);
                        middlePetals.setBand(2, 0, 20 + ((GameScreen.screenHeight / 3 / 3) << 1), GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -4, 6);
                        middlePetals.setBand(3, 0, 20 + GameScreen.screenHeight / 3 / 3 * 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -5, 6);
                        middlePetals.setBand(4, 0, 20 + ((GameScreen.screenHeight / 3 / 3) << 2), GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -6, 6);

                        backPetals.setBand(0, 0, 20, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 4);
                        backPetals.setBand(1, 0, 20 + GameScreen.screenHeight / 3 / 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 4);
                        backPetals.setBand(2, 0, 20 + ((GameScreen.screenHeight / 3 / 3) << 1), GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -4, 4);
                        backPetals.setBand(3, 0, 20 + GameScreen.screenHeight / 3 / 3 * 3, GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -3, 4);
                        backPetals.setBand(4, 0, 20 + ((GameScreen.screenHeight / 3 / 3) << 2), GameScreen.screenWidth, GameScreen.screenHeight / 3 / 3, -2, 4);

                    }
                    drawTopBar(g, 0);
                    drawBottomBar(g, 0);

                }
                // In phase 3 the sprites are drawn last, on top of the poetry and bars. In phases
                // 1 and 2 they sit between the back and front images instead.
                drawPetals(g);
                cgFrame++;
                break;
            case 4:
                if (cgFrame == 0) {
                    // Only the first frame of phase 4 shows cgCoverEff, and later frames draw
                    // cgCover. Nothing in this method leaves phase 4, so cgFrame and
                    // promptBlink keep counting.
                    drawImageIfVisible(g, cgCoverEff, 0, 0);
                } else {
                    drawImageIfVisible(g, cgCover, 0, 0);
                }

                drawPetals(g);
                drawTopBar(g, 0);
                drawBottomBar(g, 0);
                if (cgFrame > 5) {
                    // The prompt shows for three frames out of every six. The skip hint below uses
                    // residues 3-5 of its own counter, the opposite half of the cycle.
                    switch (promptBlink % 6) {
                        case 0:
                        case 1:
                        case 2:
                            DrawUtil.drawString(g, "按任意键继续", GameScreen.screenWidth / 2, 265 - GameScreen.fontHeight / 2, 0xFFFfff, 0x000000, Graphics.HCENTER | Graphics.TOP);
                            break;
                    }
                    promptBlink++;
                }
                cgFrame++;
                break;
        }
        // Phases 3 and 4 draw their own bars, so the default 70/103 bars are added here only for
        // the other phases. The check sees the phase after any advance made on this frame.
        if (phase != 3 && phase != 4) {
            drawTopBar(g, 70);
            drawBottomBar(g, 103);
        }
        // This runs after the phase block has already incremented cgFrame. In phase 4 the skip
        // hint can therefore still show through frame 4, neither text shows on frame 5, and the
        // continue prompt takes over from frame 6.
        if (phase != 4 || cgFrame <= 5) {
            switch (skipBlink % 6) {
                case 3:
                case 4:
                case 5:
                    DrawUtil.drawString(g, "跳过", GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.fontHeight, 0xFFFfff, 0x000000, Graphics.RIGHT | Graphics.TOP);
                    break;
            }
            skipBlink++;
        }
    }


    private void drawPetals(Graphics g) {
        backPetals.paint(g);
        middlePetals.paint(g);
        frontPetals.paint(g);
    }

    private void drawTopBar(Graphics g, int dTopBar) {
        DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, dTopBar, 0);
        DrawUtil.drawImage(g, cgBlackLine, 0, dTopBar);
    }

    private void drawBottomBar(Graphics g, int d) {
        DrawUtil.fillRect(g, 0, GameScreen.screenHeight - d, GameScreen.screenWidth, d, 0);
        DrawUtil.drawImageTransformed(g, cgBlackLine, 0, GameScreen.screenHeight - d - cgBlackLine.getHeight(), (byte) 6);
    }

    private void paintScene(Graphics g) {
        // frontPetalTimer runs 0 to 4, so a front petal spawns every fifth paint.
        if (frontPetalTimer > 3) {
            frontPetals.spawn(GameScreen.screenWidth / 2 - 25 + Random.nextInt(100), 40, 25 + Random.nextInt(10));
            frontPetalTimer = 0;
        } else {
            frontPetalTimer++;
        }

        // middle petals
        if (middlePetalTimer > 0) {
            // middlePetalTimer alternates 0 and 1, so a middle petal spawns every second paint.
            middlePetals.spawn(GameScreen.screenWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(25), 70 + Random.nextInt(15));
            middlePetalTimer = 0;
        } else {
            middlePetalTimer++;
        }

        // back petals
        for (int i = 0; i < 2; i++) {
            backPetals.spawn(GameScreen.screenWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(150), 10 + Random.nextInt(5));
        }

        DrawUtil.drawImage(g, cgCover, 0, 0);

        // cmd
        DrawUtil.drawImage(g, coverBack, 21, 247);
        // coverCmd is a vertical strip of six equal frames and menuIndex picks the row; a
        // 120-pixel strip gives 20-pixel frames, so menuIndex 2 reads from y 40.
        DrawUtil.drawRegion(g, coverCmd, 62, 252, 0, 0 + menuIndex * coverCmd.getHeight() / 6, coverCmd.getWidth(),
                coverCmd.getHeight() / 6);
        // Both arrows sit beside the selected frame at frame height / 2 - arrow height + 4;
        // growing arrowOffset moves the left one left and the right one right.
        DrawUtil.drawImageTransformed(g, coverArrow, 61 - coverArrow.getWidth() - arrowOffset, 252 + coverCmd.getHeight() / 6
                / 2 - coverArrow.getHeight() + 4, (byte) 4);
        DrawUtil.drawImage(g, coverArrow, 61 + coverCmd.getWidth() + arrowOffset - 2, 252 + coverCmd.getHeight() / 6 / 2
                - coverArrow.getHeight() + 4);

        // cmd title
        DrawUtil.drawImage(g, coverTitle, 90, 42);

        // Sprites are painted over the cover and title; the bars and corner image come after and
        // sit on top.
        drawPetals(g);

        arrowOffset++;
        // arrowOffset cycles 0 to 3, a four-paint arrow pulse.
        if (arrowOffset > 3) arrowOffset = 0;

        drawTopBar(g, 0);
        drawBottomBar(g, 0);
        DrawUtil.drawImage(g, coverLogo, GameScreen.screenWidth - coverLogo.getWidth() - 1, GameScreen.screenHeight - coverLogo.getHeight()
                - 1);
    }

    public final void drawGuideAt(Graphics g, int tx, int ty) {
        guide.drawGuide(g, 5, tx + GameState.currentMap.viewX(), ty + GameState.currentMap.viewY());

    }

    // Draws the image only when it overlaps the screen.
    private static void drawImageIfVisible(Graphics g, Image image, int x, int y) {
        // Edges count as overlapping, so an image touching the border is still drawn.
        if (x + image.getWidth() >= 0 && x <= GameScreen.screenWidth && y + image.getHeight() >= 0 && y <= GameScreen.screenHeight)
            DrawUtil.drawImage(g, image, x, y);
    }

    private static void drawImageIfVisibleAligned(Graphics g, Image image, int x, int y, byte type) {
        if (x + image.getWidth() >= 0 && x <= GameScreen.screenWidth && y + image.getHeight() >= 0 && y <= GameScreen.screenHeight)
            DrawUtil.drawImageTransformed(g, image, x, y, (byte) 4);
    }



    /**
     * Paints one gameplay frame from back to front: stage background, map, scenery over the map,
     * pickups, monsters, player, attacks, then HUD and messages. It also advances the frame
     * counters (scroll offsets, townExitFrame, hintTimer, questFlashTimer, tickCount, errorTimer,
     * questIndex, player.combo), so calling it more than once per tick speeds all of them up.
     */
    private void paintFrame(Graphics graphics) {

        // The camera is updated first so that every worldToScreenX/Y call below uses this frame's
        // scroll.
        gameState.updateCamera();

		// Next to a boss (except on the last boss turn), a black fill replaces all scenery, and
		// the map itself is not painted.
		if(gameState.isChargedAttackActive() && !gameState.isLastBossTurn()) {
			DrawUtil.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
		}
		else {
			// background layers, drawn behind the map
			switch(GameState.stageId) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					
					DrawUtil.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
					// Tile count is width/tile + 1 so the remainder is covered; a 500 px map with
					// 120 px tiles draws 5 tiles (600 px). The sky moves at a tenth of the map
					// scroll, in screen x, not through worldToScreenX.
					for(int i = 0; i < GameState.currentMap.pixelWidth()/forestBack.getWidth() + 1; i++) {
						DrawUtil.drawImage(graphics, forestBack, i*forestBack.getWidth() - GameState.currentMap.viewX()/10, GameState.worldToScreenY(110));
					}
					for(int i = 0; i < GameState.currentMap.pixelWidth()/forestFront.getWidth() + 1; i++) {
						DrawUtil.drawImage(graphics, forestFront, GameState.worldToScreenX(0 + i*forestFront.getWidth()), GameState.worldToScreenY(96));
					}
					for(int i = 0; i < GameState.currentMap.pixelWidth()/forestFrontTop.getWidth() + 1; i++) {
						DrawUtil.drawImage(graphics, forestFrontTop, GameState.worldToScreenX(0 + i*forestFrontTop.getWidth()), GameState.worldToScreenY(0));
						DrawUtil.drawImage(graphics, forestFrontTop, GameState.worldToScreenX(0 + i*forestFrontTop.getWidth()), GameState.worldToScreenY(48));
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					
                                        drawImageIfVisible(graphics, precipiceBack, 0, 16);
					switch(GameState.stageId) { 
					case 12:
						
						drawImageIfVisible(graphics, precipiceHill, GameState.worldToScreenX(448), GameState.worldToScreenY(64));
						break;
					default:
						break;
					}
					
					break;
				case 21:
				case 22:
				case 23:
				case 24:
					
					drawImageIfVisible(graphics, cliffBack, 0, 0);
					switch(GameState.stageId) {
					case 21:
						// The hill sits flush with the map's right edge: world x = map width -
						// image width.
						drawImageIfVisibleAligned(graphics, cliffHill2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffHill2.getWidth()), GameState.worldToScreenY(30), (byte) 4);
						drawImageIfVisible(graphics, cliffTree2, GameState.worldToScreenX(150), GameState.worldToScreenY(105));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffStone2.getWidth() - 60), GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffStone2.getWidth() + 150), GameState.worldToScreenY(60));
						break;
					case 22:
						drawImageIfVisibleAligned(graphics, cliffHill2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffHill2.getWidth()), GameState.worldToScreenY(94), (byte) 4);
						drawImageIfVisible(graphics, cliffTree2, GameState.worldToScreenX(50), GameState.worldToScreenY(105));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffStone2.getWidth() - 60 - 600), GameState.worldToScreenY(-4));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffStone2.getWidth() - 60 - 400), GameState.worldToScreenY(-4));
						break;
					case 23:
						drawImageIfVisibleAligned(graphics, cliffHill2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffHill2.getWidth()), GameState.worldToScreenY(94), (byte) 4);
						drawImageIfVisible(graphics, cliffHill2, GameState.worldToScreenX(120), GameState.worldToScreenY(30));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(-70), GameState.worldToScreenY(-4));
						drawImageIfVisible(graphics, cliffTree2, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 420), GameState.worldToScreenY(105));
						break;
					case 24:
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(-70), GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(-70) + 200, GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(-70) + 400, GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffStone2.getWidth() + 70) - 200, GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, cliffStone2, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffStone2.getWidth() + 70), GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, cliffTree2, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 - 200), GameState.worldToScreenY(41));
						drawImageIfVisible(graphics, cliffTree2, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 200), GameState.worldToScreenY(41));
						break;
					default:
						break;
					}
					break;
				case 25:
				case 126:
					
					// Two extra tiles instead of one, because each row is shifted left by up to
					// one tile width minus one pixel. Without the spare tile, the right edge would
					// show a gap.
					for(int i=0; i<GameState.currentMap.pixelWidth()/cliffSky1.getWidth() + 2; i++) {
						drawImageIfVisible(graphics, cliffSky1, GameState.worldToScreenX(i*cliffSky1.getWidth()) - farOffset, GameState.worldToScreenY(0));
					}
					for(int i=0; i<GameState.currentMap.pixelWidth()/cliffSky2.getWidth() + 2; i++) {
						drawImageIfVisible(graphics, cliffSky2, GameState.worldToScreenX(i*cliffSky2.getWidth()) - nearOffset, GameState.worldToScreenY(cliffSky1.getHeight()));
					}
					// The far row moves 1 px per frame and the near row 2 px, giving parallax.
					// Each offset wraps at its tile width, so it stays in [0, width) and the shift
					// never shows a seam.
					farOffset++;
					if(farOffset >= cliffSky1.getWidth()) {
						farOffset = 0;
					}
					nearOffset += 2;
					if(nearOffset >= cliffSky2.getWidth()) {
						nearOffset = 0;
					}
					switch(GameState.stageId) {
					case 25:
						
						drawImageIfVisibleAligned(graphics, cliffHill, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffHill.getWidth()), GameState.worldToScreenY(200 - cliffHill.getHeight()), (byte) 4);
						break;
					case 126:
						
						drawImageIfVisibleAligned(graphics, cliffHill, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - cliffHill.getWidth()) - 60 + 15, GameState.worldToScreenY(200 - cliffHill.getHeight()), (byte) 4);
						break;
					default:
						break;
					}
					// The tree's bottom edge rests at world y 204.
					drawImageIfVisible(graphics, cliffTree, GameState.worldToScreenX(380), GameState.worldToScreenY(204 - cliffTree.getHeight()));
					break;
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
					
					DrawUtil.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xb0fafa);
					for(int i=0; i<GameState.currentMap.pixelWidth()/fortBack.getWidth() + 1; i++) {
						// The backdrop scrolls at a tenth of the map scroll like the sky, with its
						// bottom edge at world y 140.
						drawImageIfVisible(graphics, fortBack, i*fortBack.getWidth() - GameState.currentMap.viewX()/10, GameState.worldToScreenY(140) - fortBack.getHeight());
					}
					switch(GameState.stageId) {
					case 26:
					case 27:
					case 28:
					case 29:
						
						int[] towerXs = {400, 590, 780, 970, 1160, 1350, 1540};
						int[] var_310_ = {150, 140, 150, 140, 145};
						for(int i=0; i<towerXs.length; i++) {
							drawImageIfVisible(graphics, fortTower, GameState.worldToScreenX(towerXs[i]), GameState.worldToScreenY(140) - fortTower.getHeight());
						}
						break;
					default:
						break;
					}
					break;
				case 127:
					
					DrawUtil.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0xa5fc9a);
					
					for(int i=0; i<GameState.currentMap.pixelWidth()/townSky.getWidth() + 1; i++) {
						drawImageIfVisible(graphics, townSky, GameState.worldToScreenX(0) +  i*townSky.getWidth(), GameState.worldToScreenY(29));
					}
					int[][] bamboo4Spots = {
						{253, 165}, {419, 105}, {507, 167}, {595, 170}, {809, 139},		
					};
					for(int i=0; i<bamboo4Spots.length; i++) {
						drawImageIfVisible(graphics, townBamboo4, GameState.worldToScreenX(bamboo4Spots[i][0]), GameState.worldToScreenY(bamboo4Spots[i][1]));
					}
					
					int[][] bamboo3Spots = {
						{26, 62}, {279, 80}, {360, 84}, {525, 78}, {619, 78}, {535, 79}, {902, 78}, {835, 79},		
					};
					for(int i=0; i<bamboo3Spots.length; i++) {
						drawImageIfVisible(graphics, townBamboo3, GameState.worldToScreenX(bamboo3Spots[i][0]), GameState.worldToScreenY(bamboo3Spots[i][1]));
						// A second copy is placed directly to the right of the first, at x +
						// width, and drawn with the aligned variant (mode 4).
						drawImageIfVisibleAligned(graphics, townBamboo3, GameState.worldToScreenX(bamboo3Spots[i][0] + townBamboo3.getWidth()), GameState.worldToScreenY(bamboo3Spots[i][1]), (byte) 4);
					}
					
					int[][] bamboo2Spots = {
						{-45, 32}, {104, 32}, {183, 32}, {295, 32}, {440, 30}, {515, 32}, {611, 32}, {718, 49}, {890, 32}		
					};
					for(int i=0; i<bamboo2Spots.length; i++) {
						drawImageIfVisible(graphics, townBamboo2, GameState.worldToScreenX(bamboo2Spots[i][0]), GameState.worldToScreenY(bamboo2Spots[i][1]));
						drawImageIfVisibleAligned(graphics, townBamboo2, GameState.worldToScreenX(bamboo2Spots[i][0] + townBamboo2.getWidth()), GameState.worldToScreenY(bamboo2Spots[i][1]), (byte) 4);
					}
					break;
				default:
					break;
			}
			
			GameState.currentMap.paint(graphics);
			// scenery drawn over the map
			switch(GameState.stageId) {
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					switch(GameState.stageId) {
					case 11:
						
						for(int i=0; i<4; i++) {
							// Joss images are spaced image width + 27 px apart; stage 12 below uses
							// twice that spacing, so only every other slot is filled.
							drawImageIfVisible(graphics, precipiceJoss, GameState.worldToScreenX(16) + i*(precipiceJoss.getWidth() + 27), GameState.worldToScreenY(156) - precipiceJoss.getHeight());
						}
						for(int i=0; i<5; i++) {
							drawImageIfVisible(graphics, precipiceJoss, GameState.worldToScreenX(632) + i*(precipiceJoss.getWidth() + 64), GameState.worldToScreenY(156) - precipiceJoss.getHeight());
						}
						break;
					case 12:
						
						for(int i=0; i<2; i++) {
							drawImageIfVisible(graphics, precipiceJoss, GameState.worldToScreenX(16) + i*2*(precipiceJoss.getWidth() + 27), GameState.worldToScreenY(156) - precipiceJoss.getHeight());
						}
						break;
					default:
						break;
					}
					break;
				case 21:
				case 22:
				case 23:
				case 24:
					switch(GameState.stageId) {
					case 21:
						drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(340), GameState.worldToScreenY(170));
						break;
					case 22:
						drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(240), GameState.worldToScreenY(106));
						break;
					case 23:
						drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 540), GameState.worldToScreenY(170));
						break;
					case 24:
						drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 - cliffStone.getWidth()/2), GameState.worldToScreenY(106));
						drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 600), GameState.worldToScreenY(170));
						drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 790), GameState.worldToScreenY(170));
						break;
					default:
						break;
					}
					break;
				case 25:
				case 126:
					
					for(int i=0; i<GameState.currentMap.pixelWidth()/cliffCloud.getWidth() + 2; i++) {
						drawImageIfVisible(graphics, cliffCloud, GameState.worldToScreenX(i*cliffCloud.getWidth()) - cloudOffset, GameState.worldToScreenY(GameState.currentMap.getHeight() - cliffCloud.getHeight()));
					}
					// Clouds move 5 px per frame. With a 64 px tile the offset goes 0, 5, ..., 60
					// and then wraps to 0, a 4 px step.
					cloudOffset += 5;
					if(cloudOffset >= cliffCloud.getWidth()) {
						cloudOffset = 0;
					}
					drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(100), GameState.worldToScreenY(195 - cliffStone.getHeight()));
					drawImageIfVisible(graphics, cliffStone, GameState.worldToScreenX(540), GameState.worldToScreenY(195 - cliffStone.getHeight()));
					break;
				case 127:
					
					// Grass tiles step by three quarters of their width, so neighbours overlap by
					// a quarter; a 40 px tile steps 30 px.
					for(int i=0; i<GameState.currentMap.pixelWidth()/(townGrass2.getWidth() - townGrass2.getWidth()/4) + 1; i++) {
						drawImageIfVisible(graphics, townGrass2, GameState.worldToScreenX(0) + i*(townGrass2.getWidth() - townGrass2.getWidth()/4), GameState.worldToScreenY(200));
					}
					for(int i=0; i<GameState.currentMap.pixelWidth()/(townGrass1.getWidth() - townGrass1.getWidth()/4) + 1; i++) {
						drawImageIfVisible(graphics, townGrass1, GameState.worldToScreenX(0) + i*(townGrass1.getWidth() - townGrass1.getWidth()/4), GameState.worldToScreenY(213));
					}
					int[][] bamboo1Spots = {
						{-92, 23}, {97, 29}, {132, 28}, {250, 28}, {407, 28}, {509, 28}, {610, 28}, {678, 28}, {819, 28}, {638, 28}		
					};
					for(int i=0; i<bamboo1Spots.length; i++) {
						drawImageIfVisible(graphics, townBamboo1, GameState.worldToScreenX(bamboo1Spots[i][0]), GameState.worldToScreenY(bamboo1Spots[i][1]));
					}
					drawImageIfVisible(graphics, townHouse1, GameState.worldToScreenX(13), GameState.worldToScreenY(135));
					drawImageIfVisible(graphics, townHouse2, GameState.worldToScreenX(383), GameState.worldToScreenY(145));
					drawImageIfVisible(graphics, townWell, GameState.worldToScreenX(622), GameState.worldToScreenY(187));
					// The exit image shifts 0, 3, then 6 px over a three-frame cycle.
					drawImageIfVisible(graphics, townExit, GameState.worldToScreenX(907) + townExitFrame*3, GameState.worldToScreenY(179));
					townExitFrame++;
					if(townExitFrame > 2) {
						townExitFrame = 0;
					}
					drawImageIfVisible(graphics, townMow, GameState.worldToScreenX(813), GameState.worldToScreenY(199));
					drawImageIfVisible(graphics, townMow, GameState.worldToScreenX(785), GameState.worldToScreenY(202));
					drawImageIfVisible(graphics, townMow, GameState.worldToScreenX(824), GameState.worldToScreenY(206));
					drawImageIfVisible(graphics, townMow, GameState.worldToScreenX(244), GameState.worldToScreenY(206));
					drawImageIfVisible(graphics, townClothes, GameState.worldToScreenX(535), GameState.worldToScreenY(210));
					int[][] railSpots = {
						{225, 234}, {263, 234}, {301, 234}, {770, 234}, {808, 234}, {846, 234}, {884, 234},	
					};
					for(int i=0; i<railSpots.length; i++) {
						drawImageIfVisible(graphics, townRail, GameState.worldToScreenX(railSpots[i][0]), GameState.worldToScreenY(railSpots[i][1]));
					}
					break;
				default:
					break;
			}
		}
		
		// Draws the whole array once the count is positive; each element handles its own empty
		// state.
		if(gameState.doorCount > 0) {
			for(int i=0; i < gameState.doors.length; i++) gameState.doors[i].draw(graphics);
		}
		if(gameState.pickupCount > 0) {
			for(int i=0; i < gameState.pickups.length; i++) gameState.pickups[i].draw(graphics);
		}
		guide.paint(graphics);
		switch(GameState.stageId) {
		case 127:
			
			for(int i=0; i<gameState.townNpcs.length; i++) gameState.townNpcs[i].draw(graphics);
			if(gameState.hasMenuIcon()) {
				
				// Only reached when hasMenuIcon() is true. findNearbyMenuIcon() is called
				// three times, so its result must stay the same within one frame.
				DrawUtil.drawImageTransformed(graphics, npcDialogueIcon, GameState.worldToScreenX(gameState.townNpcs[gameState.findNearbyMenuIcon()].posX) + 5, GameState.worldToScreenY(gameState.townNpcs[gameState.findNearbyMenuIcon()].posY - gameState.townNpcs[gameState.findNearbyMenuIcon()].height) - 3, (byte) 4);
			}
			break;
		default:
			for(int i=0; i<gameState.monsters.length; i++) {
				Actor enemy = gameState.monsters[i];
				// Level text and health bar are shown only for living, unhidden monsters when
				// enemy info is on, and never on stage 126.
				if(enemy.isActive() && enemyInfoVisible && GameState.stageId != 126 && !enemy.dead) {
					DrawUtil.drawString(graphics, "Lv " + enemy.level, GameState.worldToScreenX(enemy.posX), GameState.worldToScreenY(enemy.posY) - enemy.height - GameScreen.fontHeight, 0, 0xffffff, 17);
					// Health bar is 30 px at full health, and the multiply comes before the
					// divide: hp 45 of maxHp 90 gives 45*30/90 = 15 px. maxHp must be non-zero.
					DrawUtil.fillRect(graphics, GameState.worldToScreenX(enemy.posX) - 15, GameState.worldToScreenY(enemy.posY) - enemy.height - 5, enemy.hp*30/enemy.maxHp, 4, 0x96ff96);
					DrawUtil.drawRect(graphics, GameState.worldToScreenX(enemy.posX) - 15, GameState.worldToScreenY(enemy.posY) - enemy.height - 5, 30, 4, 0);
				}
				// Every monster's draw is called, alive or not; the monster decides what to show.
				enemy.draw(graphics);
			}
			drawLayers(graphics);
			break;
		}
		
		bag.updateAndDrawSlots(graphics);
		if(!gameState.isChargedAttackActive()) quest.paintNpcSprite(graphics);
		

		// Only effects of kind 38 are drawn here, above monsters and items.
		for(int i=0; i<gameState.effects.length; i++) {
			if(gameState.effects[i].isActive() && gameState.effects[i].kind == 38) {
				gameState.effects[i].draw(graphics);
			}
		}
		
		gameState.rangeAttack.draw(graphics);
		// wornTitle below zero means no label. When set, it must index titleSet.titles.
		if(titleVisible && wornTitle >= 0) {
			DrawUtil.drawString(graphics, titleSet.titles[wornTitle], GameState.worldToScreenX(gameState.player.posX), 
					GameState.worldToScreenY(gameState.player.posY) - gameState.player.height - 15 - GameScreen.fontHeight,
					0x50ff50, 0, 17);
		}
		if(gameState.player.isActive()) {
			gameState.player.draw(graphics);
		}
		bag.drawFloats(graphics);
		if(gameState.attackA.isActive()) gameState.attackA.draw(graphics);
		if(gameState.attackB.isActive()) gameState.attackB.draw(graphics);
		if(gameState.attackC.isActive()) gameState.attackC.draw(graphics);
		if(GameState.stageId != 126) quest.paintStatus(graphics);
		// stage title shown briefly when a stage starts
		if(hintTimer <= 30) {
			String stageName = "";
			switch(GameState.stageId) {
			case 1:
					stageName = levelNames[1] + "1";
					break;
			case 2:
				stageName = levelNames[1] + "2";
				break;
			case 3:
				stageName = levelNames[1] + "3";
				break;
			case 4:
				stageName = levelNames[1] + "4";
				break;
			case 5:
				stageName = levelNames[1] + "5";
				break;
			case 11:
				stageName = levelNames[4] + "1";
				break;
			case 12:
                                                        stageName = levelNames[4] + "2";
				break;
			case 13:
				stageName = levelNames[4] + "3";
				break;
			case 14:
				stageName = levelNames[4] + "4";
				break;
			case 15:
				stageName = levelNames[4] + "5";
				break;
			case 16:
				stageName = levelNames[2] + "1";
				break;
			case 17:
                                                        stageName = levelNames[2] + "2";
				break;
			case 18:
                                                        stageName = levelNames[2] + "3";
				break;
			case 19:
                                                        stageName = levelNames[2] + "4";
				break;
			case 20:
                                                        stageName = levelNames[2] + "5";
				
				break;
			case 21:
				stageName = levelNames[3] + "1";
				break;
			case 22:
				stageName = levelNames[3] + "2";
				break;
			case 23:
				stageName = levelNames[3] + "3";
				break;
			case 24:
				stageName = levelNames[3] + "4";
				break;
			case 25:
				stageName = levelNames[3] + "5";
				break;
                        case 26:
				stageName = levelNames[5] + "1";
				break;
			case 27:
				stageName = levelNames[5] + "2";
				break;
			case 28:
                                                        stageName = levelNames[5] + "3";
				break;
			case 29:
                                                        stageName = levelNames[5] + "4";
				break;
			case 30:
                                                        stageName = levelNames[5] + "5";
				
				break;      
                        case 126:
                            
                             stageName = "断天涯";
                            break;
			case 127:
				stageName = levelNames[0];
				break;
			default:
                                                    break;
			}
			// The small random offset makes the title jitter each frame.
			DrawUtil.drawString(graphics, stageName, GameScreen.screenWidth/2 - 1 + Random.nextInt(2), GameScreen.screenHeight/4 - GameScreen.fontHeight/2 - 1 + Random.nextInt(2), 0xff9c00, 0x000000, 17);
			hintTimer++;
		}
		quest.paintDialog(graphics);
		quest.paintSummary(graphics);
		drawHud(graphics, 0, 0);
		drawHitsAndBanner(graphics);
		// Colour alternates red and white every frame. The text rises as the timer counts down: at
		// 15 it sits at the quest point, at 1 it is (15-1)*5 = 70 px higher. A start value above
		// 15 would place it below the point.
		if(questFlashTimer > 0) {
			int color = 0;
			switch(questFlashTimer%2) {
			case 0:
				color = 0xff0000;
				break;
			case 1:
				color = 0xffffff;
				break;
			}
			DrawUtil.drawString(graphics, "完成任务", GameState.worldToScreenX(questX), GameState.worldToScreenY(questY) - (15-questFlashTimer)*5, color, 0, 17);
			questFlashTimer--;
		}
		// The ground strip is drawn after the status, dialog and HUD bars, so it covers them where
		// they overlap.
		if(!gameState.isChargedAttackActive()) switch(GameState.stageId) {
			case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 21:
                case 22:
                case 23:
                case 24:
			for(int i=0; i<GameState.currentMap.pixelWidth()/forestGrass.getWidth() + 1; i++) {
				DrawUtil.drawImage(graphics, forestGrass, GameState.worldToScreenX(i*forestGrass.getWidth()), GameState.worldToScreenY(250));
			}
            break;
            case 127:
				// Only row 0 of gridSprites is drawn.
				for(int i=0; i < gameState.gridSprites[0].length; i++) {
					gameState.gridSprites[0][i].draw(graphics);
				}
				glowDots.paint(graphics);
				glowRings.paint(graphics);
				break;
			default:
				break;
		}
		if(GameState.isInTown()) {
			// point towards the quest target when it is far away
			if(quest.hasQuest() && !quest.accepted && GameState.distanceX(gameState.player, gameState.townNpcs[quest.startTriggers[quest.index][1]]) > 50) {
				if(gameState.player.posX > gameState.townNpcs[quest.startTriggers[quest.index][1]].posX) {
					guide.drawGuide(graphics, 17, GameState.currentMap.viewX() + 40, GameState.currentMap.viewY() + GameScreen.screenHeight/3);
				}
				else {
					guide.drawGuide(graphics, 18, GameState.currentMap.viewX() + GameScreen.screenWidth - 60, GameState.currentMap.viewY() + GameScreen.screenHeight/3);
				}
			}
			// questIndex cycles through 0..5.
			if(questIndex + 1 <= 5) {
				questIndex++;
			}
			else {
				questIndex = 0;
			}
			if(quest.accepted) {
				// End trigger type 3 shows the "4" and "6" key hints on either side of the player
				// during a conversation.
				switch(quest.endTriggers[quest.index][0]) {
				case 3:
					DrawUtil.drawString(graphics, "4", GameState.worldToScreenX(gameState.player.posX) - 20, GameState.worldToScreenY(gameState.player.posY) - 30, 0xffffff, 0, 24);
					DrawUtil.drawString(graphics, "6", GameState.worldToScreenX(gameState.player.posX) + 20, GameState.worldToScreenY(gameState.player.posY) - 30, 0xffffff, 0, 0);
					break;
				}
			}
		}
                if(gameState.isPlayerOnExit()) {
                    DrawUtil.drawString(graphics, "8(下)键离开当前地图", GameScreen.screenWidth/2, 46 + 2*GameScreen.fontHeight + 165 - GameScreen.fontHeight/2, 0xffffff, 0x90ff, 17);
                }
		stageEvent.drawFront(graphics);
                stageEvent.drawBack(graphics);
		// This and errorTimer count down only while no dialog is open, so the message outlasts any
		// dialog shown over it.
		if(tickCount > 0) {
			drawRoundedPanel(graphics, GameScreen.screenWidth/2 - GameScreen.font.stringWidth("真气不足")/2 - 10, GameScreen.screenHeight/2 - GameScreen.fontHeight/2 - 10, GameScreen.font.stringWidth("真气不足") + 20, GameScreen.fontHeight + 20, true, 0xf8f0d8);
			DrawUtil.drawString(graphics, "真气不足", GameScreen.screenWidth/2, GameScreen.screenHeight/2 - GameScreen.fontHeight/2, 0, 17);
			if(!gameState.isDialogOpen()) {
				tickCount--;
			}
		}
		if(errorTimer > 0) {
			drawRoundedPanel(graphics, GameScreen.screenWidth/2 - GameScreen.font.stringWidth("技能冷却中")/2 - 10, GameScreen.screenHeight/2 - GameScreen.fontHeight/2 - 10, GameScreen.font.stringWidth("技能冷却中") + 20, GameScreen.fontHeight + 20, true, 0xf8f0d8);
			DrawUtil.drawString(graphics, "技能冷却中", GameScreen.screenWidth/2, GameScreen.screenHeight/2 - GameScreen.fontHeight/2, 0, 17);
			if(!gameState.isDialogOpen()) {
				errorTimer--;
			}
		}
		// The fight HUD is drawn only off stage 126 and while the overlay is not done.
		if(GameState.stageId != 126 && !stageEvent.isDone()) {
			// boss health bar on the last stage of each area
			switch(GameState.stageId) {
				case 15: 
				case 20: 
                                        case 25:
                                        case 30:
			DrawUtil.drawImage(graphics, bossHpBar, 36, 278);
			DrawUtil.drawImage(graphics, bossBox, 175, 266);
			// Boss bar is 135 px wide at full health; monsters[0] is taken as the boss. Half
			// health gives 67 px.
			DrawUtil.fillRect(graphics, 40, 281, (85 + 50)*gameState.monsters[0].hp/gameState.monsters[0].maxHp, 5, 0xff0000);
			}
			// Icon rows in bossName are 13 px tall: row 0 for stages 15 and 30, row 13 for
			// 20, row 26 for 25.
			switch(GameState.stageId) {
				case 15: 
				case 30: 
					DrawUtil.drawRegion(graphics, bossName, 183, 271, 0, 0, 49, 13);
			        break;
                case 20:
                            DrawUtil.drawRegion(graphics, bossName, 183, 271, 0, 13, 49, 13);
                            break;
                case 25:
                            DrawUtil.drawRegion(graphics, bossName, 183, 271, 0, 26, 49, 13);
                            break;
				default:
					break;
			}
			drawGuideAt(graphics, 0, 0);
			drawSlotBar(graphics, 35, GameScreen.screenHeight - 24, true, true);
			DrawUtil.drawImage(graphics, fightIconLeft, 0, GameScreen.screenHeight - fightIconLeft.getHeight());
			if(GameState.stageId != 126) {
                            DrawUtil.drawImage(graphics, fightIconRight, GameScreen.screenWidth - fightIconRight.getWidth(), GameScreen.screenHeight - fightIconRight.getHeight());
                                    
                        }
		}
		// The upgrade hint is hidden on every third frame (combo%3 == 2), so it blinks. combo
		// counts from 0 to 99, then paused is cleared and combo reset: the hint lasts 100 frames.
		if (gameState.paused) {
			if (gameState.combo%3 != 2) {
				DrawUtil.drawString(graphics, "经脉可升级", GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.fontHeight - 30, 0xff0000, 0xffffff, 24);
			}
			if (gameState.combo+1 < 100) {
				gameState.combo++;
			} else {
				gameState.paused = false;
				gameState.combo = 0;
			}
		}
    }
    private void resetSaveNotice() {
        noticeTimer = 10;
    }

    public final void showNotice(byte type, boolean confirmable, boolean cancellable) {
        noticeType = type;
        noticeConfirmable = confirmable;
        noticeCancellable = cancellable;
        switch (type) {
            case 0:
                // Type 0 shows the shorter message when unlock 2 is set.
                if (treasureShop.isUnlocked((byte)2)) {
                    // The wrap width of 166 is the 176 px panel less a 5 px margin on each side.
                    // Every type from 0 to 9 sets noticeLines; any other type keeps the previous
                    // lines.
                    noticeLines = Random.wrapText("\u4f60\u88ab\u51fb\u660f\u4e86\u3002", GameScreen.font, 166);
                    break;
                }
                noticeLines = Random.wrapText("\u4f60\u88ab\u51fb\u660f\u4e86\u3002\u635f\u593130%\u91d1\u94b1\u4e0e30%\u7ecf\u9a8c\u3002", GameScreen.font, 166);
                break;
            case 1:
                noticeLines = Random.wrapText("\u662f\u5426\u8fd4\u56de\u6751\u5e84\uff1f", GameScreen.font, 166);
                break;
            case 2:
                noticeLines = Random.wrapText("\u662f\u5426\u8fd4\u56de\u4e3b\u754c\u9762\uff1f", GameScreen.font, 166);
                break;
            case 3:
                noticeLines = Random.wrapText("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", GameScreen.font, 166);
                break;
            case 4:
                noticeLines = Random.wrapText("\u654c\u4eba\u6b7b\u4ea1\u65f6\u7206\u51fa\u7684\u7d2b\u8272\u5c0f\u7403\u53ef\u589e\u52a0\u4eba\u7269\u7ecf\u9a8c", GameScreen.font, 166);
                break;
            case 5:
                noticeLines = Random.wrapText("\u8fde\u51fb\u7ed3\u675f\u65f6\u7206\u51fa\u7684\u6a59\u8272\u5c0f\u7403\u53ef\u6062\u590d\u751f\u547d\u548c\u6c14\u529b\uff0c\u8fde\u51fb\u6570\u8d8a\u9ad8\u6548\u679c\u8d8a\u660e\u663e\u3002", GameScreen.font, 166);
                break;
            case 6:
                // titleSet.newTitle must be a valid index into titleSet.titles here.
                noticeLines = Random.wrapText("\u83b7\u5f97\u79f0\u53f7\u201c" + titleSet.titles[titleSet.newTitle] + "\u201d", GameScreen.font, 166);
                break;
            case 7:
                noticeLines = Random.wrapText("\u83b7\u5f97\u4efb\u52a1\u7269\u54c1", GameScreen.font, 166);
                break;
            case 8:
                noticeLines = Random.wrapText("\u83b7\u5f97\u4efb\u52a1\u7269\u54c1", GameScreen.font, 166);
                break;
            case 9:
                noticeLines = Random.wrapText("\u79d8\u5b9d\u83b7\u5f97\u540e\u5c31\u8d77\u4f5c\u7528\uff0c\u591a\u4e2a\u79d8\u5b9d\u6548\u679c\u53ef\u4ee5\u91cd\u53e0\u3002\u4e5f\u53ef\u5bf9\u5176\u5347\u7ea7\uff0c\u63d0\u5347\u6548\u679c\u3002", GameScreen.font, 166);
                break;
        }
        // Starting noticeGrowStep at 5 makes drawNotice grow the panel over five paints. Its width
        // goes 176/5 = 35, then 44, 58, 88 and finally 176, and text appears only at step 1.
        noticeGrowStep = 5;
        // A recorded last key of 35 is released before the notice takes over input.
        if (GameState.currentScreen == ST_BUYPROPER)
            releaseByState(ST_BUYPROPER);
        gameState.changeScreen((byte)127);
    }

    private void drawNotice(Graphics graphics) {
        // These offsets center the 176 px wide panel on screen.
        int x = GameScreen.screenWidth / 2 - 88;
        // The panel holds 10 px of padding plus one row per line, and 20 px more when either arrow
        // is shown. For example, 3 lines at 16 px give 58, or 78 with arrows.
        int textHeight = noticeLines.length * GameScreen.fontHeight + 10;
        if (noticeConfirmable || noticeCancellable)
            textHeight += 20;
        int y = GameScreen.screenHeight / 2 - textHeight / 2;
        // the panel grows in over a few frames before the text is shown
        drawRoundedPanel(graphics, x, y, 176 / noticeGrowStep, textHeight / noticeGrowStep, true, 16314584);
        if (noticeGrowStep == 1) {
            for (int k = 0; k < noticeLines.length; k++)
                DrawUtil.drawString(graphics, noticeLines[k], x + 88, y + 5 + k * GameScreen.fontHeight, 0, Graphics.TOP | Graphics.HCENTER);
            if (noticeConfirmable)
                DrawUtil.drawRegion(graphics, yesNoIcon, x + 5, y + textHeight - 5 - yesNoIcon.getHeight(), 0, 0, 14, 15);
            if (noticeCancellable)
                DrawUtil.drawRegion(graphics, yesNoIcon, x + 176 - 5 - yesNoIcon.getWidth() / 2, y + textHeight - 5 - yesNoIcon.getHeight(), 14, 0, 14, 15);
        } else {
            noticeGrowStep--;
        }
    }

    private void drawChoiceMenu(Graphics graphics) {
        DrawUtil.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        for (int k = 0; k < choiceLines.length; k++)
            DrawUtil.drawString(graphics, choiceLines[k], GameScreen.screenWidth / 2, 30 + GameScreen.fontHeight * k, 15856442, Graphics.TOP | Graphics.HCENTER);
        DrawUtil.drawString(graphics, "\u786e\u5b9a", 5, GameScreen.screenHeight - GameScreen.fontHeight - 5, 15856442, 0);
        DrawUtil.drawString(graphics, "\u8fd4\u56de", GameScreen.screenWidth - 5, GameScreen.screenHeight - GameScreen.fontHeight - 5, 15856442, Graphics.TOP | Graphics.RIGHT);
    }

    private void runSystemAction(int code) {
        switch (code) {
            case -7:
                for (int k = 0; k < choiceLines.length; k++)
                    choiceLines[k] = null;
                choiceLines = null;
                gameState.changeScreen(ST_COVER);
                break;
            case -6:
                try {
                    _Project.instance.platformRequest("http://portal.example/wap/s.do?j=3channel");
                    // If platformRequest throws, exit is skipped and the game keeps running.
                    _Project.instance.quit();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
        }
    }

    private void openInfoDialog(byte kind) {
        String text = "";
        try {
            // If the read fails, text stays empty and every section is extracted from an empty
            // string. A kind outside 0 to 6 shows the whole file.
            text = PackReader.readTextResource("/info_npc.ugt");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (kind) {
            case 0:
                text = Random.extractSection(text, "[item]", "!!", 0);
                break;
            case 1:
                text = Random.extractSection(text, "[arm]", "!!", 0);
                break;
            case 2:
                text = Random.extractSection(text, "[name]", "!!", 0);
                break;
            case 3:
                text = Random.extractSection(text, "[hit]", "!!", 0);
                break;
            case 4:
                text = Random.extractSection(text, "[skill]", "!!", 0);
                break;
            case 5:
                // Kind 5 builds its text from live counters instead of the file. For example, a
                // framesPlayed of 1800 shows 3.
                String timeText = "\u6e38\u620f\u65f6\u95f4\uff1a" + (gameState.framesPlayed / 600) + " ";
                String comboText = timeText + "\n\u6700\u5927\u8fde\u51fb\u6570\uff1a" + gameState.maxCombo + " ";
                String killText = comboText + "\n\u6d88\u706d\u654c\u4eba\u603b\u6570\uff1a" + gameState.killCount + " ";
                text = killText + "\n\u4f7f\u7528\u9053\u5177\u603b\u6570\uff1a" + gameState.itemUseCount + " ";
                break;
            case 6:
                text = Random.extractSection(text, "[other]", "!!", 0);
                break;
        }
        // The panel sits 6 px inside a centered 176x208 frame.
        infoDialogPanel = new TextPanel((byte)7, text, GameScreen.screenWidth / 2 - 88 + 6, GameScreen.screenHeight / 2 - 104 + 6, 145, 170, false);
        loadScene((byte)11);
    }

    private void drawLayers(Graphics graphics) {
        int k;
        for (k = 0; k < gameState.effects.length; k++) {
            // Effects of kind 38 are left out of this pass. Bullets are drawn after the effects so
            // they appear on top.
            if (gameState.effects[k].isActive() && ((gameState.effects[k]).kind != 38))
                gameState.effects[k].draw(graphics);
        }
        for (k = 0; k < gameState.bullets.length; k++) {
            if (gameState.bullets[k].isActive())
                gameState.bullets[k].draw(graphics);
        }
    }

    public final void startQuestFlash() {
        questFlashTimer = 15;
        questX = gameState.player.posX;
        // The position is taken once, so the flash stays put if the player moves. One text line
        // ends 5 px above the top of the sprite.
        questY = gameState.player.posY - (gameState.player).height - 5 - GameScreen.fontHeight;
    }

    private void drawHitsAndBanner(Graphics graphics) {
        // each popup: [0] remaining frames, [1] value, [2] x, [3] y, [4] style
        for (int popup = 0; popup < gameState.hitPopups.length; popup++) {
            if (gameState.hitPopups[popup][0] > 0)
                switch (gameState.hitPopups[popup][4]) {
                    case 0:
                        switch (gameState.hitPopups[popup][0]) {
                            case 1:
                                DrawUtil.drawNumber(graphics, hitDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                break;
                            case 2:
                                DrawUtil.drawNumber(graphics, hitDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 2;
                                break;
                            case 3:
                                DrawUtil.drawNumber(graphics, hitDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 4;
                                break;
                            case 4:
                                DrawUtil.drawNumber(graphics, hitDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 6;
                                break;
                            case 5:
                                DrawUtil.drawNumber(graphics, hitDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 8;
                                break;
                        }
                        break;
                    case 1:
                        switch (gameState.hitPopups[popup][0]) {
                            case 1:
                                DrawUtil.drawImage(graphics, criticalBack, GameState.worldToScreenX(gameState.hitPopups[popup][2]) - criticalBack.getWidth() / 2, GameState.worldToScreenY(gameState.hitPopups[popup][3]) - criticalBack.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, criticalDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                break;
                            case 2:
                                DrawUtil.drawImage(graphics, criticalBack, GameState.worldToScreenX(gameState.hitPopups[popup][2]) - criticalBack.getWidth() / 2, GameState.worldToScreenY(gameState.hitPopups[popup][3]) - criticalBack.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, criticalDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 2;
                                break;
                            case 3:
                                DrawUtil.drawImage(graphics, criticalBack, GameState.worldToScreenX(gameState.hitPopups[popup][2]) - criticalBack.getWidth() / 2, GameState.worldToScreenY(gameState.hitPopups[popup][3]) - criticalBack.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, criticalDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 4;
                                break;
                            case 4:
                                DrawUtil.drawImage(graphics, criticalBack, GameState.worldToScreenX(gameState.hitPopups[popup][2]) - criticalBack.getWidth() / 2, GameState.worldToScreenY(gameState.hitPopups[popup][3]) - criticalBack.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, criticalDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 6;
                                break;
                            case 5:
                                DrawUtil.drawImage(graphics, criticalBack, GameState.worldToScreenX(gameState.hitPopups[popup][2]) - criticalBack.getWidth() / 2, GameState.worldToScreenY(gameState.hitPopups[popup][3]) - criticalBack.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, criticalDigits, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                gameState.hitPopups[popup][0]--;
                                gameState.hitPopups[popup][3] -= 8;
                                break;
                        }
                        break;
                    // Style 2 stays hidden and only counts down while its counter is 7 or more.
                    // Below 7 it is drawn and rises 2 pixels per frame.
                    case 2:
                        if (gameState.hitPopups[popup][0] < 7) {
                            // The icon sits left of the number by (digits + 2) * glyphWidth / 2.
                            // For example, with a 120 px wide digit strip (12 px glyphs), a value
                            // of 350 puts it 30 px left of the popup x.
                            DrawUtil.drawRegion(graphics, systemDigits, GameState.worldToScreenX(gameState.hitPopups[popup][2]) - ((String.valueOf(gameState.hitPopups[popup][1])).length() + 2) * (digitFont.getWidth() / 10) / 2, GameState.worldToScreenY(gameState.hitPopups[popup][3]), 117, 0, 9, 10);
                            DrawUtil.drawNumber(graphics, digitFont, gameState.hitPopups[popup][1], GameState.worldToScreenX(gameState.hitPopups[popup][2]), GameState.worldToScreenY(gameState.hitPopups[popup][3]), digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 1);
                            gameState.hitPopups[popup][0]--;
                            gameState.hitPopups[popup][3] -= 2;
                        } else {
                            gameState.hitPopups[popup][0]--;
                        }
                        break;
                }
        }
        int offset = 0;
        // Only a comboPulse of exactly 2 moves the banner 4 px left. Values below 2 or above 2
        // leave it at 0.
        if (comboPulse < 1) {
            offset = 0;
        } else {
            if (comboPulse < 2) {
                offset = 0;
            } else {
                if (comboPulse < 3)
                    offset = -4;
            }
        }
        if (GameState.getComboCount() > 0) {
            // level is the number of frames left for the full-screen flash.
            if (flashFrames > 0) {
                DrawUtil.drawImage(graphics, criticalEffect, 0, 0);
                flashFrames--;
            }
            // Values 17, 16 and 15 pick the 32x32 frames at x 0, 32 and 64 of a three-frame strip.
            // Case 17 ignores the offset.
            switch (comboTimer) {
                case 15:
                    DrawUtil.drawRegion(graphics, hitBack, offset + 193 - hitBack.getWidth() / 3 / 2, 103 - hitBack.getHeight() / 2, 64, 0, 32, 32);
                    break;
                case 16:
                    DrawUtil.drawRegion(graphics, hitBack, offset + 193 - hitBack.getWidth() / 3 / 2, 103 - hitBack.getHeight() / 2, 32, 0, 32, 32);
                    break;
                case 17:
                    DrawUtil.drawRegion(graphics, hitBack, 193 + -hitBack.getWidth() / 3 / 2, 103 - hitBack.getHeight() / 2, 0, 0, 32, 32);
                    break;
            }
            DrawUtil.drawNumber(graphics, bigDigits, GameState.getComboCount(), offset + 205, 90 + hitText.getHeight() / 2 - 10, 20, 20, 0, false, 2);
            DrawUtil.drawImage(graphics, hitText, offset + 205, 90);
            // The banner countdowns pause while a dialog is open or a boss is adjacent.
            if (!gameState.isDialogOpen() && !gameState.isChargedAttackActive()) {
                comboPulse--;
                comboTimer--;
            }
            // Once the countdown passes below zero the run is settled. A count of 15 or more fires
            // five bullets of strength (count/10)^2/4. For example, 25 gives 2*2/4 = 1 and 40
            // gives 4*4/4 = 4. The count is then copied to lastCombo and reset to 0.
            if (comboTimer < 0) {
                if (comboCount >= 15)
                    for (int k = 0; k < 5; k++) {
                        if (GameState.stageId != 126) {
                            // The unlocked[3] flag makes notice 5 appear only once, even though
                            // this sits inside the five-shot loop.
                            if (!gameState.unlocked[3]) {
                                showNotice((byte)5, true, true);
                                gameState.unlocked[3] = true;
                            }
                            gameState.spawnBullet(comboCount / 10 * (comboCount / 10) / 4, -15 + Random.nextInt(30), -15 + Random.nextInt(30), GameState.currentMap.viewX() + 218, GameState.currentMap.viewY() + 100);
                        }
                    }
                quest.onItemGiven(comboCount);
                // maxCombo only ever grows, keeping the highest count seen.
                if (comboCount > gameState.maxCombo)
                    gameState.maxCombo = comboCount;
                titleSet.checkTitle((byte)4);
                titleSet.checkTitle((byte)5);
                lastCombo = comboCount;
                comboCount = 0;
            }
        }
    }

    private void drawHud(Graphics graphics, int offsetX, int offsetY) {
        DrawUtil.drawImage(graphics, hpBar, 0, 0);
        // Glyph x = 50 in the 5 px digit strip is the eleventh glyph, just past the digits 0 to 9.
        DrawUtil.drawRegion(graphics, hpNumber, 203, 7, 50, 0, 5, 7);
        DrawUtil.drawNumber(graphics, hpNumber, gameState.getHp(), 202, 7, 5, 7, 0, false, 2);
        DrawUtil.drawNumber(graphics, hpNumber, gameState.getMaxHp() + gameState.computeHpBonus(), 209, 7, 5, 7, 0, false, 0);
        if ((gameState.player).hp > 0)
            fillRectAlpha(graphics, 81, 8, 99 * gameState.getHp() / (gameState.getMaxHp() + gameState.computeHpBonus()), 5, 125, 16711680);
        DrawUtil.drawRegion(graphics, hpNumber, 203, 17, 50, 0, 5, 7);
        DrawUtil.drawNumber(graphics, hpNumber, gameState.getMp(), 202, 17, 5, 7, 0, false, 2);
        DrawUtil.drawNumber(graphics, hpNumber, gameState.getMaxMp() + gameState.computeMpBonus(), 209, 17, 5, 7, 0, false, 0);
        fillRectAlpha(graphics, 81, 18, 99 * gameState.getMp() / (gameState.getMaxMp() + gameState.computeMpBonus()), 5, 125, 255);
        // Ids 0 to 2 mark the first bar row and ids 3 to 5 the second. Any other id draws no
        // marker.
        if (selectedId >= 0)
            switch (selectedId) {
                case 0:
                case 1:
                case 2:
                    DrawUtil.drawImage(graphics, autoIcon, 62, 5);
                    break;
                case 3:
                case 4:
                case 5:
                    DrawUtil.drawImage(graphics, autoIcon, 62, 15);
                    break;
            }
        // systemDigits holds 15 glyphs side by side.
        DrawUtil.drawNumber(graphics, systemDigits, gameState.getLevel(), 80, 36 - systemDigits.getHeight() / 2, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 1);
        // The exp bar is 140 px, full at level * 100. For example, level 3 with 150 exp gives 70
        // px.
        fillRectAlpha(graphics, 97, 31, 140 * gameState.getExp() / (gameState.getLevel() * 100), 3, 125, 16711935);
        DrawUtil.drawRegion(graphics, moneyIcon, 216, 45, 0 + moneyFrame * moneyIcon.getWidth() / 4, 0, moneyIcon.getWidth() / 4, moneyIcon.getHeight());
        // The coin cycles its 4 frames three full times (12 paints) and then stops, resetting
        // goldAnimTimer.
        if ((gameState.goldAnimating)) {
            if (moneyFrame + 1 < 4) {
                moneyFrame++;
            } else {
                moneyFrame = 0;
                if (gameState.goldAnimTimer + 1 < 3) {
                    gameState.goldAnimTimer++;
                } else {
                    gameState.goldAnimating = false;
                    gameState.goldAnimTimer = 0;
                }
            }
        }
        DrawUtil.drawNumber(graphics, digitFont, gameState.getGold(), 212, 47, digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 2);
        int row = 0;
        // Items 6 to 10 stack upward from y 270 in 36 px steps. Only items held take a row, so
        // there are no gaps.
        for (int k = 0; k < 5; k++) {
            if (bag.hasTimer((byte)(k + 6))) {
                bag.drawItem(graphics, (byte)(k + 6), 18, 270 - row * 36, false, true, false);
                row++;
            }
        }
    }
	// 状态栏：5个图标槽，第3~5个槽按状态显示充能进度
	private void drawSlotBar(Graphics g, int x, int y, boolean withPanel, boolean withKeyHints) {
		if (withPanel) {
			drawRoundedPanel(g, 0, y, GameScreen.screenWidth, 25, true, 16314584);
		}
		// Per-slot icon index into systemDigits, whose cells are 9 px wide; entry i belongs to slot
		// i.
		byte[] keyGlyphs = { 7, 9, 11, 0, 12 };
		for (int i = 0; i < 5; i++) {
			DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16314584);// 图标槽的底色
			if (i >= 2) {
				int frameY = 0;
				int stateRow = 0;
				switch (i) {
				case 2:
					if (!gameState.attackA.isActive()) {
						frameY = 0;
					} else {
						frameY = 40;
						stateRow = 2;
					}
					break;
				case 3:
					if (gameState.player.isOnGround()) {// 迪迦在不在
						frameY = 0;
					} else {
						frameY = 40;
						stateRow = 2;
					}
					break;
				case 4:
					if (!gameState.attackB.isActive()) {
						frameY = 0;
					} else {
						frameY = 40;
						stateRow = 2;
					}
					break;

				default:
					break;
				}
				// Slots 2..4 read counts[0..2]. stateRow is 0 while idle and 2 while active,
				// matching frameY 0 or 40 in the bar sheets. A zero count draws only the empty
				// bar.
				if (skillLevels[i - 2][stateRow][0] > 0) {
					switch (i) {
					case 2:

						if (gameState.getAttackACost() <= gameState.getMp()) {
							DrawUtil.drawRegion(g, skillIcons, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						} else {
							DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						}

						if (!gameState.attackA.isActive()) {
							// Fill height is 20 * recallCharge / getRestCostA() in whole pixels,
							// drawn up from the bottom of the slot. For example, a charge of 5 out
							// of 10 gives a 10 px strip that starts 10 px down. getRestCostA()
							// must not be zero, and the charge must stay within 0..cost for the
							// strip to fit the 20 px slot.
							DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * (recallCharge) / gameState.getRestCostA()),
									0 + 20 * (i - 2),
									frameY + 0 + (20 - 20 * (recallCharge) / gameState.getRestCostA()),
									20, 20 * (recallCharge) / gameState.getRestCostA());
							DrawUtil.drawLine(g, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * recallCharge / gameState.getRestCostA()),
									35 + i * 33 + 8 + 20,
									y - 4 + (20 - 20 * recallCharge / gameState.getRestCostA()), 16755234);
							// A charge of exactly 1 covers the whole slot in white for that paint.
							if (recallCharge == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						}
						break;
					case 3:
						// Slot 3 switches its source here. It uses actionHigh against
						// getRestCostC() while gameState.player is on the field, and actionLow
						// against getRestCostD() otherwise.
						if (gameState.player.isOnGround()) {
							if (gameState.getSkillCostA() <= gameState.getMp()) {
								DrawUtil.drawRegion(g, skillIcons, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							} else {
								DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							}
							DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * (actionHigh) / gameState.getRestCostC()),
									0 + 20 * (i - 2),
									frameY + 0 + (20 - 20 * (actionHigh) / gameState.getRestCostC()),
									20, 20 * (actionHigh) / gameState.getRestCostC());
							DrawUtil.drawLine(g, 35 + i * 33 + 8, y - 4 + (20 - 20 * actionHigh / gameState.getRestCostC()),
									35 + i * 33 + 8 + 20, y - 4 + (20 - 20 * actionHigh / gameState.getRestCostC()),
									16755234);
							if (actionHigh == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						} else {
							if (gameState.getSkillCostB() <= gameState.getMp()) {
								DrawUtil.drawRegion(g, skillIcons, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							} else {
								DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							}

							DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * (actionLow) / gameState.getRestCostD()),
									0 + 20 * (i - 2),
									frameY + 0 + (20 - 20 * (actionLow) / gameState.getRestCostD()),
									20, 20 * (actionLow) / gameState.getRestCostD());
							DrawUtil.drawLine(g, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * actionLow / gameState.getRestCostD()),
									35 + i * 33 + 8 + 20,
									y - 4 + (20 - 20 * actionLow / gameState.getRestCostD()),
									16755234);
							if (actionLow == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						}
						break;
					case 4:

						if (gameState.getSkillCostC() <= gameState.getMp()) {
							DrawUtil.drawRegion(g, skillIcons, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						} else {
							DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						}

						if (!gameState.attackB.isActive()) {
							DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8, y - 4 + (20 - 20 * comboCharge / gameState.getRestCostB()), 0 + 20 * (i - 2), frameY + 0 + (20 - 20 * (comboCharge) / gameState.getRestCostB()), 20, 20 * comboCharge / gameState.getRestCostB());
							DrawUtil.drawLine(g, 35 + i * 33 + 8, y - 4 + (20 - 20 * comboCharge / gameState.getRestCostB()), 35 + i * 33 + 8 + 20, y - 4 + (20 - 20 * comboCharge / gameState.getRestCostB()), 16755234);
							if (comboCharge == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						}
						break;
					default:
						break;
					}
				} else {
					DrawUtil.drawRegion(g, skillIconsDark, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
				}

			}

			DrawUtil.drawImage(g, fightIconSkill, 35 + i * 33 + 6, y - 6);
			if (withKeyHints) {
				DrawUtil.drawRegion(g, systemDigits, 35 + i * 33 + 6 + 21, y - 6 + 18, 0 + keyGlyphs[i] * 9, 0, 9, 10);
			}
		}
		// -1 means nothing is equipped. x 53 and 86 are the centres of slots 0 and 1 (35 + i * 33
		// + 18).
		if (equippedIdA != -1) {
			bag.drawItem(g, equippedIdA, 53, y - 6 + 12, false, false, false);
		}
		if (equippedIdB != -1) {
			bag.drawItem(g, equippedIdB, 86, y - 6 + 12, false, false, false);
		}
	}

	public final void setMenuType(byte type) {
		boolean set = false;
		switch (type) {
		case 0:
			menuOptions = new byte[] { 5, 6, 7, 8, 9, 10, 3 };
			set = true;
			break;
		case 2:
			menuOptions = new byte[] { 4, 3 };
			set = true;
			break;
		case 3:
			menuOptions = new byte[] { 1, 3 };
			set = true;
			break;
		default:
			break;
		}
		// Types other than 0, 2 and 3 leave menuOptions, menuLabels and optionIndex unchanged and
		// load no scene.
		if (set) {
			menuLabels = new String[menuOptions.length];
			for (int i = 0; i < menuOptions.length; i++) {
				// A menuOptions value with no case here leaves its label null.
				switch (menuOptions[i]) {
				case 0:
					menuLabels[i] = "\u6280\u80fd";
					break;
				case 1:

					menuLabels[i] = "\u4e70\u5356";

					break;
				case 2:
					menuLabels[i] = "\u4efb\u52a1";
					break;
				case 3:
					menuLabels[i] = "\u8fd4\u56de";
					break;
				case 4:
					menuLabels[i] = "\u6218\u7ee9";
					break;
				case 5:
					menuLabels[i] = "\u9053\u5177";
					break;
				case 6:
					menuLabels[i] = "\u79d8\u5b9d";
					break;
				case 7:
					menuLabels[i] = "\u79f0\u53f7";
					break;
				case 8:
					menuLabels[i] = "\u8fde\u51fb";
					break;
				case 9:
					menuLabels[i] = "\u6280\u80fd";
					break;
				case 10:
					menuLabels[i] = "\u79d8\u7c4d";
					break;
				}
			}
			optionIndex = 0;
			loadScene((byte) 10);
		}
	}

	private void drawOptionList(Graphics g) {// 中间的菜单
		// The panel is sized from one label's width plus 10 px on each side. Its top is raised by
		// menuOptions.length / 2 rows using integer division, so 7 options lift it 3 rows and 2
		// options lift it 1.
		drawRoundedPanel(g, GameScreen.screenWidth / 2 - GameScreen.font.stringWidth("\u8fd4\u56de") / 2 - 10,
				GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - menuOptions.length / 2 * GameScreen.fontHeight - 5,
				GameScreen.font.stringWidth("\u8fd4\u56de") + 20, menuOptions.length * GameScreen.fontHeight + 10, true,
				16314584);
		for (int i = 0; i < menuOptions.length; i++) {// 选中项用红色
			if (optionIndex == i) {
				DrawUtil.drawString(g, menuLabels[i], GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2
								- menuOptions.length / 2 * GameScreen.fontHeight
								+ i * GameScreen.fontHeight,
						0, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
			} else {
				DrawUtil.drawString(g, menuLabels[i], GameScreen.screenWidth / 2,
						GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2
								- menuOptions.length / 2 * GameScreen.fontHeight
								+ i * GameScreen.fontHeight,
						0, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	// 标签页
	private void drawTabPanel(Graphics g) {
		DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 4204568);
		// Unselected tabs are drawn before the content panel and the selected one after it, so
		// only the selected tab overlaps the panel edge.
		for (int i = 0; i < 2; i++) {
			if (shopMode != i) {
				DrawUtil.drawImage(g, pageFrame22, 9 + i * 125, (1));
			}
		}
		// 内容
		drawRoundedPanel(g, 1, (21), 238, 298, true, 16314584);

		for (int i = 0; i < 2; i++) {

			if (shopMode == i) {
				DrawUtil.drawImage(g, pageFrame21, 9 + i * 125, (1));
				// 选中标记
				if (shopFocus == 0) {
					DrawUtil.drawImage(g, chooseArrow, 9 + i * 125 + 2 + pageFrame21.getWidth() / 2 - chooseArrow.getWidth() / 2,
							(4 + pageFrame21.getHeight() / 2 - chooseArrow.getHeight() / 2));
				}
			}
		}
		DrawUtil.drawRegion(g, buyLabels, 11 + pageFrame21.getWidth() / 2 - 12, (4 + pageFrame21.getHeight() / 2 - 6 - 3), 0, 0,
				25, 13);
		DrawUtil.drawRegion(g, buyLabels, 136 + pageFrame21.getWidth() / 2 - 12, (4 + pageFrame21.getHeight() / 2 - 6 - 3), 0, 13,
				25, 13);
		DrawUtil.drawImage(g, pageBackImage, 6, 26);

		switch (shopMode) {
		case 0:

			for (int i = 0; i < 2; i++) {
				if (arrowIndex != i) {
					DrawUtil.drawImage(g, itemBox2, (12), 60 + i * 44);
				}
			}
			drawRoundedPanel(g, (31), (45), 197, 136, true, 16314584);

			drawFilledPanel(g, (14), (190), 212, 106, 127, 3286043);

			// 背景格子
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					DrawUtil.drawImage(g, itemBack, 40 + j * 42, 56 + i * 41);
				}
			}

			// Rows are absolute: the view shows rows pageIndex..pageIndex+2, so slotGrid needs at
			// least pageIndex + 3 rows. The item index is row * 4 + column, which assumes four
			// columns per row.
			for (int i = pageIndex; i < 3 + pageIndex; i++) {
				for (int j = 0; j < slotGrid[i].length; j++) {
					switch (arrowIndex) {
					case 0:
						// An index past the end of the list leaves the cell empty.
						if (((i << 2) + j) < tabZeroItems.length) {
							bag.drawItem(g, tabZeroItems[
									(i << 2) + j], 40 + j * 42 + 17,
									56 + 41 * (i - pageIndex) + 17,
									false, false, false);
						}
						break;
					case 1:
						if (((i << 2) + j) < tabZeroAltItems.length) {
							bag.drawItem(g, tabZeroAltItems[
									(i << 2) + j], 40 + j * 42 + 17,
									56 + 41 * (i - pageIndex) + 17,
									false, false, true);
						}
						break;
					default:
						break;
					}

					// 光标所在格子，两帧交替闪烁
					if ((i == cursorPos[1])
							&& (j == cursorPos[0]) &&
							shopFocus == 2) {
						// cursorFrame 0-1 selects the first 32 px frame and 2-3 the second, so
						// each frame holds for two paints. It only advances while the cursor cell
						// is being drawn.
						int frame = 0;
						switch (cursorFrame) {
						case 0:
						case 1:
							frame = 0;
							break;
						case 2:
						case 3:
							frame = 1;
							break;
						default:
							break;
						}
						// j + 40 + j * 41 equals the cell x of 40 + j * 42.
						DrawUtil.drawRegion(g, skillArrow, j + (40) + j * 41 + 17 - skillArrow.getWidth() / 4,
								56 + 41 * (i - pageIndex) + 17 - skillArrow.getHeight() / 2, 0 + (frame << 5),
								0, 32, 32);

						cursorFrame++;
						if (cursorFrame > 3) {
							cursorFrame = 0;
						}
					}
				}
			}
			// The tooltip uses the same row * 4 + column index and is skipped when that index
			// falls past the end of the list.
			if (shopFocus == 2) {
				switch (arrowIndex) {
				case 0:
					if (((cursorPos[1] << 2) + cursorPos[0]) < tabZeroItems.length) {
						bag.drawTooltip(g,
								tabZeroItems[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.tooltipX,
								bag.tooltipY,
								90);

					}
					break;
				case 1:
					if (((cursorPos[1] << 2) + cursorPos[0]) < tabZeroAltItems.length) {
						bag.drawTooltip(g,
								tabZeroAltItems[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.tooltipX,
								bag.tooltipY,
								90);

					}
					break;
				default:
					break;
				}
			}

			for (int i = 0; i < 2; i++) {
				if (arrowIndex == i) {
					DrawUtil.drawImage(g, itemBox1, (12), 60 + i * 44);

					if (shopFocus == 1) {
						DrawUtil.drawImage(g, chooseArrow, (14) + itemBox1.getWidth() / 2 - chooseArrow.getWidth() / 2,
								60 + i * 44 + 3 + itemBox1.getHeight() / 2 - chooseArrow.getHeight() / 2);
					}

				}
				DrawUtil.drawRegion(g, itemText, 17, (68 + i * 44), 0 + i * 13, 0, 13, 25);
			}

			// Scroll bar over slotGrid.length rows, with 3 visible, positioned by pageIndex.
			drawScrollBar(g, (6 + 200), (40 + 11), 15, 122, slotGrid.length, 3, pageIndex);

			break;
		case 1:

			for (int i = 0; i < 2; i++) {
				if (arrowIndex != i) {
					DrawUtil.drawImage(g, itemBox2, (12), 60 + i * 44);

				}
			}
			drawRoundedPanel(g, (31), (45), 197, 136, true, 16314584);
			// 说明

			drawFilledPanel(g, (14), (190), 212, 106, 127, 3286043);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					DrawUtil.drawImage(g, itemBack, 40 + j * 42, 56 + i * 41);
				}
			}

			for (int i = pageIndex; i < 3 + pageIndex; i++) {
				for (int j = 0; j < slotGrid[i].length; j++) {
					switch (arrowIndex) {
					case 0:
						// On this tab the first list is drawn with the first drawItem flag set,
						// unlike the other three lists.
						if (((i << 2) + j) < slotItemIds.length) {
							bag.drawItem(g, slotItemIds[
									(i << 2) + j], 40 + j * 42 + 17,
									56 + 41 * (i - pageIndex) + 17,
									true, false, false);
						}
						break;
					case 1:
						if (((i << 2) + j) < fullItemIds.length) {
							bag.drawItem(g, fullItemIds[
									(i << 2) + j], 40 + j * 42 + 17,
									56 + 41 * (i - pageIndex) + 17,
									false, false, true);
						}
						break;
					default:
						break;
					}

					if ((i == cursorPos[1])
							&& (j == cursorPos[0]) &&
							shopFocus == 2) {
						int frame = 0;
						switch (cursorFrame) {
						case 0:
						case 1:
							frame = 0;
							break;
						case 2:
						case 3:
							frame = 1;
							break;
						default:
							break;
						}

						DrawUtil.drawRegion(g, skillArrow, j + (40) + j * 41 + 17 - skillArrow.getWidth() / 4,
								56 + 41 * (i - pageIndex) + 17 - skillArrow.getHeight() / 2, 0 + (frame << 5),
								0, 32, 32);
						cursorFrame++;
						if (cursorFrame > 3) {
							cursorFrame = 0;
						}
					}
				}
			}
			if (shopFocus == 2) {
				switch (arrowIndex) {
				case 0:
					if (((cursorPos[1] << 2) + cursorPos[0]) < slotItemIds.length) {
						bag.drawTooltip(g,
								slotItemIds[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.tooltipX,
								bag.tooltipY,
								90);

					}
					break;
				case 1:
					if (((cursorPos[1] << 2) + cursorPos[0]) < fullItemIds.length) {
						bag.drawTooltip(g,
								fullItemIds[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.tooltipX,
								bag.tooltipY,
								90);

					}
					break;
				default:
					break;
				}
			}

			for (int i = 0; i < 2; i++) {
				if (arrowIndex == i) {
					DrawUtil.drawImage(g, itemBox1, (12), 60 + i * 44);

					if (shopFocus == 1) {
						DrawUtil.drawImage(g, chooseArrow, (14) + itemBox1.getWidth() / 2 - chooseArrow.getWidth() / 2,
								60 + i * 44 + 3 + itemBox1.getHeight() / 2 - chooseArrow.getHeight() / 2);
					}

				}
				DrawUtil.drawRegion(g, itemText, 17, (68 + i * 44), 0 + i * 13, 0, 13, 25);
			}
			drawScrollBar(g, (6 + 200), (40 + 11), 15, 122, slotGrid.length, 3, pageIndex);
			break;

		}
		// moneyIcon holds four frames side by side, and moneyFrame picks one of them.
		DrawUtil.drawRegion(g, moneyIcon, (220 - moneyIcon.getWidth() / 4), (35 - moneyIcon.getHeight() / 2), 0 + moneyFrame * moneyIcon.getWidth() / 4, 0,
				moneyIcon.getWidth() / 4, moneyIcon.getHeight());

		// 金钱图标播放一轮4帧动画后停止
		if (gameState.goldAnimating) {

			// Steps once per paint while goldAnimating. After frame 3 it returns to 0 and clears
			// the flag, so one pass shows all 4 frames.
			if ((moneyFrame + 1) < 4) {
				moneyFrame++;
			} else {
				moneyFrame = 0;
				gameState.goldAnimating = false;
			}
		}

		// digitFont holds ten glyphs of equal width.
		DrawUtil.drawNumber(g, digitFont, gameState.getGold(), (220 - moneyIcon.getWidth() / 4 - 5),
				(35 - digitFont.getHeight() / 2), (digitFont.getWidth() / 10), (digitFont.getHeight()), 0, false, 2);
		// 画详细信息
		if (costDialogOpen) {
			switch (shopMode) {
			case 0:
				switch (arrowIndex) {
				case 0:
					drawCostDialog(g,
							tabZeroItems[
									(cursorPos[1] << 2) + cursorPos[0]]);
					break;
				case 1:
					drawCostDialog(g,
							tabZeroAltItems[
									(cursorPos[1] << 2) + cursorPos[0]]);
					break;
				default:
					break;
				}

				break;
			case 1:
				switch (arrowIndex) {
				case 0:
					drawCostDialog(g,
							slotItemIds[
									(cursorPos[1] << 2) + cursorPos[0]]);
					break;
				case 1:
					drawCostDialog(g,
							fullItemIds[
									(cursorPos[1] << 2) + cursorPos[0]]);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		// Drawn last so the shortage notice covers the grid and any cost dialog.
		if (noGoldShown) {
			drawRoundedPanel(g, GameScreen.screenWidth / 2 - GameScreen.font.stringWidth("\u91d1\u94b1\u4e0d\u8db3") / 2 - 10,
					GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - 10,
					GameScreen.font.stringWidth("\u91d1\u94b1\u4e0d\u8db3") + 20, GameScreen.fontHeight + 20, true, 16314584);
			DrawUtil.drawString(g, "\u91d1\u94b1\u4e0d\u8db3", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2, 0,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

    /**
     * bonusTimer selects the tab, 0 to 4. Unselected tab heads are drawn before the main panel and
     * the selected one after it, so only the selected head overlaps the panel edge.
     */
    private void drawTabContent(Graphics g) {
        DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0x402818);
        for (int i = 0; i < 5; i++) {
            if (bonusTimer != i) {
                DrawUtil.drawImage(g, pageFrame12, 1 + i * 48, 1);
                // Tab titles are 25x13 cells in pageText: row y 0 for the selected tab and y 13
                // for the others, column i*25.
                DrawUtil.drawRegion(g, pageText, 10 + i * 48, 6, i * 25, 13, 25, 13);
            }
        }
        drawRoundedPanel(g, 1, 21, 238, 298, true, 0xF8F0D8);
        for (int i = 0; i < 5; i++) {
            if (bonusTimer == i) {
                DrawUtil.drawImage(g, pageFrame11, 1 + i * 48, 1);
                if (popupState == 0) {
                    // Centres the check mark near the middle of the 25-pixel label (10+i*48+14) at
                    // y 15.
                    DrawUtil.drawImage(g, chooseArrow, 10 + i * 48 + 12 + 2 - chooseArrow.getWidth() / 2, 15 - chooseArrow.getHeight() / 2);
                }
                DrawUtil.drawRegion(g, pageText, 10 + i * 48, 6, i * 25, 0, 25, 13);
            }
        }
        switch (bonusTimer) {
            case 0: {
                DrawUtil.drawImage(g, pageBackImage, 6, 26);
                //头像框矩形
                drawFilledPanel(g, 10, 38, 109, 109, 127, 0);
                drawRoundedPanel(g, 120, 38, 111, 109, true, 0xF8F0D8);
                drawRoundedPanel(g, 10, 159, 0xdc, 94, true, 0xF8F0D8);
                drawRoundedPanel(g, 10, 266, 0xdc, 40, true, 0xF8F0D8);
                DrawUtil.drawRegion(g, roleText, 126, 45, 0, 0, 47, 11);
                DrawUtil.drawRegion(g, roleText, 126, 67, 0, 11, 47, 11);
                DrawUtil.drawRegion(g, roleText, 126, 80, 0, 22, 47, 11);
                DrawUtil.drawRegion(g, roleText, 126, 102, 0, 33, 47, 11);
                DrawUtil.drawRegion(g, roleText, 126, 126, 0, 44, 47, 11);
                for (int i = 0; i < 5; i++) {
                    // The five stat titles sit at y 171+i*14. The matching values are at 172, 186,
                    // 200, 214 and 228.
                    DrawUtil.drawRegion(g, roleText, 24, 171 + i * 14, 0, 55 + i * 11, 47, 11);
                }
                drawFrameTop(g, 123, 60, 104);
                drawFrameTop(g, 123, 95, 104);
                drawFrameTop(g, 123, 117, 104);
                DrawUtil.drawImage(g, heroHead, 14, 48);
                // systemDigits holds 15 equal glyph cells; digitFont holds 10.
                DrawUtil.drawNumber(g, systemDigits, gameState.getLevel(), 187, 46, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 1);
                DrawUtil.drawNumber(g, systemDigits, gameState.getHp(), 182, 68, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                // Draws cell 10 of systemDigits, assuming 9-pixel cells, at x 183 to 191. The max
                // value starts at 193, just past it.
                DrawUtil.drawRegion(g, systemDigits, 183, 68, 10 * 9, 0, 9, 10);
                DrawUtil.drawNumber(g, systemDigits, gameState.getMaxHp() + gameState.computeHpBonus(), 193, 68, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0,
                        false, 0);
                DrawUtil.drawNumber(g, systemDigits, gameState.getMp(), 182, 81, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                DrawUtil.drawRegion(g, systemDigits, 183, 81, 10 * 9, 0, 9, 10);
                DrawUtil.drawNumber(g, systemDigits, gameState.getMaxMp() + gameState.computeMpBonus(), 193, 81, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 0);
                DrawUtil.drawNumber(g, systemDigits, gameState.getExp() + gameState.computeTotalExp(), 187, 103, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 1);
                DrawUtil.drawNumber(g, digitFont, gameState.getGold(), 187, 127, digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 1);
                DrawUtil.drawNumber(g, systemDigits, gameState.getPower(), 94, 172, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                // A stat bonus is drawn only when nonzero. Its sign picks both the icon cell and
                // the digit strip.
                if (gameState.computeDamage() != 0) {
                    drawDirectionIcon(g, gameState.computeDamage(), 94, 172);
                    drawStatBar(g, gameState.computeDamage(), 94 + systemDigits.getWidth() / 15 + 1, 172);
                }
                DrawUtil.drawNumber(g, systemDigits, gameState.getSpeed(), 94, 186, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                if (gameState.computeSpeed() != 0) {
                    drawDirectionIcon(g, gameState.computeSpeed(), 94, 186);
                    drawStatBar(g, gameState.computeSpeed(), 94 + systemDigits.getWidth() / 15 + 1, 186);
                }
                DrawUtil.drawNumber(g, systemDigits, gameState.getCritRate(), 94, 200, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                if (gameState.computeHitRate() != 0) {
                    drawDirectionIcon(g, gameState.computeHitRate(), 94, 200);
                    drawStatBar(g, gameState.computeHitRate(), 94 + systemDigits.getWidth() / 15 + 1, 200);
                }
                DrawUtil.drawNumber(g, systemDigits, gameState.getAccuracy(), 94, 214, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                if (gameState.computeAccuracy() != 0) {
                    drawDirectionIcon(g, gameState.computeAccuracy(), 94, 214);
                    drawStatBar(g, gameState.computeAccuracy(), 94 + systemDigits.getWidth() / 15 + 1, 214);
                }
                DrawUtil.drawNumber(g, systemDigits, gameState.getEvasion(), 94, 228, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                if (gameState.computeEvasion() != 0) {
                    drawDirectionIcon(g, gameState.computeEvasion(), 94, 228);
                    drawStatBar(g, gameState.computeEvasion(), 94 + systemDigits.getWidth() / 15 + 1, 228);
                }
                DrawUtil.drawRegion(g, difficultyImage, 164, 185, 0, 0, 49, 14);
                // Only state values 0 to 2 pick a 25-pixel label (source x 49, 74 or 99). Any
                // other value draws nothing.
                switch (state) {
                    case 0:
                        DrawUtil.drawRegion(g, difficultyImage, 176, 213, 49, 0, 25, 14);
                        break;
                    case 1:
                        DrawUtil.drawRegion(g, difficultyImage, 176, 213, 74, 0, 25, 14);
                        break;
                    case 2:
                        DrawUtil.drawRegion(g, difficultyImage, 176, 213, 99, 0, 25, 14);
                        break;
                    default:
                        break;
                }
                // y = screenHeight - 40. With screenHeight 320, that is 280.
                drawSlotBar(g, 35, GameScreen.screenHeight - 24 - 35 + 19, false, false);
                break;
            }
            case 1: {//技能Tab
                DrawUtil.drawImage(g, pageBackImage, 6, 26);
                DrawUtil.drawImage(g, skillPageBack, 15, 47);
                drawRoundedPanel(g, 105, 45, 126, 207, true, 0xF8F0D8);
                drawRoundedPanel(g, 154, 225, 77, 27, true, 0xF8F0D8);
                DrawUtil.drawImage(g, skillText, 154 + 9, 231);
                DrawUtil.drawNumber(g, systemDigits, gameState.getSkillPoints(), 222, 231 + 2, systemDigits.getWidth() / 15, systemDigits.getHeight(), 0, false, 2);
                drawFilledPanel(g, 12, 256, 220, 50, 127, 0);//底部背景暗色条
                DrawUtil.drawImage(g, skillBoardSelect, 8, 253);//底部banner
                // Vertical connectors sit at 117+i*39+10, which is 127, 166 and 205. Column 1's
                // lower connector is only 20 tall, and its name table lists rows 0 to 4 only.
                DrawUtil.fillRect(g, 127, 75, 4, 40, 0x782810);
                DrawUtil.fillRect(g, 166, 75, 4, 40, 0x782810);
                DrawUtil.fillRect(g, 205, 75, 4, 40, 0x782810);
                DrawUtil.fillRect(g, 127, 156, 4, 39, 0x782810);
                // Ends the column 1 connector after 20 pixels.
                DrawUtil.fillRect(g, 166, 156, 4, 20, 0x782810);
                DrawUtil.fillRect(g, 205, 156, 4, 39, 0x782810);
                for (int i = 0; i < skillLevels.length; i++) {
                    for (int j = 0; j < skillLevels[i].length; j++) {
                        // Rows 3 and up sit 10 pixels lower, leaving a gap under row 2. For
                        // example, column 1, row 3 draws its frame at (117+39, 53+78+10) = (156,
                        // 141).
                        int rowGap;
                        if (j > 2) {
                            rowGap = 10;
                        } else {
                            rowGap = 0;
                        }
                        // The skill icon sits 2 pixels inside its frame. Its 20x20 source is at
                        // (i*20, j*20) in both atlases, so both atlases must share that layout.
                        if (skillLevels[i][j][0] == 0) {
                            //未学习
                            DrawUtil.drawRegion(g, skillIconsDark,
                                    (117 + i * 39 + 2), (53 + j * 26 + rowGap + 2),
                                    0 + i * 20, 0 + j * 20,
                                    20, 20);
                        } else {
                            DrawUtil.drawRegion(g, skillIcons,
                                    (117 + i * 39 + 2), (53 + j * 26 + rowGap + 2),
                                    0 + i * 20, 0 + j * 20,
                                    20, 20);
                        }
                        // The frame is drawn after the icon so it overlaps the icon's edges.
                        DrawUtil.drawImage(g, fightIconSkill,
                                117 + i * 39, 53 + j * 26 + rowGap);
                    }
                }
                if (popupState != 0) {
                    // Nonzero skill-tab mode cues (bevel, pulse, detail panel) only draw while
                    // popupState is nonzero; popupState 0 instead shows the check mark on the
                    // selected tab.
                    DrawUtil.drawRegion(g, skillNames, 12, 267, nodeOffsets[cursorCol][cursorRow][2] * 13, 0, 13, 25);
                    int rowGap;
                    if (cursorRow > 2) {
                        rowGap = 10;
                    } else {
                        rowGap = 0;
                    }
                    DrawUtil.drawRegion(g,
                            jmBackIcon,
                            7 + nodeOffsets[cursorCol][cursorRow][0],
                            40 + nodeOffsets[cursorCol][cursorRow][1],
                            0, 0, 13, 13);
                    // The 32x32 cursor is centred on the 24-pixel cell (cell origin +12-16).
                    // pulseFrame<<5 picks the source x of 0 or 32.
                    DrawUtil.drawRegion(g, skillArrow,
                            (117 + 39 * cursorCol + 12 - 16),
                            (53 + 26 * cursorRow + 12 - 16 + rowGap),
                            0 + (pulseFrame << 5), 0, 32, 32);
                    // Bevel colour rules. With turn count above 0, an unlearned skill gets green
                    // only if the level passes skillData[..][0], gold passes skillData[..][2], and
                    // its prerequisite (skillData[..][1], a row in the same column, -1 for none)
                    // has level above 0; otherwise red. A learned skill below skillData[..][3]
                    // gets yellow, and at that cap magenta. With turn count 0, unlearned is red
                    // and the rest are coloured the same way.
                    if (gameState.getSkillPoints() > 0) {
                        if (skillLevels[cursorCol][cursorRow][0] == 0) {
                            if (gameState.getLevel() >= skillData[cursorCol][cursorRow][0] && gameState.getGold() >= skillData[cursorCol][cursorRow][2]) {
                                if (skillData[cursorCol][cursorRow][1] == -1) {
                                    if (skillLevels[cursorCol][cursorRow][0] == 0) {
                                        // The bevel is inset 5 pixels into the 32-pixel cursor
                                        // box, giving a 22x22 square.
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0x00FF00);
                                    } else {
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xFFFF00);
                                    }
                                } else if (skillLevels[cursorCol][skillData[cursorCol][cursorRow][1]][0] > 0) {
                                    if (skillLevels[cursorCol][cursorRow][0] == 0) {
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0x00FF00);
                                    } else {
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xFFFF00);
                                    }
                                } else {
                                    drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                            (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xff0000);
                                }
                            } else {
                                drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                        (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xff0000);
                            }
                        } else if (skillLevels[cursorCol][cursorRow][0] < skillData[cursorCol][cursorRow][3]) {
                            drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                    (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xFFFF00);
                        } else {
                            //已满级
                            drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                    (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xff00ff);
                        }
                    } else {
                        if (skillLevels[cursorCol][cursorRow][0] < skillData[cursorCol][cursorRow][3]) {
                            if (skillLevels[cursorCol][cursorRow][0] == 0) {
                                drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                        (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xff0000);
                            } else {
                                drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                        (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xFFFF00);
                            }
                        } else {
                            //已满级
                            drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                    (53 + 26 * cursorRow + 12 - 16 + 5) + rowGap, 22, 22, 0xff00ff);
                        }
                    }
                    // Animation state changes inside paint, so its speed follows the repaint rate.
                    // With threshold 2, the pulse frame flips on every third paint.
                    pulseTimer++;
                    if (pulseTimer > 2) {//数值越大，跳动越慢。
                        if (pulseFrame == 0) pulseFrame = 1;
                        else pulseFrame = 0;
                        pulseTimer = 0;
                    }
                    if (detailOpen) {
                        drawRoundedPanel(g, 32, 56, 176, 34, true, 0xF8F0D8);
                        DrawUtil.drawRegion(g, skillIcons, 39, 63,
                                0 + 20 * cursorCol, 0 + 20 * cursorRow, 20, 20);
                        DrawUtil.drawImage(g, fightIconSkill, 37, 61);
                        // Any column and row pair not listed leaves the name empty, for example
                        // column 1, row 5.
                        String name = "";
                        switch (cursorCol) {
                            case 0:
                                switch (cursorRow) {
                                    case 0:
                                        name = "龙翔";
                                        break;
                                    case 1:
                                        name = "苍龙";
                                        break;
                                    case 2:
                                        name = "出云";
                                        break;
                                    case 3:
                                        name = "碎金";
                                        break;
                                    case 4:
                                        name = "雷霆";
                                        break;
                                    case 5:
                                        name = "纠缠";
                                        break;
                                }
                                break;
                            case 1:
                                switch (cursorRow) {
                                    case 0:
                                        name = "追风";
                                        break;
                                    case 1:
                                        name = "风怒";
                                        break;
                                    case 2:
                                        name = "流星";
                                        break;
                                    case 3:
                                        name = "聪颖";
                                        break;
                                    case 4:
                                        name = "幸运";
                                        break;
                                }
                                break;
                            case 2:
                                switch (cursorRow) {
                                    case 0:
                                        name = "龙腾";
                                        break;
                                    case 1:
                                        name = "神龙";
                                        break;
                                    case 2:
                                        name = "搅海";
                                        break;
                                    case 3:
                                        name = "强震";
                                        break;
                                    case 4:
                                        name = "精修";
                                        break;
                                    case 5:
                                        name = "宁神";
                                        break;
                                }
                                break;
                        }
                        int color = 0xffffff;
                        // Name colour: orange at the cap, white when unlearned, green for 1-3,
                        // blue for 4-6, and purple for 7-9. A level above 9 that is below the cap
                        // stays white.
                        if (skillLevels[cursorCol][cursorRow][0] == skillData[cursorCol][cursorRow][3]) {
                            color = 0xff9000;
                        } else {
                            if (skillLevels[cursorCol][cursorRow][0] == 0) {
                                color = 0xFFFFFF;//未学
                            } else if (skillLevels[cursorCol][cursorRow][0] <= 3) {
                                color = 0x00FF00;
                            } else if (skillLevels[cursorCol][cursorRow][0] <= 6) {
                                color = 0x0000FF;
                            } else if (skillLevels[cursorCol][cursorRow][0] <= 9) {
                                color = 0xdd00ff;
                            }
                        }
                        DrawUtil.drawString(g, name, 67, 73 - GameScreen.fontHeight / 2, 0xff0000, 0, 0);
                        // The level text ends at x 200.
                        DrawUtil.drawString(g, "等级:" + skillLevels[cursorCol][cursorRow][0] + "/" + skillData[cursorCol][cursorRow][3], 200, 73 - GameScreen.fontHeight / 2, color, 0, Graphics.TOP | Graphics.RIGHT);
                        drawRoundedPanel(g, 32, 90, 176, 148, true, 0xF8F0D8);
                        detailPanel.paint(g);
                        drawRoundedPanel(g, 32, 238, 176, 26, true, 0xF8F0D8);
                        DrawUtil.drawRegion(g, yesNoIcon, 32 + 4, 264 - yesNoIcon.getHeight() - 5, 0, 0, 14, 15);
                        DrawUtil.drawRegion(g, yesNoIcon, 190, 264 - yesNoIcon.getHeight() - 5, 14, 0, 14, 15);
                    }
                    // The cell panel is painted after the detail panel, so it stays on top of it.
                    skillTexts[cursorCol][cursorRow].paint(g);
                }
                sparkDots.paint(g);
                sparkRings.paint(g);
                DrawUtil.drawRegion(g, moneyIcon, 220 - moneyIcon.getWidth() / 4,
                        35 - moneyIcon.getHeight() / 2, 0 + moneyFrame * moneyIcon.getWidth() / 4, 0,
                        moneyIcon.getWidth() / 4, moneyIcon.getHeight());
                // Advances one frame per paint and stops after frame 3. One gold change therefore
                // plays the four-frame strip once, then rests on frame 0. The icon above has
                // already drawn the pre-increment frame.
                if (gameState.goldAnimating) {//coin animate
                    if (moneyFrame + 1 < 4) moneyFrame++;
                    else {
                        moneyFrame = 0;
                        gameState.goldAnimating = false;
                    }
                }
                // The gold digits start 5 pixels left of the coin frame, whose left edge is at 220
                // minus one frame width.
                DrawUtil.drawNumber(g, digitFont, gameState.getGold(), 220 - moneyIcon.getWidth() / 4 - 5,
                        35 - digitFont.getHeight() / 2, digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 2);
                if (errorShown) {
                    String tips = "";
                    // An errorCode outside 0-4 leaves tips empty. The box is still drawn, 20
                    // pixels wide.
                    switch (errorCode) {
                        case 0:
                            tips = "未达到条件";
                            break;
                        case 1:
                            tips = "技能点不足";
                            break;
                        case 2:
                            tips = "金钱不足";
                            break;
                        case 3:
                            tips = "需前置技能";
                            break;
                        case 4:
                            tips = "已满级";
                            break;
                        default:
                            break;
                    }
                    // The box is centred on screenWidth/2 with 10 pixels of padding on each side.
                    drawRoundedPanel(g, GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(tips) / 2 - 10, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - 10,
                            GameScreen.font.stringWidth(tips) + 20, GameScreen.fontHeight + 20, true, 0xF8F0D8);
                    DrawUtil.drawString(g, tips, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2, 0, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 2: {
                DrawUtil.drawImage(g, pageBackImage, 6, 26);
                paintUpgradeScreen(g);
                break;
            }
            case 3: {
                DrawUtil.drawImage(g, pageBackImage, 6, 26);
                drawSlotMenu(g);
                break;
            }
            case 4: {
                DrawUtil.drawImage(g, pageBackImage, 6, 26);
                drawFilledPanel(g, 17, 41, 207, 254, 127, 0x32241B);
                quest.paintLines(g);
                break;
            }
        }
    }

    /**
     * Icon cell 13 is used for zero or positive delta and cell 14 for negative, each 9 pixels
     * wide.
     */
    private void drawDirectionIcon(Graphics g, int delta, int textX, int textY) {
        if (delta >= 0) {
            DrawUtil.drawRegion(g, systemDigits, 94, textY, 13 * 9, 0, 9, 10);
        } else {
            DrawUtil.drawRegion(g, systemDigits, 94, textY, 14 * 9, 0, 9, 10);
        }
    }

    /**
     * Non-negative deltas use the greenDigits digits and negative ones use redDigits. Both strips are
     * read as 10 cells.
     */
    private void drawStatBar(Graphics g, int delta, int textX, int textY) {
        if (delta >= 0) {
            DrawUtil.drawNumber(g, greenDigits, delta, textX, textY, greenDigits.getWidth() / 10, greenDigits.getHeight(), 0, false, 0);
        } else {
            DrawUtil.drawNumber(g, redDigits, delta, textX, textY, redDigits.getWidth() / 10, redDigits.getHeight(), 0, false, 0);
        }
    }

   // levelOffset 0 describes the current level of the selected skill, 1 the next level
   private String[] buildSkillDescription(int levelOffset) {
      String[] lines = null;
      switch (this.cursorCol) {
         case 0:
            switch (this.cursorRow) {
               case 0:
                  (lines = new String[1])[0] = "可使用技能“龙翔”";
                  break;
               case 1:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.gameState.getDamagePercentB(0)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.gameState.getAttackACost()).toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.gameState.getDamagePercentB(1)).append("%").toString();
                        // The next-level qi cost is the current cost plus 15. 龙腾 uses the same
                        // step of 15, while 追风 rises by 10.
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.gameState.getAttackACost() + 15).toString();
                        break;
                  }
                  break;
               case 2:
                  (lines = new String[2])[0] = "可使用技能“出云”，攻击力为龙翔的33%";
                  lines[1] = "消耗气力：消耗3倍龙翔的气力";
                  break;
               case 3:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("增加攻击力：")).append(this.gameState.getRangeBonus(0)).toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("增加攻击力：")).append(this.gameState.getRangeBonus(1)).toString();
                        break;
                  }
                  break;
               case 4:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("增加暴击率：")).append(this.gameState.getHitBonus(0)).toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("增加暴击率：")).append(this.gameState.getHitBonus(1)).toString();
                        break;
                  }
                  break;
               case 5:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("每")).append(this.gameState.getCooldownTurns(0)).append("连击增加攻击力1点").toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("每")).append(this.gameState.getCooldownTurns(1)).append("连击增加攻击力1点").toString();
                        break;
                  }
                  break;
            }
            break;
         case 1:
            switch (this.cursorRow) {
               case 0:
                  (lines = new String[1])[0] = "可使用技能“追风”";
                  break;
               case 1:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.gameState.getDamagePercentA(0)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.gameState.getSkillCostA()).toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.gameState.getDamagePercentA(1)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.gameState.getSkillCostA() + 10).toString();
                        break;
                  }
                  break;
               case 2:
                  (lines = new String[2])[0] = "可使用技能“流星”";
                  lines[1] = "攻击力同追风，消耗2倍追风的气力";
                  break;
               case 3:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("增加所获经验")).append(this.getCount((byte)12) << 1).append("%").toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("增加所获经验")).append(this.getCount((byte)12) + 1 << 1).append("%").toString();
                        break;
                  }
                  break;
               case 4:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("获得金钱提高")).append(this.gameState.getGoldBonusRate(0)).append("%").toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("获得金钱提高")).append(this.gameState.getGoldBonusRate(1)).append("%").toString();
                        break;
                  }
                  break;
            }
            break;
         case 2:
            switch (this.cursorRow) {
               case 0:
                  (lines = new String[1])[0] = "可使用技能“龙腾”";
                  break;
               case 1:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.gameState.getDamagePercentC(0)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.gameState.getSkillCostC()).toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.gameState.getDamagePercentC(1)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.gameState.getSkillCostC() + 15).toString();
                        break;
                  }
                  break;
               case 2:
                  (lines = new String[2])[0] = "可使用技能“搅海”，攻击力为100%";
                  lines[1] = "消耗气力：消耗3倍龙腾的气力";
                  break;
               case 3:
                  (lines = new String[1])[0] = "持续受到3次攻击自动反击";
                  break;
               case 4:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[4])[0] = (new StringBuffer("增加生命值：")).append(this.gameState.getCritBase(0)).toString();
                        lines[1] = (new StringBuffer("增加真气值：")).append(this.gameState.getAccuracyBonusBase(0)).toString();
                        lines[2] = (new StringBuffer("增加攻击力：")).append(this.gameState.getDefenseBonus(0)).toString();
                        lines[3] = (new StringBuffer("增加防御力：")).append(this.gameState.getSpeedBonus(0)).toString();
                        break;
                     case 1:
                        (lines = new String[4])[0] = (new StringBuffer("增加生命值：")).append(this.gameState.getCritBase(1)).toString();
                        lines[1] = (new StringBuffer("增加真气值：")).append(this.gameState.getAccuracyBonusBase(1)).toString();
                        lines[2] = (new StringBuffer("增加攻击力：")).append(this.gameState.getDefenseBonus(1)).toString();
                        lines[3] = (new StringBuffer("增加防御力：")).append(this.gameState.getSpeedBonus(1)).toString();
                        break;
                  }
                  break;
               case 5:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("增加生命恢复：")).append(this.gameState.getAccuracyBonus(0)).append("/秒").toString();
                        lines[1] = (new StringBuffer("增加真气恢复：")).append(this.gameState.getEvasionBonus(0)).append("/秒").toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("增加生命恢复：")).append(this.gameState.getAccuracyBonus(1)).append("/秒").toString();
                        lines[1] = (new StringBuffer("增加真气恢复：")).append(this.gameState.getEvasionBonus(1)).append("/秒").toString();
                        break;
                  }
                  break;
            }
            break;
      }

      return lines;
   }

   /**
    * Base skillData[..][0] plus the current level counts[..][0] times the step skillData[..][4].
    * With 10 and 5 at level 2 this gives 20. At the level cap it returns 0.
    */
   private int getNextSkillValue() {
      return this.skillLevels[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3] ? this.skillData[this.cursorCol][this.cursorRow][0] + this.skillLevels[this.cursorCol][this.cursorRow][0] * this.skillData[this.cursorCol][this.cursorRow][4] : 0;
   }

   /**
    * Cost grows with the level already reached. Level 0 costs the base skillData[..][2]; later
    * levels cost the base times (level + 1). With a base of 100, levels 0, 1 and 2 cost 100, 200
    * and 300. At the level cap in skillData[..][3] the cost is 0.
    */
   private int getSkillCost() {
      return this.skillLevels[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3] ? (this.skillLevels[this.cursorCol][this.cursorRow][0] == 0 ? this.skillData[this.cursorCol][this.cursorRow][2] : this.skillData[this.cursorCol][this.cursorRow][2] * (this.skillLevels[this.cursorCol][this.cursorRow][0] + 1)) : 0;
   }

   private static int[] makeIntPair(int first, int second) {
      int[] values;
      (values = new int[2])[0] = first;
      values[1] = second;
      return values;
   }

   private static int[] makeIntTriple(int first, int second, int third) {
      int[] values;
      (values = new int[3])[0] = first;
      values[1] = second;
      values[2] = third;
      return values;
   }

   private static int[] makeIntQuint(int first, int second, int third, int fourth, int fifth) {
      int[] values;
      (values = new int[5])[0] = first;
      values[1] = second;
      values[2] = third;
      values[3] = fourth;
      values[4] = fifth;
      return values;
   }

   private void paintUpgradeScreen(Graphics graphics) {
      if (!this.bagOpen) {
         for (int tab = 0; tab < 2; ++tab) {
            if (this.arrowIndex != tab) {
               DrawUtil.drawImage(graphics, this.itemBox2, 12, 55 + tab * 54);
            }
         }

         this.drawRoundedPanel(graphics, 31, 45, 197, 136, true, 16314584);
         this.drawFilledPanel(graphics, 14, 190, 212, 106, 127, 3286043);

         for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 4; ++col) {
               DrawUtil.drawImage(graphics, this.itemBack, 40 + col * 42, 56 + row * 41);
            }
         }

         // Only three rows are visible, starting at pageIndex, so pageIndex + 2 must be a valid
         // row of slotGrid. The item index is row * 4 + col, which assumes four columns per row.
         // Cells past the end of the item array stay empty.
         for (int row = this.pageIndex; row < this.pageIndex + 3; ++row) {
            for (int col = 0; col < this.slotGrid[row].length; ++col) {
               switch (this.arrowIndex) {
                  case 0:
                     if ((row << 2) + col < this.slotItemIds.length) {
                        this.bag.drawItem(graphics, this.slotItemIds[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.pageIndex) + 17, true, false, false);
                        // Items A and B get a red bevel and the selected item a green one, drawn
                        // last so it sits on top. Ids are compared, so every cell holding the same
                        // id is marked.
                        if (this.equippedIdA == this.slotItemIds[(row << 2) + col]) {
                           this.drawGlowFrame(graphics, 40 + col * 42, 56 + 41 * (row - this.pageIndex), 34, 34, 16711680);
                        }

                        if (this.equippedIdB == this.slotItemIds[(row << 2) + col]) {
                           this.drawGlowFrame(graphics, 40 + col * 42, 56 + 41 * (row - this.pageIndex), 34, 34, 16711680);
                        }

                        if (this.selectedId == this.slotItemIds[(row << 2) + col]) {
                           this.drawGlowFrame(graphics, 40 + col * 42, 56 + 41 * (row - this.pageIndex), 34, 34, 65280);
                        }
                     }
                     break;
                  case 1:
                     if ((row << 2) + col < this.fullItemIds.length) {
                        this.bag.drawItem(graphics, this.fullItemIds[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.pageIndex) + 17, false, false, true);
                     }
               }

               // cursorPos[1] is an absolute row, so it is compared before pageIndex is
               // subtracted. The cursor is drawn only while popupState is 2.
               if (row == this.cursorPos[1] && col == this.cursorPos[0] && this.popupState == 2) {
                  int frame = 0;
                  // cursorFrame counts 0 to 3 and advances once per paint of the cursor cell. Each
                  // of the two 32-pixel cursor frames therefore stays up for two paints.
                  switch (this.cursorFrame) {
                     case 0:
                     case 1:
                        frame = 0;
                        break;
                     case 2:
                     case 3:
                        frame = 1;
                  }

                  // The offset of +17 - 16 centres the 32x32 cursor on the middle of the 34-pixel
                  // cell.
                  DrawUtil.drawRegion(graphics, this.skillArrow, 40 + col * 42 + 17 - 16, 56 + 41 * (row - this.pageIndex) + 17 - 16, 0 + (frame << 5), 0, 32, 32);
                  ++this.cursorFrame;
                  if (this.cursorFrame > 3) {
                     this.cursorFrame = 0;
                  }
               }
            }
         }

         if (this.popupState == 2) {
            switch (this.arrowIndex) {
               case 0:
                  if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.slotItemIds.length) {
                     this.bag.drawTooltip(graphics, this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], this.bag.tooltipX, this.bag.tooltipY, 90);
                  }
                  break;
               case 1:
                  if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.fullItemIds.length) {
                     this.bag.drawTooltip(graphics, this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], this.bag.tooltipX, this.bag.tooltipY, 90);
                  }
            }
         }

         // The selected tab is drawn after the grid and slots so it overlaps them. Unselected
         // tabs were drawn before the slots.
         for (int tab = 0; tab < 2; ++tab) {
            if (this.arrowIndex == tab) {
               DrawUtil.drawImage(graphics, this.itemBox1, 12, 55 + tab * 54);
               // popupState 1 puts the check image on the tab itself, 2 shows the grid cursor and
               // tooltip, and 3 opens the item popup.
               if (this.popupState == 1) {
                  DrawUtil.drawImage(graphics, this.chooseArrow, 23 - this.chooseArrow.getWidth() / 2, 65 + 54 * this.arrowIndex + 12 - this.chooseArrow.getHeight() / 2);
               }
            }

            DrawUtil.drawRegion(graphics, this.itemText, 17, 65 + tab * 54, 0 + tab * 13, 0, 13, 25);
         }

         this.drawScrollBar(graphics, 206, 51, 15, 122, this.slotGrid.length, 3, this.pageIndex);
         if (this.popupState == 3) {
            switch (this.arrowIndex) {
               case 0:
                  if (this.slotPopupOpen) {
                     // Each option code picks a 13-pixel row of itemCmd. The unset entry at
                     // index 1 stays 0 and so selects the first row.
                     byte[] options = new byte[4];
                     options[0] = 2;
                     options[2] = 1;
                     options[3] = 4;
                     this.paintItemPopup(graphics, options, 40 + 42 * this.cursorPos[0] + 17, 56 + 41 * (this.cursorPos[1] - this.pageIndex) + this.itemBack.getHeight() - 17, this.popupOption);
                  }
                  break;
               case 1:
                  if (this.fullPopupOpen) {
                     this.paintItemPopup(graphics, new byte[]{3}, 40 + 42 * this.cursorPos[0] + 17, 56 + 41 * (this.cursorPos[1] - this.pageIndex) + this.itemBack.getHeight() - 17, this.popupOption);
                  }
            }
         }

         // moneyIcon holds four frames side by side, each a quarter of its width, and moneyFrame
         // picks the frame.
         DrawUtil.drawRegion(graphics, this.moneyIcon, 220 - this.moneyIcon.getWidth() / 4, 35 - this.moneyIcon.getHeight() / 2, 0 + this.moneyFrame * this.moneyIcon.getWidth() / 4, 0, this.moneyIcon.getWidth() / 4, this.moneyIcon.getHeight());
         // the money icon plays its four frames once after the money changed
         if (this.gameState.goldAnimating) {
            if (this.moneyFrame + 1 < 4) {
               ++this.moneyFrame;
            } else {
               this.moneyFrame = 0;
               this.gameState.goldAnimating = false;
            }
         }

         // digitFont is a strip of ten glyphs, so one glyph is a tenth of its width.
         DrawUtil.drawNumber(graphics, this.digitFont, this.gameState.getGold(), 220 - this.moneyIcon.getWidth() / 4 - 5, 35 - this.digitFont.getHeight() / 2, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 2);
      } else {
         // The detail panel is 176 by 208 pixels and centred on the screen.
         int left = GameScreen.screenWidth / 2 - 88;
         int top = GameScreen.screenHeight / 2 - 104;
         this.drawRoundedPanel(graphics, left, top, 176, 208, true, 16314584);
         this.drawRoundedPanel(graphics, left, top, 176, 50, true, 16314584);
         DrawUtil.drawImage(graphics, this.itemBack, left + 25 - this.itemBack.getWidth() / 2, top + 25 - this.itemBack.getHeight() / 2);
         // This view reads fullItemIds without a bounds check. The cursor must therefore sit on an
         // existing entry whenever bagOpen is true.
         this.bag.drawItem(graphics, this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], left + 25, top + 25, false, false, false);
         DrawUtil.drawImage(graphics, this.armText, left + 50, top + 19);
         DrawUtil.drawImage(graphics, this.armLevel, left + 115, top + 14);
         // systemDigits is read as a strip of 15 equal glyphs.
         DrawUtil.drawNumber(graphics, this.systemDigits, this.gameState.getItemOwned(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]), left + 115 + 33, top + 14 + 5, this.systemDigits.getWidth() / 15, this.systemDigits.getHeight(), 0, false, 1);
         this.drawRoundedPanel(graphics, left, top + 48, 176, 10, true, 16314584);
         DrawUtil.fillRect(graphics, left + 3, top + 51, 168, 3, 4473924);
         // Multiplying before dividing keeps the integer bar accurate: 50 of 200 experience fills
         // 42 of 168 pixels. getItemMaxExp must not return 0 here, or the integer division throws.
         DrawUtil.fillRect(graphics, left + 3, top + 51, 168 * this.gameState.getItemStock(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) / this.gameState.getItemCap(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]), 3, 16711850);
         this.drawRoundedPanel(graphics, left, top + 56, 176, 70, true, 16314584);
         this.bag.drawTooltip(graphics, this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], left + 4, top + 60, 54);
         DrawUtil.drawString(graphics, "五行符：1个", left + 88, top + 150 - GameScreen.fontHeight, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
         DrawUtil.drawString(graphics, "金钱：1000", left + 88, top + 150, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
         this.drawRoundedPanel(graphics, left, top + 208 - 35, 176, 35, true, 16314584);
         this.drawRoundedPanel(graphics, left, top + 208 - 23, 40, 23, true, 16314584);
         this.drawRoundedPanel(graphics, left + 176 - 40, top + 208 - 23, 40, 23, true, 16314584);
         DrawUtil.drawString(graphics, "经验", left + 88, top + 52 - GameScreen.fontHeight / 2, 16776960, 0, Graphics.TOP | Graphics.HCENTER);
         DrawUtil.drawRegion(graphics, this.armUpgradeImage, left + 20 - 13, top + 208 - 11 - 7, 6, 0, 25, 13);
         DrawUtil.drawRegion(graphics, this.armUpgradeImage, left + 176 - 20 - 13, top + 208 - 11 - 7, 6, 13, 25, 13);
         // Below level 10 the value shown is 100 - 9 * (stack + 1). A stack of 0 shows 91 and a
         // stack of 2 shows 73. From level 10 on, the item counts as maxed.
         if (this.gameState.getItemOwned(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) < 10) {
            DrawUtil.drawRegion(graphics, this.armUpgradeImage, left + 88 - 18 - 15, top + 208 - 17 - 7, 0, 26, 37, 13);
            this.drawStatBar(graphics, 100 - 9 * (this.bag.getStack(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) + 1), left + 88 + 18, top + 208 - 17 - 7);
         } else {
            DrawUtil.drawString(graphics, "已满级", left + 88, top + 208 - 17 - GameScreen.fontHeight / 2, 16748544, 0, Graphics.TOP | Graphics.HCENTER);
         }
      }

      this.sparkDots.paint(graphics);
      this.sparkRings.paint(graphics);
      if (this.messageShown) {
         String message = "";
         // A messageCode outside 0 to 5 leaves the text empty, so only a small blank panel is
         // drawn.
         switch (this.messageCode) {
            case 0:
               message = "升级成功，提升人物经验5%";
               break;
            case 1:
               message = "升级失败，提升道具经验300点";
               break;
            case 2:
               message = "五行符不足！";
               break;
            case 3:
               message = "金钱不足";
               break;
            case 4:
               message = "已满级";
               break;
            case 5:
               message = "该物品无法设置自动";
         }

         this.drawRoundedPanel(graphics, GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(message) / 2 - 10, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - 10, GameScreen.font.stringWidth(message) + 20, GameScreen.fontHeight + 20, true, 16314584);
         DrawUtil.drawString(graphics, message, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2, 0, Graphics.TOP | Graphics.HCENTER);
      }

   }

   private void paintItemPopup(Graphics graphics, byte[] options, int x, int y, int selection) {
      // The panel grows 15 pixels per option plus 20 pixels of margin. The check mark moves down
      // 15 pixels per selection step, and selection is not checked against options.length.
      this.drawRoundedPanel(graphics, x, y, 47, options.length * 15 + 20, true, 16314584);
      DrawUtil.drawImage(graphics, this.chooseArrow, x + 23 - this.chooseArrow.getWidth() / 2, y + 10 + 6 - this.chooseArrow.getHeight() / 2 + selection * 15);

      for (int index = 0; index < options.length; ++index) {
         DrawUtil.drawRegion(graphics, this.itemCmd, x + 23 - this.itemCmd.getWidth() / 2, y + 10 + index * 15, 0, 0 + options[index] * 13, 25, 13);
      }

   }


    private void drawSlotMenu(Graphics g) {
        // A 125-wide panel starting 62 px left of screenWidth/2 is centred on that point.
        int panelX = GameScreen.screenWidth / 2 - 62;
        int panelW = 125;
        int panelH = 21;
        this.drawFilledPanel(g, panelX, 29, panelW, panelH, 255, 0xfaca79);
        if (this.wornTitle >= 0) {
            DrawUtil.drawRegion(g, this.nameText, GameScreen.screenWidth / 2 - 24, 32, this.wornTitle * 49, 0, 49, 14);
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
            if (this.titleSet.isUnlocked(i)) {
                DrawUtil.drawRegion(g, this.nameText, iconX, iconY, i * 49, 0, 49, 14);
            } else {
                DrawUtil.drawRegion(g, this.nameText, iconX, iconY, i * 49, 14, 49, 14);
            }
        }
        int dlgX = 22;
        int dlgY = 165;
        int dlgW = 199;
        int dlgH = 129;
        this.drawFilledPanel(g, dlgX, dlgY, dlgW, dlgH, 127, 0x32241b);
        this.titleSet.descriptionPanels[this.selectedSlot].paint(g);
        // The guide frame advances once per draw of this menu, so its pace follows the repaint rate.
        this.guide.nextFrame();
    }

    private static void drawFrameTop(Graphics g, int cx, int y, int thickness) {
        int fullW = 102;
        int fillW = fullW - 2;
        int startX = 124;
        int bodyColor = 0x782810;
        DrawUtil.fillRect(g, startX, y, fullW, 3, bodyColor);
        int highlightColor = 0xf8f8a8;
        // The highlight row is one pixel wider than the bar on each side. Its three end pixels on
        // each side are then repainted body, dark, light so both ends shade the same way:
        // startX-1..startX+1 on the left and startX+100..startX+102 on the right.
        DrawUtil.fillRect(g, startX - 1, y + 1, fullW + 2, 1, highlightColor);
        DrawUtil.fillRect(g, startX - 1, y + 1, 1, 1, bodyColor);
        DrawUtil.fillRect(g, startX, y + 1, 1, 1, 0xa85040);
        DrawUtil.fillRect(g, startX + 1, y + 1, 1, 1, 0xf8b848);
        int rightColor = 0xf8b848;
        DrawUtil.fillRect(g, startX + fillW, y + 1, 1, 1, rightColor);
        DrawUtil.fillRect(g, startX + fillW + 1, y + 1, 1, 1, 0xa85040);
        DrawUtil.fillRect(g, startX + fillW + 2, y + 1, 1, 1, bodyColor);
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
     * KEY_NUM2, KEY_NUM8 and KEY_NUM5 are paired here with the device's negative up, down and
     * select codes. systemRow wraps through 7 entries, 0..6.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                if (this.systemRow - 1 < 0) {
                    this.systemRow = 6;
                } else {
                    this.systemRow--;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (this.systemRow + 1 > 6) {
                    this.systemRow = 0;
                } else {
                    this.systemRow++;
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (this.systemRow) {
                    case 0:
                        this.releaseByState(ST_SYSTEM);
                        this.gameState.changeScreen(this.menuMode);
                        break;
                    case 1:
                        // On stages 126 and 127, entry 1 just closes the menu like entry 0 instead
                        // of showing the notice.
                        if (GameState.stageId == 127 || GameState.stageId == 126) {
                            this.releaseByState(ST_SYSTEM);
                            this.gameState.changeScreen(this.menuMode);
                        } else {
                            this.showNotice((byte) 1, true, true);
                        }
                        break;
                    case 2:
                        this.releaseByState(ST_SYSTEM);
                        this.treasureShop.open((byte) 127);
                        break;
                    case 3:
                        this.loadScene((byte) 7);
                        break;
                    case 4:
                        this.loadScene(ST_HELP);
                        break;
                    case 5:
                        this.showNotice((byte) 2, true, true);
                        break;
                    case 6:
                        this.showNotice((byte) 3, true, true);
                }
                break;
            case -7:
                this.releaseByState(ST_SYSTEM);
                this.gameState.changeScreen(this.menuMode);
        }

    }

    /**
     * optionIndex stops at both ends instead of wrapping. Selecting requires menuOptions to be
     * non-empty.
     */
    private void handleItemKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                if (this.optionIndex - 1 >= 0) {
                    this.optionIndex--;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (this.optionIndex + 1 < this.menuOptions.length) {
                    this.optionIndex++;
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Dispatch uses the value stored at the selected position, not the position
                // itself. Values 4-10 map to effects 5, 0, 1, 2, 3, 4, 6, which is not a straight
                // offset.
                switch (this.menuOptions[this.optionIndex]) {
                    case 1:
                        this.loadScene(ST_BUYPROPER);
                        break;
                    case 2:
                        this.gameState.changeScreen((byte) 31);
                        this.quest.triggerNpc(this.gameState.findNearbyMenuIcon());
                        break;
                    case 3:
                        this.gameState.changeScreen((byte) 31);
                        break;
                    case 4:
                        this.openInfoDialog((byte) 5);
                        break;
                    case 5:
                        this.openInfoDialog((byte) 0);
                        break;
                    case 6:
                        this.openInfoDialog((byte) 1);
                        break;
                    case 7:
                        this.openInfoDialog((byte) 2);
                        break;
                    case 8:
                        this.openInfoDialog((byte) 3);
                        break;
                    case 9:
                        this.openInfoDialog((byte) 4);
                        break;
                    case 10:
                        this.openInfoDialog((byte) 6);
                }
                break;
            case -7:
                this.gameState.changeScreen((byte) 31);
        }

    }

    /**
     * Returns true only when the slot's count is above zero and the use is accepted, and always
     * on the prologue stage 126, which lends the hero the skills its key hints teach. The count is
     * not decremented here. Slots 0, 3, 5 and 6 each own a charge field and can start only while
     * that charge is 0. Starting one cuts every other running charge down to 2. A slot that is
     * still charging sets errorTimer to 10, but a slot with no count does not.
     */
    public final boolean useSlot(byte slotIndex) {
        if (GameState.stageId == 126) {
            return true;
        }
        switch (slotIndex) {
            case 0:
                if (this.skillLevels[0][0][0] <= 0) {
                    break;
                }
                // The charge value comes from getRestCostA and is not checked here. If it were 0,
                // the slot could be used again at once.
                if (this.recallCharge == 0) {
                    this.recallCharge = this.gameState.getRestCostA();
                    if (this.comboCharge > 0) {
                        this.comboCharge = 2;
                    }
                    if (this.actionHigh > 0) {
                        this.actionHigh = 2;
                    }
                    if (this.actionLow > 0) {
                        this.actionLow = 2;
                    }
                    return true;
                }
                errorTimer = 10;

                break;
            case 6:
                if (this.skillLevels[2][0][0] > 0) {
                    if (this.comboCharge == 0) {
                        this.comboCharge = this.gameState.getRestCostB();
                        if (this.recallCharge > 0) {
                            this.recallCharge = 2;
                        }
                        if (this.actionHigh > 0) {
                            this.actionHigh = 2;
                        }
                        if (this.actionLow > 0) {
                            this.actionLow = 2;
                        }
                        return true;
                    }
                    errorTimer = 10;

                }
                break;
            case 3:
                if (this.skillLevels[1][0][0] > 0) {
                    if (this.actionHigh == 0) {
                        this.actionHigh = this.gameState.getRestCostC();
                        if (this.recallCharge > 0) {
                            this.recallCharge = 2;
                        }
                        if (this.comboCharge > 0) {
                            this.comboCharge = 2;
                        }
                        if (this.actionLow > 0) {
                            this.actionLow = 2;
                        }
                        return true;
                    }
                    errorTimer = 10;

                }
                break;
            case 5:
                if (this.skillLevels[1][2][0] > 0) {
                    if (this.actionLow == 0) {
                        this.actionLow = this.gameState.getRestCostD();
                        if (this.recallCharge > 0) {
                            this.recallCharge = 2;
                        }
                        if (this.comboCharge > 0) {
                            this.comboCharge = 2;
                        }
                        if (this.actionHigh > 0) {
                            this.actionHigh = 2;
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
                if (this.skillLevels[0][2][0] > 0) {
                    return true;
                }
                break;
            case 8:
                if (this.skillLevels[2][2][0] > 0) {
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
                return this.skillLevels[0][0][0];
            case 1:
                return this.skillLevels[0][1][0];
            case 2:
                return this.skillLevels[0][2][0];
            case 3:
                return this.skillLevels[1][0][0];
            case 4:
                return this.skillLevels[1][1][0];
            case 5:
                return this.skillLevels[1][2][0];
            case 6:
                return this.skillLevels[2][0][0];
            case 7:
                return this.skillLevels[2][1][0];
            case 8:
                return this.skillLevels[2][2][0];
            case 9:
                return this.skillLevels[0][3][0];
            case 10:
                return this.skillLevels[0][4][0];
            case 11:
                return this.skillLevels[0][5][0];
            case 12:
                return this.skillLevels[1][3][0];
            case 13:
                return this.skillLevels[1][4][0];
            case 14:
                return this.skillLevels[2][3][0];
            case 15:
                return this.skillLevels[2][4][0];
            case 16:
                return this.skillLevels[2][5][0];
            default:
                return 0;
        }
    }

    /**
     * Acts only at noticeGrowStep 1. While neither flag is pending, any key sends 31. While one is
     * pending, only the keys -7 and -6 do anything.
     */
    private void handleGameKey(int keyCode) {
        if (this.noticeGrowStep == 1) {
            if (this.noticeConfirmable || this.noticeCancellable) {
                switch (keyCode) {
                    case -7:
                        // Every branch of this inner switch returns, default included, so case -7
                        // never falls through into -6.
                        switch (this.noticeType) {
                            case 0:
                                if (!this.treasureShop.isUnlocked((byte) 2)) {
                                    this.gameState.loseExpPercent();
                                }

                                // HP and attack are restored to a third of (stored max + computed
                                // max), truncated. For example, 90 + 30 gives 40.
                                this.gameState.setHp((this.gameState.getMaxHp() + this.gameState.computeHpBonus()) / 3);
                                this.gameState.setMp((this.gameState.getMaxMp() + this.gameState.computeMpBonus()) / 3);
                                // The game is saved to slot 127 before states 33, 31 and 20 are
                                // released and scene 30 loads.
                                this.gameState.saveMapState((byte) 127, true);
                                this.releaseByState(ST_SYSTEM);
                                this.releaseByState((byte) 31);
                                this.releaseByState(ST_WORLDMAP);
                                this.loadScene(ST_LOAD);
                                return;
                            case 1:
                            case 2:
                            case 3:
                                this.releaseByState(ST_SYSTEM);
                                this.releaseByState(ST_WORLDMAP);
                                this.gameState.saveMap();
                                this.gameState.changeScreen(GameState.mode);
                                return;
                            case 4:
                            case 5:
                            case 6:
                                this.gameState.saveMap();
                                this.gameState.changeScreen(GameState.mode);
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
                        switch (this.noticeType) {
                            case 0:
                                if (!this.treasureShop.isUnlocked((byte) 2)) {
                                    this.gameState.loseExpPercent();
                                }

                                this.gameState.setHp((this.gameState.getMaxHp() + this.gameState.computeHpBonus()) / 3);
                                this.gameState.setMp((this.gameState.getMaxMp() + this.gameState.computeMpBonus()) / 3);
                                this.gameState.saveMapState((byte) 127, true);
                                this.releaseByState(ST_SYSTEM);
                                this.releaseByState((byte) 31);
                                this.releaseByState(ST_WORLDMAP);
                                this.loadScene(ST_LOAD);
                                return;
                            // Unlike the -7 key, -6 gives phases 1, 2 and 3 distinct outcomes:
                            // save and go to scene 30, save the map and go to scene 4, or quit.
                            case 1:
                                this.gameState.saveMapState((byte) 127, true);
                                this.releaseByState(ST_SYSTEM);
                                this.releaseByState((byte) 31);
                                this.releaseByState(ST_WORLDMAP);
                                this.loadScene(ST_LOAD);
                                return;
                            case 2:
                                this.gameState.saveMap();
                                this.releaseByState(ST_SYSTEM);
                                this.releaseByState((byte) 31);
                                this.releaseByState(ST_WORLDMAP);
                                this.loadScene(ST_COVER);
                                return;
                            case 3:
                                _Project.instance.quit();
                                return;
                            case 4:
                            case 5:
                            case 6:
                                this.gameState.saveMap();
                                this.gameState.changeScreen(GameState.mode);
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
                this.gameState.changeScreen((byte) 31);
            }

        }
    }

    private void handleDirectionKey(int direction) {
        switch (direction) {
            case -7:
            case -6:
                this.gameState.changeScreen((byte) 31);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // Scrolling happens only when tryConsumeKey accepts one of the two key ids. The
                // second id is tried only if the first fails.
                if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
                    this.infoDialogPanel.scrollDown();
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (GameScreen.tryConsumeKey(0, 2) || GameScreen.tryConsumeKey(9, 2)) {
                    this.infoDialogPanel.scrollUp();
                }
        }

    }

    /**
     * Soft key -6 stores GameState.currentScreen in menuMode before opening scene 33. handleMenuKey
     * later passes menuMode back to gameState.changeScreen when the menu closes.
     */
    private void handleSystemKey(int keyCode) {
        switch (keyCode) {
            case -6:
                this.menuMode = GameState.currentScreen;
                this.loadScene(ST_SYSTEM);
                break;
            case -5:
            case Canvas.KEY_NUM5:
                this.storyDialog.handleKey(keyCode);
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
        this.skillTexts[this.cursorCol][this.cursorRow].reset();
    }


    /**
     * Key handler for the skill tree. It has three modes, checked in order: a pending error
     * message, an open detail panel, and plain cursor movement over the cells.
     */
    private void handleSkillTreeKey(int k) {
        // While an error message is pending, any key falls through to the end of the method and
        // dismisses it.
        if (!this.errorShown) {
            if (!this.detailOpen) {
                switch (k) {
                    case -7:
                        this.cursorRow = 0;
                        this.cursorCol = 0;
                        this.popupState = 0;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        {
                            // Builds the detail text for the cell under the cursor.
                            // counts[c][r][0] is the learned level and skillData[c][r][3] is the
                            // maximum level.
                            String text = "";
                            // Unlearned cells show requirements and level-1 stats. Partly learned
                            // cells show requirements, current stats and next-level stats. Maxed
                            // cells show current stats only.
                            if (this.skillLevels[this.cursorCol][this.cursorRow][0] == 0) {
                                text = "<需求> ";
                                text = text + ("\n人物等级" + this.getNextSkillValue() + "级 ");
                                text = text + "\n1点技能点 ";
                                text = text + ("\n" + this.getSkillCost() + "金币 ");
                                // skillData[c][r][1] is the row of a prerequisite skill in the
                                // same column; -1 means there is none.
                                if (this.skillData[this.cursorCol][this.cursorRow][1] >= 0) {
                                    text = text + "\n需要前置技能 ";
                                }

                                text = text + "\n";
                                String heading = "<下级属性(1级)> ";
                                String[] lines = this.buildSkillDescription(1);
                                text = text + " " + heading + " ";
                                for (k = 0; k < lines.length; ++k) {
                                    text = text + ("\n" + lines[k] + " ");
                                }
                            } else if (this.skillLevels[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3]) {
                                text = "<需求> ";
                                text = text + ("\n人物等级" + this.getNextSkillValue() + "级 ");
                                text = text + "\n1点技能点 ";
                                text = text + ("\n" + this.getSkillCost() + "金币 ");
                                if (this.skillData[this.cursorCol][this.cursorRow][1] >= 0) {
                                    text = text + "\n需要前置技能 ";
                                }

                                text = text + "\n";
                                String heading = ("<当前属性（" + this.skillLevels[this.cursorCol][this.cursorRow][0] + "）>") + " ";
                                String[] lines = this.buildSkillDescription(0);
                                String nextHeading = ("\n<下级属性（" + (this.skillLevels[this.cursorCol][this.cursorRow][0] + 1) + "）>") + " ";
                                String[] nextLines = this.buildSkillDescription(1);

                                text = text + heading;
                                for (k = 0; k < lines.length; ++k) {
                                    text = text + ("\n" + lines[k] + " ");
                                }

                                text = text + nextHeading;

                                for (int i = 0; i < nextLines.length; ++i) {
                                    text = text + ("\n" + nextLines[i] + " ");
                                }
                            } else if (this.skillLevels[this.cursorCol][this.cursorRow][0] == this.skillData[this.cursorCol][this.cursorRow][3]) {
                                String heading = "<当前属性（满级）：> ";
                                String[] lines = this.buildSkillDescription(0);
                                text = text + heading;
                                for (k = 0; k < lines.length; ++k) {
                                    text = text + ("\n" + lines[k] + " ");
                                }
                            }

                            // If the learned level is above the maximum, none of the branches
                            // match and the panel opens with empty text.
                            this.detailPanel = new TextPanel((byte) 7, text, 38, 94, 145, 138, false);
                            this.detailOpen = true;
                        }
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Each move resets the cell being left before the cursor changes.
                        this.skillTexts[this.cursorCol][this.cursorRow].reset();
                        // Rows 0 to 4 wrap through columns 0, 1, 2. On row 5 the cursor only
                        // alternates between columns 0 and 2, because the middle column has no row
                        // 5.
                        if (this.cursorRow != 5) {
                            if (this.cursorCol + 1 > 2) {
                                this.cursorCol = 0;
                            } else {
                                ++this.cursorCol;
                            }

                            return;
                        } else if (this.cursorCol + 1 < 2) {
                            this.cursorCol = 2;
                            return;
                        } else {
                            this.cursorCol = 0;
                            return;
                        }
                    case -3:
                    case Canvas.KEY_NUM4:
                        this.skillTexts[this.cursorCol][this.cursorRow].reset();
                        // The mirror of the right-key rule: on row 5, columns 1 and 0 go to 2, and
                        // column 2 goes to 0.
                        if (this.cursorRow == 5) {
                            if (this.cursorCol - 1 > 0) {
                                this.cursorCol = 0;
                            } else {
                                this.cursorCol = 2;
                            }
                        } else if (this.cursorCol - 1 >= 0) {
                            this.cursorCol--;
                        } else {
                            this.cursorCol = 2;
                        }

                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        this.skillTexts[this.cursorCol][this.cursorRow].reset();
                        // Down wraps to row 0 after the last row of the current column, as given
                        // by nodeOffsets[col].length.
                        if (this.cursorRow + 1 <= this.nodeOffsets[this.cursorCol].length - 1) {
                            ++this.cursorRow;
                            return;
                        }

                        this.cursorRow = 0;
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.skillTexts[this.cursorCol][this.cursorRow].reset();
                        if (this.cursorRow - 1 >= 0) {
                            --this.cursorRow;
                            return;
                        }
                        // The middle column has one row less than the outer ones
                        if (this.cursorCol != 1) {
                            this.cursorRow = 5;
                        } else {
                            this.cursorRow = 4;
                        }
                        return;
                }
                return;
            } else {
                switch (k) {
                    case -7:
                        this.detailOpen = false;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Checks run in a fixed order, and the first failure sets errorCode. No
                        // turns left gives 4 if maxed, else 1. Player level too low gives 0. Too
                        // little gold gives 2. Already maxed gives 4. Prerequisite not learned
                        // gives 3.
                        if (this.gameState.getSkillPoints() <= 0) {
                            if (this.skillLevels[this.cursorCol][this.cursorRow][0] >= this.skillData[this.cursorCol][this.cursorRow][3]) {
                                this.errorCode = 4;
                                this.errorShown = true;
                                return;
                            }

                            this.errorCode = 1;
                            this.errorShown = true;
                            return;
                        } else if (this.gameState.getLevel() >= this.getNextSkillValue()) {
                            if (this.gameState.getGold() >= this.getSkillCost()) {
                                if (this.skillLevels[this.cursorCol][this.cursorRow][0] >= this.skillData[this.cursorCol][this.cursorRow][3]) {
                                    this.errorCode = 4;
                                    this.errorShown = true;
                                    return;
                                }

                                // Without a prerequisite the level-up is immediate. With one, the
                                // prerequisite cell only needs a level above 0.
                                if (this.skillData[this.cursorCol][this.cursorRow][1] == -1) {
                                    if (this.skillLevels[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3]) {
                                        this.levelUpSkill();
                                    }
                                    return;
                                } else {
                                    // The prerequisite skill must have been learned first
                                    if (this.skillLevels[this.cursorCol][this.skillData[this.cursorCol][this.cursorRow][1]][0] > 0) {
                                        this.levelUpSkill();
                                        return;
                                    }

                                    this.errorCode = 3;
                                    this.errorShown = true;
                                    return;
                                }
                            }

                            this.errorCode = 2;
                            this.errorShown = true;
                            return;
                        } else {
                            this.errorCode = 0;
                            this.errorShown = true;
                            return;
                        }
                    case -2:
                    case Canvas.KEY_NUM8:
                        this.detailPanel.scrollDown();
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.detailPanel.scrollUp();
                        return;
                }
                return;
            }
        }

        // Only the gold-shortage message (2) opens treasureShop when dismissed; every other code just
        // closes.
        this.errorShown = false;
        switch (this.errorCode) {
            case 2: {
                this.treasureShop.open((byte) 1);
                break;
            }
        }
    }

    /**
     * Gold is charged before counts is raised, so getSkillCost is evaluated at the level being
     * bought, not the new one.
     */
    private void levelUpSkill() {
        this.quest.onTrigger(cursorCol, cursorRow);
        gameState.spendSkillPoint();
        gameState.spendGold(getSkillCost());
        ++this.skillLevels[cursorCol][cursorRow][0];
        detailOpen = false;

        // Rows 4 and 5 sit 10 px lower on screen, so their particles are shifted to match.
        int rowShift = 0;
        if (cursorRow > 3) rowShift = 10;

        // Spawns 42 particles on sparkRings and 21 on sparkDots (even i only). They are centred
        // on the cell at x = 129 + 39*col and y = 60 + 26*row, spread by -8 to +7. For example,
        // col 1 gives x from 160 to 175.
        for (int i = 0; i < 42; i++) {
            if (i % 2 == 0) {
                this.sparkDots.spawn(117 + 39 * cursorCol + 12 - 16 + Random.nextInt(16) + 8,
                        48 + 26 * cursorRow + 12 - 16 + rowShift + Random.nextInt(16) + 8, 0);
            }
            this.sparkRings.spawn(117 + 39 * cursorCol + 12 - 16 + Random.nextInt(16) + 8,
                    48 + 26 * cursorRow + 12 - 16 + rowShift + Random.nextInt(16) + 8, 0);
        }
    }

    /**
     * Key handler for the bag. A shown message takes priority, then the open item panel, then the
     * popupState menus.
     */
    private void handleBagKey(int keyCode) {
        // Any key dismisses the message. Codes 2 (no item 16) and 3 (less than 1000 gold) also
        // open treasureShop.
        if (this.messageShown) {
            this.messageShown = false;
            switch (this.messageCode) {
                case 2:
                case 3: {
                    this.treasureShop.open((byte) 1);
                    break;
                }
            }
            return;
        }
        if (this.bagOpen) {
            switch (keyCode) {
                case -7: {
                    this.bag.resetScroll();
                    this.bagOpen = false;
                    return;
                }
                case -6: {
                    // (cursorPos[1] << 2) + cursorPos[0] is row*4 + column in a four-wide grid;
                    // row 2, column 1 gives index 9.
                    if (this.gameState.getItemOwned(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) < 10) {
                        // The attempt needs fewer than 10 owned, at least one item 16 in the bag
                        // and 1000 gold. Both costs are paid before the roll, whatever the
                        // outcome.
                        if (this.bag.itemCounts[16] > 0) {
                            if (this.gameState.getGold() >= 1000) {
                                this.gameState.spendGold(1000);
                                this.gameState.removeItem(0, (byte) 16, 1);
                                // Success needs a roll below 100 - (stack+1)*9. Stack 0 gives 91,
                                // stack 5 gives 46 and stack 10 gives 1; from stack 11 the
                                // threshold is zero or below.
                                if (Random.nextInt(100) < 100 - (bag.getStack(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) + 1) * 9) {
                                    this.bag.addStack(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]);
                                    this.gameState.addExperience(this.gameState.getLevel() * 5);
                                    this.messageShown = true;
                                    this.messageCode = 0;
                                } else {
                                    // On failure the item count is changed by half the item cap
                                    // minus one; a cap of 20 gives 9.
                                    this.gameState.addItemCount(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], this.gameState.getItemCap(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) / 2 - 1);
                                    this.messageShown = true;
                                    this.messageCode = 1;
                                }
                            } else {
                                this.messageShown = true;
                                this.messageCode = 3;
                            }
                        } else {
                            this.messageShown = true;
                            this.messageCode = 2;
                        }
                    } else {
                        this.messageShown = true;
                        this.messageCode = 4;
                    }
                    // Runs after every outcome, including the message cases. Reaching exactly 10
                    // owned sets the item's duration to 0.
                    if (this.gameState.getItemOwned(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) == 10) {
                        this.bag.setDuration(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], 0);
                        return;
                    }
                    break;
                }
                case Canvas.KEY_NUM0: {
                    this.bag.scroll(keyCode);
                    break;
                }
            }
            return;
        }
        // popupState steps: 1 picks one of two lists (arrowIndex), 2 moves over the item grid, and
        // 3 shows the action menu. Back lowers it by one level.
        switch (keyCode) {
            case -7: {
                if (this.popupState > 0) {
                    --this.popupState;
                    break;
                }
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                switch (this.popupState) {
                    case 1: {
                        if (this.popupState == 1) {
                            ++this.popupState;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        switch (this.arrowIndex) {
                            case 0: {
                                // The index is checked against the array length before reading it.
                                // List 0 refuses empty slots (-1) and item 16.
                                if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.slotItemIds.length && this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != -1 && this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != 16) {
                                    this.slotPopupOpen = true;
                                    this.popupState = 3;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.fullItemIds.length && this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != -1) {
                                    this.fullPopupOpen = true;
                                    this.popupState = 3;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (this.arrowIndex) {
                            case 0: {
                                // popupOption picks the action: 0 uses the item, 1 puts it in A,
                                // 2 puts it in B, 3 toggles it as selectedId.
                                switch (this.popupOption) {
                                    case 0: {
                                        this.bag.useItem(this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]);
                                        this.popupOption = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                    case 1: {
                                        // equippedIdA, equippedIdB and selectedId never keep the
                                        // same id; assigning one clears any other that holds it to
                                        // -1.
                                        this.equippedIdA = this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]];
                                        if (this.equippedIdB == this.equippedIdA) {
                                            this.equippedIdB = -1;
                                        }
                                        if (this.selectedId == this.equippedIdA) {
                                            this.selectedId = -1;
                                        }
                                        this.popupOption = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                    case 2: {
                                        this.equippedIdB = this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]];
                                        if (this.equippedIdA == this.equippedIdB) {
                                            this.equippedIdA = -1;
                                        }
                                        if (this.selectedId == this.equippedIdB) {
                                            this.selectedId = -1;
                                        }
                                        this.popupOption = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                    case 3: {
                                        // Only ids 0 to 5 can become selectedId; any other id
                                        // shows message 5.
                                        switch (this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5: {
                                                // Selecting the same item again clears it
                                                if (this.selectedId != this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) {
                                                    this.selectedId = this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]];
                                                    if (this.equippedIdA == this.selectedId) {
                                                        this.equippedIdA = -1;
                                                    }
                                                    if (this.equippedIdB == this.selectedId) {
                                                        this.equippedIdB = -1;
                                                    }
                                                    break;
                                                }
                                                this.selectedId = -1;
                                                break;
                                            }
                                            default: {
                                                this.messageShown = true;
                                                this.messageCode = 5;
                                                break;
                                            }
                                        }
                                        this.popupOption = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                }

                                break;
                            }
                            case 1: {
                                switch (this.popupOption) {
                                    case 0: {
                                        // Opens the description panel with its scroll reset, so it
                                        // starts at the top.
                                        if (this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != -1) {
                                            this.bag.wrapDescription(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]);
                                            this.bag.resetScroll();
                                            this.bagOpen = true;
                                        }
                                        this.popupOption = 0;
                                        this.popupState = 2;

                                        break;
                                    }
                                    case 1: {
                                        this.equippedIdC = -1;
                                        this.popupOption = 0;
                                        this.popupState = 2;

                                        break;
                                    }
                                }

                                break;
                            }
                        }
                        break;
                    }
                }

                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                if (this.popupState == 2) {
                    // cursorPos[0] is clamped to columns 0 to 3. Each grid move resets the
                    // description scroll for the newly selected item.
                    if (this.cursorPos[0] + 1 <= 3) {
                        ++this.cursorPos[0];
                    }
                    this.bag.resetScroll();
                    break;
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (this.popupState == 2) {
                    if (this.cursorPos[0] - 1 >= 0) {
                        --this.cursorPos[0];
                    }
                    this.bag.resetScroll();
                    break;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                switch (this.popupState) {
                    case 1: {
                        // Switching lists sends the cursor and the visible window back to the
                        // origin, since the other list has different contents.
                        if (this.arrowIndex + 1 <= 1) {
                            ++this.arrowIndex;
                            this.columnIndex = 0;
                            this.pageIndex = 0;
                            this.cursorPos[0] = 0;
                            this.cursorPos[1] = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Move inside the three visible rows, then scroll the page
                        if (this.columnIndex + 1 < 3) {
                            ++this.columnIndex;
                            if (this.cursorPos[1] + 1 < this.slotGrid.length) {
                                ++this.cursorPos[1];
                            }
                        } else {
                            // pageIndex tops out at slotGrid.length - 3; with 5 rows it ranges 0
                            // to 2, and with fewer than 3 rows it never scrolls.
                            if (this.pageIndex + 1 <= this.slotGrid.length - 3) {
                                ++this.pageIndex;
                            }
                            if (this.cursorPos[1] + 1 < this.slotGrid.length) {
                                ++this.cursorPos[1];
                            }
                        }
                        this.bag.resetScroll();
                        break;
                    }
                    case 3: {
                        switch (this.arrowIndex) {
                            case 0: {
                                // The action menu has four entries in list 0; list 1 offers no
                                // up/down movement here.
                                if (this.popupOption + 1 <= 3) {
                                    ++this.popupOption;
                                    break;
                                }
                                break;
                            }
                        }

                        break;
                    }
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                switch (this.popupState) {
                    case 1: {
                        if (this.arrowIndex - 1 >= 0) {
                            --this.arrowIndex;
                            this.columnIndex = 0;
                            this.pageIndex = 0;
                            this.cursorPos[0] = 0;
                            this.cursorPos[1] = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.columnIndex - 1 >= 0) {
                            --this.columnIndex;
                            if (this.cursorPos[1] > 0) {
                                --this.cursorPos[1];
                            }
                        } else {
                            if (this.pageIndex - 1 >= 0) {
                                --this.pageIndex;
                            }
                            if (this.cursorPos[1] > 0) {
                                --this.cursorPos[1];
                            }
                        }
                        this.bag.resetScroll();
                        break;
                    }
                    case 3: {
                        switch (this.arrowIndex) {
                            case 0: {
                                if (this.popupOption - 1 >= 0) {
                                    --this.popupOption;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }

                break;
            }
            case Canvas.KEY_NUM0: {
                if (this.popupState == 2) {
                    this.bag.scroll(keyCode);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Quest popup keys. The select keys are swallowed, and up/down scroll the dialog only at
     * popupState 1.
     */
    private void handleQuestKey(int keyCode) {
        switch (keyCode) {
            case -7: {
                if (this.popupState > 0) {
                    --this.popupState;
                }
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                return;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                switch (this.popupState) {
                    case 1: {
                        this.quest.scrollDown();
                        break;
                    }
                }
                return;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                switch (this.popupState) {
                    case 1: {
                        this.quest.scrollUp();
                        break;
                    }
                }
                return;
            }
        }
    }

    // Draws a vertical scroll bar; the thumb is shown only when the content (total) exceeds the visible part
    public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int total, int visible, int position) {
        // The track spans columns x to x+14 and runs from y+7 to y+height-7, leaving 7 px at each
        // end for the cap images.
        DrawUtil.drawLine(g, x, y + 7, x, y + height - 7, 7874576);
        DrawUtil.drawLine(g, x + 1, y + 7, x + 1, y + height - 7, 16316584);
        DrawUtil.drawLine(g, x + 2, y + 7, x + 2, y + height - 7, 11030592);

        DrawUtil.fillRect(g, x + 3, y + 7, 8, height - 14, 12300434);

        DrawUtil.drawLine(g, x + 11, y + 7, x + 11, y + height - 7, 11030592);
        DrawUtil.drawLine(g, x + 12, y + 7, x + 12, y + height - 7, 16300104);
        DrawUtil.drawLine(g, x + 13, y + 7, x + 13, y + height - 7, 5244928);

        DrawUtil.drawLine(g, x + 15 - 1, y + 7, x + 15 - 1, y + height - 7, 9461848);

        // Caps are 15x8 regions of scrollBarIcon1, the top one from source y 0 and the bottom one from
        // source y 8.
        DrawUtil.drawRegion(g, scrollBarIcon1, x, y, 0, 0, 15, 8);
        DrawUtil.drawRegion(g, scrollBarIcon1, x, y + height - 8, 0, 8, 15, 8);

        if (total > visible) {
            // The usable length is height-13. The thumb is visible/total of it (at least 4 px) and
            // sits at position/total of it. For height 100, total 300, visible 100 and position 150:
            // length 87, thumb 29, offset 43. Dividing by total only happens when total > visible.
            int trackLength = height - 2 * 6 - 1;
            int thumbLength;
            if ((thumbLength = visible * trackLength / total) < 4) {
                thumbLength = 4;
            }
            int thumbOffset = position * trackLength / total;
            if (y + thumbOffset + thumbLength > y + height) {
                y = y + height - thumbLength - thumbLength - 6 - 7;
            }

            DrawUtil.drawLine(g, x + 3, y + 7 + thumbOffset + 1, x + 3, y + 7 + thumbOffset + thumbLength - 1, 3168448);
            DrawUtil.fillRect(g, x + 3 + 1, y + 7 + thumbOffset + 1, 5, thumbLength - 2, 6850784);
            DrawUtil.drawLine(g, x + 3 + 6, y + 7 + thumbOffset + 1, x + 3 + 6, y + 7 + thumbOffset + thumbLength - 1, 3168448);
            DrawUtil.drawLine(g, x + 3 + 7, y + 7 + thumbOffset + 1, x + 3 + 7, y + 7 + thumbOffset + thumbLength - 1, 2637968);

            DrawUtil.drawRegion(g, scrollBarIcon2, x + 3, y + 7 + thumbOffset, 0, 0, 8, 2);
            DrawUtil.drawRegion(g, scrollBarIcon2, x + 3, y + 7 + thumbOffset + thumbLength - 2, 0, 2, 8, 2);
        }
    }

    /**
     * Reads the entry named entry + ".png" from the pack named pack + ".bmi" and decodes the bytes
     * as an image.
     */
    public static Image loadImage(String pack, String entry) {
        byte[] data;
        return Image.createImage((data = loader.loadEntry(pack + ".bmi", entry + ".png")), 0, data.length);
    }

    /**
     * Draws the image with alphaDelta added to the alpha of every pixel that is not fully
     * transparent. This allocates two width*height int arrays on each call.
     */
    private static void drawImageAlpha(Graphics gameGraphics, Image image, int x, int y, int alphaDelta) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgbData = new int[width * height];
        int i;
        int[] finalPixels = new int[rgbData.length];

        // If getRGB throws, rgbData stays all zero, so every pixel keeps alpha 0 and nothing
        // visible is drawn.
        try {
            image.getRGB(rgbData, 0, width, 0, 0, width, height);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        for (i = 0; i < finalPixels.length; i++)
        {
            // The arithmetic shift gives 0 only when the top byte is 0. Adding alphaDelta<<24 adds
            // alphaDelta to the alpha byte modulo 256, with the carry dropped, so an opaque pixel
            // with alphaDelta = 128 ends at alpha 127.
            if (rgbData[i] >> 24 == 0) {
              finalPixels[i] = rgbData[i];
            }
            else {
              finalPixels[i] = (rgbData[i] + (alphaDelta << 24));
            }
        }
        gameGraphics.drawRGB(finalPixels, 0, width, x, y, width, height, true);
    }

    /**
     * Same alpha step as drawImageAlpha, but clipped to a clipWidth x clipHeight box at (x, 8).
     * The image is drawn at x - screenX, so screenX scrolls it inside the box.
     */
    private static void drawClippedImage(Graphics g, Image image, int alphaDelta, int x, int DrawY, int screenX, int clipX, int clipWidth, int clipHeight) {
        int UIOffset = 8;
        g.setClip(x, UIOffset, clipWidth, clipHeight);

        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgbData = new int[width * height];
        int[] finalPixels = new int[rgbData.length];

        try {
            image.getRGB(rgbData, 0, width, 0, 0, width, height);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < finalPixels.length; i++)
        {
            if (rgbData[i] >> 24 == 0) {
                finalPixels[i] = rgbData[i];
            }
            else {
                finalPixels[i] = (rgbData[i] + (alphaDelta << 24));
            }
        }
        g.drawRGB(finalPixels, 0, width, x - screenX, UIOffset, width, height, true);
        // The clip is then set to the whole screen (screenWidth x screenHeight), not back
        // to whatever clip was active before the call.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    
    public final void playMidi(String text)
    {
        try
        {    
           // The old player is released before a new one is created. Playback loops forever but is
           // started only by resumeMusic, and any failure leaves playback off.
           if (bgmPlayer != null)
           {
              bgmPlayer.close();
            }
            
            bgmPlayer = Manager.createPlayer( openResource( getClass(), text ), "audio/midi" );
            bgmPlayer.prefetch();
            bgmPlayer.setLoopCount( -1 );
        }
        catch( Exception e )
        {}
    }
    
    
    
    private void resumeMusic()
    {
        if(musicEnabled)
        {
            try
            {
                // A running player is stopped before it is started again.
                if (bgmPlayer.getState() == Player.STARTED)
                {
                    bgmPlayer.stop();
                }
                bgmPlayer.start();
                return;
           }
           catch (Exception e)
           { }
        }
    }
    
    
    public final void pauseMusic()
    {
        if(musicEnabled)
        {
            try
            {
                bgmPlayer.stop();
            }
            catch (Exception e)
            { }
        }
    }
    

     private static void stopMusic()
     {
         try
         {
              if(bgmPlayer.getState() != Player.STARTED)
              {
                return;
              }
                
                bgmPlayer.stop();
        }
        catch (Exception e)
        {}
    }

   private void releaseMusic()
   {
     if((musicEnabled) && (bgmPlayer != null))
     {
        bgmPlayer.close();
        bgmPlayer = null;
      }
   }
   
   public final void openDialogue(String path, byte action, int sectionId) {
        storyDialog = new StoryDialog(this, path, sectionId);
        afterDialogue = action;
        gameState.changeScreen((byte)36);
    }
   
     
    // Overwrites the byte range [start, end] of the image data with the palette entry
    private byte[] loadPalette(byte imageData[], String imageName, String paletteName)
    {  
        byte palette[] = readArchiveEntry("plte.bml", imageName + "_" + paletteName + ".plt");
        // The entry starts with a big-endian start and an inclusive end index, followed by the
        // replacement bytes. For example, start 33 and end 35 copy entry bytes 8..10 into
        // positions 33..35.
        int start = (palette[0] & 0xff) << 24 | (palette[1] & 0xff) << 16 | (palette[2] & 0xff) << 8 | palette[3] & 0xff;
        int end = (palette[4] & 0xff) << 24 | (palette[5] & 0xff) << 16 | (palette[6] & 0xff) << 8 | palette[7] & 0xff;
        for(int k = start; k <= end; k++)
           imageData[k] = palette[((k - start) + 8)];
 
        return imageData;       
    }

    
    private byte[] readArchiveEntry(String archiveName, String entryName)  {
        InputStream is = openResource( getClass(), archiveName );
        DataInputStream dis = new DataInputStream(is);
        byte buffer[] = null;
        try {
            dis.readByte();

            int count = dis.readInt();
            byte encMode = dis.readByte();
            byte encKey = dis.readByte();
            int encStart = dis.readInt();
            int encEnd = dis.readInt();

            char entryNameBuf[][] = new char[count][32];
            int entrySize[] = new int[count];
            long entryPos[] = new long[count];

            // The header is 15 bytes (1 + 4 + 1 + 1 + 4 + 4). Each directory record is 76 bytes:
            // 32 chars of 2 bytes, a 4-byte size and an 8-byte offset.
            long pos = 15;

            

            for(int i=0;i<count;i++) {
                for(int j=0;j<entryNameBuf[i].length;j++) {
                    entryNameBuf[i][j] = dis.readChar();
                }
                entrySize[i] = dis.readInt();
                entryPos[i] = dis.readLong();
                pos += 76;
            }

            
            int idx = -1;
            for(int i=0;i<count;i++) {
                // trim strips the padding of the fixed 32-char name field.
                String name = new String(entryNameBuf[i]).trim();
                if(name.equals(entryName)) {
                    idx = i;
                    break;
                }
            }

            if(idx != -1) {
                // Entry offsets are absolute in the archive, so only the gap past the directory is
                // skipped.
                dis.skipBytes((int) (entryPos[idx] - pos));

                buffer = new byte[entrySize[idx]];
                dis.readFully(buffer);

                if(encMode != 0) {
                    int start = encStart;
                    int end = encEnd;
                    // The transformed range is clamped to the entry. Mode 1 subtracts the key,
                    // mode 2 adds it, and any other mode leaves the bytes as they are.
                    if(start < 0) {
                        start = 0;
                    }
                    if(end > buffer.length) {
                        end = buffer.length;
                    }
                    
                    for(int i=start;i<end;i++) {
                        switch(encMode) {
                            case 1:
                                buffer[i] -= encKey;
                                break;
                            case 2:
                                buffer[i] += encKey;
                                break;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        try {
            dis.close();
        } catch(Exception e) {}
        return buffer;
    }


    public final Image loadImage(String pack, String imageName, String paletteName) {
        byte imageData[] = loadPalette(readArchiveEntry(pack + ".bmi", imageName + ".png"), imageName, paletteName);
        return Image.createImage(imageData, 0, imageData.length);
    }
    
    private static Image loadPng(DataInputStream inputstream, String filename) {
        byte data[] = null;
        return Image.createImage(data = loader.readEntry(inputstream, filename + ".png"), 0, data.length);
    }
    

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        for(int i=0;i<256;i++) {
            hashBlock[i] = (byte)i;
        }
        int idx = 0;
        for(int i=0;i<256;i++) {
            int t = hashBlock[i];
            // The key repeats cyclically. Masking with 0xff turns signed byte sums into indexes
            // 0..255.
            idx += t + key[i % key.length];
            idx &= 0xff;
            hashBlock[i] = hashBlock[idx];
            hashBlock[idx] = (byte)t;
        }
        hashF = 0;
        hashG = 0;
    }

    private static final int hashString(String str)
    {
        byte[] data = str.getBytes();
        int h = 147;
        
        try
        {
         for (int i=data.length-1; i >= 0; i--)
         {
            // The bytes are read from last to first, starting from 147 and multiplying by 147 each
            // step; bytes are sign-extended before the XOR.
            h = h * 0x93 ^ data[i];          
         }
            return h;
        }
        catch(Exception e)
        {
            return h;
        }
    }
    
    
    
    
    public static long gateTime()
    {
        if(runLevel >= 1)
        {
             return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class clazz, String resname) {
        // Until activation this returns null, so readArchiveEntry fails inside its try and returns
        // null.
        if(runLevel >= 1) {
            if(clazz != null) {
                return clazz.getResourceAsStream(resname);
            } else {
                // Without a class the name is made absolute so it resolves from the jar root.
                if(!resname.startsWith("/")) {
                    resname = "/" + resname;
                }
                return "".getClass().getResourceAsStream(resname);
            }
        } else {
            return null;
        }
    }

    /**
     * Each char has 1 subtracted and is then XORed with its index. For example, 'b' at index 0
     * gives 'a', and 'c' at index 1 gives 'b' ^ 1, which is 'c'.
     */
    private String decodeString(String str) {
        char[] buf = new char[str.length()];
        str.getChars(0, str.length(), buf, 0);
        char key = (char)0;
        for(int i=0;i<buf.length;i++) {
            buf[i] = (char)((buf[i] - 1) ^ key);
            key += (char)1;
        }
        return new String(buf);
    }

    private void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int i = hashF;
        int j = hashG;
        for(int k=0;k<len;k++) {
            i += 1;
            i &= 0xff;
            int t = hashBlock[i];
            // hashBlock is signed, but j and t are masked, so the sums stay correct modulo 256.
            j += t;
            j &= 0xff;
            hashBlock[i] = hashBlock[j];
            hashBlock[j] = (byte)t;
            t = hashBlock[i] + hashBlock[j];
            t &= 0xff;
            out[outOff + k] = (byte)(in[inOff + k] ^ hashBlock[t]);
        }
        hashF = i;
        hashG = j;
    }

    private final void sha1Reset() {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0;

        hashBits = 0;
        hashBufLen = 0;

        hashE = 0xc3d2e1f0;
        hashBuffer = new byte[64];
        hashWords = new int[80];
    }

    private static void writeInt(byte[] buf, int ofs, int v) {
        buf[ofs] = (byte)(v >>> 24);
        buf[ofs + 1] = (byte)(v >>> 16);
        buf[ofs + 2] = (byte)(v >>> 8);
        buf[ofs + 3] = (byte)v;
    }

    private void sha1Block(byte[] data, int ofs) {
        int[] w = hashWords;

        for(int i=0;i<16;i++) {
            // The first byte needs no mask because shifting it left by 24 drops its sign bits.
            w[i] = (data[ofs] << 24) | ((data[ofs + 1] & 0xff) << 16) | ((data[ofs + 2] & 0xff) << 8) | (data[ofs + 3] & 0xff);
            ofs += 4;
        }
        for(int i=16;i<80;i++) {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t << 1) | (t >>> 31);
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;

        int i;

        for(i=0;i<20;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += (b & c) | (~b & d);
            t += e + w[i] + 0x5a827999;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for(;i<40;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += b ^ c ^ d;
            t += e + w[i] + 0x6ed9eba1;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for(;i<60;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += (b & c) | (b & d) | (c & d);
            t += e + w[i] + 0x8f1bbcdc;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for(;i<80;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += b ^ c ^ d;
            t += e + w[i] + 0xca62c1d6;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;

        hashBits += 512;
    }

    private final void sha1Finish(byte[] out, int ofs) {
        byte[] buf = hashBuffer;
        if(buf != null) {
            int len = hashBufLen;
            long bits = hashBits + (len << 3);

            buf[len++] = (byte)0x80;

            // After the 0x80 marker, more than 56 used bytes leaves no room for the 8-byte bit
            // length. The block is zero-filled and processed, and the length then goes in an extra
            // block.
            if(len > 56) {
                while(len < 64) {
                    buf[len++] = 0;
                }
                sha1Block(buf, 0);
                len = 0;
            }
            while(len < 56) {
                buf[len++] = 0;
            }

            writeInt(buf, 56, (int)(bits >> 32));
            writeInt(buf, 60, (int)bits);

            sha1Block(buf, 0);

            // Freeing the buffers means a later finish only rewrites the stored state, and another
            // update requires sha1Reset first.
            hashBuffer = null;
            hashWords = null;
        }

        writeInt(out, ofs, hashA);
        writeInt(out, ofs + 4, hashB);
        writeInt(out, ofs + 8, hashC);
        writeInt(out, ofs + 12, hashD);
        writeInt(out, ofs + 16, hashE);
    }

    private final byte[] sha1Digest() {
        byte[] b = new byte[20];
        sha1Finish(b, 0);
        return b;
    }

    private final void sha1Update(byte[] data, int pos, int len) {
        // A partial buffer is topped up to 64 bytes first. If the input is shorter than that, it
        // is simply appended at the end.
        if(hashBufLen > 0) {
            int r = 64 - hashBufLen;
            if(len >= r) {
                System.arraycopy(data, pos, hashBuffer, hashBufLen, r);
                sha1Block(hashBuffer, 0);
                hashBufLen = 0;
                pos += r;
                len -= r;
            }
        }
        while(len >= 64) {
            sha1Block(data, pos);
            pos += 64;
            len -= 64;
        }
        System.arraycopy(data, pos, hashBuffer, hashBufLen, len);
        hashBufLen += len;
    }


    public static Displayable currentDisplayable()
    {
        return Display.getDisplay(midlet).getCurrent() == null ? null : runLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }
    
  
    
    private void activate() {
        runLevel++;
    }

    private static int readInt(byte[] data, int ofs) {
        return
                ((data[ofs] & 0xff) << 24) |
                ((data[ofs + 1] & 0xff) << 16) |
                ((data[ofs + 2] & 0xff) << 8) |
                (data[ofs + 3] & 0xff);
    }

    // Layout: magic byte, 7 salt bytes, then RC4-encrypted length, marker, payload and SHA-1 digest
    private byte[] decryptData(byte[] key, byte[] in) {
        int len = in.length;

        // The shortest valid input is 36 bytes: an 8-byte clear header, 8 bytes of length and
        // marker, and a 20-byte digest. The first byte must equal magic, which is 2.
        if(len < 36 || in[0] != magic) {
            throw new IllegalArgumentException();
        }

        
        // The RC4 key is the SHA-1 of the 7 salt bytes followed by the caller's key, in that
        // order; swapping the two updates gives a different keystream.
        sha1Reset();
        sha1Update(in, 1, 7);
        sha1Update(key, 0, key.length);
        rc4Init(sha1Digest());

        
        byte[] buf = new byte[len - 8];
        rc4Crypt(in, 8, buf, 0, len - 8);

        
        sha1Reset();
        sha1Update(in, 0, 8);
        // The digest covers all 8 header bytes plus the decrypted bytes except the last 20. For
        // example, with len 100 that is buf[0..71], and the stored digest is buf[72..91].
        sha1Update(buf, 0, len - 28);
        byte[] b = sha1Digest();

        for(int i=0;i<20;i++) {
            if(b[i] != buf[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        int dlen = readInt(buf, 0);
        int magic2 = readInt(buf, 4);
        byte[] out = new byte[dlen];

        // The second decrypted int must be -1. Exactly len - 36 payload bytes are copied, so a
        // stored length smaller than that throws, and a larger one leaves trailing zeros.
        if(magic2 == -1) {
            System.arraycopy(buf, 8, out, 0, len - 36);
        } else {
            throw new IllegalArgumentException();
        }

        return out;
    }

    private byte[] loadData() {
        try {
            byte[] buf = new byte[16];
            System.arraycopy(decodeString("c13;4g@6").getBytes(), 0, buf, 0, 8);
            System.arraycopy(decodeString("11g3c73?").getBytes(), 0, buf, 8, 8);
            return decryptData(buf, data);
        } catch(Exception e) {
        }
        return null;
    }

    private void initResources() {
        try {
            data = loadData();
            int pos = 0;
            for(int i=0;i<strings.length;i++) {
                // The first 80 decrypted bytes hold 20 big-endian ints. Each is stored as its
                // decimal text, and paint decodes it later.
                int v = (((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
                strings[i] = "" + v;
                pos += 4;
            }

            // The logo PNG starts right after those 20 ints, at offset 80.
            logo = Image.createImage(data, 80, data.length - 80);
            data = null;

            if(logo == null) {
                // Any failure to decrypt or build the logo ends the MIDlet.
                midlet.notifyDestroyed();
            }
        } catch(Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graph, String str, int x, int y) {
        // The black copies offset by one pixel in four directions form an outline; the white text
        // is drawn last so it sits on top.
        graph.setColor(0x000000);
        graph.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graph.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graph.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graph.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graph.setColor(0xffffff);
        graph.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    
    private void update()
    {
    }
    
    public void runStartup() throws Exception {
        ((_Project)midlet).initMain();
        ((_Project)midlet).startMain();
    }

    public GameCanvas2(MIDlet midlet) {
        frameDelay = 64;
        totalTime = 2048L;
        elapsed = 0;

        GameCanvas2.midlet = midlet;

        initResources();

        setFullScreenMode(true);

        Display.getDisplay(GameCanvas2.midlet).setCurrent(this);
    }

    public void run() {
        // elapsed grows by frameDelay per shown frame, whatever time actually passed, so the
        // splash lasts 2048 / 64 = 32 frames. It does not advance while the canvas is hidden.
        while(elapsed < totalTime) {
            if(isShown()) {
                long t = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();
                int diff = (int)(System.currentTimeMillis() - t);
                if(diff < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - diff);
                    } catch(Exception e) {}
                    elapsed += frameDelay;
                } else {
                    elapsed += frameDelay;
                }
            }
        }
        // Activation must come before startup, because openResource, gateTime and
        // currentDisplayable return null or 0 while runLevel is below 1.
        activate();
        try {
            runStartup();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void start2() {
        new Thread(this).start();
    }

    public void paint(Graphics graph) { 
        if(runLevel < 1) {
            if(decodedCount < 20) {
                // One string is decoded per splash paint, up to 20. The 32 splash frames cover all
                // of them.
                strings[decodedCount] = decodeString(strings[decodedCount]);
                decodedCount++;
            }
            graph.setColor(0x000000);
            graph.fillRect(0, 0, getWidth(), getHeight());
            graph.setColor(0xffffff);
            if(logo != null) {
                graph.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

  
  
    // Returns true when the decoded string does not match its expected hash
    public static boolean verifyHash0() {
        // The splash loop leaves elapsed at exactly 2048, so this check passes only when the
        // string's hash minus 2048 equals the constant. It must run after the splash loop and
        // after paint has decoded the string.
        return expectedHash0 != hashString(strings[0]) - elapsed;
    }

    public static boolean verifyHash16() {
        return expectedHash16 != hashString(strings[16]) - elapsed;
    }

    public static boolean verifyHash18() {
        return expectedHash18 != hashString(strings[18]) - elapsed;
    }
    
   /**
    * Renders the quantity and price dialog for the highlighted item.
    *
    * @param graphics The graphics context.
    */
   private void drawCostDialog(Graphics graphics, byte itemId) {
      // screenWidth / 2 serves as the horizontal centre and screenHeight / 2 as the vertical one. 56
      // and 53 are half of the 112 x 107 panel, the latter truncated.
      int left = GameScreen.screenWidth / 2 - 56;
      int top = GameScreen.screenHeight / 2 - 53;

      drawRoundedPanel(graphics, left, top, 112, 107, true, 16314584);
      DrawUtil.drawImage(graphics, this.itemBack, left + 15, top + 11);

      bag.drawItem(graphics, itemId, left + 15 + this.itemBack.getWidth() / 2, top + 11 + this.itemBack.getHeight() / 2, false, false, false);
      // systemDigits is a strip of 15 equal cells. The prefix glyphs at x 117 and 126 are cells 13
      // and 14, each 9 pixels wide.
      DrawUtil.drawNumber(graphics, this.systemDigits, this.quantity, left + 81, top + 22, this.systemDigits.getWidth() / 15, this.systemDigits.getHeight(), 0, false, 1);
      switch (shopMode) {
         case 0:
            if (treasureShop.isUnlocked((byte)0)) {
               // The discounted total is 70 percent, multiplied before dividing so it truncates
               // only once. For example, 3 units at 25 give 75 * 70 / 100 = 52. The prefix glyph
               // sits left of the number: for 52 it is (2 + 2) * 9 / 2 + 2 = 20 pixels left of
               // left + 60. The expression inside String.valueOf must match the drawn number, or
               // the prefix will misalign.
               DrawUtil.drawRegion(graphics, this.systemDigits, left + 60 - (String.valueOf(this.quantity * this.itemPrice * 70 / 100).length() + 2) * 9 / 2 - 2, top + 56, 126, 0, 9, 10);
               DrawUtil.drawNumber(graphics, this.digitFont, this.quantity * this.itemPrice * 70 / 100, left + 60, top + 56, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 1);
               DrawUtil.drawRegion(graphics, this.buyLabels, left + 18, top + 76, 0, 0, 25, 13);
            } else {
               DrawUtil.drawRegion(graphics, this.systemDigits, left + 60 - (String.valueOf(this.quantity * this.itemPrice).length() + 2) * 9 / 2 - 2, top + 56, 126, 0, 9, 10);
               DrawUtil.drawNumber(graphics, this.digitFont, this.quantity * this.itemPrice, left + 60, top + 56, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 1);
               DrawUtil.drawRegion(graphics, this.buyLabels, left + 18, top + 76, 0, 0, 25, 13);
            }
            break;
         case 1:
            // Selling shows one fifth of the total, truncated, so 3 units at 12 show 7.
            DrawUtil.drawRegion(graphics, this.systemDigits, left + 60 - (String.valueOf(this.quantity * this.itemPrice / 5).length() + 2) * 9 / 2 - 2, top + 56, 117, 0, 9, 10);
            DrawUtil.drawNumber(graphics, this.digitFont, this.quantity * this.itemPrice / 5, left + 60, top + 56, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 1);
            DrawUtil.drawRegion(graphics, this.buyLabels, left + 18, top + 76, 0, 13, 25, 13);
      }
      // bounce steps through 0, 0, 2, 2, 4, 4 over six draws. mapFrame advances on each draw,
      // so the animation speed follows the redraw rate.
      int bounce = 0;
      switch (mapFrame) {
         case 0:
         case 1:
            bounce = 0;
            break;
         case 2:
         case 3:
            bounce = 2;
            break;
         case 4:
         case 5:
            bounce = 4;
      }
      if (mapFrame + 1 <= 5) {
         mapFrame++;
      } else {
         mapFrame = 0;
      }
      // The two arrows move apart by bounce: the upper one rises and the lower one drops.
      DrawUtil.drawRegion(graphics, this.buyArrow, left + 77, top + 15 - bounce, 0, 0, 8, 5);
      DrawUtil.drawRegion(graphics, this.buyArrow, left + 77, top + 35 + bounce, 0, 5, 8, 5);
      DrawUtil.drawRegion(graphics, this.buyLabels, left + 72, top + 76, 0, 26, 25, 13);
   }

   /**
    * Routes key events on the shop screen.
    * <p>
    * Without the dialog open, keys move between the mode row, the category list and
    * the item grid; fire on a grid item opens the quantity/confirm dialog.
    * Inside the dialog, up/down change the quantity and fire buys or sells.
    * A pending "not enough gold" notice is dismissed by any key.
    */
   private void handleBuyKey(int keyCode) {
      // The key that dismisses the notice does nothing else.
      if (noGoldShown) {
         noGoldShown = false;
         treasureShop.open((byte)1);
         return;
      }
      if (!costDialogOpen) {
         switch (shopFocus) {
            case 0:
               // Negative codes are device keys, and the keypad mirrors the direction and fire
               // keys.
               switch (keyCode) {

                  case -5:
                  case -6:
                  case Canvas.KEY_NUM5:
                     shopFocus++;
                     return;

                  case -7:
                     // Leaving the shop resets the cursor and the category, so the next visit
                     // starts at the first slot of category 0.
                     cursorPos[0] = 0;
                     cursorPos[1] = 0;
                     arrowIndex = 0;
                     releaseByState(ST_BUYPROPER);
                     gameState.changeScreen((byte)31);
                     titleSet.checkTitle((byte)2);
                     titleSet.checkTitle((byte)7);
                     return;

                  case -3:
                  case Canvas.KEY_NUM4:
                     if (shopMode - 1 >= 0) {
                        shopMode = (byte)(shopMode - 1);
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        arrowIndex = 0;
                     }
                     // The window and linear slot reset on every press, even at the end of the
                     // mode row. The cursor and category reset only when the mode actually
                     // changes.
                     pageIndex = 0;
                     columnIndex = 0;
                     buyState = 0;
                     bag.resetScroll();
                     return;

                  case -4:
                  case Canvas.KEY_NUM6:
                     if (shopMode + 1 < 2) {
                        shopMode = (byte)(shopMode + 1);
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        arrowIndex = 0;
                     }
                     // The same rule applies as for the left key. shopMode stays within 0 and 1.
                     pageIndex = 0;
                     columnIndex = 0;
                     buyState = 0;
                     bag.resetScroll();
                     return;
               }
               return;

            case 1:
               switch (keyCode) {

                  case -5:
                  case -6:
                  case Canvas.KEY_NUM5:
                     shopFocus++;
                     return;

                  case -7:
                     shopFocus--;
                     return;

                  case -1:
                  case Canvas.KEY_NUM2:
                     // arrowIndex stays within 0 and 1. Changing it sends the cursor back to the
                     // first slot, because the other category indexes a different item array.
                     if (arrowIndex - 1 >= 0) {
                        arrowIndex--;
                        columnIndex = 0;
                        pageIndex = 0;
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        buyState = 0;
                     }
                     pageIndex = 0;
                     columnIndex = 0;
                     buyState = 0;
                     return;

                  case -2:
                  case Canvas.KEY_NUM8:
                     if (arrowIndex + 1 <= 1) {
                        arrowIndex++;
                        columnIndex = 0;
                        pageIndex = 0;
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        buyState = 0;
                     }
                     pageIndex = 0;
                     columnIndex = 0;
                     buyState = 0;
                     return;
               }
               return;

            case 2:
               switch (keyCode) {

                  case -5:
                  case -6:
                  case Canvas.KEY_NUM5:
                     switch (shopMode) {
                        case 0:
                           // In buy mode the quantity is reset to 1 before the bounds check, so
                           // it resets even on an empty slot. Sell mode sets it only when the
                           // dialog opens.
                           quantity = 1;
                           switch (arrowIndex) {
                              case 0:
                                 // The linear slot index is row * 4 + column, so row 2, column 1
                                 // gives 9. A slot past the end of the array, such as the empty
                                 // tail of the last row, leaves the dialog closed.
                                 if (tabZeroItems.length > (cursorPos[1] << 2) + cursorPos[0]) {
                                    itemPrice = bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]]);
                                    costDialogOpen = true;
                                 }
                                 return;
                              case 1:
                                 if (tabZeroAltItems.length > (cursorPos[1] << 2) + cursorPos[0]) {
                                    itemPrice = bag.getLevel(tabZeroAltItems[(cursorPos[1] << 2) + cursorPos[0]]);
                                    costDialogOpen = true;
                                    return;
                                 }
                                 return;
                              default:
                                 return;
                           }
                        case 1:
                           switch (arrowIndex) {
                              case 0:
                                 if ((cursorPos[1] << 2) + cursorPos[0] < slotItemIds.length) {
                                    quantity = 1;
                                    itemPrice = bag.getLevel(slotItemIds[(cursorPos[1] << 2) + cursorPos[0]]);
                                    costDialogOpen = true;
                                    return;
                                 }
                                 return;
                              case 1:
                                 if ((cursorPos[1] << 2) + cursorPos[0] < fullItemIds.length) {
                                    quantity = 1;
                                    itemPrice = bag.getLevel(fullItemIds[(cursorPos[1] << 2) + cursorPos[0]]);
                                    costDialogOpen = true;
                                    return;
                                 }
                                 return;
                              default:
                                 return;
                           }
                        default:
                           return;
                     }

                  case -7:
                     shopFocus--;
                     return;

                  case -3:
                  case Canvas.KEY_NUM4:
                     // Move left within the 4-column grid
                     if (cursorPos[0] - 1 >= 0) {
                        cursorPos[0]--;
                        // buyState follows the column by 1 so that it stays equal to row * 4 +
                        // column.
                        buyState = (byte)(buyState - 1);
                     }
                     bag.resetScroll();
                     return;

                  case -4:
                  case Canvas.KEY_NUM6:
                     // Move right within the 4-column grid
                     if (cursorPos[0] + 1 <= 3) {
                        cursorPos[0]++;
                        buyState = (byte)(buyState + 1);
                     }
                     bag.resetScroll();
                     return;

                  case -1:
                  case Canvas.KEY_NUM2:
                     // Move up in the item list (pages scroll when at top)
                     if (columnIndex - 1 >= 0) {
                        columnIndex--;
                        if (cursorPos[1] > 0) {
                           cursorPos[1]--;
                           buyState = (byte)(buyState - 4);
                        }
                     } else {
                        if (pageIndex - 1 >= 0) {
                           pageIndex--;
                        }
                        if (cursorPos[1] > 0) {
                           cursorPos[1]--;
                           buyState = (byte)(buyState - 4);
                        }
                     }
                     bag.resetScroll();
                     return;

                  case -2:
                  case Canvas.KEY_NUM8:
                     // Move down in the item list (pages scroll when at bottom)
                     if (columnIndex + 1 < 3) {
                        columnIndex++;
                        // The cursor row is capped at the last grid row even while the window
                        // index advances.
                        if (cursorPos[1] + 1 < slotGrid.length) {
                           cursorPos[1]++;
                           buyState = (byte)(buyState + 4);
                        }
                     } else {
                        // pageIndex stops at slotGrid.length - 3 so that a full three-row window
                        // stays inside the grid. For example, 5 rows allow pageIndex values 0 to
                        // 2.
                        if (pageIndex + 1 <= slotGrid.length - 3) {
                           pageIndex++;
                        }
                        if (cursorPos[1] + 1 < slotGrid.length) {
                           cursorPos[1]++;
                           buyState = (byte)(buyState + 4);
                        }
                     }
                     bag.resetScroll();
                     return;

                  case Canvas.KEY_NUM0:
                     if (shopFocus == 2) {
                        bag.scroll(keyCode);
                     }
                     return;
               }
               return;
         }
         return;
      }

      switch (keyCode) {

         case -5:
         case -6:
         case Canvas.KEY_NUM5:
            switch (shopMode) {
               case 0:
                  switch (arrowIndex) {
                     case 0:
                        if ((cursorPos[1] << 2) + cursorPos[0] < tabZeroItems.length) {
                           if (treasureShop.isUnlocked((byte)0)) {
                              // The gold check runs before purchaseUnit and spendGold.
                              // purchaseUnit closes the dialog. The amount spent uses the same
                              // quantity * itemPrice * 70 / 100 formula that drawCostDialog
                              // shows, so the two must be changed together.
                              if (gameState.getGold() >= bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]]) * 70 / 100) {
                                 purchaseUnit(0);
                                 gameState.spendGold(quantity * itemPrice * 70 / 100);
                              } else {
                                 noGoldShown = true;
                              }
                              return;
                           }
                           if (gameState.getGold() >= bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]])) {
                              purchaseUnit(0);
                              gameState.spendGold(quantity * itemPrice);
                           } else {
                              noGoldShown = true;
                           }
                           return;
                        }
                        return;

                     case 1:
                        if ((cursorPos[1] << 2) + cursorPos[0] < tabZeroAltItems.length) {
                           if (treasureShop.isUnlocked((byte)0)) {
                              if (gameState.getGold() >= bag.getLevel(tabZeroAltItems[(cursorPos[1] << 2) + cursorPos[0]]) * 70 / 100) {
                                 purchaseUnit(1);
                                 gameState.spendGold(quantity * itemPrice * 70 / 100);
                              } else {
                                 noGoldShown = true;
                              }
                              return;
                           }
                           if (gameState.getGold() >= bag.getLevel(tabZeroAltItems[(cursorPos[1] << 2) + cursorPos[0]])) {
                              purchaseUnit(1);
                              gameState.spendGold(quantity * itemPrice);
                           } else {
                              noGoldShown = true;
                           }
                           return;
                        }
                        return;
                  }
                  return;

               case 1:
                  switch (arrowIndex) {
                     case 0:
                        purchaseItem(0);
                        // A sale credits one fifth of the total, truncated, matching the figure in
                        // drawCostDialog. For example, 3 units at 12 give 36 / 5 = 7.
                        gameState.addGold(quantity * itemPrice / 5);
                        return;
                     case 1:
                        purchaseItem(1);
                        gameState.addGold(quantity * itemPrice / 5);
                        return;
                  }
                  return;
            }
            return;

         case -2:
         case Canvas.KEY_NUM8:
            // The quantity changes only in category 0. In category 1 the quantity stays at the 1
            // set when the dialog opened.
            switch (arrowIndex) {
               case 0:
                  if (quantity - 1 >= 1) {
                     quantity--;
                     return;
                  }
                  return;
            }
            return;

         case -7:
            costDialogOpen = false;
            return;

         case -1:
         case Canvas.KEY_NUM2:
            switch (arrowIndex) {
               case 0:
                  switch (shopMode) {
                     case 0:
                        if (treasureShop.isUnlocked((byte)0)) {
                           // This branch has no length check. The dialog only opens after the fire
                           // branch checked the index against the array, and while it is open no
                           // key moves the cursor, so the index stays in range. Raising the
                           // quantity needs gold for quantity + 1 units. For example, with a
                           // level of 30, the discount on and quantity 2, the cost is 3 * 30 *
                           // 70 / 100 = 63 gold. If the player cannot pay, noGoldShown is
                           // set, so the next key only dismisses the notice.
                           if (gameState.getGold() >= (quantity + 1) * bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]]) * 70 / 100) {
                              quantity++;
                           } else {
                              noGoldShown = true;
                           }
                        } else if (gameState.getGold() >= (quantity + 1) * bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]])) {
                           quantity++;
                        } else {
                           noGoldShown = true;
                        }
                        return;

                     case 1:
                        // When selling, the quantity cannot exceed the count held of that item.
                        if (quantity + 1 <= bag.getCount(slotItemIds[(cursorPos[1] << 2) + cursorPos[0]])) {
                           quantity++;
                        }
                        return;
                  }
                  return;
            }
            return;
      }
   }

   /**
    * Completes a purchase of the highlighted grid item.
    *
    * @param group The category list the item comes from (0 or 1).
    */
   private void purchaseUnit(int group) {
      quest.addProgress(group == 0 ? tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]] : tabZeroAltItems[(cursorPos[1] << 2) + cursorPos[0]], quantity);
      // costDialogOpen is cleared here, so the dialog closes after a purchase. A group other than 0
      // or 1 leaves it open.
      switch (group) {
         case 0:
            gameState.addItem(0, tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]], quantity);
            costDialogOpen = false;
            return;
         case 1:
            gameState.addItem(1, tabZeroAltItems[(cursorPos[1] << 2) + cursorPos[0]], quantity);
            costDialogOpen = false;
            return;
      }
   }

   /**
    * Completes a sale of the highlighted grid item.
    *
    * @param group The category list the item comes from (0 or 1).
    */
   private void purchaseItem(int group) {
      // Group 0 removes quantity units by item id. Group 1 removes the single entry at the
      // linear slot index, matching the fixed quantity of 1 for category 1.
      switch (group) {
         case 0:
            gameState.removeItem(0, slotItemIds[(cursorPos[1] << 2) + cursorPos[0]], quantity);
            costDialogOpen = false;
            return;
         case 1:
            gameState.unequipItem((cursorPos[1] << 2) + cursorPos[0], fullItemIds[(cursorPos[1] << 2) + cursorPos[0]]);
            costDialogOpen = false;
            return;
      }
   }

   /**
    * Returns {@code true} if the quest marker should be drawn at map grid position
    * {@code (row, column)}.
    * <p>
    * The marker blinks every 6 frames (visible for 3 frames then hidden) on the node
    * named by the current quest condition.
    */
   private boolean isMarkerAt(int row, int column) {
      if (quest.accepted && pulseCounter % 6 < 3) {
         // Only condition kinds 1 and 4 to 7 can place a marker. Target values map to rows in
         // blocks of five: 1-5 is row 1, 16-20 row 2, 21-25 row 3, 11-15 row 4 and 26-30 row 5.
         // The blocks are not in value order, so the mapping cannot be reduced to arithmetic. Row
         // 0 and the values 6-10 never get a marker.
         switch (quest.conditions[quest.index][0]) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
               switch (quest.conditions[quest.index][1]) {
                  case 1:
                     return row == 1 && column == 0;
                  case 2:
                     return row == 1 && column == 1;
                  case 3:
                     return row == 1 && column == 2;
                  case 4:
                     return row == 1 && column == 3;
                  case 5:
                     return row == 1 && column == 4;
                  case 16:
                     return row == 2 && column == 0;
                  case 17:
                     return row == 2 && column == 1;
                  case 18:
                     return row == 2 && column == 2;
                  case 19:
                     return row == 2 && column == 3;
                  case 20:
                     return row == 2 && column == 4;
                  case 21:
                     return row == 3 && column == 0;
                  case 22:
                     return row == 3 && column == 1;
                  case 23:
                     return row == 3 && column == 2;
                  case 24:
                     return row == 3 && column == 3;
                  case 25:
                     return row == 3 && column == 4;
                  case 11:
                     return row == 4 && column == 0;
                  case 12:
                     return row == 4 && column == 1;
                  case 13:
                     return row == 4 && column == 2;
                  case 14:
                     return row == 4 && column == 3;
                  case 15:
                     return row == 4 && column == 4;
                  case 26:
                     return row == 5 && column == 0;
                  case 27:
                     return row == 5 && column == 1;
                  case 28:
                     return row == 5 && column == 2;
                  case 29:
                     return row == 5 && column == 3;
                  case 30:
                     return row == 5 && column == 4;
               }
               return false;

            default:
               return false;
         }
      }
      return false;
   }

   /**
    * Renders the level-select overworld map screen.
    * <p>
    * Draws the background, the location name tag, the node dots, the highlighted
    * node, the direction arrows around it and, when a quest points at a node, a
    * blinking marker. Increments {@code pulseCounter} and {@code frameCounter} on every call.
    *
    * @param graphics The graphics context.
    */
   private void drawMap(Graphics graphics) {
      DrawUtil.drawImage(graphics, this.worldMapBack, 0, 0);
      if (worldRow == 0) {
         // Row 0 shows the region name alone. Other rows append the 1-based column, so column 0
         // shows the name followed by 1. The panel is 16 pixels wider than the text and is centred
         // on screenWidth / 2.
         drawRoundedPanel(graphics, GameScreen.screenWidth / 2 - (GameScreen.font.stringWidth(this.levelNames[worldRow]) + 16) / 2, GameScreen.screenHeight - GameScreen.fontHeight - 10, GameScreen.font.stringWidth(this.levelNames[worldRow]) + 16, GameScreen.fontHeight + 10, true, 16314584);
         DrawUtil.drawString(graphics, this.levelNames[worldRow], GameScreen.screenWidth / 2, GameScreen.screenHeight - 5 - GameScreen.fontHeight, 0, Graphics.TOP | Graphics.HCENTER);
      } else {
         drawRoundedPanel(graphics, GameScreen.screenWidth / 2 - (GameScreen.font.stringWidth(String.valueOf(this.levelNames[worldRow]).concat(String.valueOf(worldCol + 1))) + 16) / 2, GameScreen.screenHeight - GameScreen.fontHeight - 10, GameScreen.font.stringWidth(String.valueOf(this.levelNames[worldRow]).concat(String.valueOf(worldCol + 1))) + 16, GameScreen.fontHeight + 10, true, 16314584);
         DrawUtil.drawString(graphics, String.valueOf(this.levelNames[worldRow]).concat(String.valueOf(worldCol + 1)), GameScreen.screenWidth / 2, GameScreen.screenHeight - GameScreen.fontHeight - 5, 0, Graphics.TOP | Graphics.HCENTER);
      }
      // nodePositions must cover at least the same shape as nodeDone.
      for (int row = 0; row < this.nodeDone.length; row++) {
         for (int column = 0; column < this.nodeDone[row].length; column++) {
            // The last node of each row uses the 11 x 11 icon, offset by 5 to centre it. Other
            // nodes use the 9 x 9 icon, offset by 4.
            if (column == this.nodeDone[row].length - 1) {
               if (!this.nodeDone[row][column]) DrawUtil.drawRegion(graphics, this.worldMapArrow, this.nodePositions[row][column][0] - 5, this.nodePositions[row][column][1] - 5, 17, 0, 11, 11);
               if (isMarkerAt(row, column)) {
                  // Once quest.finished is set, the marker is drawn at node [0][0] instead of the
                  // target node.
                  if (!quest.finished) {
                     DrawUtil.drawImage(graphics, this.worldMapClew, this.nodePositions[row][column][0] - this.worldMapClew.getWidth() / 2, this.nodePositions[row][column][1] - this.worldMapClew.getHeight() / 2);
                  } else {
                     DrawUtil.drawImage(graphics, this.worldMapClew, this.nodePositions[0][0][0] - this.worldMapClew.getWidth() / 2, this.nodePositions[0][0][1] - this.worldMapClew.getHeight() / 2);
                  }
               }
            } else {
               if (!this.nodeDone[row][column]) DrawUtil.drawRegion(graphics, this.worldMapArrow, this.nodePositions[row][column][0] - 4, this.nodePositions[row][column][1] - 4, 28, 0, 9, 9);
               if (isMarkerAt(row, column)) {
                  if (!quest.finished) {
                     DrawUtil.drawImage(graphics, this.worldMapClew, this.nodePositions[row][column][0] - this.worldMapClew.getWidth() / 2, this.nodePositions[row][column][1] - this.worldMapClew.getHeight() / 2);
                  } else {
                     DrawUtil.drawImage(graphics, this.worldMapClew, this.nodePositions[0][0][0] - this.worldMapClew.getWidth() / 2, this.nodePositions[0][0][1] - this.worldMapClew.getHeight() / 2);
                  }
               }
            }
         }
         DrawUtil.drawRegion(graphics, this.worldMapArrow, this.nodePositions[this.worldRow][this.worldCol][0] - 8, this.nodePositions[this.worldRow][this.worldCol][1] - 8, 0, 0, 17, 17);
      }
      // pulseCounter drives the marker blink in isMarkerAt and advances one step per call.
      this.pulseCounter++;
      // Arrows show the directions that can be taken from the highlighted node
      switch (this.nodeTypes[this.worldRow][this.worldCol]) {
         // Type 0, type 2 and any value outside 1 and 3 to 10 draw no arrows. Each arrow sits 16
         // pixels from the node centre.
         case 1:
            drawArrow(graphics, (byte)1, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] + 16);
            break;
         case 3:
            drawArrow(graphics, (byte)3, this.nodePositions[this.worldRow][this.worldCol][0] + 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            break;
         case 4:
            drawArrow(graphics, (byte)0, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] - 16);
            drawArrow(graphics, (byte)1, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] + 16);
            break;
         case 5:
            drawArrow(graphics, (byte)0, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] - 16);
            drawArrow(graphics, (byte)2, this.nodePositions[this.worldRow][this.worldCol][0] - 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            break;
         case 6:
            drawArrow(graphics, (byte)2, this.nodePositions[this.worldRow][this.worldCol][0] - 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            drawArrow(graphics, (byte)3, this.nodePositions[this.worldRow][this.worldCol][0] + 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            break;
         case 7:
            drawArrow(graphics, (byte)1, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] + 16);
            drawArrow(graphics, (byte)3, this.nodePositions[this.worldRow][this.worldCol][0] + 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            break;
         case 8:
            drawArrow(graphics, (byte)2, this.nodePositions[this.worldRow][this.worldCol][0] - 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            drawArrow(graphics, (byte)1, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] + 16);
            break;
         case 9:
            drawArrow(graphics, (byte)0, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] - 16);
            drawArrow(graphics, (byte)2, this.nodePositions[this.worldRow][this.worldCol][0] - 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            drawArrow(graphics, (byte)1, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] + 16);
            break;
         case 10:
            drawArrow(graphics, (byte)0, this.nodePositions[this.worldRow][this.worldCol][0], this.nodePositions[this.worldRow][this.worldCol][1] - 16);
            drawArrow(graphics, (byte)3, this.nodePositions[this.worldRow][this.worldCol][0] + 16, this.nodePositions[this.worldRow][this.worldCol][1]);
            break;
      }
      this.frameCounter++;
      // The two softkey cells are 37 x 19 and sit side by side in one image. The right one is
      // placed flush with screenWidth.
      DrawUtil.drawRegion(graphics, this.worldMapButton, 0, GameScreen.screenHeight - 19, 0, 0, 37, 19);
      DrawUtil.drawRegion(graphics, this.worldMapButton, GameScreen.screenWidth - 37, GameScreen.screenHeight - 19, 37, 0, 37, 19);
   }

   /**
    * Draws a blinking directional arrow sprite at screen position {@code (x, y)}.
    * <p>
    * The arrow alternates between two pixel offsets every two frames to create a
    * pulsing effect that draws the player's eye toward the active node.
    *
    * @param graphics  The graphics context.
    * @param direction The arrow direction: 0=Up, 1=Down, 2=Left, 3=Right.
    * @param x         Arrow center X in pixels.
    * @param y         Arrow center Y in pixels.
    */
   private void drawArrow(Graphics graphics, byte direction, int x, int y) {
      int offset = 0;
      // The offset is 3 pixels when frameCounter % 4 is 0 or 1, and 0 otherwise. It always pushes
      // the arrow away from the node along its direction.
      switch (this.frameCounter % 4) {
         case 0:
         case 1:
            offset = 3;
      }
      switch (direction) {
         case 0:
            // The sprite is 8 x 7 for vertical arrows and 7 x 8 for horizontal ones. Subtracting 4
            // and 3 centres it on (x, y).
            DrawUtil.drawRegion(graphics, this.worldMapArrow, x - 4, y - 3 - offset, 29, 10, 8, 7);
            return;

         case 1:
            DrawUtil.drawRegionTransformed(graphics, this.worldMapArrow, x - 4, y - 3 + offset, 0, 0, 8, 7, (byte)2);
            return;

         case 2:
            DrawUtil.drawRegionTransformed(graphics, this.worldMapArrow, x - 3 - offset, y - 4, 10, 0, 7, 8, (byte)3);
            return;

         case 3:
            DrawUtil.drawRegionTransformed(graphics, this.worldMapArrow, x - 3 + offset, y - 4, 0, 29, 7, 8, (byte)1);
            return;
      }
   }

}
