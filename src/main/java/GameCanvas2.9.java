import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Draws the play-screen overlays: notice boxes, damage popups, the combo banner and the HUD.
 * Several timers are decremented inside the draw methods, so each paint moves them on one step and
 * skipping a paint freezes them.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    private void resetSaveNotice() {
        noticeTimer = 10;
    }

    public final void showNotice(byte type, boolean confirmable, boolean cancellable) {
        phase2 = type;
        hintVisible = confirmable;
        questVisible = cancellable;
        switch (type) {
            case 0:
                // Type 0 shows the shorter message when unlock 2 is set.
                if (gameData.isUnlocked((byte)2)) {
                    // The wrap width of 166 is the 176 px panel less a 5 px margin on each side.
                    // Every type from 0 to 9 sets hintLines; any other type keeps the previous
                    // lines.
                    hintLines = Random.wrapText("\u4f60\u88ab\u51fb\u660f\u4e86\u3002", GameScreen.font, 166);
                    break;
                }
                hintLines = Random.wrapText("\u4f60\u88ab\u51fb\u660f\u4e86\u3002\u635f\u593130%\u91d1\u94b1\u4e0e30%\u7ecf\u9a8c\u3002", GameScreen.font, 166);
                break;
            case 1:
                hintLines = Random.wrapText("\u662f\u5426\u8fd4\u56de\u6751\u5e84\uff1f", GameScreen.font, 166);
                break;
            case 2:
                hintLines = Random.wrapText("\u662f\u5426\u8fd4\u56de\u4e3b\u754c\u9762\uff1f", GameScreen.font, 166);
                break;
            case 3:
                hintLines = Random.wrapText("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", GameScreen.font, 166);
                break;
            case 4:
                hintLines = Random.wrapText("\u654c\u4eba\u6b7b\u4ea1\u65f6\u7206\u51fa\u7684\u7d2b\u8272\u5c0f\u7403\u53ef\u589e\u52a0\u4eba\u7269\u7ecf\u9a8c", GameScreen.font, 166);
                break;
            case 5:
                hintLines = Random.wrapText("\u8fde\u51fb\u7ed3\u675f\u65f6\u7206\u51fa\u7684\u6a59\u8272\u5c0f\u7403\u53ef\u6062\u590d\u751f\u547d\u548c\u6c14\u529b\uff0c\u8fde\u51fb\u6570\u8d8a\u9ad8\u6548\u679c\u8d8a\u660e\u663e\u3002", GameScreen.font, 166);
                break;
            case 6:
                // hud.titleIndex must be a valid index into hud.titles here.
                hintLines = Random.wrapText("\u83b7\u5f97\u79f0\u53f7\u201c" + hud.titles[hud.titleIndex] + "\u201d", GameScreen.font, 166);
                break;
            case 7:
                hintLines = Random.wrapText("\u83b7\u5f97\u4efb\u52a1\u7269\u54c1", GameScreen.font, 166);
                break;
            case 8:
                hintLines = Random.wrapText("\u83b7\u5f97\u4efb\u52a1\u7269\u54c1", GameScreen.font, 166);
                break;
            case 9:
                hintLines = Random.wrapText("\u79d8\u5b9d\u83b7\u5f97\u540e\u5c31\u8d77\u4f5c\u7528\uff0c\u591a\u4e2a\u79d8\u5b9d\u6548\u679c\u53ef\u4ee5\u91cd\u53e0\u3002\u4e5f\u53ef\u5bf9\u5176\u5347\u7ea7\uff0c\u63d0\u5347\u6548\u679c\u3002", GameScreen.font, 166);
                break;
        }
        // Starting stage at 5 makes drawNotice grow the panel over five paints. Its width goes
        // 176/5 = 35, then 44, 58, 88 and finally 176, and text appears only at stage 1.
        stage = 5;
        // A recorded last key of 35 is released before the notice takes over input.
        if (GameState.lastKey == 35)
            releaseByState((byte)35);
        player.onKeyPressed((byte)127);
    }

    private void drawNotice(Graphics graphics) {
        // These offsets center the 176 px wide panel on screen.
        int x = GameScreen.halfWidth / 2 - 88;
        // The panel holds 10 px of padding plus one row per line, and 20 px more when either arrow
        // is shown. For example, 3 lines at 16 px give 58, or 78 with arrows.
        int textHeight = hintLines.length * GameScreen.fontHeight + 10;
        if (hintVisible || questVisible)
            textHeight += 20;
        int y = GameScreen.fullHeight / 2 - textHeight / 2;
        // the panel grows in over a few frames before the text is shown
        drawRoundedPanel(graphics, x, y, 176 / stage, textHeight / stage, true, 16314584);
        if (stage == 1) {
            for (int k = 0; k < hintLines.length; k++)
                DrawUtil.drawString(graphics, hintLines[k], x + 88, y + 5 + k * GameScreen.fontHeight, 0, 17);
            if (hintVisible)
                DrawUtil.drawRegion(graphics, arrowIcon, x + 5, y + textHeight - 5 - arrowIcon.getHeight(), 0, 0, 14, 15);
            if (questVisible)
                DrawUtil.drawRegion(graphics, arrowIcon, x + 176 - 5 - arrowIcon.getWidth() / 2, y + textHeight - 5 - arrowIcon.getHeight(), 14, 0, 14, 15);
        } else {
            stage--;
        }
    }

    private void drawChoiceMenu(Graphics graphics) {
        DrawUtil.fillRect(graphics, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0);
        for (int k = 0; k < questLines.length; k++)
            DrawUtil.drawString(graphics, questLines[k], GameScreen.halfWidth / 2, 30 + GameScreen.fontHeight * k, 15856442, 17);
        DrawUtil.drawString(graphics, "\u786e\u5b9a", 5, GameScreen.fullHeight - GameScreen.fontHeight - 5, 15856442, 0);
        DrawUtil.drawString(graphics, "\u8fd4\u56de", GameScreen.halfWidth - 5, GameScreen.fullHeight - GameScreen.fontHeight - 5, 15856442, 24);
    }

    private void runSystemAction(int code) {
        switch (code) {
            case -7:
                for (int k = 0; k < questLines.length; k++)
                    questLines[k] = null;
                questLines = null;
                player.onKeyPressed((byte)4);
                break;
            case -6:
                try {
                    ((MIDlet)_Project.midlet).platformRequest("http://portal.example/wap/s.do?j=3channel");
                    // If platformRequest throws, exit is skipped and the game keeps running.
                    _Project.midlet.exit();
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
                // stepCount of 1800 shows 3.
                String s2 = "\u6e38\u620f\u65f6\u95f4\uff1a" + (player.stepCount / 600) + " ";
                String s3 = s2 + "\n\u6700\u5927\u8fde\u51fb\u6570\uff1a" + player.unlockCount + " ";
                String s4 = s3 + "\n\u6d88\u706d\u654c\u4eba\u603b\u6570\uff1a" + player.killCount + " ";
                text = s4 + "\n\u4f7f\u7528\u9053\u5177\u603b\u6570\uff1a" + player.deathCount + " ";
                break;
            case 6:
                text = Random.extractSection(text, "[other]", "!!", 0);
                break;
        }
        // The panel sits 6 px inside a centered 176x208 frame.
        questPanel = new TextPanel((byte)7, text, GameScreen.halfWidth / 2 - 88 + 6, GameScreen.fullHeight / 2 - 104 + 6, 145, 170, false);
        loadScene((byte)11);
    }

    private void drawLayers(Graphics graphics) {
        int k;
        for (k = 0; k < player.effects.length; k++) {
            // Effects of kind 38 are left out of this pass. Bullets are drawn after the effects so
            // they appear on top.
            if (player.effects[k].isActive() && ((player.effects[k]).kind != 38))
                player.effects[k].draw(graphics);
        }
        for (k = 0; k < player.bullets.length; k++) {
            if (player.bullets[k].isActive())
                player.bullets[k].draw(graphics);
        }
    }

    public final void startQuestFlash() {
        questFlashTimer = 15;
        questX = player.player.posX;
        // The position is taken once, so the flash stays put if the player moves. One text line
        // ends 5 px above the top of the sprite.
        questY = player.player.posY - (player.player).height - 5 - GameScreen.fontHeight;
    }

    private void drawHitsAndBanner(Graphics graphics) {
        // each popup: [0] remaining frames, [1] value, [2] x, [3] y, [4] style
        for (int popup = 0; popup < player.hitPopups.length; popup++) {
            if (player.hitPopups[popup][0] > 0)
                switch (player.hitPopups[popup][4]) {
                    case 0:
                        switch (player.hitPopups[popup][0]) {
                            case 1:
                                DrawUtil.drawNumber(graphics, hudTitle, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                break;
                            case 2:
                                DrawUtil.drawNumber(graphics, hudTitle, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 2;
                                break;
                            case 3:
                                DrawUtil.drawNumber(graphics, hudTitle, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 4;
                                break;
                            case 4:
                                DrawUtil.drawNumber(graphics, hudTitle, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 6;
                                break;
                            case 5:
                                DrawUtil.drawNumber(graphics, hudTitle, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 16, 15, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 8;
                                break;
                        }
                        break;
                    case 1:
                        switch (player.hitPopups[popup][0]) {
                            case 1:
                                DrawUtil.drawImage(graphics, hudImageE, GameState.worldToScreenX(player.hitPopups[popup][2]) - hudImageE.getWidth() / 2, GameState.worldToScreenY(player.hitPopups[popup][3]) - hudImageE.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, hudImageA, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                break;
                            case 2:
                                DrawUtil.drawImage(graphics, hudImageE, GameState.worldToScreenX(player.hitPopups[popup][2]) - hudImageE.getWidth() / 2, GameState.worldToScreenY(player.hitPopups[popup][3]) - hudImageE.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, hudImageA, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 2;
                                break;
                            case 3:
                                DrawUtil.drawImage(graphics, hudImageE, GameState.worldToScreenX(player.hitPopups[popup][2]) - hudImageE.getWidth() / 2, GameState.worldToScreenY(player.hitPopups[popup][3]) - hudImageE.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, hudImageA, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 4;
                                break;
                            case 4:
                                DrawUtil.drawImage(graphics, hudImageE, GameState.worldToScreenX(player.hitPopups[popup][2]) - hudImageE.getWidth() / 2, GameState.worldToScreenY(player.hitPopups[popup][3]) - hudImageE.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, hudImageA, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 6;
                                break;
                            case 5:
                                DrawUtil.drawImage(graphics, hudImageE, GameState.worldToScreenX(player.hitPopups[popup][2]) - hudImageE.getWidth() / 2, GameState.worldToScreenY(player.hitPopups[popup][3]) - hudImageE.getHeight() / 2);
                                DrawUtil.drawNumber(graphics, hudImageA, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), 20, 20, 0, false, 1);
                                player.hitPopups[popup][0]--;
                                player.hitPopups[popup][3] -= 8;
                                break;
                        }
                        break;
                    // Style 2 stays hidden and only counts down while its counter is 7 or more.
                    // Below 7 it is drawn and rises 2 pixels per frame.
                    case 2:
                        if (player.hitPopups[popup][0] < 7) {
                            // The icon sits left of the number by (digits + 2) * glyphWidth / 2.
                            // For example, with a 120 px wide digit strip (12 px glyphs), a value
                            // of 350 puts it 30 px left of the popup x.
                            DrawUtil.drawRegion(graphics, iconImage, GameState.worldToScreenX(player.hitPopups[popup][2]) - ((String.valueOf(player.hitPopups[popup][1])).length() + 2) * (digitFont.getWidth() / 10) / 2, GameState.worldToScreenY(player.hitPopups[popup][3]), 117, 0, 9, 10);
                            DrawUtil.drawNumber(graphics, digitFont, player.hitPopups[popup][1], GameState.worldToScreenX(player.hitPopups[popup][2]), GameState.worldToScreenY(player.hitPopups[popup][3]), digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 1);
                            player.hitPopups[popup][0]--;
                            player.hitPopups[popup][3] -= 2;
                        } else {
                            player.hitPopups[popup][0]--;
                        }
                        break;
                }
        }
        int offset = 0;
        // Only a screenScale of exactly 2 moves the banner 4 px left. Values below 2 or above 2
        // leave it at 0.
        if (screenScale < 1) {
            offset = 0;
        } else {
            if (screenScale < 2) {
                offset = 0;
            } else {
                if (screenScale < 3)
                    offset = -4;
            }
        }
        if (GameState.getStageLevel() > 0) {
            // level is the number of frames left for the full-screen flash.
            if (level > 0) {
                DrawUtil.drawImage(graphics, hudImageD, 0, 0);
                level--;
            }
            // Values 17, 16 and 15 pick the 32x32 frames at x 0, 32 and 64 of a three-frame strip.
            // Case 17 ignores the offset.
            switch (screenHeight2) {
                case 15:
                    DrawUtil.drawRegion(graphics, hudImageC, offset + 193 - hudImageC.getWidth() / 3 / 2, 103 - hudImageC.getHeight() / 2, 64, 0, 32, 32);
                    break;
                case 16:
                    DrawUtil.drawRegion(graphics, hudImageC, offset + 193 - hudImageC.getWidth() / 3 / 2, 103 - hudImageC.getHeight() / 2, 32, 0, 32, 32);
                    break;
                case 17:
                    DrawUtil.drawRegion(graphics, hudImageC, 193 + -hudImageC.getWidth() / 3 / 2, 103 - hudImageC.getHeight() / 2, 0, 0, 32, 32);
                    break;
            }
            DrawUtil.drawNumber(graphics, hudShadow, GameState.getStageLevel(), offset + 205, 90 + hudImageB.getHeight() / 2 - 10, 20, 20, 0, false, 2);
            DrawUtil.drawImage(graphics, hudImageB, offset + 205, 90);
            // The banner countdowns pause while a dialog is open or a boss is adjacent.
            if (!player.isDialogOpen() && !player.hasBossAdjacent()) {
                screenScale--;
                screenHeight2--;
            }
            // Once the countdown passes below zero the run is settled. A count of 15 or more fires
            // five bullets of strength (count/10)^2/4. For example, 25 gives 2*2/4 = 1 and 40
            // gives 4*4/4 = 4. The count is then copied to screenHeight and reset to 0.
            if (screenHeight2 < 0) {
                if (screenWidth >= 15)
                    for (int k = 0; k < 5; k++) {
                        if (GameState.stageId != 126) {
                            // The unlocked[3] flag makes notice 5 appear only once, even though
                            // this sits inside the five-shot loop.
                            if (!player.unlocked[3]) {
                                showNotice((byte)5, true, true);
                                player.unlocked[3] = true;
                            }
                            player.spawnBullet(screenWidth / 10 * (screenWidth / 10) / 4, -15 + Random.nextInt(30), -15 + Random.nextInt(30), GameState.currentMap.viewX() + 218, GameState.currentMap.viewY() + 100);
                        }
                    }
                dialog.onItemGiven(screenWidth);
                // unlockCount only ever grows, keeping the highest count seen.
                if (screenWidth > player.unlockCount)
                    player.unlockCount = screenWidth;
                hud.checkTitle((byte)4);
                hud.checkTitle((byte)5);
                screenHeight = screenWidth;
                screenWidth = 0;
            }
        }
    }

    private void drawHud(Graphics graphics, int offsetX, int offsetY) {
        DrawUtil.drawImage(graphics, menuPanel, 0, 0);
        // Glyph x = 50 in the 5 px digit strip is the eleventh glyph, just past the digits 0 to 9.
        DrawUtil.drawRegion(graphics, menuFrame, 203, 7, 50, 0, 5, 7);
        DrawUtil.drawNumber(graphics, menuFrame, player.getHp(), 202, 7, 5, 7, 0, false, 2);
        DrawUtil.drawNumber(graphics, menuFrame, player.getMaxHp() + player.computeMaxHp(), 209, 7, 5, 7, 0, false, 0);
        if ((player.player).hp > 0)
            fillRectAlpha(graphics, 81, 8, 99 * player.getHp() / (player.getMaxHp() + player.computeMaxHp()), 5, 125, 16711680);
        DrawUtil.drawRegion(graphics, menuFrame, 203, 17, 50, 0, 5, 7);
        DrawUtil.drawNumber(graphics, menuFrame, player.getAttack(), 202, 17, 5, 7, 0, false, 2);
        DrawUtil.drawNumber(graphics, menuFrame, player.getMaxAttack() + player.computeMaxAttack(), 209, 17, 5, 7, 0, false, 0);
        fillRectAlpha(graphics, 81, 18, 99 * player.getAttack() / (player.getMaxAttack() + player.computeMaxAttack()), 5, 125, 255);
        // Ids 0 to 2 mark the first bar row and ids 3 to 5 the second. Any other id draws no
        // marker.
        if (selectedId >= 0)
            switch (selectedId) {
                case 0:
                case 1:
                case 2:
                    DrawUtil.drawImage(graphics, menuCursor, 62, 5);
                    break;
                case 3:
                case 4:
                case 5:
                    DrawUtil.drawImage(graphics, menuCursor, 62, 15);
                    break;
            }
        // iconImage holds 15 glyphs side by side.
        DrawUtil.drawNumber(graphics, iconImage, player.getLevel(), 80, 36 - iconImage.getHeight() / 2, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 1);
        // The exp bar is 140 px, full at level * 100. For example, level 3 with 150 exp gives 70
        // px.
        fillRectAlpha(graphics, 97, 31, 140 * player.getExp() / (player.getLevel() * 100), 3, 125, 16711935);
        DrawUtil.drawRegion(graphics, badgeImageC, 216, 45, 0 + animFrame2 * badgeImageC.getWidth() / 4, 0, badgeImageC.getWidth() / 4, badgeImageC.getHeight());
        // The coin cycles its 4 frames three full times (12 paints) and then stops, resetting
        // goldAnimTimer.
        if ((player.goldAnimating)) {
            if (animFrame2 + 1 < 4) {
                animFrame2++;
            } else {
                animFrame2 = 0;
                if (player.goldAnimTimer + 1 < 3) {
                    player.goldAnimTimer++;
                } else {
                    player.goldAnimating = false;
                    player.goldAnimTimer = 0;
                }
            }
        }
        DrawUtil.drawNumber(graphics, digitFont, player.getGold(), 212, 47, digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 2);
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
}
