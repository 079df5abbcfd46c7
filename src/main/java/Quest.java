/*
 * Loads every quest record from /data_quest.dat into parallel per-quest arrays, and tracks one
 * current quest through the fields index, accepted, finished and progress. Game events call
 * onMonsterKilled, onTrigger, addProgress, onItemGiven and countQuestItem, which compare against
 * conditions[index] and set finished. NPC contact opens the start or turn-in dialogue, handleKey
 * accepts a quest, and onSummaryKey confirms the turn-in and calls completeQuest, which pays the
 * rewards and moves to the next index. The paint methods draw the objective line, NPC markers and
 * flashing hints, and paintEffects advances the tick that makes paintStatus blink. layoutTitle
 * must run before layoutDescription, because the latter reads titleLines and textPadding.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Tracks the single current quest: its index into the tables loaded from /data_quest.dat, whether
 * it is accepted or finished, and its progress. It also draws the status line, markers
 * and dialogs, and applies rewards.
 */
public final class Quest {
	/**
	 * index reaches titles.length once the last quest is done, and hasQuest then turns false.
	 * progress is the count checked against the target byte of counted kinds.
	 */
	public int index = 0, progress;
	/**
	 * accepted stays true from acceptance until completeQuest; finished means the conditions are
	 * met but the quest is not yet turned in.
	 */
	public boolean finished, accepted = false, pendingFlag;
	private String[] titles, descriptions, prefixes, targetNames, suffixes;
	/**
	 * conditions[q][0] picks the kind: 0 is met on acceptance, 1 counts kills, 2 is a trigger or
	 * skill check, 3 is an amount, 4 is a chance-based kill count, 5 is a given amount, 6 is a
	 * collected count and 7 clears a stage. The later bytes are that kind's parameters.
	 */
	public byte[][] startTriggers, endTriggers, conditions;
	/**
	 * Holds (type, value, amount) triples; the parser replaces the initial length-3 row with one
	 * sized from the record's triple count.
	 */
	private short[][] rewardData;
	/**
	 * The full-width space width sets the centering margins: 175 % width / 2 splits the leftover
	 * pixels. With width 12, 175 % 12 = 7 and 7 / 2 = 3.
	 */
	private static int indentWidth = GameScreen.font.stringWidth("\u3000");
	private TextPanel summaryDialog, dialog;
	private GameCanvas2 engine;
	private String[] titleLines, lines;
	private int[] titleColors, lineColors;
	private int textPadding, textOffsetX, textOffsetY, visibleLines, scrollOffset;
	private int panelX = 24, panelY = 43;
	/**
	 * waitCounter counts consecutive key frames for end kind 3; animFrame cycles 0 to 5 for the
	 * marker bob; tick drives the blinking and is advanced only by paintEffects.
	 */
	private int waitCounter = 0, animFrame, tick;
	boolean dialogOpen, summaryOpen;
	private boolean completeFlag;

