import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the status bar, the centre option menu and the two-tab item page.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
	// 状态栏：5个图标槽，第3~5个槽按状态显示充能进度
	private void drawTopBar(Graphics g, int x, int y, boolean bool, boolean bool1) {
		if (bool) {
			drawRoundedPanel(g, 0, y, GameScreen.halfWidth, 25, true, 16314584);
		}
		// Per-slot icon index into iconImage, whose cells are 9 px wide; entry i belongs to slot
		// i.
		byte[] tempSkillIds = { 7, 9, 11, 0, 12 };
		for (int i = 0; i < 5; i++) {
			DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16314584);// 图标槽的底色
			if (i >= 2) {
				int frameY = 0;
				int stateRow = 0;
				switch (i) {
				case 2:
					if (!player.attackA.isActive()) {
						frameY = 0;
					} else {
						frameY = 40;
						stateRow = 2;
					}
					break;
				case 3:
					if (player.player.isOnGround()) {// 迪迦在不在
						frameY = 0;
					} else {
						frameY = 40;
						stateRow = 2;
					}
					break;
				case 4:
					if (!player.attackB.isActive()) {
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
				if (counts[i - 2][stateRow][0] > 0) {
					switch (i) {
					case 2:

						if (player.getReviveCost() <= player.getAttack()) {
							DrawUtil.drawRegion(g, levelBadge, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						} else {
							DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						}

						if (!player.attackA.isActive()) {
							// Fill height is 20 * recallCharge / getRestCostA() in whole pixels,
							// drawn up from the bottom of the slot. For example, a charge of 5 out
							// of 10 gives a 10 px strip that starts 10 px down. getRestCostA()
							// must not be zero, and the charge must stay within 0..cost for the
							// strip to fit the 20 px slot.
							DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * (recallCharge) / player.getRestCostA()),
									0 + 20 * (i - 2),
									frameY + 0 + (20 - 20 * (recallCharge) / player.getRestCostA()),
									20, 20 * (recallCharge) / player.getRestCostA());
							DrawUtil.drawLine(g, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * recallCharge / player.getRestCostA()),
									35 + i * 33 + 8 + 20,
									y - 4 + (20 - 20 * recallCharge / player.getRestCostA()), 16755234);
							// A charge of exactly 1 covers the whole slot in white for that paint.
							if (recallCharge == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						}
						break;
					case 3:
						// Slot 3 switches its source here. It uses actionHigh against
						// getRestCostC() while player.player is on the field, and actionLow
						// against getRestCostD() otherwise.
						if (player.player.isOnGround()) {
							if (player.getSkillCostA() <= player.getAttack()) {
								DrawUtil.drawRegion(g, levelBadge, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							} else {
								DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							}
							DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * (actionHigh) / player.getRestCostC()),
									0 + 20 * (i - 2),
									frameY + 0 + (20 - 20 * (actionHigh) / player.getRestCostC()),
									20, 20 * (actionHigh) / player.getRestCostC());
							DrawUtil.drawLine(g, 35 + i * 33 + 8, y - 4 + (20 - 20 * actionHigh / player.getRestCostC()),
									35 + i * 33 + 8 + 20, y - 4 + (20 - 20 * actionHigh / player.getRestCostC()),
									16755234);
							if (actionHigh == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						} else {
							if (player.getSkillCostB() <= player.getAttack()) {
								DrawUtil.drawRegion(g, levelBadge, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							} else {
								DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
							}

							DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * (actionLow) / player.getRestCostD()),
									0 + 20 * (i - 2),
									frameY + 0 + (20 - 20 * (actionLow) / player.getRestCostD()),
									20, 20 * (actionLow) / player.getRestCostD());
							DrawUtil.drawLine(g, 35 + i * 33 + 8,
									y - 4 + (20 - 20 * actionLow / player.getRestCostD()),
									35 + i * 33 + 8 + 20,
									y - 4 + (20 - 20 * actionLow / player.getRestCostD()),
									16755234);
							if (actionLow == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						}
						break;
					case 4:

						if (player.getSkillCostC() <= player.getAttack()) {
							DrawUtil.drawRegion(g, levelBadge, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						} else {
							DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
						}

						if (!player.attackB.isActive()) {
							DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8, y - 4 + (20 - 20 * comboCharge / player.getRestCostB()), 0 + 20 * (i - 2), frameY + 0 + (20 - 20 * (comboCharge) / player.getRestCostB()), 20, 20 * comboCharge / player.getRestCostB());
							DrawUtil.drawLine(g, 35 + i * 33 + 8, y - 4 + (20 - 20 * comboCharge / player.getRestCostB()), 35 + i * 33 + 8 + 20, y - 4 + (20 - 20 * comboCharge / player.getRestCostB()), 16755234);
							if (comboCharge == 1) {
								DrawUtil.fillRect(g, 35 + i * 33 + 8, y - 4, 20, 20, 16777215);
							}
						}
						break;
					default:
						break;
					}
				} else {
					DrawUtil.drawRegion(g, moneyIcon, 35 + i * 33 + 8, y - 4, 0 + 20 * (i - 2), frameY + 0, 20, 20);
				}

			}

			DrawUtil.drawImage(g, fightIconSkill, 35 + i * 33 + 6, y - 6);
			if (bool1) {
				DrawUtil.drawRegion(g, iconImage, 35 + i * 33 + 6 + 21, y - 6 + 18, 0 + tempSkillIds[i] * 9, 0, 9, 10);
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
			levelData = new byte[] { 5, 6, 7, 8, 9, 10, 3 };
			set = true;
			break;
		case 2:
			levelData = new byte[] { 4, 3 };
			set = true;
			break;
		case 3:
			levelData = new byte[] { 1, 3 };
			set = true;
			break;
		default:
			break;
		}
		// Types other than 0, 2 and 3 leave levelData, levelText and levelIndex unchanged and
		// load no scene.
		if (set) {
			levelText = new String[levelData.length];
			for (int i = 0; i < levelData.length; i++) {
				// A levelData value with no case here leaves its label null.
				switch (levelData[i]) {
				case 0:
					levelText[i] = "\u6280\u80fd";
					break;
				case 1:

					levelText[i] = "\u4e70\u5356";

					break;
				case 2:
					levelText[i] = "\u4efb\u52a1";
					break;
				case 3:
					levelText[i] = "\u8fd4\u56de";
					break;
				case 4:
					levelText[i] = "\u6218\u7ee9";
					break;
				case 5:
					levelText[i] = "\u9053\u5177";
					break;
				case 6:
					levelText[i] = "\u79d8\u5b9d";
					break;
				case 7:
					levelText[i] = "\u79f0\u53f7";
					break;
				case 8:
					levelText[i] = "\u8fde\u51fb";
					break;
				case 9:
					levelText[i] = "\u6280\u80fd";
					break;
				case 10:
					levelText[i] = "\u79d8\u7c4d";
					break;
				}
			}
			levelIndex = 0;
			loadScene((byte) 10);
		}
	}

	private void drawOptionList(Graphics g) {// 中间的菜单
		// The panel is sized from one label's width plus 10 px on each side. Its top is raised by
		// levelData.length / 2 rows using integer division, so 7 options lift it 3 rows and 2
		// options lift it 1.
		drawRoundedPanel(g, GameScreen.halfWidth / 2 - GameScreen.font.stringWidth("\u8fd4\u56de") / 2 - 10,
				GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2 - levelData.length / 2 * GameScreen.fontHeight - 5,
				GameScreen.font.stringWidth("\u8fd4\u56de") + 20, levelData.length * GameScreen.fontHeight + 10, true,
				16314584);
		for (int i = 0; i < levelData.length; i++) {// 选中项用红色
			if (levelIndex == i) {
				DrawUtil.drawString(g, levelText[i], GameScreen.halfWidth / 2,
						GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2
								- levelData.length / 2 * GameScreen.fontHeight
								+ i * GameScreen.fontHeight,
						0, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
			} else {
				DrawUtil.drawString(g, levelText[i], GameScreen.halfWidth / 2,
						GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2
								- levelData.length / 2 * GameScreen.fontHeight
								+ i * GameScreen.fontHeight,
						0, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	// 标签页
	private void drawTabPanel(Graphics g) {
		DrawUtil.fillRect(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 4204568);
		// Unselected tabs are drawn before the content panel and the selected one after it, so
		// only the selected tab overlaps the panel edge.
		for (int i = 0; i < 2; i++) {
			if (pointsType != i) {
				DrawUtil.drawImage(g, hintFrame, 9 + i * 125, (1));
			}
		}
		// 内容
		drawRoundedPanel(g, 1, (21), 238, 298, true, 16314584);

		for (int i = 0; i < 2; i++) {

			if (pointsType == i) {
				DrawUtil.drawImage(g, pageBox22, 9 + i * 125, (1));
				// 选中标记
				if (cursorX == 0) {
					DrawUtil.drawImage(g, itemIconImage, 9 + i * 125 + 2 + pageBox22.getWidth() / 2 - itemIconImage.getWidth() / 2,
							(4 + pageBox22.getHeight() / 2 - itemIconImage.getHeight() / 2));
				}
			}
		}
		DrawUtil.drawRegion(g, pageImageE, 11 + pageBox22.getWidth() / 2 - 12, (4 + pageBox22.getHeight() / 2 - 6 - 3), 0, 0,
				25, 13);
		DrawUtil.drawRegion(g, pageImageE, 136 + pageBox22.getWidth() / 2 - 12, (4 + pageBox22.getHeight() / 2 - 6 - 3), 0, 13,
				25, 13);
		DrawUtil.drawImage(g, pageImageC, 6, 26);

		switch (pointsType) {
		case 0:

			for (int i = 0; i < 2; i++) {
				if (arrowIndex != i) {
					DrawUtil.drawImage(g, arrowSprite, (12), 60 + i * 44);
				}
			}
			drawRoundedPanel(g, (31), (45), 197, 136, true, 16314584);

			drawFilledPanel(g, (14), (190), 212, 106, 127, 3286043);

			// 背景格子
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					DrawUtil.drawImage(g, categoryImage, 40 + j * 42, 56 + i * 41);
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
						if (((i << 2) + j) < extraItemIds.length) {
							bag.drawItem(g, extraItemIds[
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
							cursorX == 2) {
						// cursorFrame 0-1 selects the first 32 px frame and 2-3 the second, so
						// each frame holds for two paints. It only advances while the cursor cell
						// is being drawn.
						int temp = 0;
						switch (cursorFrame) {
						case 0:
						case 1:
							temp = 0;
							break;
						case 2:
						case 3:
							temp = 1;
							break;
						default:
							break;
						}
						// j + 40 + j * 41 equals the cell x of 40 + j * 42.
						DrawUtil.drawRegion(g, arrowImage3, j + (40) + j * 41 + 17 - arrowImage3.getWidth() / 4,
								56 + 41 * (i - pageIndex) + 17 - arrowImage3.getHeight() / 2, 0 + (temp << 5),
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
			if (cursorX == 2) {
				switch (arrowIndex) {
				case 0:
					if (((cursorPos[1] << 2) + cursorPos[0]) < tabZeroItems.length) {
						bag.drawTooltip(g,
								tabZeroItems[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.slotWidth,
								bag.slotHeight,
								90);

					}
					break;
				case 1:
					if (((cursorPos[1] << 2) + cursorPos[0]) < extraItemIds.length) {
						bag.drawTooltip(g,
								extraItemIds[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.slotWidth,
								bag.slotHeight,
								90);

					}
					break;
				default:
					break;
				}
			}

			for (int i = 0; i < 2; i++) {
				if (arrowIndex == i) {
					DrawUtil.drawImage(g, cellImage, (12), 60 + i * 44);

					if (cursorX == 1) {
						DrawUtil.drawImage(g, itemIconImage, (14) + cellImage.getWidth() / 2 - itemIconImage.getWidth() / 2,
								60 + i * 44 + 3 + cellImage.getHeight() / 2 - itemIconImage.getHeight() / 2);
					}

				}
				DrawUtil.drawRegion(g, itemFrameImage, 17, (68 + i * 44), 0 + i * 13, 0, 13, 25);
			}

			// Scroll bar over slotGrid.length rows, with 3 visible, positioned by pageIndex.
			drawFrame(g, (6 + 200), (40 + 11), 15, 122, slotGrid.length, 3, pageIndex);

			break;
		case 1:

			for (int i = 0; i < 2; i++) {
				if (arrowIndex != i) {
					DrawUtil.drawImage(g, arrowSprite, (12), 60 + i * 44);

				}
			}
			drawRoundedPanel(g, (31), (45), 197, 136, true, 16314584);
			// 说明

			drawFilledPanel(g, (14), (190), 212, 106, 127, 3286043);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					DrawUtil.drawImage(g, categoryImage, 40 + j * 42, 56 + i * 41);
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
							cursorX == 2) {
						int temp = 0;
						switch (cursorFrame) {
						case 0:
						case 1:
							temp = 0;
							break;
						case 2:
						case 3:
							temp = 1;
							break;
						default:
							break;
						}

						DrawUtil.drawRegion(g, arrowImage3, j + (40) + j * 41 + 17 - arrowImage3.getWidth() / 4,
								56 + 41 * (i - pageIndex) + 17 - arrowImage3.getHeight() / 2, 0 + (temp << 5),
								0, 32, 32);
						cursorFrame++;
						if (cursorFrame > 3) {
							cursorFrame = 0;
						}
					}
				}
			}
			if (cursorX == 2) {
				switch (arrowIndex) {
				case 0:
					if (((cursorPos[1] << 2) + cursorPos[0]) < slotItemIds.length) {
						bag.drawTooltip(g,
								slotItemIds[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.slotWidth,
								bag.slotHeight,
								90);

					}
					break;
				case 1:
					if (((cursorPos[1] << 2) + cursorPos[0]) < fullItemIds.length) {
						bag.drawTooltip(g,
								fullItemIds[ (cursorPos[1] << 2) + cursorPos[0]],
								bag.slotWidth,
								bag.slotHeight,
								90);

					}
					break;
				default:
					break;
				}
			}

			for (int i = 0; i < 2; i++) {
				if (arrowIndex == i) {
					DrawUtil.drawImage(g, cellImage, (12), 60 + i * 44);

					if (cursorX == 1) {
						DrawUtil.drawImage(g, itemIconImage, (14) + cellImage.getWidth() / 2 - itemIconImage.getWidth() / 2,
								60 + i * 44 + 3 + cellImage.getHeight() / 2 - itemIconImage.getHeight() / 2);
					}

				}
				DrawUtil.drawRegion(g, itemFrameImage, 17, (68 + i * 44), 0 + i * 13, 0, 13, 25);
			}
			drawFrame(g, (6 + 200), (40 + 11), 15, 122, slotGrid.length, 3, pageIndex);
			break;

		}
		// badgeImageC holds four frames side by side, and animFrame2 picks one of them.
		DrawUtil.drawRegion(g, badgeImageC, (220 - badgeImageC.getWidth() / 4), (35 - badgeImageC.getHeight() / 2), 0 + animFrame2 * badgeImageC.getWidth() / 4, 0,
				badgeImageC.getWidth() / 4, badgeImageC.getHeight());

		// 金钱图标播放一轮4帧动画后停止
		if (player.goldAnimating) {

			// Steps once per paint while goldAnimating. After frame 3 it returns to 0 and clears
			// the flag, so one pass shows all 4 frames.
			if ((animFrame2 + 1) < 4) {
				animFrame2++;
			} else {
				animFrame2 = 0;
				player.goldAnimating = false;
			}
		}

		// digitFont holds ten glyphs of equal width.
		DrawUtil.drawNumber(g, digitFont, player.getGold(), (220 - badgeImageC.getWidth() / 4 - 5),
				(35 - digitFont.getHeight() / 2), (digitFont.getWidth() / 10), (digitFont.getHeight()), 0, false, 2);
		// 画详细信息
		if (detailOpen2) {
			switch (pointsType) {
			case 0:
				switch (arrowIndex) {
				case 0:
					drawCostDialog(g,
							tabZeroItems[
									(cursorPos[1] << 2) + cursorPos[0]]);
					break;
				case 1:
					drawCostDialog(g,
							extraItemIds[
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
		if (mapOpen) {
			drawRoundedPanel(g, GameScreen.halfWidth / 2 - GameScreen.font.stringWidth("\u91d1\u94b1\u4e0d\u8db3") / 2 - 10,
					GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2 - 10,
					GameScreen.font.stringWidth("\u91d1\u94b1\u4e0d\u8db3") + 20, GameScreen.fontHeight + 20, true, 16314584);
			DrawUtil.drawString(g, "\u91d1\u94b1\u4e0d\u8db3", GameScreen.halfWidth / 2, GameScreen.fullHeight / 2 - GameScreen.fontHeight / 2, 0,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

}
