import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布：按当前状态绘制画面，并推进场景之间的过渡。
 */
public final class GameCanvas2 extends Canvas implements Runnable {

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
            DrawUtil.drawText(g, "\u6682\u505c\u4e2d,\u63095\u952e\u7ee7\u7eed", GameScreen.halfWidth / 2, GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2, 16759296, 17);
            return;
        }
        switch (GameState.lastKey) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.halfWidth, GameScreen.fullHeight);
                switch (splashIndex) {
                    case 0:
                        g.drawImage(logoSide, GameScreen.halfWidth / 2 - logoSide.getWidth() / 2,
                                GameScreen.fullHeight / 2 - logoSide.getHeight() / 2, 0);
                        break;
                    case 1:
                        g.drawImage(logoBackground, GameScreen.halfWidth / 2 - logoBackground.getWidth() / 2,
                                GameScreen.fullHeight / 2 - logoBackground.getHeight() / 2, 0);
                        break;
                    case 2:
                        g.drawImage(logoMain, GameScreen.halfWidth / 2 - logoMain.getWidth() / 2,
                                GameScreen.fullHeight / 2 - logoMain.getHeight() / 2, 0);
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
                releaseByState((byte) 0);
                loadScene((byte) 1);
                break;

            case 1:
                DrawUtil.drawImage(g, dialogFrame, GameScreen.halfWidth / 2 - dialogFrame.getWidth() / 2, GameScreen.fullHeight / 2 - dialogFrame.getHeight());
                DrawUtil.drawImage(g, cornerIcon, 0, GameScreen.fullHeight - 19, 0, 0, 37, 19);
                DrawUtil.drawImage(g, cornerIcon, GameScreen.halfWidth - 37, GameScreen.fullHeight - 19, 37, 0, 37, 19);
                break;

            case 2:
                drawScene(g);
                break;

            case 3:
                DrawUtil.fillRect(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0);
                switch (introPhase) {
                    case 0:
                        introPanelA.paint(g);
                        // Fade-in alpha 255 - 63*phaseFrame gives 255, 192, 129, 66 and 3 for
                        // phaseFrame 0 to 4, so a faint overlay remains on the last fade call.
                        // Fade-outs use 63*phaseFrame: 0, 63, 126, 189, 252.
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 255 - 63 * phaseFrame, 0);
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
                        introPanelA.paint(g);
                        break;

                    case 2:
                        introPanelA.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63 * phaseFrame, 0);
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
                                DrawUtil.drawImage(g, phaseImageA, 0, GameScreen.fullHeight - 140 - phaseImageA.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introPanelB.paint(g);
                                fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 189, 0);
                                break;

                            case 6:
                                DrawUtil.drawImage(g, phaseImageA, 0, GameScreen.fullHeight - 140 - phaseImageA.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introPanelB.paint(g);
                                fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 126, 0);
                                break;

                            case 7:
                                DrawUtil.drawImage(g, phaseImageA, 0, GameScreen.fullHeight - 140 - phaseImageA.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introPanelB.paint(g);
                                fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63, 0);
                                break;

                            default:
                                DrawUtil.drawImage(g, phaseImageA, 0, GameScreen.fullHeight - 140 - phaseImageA.getHeight() + phaseOffset / 2);
                                drawTopBar(g, 20);
                                drawBottomBar(g, 135);
                                introPanelB.paint(g);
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
                        DrawUtil.drawImage(g, phaseImageA, 0, GameScreen.fullHeight - 140 - phaseImageA.getHeight() + phaseOffset / 2);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelB.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63 * phaseFrame, 0);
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
                        DrawUtil.drawImage(g, phaseImageB, -8 - (phaseOffset << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introPanelC.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 6;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    case 6:
                        DrawUtil.drawImage(g, phaseImageB, -8 - (phaseOffset << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introPanelC.paint(g);
                        if (phaseOffset < 52) {
                            phaseOffset++;
                            phaseFrame++;
                        }
                        break;

                    case 7:
                        DrawUtil.drawImage(g, phaseImageB, -8 - (phaseOffset << 1), 30);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introPanelC.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63 * phaseFrame, 0);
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
                        DrawUtil.drawImage(g, phaseImageC, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelD.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 9;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    case 9:
                        DrawUtil.drawImage(g, phaseImageC, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelD.paint(g);
                        // Holds once the text is done and phaseFrame has reached 10. phaseFrame
                        // clamps at 10, but phaseOffset keeps rising until then.
                        if (introPanelD.isDone() && phaseFrame == 10) {
                            break;
                        }
                        phaseFrame++;
                        if (phaseFrame > 10) {
                            phaseFrame = 10;
                        }
                        phaseOffset++;
                        break;

                    case 10:
                        DrawUtil.drawImage(g, phaseImageC, 0, 20);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelD.paint(g);
                        // This fade-out goes to white (16777215), and step 11 fades in from white,
                        // unlike the black fades of the other steps.
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63 * phaseFrame, 16777215);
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
                        DrawUtil.drawImage(g, phaseImageD, 0, 30 + phaseOffset % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introPanelE.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 255 - 63 * phaseFrame, 16777215);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 12;
                            break;
                        }
                        phaseFrame++;
                        phaseOffset++;
                        break;

                    case 12:
                        DrawUtil.drawImage(g, phaseImageD, 0, 30 + phaseOffset % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introPanelE.paint(g);
                        // phaseFrame stops at 11 here.
                        if (phaseFrame <= 10) {
                            phaseOffset++;
                            phaseFrame++;
                        }
                        break;

                    case 13:
                        DrawUtil.drawImage(g, phaseImageD, 0, 30 + phaseOffset % 2);
                        drawTopBar(g, 30);
                        drawBottomBar(g, 145);
                        introPanelE.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63 * phaseFrame, 0);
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
                        DrawUtil.drawImage(g, phaseImageE, GameScreen.halfWidth / 2 - phaseImageE.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelF.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 15;
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 15:
                        DrawUtil.drawImage(g, phaseImageE, GameScreen.halfWidth / 2 - phaseImageE.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelF.paint(g);
                        // && binds tighter than ||, and the second test alone stops at 70, so
                        // phaseOffset never exceeds 70 and the image rises at most 70 px (y from 20
                        // to -50).
                        if (introPanelF.isDone() && phaseOffset == 70 || phaseOffset + 1 > 70) {
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 16:
                        DrawUtil.drawImage(g, phaseImageE, GameScreen.halfWidth / 2 - phaseImageE.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelF.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            introPhase = 17;
                            break;
                        }
                        phaseFrame++;
                        break;

                    case 17:
                        DrawUtil.drawImage(g, phaseImageF, GameScreen.halfWidth / 2 - phaseImageF.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelG.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 255 - 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            introPhase = 18;
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 18:
                        DrawUtil.drawImage(g, phaseImageF, GameScreen.halfWidth / 2 - phaseImageF.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelG.paint(g);
                        // As in step 15, the second test alone caps phaseFrame at 130.
                        if (introPanelG.isDone() && phaseFrame == 130 || phaseFrame + 1 > 130) {
                            break;
                        }
                        phaseOffset++;
                        phaseFrame++;
                        break;

                    case 19:
                        DrawUtil.drawImage(g, phaseImageF, GameScreen.halfWidth / 2 - phaseImageF.getWidth() / 2, 20 - phaseOffset);
                        drawTopBar(g, 20);
                        drawBottomBar(g, 135);
                        introPanelG.paint(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 63 * phaseFrame, 0);
                        if (phaseFrame == 4) {
                            phaseFrame = 0;
                            phaseOffset = 0;
                            // introPhase becomes 20, which draws nothing further. stageId is set
                            // and the mode-3 resources are released before loadScene(30) runs.
                            introPhase++;
                            releaseByState((byte) 3);
                            GameState.stageId = 127;
                            loadScene((byte) 30);
                            break;
                        }
                        phaseFrame++;
                        break;

                    default:
                        break;
                }
                // The continue hint is drawn on every intro step, on top of the fade overlay.
                DrawUtil.drawText(g, "0\u952e\u7ee7\u7eed", GameScreen.halfWidth / 2, GameScreen.fullHeight - GameScreen.fontHeight, 16777215, 17);
                // 跳过提示闪烁
                switch (skipBlink % 6) {
                    case 3:
                    case 4:
                    case 5:
                        DrawUtil.drawText(g, "\u8df3\u8fc7", GameScreen.halfWidth, GameScreen.fullHeight - GameScreen.fontHeight, 16777215, 0, 24);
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
                drawRoundedPanel(g, 0, 0, GameScreen.halfWidth, 22, true, 16314584);
                DrawUtil.drawText(g, "\u5173\u4e8e", GameScreen.halfWidth / 2, 11 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawRoundedPanel(g, 0, 22, GameScreen.halfWidth, GameScreen.fullHeight - 22, true, 16314584);
                DrawUtil.drawImage(g, arrowIcon, GameScreen.halfWidth - 14 - 4, GameScreen.fullHeight - arrowIcon.getHeight() - 5, 14, 0, 14, 15);
                aboutInfo.paint(g);
                break;

            case 6:
                drawRoundedPanel(g, 0, 0, GameScreen.halfWidth, 22, true, 16314584);
                DrawUtil.drawText(g, "\u5e2e\u52a9", GameScreen.halfWidth / 2, 11 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawRoundedPanel(g, 0, 22, GameScreen.halfWidth, GameScreen.fullHeight - 22, true, 16314584);
                DrawUtil.drawImage(g, arrowIcon, GameScreen.halfWidth - 14 - 4, GameScreen.fullHeight - arrowIcon.getHeight() - 5, 14, 0, 14, 15);
                helpInfo.paint(g);
                break;

            case 7: {
                drawRoundedPanel(g, 0, 0, GameScreen.halfWidth, 30, true, 16314584);
                DrawUtil.drawText(g, "\u8bbe\u7f6e", GameScreen.halfWidth / 2, 15 - GameScreen.fontHeight / 2, 16711680, 0, 17);
                drawRoundedPanel(g, 0, 30, GameScreen.halfWidth, GameScreen.fullHeight - 30, true, 16314584);
                String s1 = (menuOpen) ? "\u5f00\u542f" : "\u5173\u95ed";
                String s2 = (needsRedraw) ? "\u5f00\u542f" : "\u5173\u95ed";
                String s3 = (musicOn) ? "\u663e\u793a" : "\u9690\u85cf";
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
                    DrawUtil.drawText(g, as[j1], GameScreen.halfWidth / 2, GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2 - as.length / 2 * GameScreen.fontHeight + j1
                            * GameScreen.fontHeight, (settingsIndex != j1) ? 16777215 : 16711680, 0, 17);
                }
                DrawUtil.drawImage(g, arrowIcon, GameScreen.halfWidth - 14 - 4, GameScreen.fullHeight - arrowIcon.getHeight() - 5, 14, 0, 14, 15);
                break;
            }

            case 8:
                DrawUtil.fillRect(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0);
                DrawUtil.drawText(g, "\u8bfb\u53d6\u8fdb\u5ea61", GameScreen.halfWidth / 2, GameScreen.fullHeight / 2 - GameScreen.fontHeight - GameScreen.fontHeight / 2, 16777215, 17);
                DrawUtil.drawText(g, "\u8bfb\u53d6\u8fdb\u5ea62", GameScreen.halfWidth / 2, GameScreen.fullHeight / 2 + GameScreen.fontHeight - GameScreen.fontHeight / 2, 16777215, 17);
                break;

            case 9:
                DrawUtil.drawImage(g, menuImageA, GameScreen.halfWidth / 2 - menuImageA.getWidth() / 2, GameScreen.fullHeight / 2 - menuImageA.getHeight());
                DrawUtil.drawImage(g, menuImageB, 0, GameScreen.fullHeight - 19, 0, 0, 37, 19);
                DrawUtil.drawImage(g, menuImageB, GameScreen.halfWidth - 37, GameScreen.fullHeight - 19, 37, 0, 37, 19);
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
                // These coordinates are fixed and do not follow GameScreen.halfWidth or height.
                drawRoundedPanel(g, 32, 56, 176, 183, true, 16314584);
                drawRoundedPanel(g, 32, 239, 176, 25, true, 16314584);
                DrawUtil.drawImage(g, arrowIcon, 37, 259 - arrowIcon.getHeight(), 0, 0, 14, 15);
                DrawUtil.drawImage(g, arrowIcon, 203 - arrowIcon.getWidth() / 2, 259 - arrowIcon.getHeight(), 14, 0, 14, 15);
                questPanel.paint(g);
                // || short-circuits: when key 1 is consumed, key 15 is not tested on this call.
                // Down is handled before up, so both can apply in the same call.
                if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
                    questPanel.scrollDown();
                }
                if (!GameScreen.tryConsumeKey(0, 2) && !GameScreen.tryConsumeKey(9, 2)) {
                    break;
                }
                questPanel.scrollUp();
                break;

            case 13:
                drawChoiceMenu(g);
                break;

            case 20:
                drawMap(g);
                break;

            case 30:
                DrawUtil.drawImage(g, blockImage, 0, 0);
                DrawUtil.drawText(g, loadingText, GameScreen.halfWidth / 2, GameScreen.fullHeight - GameScreen.fontHeight, 16777215, 17);
                if (!paused) {
                    // initGame runs on every call in mode 30 while no transition is active.
                    initGame();
                }
                break;

            case 31:
                updateGame();
                paintFrame(g);
                player.tickTimers();
                break;

            case 32:
                drawTabContent(g);
                break;

            case 33:
                updateGame();
                paintFrame(g);
                drawRoundedPanel(g, GameScreen.halfWidth / 2 - 88, GameScreen.fullHeight / 2 - 104, 176, 208, true, 16314584);
                DrawUtil.drawImage(g, loadingImageC, GameScreen.halfWidth / 2 - loadingImageC.getWidth() / 2, GameScreen.fullHeight / 2 - loadingImageC.getHeight() / 2);
                // Row height is the loadingImageA height / 7, and the trailing + dialogOffset adds one
                // pixel per row. For example, with height 140 and dialogOffset 2, the cursor is
                // centred 40 + 10 + 2 px below the list top.
                DrawUtil.drawImage(g, loadingImageB, GameScreen.halfWidth / 2 - loadingImageB.getWidth() / 2 + 6,
                        GameScreen.fullHeight / 2 - loadingImageA.getHeight() / 2 + dialogOffset * loadingImageA.getHeight() / 7
                        + loadingImageA.getHeight() / 7 / 2 - loadingImageB.getHeight() / 2 + dialogOffset);
                // 左半为普通项，右半为选中项（共 7 行）
                DrawUtil.drawImage(g, loadingImageA, GameScreen.halfWidth / 2 - loadingImageA.getWidth() / 4, GameScreen.fullHeight / 2 - loadingImageA.getHeight() / 2, 0, 0,
                        loadingImageA.getWidth() / 2, loadingImageA.getHeight());
                // The selected row is copied from the right half at the same row and drawn over
                // the left-half list. x = width/2 - imgWidth/4 centres the half-width strip.
                // dialogOffset * h / 7 multiplies before dividing, so rows keep their proportional
                // positions when the height is not a multiple of 7.
                DrawUtil.drawImage(g, loadingImageA, GameScreen.halfWidth / 2 - loadingImageA.getWidth() / 4,
                        GameScreen.fullHeight / 2 - loadingImageA.getHeight() / 2 + dialogOffset * loadingImageA.getHeight() / 7,
                        0 + loadingImageA.getWidth() / 2, 0 + dialogOffset * loadingImageA.getHeight() / 7, loadingImageA.getWidth() / 2,
                        loadingImageA.getHeight() / 7);
                DrawUtil.drawImage(g, arrowIcon, GameScreen.halfWidth / 2 - 88 + 4, GameScreen.fullHeight / 2 + 104 - arrowIcon.getHeight() - 5, 0, 0, 14, 15);
                DrawUtil.drawImage(g, arrowIcon, GameScreen.halfWidth / 2 + 88 - 14 - 4, GameScreen.fullHeight / 2 + 104 - arrowIcon.getHeight() - 5, 14, 0, 14, 15);
                break;

            case 35:
                drawTabPanel(g);
                break;

            case 36:
                updateGame();
                paintFrame(g);
                battleView.paint(g);
                break;

            case 51:
                DrawUtil.drawImage(g, noticeImageA, GameScreen.halfWidth / 2 - noticeImageA.getWidth() / 2, GameScreen.fullHeight / 2 - noticeImageA.getHeight() / 2);
                saveNoticeStep++;
                // The mode is left only after more than 30 calls, and only once no dialog is
                // open.
                if (saveNoticeStep > 30 && !player.isDialogOpen()) {
                    startTransition((byte) 30, (byte) 1, 10);
                }
                break;

            case 100:
                gameData.paint(g);
                break;

            case 126:
                DrawUtil.fillRect(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0);
                DrawUtil.drawImage(g, coverImage, 0, 0);
                cgFinalInfo.paint(g);
                switch (skipBlink % 6) {
                    case 3:
                    case 4:
                    case 5:
                        DrawUtil.drawText(g, "\u8df3\u8fc7", GameScreen.halfWidth, GameScreen.fullHeight - GameScreen.fontHeight, 16777215, 0, 24);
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
        dialog.paintEffects(g);
        // The notice is hidden in modes 30 and 51, and its countdown pauses there because the
        // decrement sits inside the same test.
        if (GameState.lastKey != 30 && GameState.lastKey != 51 && noticeTimer > 0) {
            DrawUtil.fillRect(g, 0, 85, GameScreen.halfWidth, GameScreen.fontHeight + 2, 0);
            DrawUtil.drawText(g, "\u6e38\u620f\u5df2\u4fdd\u5b58", GameScreen.halfWidth / 2, 86, 16777215, 17);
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
                if (fadeStep >= fadeSteps && GameScreen.halfWidth / fadeSteps * fadeStep > GameScreen.halfWidth) {
                    if (slideDelay == 0) {
                        fadingIn = false;
                        // fadeStep is reset to 0 and then incremented below, so the second phase
                        // starts at 1 and clears paused once it reaches fadeSteps.
                        fadeStep = 0;
                        // The leaving mode's resources are released before loadScene(nextState).
                        // Modes 32 and 51 always save slot 127 first; mode 31 saves only when
                        // stageId is 126.
                        switch (GameState.lastKey) {
                            case 30:
                                releaseByState((byte) 30);
                                break;

                            case 31:
                                switch (GameState.stageId) {
                                    case 126:
                                        player.saveMapState((byte) 127, true);
                                        releaseByState((byte) 31);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 32:
                            case 51:
                                player.saveMapState((byte) 127, true);
                                releaseByState(GameState.lastKey);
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
}