	public Quest(GameCanvas2 engine) {
		this.engine = engine;

		try {
			// Any exception, such as a missing section or a non-numeric field, is printed and ends
			// the constructor, so arrays assigned before that point stay partly filled.
			String data = PackReader.readTextResource("/data_quest.dat");
			// The quest count sits between [n] and [/n], and every table is sized from it.
			int count = Integer.parseInt(Random.extractSection(data, "[n]", "[/n]", 0));
			this.titles = new String[count];
			this.descriptions = new String[count];
			this.prefixes = new String[count];
			this.targetNames = new String[count];
			this.suffixes = new String[count];

			for(int i = 0; i < count; ++i) {
				// The elements must start as empty strings, because appending to a null element
				// would put the text "null" in front.
				this.titles[i] = new String();
				this.descriptions[i] = new String();
				this.prefixes[i] = new String();
				this.targetNames[i] = new String();
				this.suffixes[i] = new String();
			}

			// Only index 1 of each pair comes from the file; index 0 is set by the parser to a
			// fixed kind.
			this.startTriggers = new byte[count][2];
			this.endTriggers = new byte[count][2];
			this.conditions = new byte[count][];
			this.rewardData = new short[count][3];

			// Each record holds '|'-separated fields; 'e' characters are skipped.
			for(int q = 0; q < count; ++q) {
				// Fields by position: 0 title, 1 description, 2 leading text, 3 target name, 4 trailing
				// text, 5 start NPC, 6 end NPC, 7 condition count N, 8 to N+7 the condition bytes,
				// N+8 the reward triple count R, then 3R reward shorts. With N=2 and R=1, fields 8
				// and 9 are conditions, 10 is R and 11 to 13 hold the triple.
				String section = Random.extractSection(data, "[" + q + "]", "[/" + q + "]", 0);
				// field counts the '|' separators seen so far and so selects which field the
				// current character belongs to.
				int field = 0;
				int conditionCount = 0;
				int conditionIdx = 0;
				int rewardLength = 0;
				int rewardIdx = 0;
				// Collects the digits of numeric fields (5 onward) until the next '|'.
				String value = "";

				for(int pos = 0; pos < section.length(); ++pos) {
					// A field is committed only at its closing '|', so a final field without a
					// trailing '|' is never stored.
					if (!section.substring(pos, pos + 1).equals("|")) {
						if (!section.substring(pos, pos + 1).equals("e")) {
							switch(field) {
								case 0:
									this.titles[q] = new String(this.titles[q] + section.substring(pos, pos + 1));
									break;
								case 1:
									this.descriptions[q] = new String(this.descriptions[q] + section.substring(pos, pos + 1));
									break;
								case 2:
									this.prefixes[q] = new String(this.prefixes[q] + section.substring(pos, pos + 1));
									break;
								case 3:
									this.targetNames[q] = new String(this.targetNames[q] + section.substring(pos, pos + 1));
									break;
								case 4:
									this.suffixes[q] = new String(this.suffixes[q] + section.substring(pos, pos + 1));
									break;
								default:
									value = new String(value + section.substring(pos, pos + 1));
							}
						}
					} else {
						// On '|' the collected value is parsed into whichever table this field
						// position belongs to.
						switch(field) {
							case 5:
								// Start triggers always get kind 0 here and end triggers always
								// get kind 2.
								this.startTriggers[q][0] = 0;
								this.startTriggers[q][1] = (byte)Integer.parseInt(value);
								break;
							case 6:
								this.endTriggers[q][0] = 2;
								this.endTriggers[q][1] = (byte)Integer.parseInt(value);
								break;
							case 7:
								conditionCount = Integer.parseInt(value);
								this.conditions[q] = new byte[conditionCount];
						}

						// This is the range of condition bytes: with conditionCount 2, fields 8
						// and 9.
						if (field > 7 && field <= conditionCount + 7) {
							this.conditions[q][conditionIdx] = (byte)Integer.parseInt(value);
							++conditionIdx;
						}

						// The triple count is multiplied by 3 to give the number of shorts.
						if (field == conditionCount + 8) {
							rewardLength = Integer.parseInt(value) * 3;
							this.rewardData[q] = new short[rewardLength];
						}

						// Reward shorts fill rewardIdx in file order, so position i - 2, i - 1, i
						// of each triple matches type, value and amount.
						if (field > conditionCount + 8 && field <= conditionCount + 8 + rewardLength) {
							this.rewardData[q][rewardIdx] = (short)Integer.parseInt(value);
							++rewardIdx;
						}

						// Resetting the value keeps one field's digits from running into the next
						// field.
						value = "";
						++field;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void layoutTitle(int sw, int sh) {
		// The same margin formula as textOffsetX; the wrap width is 175 minus this margin on both
		// sides.
		textPadding = 175 % indentWidth / 2;
		String[] lines;
		// index >= 0 guards values from setState, which takes a byte; hasQuest covers only the
		// upper bound.
		if (index >= 0 && hasQuest()) {
			lines = Random.wrapText(titles[index], GameScreen.font, 175 - (textPadding << 1));
		} else {
			(lines = new String[1])[0] = "无";
		}

		// The title is stored as wrapped lines, all red, for layoutDescription to place at the
		// top.
		titleLines = new String[lines.length];
		titleColors = new int[lines.length];

		for (int i = 0; i < lines.length; ++i) {
			titleColors[i] = 16711680;
			titleLines[i] = lines[i];
		}

	}

	public final void layoutDescription(int sw, int sh) {
		// Page size is the number of full rows in 240 pixels, and textOffsetY centers the
		// remainder. A font height of 18 gives 13 rows and an offset of 240 % 18 / 2 = 3.
		visibleLines = 240 / GameScreen.fontHeight;
		textOffsetX = 175 % indentWidth / 2;
		textOffsetY = 240 % GameScreen.fontHeight / 2;
		String[] lines;
		if (index >= 0 && hasQuest()) {
			String[] content;
			// Uses the textPadding set by layoutTitle, so calling this first leaves the padding at
			// 0 and titleLines null.
			int contentCount = (content = Random.wrapText(descriptions[index], GameScreen.font, 175 - (textPadding << 1))).length;
			// The combined list is the title lines followed by the wrapped description, with
			// lineColors kept the same length.
			lines = new String[content.length + titleLines.length];
			lineColors = new int[content.length + titleLines.length];

			for (int i = 0; i < titleLines.length; ++i) {
				lines[i] = titleLines[i];
				lineColors[i] = 16711680;
			}

			for (int i = 0; i < contentCount; ++i) {
				lineColors[i + titleLines.length] = 15919310;
				lines[i + titleLines.length] = content[i];
			}
		} else {
			(lines = new String[1])[0] = "无";
		}

		this.lines = new String[lines.length];

		for (int i = 0; i < lines.length; ++i) {
			this.lines[i] = lines[i];
		}

		// Each new layout starts at the top page.
		scrollOffset = 0;
	}

	/**
	 * Once the quest is accepted, draws one page of lines from scrollOffset, skipping rows past
	 * the end; before that, draws the not-accepted text instead.
	 */
	public final void paintLines(Graphics g) {
		if (hasQuest()) {
			if (accepted) {
				for (int i = 0; i < visibleLines; ++i) {
					if (i + scrollOffset < lines.length) {
						DrawUtil.drawString(g, lines[i + scrollOffset], panelX + textOffsetX, panelY + textOffsetY + i * GameScreen.fontHeight, lineColors[i + scrollOffset], 0, 0);
					}
				}
			} else {
				DrawUtil.drawString(g, "未接任务", panelX + textOffsetX, panelY + textOffsetY, 16711680, 0, 0);
			}
		}

	}

	/**
	 * Moves back a page and clamps at 0: with 13 visible and an offset of 5, the result is 0.
	 */
	public final void scrollUp() {
		if (scrollOffset - visibleLines >= 0) {
			scrollOffset -= visibleLines;
		} else {
			scrollOffset = 0;
		}

	}

	/**
	 * Moves forward a page but stops at the last full page. With 30 lines and 13 visible, 0 goes
	 * to 13, and then 13 + 13 is not below 17, so the offset becomes 17.
	 */
	public final void scrollDown() {
		if (lines.length > visibleLines) {
			if (scrollOffset + visibleLines < lines.length - visibleLines) {
				scrollOffset += visibleLines;
			} else {
				scrollOffset = lines.length - visibleLines;
			}
		}

	}

	/**
	 * Nothing is drawn when verifyHash16 returns true, when no quest is accepted, or when index is
	 * negative.
	 */
	public final void paintStatus(Graphics g) {
		if (!GameCanvas2.verifyHash16()) {
			if (accepted) {
				if (index < 0) {
					return;
				}
			} else {
				return;
			}

			String counter = "";
			// Only the counted kinds 1 and 4 show a (progress/target) suffix, and the target is
			// condition byte 3.
			switch(conditions[index][0]) {
				case 1:
				case 4:
					counter = "（" + progress + "/" + conditions[index][3] + "）";
					break;
			}

			// Unfinished quests show leading text, target name, trailing text and counter;
			// finished ones show where to turn in.
			if (!finished) {
				if (!GameState.isInTown()) {
					DrawUtil.drawString(g, String.valueOf(prefixes[index]) + targetNames[index] + suffixes[index] + counter, 2, 46, 16777215, '\u90ff', 0);
					// Repaints the target name in red over the white line, shifted by the leading
					// text's width so the two line up.
					DrawUtil.drawString(g, targetNames[index], 2 + GameScreen.font.stringWidth(prefixes[index]), 46, 16711680, 5263440, 0);
				} else {
					// In town the line blinks: it is drawn on ticks 0 to 4 of every 6 and skipped
					// on tick 5. Outside town it is steady.
					switch(tick % 6) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							DrawUtil.drawString(g, String.valueOf(prefixes[index]) + targetNames[index] + suffixes[index] + counter, 2, 46, 16777215, '\u90ff', 0);
							DrawUtil.drawString(g, targetNames[index], 2 + GameScreen.font.stringWidth(prefixes[index]), 46, 16711680, 5263440, 0);
						default:
					}
				}
			} else {
				String npcName = "";
				// End NPC ids 0 to 3 map to fixed names; any other id leaves the name empty.
				switch(endTriggers[index][1]) {
					case 0:
						npcName = "单婉莹";
						break;
					case 1:
						npcName = "村长";
						break;
					case 2:
						npcName = "书生";
						break;
					case 3:
						npcName = "刘婶";
				}

				if (!GameState.isInTown()) {
					DrawUtil.drawString(g, "到" + npcName + "处交付任务", 2, 46, 16777215, '\u90ff', 0);
					// The name is overdrawn in red, offset by the width of the leading "到".
					DrawUtil.drawString(g, npcName, 2 + GameScreen.font.stringWidth("到"), 46, 16711680, 5263440, 0);
				} else {
					switch(tick % 6) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							DrawUtil.drawString(g, "到" + npcName + "处交付任务", 2, 46, 16777215, '\u90ff', 0);
							DrawUtil.drawString(g, npcName, 2 + GameScreen.font.stringWidth("到"), 46, 16711680, 5263440, 0);
						default:
					}
				}
			}

			if (finished && !GameState.isInTown()) {
				// Anchor 17 is HCENTER|TOP in MIDP Graphics, so this hint is centered on the
				// screen two rows below the status line.
				DrawUtil.drawString(g, "任务已完成，左键返回村庄", GameScreen.screenWidth / 2, 46 + (GameScreen.fontHeight << 1), 16777215, '\uA8FF', 17);
			}
		}
	}

	/**
	 * The NPC id is matched against the end trigger once the quest is accepted, and against the
	 * start trigger before that. Dialogue category 7 is used for turn-in and 6 for start.
	 */
	public final void triggerNpc(int npcId) {
		if (accepted) {
			// Only the quest's end NPC answers a quest in progress.
			if (index >= this.endTriggers.length || this.endTriggers[index][1] != npcId) {
				return;
			}
			if (finished) {
				// Dialogue ids come in pairs per quest: (index << 1) + 1 starts the quest and + 2
				// turns it in, so quest 3 uses 7 and 8.
				engine.openDialogue("/dialogue/d_quest.ugt", (byte)7, (index << 1) + 2);
			} else {
				// Since the parser gives every end trigger kind 2, an unfinished accepted quest
				// reopens the same turn-in dialogue.
				switch(this.endTriggers[index][0]) {
					case 2:
						engine.openDialogue("/dialogue/d_quest.ugt", (byte)7, (index << 1) + 2);
				}
			}
		} else {
			// Past the last quest, index is at least the array length, and this returns before
			// indexing.
			if (index >= this.startTriggers.length || this.startTriggers[index][1] != npcId) {
				return;
			}

			switch(this.startTriggers[index][0]) {
				case 0:
					engine.openDialogue("/dialogue/d_quest.ugt", (byte)6, (index << 1) + 1);
			}
		}

	}

	/**
	 * Applies the rewards only for end kinds 2 and 3, then advances to the next quest. It is
	 * called from onSummaryKey on confirm and from paintNpcSprite for end kind 3.
	 */
	private void completeQuest() {
		if (!GameCanvas2.verifyHash0()) {
			waitCounter = 0;
			engine.startQuestFlash();
			switch(endTriggers[index][0]) {
				case 2:
				case 3:
					// Rewards are stored as (type, value, amount) triples.
					for(int i = 0; i < this.rewardData[index].length; ++i) {
						// (i + 1) % 3 == 0 picks the last slot of each triple. With 6 shorts, i =
						// 2 and i = 5 read the triples 0 to 2 and 3 to 5.
						if ((i + 1) % 3 == 0) {
							switch(this.rewardData[index][i - 2]) {
								case 0:
									engine.gameState.setLevel(this.rewardData[index][i - 1]);
									break;
								case 1:
									engine.gameState.addItem(0, (byte)this.rewardData[index][i - 1], this.rewardData[index][i]);
									break;
								case 2:
									// From quest 15 on, gold is halved by integer division: 101
									// gives 50.
									if (index < 15) {
										engine.gameState.addGold(this.rewardData[index][i - 1]);
									} else {
										engine.gameState.addGold(this.rewardData[index][i - 1] / 2);
									}
									break;
								case 3:
									engine.gameState.addExperience(this.rewardData[index][i - 1]);
									break;
								case 4:
									// Type 4 uses value as the number of skill points to add, one
									// call each.
									for(int n = 0; n < this.rewardData[index][i - 1]; ++n) {
										engine.gameState.addSkillPoint();
									}
									break;
								case 5:
									engine.titleSet.unlockTitle(this.rewardData[index][i - 1]);
									// The unlocked title is worn only when no title is worn (-1).
									if (engine.wornTitle == -1) {
										engine.wornTitle = (byte)this.rewardData[index][i - 1];
									}
									break;
								case 6:
									engine.gameState.addItem(1, (byte)this.rewardData[index][i - 1], this.rewardData[index][i]);
									if (engine.equippedIdC == -1) {
										engine.equippedIdC = (byte)this.rewardData[index][i - 1];
									}

									// The first such reward shows notice 9 once and marks
									// unlocked[1], so later rewards skip the notice.
									if (!engine.gameState.unlocked[1]) {
										engine.showNotice((byte)9, true, true);
										engine.gameState.unlocked[1] = true;
									}
									break;
								case 8:
									engine.startTransition((byte)126, (byte)1, 10);
									break;
								case 9:
									engine.gameState.unlocked[this.rewardData[index][i - 1]] = true;
									break;
								case 10:
									// Type 10 only raises completeQuest's flag; onSummaryKey reads
									// it to decide on the restart.
									completeFlag = true;
							}
						}
					}
					break;
			}

			// index advances only after the rewards, because they read rewardData[index]. It may
			// reach titles.length, which ends the quest chain.
			++index;
			accepted = false;
			finished = false;
			// A next quest whose start kind is 1 is accepted at once, with no NPC dialogue.
			if (index < startTriggers.length) {
				switch(startTriggers[index][0]) {
					case 1:
						accepted = true;
				}
			}

		}
	}

	public final boolean canAdvance() {
		if (GameCanvas2.verifyHash16()) {
			return false;
		}
		return false;
	}

	/**
	 * Draws a 24x29 marker from engine.questTips above a town NPC. The source x is 0 for an
	 * available quest, 24 for one in progress and 48 for one ready to turn in. The -12 centers it,
	 * and the y sits above the NPC's height plus a 5-pixel gap.
	 */
	public final void paintNpcSprite(Graphics g) {
		if (GameState.isInTown()) {
			int bob = 0;
			// Frames 0–1, 2–3 and 4–5 lift the marker by 0, 2 and 4 pixels.
			switch(animFrame) {
				case 0:
				case 1:
					bob = 0;
					break;
				case 2:
				case 3:
					bob = 2;
					break;
				case 4:
				case 5:
					bob = 4;
			}

			if (!accepted) {
				if (index < startTriggers.length) {
					switch(startTriggers[index][0]) {
						case 0:
							DrawUtil.drawRegion(g, engine.questTips, GameState.worldToScreenX(engine.gameState.townNpcs[startTriggers[index][1]].posX) - 12, GameState.worldToScreenY(engine.gameState.townNpcs[startTriggers[index][1]].posY) - engine.gameState.townNpcs[startTriggers[index][1]].height - 29 - 5 - bob, 0, 0, 24, 29);
					}
				}
			} else if (index < endTriggers.length) {
				switch(endTriggers[index][0]) {
					case 2:
						if (finished) {
							DrawUtil.drawRegion(g, engine.questTips, GameState.worldToScreenX(engine.gameState.townNpcs[endTriggers[index][1]].posX) - 12, GameState.worldToScreenY(engine.gameState.townNpcs[endTriggers[index][1]].posY) - engine.gameState.townNpcs[endTriggers[index][1]].height - 29 - 5 - bob, 48, 0, 24, 29);
						} else {
							DrawUtil.drawRegion(g, engine.questTips, GameState.worldToScreenX(engine.gameState.townNpcs[endTriggers[index][1]].posX) - 12, GameState.worldToScreenY(engine.gameState.townNpcs[endTriggers[index][1]].posY) - engine.gameState.townNpcs[endTriggers[index][1]].height - 29 - 5 - bob, 24, 0, 24, 29);
						}
				}
			}

			// The animation holds still while currentScreen is '$'.
			if (GameState.currentScreen != '$') {
				// animFrame wraps from 5 back to 0, so the bob repeats every 6 frames.
				if (animFrame + 1 <= 5) {
					++animFrame;
				} else {
					animFrame = 0;
				}
			}

			// End kind 3 completes here rather than through the summary dialog, so no summary is
			// shown.
			if (accepted) {
				switch(endTriggers[index][0]) {
					case 3:
						// && binds tighter than ||, so key 11 counts on its own, while key 13
						// counts only when action is 1. Five consecutive frames complete the
						// quest, and any frame without either key resets the count.
						if (GameScreen.tryConsumeKey(11, 0) || GameScreen.tryConsumeKey(13, 0) && engine.gameState.player.action == 1) {
							++waitCounter;
							if (waitCounter == 5) {
								completeQuest();
								return;
							}
						} else {
							waitCounter = 0;
						}
				}
			}
		}

	}

	/**
	 * Restores saved quest state as given; no bounds are checked.
	 */
	public final void setState(boolean accepted, boolean done, byte questIndex, int count) {
		this.accepted = accepted;
		finished = done;
		index = questIndex;
		progress = count;
	}

	public final void openDialog() {
		engine.gameState.player.setAction((byte)0);
		// The panel text is the title, a line break, a two-full-width-space indent, then the
		// description.
		this.dialog = new TextPanel((byte)10, this.titles[this.index] + "： " + '\n' + "\u3000\u3000" + this.descriptions[this.index] + " ", 36, 60, 147, 174, false);
		this.dialogOpen = true;
	}

	public final boolean isDialogOpen() {
		return this.dialogOpen;
	}

	public final void paintDialog(Graphics g) {
		if (this.dialogOpen) {
			engine.drawRoundedPanel(g, 32, 56, 176, 183, true, 16314584);
			engine.drawRoundedPanel(g, 32, 239, 176, 25, true, 16314584);
			DrawUtil.drawRegion(g, engine.yesNoIcon, 36, 264 - engine.yesNoIcon.getHeight() - 5, 0, 0, 14, 15);
			DrawUtil.drawRegion(g, engine.yesNoIcon, 190, 264 - engine.yesNoIcon.getHeight() - 5, 14, 0, 14, 15);
			// Keys 1 or 15 scroll the panel down and keys 0 or 9 scroll it up, each only when
			// tryConsumeKey accepts the key.
			if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
				this.dialog.scrollDown();
			}

			if (GameScreen.tryConsumeKey(0, 2) || GameScreen.tryConsumeKey(9, 2)) {
				this.dialog.scrollUp();
			}

			this.dialog.paint(g);
		}
	}

	/**
	 * Key -7 closes without accepting. Key -6 accepts, resets progress and may finish the quest at
	 * once.
	 */
	public final void handleKey(int key) {
		switch(key) {
			case -7:
				this.dialogOpen = false;
				break;
			case -6:
				this.accepted = true;
				this.progress = 0;
				this.finished = false;
				this.dialogOpen = false;
				// Type 0 finishes on acceptance. Type 2 finishes at once if the matching entry in
				// engine.skillLevels already meets conditions[index][4].
				if (this.index < this.conditions.length) {
					switch(this.conditions[this.index][0]) {
						case 0:
							this.finished = true;
							break;
						case 2:
							// Condition bytes 1 to 3 index engine.skillLevels, and byte 4 is the
							// level required.
							if (this.engine.skillLevels[this.conditions[this.index][1]][this.conditions[this.index][2]][this.conditions[this.index][3]] >= this.conditions[this.index][4]) {
								this.finished = true;
							}
					}
				}

				// Reward type 7 takes effect on acceptance, not on completion. It marks one
				// nodeDone cell, or every cell when value and amount are both 0.
				for(int i = 0; i < this.rewardData[this.index].length; ++i) {
					if ((i + 1) % 3 == 0) {
						switch(this.rewardData[this.index][i - 2]) {
							case 7:
								if (this.rewardData[this.index][i - 1] == 0 && this.rewardData[this.index][i] == 0) {
									for(int row = 0; row < engine.nodeDone.length; ++row) {
										for(int col = 0; col < engine.nodeDone[row].length; ++col) {
											engine.nodeDone[row][col] = true;
										}
									}
								} else {
									engine.nodeDone[this.rewardData[this.index][i - 1]][this.rewardData[this.index][i]] = true;
								}
						}
					}
				}

				// The map state is saved after acceptance changes nodeDone.
				engine.gameState.saveMap();
				break;
			case -2:
			case '8':
				if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
					this.dialog.scrollDown();
				}
				break;
			case -1:
			case '2':
				if (GameScreen.tryConsumeKey(0, 2) || GameScreen.tryConsumeKey(9, 2)) {
					this.dialog.scrollUp();
				}
		}

	}

	/**
	 * Kind 5 finishes when the amount given on the stage in byte 1 reaches at least byte 2.
	 */
	public final void onItemGiven(int amount) {
		if (hasQuest()) {
			switch(conditions[index][0]) {
				case 5:
					if (GameState.stageId == conditions[index][1] && amount >= conditions[index][2]) {
						finished = true;
					}
			}
		}

	}

	public final boolean isSubmittable() {
		// Returns true only for kind 6 quests, and only while verifyHash0 returns false.
		if (GameCanvas2.verifyHash0()) {
			return false;
		} else {
			if (hasQuest()) {
				switch(conditions[index][0]) {
					case 6:
						return true;
				}
			}

			return false;
		}
	}

	public final void countQuestItem() {
		if (hasQuest()) {
			switch(conditions[index][0]) {
				case 6:
					// Counting stops at the target, and screen 8 is shown for each counted item.
					if (GameState.stageId == conditions[index][1] && progress + 1 <= conditions[index][2]) {
						++progress;
						engine.showNotice((byte)8, false, false);
						if (progress == conditions[index][2]) {
							finished = true;
						}
					}
			}
		}

	}

	public final void onMonsterKilled(byte targetId) {
		if (hasQuest()) {
			switch(conditions[index][0]) {
				case 1:
					// The progress + 1 <= target test stops counting at the target: with a target
					// of 5 and progress 5, more kills are ignored.
					if (GameState.stageId == conditions[index][1] && targetId == conditions[index][2] && progress + 1 <= conditions[index][3]) {
						++progress;
						if (progress == conditions[index][3]) {
							finished = true;
						}
					}
					break;
				case 4:
					if (GameState.stageId == conditions[index][1] && targetId == conditions[index][2] && progress + 1 <= conditions[index][3]) {
						// A kind 4 kill counts only when Random.nextInt(100) is below 50. The
						// finished test below still runs when this kill was not counted.
						if (Random.nextInt(100) < 50) {
							++progress;
							engine.showNotice((byte)7, false, false);
						}

						if (progress == conditions[index][3]) {
							finished = true;
						}
					}
					break;
				case 7:
					if (GameState.stageId == conditions[index][1]) {
						// Kind 7 stays unfinished while any active monster has hp above 0; a stage
						// with no monsters finishes at once.
						boolean allDefeated = true;

						for(int i = 0; i < engine.gameState.monsters.length; ++i) {
							if (engine.gameState.monsters[i].isActive() && engine.gameState.monsters[i].hp > 0) {
								allDefeated = false;
							}
						}

						if (allDefeated) {
							finished = true;
						}
					}
			}
		}

	}

	public final void onTrigger(int type, int id) {
		if (index < conditions.length) {
			switch(conditions[index][0]) {
				case 2:
					// Kind 2 finishes when both the trigger type and id match bytes 1 and 2.
					if (type == conditions[index][1] && id == conditions[index][2]) {
						finished = true;
					}
			}
		}

	}

	public final void addProgress(int itemId, int amount) {
		if (index < conditions.length) {
			switch(conditions[index][0]) {
				case 3:
					if (itemId == conditions[index][1]) {
						// Overshooting clamps to the target and finishes: a target of 10, progress
						// 8 and an amount of 5 give 10.
						if (progress + amount <= conditions[index][2]) {
							progress += amount;
							if (progress == conditions[index][2]) {
								finished = true;
							}
						} else {
							progress = conditions[index][2];
							finished = true;
						}
					}
			}
		}

	}

	public final boolean isAutoStart() {
		// Kind 0 is the kind that handleKey finishes immediately on acceptance.
		return this.conditions[this.index][0] == 0;
	}

	public final void buildSummary() {
		this.summaryOpen = true;
		String text = "";
		// Only reward types 1 to 6 are listed; the other types are applied without a line of text.
		if (this.rewardData[this.index].length > 0) {
			for(int i = 0; i < this.rewardData[this.index].length; ++i) {
				if ((i + 1) % 3 == 0) {
					switch(this.rewardData[this.index][i - 2]) {
						case 1:
							text = new StringBuffer(String.valueOf(text)).append("\n获得道具：").append(engine.bag.itemNames[this.rewardData[this.index][i - 1]]).append("：").append(this.rewardData[this.index][i]).append("个 ").toString();
							break;
						case 2:
							// Mirrors the gold halving in completeQuest, so the shown amount
							// matches the amount paid.
							if (this.index < 15) {
								text = new StringBuffer(String.valueOf(text)).append("\n获得金钱：").append(this.rewardData[this.index][i - 1]).append(" ").toString();
							} else {
								text = new StringBuffer(String.valueOf(text)).append("\n获得金钱：").append(this.rewardData[this.index][i - 1] / 2).append(" ").toString();
							}
							break;
						case 3:
							text = new StringBuffer(String.valueOf(text)).append("\n获得经验：").append(this.rewardData[this.index][i - 1]).append(" ").toString();
							break;
						case 4:
							text = new StringBuffer(String.valueOf(text)).append("\n获得技能点：").append(this.rewardData[this.index][i - 1]).append(" ").toString();
							break;
						case 5:
							String titleName = engine.titleSet.titles[this.rewardData[this.index][i - 1]];
							text = new StringBuffer(String.valueOf(text)).append("\n获得称号：").append(titleName).append(" ").toString();
							break;
						case 6:
							text = new StringBuffer(String.valueOf(text)).append("\n获得秘宝：").append(engine.bag.itemNames[this.rewardData[this.index][i - 1]]).append(" ").toString();
					}
				}
			}
		}

		// Uses the same panel geometry and indent as openDialog, with the reward lines in place of
		// the description.
		this.summaryDialog = new TextPanel((byte)10, this.titles[this.index] + "： " + '\n' + "\u3000\u3000" + text + " ", 36, 60, 147, 174, false);
	}

	public final boolean isSummaryOpen() {
		return this.summaryOpen;
	}

	public final void paintSummary(Graphics g) {
		if (this.summaryOpen) {
			engine.drawRoundedPanel(g, 32, 56, 176, 183, true, 16314584);
			engine.drawRoundedPanel(g, 32, 239, 176, 25, true, 16314584);
			DrawUtil.drawRegion(g, engine.yesNoIcon, 36, 264 - engine.yesNoIcon.getHeight() - 5, 0, 0, 14, 15);
			DrawUtil.drawRegion(g, engine.yesNoIcon, 190, 264 - engine.yesNoIcon.getHeight() - 5, 14, 0, 14, 15);
			if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
				this.summaryDialog.scrollDown();
			}

			if (GameScreen.tryConsumeKey(0, 2) || GameScreen.tryConsumeKey(9, 2)) {
				this.summaryDialog.scrollUp();
			}

			this.summaryDialog.paint(g);
		}
	}

