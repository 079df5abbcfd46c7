import javax.microedition.lcdui.Canvas;

/**
 * Game canvas whose handleKeyCode routes each key by the current screen state held in
 * GameState.lastKey.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
	/**
	 * Each branch handles the key for one state and then stops. States with no branch ignore the
	 * key.
	 */
	public final void handleKeyCode(int keyCode) {
		// Pause takes priority: only fire or 5 is read, and that key resumes the music too.
		if (active) {
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				active = false;
				resumeMusic();
				break;
			default:
				break;
			}
			return;
		}
		// keys are ignored while this flag is set
		if (!paused) {
			switch (GameState.lastKey) {
			case 0:
				// Only the first splash page reads keys. Key -6 turns sound on, -7 turns it off,
				// and both move to page 1.
				if (splashIndex == 0) {
					switch (keyCode) {
					case -7:
						menuOpen = false;
						splashIndex = 1;
						break;
					case -6:
						menuOpen = true;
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
					menuOpen = false;
					// Same sound choice as the splash page, then leave state 1 for scene 2.
					releaseByState((byte) 1);
					loadScene((byte) 2);
					break;
				case -6:
					menuOpen = true;
					releaseByState((byte) 1);
					loadScene((byte) 2);
					break;
				default:
					break;
				}
				return;
			case 2:
				// the right soft key may always skip, any other key only at the end
				if (cgFrame != 4 || cgTimer <= 5) {
					if (keyCode != -7) {
						return;
					}
				}
				releaseByState((byte) 2);
				loadScene((byte) 4);
				resumeMusic();
				return;
			case 3:
				switch (keyCode) {
				case -7:
					releaseByState((byte) 3);
					// 127 is the stage id the map's town cell loads.
					GameState.stageId = 127;
					loadScene((byte) 30);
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
						if (gameData.isUnlocked((byte) 4)) {
							if (!GameState.saveExists("ugame_project7_base")) {
								releaseByState((byte) 4);
								loadScene((byte) 3);
								GameState.saveBaseGame();
								player.saveMapData();
								break;
							}
							releaseByState((byte) 4);
							loadScene((byte) 9);
							break;
						}
						gameData.open((byte) 4);
						break;
					case 1: // CONTINUE GAME
						if (gameData.isUnlocked((byte) 4)) {
							if (!GameState.saveExists("ugame_project7_base")) {
								releaseByState((byte) 4);
								loadScene((byte) 3);
								GameState.saveBaseGame();
								player.saveMapData();
								break;
							}
							releaseByState((byte) 4);
							loadScene((byte) 30);
							break;
						}
						gameData.open((byte) 4);
						break;
					case 2:
						loadScene((byte) 7);
						break;
					case 3:
						loadScene((byte) 6);
						break;
					case 4:
						loadScene((byte) 5);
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
					releaseByState((byte) 5);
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
					releaseByState((byte) 6);
					// Help and settings return to GameState.mode through setState after release.
					// About only releases.
					player.onKeyPressed(GameState.mode);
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
					player.onKeyPressed(GameState.mode);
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
						menuOpen = !menuOpen;
						if (menuOpen) {
							resumeMusic();
							break;
						}
						stopMusic();
						break;
					case 1:
						needsRedraw = !needsRedraw;
						break;
					case 2:
						musicOn = !musicOn;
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
					player.onKeyPressed((byte) 4);
					break;
				default:
					break;
				}
				return;
			case 9:
				switch (keyCode) {
				case -7:
					loadScene((byte) 4);
					break;
				case -6:
					GameState.saveBaseGame();
					player.saveMapData();
					loadScene((byte) 3);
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
					player.saveMapState((byte) 127, false);
					loadScene((byte) 30);
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// A disabled cell swallows the key. nodeDone is indexed [row][column] and
					// must cover rows 0 to 5 and columns 0 to 4.
					if (nodeDone[mapOffsetX][mapOffsetY]) {
						resetSaveNotice();
						if (mapOffsetX == 0 && mapOffsetY == 0) {
							player.saveMapState((byte) 127, false);
							releaseByState((byte) 20);
							loadScene((byte) 30);
							break;
						}
						// Row and column map to stage ids like this: row 1 holds stages 1 to 5,
						// row 4 holds 11 to 15, row 2 holds 16 to 20, row 3 holds 21 to 25 and row
						// 5 holds 26 to 30. For example, row 3, column 2 loads stage 23. The
						// portal code in state 31 uses the same table in reverse, so both must
						// change together.
						switch (mapOffsetX) {
						case 0:
							switch (mapOffsetY) {
							case 0:
								player.saveMapState((byte) 127, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (mapOffsetY) {
							case 0:
								player.saveMapState((byte) 1, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.saveMapState((byte) 2, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.saveMapState((byte) 3, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.saveMapState((byte) 4, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.saveMapState((byte) 5, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 2:
							switch (mapOffsetY) {
							case 0:
								player.saveMapState((byte) 16, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.saveMapState((byte) 17, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.saveMapState((byte) 18, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.saveMapState((byte) 19, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.saveMapState((byte) 20, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 3:
							switch (mapOffsetY) {
							case 0:
								player.saveMapState((byte) 21, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.saveMapState((byte) 22, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.saveMapState((byte) 23, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.saveMapState((byte) 24, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.saveMapState((byte) 25, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 4:
							switch (mapOffsetY) {
							case 0:
								player.saveMapState((byte) 11, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.saveMapState((byte) 12, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.saveMapState((byte) 13, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.saveMapState((byte) 14, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.saveMapState((byte) 15, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 5:
							switch (mapOffsetY) {
							case 0:
								player.saveMapState((byte) 26, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.saveMapState((byte) 27, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.saveMapState((byte) 28, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.saveMapState((byte) 29, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.saveMapState((byte) 30, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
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
					switch (mapOffsetX) {
					case 1:
						switch (mapOffsetY) {
						case 1:
						case 2:
						case 3:
							mapOffsetX = 1;
							mapOffsetY--;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (mapOffsetY) {
						case 1:
						case 2:
							mapOffsetX = 2;
							mapOffsetY--;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (mapOffsetY) {
						case 1:
						case 2:
						case 3:
						case 4:
							mapOffsetX = 3;
							mapOffsetY--;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (mapOffsetY) {
						case 3:
						case 4:
							mapOffsetX = 5;
							mapOffsetY--;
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
					switch (mapOffsetX) {
					case 1:
						switch (mapOffsetY) {
						case 0:
						case 1:
						case 2:
							mapOffsetX = 1;
							mapOffsetY++;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (mapOffsetY) {
						case 0:
						case 1:
							mapOffsetX = 2;
							mapOffsetY++;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (mapOffsetY) {
						case 0:
						case 1:
						case 2:
						case 3:
							mapOffsetX = 3;
							mapOffsetY++;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (mapOffsetY) {
						case 2:
						case 3:
							mapOffsetX = 5;
							mapOffsetY++;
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
					switch (mapOffsetX) {
					case 0:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 1;
							mapOffsetY = 0;
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 4;
							mapOffsetY = 0;
							break;
						case 3:
							mapOffsetX = 1;
							mapOffsetY++;
							break;
						case 4:
							mapOffsetX = 2;
							mapOffsetY = 0;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (mapOffsetY) {
						case 3:
						case 4:
							mapOffsetX = 2;
							mapOffsetY--;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 0;
							mapOffsetY = 0;
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (mapOffsetY) {
						case 0:
						case 1:
						case 2:
						case 3:
							mapOffsetX = 4;
							mapOffsetY++;
							break;
						case 4:
							mapOffsetX = 5;
							mapOffsetY = 0;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (mapOffsetY) {
						case 0:
						case 1:
							mapOffsetX = 5;
							mapOffsetY++;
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
					switch (mapOffsetX) {
					case 0:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 3;
							mapOffsetY = 0;
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 0;
							mapOffsetY = 0;
							break;
						case 4:
							mapOffsetX = 1;
							mapOffsetY--;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 1;
							mapOffsetY = 4;
							break;
						case 2:
						case 3:
							mapOffsetX = 2;
							mapOffsetY++;
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 1;
							mapOffsetY = 0;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							mapOffsetX = 4;
							mapOffsetY--;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (mapOffsetY) {
						case 0:
							mapOffsetX = 4;
							mapOffsetY = 4;
							break;
						case 1:
						case 2:
							mapOffsetX = 5;
							mapOffsetY--;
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
				if (!dialog.canAdvance() && !dialog.isDialogOpen() && !dialog.isSummaryOpen()) {
					if (!overlay.isOpen()) {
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
						if (GameState.isScrollLocked() && player.hasMenuIcon() && player.player.isOnGround()) {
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
								if (!dialog.talking && dialog.index < dialog.startTriggers.length
										&& dialog.startTriggers[dialog.index][1] == player.findNearbyMenuIcon()) {
									if (dialog.startTriggers[dialog.index][0] == 0) {
										player.player.setAction((byte) 0);
										dialog.triggerNpc(player.findNearbyMenuIcon());
										break npcTalk;
									}
								}
								if (dialog.talking && (dialog.finished || dialog.isAutoStart())
										&& dialog.index < dialog.endTriggers.length
										&& dialog.endTriggers[dialog.index][1] == player.findNearbyMenuIcon()) {
									if (dialog.endTriggers[dialog.index][0] == 2) {
										player.player.setAction((byte) 0);
										dialog.triggerNpc(player.findNearbyMenuIcon());
										break npcTalk;
									}
								}
								switch (player.findNearbyMenuIcon()) {
								case 0:
									player.player.setAction((byte) 0);
									requestSong("/dialogue/d_town.ugt", (byte) 0, 2);
									break;
								case 1:
									player.player.setAction((byte) 0);
									requestSong("/dialogue/d_town.ugt", (byte) 1, 3);
									break;
								case 2:
									player.player.setAction((byte) 0);
									requestSong("/dialogue/d_town.ugt", (byte) 2, 4);
									break;
								case 3:
									player.player.setAction((byte) 0);
									requestSong("/dialogue/d_town.ugt", (byte) 3, 5);
									break;
								case 4:
									player.player.setAction((byte) 0);
									requestSong("/dialogue/d_town.ugt", (byte) 4, 6);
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
						if (!player.player.locked) {
							switch (keyCode) {
							case -5:
							case Canvas.KEY_NUM5:
								if (!GameState.isScrollLocked()) {
									if (player.player.isOnGround()) {
										player.player.setAction((byte) 21);
										break;
									}
									switch (player.player.action) {
									case 3:
									case 4:
										if (player.player.airTime > 1) {
											player.player.setAction((byte) 22);
										}
										break;
									default:
										break;
									}
								}
								break;
							case -4:
							case Canvas.KEY_NUM6:
								downPressed = true;
								// Walking starts only on the ground and not during action 3.
								if (player.player.isOnGround() && player.player.action != 3) {
									player.player.move((byte) 4);
								}
								break;
							case -3:
							case Canvas.KEY_NUM4:
								upPressed = true;
								if (player.player.isOnGround() && player.player.action != 3) {
									player.player.move((byte) 3);
								}
								break;
							case -2:
							case Canvas.KEY_NUM8:
								if (player.isPlayerOnExit()) {
									// open the stage map with the cursor on the current stage
									switch (GameState.stageId) {
									case 1:
										mapOffsetX = 1;
										mapOffsetY = 0;
										break;
									case 2:
										mapOffsetX = 1;
										mapOffsetY = 1;
										break;
									case 3:
										mapOffsetX = 1;
										mapOffsetY = 2;
										break;
									case 4:
										mapOffsetX = 1;
										mapOffsetY = 3;
										break;
									case 5:
										mapOffsetX = 1;
										mapOffsetY = 4;
										break;
									case 11:
										mapOffsetX = 4;
										mapOffsetY = 0;
										break;
									case 12:
										mapOffsetX = 4;
										mapOffsetY = 1;
										break;
									case 13:
										mapOffsetX = 4;
										mapOffsetY = 2;
										break;
									case 14:
										mapOffsetX = 4;
										mapOffsetY = 3;
										break;
									case 15:
										mapOffsetX = 4;
										mapOffsetY = 4;
										break;
									case 16:
										mapOffsetX = 2;
										mapOffsetY = 0;
										break;
									case 17:
										mapOffsetX = 2;
										mapOffsetY = 1;
										break;
									case 18:
										mapOffsetX = 2;
										mapOffsetY = 2;
										break;
									case 19:
										mapOffsetX = 2;
										mapOffsetY = 3;
										break;
									case 20:
										mapOffsetX = 2;
										mapOffsetY = 4;
										break;
									case 21:
										mapOffsetX = 3;
										mapOffsetY = 0;
										break;
									case 22:
										mapOffsetX = 3;
										mapOffsetY = 1;
										break;
									case 23:
										mapOffsetX = 3;
										mapOffsetY = 2;
										break;
									case 24:
										mapOffsetX = 3;
										mapOffsetY = 3;
										break;
									case 25:
										mapOffsetX = 3;
										mapOffsetY = 4;
										break;
									case 26:
										mapOffsetX = 5;
										mapOffsetY = 0;
										break;
									case 27:
										mapOffsetX = 5;
										mapOffsetY = 1;
										break;
									case 28:
										mapOffsetX = 5;
										mapOffsetY = 2;
										break;
									case 29:
										mapOffsetX = 5;
										mapOffsetY = 3;
										break;
									case 30:
										mapOffsetX = 5;
										mapOffsetY = 4;
										break;
									case 127:
										// in town: point at the stage of the running quest, if any
										mapOffsetX = 0;
										mapOffsetY = 0;
										if (dialog.talking && !dialog.finished) {
											// Only target kinds 1 and 4 to 7 carry a stage id in
											// column 1. Any other kind, or an id not on the map,
											// keeps the cursor on the town. dialog.index is not
											// range checked here, so it must be a valid row of
											// targetInfo.
											switch (dialog.conditions[dialog.index][0]) {
											case 1:
											case 4:
											case 5:
											case 6:
											case 7:
												switch (dialog.conditions[dialog.index][1]) {
												case 1:
													mapOffsetX = 1;
													mapOffsetY = 0;
													break;
												case 2:
													mapOffsetX = 1;
													mapOffsetY = 1;
													break;
												case 3:
													mapOffsetX = 1;
													mapOffsetY = 2;
													break;
												case 4:
													mapOffsetX = 1;
													mapOffsetY = 3;
													break;
												case 5:
													mapOffsetX = 1;
													mapOffsetY = 4;
													break;
												case 11:
													mapOffsetX = 4;
													mapOffsetY = 0;
													break;
												case 12:
													mapOffsetX = 4;
													mapOffsetY = 1;
													break;
												case 13:
													mapOffsetX = 4;
													mapOffsetY = 2;
													break;
												case 14:
													mapOffsetX = 4;
													mapOffsetY = 3;
													break;
												case 15:
													mapOffsetX = 4;
													mapOffsetY = 4;
													break;
												case 16:
													mapOffsetX = 2;
													mapOffsetY = 0;
													break;
												case 17:
													mapOffsetX = 2;
													mapOffsetY = 1;
													break;
												case 18:
													mapOffsetX = 2;
													mapOffsetY = 2;
													break;
												case 19:
													mapOffsetX = 2;
													mapOffsetY = 3;
													break;
												case 20:
													mapOffsetX = 2;
													mapOffsetY = 4;
													break;
												case 21:
													mapOffsetX = 3;
													mapOffsetY = 0;
													break;
												case 22:
													mapOffsetX = 3;
													mapOffsetY = 1;
													break;
												case 23:
													mapOffsetX = 3;
													mapOffsetY = 2;
													break;
												case 24:
													mapOffsetX = 3;
													mapOffsetY = 3;
													break;
												case 25:
													mapOffsetX = 3;
													mapOffsetY = 4;
													break;
												case 26:
													mapOffsetX = 5;
													mapOffsetY = 0;
													break;
												case 27:
													mapOffsetX = 5;
													mapOffsetY = 1;
													break;
												case 28:
													mapOffsetX = 5;
													mapOffsetY = 2;
													break;
												case 29:
													mapOffsetX = 5;
													mapOffsetY = 3;
													break;
												case 30:
													mapOffsetX = 5;
													mapOffsetY = 4;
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
									player.saveMap();
									releaseByState((byte) 31);
									loadScene((byte) 20);
									break;
								}
								// Away from a portal, down crouches only from action 0 or 10.
								switch (player.player.action) {
								case 0:
									player.player.crouch();
									break;
								case 10:
									player.player.crouch();
									break;
								default:
									break;
								}
								break;
							case -1:
							case Canvas.KEY_NUM2:
								// This handler only sets upPressed and downPressed, and both can
								// be true at once. In that case jump runs twice, first with 0 and
								// then with 2.
								if (upPressed) {
									player.player.jump((byte) 0);
								}
								if (downPressed) {
									player.player.jump((byte) 2);
								}
								if (!upPressed && !downPressed) {
									player.player.jump((byte) 1);
								}
								break;
							case Canvas.KEY_POUND:
								// Pound and star toggle: they activate when inactive and
								// deactivate otherwise. The zero skill can only be activated from
								// here.
								if (!GameState.isScrollLocked() && player.canInteract() && !player.attackB.isActive()) {
									player.useAttackB();
									break;
								}
								if (!GameState.isScrollLocked() && player.canInteract() && player.attackB.isActive()) {
									player.useAttackBCharged();
								}
								break;
							case Canvas.KEY_STAR:
								if (!GameState.isScrollLocked() && player.canInteract() && !player.attackA.isActive()) {
									player.useAttackA();
									break;
								}
								if (!GameState.isScrollLocked() && player.canInteract() && player.attackA.isActive()) {
									player.useAttackACharged();
								}
								break;
							case Canvas.KEY_NUM0:
								if (!GameState.isScrollLocked() && player.canInteract() && !player.attackC.isActive()) {
									player.useAttackC();
								}
								break;
							case Canvas.KEY_NUM1:
								player.player.jump((byte) 0);
								break;
							case Canvas.KEY_NUM3:
								player.player.jump((byte) 2);
								break;
							default:
								break;
							}
						} else if ((player.player.action == 21 || player.player.action == 22 || player.player.action == 4 || player.player.action == 0)
								&& !GameState.isScrollLocked()) {
							// while acting, movement keys may break off an action 21
							switch (keyCode) {
							case -4:
							case Canvas.KEY_NUM6:
								if (player.player.action == 21) {
									player.player.setAction((byte) 0);
									player.player.frame = 0;
									downPressed = true;
									if (player.player.isOnGround() && player.player.action != 3) {
										player.player.move((byte) 4);
									}
								}
								break;
							case -3:
							case Canvas.KEY_NUM4:
								if (player.player.action == 21) {
									player.player.setAction((byte) 0);
									player.player.frame = 0;
									upPressed = true;
									if (player.player.isOnGround() && player.player.action != 3) {
										player.player.move((byte) 3);
									}
								}
								break;
							case -1:
							case Canvas.KEY_NUM2:
								if (player.player.action == 21) {
									player.player.setAction((byte) 0);
									player.player.frame = 0;
									if (upPressed) {
										player.player.jump((byte) 0);
									}
									if (downPressed) {
										player.player.jump((byte) 2);
									}
									if (!upPressed && !downPressed) {
										player.player.jump((byte) 1);
									}
								}
								break;
							// During an action these keys call activate even when the skill is
							// already running, unlike the toggles above.
							case Canvas.KEY_POUND:
								if (!GameState.isScrollLocked() && player.canInteract()) {
									player.useAttackB();
								}
								break;
							case Canvas.KEY_STAR:
								if (!GameState.isScrollLocked() && player.canInteract()) {
									player.useAttackA();
								}
								break;
							case Canvas.KEY_NUM0:
								if (!GameState.isScrollLocked() && player.canInteract() && !player.attackC.isActive()) {
									player.useAttackC();
								}
								break;
							case Canvas.KEY_NUM1:
								if (player.player.action == 21) {
									player.player.setAction((byte) 0);
									player.player.frame = 0;
									player.player.jump((byte) 0);
								}
								break;
							case Canvas.KEY_NUM3:
								if (player.player.action == 21) {
									player.player.setAction((byte) 0);
									player.player.frame = 0;
									player.player.jump((byte) 2);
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
							menuMode = GameState.lastKey;
							loadScene((byte) 33);
							break;
						default:
							break;
						}
						break;
					}
					// With the overlay open it gets every key, and key -6 still opens the in-game
					// menu.
					overlay.handleKey(keyCode);
					switch (keyCode) {
					case -6:
						menuMode = GameState.lastKey;
						loadScene((byte) 33);
						break;
					default:
						break;
					}
					return;
				}
				// Keys reach the dialogue or prompt only when the dialog is not busy. While it is
				// busy they are dropped.
				if (!dialog.canAdvance()) {
					if (dialog.isDialogOpen()) {
						dialog.handleKey(keyCode);
						return;
					}
					if (dialog.isSummaryOpen()) {
						dialog.onSummaryKey(keyCode);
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
						handleKey2(keyCode);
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
							// confirmedSlot changes only when the slot can be selected.
							if (hud.isUnlocked(selectedSlot)) {
								confirmedSlot = selectedSlot;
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
								hud.slots[selectedSlot].toggleHighlight();
								selectedSlot++;
								hud.slots[selectedSlot].toggleHighlight();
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
								hud.slots[selectedSlot].toggleHighlight();
								selectedSlot--;
								hud.slots[selectedSlot].toggleHighlight();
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
								hud.slots[selectedSlot].toggleHighlight();
								selectedSlot += 3;
								hud.slots[selectedSlot].toggleHighlight();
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
								hud.slots[selectedSlot].toggleHighlight();
								selectedSlot -= 3;
								hud.slots[selectedSlot].toggleHighlight();
								break;
							}
							break;
						case Canvas.KEY_NUM0:
							hud.slots[selectedSlot].showDetail();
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
				handleKey(keyCode);
				return;
			case 36:
				handleSystemKey(keyCode);
				return;
			case 100:
				gameData.handleKey(keyCode);
				return;
			// Only -7 leaves this screen, by a transition to state 30.
			case 126:
				switch (keyCode) {
				case -7:
					startTransition((byte) 30, (byte) 1, 10);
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
}
