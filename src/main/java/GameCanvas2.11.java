import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
    /**
     * bonusTimer selects the tab, 0 to 4. Unselected tab heads are drawn before the main panel and
     * the selected one after it, so only the selected head overlaps the panel edge.
     */
    private void drawTabContent(Graphics g) {
        DrawUtil.fillRect(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0x402818);
        for (int i = 0; i < 5; i++) {
            if (bonusTimer != i) {
                DrawUtil.drawImage(g, pageBox21, 1 + i * 48, 1);
                // Tab labels are 25x13 cells in backIcon: row y 0 for the selected tab and y 13
                // for the others, column i*25.
                DrawUtil.drawImageRegion(g, backIcon, 10 + i * 48, 6, i * 25, 13, 25, 13);
            }
        }
        drawRoundedPanel(g, 1, 21, 238, 298, true, 0xF8F0D8);
        for (int i = 0; i < 5; i++) {
            if (bonusTimer == i) {
                DrawUtil.drawImage(g, pageBox12, 1 + i * 48, 1);
                if (popupState == 0) {
                    // Centres the check mark near the middle of the 25-pixel label (10+i*48+14) at
                    // y 15.
                    DrawUtil.drawImage(g, itemIconImage, 10 + i * 48 + 12 + 2 - itemIconImage.getWidth() / 2, 15 - itemIconImage.getHeight() / 2);
                }
                DrawUtil.drawImageRegion(g, backIcon, 10 + i * 48, 6, i * 25, 0, 25, 13);
            }
        }
        switch (bonusTimer) {
            case 0: {
                DrawUtil.drawImage(g, pageImageC, 6, 26);
                //头像框矩形
                drawFilledPanel(g, 10, 38, 109, 109, 127, 0);
                drawRoundedPanel(g, 120, 38, 111, 109, true, 0xF8F0D8);
                drawRoundedPanel(g, 10, 159, 0xdc, 94, true, 0xF8F0D8);
                drawRoundedPanel(g, 10, 266, 0xdc, 40, true, 0xF8F0D8);
                DrawUtil.drawImageRegion(g, barFrame, 126, 45, 0, 0, 47, 11);
                DrawUtil.drawImageRegion(g, barFrame, 126, 67, 0, 11, 47, 11);
                DrawUtil.drawImageRegion(g, barFrame, 126, 80, 0, 22, 47, 11);
                DrawUtil.drawImageRegion(g, barFrame, 126, 102, 0, 33, 47, 11);
                DrawUtil.drawImageRegion(g, barFrame, 126, 126, 0, 44, 47, 11);
                for (int i = 0; i < 5; i++) {
                    // The five stat labels sit at y 171+i*14. The matching values are at 172, 186,
                    // 200, 214 and 228.
                    DrawUtil.drawImageRegion(g, barFrame, 24, 171 + i * 14, 0, 55 + i * 11, 47, 11);
                }
                drawFrameTop(g, 123, 60, 104);
                drawFrameTop(g, 123, 95, 104);
                drawFrameTop(g, 123, 117, 104);
                DrawUtil.drawImage(g, emblem, 14, 48);
                // iconImage holds 15 equal glyph cells; digitFont holds 10.
                DrawUtil.drawNumber(g, iconImage, player.getLevel(), 187, 46, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 1);
                DrawUtil.drawNumber(g, iconImage, player.getHp(), 182, 68, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                // Draws cell 10 of iconImage, assuming 9-pixel cells, at x 183 to 191. The max
                // value starts at 193, just past it.
                DrawUtil.drawImageRegion(g, iconImage, 183, 68, 10 * 9, 0, 9, 10);
                DrawUtil.drawNumber(g, iconImage, player.getMaxHp() + player.computeMaxHp(), 193, 68, iconImage.getWidth() / 15, iconImage.getHeight(), 0,
                        false, 0);
                DrawUtil.drawNumber(g, iconImage, player.getAttack(), 182, 81, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                DrawUtil.drawImageRegion(g, iconImage, 183, 81, 10 * 9, 0, 9, 10);
                DrawUtil.drawNumber(g, iconImage, player.getMaxAttack() + player.computeMaxAttack(), 193, 81, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 0);
                DrawUtil.drawNumber(g, iconImage, player.getExp() + player.computeTotalExp(), 187, 103, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 1);
                DrawUtil.drawNumber(g, digitFont, player.getGold(), 187, 127, digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 1);
                DrawUtil.drawNumber(g, iconImage, player.getPower(), 94, 172, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                // A stat bonus is drawn only when nonzero. Its sign picks both the icon cell and
                // the digit strip.
                if (player.computeDamage() != 0) {
                    drawDirectionIcon(g, player.computeDamage(), 94, 172);
                    drawStatBar(g, player.computeDamage(), 94 + iconImage.getWidth() / 15 + 1, 172);
                }
                DrawUtil.drawNumber(g, iconImage, player.getSpeed(), 94, 186, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                if (player.computeSpeed() != 0) {
                    drawDirectionIcon(g, player.computeSpeed(), 94, 186);
                    drawStatBar(g, player.computeSpeed(), 94 + iconImage.getWidth() / 15 + 1, 186);
                }
                DrawUtil.drawNumber(g, iconImage, player.getCritRate(), 94, 200, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                if (player.computeHitRate() != 0) {
                    drawDirectionIcon(g, player.computeHitRate(), 94, 200);
                    drawStatBar(g, player.computeHitRate(), 94 + iconImage.getWidth() / 15 + 1, 200);
                }
                DrawUtil.drawNumber(g, iconImage, player.getAccuracy(), 94, 214, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                if (player.computeAccuracy() != 0) {
                    drawDirectionIcon(g, player.computeAccuracy(), 94, 214);
                    drawStatBar(g, player.computeAccuracy(), 94 + iconImage.getWidth() / 15 + 1, 214);
                }
                DrawUtil.drawNumber(g, iconImage, player.getEvasion(), 94, 228, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                if (player.computeEvasion() != 0) {
                    drawDirectionIcon(g, player.computeEvasion(), 94, 228);
                    drawStatBar(g, player.computeEvasion(), 94 + iconImage.getWidth() / 15 + 1, 228);
                }
                DrawUtil.drawImageRegion(g, barBack, 164, 185, 0, 0, 49, 14);
                // Only state values 0 to 2 pick a 25-pixel label (source x 49, 74 or 99). Any
                // other value draws nothing.
                switch (state) {
                    case 0:
                        DrawUtil.drawImageRegion(g, barBack, 176, 213, 49, 0, 25, 14);
                        break;
                    case 1:
                        DrawUtil.drawImageRegion(g, barBack, 176, 213, 74, 0, 25, 14);
                        break;
                    case 2:
                        DrawUtil.drawImageRegion(g, barBack, 176, 213, 99, 0, 25, 14);
                        break;
                    default:
                        break;
                }
                // y = fullHeight - 40. With fullHeight 320, that is 280.
                drawTopBar(g, 35, GameScreen.fullHeight - 24 - 35 + 19, false, false);
                break;
            }
            case 1: {//技能Tab
                DrawUtil.drawImage(g, pageImageC, 6, 26);
                DrawUtil.drawImage(g, pageImageB, 15, 47);
                drawRoundedPanel(g, 105, 45, 126, 207, true, 0xF8F0D8);
                drawRoundedPanel(g, 154, 225, 77, 27, true, 0xF8F0D8);
                DrawUtil.drawImage(g, pageBox11, 154 + 9, 231);
                DrawUtil.drawNumber(g, iconImage, player.getTurnCount(), 222, 231 + 2, iconImage.getWidth() / 15, iconImage.getHeight(), 0, false, 2);
                drawFilledPanel(g, 12, 256, 220, 50, 127, 0);//底部背景暗色条
                DrawUtil.drawImage(g, coinIcon, 8, 253);//底部banner
                // Vertical connectors sit at 117+i*39+10, which is 127, 166 and 205. Column 1's
                // lower connector is only 20 tall, and its name table lists rows 0 to 4 only.
                DrawUtil.fillRect(g, 127, 75, 4, 40, 0x782810);
                DrawUtil.fillRect(g, 166, 75, 4, 40, 0x782810);
                DrawUtil.fillRect(g, 205, 75, 4, 40, 0x782810);
                DrawUtil.fillRect(g, 127, 156, 4, 39, 0x782810);
                // Ends the column 1 connector after 20 pixels.
                DrawUtil.fillRect(g, 166, 156, 4, 20, 0x782810);
                DrawUtil.fillRect(g, 205, 156, 4, 39, 0x782810);
                for (int i = 0; i < counts.length; i++) {
                    for (int j = 0; j < counts[i].length; j++) {
                        // Rows 3 and up sit 10 pixels lower, leaving a gap under row 2. For
                        // example, column 1, row 3 draws its frame at (117+39, 53+78+10) = (156,
                        // 141).
                        int yy;
                        if (j > 2) {
                            yy = 10;
                        } else {
                            yy = 0;
                        }
                        // The skill icon sits 2 pixels inside its frame. Its 20x20 source is at
                        // (i*20, j*20) in both atlases, so both atlases must share that layout.
                        if (counts[i][j][0] == 0) {
                            //未学习
                            DrawUtil.drawImageRegion(g, moneyIcon,
                                    (117 + i * 39 + 2), (53 + j * 26 + yy + 2),
                                    0 + i * 20, 0 + j * 20,
                                    20, 20);
                        } else {
                            DrawUtil.drawImageRegion(g, levelBadge,
                                    (117 + i * 39 + 2), (53 + j * 26 + yy + 2),
                                    0 + i * 20, 0 + j * 20,
                                    20, 20);
                        }
                        // The frame is drawn after the icon so it overlaps the icon's edges.
                        DrawUtil.drawImage(g, fightIconSkill,
                                117 + i * 39, 53 + j * 26 + yy);
                    }
                }
                if (popupState != 0) {
                    // Nonzero skill-tab mode cues (bevel, pulse, detail panel) only draw while
                    // popupState is nonzero; popupState 0 instead shows the check mark on the
                    // selected tab.
                    DrawUtil.drawImageRegion(g, pageBack, 12, 267, nodeOffsets[cursorCol][cursorRow][2] * 13, 0, 13, 25);
                    int yy;
                    if (cursorRow > 2) {
                        yy = 10;
                    } else {
                        yy = 0;
                    }
                    DrawUtil.drawImageRegion(g,
                            pageImageA,
                            7 + nodeOffsets[cursorCol][cursorRow][0],
                            40 + nodeOffsets[cursorCol][cursorRow][1],
                            0, 0, 13, 13);
                    // The 32x32 cursor is centred on the 24-pixel cell (cell origin +12-16).
                    // pulseFrame<<5 picks the source x of 0 or 32.
                    DrawUtil.drawImageRegion(g, arrowImage3,
                            (117 + 39 * cursorCol + 12 - 16),
                            (53 + 26 * cursorRow + 12 - 16 + yy),
                            0 + (pulseFrame << 5), 0, 32, 32);
                    // Bevel colour rules. With turn count above 0, an unlearned skill gets green
                    // only if the level passes skillData[..][0], gold passes skillData[..][2], and
                    // its prerequisite (skillData[..][1], a row in the same column, -1 for none)
                    // has level above 0; otherwise red. A learned skill below skillData[..][3]
                    // gets yellow, and at that cap magenta. With turn count 0, unlearned is red
                    // and the rest are coloured the same way.
                    if (player.getTurnCount() > 0) {
                        if (counts[cursorCol][cursorRow][0] == 0) {
                            if (player.getLevel() >= skillData[cursorCol][cursorRow][0] && player.getGold() >= skillData[cursorCol][cursorRow][2]) {
                                if (skillData[cursorCol][cursorRow][1] == -1) {
                                    if (counts[cursorCol][cursorRow][0] == 0) {
                                        // The bevel is inset 5 pixels into the 32-pixel cursor
                                        // box, giving a 22x22 square.
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0x00FF00);
                                    } else {
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xFFFF00);
                                    }
                                } else if (counts[cursorCol][skillData[cursorCol][cursorRow][1]][0] > 0) {
                                    if (counts[cursorCol][cursorRow][0] == 0) {
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0x00FF00);
                                    } else {
                                        drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                                (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xFFFF00);
                                    }
                                } else {
                                    drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                            (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xff0000);
                                }
                            } else {
                                drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                        (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xff0000);
                            }
                        } else if (counts[cursorCol][cursorRow][0] < skillData[cursorCol][cursorRow][3]) {
                            drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                    (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xFFFF00);
                        } else {
                            //已满级
                            drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                    (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xff00ff);
                        }
                    } else {
                        if (counts[cursorCol][cursorRow][0] < skillData[cursorCol][cursorRow][3]) {
                            if (counts[cursorCol][cursorRow][0] == 0) {
                                drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                        (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xff0000);
                            } else {
                                drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                        (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xFFFF00);
                            }
                        } else {
                            //已满级
                            drawGlowFrame(g, (117 + 39 * cursorCol + 12 - 16) + 5,
                                    (53 + 26 * cursorRow + 12 - 16 + 5) + yy, 22, 22, 0xff00ff);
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
                        DrawUtil.drawImageRegion(g, levelBadge, 39, 63,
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
                        if (counts[cursorCol][cursorRow][0] == skillData[cursorCol][cursorRow][3]) {
                            color = 0xff9000;
                        } else {
                            if (counts[cursorCol][cursorRow][0] == 0) {
                                color = 0xFFFFFF;//未学
                            } else if (counts[cursorCol][cursorRow][0] <= 3) {
                                color = 0x00FF00;
                            } else if (counts[cursorCol][cursorRow][0] <= 6) {
                                color = 0x0000FF;
                            } else if (counts[cursorCol][cursorRow][0] <= 9) {
                                color = 0xdd00ff;
                            }
                        }
                        DrawUtil.drawText(g, name, 67, 73 - GameScreen.fontHeight / 2, 0xff0000, 0, 0);
                        // The anchor 24 equals Graphics.TOP | Graphics.RIGHT, so the level text
                        // ends at x 200.
                        DrawUtil.drawText(g, "等级:" + counts[cursorCol][cursorRow][0] + "/" + skillData[cursorCol][cursorRow][3], 200, 73 - GameScreen.fontHeight / 2, color, 0, 24);
                        drawRoundedPanel(g, 32, 90, 176, 148, true, 0xF8F0D8);
                        detailPanel.paint(g);
                        drawRoundedPanel(g, 32, 238, 176, 26, true, 0xF8F0D8);
                        DrawUtil.drawImageRegion(g, arrowIcon, 32 + 4, 264 - arrowIcon.getHeight() - 5, 0, 0, 14, 15);
                        DrawUtil.drawImageRegion(g, arrowIcon, 190, 264 - arrowIcon.getHeight() - 5, 14, 0, 14, 15);
                    }
                    // The cell panel is painted after the detail panel, so it stays on top of it.
                    cellGrid[cursorCol][cursorRow].paint(g);
                }
                infoPanel.paint(g);
                bottomPanel.paint(g);
                DrawUtil.drawImageRegion(g, badgeImageC, 220 - badgeImageC.getWidth() / 4,
                        35 - badgeImageC.getHeight() / 2, 0 + animFrame2 * badgeImageC.getWidth() / 4, 0,
                        badgeImageC.getWidth() / 4, badgeImageC.getHeight());
                // Advances one frame per paint and stops after frame 3. One gold change therefore
                // plays the four-frame strip once, then rests on frame 0. The icon above has
                // already drawn the pre-increment frame.
                if (player.goldAnimating) {//coin animate
                    if (animFrame2 + 1 < 4) animFrame2++;
                    else {
                        animFrame2 = 0;
                        player.goldAnimating = false;
                    }
                }
                // The gold digits start 5 pixels left of the coin frame, whose left edge is at 220
                // minus one frame width.
                DrawUtil.drawNumber(g, digitFont, player.getGold(), 220 - badgeImageC.getWidth() / 4 - 5,
                        35 - digitFont.getHeight() / 2, digitFont.getWidth() / 10, digitFont.getHeight(), 0, false, 2);
                if (pending) {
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
                    // The box is centred on halfWidth/2 with 10 pixels of padding on each side.
                    // The text anchor 17 is TOP | HCENTER.
                    drawRoundedPanel(g, GameScreen.halfWidth / 2 - GameScreen.font.stringWidth(tips) / 2 - 10, GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2 - 10,
                            GameScreen.font.stringWidth(tips) + 20, GameScreen.fontHeight + 20, true, 0xF8F0D8);
                    DrawUtil.drawText(g, tips, GameScreen.halfWidth / 2, GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2, 0, 17);
                }
                break;
            }
            case 2: {
                DrawUtil.drawImage(g, pageImageC, 6, 26);
                paintUpgradeScreen(g);
                break;
            }
            case 3: {
                DrawUtil.drawImage(g, pageImageC, 6, 26);
                drawSlotMenu(g);
                break;
            }
            case 4: {
                DrawUtil.drawImage(g, pageImageC, 6, 26);
                drawFilledPanel(g, 17, 41, 207, 254, 127, 0x32241B);
                dialog.paintLines(g);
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
            DrawUtil.drawImageRegion(g, iconImage, 94, textY, 13 * 9, 0, 9, 10);
        } else {
            DrawUtil.drawImageRegion(g, iconImage, 94, textY, 14 * 9, 0, 9, 10);
        }
    }

    /**
     * Non-negative deltas use the barFull digits and negative ones use barEmpty. Both strips are
     * read as 10 cells.
     */
    private void drawStatBar(Graphics g, int delta, int textX, int textY) {
        if (delta >= 0) {
            DrawUtil.drawNumber(g, barFull, delta, textX, textY, barFull.getWidth() / 10, barFull.getHeight(), 0, false, 0);
        } else {
            DrawUtil.drawNumber(g, barEmpty, delta, textX, textY, barFull.getWidth() / 10, barEmpty.getHeight(), 0, false, 0);
        }
    }
}