	public final void onSummaryKey(int key) {
		switch(key) {
			case -7:
				this.summaryOpen = false;
				break;
			case -6:
				this.summaryOpen = false;
				// completeFlag is cleared first so that only a type 10 reward in this completion
				// can trigger the restart.
				this.completeFlag = false;
				this.completeQuest();
				engine.gameState.saveMap();
				if (this.completeFlag) {
					// Restart from quest 6 at most twice.
					if (GameCanvas2.state + 1 <= 2) {
						GameCanvas2.state++;
						this.index = 6;
						this.accepted = false;
						this.finished = false;
						this.progress = 6;

						for(int i = 0; i < engine.gameState.unlocked.length; ++i) {
							engine.gameState.unlocked[i] = false;
						}

						for(int row = 0; row < this.engine.nodeDone.length; ++row) {
							for(int col = 0; col < this.engine.nodeDone[row].length; ++col) {
								// Row 0 of nodeDone is kept and every other row is cleared.
								if (row != 0) {
									this.engine.nodeDone[row][col] = false;
								}
							}
						}

						// The first four unlock flags are set again after the clear above, then
						// saved before the scene reloads.
						engine.gameState.unlocked[0] = true;
						engine.gameState.unlocked[1] = true;
						engine.gameState.unlocked[3] = true;
						engine.gameState.unlocked[2] = true;
						engine.gameState.saveMap();
						this.engine.releaseByState((byte)31);
						this.engine.loadScene((byte)30);
					}
				}

				// index has already been advanced by completeQuest here, so this runs when the
				// next quest index is 4.
				if (this.index == 4) {
					TreasureShop shop;
					if (!(shop = this.engine.treasureShop).isUnlocked((byte)0)) {
						shop.open((byte)0);
					}
				}
				break;
			case -2:
			case '8':
				if (GameScreen.tryConsumeKey(1, 2) || GameScreen.tryConsumeKey(15, 2)) {
					this.summaryDialog.scrollDown();
				}
				break;
			case -1:
			case '2':
				if (GameScreen.tryConsumeKey(0, 2) || GameScreen.tryConsumeKey(9, 2)) {
					this.summaryDialog.scrollUp();
				}
		}

	}

