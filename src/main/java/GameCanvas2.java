import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main game Canvas, also run as a Runnable. The static block reads the data blob once per class
 * load; each constructor builds the game objects and loads the shared UI images.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
  public boolean active;
  /**
   * Static, so every canvas instance shares one current state.
   */
  public static byte state;
  public GameState player;
  public Quest dialog;
  public GuideOverlay effects;
  public FontSet overlay;
  public CursorGrid hud;
  public static Slot[] entries;
  public ItemManager bag;
  private static PackReader loader;
  public TreasureShop gameData;
  private TextPanel[][] cellGrid;
  private StoryDialog battleView;
  private Image particleImage;
  private byte menuMode;
  private SpriteLayer cursorItem;
  public SpriteLayer infoPanel;
  private SpriteLayer lightEffect;
  public SpriteLayer bottomPanel;
  public SpriteLayer bloodEffect;
  private SpriteLayer bottomBar;
  private SpriteLayer cloud;
  private SpriteLayer bird;
  private boolean transitionActive;
  public boolean paused;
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
  private int farTimer;
  private int cloudTimer;
  private int cgFrame;
  private int cgTimer;
  private Image cgBlackLine;
  private Image cgManImage;
  private Image cgManName;
  private Image backdropImageB;
  private Image backdropImageC;
  private Image backdropImageD;
  private Image backdropImageE;
  private Image backdropImageF;
  private Image backdropImageG;
  private Image backdropImageH;
  private Image backdropImageI;
  private Image backdropImageJ;
  private Image backdropImageK;
  private Image backdropImageL;
  private Image backdropImageM;
  private Image backdropImageN;
  private int skipBlink;
  private int promptBlink;
  private int introPhase;
  private int phaseFrame;
  private int phaseOffset;
  private Image phaseImageA;
  private Image phaseImageB;
  private Image phaseImageC;
  private Image phaseImageD;
  private Image phaseImageE;
  private Image phaseImageF;
  private TextPanel introPanelA;
  private TextPanel introPanelB;
  private TextPanel introPanelC;
  private TextPanel introPanelD;
  private TextPanel introPanelE;
  private TextPanel introPanelF;
  private TextPanel introPanelG;
  private Image coverImage;
  private TextPanel cgFinalInfo;
  private Image coverCmd;
  private Image coverTitle;
  private Image coverArrow;
  private int menuIndex;
  private int arrowOffset;
  private Image menuImageA;
  private Image menuImageB;
  private Image fightIconLeft;
  private Image fightIconRight;
  private Image fightIconSkill;
  private int blockSize;
  private Image blockImage;
  private String loadingText;
  private Image loadingImageA;
  private Image loadingImageB;
  private Image loadingImageC;
  private int dialogOffset;
  private Image cornerIcon;
  private Image dialogFrame;
  private TextPanel aboutInfo;
  private TextPanel helpInfo;
  private boolean menuOpen;
  public boolean needsRedraw;
  private boolean enemyInfoVisible;
  private boolean musicOn;
  private byte settingsIndex;
  private Image mapTreeImage;
  private Image mapBirdImage;
  private Image skyTileImage;
  private Image cloudTileImage;
  private Image farTileImage;
  private Image titleImage;
  private Image sceneTileA;
  private Image sceneTileB;
  private Image sceneTileC;
  private Image sceneTileD;
  private Image sceneTileE;
  private Image sceneTileF;
  private Image sceneTileG;
  private Image sceneTileH;
  private Image sceneTileI;
  private Image sceneTileJ;
  private Image sceneTileK;
  private Image sceneTileL;
  private Image sceneTileM;
  private Image sceneTileN;
  private Image sceneTileO;
  private Image sceneTileP;
  private Image sceneTileQ;
  private Image sceneTileR;
  private int waveOffset;
  private int farOffset;
  private int sceneTimer;
  private Image backgroundImage2;
  private Image stoneImage;
  private Image backgroundImage4;
  private Image healthIconImage;
  private Image skillIconsImage;
  private Image statusImageA;
  private Image statusImageB;
  private Image statusImageC;
  private Image statusImageD;
  private int saveNoticeTimer;
  private int saveNoticeStep;
  private Image noticeImageA;
  private Image noticeImageB;
  private Image noticeImageC;
  private Image noticeImageD;
  private int noticeTimer;
  public static int tickCount;
  private static int errorTimer;
  private byte phase2;
  private String[] hintLines;
  private boolean hintVisible;
  private boolean questVisible;
  private int stage;
  private String[] questLines;
  private TextPanel questPanel;
  private int hintTimer;
  private int questFlashTimer;
  private int questX;
  private int questY;
  private Image hudShadow;
  private Image hudTitle;
  private Image hudImageA;
  private Image hudImageB;
  private Image hudImageC;
  private Image hudImageD;
  private Image hudImageE;
  public static int screenWidth;
  public static int screenHeight;
  public static int screenHeight2;
  public static int screenScale;
  public int level;
  private Image menuPanel;
  private Image menuFrame;
  private Image menuCursor;
  public int animFrame2;
  private Image arrowImage2;
  public Image questTips;
  private int questIndex;
  public byte[] levelData;
  private String[] levelText;
  private byte levelIndex;
  public byte pointsType;
  public byte cursorX;
  private byte cursorY;
  private boolean detailOpen2;
  private boolean mapOpen;
  private int multiplier;
  private int animFrame;
  private int mapFrame;
  private Image backgroundImage3;
  private Image selectionImage;
  private Image mapImageA;
  private Image mapImageB;
  private int mapOffsetX;
  private int mapOffsetY;
  private boolean worldInit;
  private int[][][] nodePositions;
  private byte[][] nodeTypes;
  public boolean[][] nodeDone;
  private int pulseCounter;
  public Image arrowIcon;
  private String[] levelNames;
  private int frameCounter;
  public int bonusTimer;
  public byte popupState;
  private Image boardSelectIcon;
  private Image coinIcon;
  private Image pageBox11;
  private Image pageBox12;
  private Image pageBox21;
  private Image pageBox22;
  private Image hintFrame;
  private Image backIcon;
  private Image pageBack;
  private Image arrowImage3;
  private Image pageImageA;
  private Image pageImageB;
  private Image pageImageC;
  private Image pageImageD;
  private Image pageImageE;
  public static Image emblem;
  private Image levelBadge;
  private Image moneyIcon;
  private Image badgeImageA;
  private Image badgeImageB;
  private Image badgeImageC;
  public Image digitFont;
  public Image iconImage;
  private Image barEmpty;
  private Image barFull;
  private Image barFrame;
  private Image barBack;
  private byte cursorCol;
  private byte cursorRow;
  private int[][][] nodeOffsets;
  private int[][][] skillData;
  public byte[][][] counts;
  private byte pulseFrame;
  private byte pulseTimer;
  public boolean detailOpen;
  private boolean pending;
  private byte errorCode;
  private TextPanel detailPanel;
  private int[][] slotGrid;
  private int[] cursorPos;
  public int pageIndex;
  private int columnIndex;
  private Image categoryImage;
  private Image categoryNormalImage;
  public int arrowIndex;
  private Image cellImage;
  private Image arrowSprite;
  private Image itemFrameImage;
  private Image itemIconImage;
  public byte[] slotItemIds;
  public byte[] fullItemIds;
  private byte[] tabZeroItems;
  public byte[] extraItemIds;
  private int cursorFrame;
  private boolean equipOpenB;
  private boolean equipOpenA;
  private byte arrowOffset2;
  public byte equippedIdA;
  public byte equippedIdB;
  public byte selectedId;
  public byte equippedIdC;
  public boolean bagOpen;
  private Image dividerImage;
  private boolean messageShown;
  private byte messageCode;
  private Image iconSheet;
  public byte selectedSlot;
  public byte confirmedSlot;
  public static boolean upPressed;
  public static boolean downPressed;
  private int recallCharge;
  private int comboCharge;
  private int actionHigh;
  private int actionLow;
  private static Image frameImage;
  private static Image scrollBarIcon2;
  private static Player bgmPlayer;
  public static byte lastAction;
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
    menuOpen = false;
    needsRedraw = true;
    enemyInfoVisible = true;
    musicOn = true;
    animFrame2 = 0;
    multiplier = 1;
    mapOffsetX = 0;
    mapOffsetY = 0;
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
    extraItemIds = new byte[] { 18 };
    // -1 marks "none" for these byte ids, since 0 is a real item id in tabZeroItems.
    equippedIdA = (byte) -1;
    equippedIdB = (byte) -1;
    selectedId = (byte) -1;
    equippedIdC = (byte) -1;
    bagOpen = false;
    messageShown = false;
    selectedSlot = 0;
    // selectedSlot starts on slot 0, but confirmedSlot stays at -1 until a slot is confirmed.
    confirmedSlot = -1;
    // loader is static, so every new canvas replaces the reader shared by all instances.
    loader = new PackReader();
    // player must be created first, because dialog, overlay, hud and gameData below all receive
    // it.
    player = new GameState(this);
    effects = new GuideOverlay(0);
    dialog = new Quest(this);
    overlay = new FontSet(player);
    hud = new CursorGrid(player);
    gameData = new TreasureShop(this, player);
    // This runs only after gameData exists, and before the balance table is loaded.
    gameData.initSave();
    GameState.loadBalanceTable();
    fightIconLeft = loadImage("res_ui", "ui_fight_icon_l");
    fightIconRight = loadImage("res_ui", "ui_fight_icon_r");
    fightIconSkill = loadImage("res_ui", "ui_fight_icon_skill");
    loadScene((byte) 1);
    boardSelectIcon = loadImage("res_ui", "else_boardselect1");
    arrowIcon = loadImage("res_menu", "else_yn");
    // These two fields are static but set here, so each new canvas reloads the images shared by
    // every instance.
    frameImage = loadImage("res_ui", "else_scroll_bar1");
    scrollBarIcon2 = loadImage("res_ui", "else_scroll_bar2");
  }
}
