import _Project.ui.common.PanelDrawer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布：按当前状态绘制画面，并推进场景之间的过渡。
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    // 为真时只显示暂停提示
    public boolean active;
    public static byte state;
    public GameState gameData;
    public TextBox menuText;
    public World world;
    public EffectLayer effects;
    public Hud hud;
    public static Slot[] entries;
    public ExtraScreen extraScreen;
    private TextPanel[][] menuText2;
    private PopupMenu popupMenu;
    public SpriteLayer menuItems;
    public SpriteLayer bloodEffect;
    // 场景过渡是否进行中
    public boolean animating;
    private boolean fadingIn;
    private int stepCount;
    /**
     * Extra calls held at the end of the first transition phase before the scene switch; counts
     * down to 0.
     */
    private int delayCount;
    /**
     * Number of steps in each transition phase; it is used as a divisor, so it must not be 0 while
     * fadingIn is set.
     */
    private int totalSteps;
    private byte nextState;
    /**
     * Values 1 and 2 both draw the transition; any other value keeps the same timing but draws
     * nothing.
     */
    private byte effectType;
    private Image imgBg1;
    private Image imgBg2;
    private Image imgBg3;
    private int splashIndex;
    private int splashTimer;
    /**
     * Blink phase for the skip hint; the hint is visible when the value mod 6 is 3, 4 or 5.
     */
    private int skipBlinkCount;
    /**
     * Intro step in mode 3, from 0 to 19; step 19 ends by setting 20, which matches no case.
     */
    private int animSteps;
    /**
     * In fade steps this runs from 0 to 4, and each unit changes the overlay alpha by 63.
     */
    private int frameCount;
    /**
     * Per-step motion offset for the intro images; it is reset to 0 whenever a new image starts.
     */
    private int introCount;
    private Image introImg1;
    private Image introImg2;
    private Image introImg3;
    private Image introImg4;
    private Image introImg5;
    private Image introImg6;
    private TextPanel introText0;
    private TextPanel introText1;
    private TextPanel introText2;
    private TextPanel introText3;
    private TextPanel introText4;
    private TextPanel introText5;
    private TextPanel introText6;
    private Image cgImg;
    private TextPanel cgInfo;
    private Image confirmImg;
    private Image confirmKeysImg;
    private Image titleBgImg;
    private String titleText;
    private Image menuItemsImg;
    private Image menuCursorImg;
    private Image menuBgImg;
    private int menuIndex;
    private Image titleKeysImg;
    private Image titleImg;
    private TextPanel sprAbout;
    private TextPanel sprHelp;
    private boolean musicOn;
    public boolean vibrationOn;
    private boolean enemyInfoVisible;
    private boolean showPlayerTitle;
    private byte settingsIndex;
    private int waitFrames;
    private Image waitImg;
    // “游戏已保存”提示剩余的帧数
    private int saveNoticeFrames;
    private TextPanel scrollPanel;
    // 软键图标（左 14x15、右 14x15）
    public Image arrowImg;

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
        if (active) {
            DrawUtil.drawText(g, "\u6682\u505c\u4e2d,\u63095\u952e\u7ee7\u7eed", GameScreen.width / 2, GameScreen.height / 2 - GameScreen.fontHeight / 2, 16759296, 17);
            return;
        }
        switch (GameState.mode) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.width, GameScreen.height);
                switch (splashIndex) {
                    case 0:
                        g.drawImage(imgBg2, GameScreen.width / 2 - imgBg2.getWidth() / 2,
                                GameScreen.height / 2 - imgBg2.getHeight() / 2, 0);
                        break;
                    case 1:
                        g.drawImage(imgBg3, GameScreen.width / 2 - imgBg3.getWidth() / 2,
                                GameScreen.height / 2 - imgBg3.getHeight() / 2, 0);
                        break;
                    case 2:
                        g.drawImage(imgBg1, GameScreen.width / 2 - imgBg1.getWidth() / 2,
                                GameScreen.height / 2 - imgBg1.getHeight() / 2, 0);
                        break;
                    default:
                        break;
                }
                // Each splash image stays for 26 calls: timer values 0 to 24 increment, and the
                // call at 25 resets the timer.
                if (splashTimer < 25) {
                    splashTimer++;
                    break;
                }
                splashTimer = 0;
                // With the limit of 2, indices 0 and 1 are shown. When index 1 expires, the mode-0
                // resources are released before scene 1 loads.
                if (splashIndex + 1 < 2) {
                    splashIndex++;
                    break;
                }
                releaseByState((byte) 0);
                loadScene((byte) 1);
                break;

            case 1:
                DrawUtil.drawImage(g, titleImg, GameScreen.width / 2 - titleImg.getWidth() / 2, GameScreen.height / 2 - titleImg.getHeight());
                DrawUtil.drawImage(g, titleKeysImg, 0, GameScreen.height - 19, 0, 0, 37, 19);
                DrawUtil.drawImage(g, titleKeysImg, GameScreen.width - 37, GameScreen.height - 19, 37, 0, 37, 19);
                break;

            case 2:
                paintScene(g);
                break;

            case 3:
                DrawUtil.fillRect(g, 0, 0, GameScreen.width, GameScreen.height, 0);
                switch (animSteps) {
                    case 0:
                        introText0.paint(g);
                        // Fade-in alpha 255 - 63*frameCount gives 255, 192, 129, 66 and 3 for
                        // frameCount 0 to 4, so a faint overlay remains on the last fade call.
                        // Fade-outs use 63*frameCount: 0, 63, 126, 189, 252.
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 255 - 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            animSteps = 1;
                            break;
                        }
                        frameCount++;
                        introCount++;
                        break;

                    // Steps 1, 3, 6, 9, 12, 15 and 18 have no exit inside renderScreen; they hold
                    // until animSteps is changed outside this method.
                    case 1:
                        introText0.paint(g);
                        break;

                    case 2:
                        introText0.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            introCount = 0;
                            animSteps = 3;
                            break;
                        }
                        frameCount++;
                        break;

                    case 3:
                        // Calls 0 to 4 of this step show only the black background. Calls 5 to 7
                        // fade the first image in with alpha 189, 126 and 63, and later calls draw
                        // it with no overlay.
                        switch (frameCount) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                break;

                            case 5:
                                DrawUtil.drawImage(g, introImg1, 0, GameScreen.height - 140 - introImg1.getHeight() + introCount / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText1.paint(g);
                                drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 189, 0);
                                break;

                            case 6:
                                DrawUtil.drawImage(g, introImg1, 0, GameScreen.height - 140 - introImg1.getHeight() + introCount / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText1.paint(g);
                                drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 126, 0);
                                break;

                            case 7:
                                DrawUtil.drawImage(g, introImg1, 0, GameScreen.height - 140 - introImg1.getHeight() + introCount / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText1.paint(g);
                                drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63, 0);
                                break;

                            default:
                                DrawUtil.drawImage(g, introImg1, 0, GameScreen.height - 140 - introImg1.getHeight() + introCount / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introText1.paint(g);
                                break;
                        }
                        frameCount++;
                        introCount++;
                        // introCount caps at 100, so the image slides down at most 50 px
                        // (introCount / 2).
                        if (introCount > 100) {
                            introCount = 100;
                        }
                        break;

                    case 4:
                        DrawUtil.drawImage(g, introImg1, 0, GameScreen.height - 140 - introImg1.getHeight() + introCount / 2);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText1.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63 * frameCount, 0);
                        if (frameCount == 4) {
                            // Set to -1 so the increment below leaves frameCount at 0, and step 5
                            // begins fully covered (alpha 255).
                            frameCount = -1;
                            introCount = 0;
                            animSteps = 5;
                        }
                        frameCount++;
                        break;

                    case 5:
                        // The image moves left 2 px per call from x = -8; step 6 caps introCount
                        // at 52, so x stops at -112.
                        DrawUtil.drawImage(g, introImg2, -8 - (introCount << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText2.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 255 - 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            animSteps = 6;
                            break;
                        }
                        frameCount++;
                        introCount++;
                        break;

                    case 6:
                        DrawUtil.drawImage(g, introImg2, -8 - (introCount << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText2.paint(g);
                        if (introCount < 52) {
                            introCount++;
                            frameCount++;
                        }
                        break;

                    case 7:
                        DrawUtil.drawImage(g, introImg2, -8 - (introCount << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText2.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            introCount = 0;
                            animSteps = 8;
                            break;
                        }
                        if (frameCount < 4) {
                            frameCount++;
                        }
                        break;

                    case 8:
                        DrawUtil.drawImage(g, introImg3, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText3.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 255 - 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            animSteps = 9;
                            break;
                        }
                        frameCount++;
                        introCount++;
                        break;

                    case 9:
                        DrawUtil.drawImage(g, introImg3, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText3.paint(g);
                        // Holds once the text is done and frameCount has reached 10. frameCount
                        // clamps at 10, but introCount keeps rising until then.
                        if (introText3.isDone() && frameCount == 10) {
                            break;
                        }
                        frameCount++;
                        if (frameCount > 10) {
                            frameCount = 10;
                        }
                        introCount++;
                        break;

                    case 10:
                        DrawUtil.drawImage(g, introImg3, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText3.paint(g);
                        // This fade-out goes to white (16777215), and step 11 fades in from white,
                        // unlike the black fades of the other steps.
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63 * frameCount, 16777215);
                        if (frameCount == 4) {
                            frameCount = 0;
                            introCount = 0;
                            animSteps = 11;
                            introCount = 0;
                            break;
                        }
                        frameCount++;
                        introCount++;
                        break;

                    case 11:
                        // introCount % 2 makes the image jitter by one pixel on alternate calls.
                        DrawUtil.drawImage(g, introImg4, 0, 30 + introCount % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText4.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 255 - 63 * frameCount, 16777215);
                        if (frameCount == 4) {
                            frameCount = 0;
                            animSteps = 12;
                            break;
                        }
                        frameCount++;
                        introCount++;
                        break;

                    case 12:
                        DrawUtil.drawImage(g, introImg4, 0, 30 + introCount % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText4.paint(g);
                        // frameCount stops at 11 here.
                        if (frameCount <= 10) {
                            introCount++;
                            frameCount++;
                        }
                        break;

                    case 13:
                        DrawUtil.drawImage(g, introImg4, 0, 30 + introCount % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introText4.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            introCount = 0;
                            animSteps = 14;
                            break;
                        }
                        introCount++;
                        frameCount++;
                        break;

                    case 14:
                        DrawUtil.drawImage(g, introImg5, GameScreen.width / 2 - introImg5.getWidth() / 2, 20 - introCount);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText5.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 255 - 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            animSteps = 15;
                            break;
                        }
                        introCount++;
                        frameCount++;
                        break;

                    case 15:
                        DrawUtil.drawImage(g, introImg5, GameScreen.width / 2 - introImg5.getWidth() / 2, 20 - introCount);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText5.paint(g);
                        // && binds tighter than ||, and the second test alone stops at 70, so
                        // introCount never exceeds 70 and the image rises at most 70 px (y from 20
                        // to -50).
                        if (introText5.isDone() && introCount == 70 || introCount + 1 > 70) {
                            break;
                        }
                        introCount++;
                        frameCount++;
                        break;

                    case 16:
                        DrawUtil.drawImage(g, introImg5, GameScreen.width / 2 - introImg5.getWidth() / 2, 20 - introCount);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText5.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            introCount = 0;
                            animSteps = 17;
                            break;
                        }
                        frameCount++;
                        break;

                    case 17:
                        DrawUtil.drawImage(g, introImg6, GameScreen.width / 2 - introImg6.getWidth() / 2, 20 - introCount);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText6.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 255 - 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            animSteps = 18;
                            break;
                        }
                        introCount++;
                        frameCount++;
                        break;

                    case 18:
                        DrawUtil.drawImage(g, introImg6, GameScreen.width / 2 - introImg6.getWidth() / 2, 20 - introCount);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText6.paint(g);
                        // As in step 15, the second test alone caps frameCount at 130.
                        if (introText6.isDone() && frameCount == 130 || frameCount + 1 > 130) {
                            break;
                        }
                        introCount++;
                        frameCount++;
                        break;

                    case 19:
                        DrawUtil.drawImage(g, introImg6, GameScreen.width / 2 - introImg6.getWidth() / 2, 20 - introCount);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introText6.paint(g);
                        drawFade(g, 0, 0, GameScreen.width, GameScreen.height, 63 * frameCount, 0);
                        if (frameCount == 4) {
                            frameCount = 0;
                            introCount = 0;
                            // animSteps becomes 20, which draws nothing further. stageId is set
                            // and the mode-3 resources are released before loadScene(30) runs.
                            animSteps++;
                            releaseByState((byte) 3);
                            GameState.stageId = 127;
                            loadScene((byte) 30);
                            break;
                        }
                        frameCount++;
                        break;

                    default:
                        break;
                }
                // The continue hint is drawn on every intro step, on top of the fade overlay.
                DrawUtil.drawText(g, "0\u952e\u7ee7\u7eed", GameScreen.width / 2, GameScreen.height - GameScreen.fontHeight, 16777215, 17);
                // 跳过提示闪烁
                switch (skipBlinkCount % 6) {
                    case 3:
                    case 4:
                    case 5:
                        DrawUtil.drawText(g, "\u8df3\u8fc7", GameScreen.width, GameScreen.height - GameScreen.fontHeight, 16777215, 0, 24);
                        break;
                    case 6:
                        skipBlinkCount = 2;
                        break;
                    default:
                        break;
                }
                skipBlinkCount++;
                break;

            case 4:
                paintMainMenu(g);
                break;

            case 5:
                drawPanel(g, 0, 0, GameScreen.width, 22, true, 16314584);
                DrawUtil.drawText(g, "\u5173\u4e8e", GameScreen.width / 2, 11 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawPanel(g, 0, 22, GameScreen.width, GameScreen.height - 22, true, 16314584);
                DrawUtil.drawImage(g, arrowImg, GameScreen.width - 14 - 4, GameScreen.height - arrowImg.getHeight() - 5, 14, 0, 14, 15);
                sprAbout.paint(g);
                break;

            case 6:
                drawPanel(g, 0, 0, GameScreen.width, 22, true, 16314584);
                DrawUtil.drawText(g, "\u5e2e\u52a9", GameScreen.width / 2, 11 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawPanel(g, 0, 22, GameScreen.width, GameScreen.height - 22, true, 16314584);
                DrawUtil.drawImage(g, arrowImg, GameScreen.width - 14 - 4, GameScreen.height - arrowImg.getHeight() - 5, 14, 0, 14, 15);
                sprHelp.paint(g);
                break;

            case 7: {
                drawPanel(g, 0, 0, GameScreen.width, 30, true, 16314584);
                DrawUtil.drawText(g, "\u8bbe\u7f6e", GameScreen.width / 2, 15 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawPanel(g, 0, 30, GameScreen.width, GameScreen.height - 30, true, 16314584);
                String s1 = (musicOn) ? "\u5f00\u542f" : "\u5173\u95ed";
                String s2 = (vibrationOn) ? "\u5f00\u542f" : "\u5173\u95ed";
                String s3 = (showPlayerTitle) ? "\u663e\u793a" : "\u9690\u85cf";
                String s4 = (enemyInfoVisible) ? "\u663e\u793a" : "\u9690\u85cf";
                String[] as = {
                        "\u6e38\u620f\u97f3\u4e50\uff1a" + s1,
                        "\u624b\u673a\u9707\u52a8\uff1a" + s2,
                        "\u73a9\u5bb6\u79f0\u53f7\uff1a" + s3,
                        "\u654c\u4eba\u4fe1\u606f\uff1a" + s4
                };
                for (int j1 = 0; j1 < as.length; j1++) {
                    // Rows are centred as a block. For example, with 4 rows, fontHeight 16 and
                    // height 320, the first row is at 160 - 8 - 32 = 120, then 136, 152 and 168.
                    // The selected row is red (0xFF0000) and the others are white.
                    DrawUtil.drawText(g, as[j1], GameScreen.width / 2, GameScreen.height / 2 - GameScreen.fontHeight / 2 - as.length / 2 * GameScreen.fontHeight + j1
                            * GameScreen.fontHeight, (settingsIndex != j1) ? 16777215 : 16711680, 0, 17);
                }
                DrawUtil.drawImage(g, arrowImg, GameScreen.width - 14 - 4, GameScreen.height - arrowImg.getHeight() - 5, 14, 0, 14, 15);
                break;
            }

            case 8:
                DrawUtil.fillRect(g, 0, 0, GameScreen.width, GameScreen.height, 0);
                DrawUtil.drawText(g, "\u8bfb\u53d6\u8fdb\u5ea61", GameScreen.width / 2, GameScreen.height / 2 - GameScreen.fontHeight - GameScreen.fontHeight / 2, 16777215, 17);
                DrawUtil.drawText(g, "\u8bfb\u53d6\u8fdb\u5ea62", GameScreen.width / 2, GameScreen.height / 2 + GameScreen.fontHeight - GameScreen.fontHeight / 2, 16777215, 17);
                break;

            case 9:
                DrawUtil.drawImage(g, confirmImg, GameScreen.width / 2 - confirmImg.getWidth() / 2, GameScreen.height / 2 - confirmImg.getHeight());
                DrawUtil.drawImage(g, confirmKeysImg, 0, GameScreen.height - 19, 0, 0, 37, 19);
                DrawUtil.drawImage(g, confirmKeysImg, GameScreen.width - 37, GameScreen.height - 19, 37, 0, 37, 19);
                break;

            case 10:
                // Modes 10, 11, 31, 33 and 36 call updateGame before paintBattle, so play keeps
                // running under their overlays; mode 127 paints the battle without updating it.
                updateGame();
                paintBattle(g);
                paintGameMenu(g);
                break;

            case 11:
                updateGame();
                paintBattle(g);
                // These coordinates are fixed and do not follow GameScreen.width or height.
                PanelDrawer.drawPanel(g, 32, 56, 176, 183, true, 16314584);
                PanelDrawer.drawPanel(g, 32, 239, 176, 25, true, 16314584);
                DrawUtil.drawImage(g, arrowImg, 37, 259 - arrowImg.getHeight(), 0, 0, 14, 15);
                DrawUtil.drawImage(g, arrowImg, 203 - arrowImg.getWidth() / 2, 259 - arrowImg.getHeight(), 14, 0, 14, 15);
                scrollPanel.paint(g);
                // || short-circuits: when key 1 is consumed, key 15 is not tested on this call.
                // Down is handled before up, so both can apply in the same call.
                if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
                    scrollPanel.scrollDown();
                }
                if (!GameScreen.tryConsumeKey(0, 2) && !GameScreen.tryConsumeKey(9, 2)) {
                    break;
                }
                scrollPanel.scrollUp();
                break;

            case 13:
                paintRecords(g);
                break;

            case 20:
                paintEnding(g);
                break;

            case 30:
                DrawUtil.drawImage(g, titleBgImg, 0, 0);
                DrawUtil.drawText(g, titleText, GameScreen.width / 2, GameScreen.height - GameScreen.fontHeight, 16777215, 17);
                if (!animating) {
                    // initGame runs on every call in mode 30 while no transition is active.
                    initGame();
                }
                break;

            case 31:
                updateGame();
                paintBattle(g);
                gameData.processFrame();
                break;

            case 32:
                paintResult(g);
                break;

            case 33:
                updateGame();
                paintBattle(g);
                drawPanel(g, GameScreen.width / 2 - 88, GameScreen.height / 2 - 104, 176, 208, true, 16314584);
                DrawUtil.drawImage(g, menuBgImg, GameScreen.width / 2 - menuBgImg.getWidth() / 2, GameScreen.height / 2 - menuBgImg.getHeight() / 2);
                // Row height is the menuItemsImg height / 7, and the trailing + menuIndex adds one
                // pixel per row. For example, with height 140 and menuIndex 2, the cursor is
                // centred 40 + 10 + 2 px below the list top.
                DrawUtil.drawImage(g, menuCursorImg, GameScreen.width / 2 - menuCursorImg.getWidth() / 2 + 6,
                        GameScreen.height / 2 - menuItemsImg.getHeight() / 2 + menuIndex * menuItemsImg.getHeight() / 7
                        + menuItemsImg.getHeight() / 7 / 2 - menuCursorImg.getHeight() / 2 + menuIndex);
                // 左半为普通项，右半为选中项（共 7 行）
                DrawUtil.drawImage(g, menuItemsImg, GameScreen.width / 2 - menuItemsImg.getWidth() / 4, GameScreen.height / 2 - menuItemsImg.getHeight() / 2, 0, 0,
                        menuItemsImg.getWidth() / 2, menuItemsImg.getHeight());
                // The selected row is copied from the right half at the same row and drawn over
                // the left-half list. x = width/2 - imgWidth/4 centres the half-width strip.
                // menuIndex * h / 7 multiplies before dividing, so rows keep their proportional
                // positions when the height is not a multiple of 7.
                DrawUtil.drawImage(g, menuItemsImg, GameScreen.width / 2 - menuItemsImg.getWidth() / 4,
                        GameScreen.height / 2 - menuItemsImg.getHeight() / 2 + menuIndex * menuItemsImg.getHeight() / 7,
                        0 + menuItemsImg.getWidth() / 2, 0 + menuIndex * menuItemsImg.getHeight() / 7, menuItemsImg.getWidth() / 2,
                        menuItemsImg.getHeight() / 7);
                DrawUtil.drawImage(g, arrowImg, GameScreen.width / 2 - 88 + 4, GameScreen.height / 2 + 104 - arrowImg.getHeight() - 5, 0, 0, 14, 15);
                DrawUtil.drawImage(g, arrowImg, GameScreen.width / 2 + 88 - 14 - 4, GameScreen.height / 2 + 104 - arrowImg.getHeight() - 5, 14, 0, 14, 15);
                break;

            case 35:
                paintStatus(g);
                break;

            case 36:
                updateGame();
                paintBattle(g);
                popupMenu.paint(g);
                break;

            case 51:
                DrawUtil.drawImage(g, waitImg, GameScreen.width / 2 - waitImg.getWidth() / 2, GameScreen.height / 2 - waitImg.getHeight() / 2);
                waitFrames++;
                // The mode is left only after more than 30 calls, and only once gameData is no
                // longer busy.
                if (waitFrames > 30 && !gameData.isBusy()) {
                    startTransition((byte) 30, (byte) 1, 10);
                }
                break;

            case 100:
                extraScreen.paint(g);
                break;

            case 126:
                DrawUtil.fillRect(g, 0, 0, GameScreen.width, GameScreen.height, 0);
                DrawUtil.drawImage(g, cgImg, 0, 0);
                cgInfo.paint(g);
                switch (skipBlinkCount % 6) {
                    case 3:
                    case 4:
                    case 5:
                        DrawUtil.drawText(g, "\u8df3\u8fc7", GameScreen.width, GameScreen.height - GameScreen.fontHeight, 16777215, 0, 24);
                        break;
                    case 6:
                        skipBlinkCount = 2;
                        break;
                    default:
                        break;
                }
                skipBlinkCount++;
                break;

            case 127:
                paintBattle(g);
                paintPlaying(g);
                break;

            default:
                break;
        }
        menuText.paint(g);
        // The notice is hidden in modes 30 and 51, and its countdown pauses there because the
        // decrement sits inside the same test.
        if (GameState.mode != 30 && GameState.mode != 51 && saveNoticeFrames > 0) {
            DrawUtil.fillRect(g, 0, 85, GameScreen.width, GameScreen.fontHeight + 2, 0);
            DrawUtil.drawText(g, "\u6e38\u620f\u5df2\u4fdd\u5b58", GameScreen.width / 2, 86, 16777215, 17);
            saveNoticeFrames--;
        }
        // The transition is drawn after everything else, including menuText and the save notice,
        // so it covers the whole frame.
        if (animating) {
            switch (effectType) {
                case 1:
                    drawTransition(g);
                    break;

                case 2:
                    drawTransition(g);
                    break;

                default:
                    break;
            }
            if (fadingIn) {
                // Because of integer division, width 240 with totalSteps 7 gives 34 px per step,
                // so the first phase needs stepCount 8 (272 > 240) rather than 7.
                if (stepCount >= totalSteps && GameScreen.width / totalSteps * stepCount > GameScreen.width) {
                    if (delayCount == 0) {
                        fadingIn = false;
                        // stepCount is reset to 0 and then incremented below, so the second phase
                        // starts at 1 and clears animating once it reaches totalSteps.
                        stepCount = 0;
                        // The leaving mode's resources are released before loadScene(nextState).
                        // Modes 32 and 51 always save slot 127 first; mode 31 saves only when
                        // stageId is 126.
                        switch (GameState.mode) {
                            case 30:
                                releaseByState((byte) 30);
                                break;

                            case 31:
                                switch (GameState.stageId) {
                                    case 126:
                                        gameData.saveGameSlot((byte) 127, true);
                                        releaseByState((byte) 31);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 32:
                            case 51:
                                gameData.saveGameSlot((byte) 127, true);
                                releaseByState(GameState.mode);
                                break;

                            case 126:
                                releaseByState((byte) 126);
                                break;

                            default:
                                break;
                        }
                        loadScene(nextState);
                    } else {
                        delayCount--;
                    }
                }
            } else if (stepCount >= totalSteps) {
                animating = false;
            }
            stepCount++;
        }
    }
}