	public final boolean hasQuest() {
		// Negative indexes also pass this test, so callers that read titles or conditions by index
		// rely on other guards.
		return index < titles.length;
	}

	/**
	 * Draws flashing red frames around the interface elements used by quests 2 and 3, on ticks 0
	 * and 1 of every 4, and advances tick on every call while hasQuest holds.
	 */
	public final void paintEffects(Graphics g) {
		if (hasQuest()) {
			// Flashing highlight frames shown while quests 2 and 3 are in progress.
			effects:
			switch(index) {
				case 2:
					if (accepted && !finished) {
						switch(GameState.currentScreen) {
							case 31:
								switch(tick % 4) {
									case 0:
									case 1:
										GameCanvas2.drawBorder(g, 2, GameScreen.screenWidth - 24, GameScreen.screenHeight - 24, 24, 24, 16711680);
										break;
									default:
										break;
								}
								break;
							case 32:
								// With popupState 0, the frame is drawn unless bonusTimer is 1.
								// Any popupState other than 0 or 1 leaves the whole switch.
								switch(engine.popupState) {
									case 0:
										switch(engine.bonusTimer) {
											case 1:
												break;
											default:
												switch(tick % 4) {
													case 0:
													case 1:
														GameCanvas2.drawBorder(g, 2, 52, 4, 39, 17, 16711680);
														break;
													default:
														break;
												}
												break;
										}
										break;
									case 1:
										break;
									default:
										break effects;
								}

								// When bonusTimer is 1 and no detail view is open, a second frame
								// is drawn around the fixed 20x20 area.
								switch(engine.bonusTimer) {
									case 1:
										if (!engine.detailOpen) {
											switch(tick % 4) {
												case 0:
												case 1:
													GameCanvas2.drawBorder(g, 2, 197, 55, 20, 20, 16711680);
													break;
												default:
													break;
											}
										}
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
				case 3:
					if (accepted && !finished) {
						switch(GameState.currentScreen) {
							case 10:
								if (engine.menuOptions[0] == 1) {
									switch(tick % 4) {
										case 0:
										case 1:
											// The frame wraps the first menu row, centered on the
											// screen with 6 pixels of margin on each side and 2
											// above and below: its top is mid-screen minus half a
											// row minus (length / 2) rows.
											GameCanvas2.drawBorder(g, 2, GameScreen.screenWidth / 2 - GameScreen.font.stringWidth("买卖") / 2 - 6, GameScreen.screenHeight / 2 - GameScreen.fontHeight / 2 - engine.menuOptions.length / 2 * GameScreen.fontHeight - 2, GameScreen.font.stringWidth("买卖") + 12, GameScreen.fontHeight + 4, 16711680);
											break;
										default:
											break;
									}
								}
								break;
							case 35:
								// With shopFocus 0, the frame is drawn unless shopMode is 0; focus
								// 1 or 2 falls through to the check below.
								switch(engine.shopFocus) {
									case 0:
										switch(engine.shopMode) {
											case 0:
												break;
											default:
												switch(tick % 4) {
													case 0:
													case 1:
														GameCanvas2.drawBorder(g, 2, 12, 4, 92, 18, 16711680);
														break;
													default:
														break;
												}
												break;
										}
										break;
									case 1:
									case 2:
										break;
									default:
										// Leaves the whole switch and skips the shopMode check
										// below; tick still advances.
										break effects;
								}

								switch(engine.shopMode) {
									case 0:
										switch(engine.arrowIndex) {
											case 0:
												// Frames the first slot only on the first page, with
												// arrowIndex 0 and no detail view open.
												if (!engine.detailOpen && engine.pageIndex <= 0) {
													switch(tick % 4) {
														case 0:
														case 1:
															GameCanvas2.drawBorder(g, 2, 40, 56, 34, 34, 16711680);
															break;
														default:
															break;
													}
												}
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
					}
					break;
				default:
					break;
			}

			// tick wraps only on int overflow; the 4-tick and 6-tick cycles read its remainder.
			++tick;
		}
	}
}
