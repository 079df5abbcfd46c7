import javax.microedition.lcdui.Canvas;

/**
 * Game canvas whose handleKeyCode routes each key by the current screen state held in
 * GameState.lastKey.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
	public boolean isPause;
	public static byte gameMode;
	// Player Instance
	public GameState player;
	//
	public Quest dialog;
	//
	public GuideOverlay effects;
	//
	public FontSet overlay;
	//
	public CursorGrid hud;
	//
	public static Slot[] entries;
	//Instances
	public ItemManager bag;
	public TreasureShop gameData;
	private StoryDialog battleView;
	private byte menuMode;
	private SpriteLayer cursorItem;
	public SpriteLayer infoPanel;
	public SpriteLayer bloodEffect;
	private SpriteLayer cloud;
	private SpriteLayer bird;
	// variables for menu
	private boolean runTimer;
	public boolean isPaused;
	private int splashIndex;

	private int phase;
	private int cgFrame;
	private int introPhase;
	private int phaseFrame;
	// cursor in main menu
	private int menuIndex;
	private TextPanel aboutInfo;
	private TextPanel helpInfo;
	
	// sound switch, also asked for on the splash screen
	private boolean menuOpen;
	// for config options
	public boolean needsRedraw;
	private boolean enemyInfoVisible;
	private boolean musicOn;
	//
	private byte settingsCursor;
	// cursor on the stage map
	private int cursorRow2;
	private int cursorCol2;
	public boolean[][] cellEnabled;
	// cursor in the in-game menu
	public int bonusTimer;
	//
	public byte popupState;
	//
	public byte equippedIdA;
	public byte equippedIdB;
	public byte lastItemId;
	//
	public boolean bagOpen;
	
	//
	public byte selectedSlot;
	public byte confirmedSlot;
	// set when the side keys were pressed, used for jumping sideways
	public static boolean upPressed;
	public static boolean downPressed;
	// MENU HANDLE
	public static byte lastAction;

	/**
	 * Each branch handles the key for one state and then stops. States with no branch ignore the
	 * key.
	 */
	public final void handleKeyCode(int keyCode) {
		// Pause takes priority: only fire or 5 is read, and that key resumes the music too.
		if (isPause) {
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				isPause = false;
				resumeMusic();
				break;
			default:
				break;
			}
			return;
		}
		// keys are ignored while this flag is set
		if (!isPaused) {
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
				if (phase != 4 || cgFrame <= 5) {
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
					GameState.currentStage = 127;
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
							if (!GameState.hasSaveData("ugame_project7_base")) {
								releaseByState((byte) 4);
								loadScene((byte) 3);
								GameState.resetGlobals();
								player.resetGame();
								break;
							}
							releaseByState((byte) 4);
							loadScene((byte) 9);
							break;
						}
						gameData.requestUnlock((byte) 4);
						break;
					case 1: // CONTINUE GAME
						if (gameData.isUnlocked((byte) 4)) {
							if (!GameState.hasSaveData("ugame_project7_base")) {
								releaseByState((byte) 4);
								loadScene((byte) 3);
								GameState.resetGlobals();
								player.resetGame();
								break;
							}
							releaseByState((byte) 4);
							loadScene((byte) 30);
							break;
						}
						gameData.requestUnlock((byte) 4);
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
					player.setState(GameState.mode);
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
					player.setState(GameState.mode);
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
					switch (settingsCursor) {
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
					if (settingsCursor + 1 < 4) {
						settingsCursor++;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (settingsCursor - 1 >= 0) {
						settingsCursor--;
					}
					break;
				default:
					break;
				}
				return;
			case 8:
				switch (keyCode) {
				case -7:
					player.setState((byte) 4);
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
					GameState.resetGlobals();
					player.resetGame();
					loadScene((byte) 3);
					break;
				default:
					break;
				}
				return;
			case 10:
				handleState10Key(keyCode);
				return;
			case 11:
				handleState11Key(keyCode);
				return;
			case 13:
				handleState13Key(keyCode);
				break;
			case 20:
				// stage map: row 0 is the town, rows 1 to 5 hold five stages each
				switch (keyCode) {
				case -7:
					clearSelection();
					player.loadStage((byte) 127, false);
					loadScene((byte) 30);
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// A disabled cell swallows the key. cellEnabled is indexed [row][column] and
					// must cover rows 0 to 5 and columns 0 to 4.
					if (cellEnabled[cursorRow2][cursorCol2]) {
						clearSelection();
						if (cursorRow2 == 0 && cursorCol2 == 0) {
							player.loadStage((byte) 127, false);
							releaseByState((byte) 20);
							loadScene((byte) 30);
							break;
						}
						// Row and column map to stage ids like this: row 1 holds stages 1 to 5,
						// row 4 holds 11 to 15, row 2 holds 16 to 20, row 3 holds 21 to 25 and row
						// 5 holds 26 to 30. For example, row 3, column 2 loads stage 23. The
						// portal code in state 31 uses the same table in reverse, so both must
						// change together.
						switch (cursorRow2) {
						case 0:
							switch (cursorCol2) {
							case 0:
								player.loadStage((byte) 127, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (cursorCol2) {
							case 0:
								player.loadStage((byte) 1, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.loadStage((byte) 2, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.loadStage((byte) 3, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.loadStage((byte) 4, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.loadStage((byte) 5, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 2:
							switch (cursorCol2) {
							case 0:
								player.loadStage((byte) 16, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.loadStage((byte) 17, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.loadStage((byte) 18, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.loadStage((byte) 19, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.loadStage((byte) 20, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 3:
							switch (cursorCol2) {
							case 0:
								player.loadStage((byte) 21, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.loadStage((byte) 22, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.loadStage((byte) 23, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.loadStage((byte) 24, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.loadStage((byte) 25, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 4:
							switch (cursorCol2) {
							case 0:
								player.loadStage((byte) 11, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.loadStage((byte) 12, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.loadStage((byte) 13, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.loadStage((byte) 14, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.loadStage((byte) 15, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							default:
								break;
							}
							break;
						case 5:
							switch (cursorCol2) {
							case 0:
								player.loadStage((byte) 26, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 1:
								player.loadStage((byte) 27, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 2:
								player.loadStage((byte) 28, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 3:
								player.loadStage((byte) 29, false);
								releaseByState((byte) 20);
								loadScene((byte) 30);
								break;
							case 4:
								player.loadStage((byte) 30, false);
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
					switch (cursorRow2) {
					case 1:
						switch (cursorCol2) {
						case 1:
						case 2:
						case 3:
							cursorRow2 = 1;
							cursorCol2--;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (cursorCol2) {
						case 1:
						case 2:
							cursorRow2 = 2;
							cursorCol2--;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (cursorCol2) {
						case 1:
						case 2:
						case 3:
						case 4:
							cursorRow2 = 3;
							cursorCol2--;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (cursorCol2) {
						case 3:
						case 4:
							cursorRow2 = 5;
							cursorCol2--;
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
					switch (cursorRow2) {
					case 1:
						switch (cursorCol2) {
						case 0:
						case 1:
						case 2:
							cursorRow2 = 1;
							cursorCol2++;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (cursorCol2) {
						case 0:
						case 1:
							cursorRow2 = 2;
							cursorCol2++;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (cursorCol2) {
						case 0:
						case 1:
						case 2:
						case 3:
							cursorRow2 = 3;
							cursorCol2++;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (cursorCol2) {
						case 2:
						case 3:
							cursorRow2 = 5;
							cursorCol2++;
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
					switch (cursorRow2) {
					case 0:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 1;
							cursorCol2 = 0;
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 4;
							cursorCol2 = 0;
							break;
						case 3:
							cursorRow2 = 1;
							cursorCol2++;
							break;
						case 4:
							cursorRow2 = 2;
							cursorCol2 = 0;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (cursorCol2) {
						case 3:
						case 4:
							cursorRow2 = 2;
							cursorCol2--;
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 0;
							cursorCol2 = 0;
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (cursorCol2) {
						case 0:
						case 1:
						case 2:
						case 3:
							cursorRow2 = 4;
							cursorCol2++;
							break;
						case 4:
							cursorRow2 = 5;
							cursorCol2 = 0;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (cursorCol2) {
						case 0:
						case 1:
							cursorRow2 = 5;
							cursorCol2++;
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
					switch (cursorRow2) {
					case 0:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 3;
							cursorCol2 = 0;
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 0;
							cursorCol2 = 0;
							break;
						case 4:
							cursorRow2 = 1;
							cursorCol2--;
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 1;
							cursorCol2 = 4;
							break;
						case 2:
						case 3:
							cursorRow2 = 2;
							cursorCol2++;
							break;
						default:
							break;
						}
						break;
					case 4:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 1;
							cursorCol2 = 0;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							cursorRow2 = 4;
							cursorCol2--;
							break;
						default:
							break;
						}
						break;
					case 5:
						switch (cursorCol2) {
						case 0:
							cursorRow2 = 4;
							cursorCol2 = 4;
							break;
						case 1:
						case 2:
							cursorRow2 = 5;
							cursorCol2--;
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
				if (!dialog.isBusy() && !dialog.isDialogueOpen() && !dialog.isPromptOpen()) {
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
						if (GameState.isTownStage() && player.isNearNpc() && player.hero.isOnGround()) {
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
								if (!dialog.accepted && dialog.index < dialog.startInfo.length
										&& dialog.startInfo[dialog.index][1] == player.getNearbyNpc()) {
									if (dialog.startInfo[dialog.index][0] == 0) {
										player.hero.setAction((byte) 0);
										dialog.talkTo(player.getNearbyNpc());
										break npcTalk;
									}
								}
								if (dialog.accepted && (dialog.completed || dialog.isGoalReached())
										&& dialog.index < dialog.reportInfo.length
										&& dialog.reportInfo[dialog.index][1] == player.getNearbyNpc()) {
									if (dialog.reportInfo[dialog.index][0] == 2) {
										player.hero.setAction((byte) 0);
										dialog.talkTo(player.getNearbyNpc());
										break npcTalk;
									}
								}
								switch (player.getNearbyNpc()) {
								case 0:
									player.hero.setAction((byte) 0);
									startDialogue("/dialogue/d_town.ugt", (byte) 0, 2);
									break;
								case 1:
									player.hero.setAction((byte) 0);
									startDialogue("/dialogue/d_town.ugt", (byte) 1, 3);
									break;
								case 2:
									player.hero.setAction((byte) 0);
									startDialogue("/dialogue/d_town.ugt", (byte) 2, 4);
									break;
								case 3:
									player.hero.setAction((byte) 0);
									startDialogue("/dialogue/d_town.ugt", (byte) 3, 5);
									break;
								case 4:
									player.hero.setAction((byte) 0);
									startDialogue("/dialogue/d_town.ugt", (byte) 4, 6);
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
						if (!player.hero.isActing) {
							switch (keyCode) {
							case -5:
							case Canvas.KEY_NUM5:
								if (!GameState.isTownStage()) {
									if (player.hero.isOnGround()) {
										player.hero.setAction((byte) 21);
										break;
									}
									switch (player.hero.action) {
									case 3:
									case 4:
										if (player.hero.airTime > 1) {
											player.hero.setAction((byte) 22);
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
								if (player.hero.isOnGround() && player.hero.action != 3) {
									player.hero.move((byte) 4);
								}
								break;
							case -3:
							case Canvas.KEY_NUM4:
								upPressed = true;
								if (player.hero.isOnGround() && player.hero.action != 3) {
									player.hero.move((byte) 3);
								}
								break;
							case -2:
							case Canvas.KEY_NUM8:
								if (player.isAtPortal()) {
									// open the stage map with the cursor on the current stage
									switch (GameState.currentStage) {
									case 1:
										cursorRow2 = 1;
										cursorCol2 = 0;
										break;
									case 2:
										cursorRow2 = 1;
										cursorCol2 = 1;
										break;
									case 3:
										cursorRow2 = 1;
										cursorCol2 = 2;
										break;
									case 4:
										cursorRow2 = 1;
										cursorCol2 = 3;
										break;
									case 5:
										cursorRow2 = 1;
										cursorCol2 = 4;
										break;
									case 11:
										cursorRow2 = 4;
										cursorCol2 = 0;
										break;
									case 12:
										cursorRow2 = 4;
										cursorCol2 = 1;
										break;
									case 13:
										cursorRow2 = 4;
										cursorCol2 = 2;
										break;
									case 14:
										cursorRow2 = 4;
										cursorCol2 = 3;
										break;
									case 15:
										cursorRow2 = 4;
										cursorCol2 = 4;
										break;
									case 16:
										cursorRow2 = 2;
										cursorCol2 = 0;
										break;
									case 17:
										cursorRow2 = 2;
										cursorCol2 = 1;
										break;
									case 18:
										cursorRow2 = 2;
										cursorCol2 = 2;
										break;
									case 19:
										cursorRow2 = 2;
										cursorCol2 = 3;
										break;
									case 20:
										cursorRow2 = 2;
										cursorCol2 = 4;
										break;
									case 21:
										cursorRow2 = 3;
										cursorCol2 = 0;
										break;
									case 22:
										cursorRow2 = 3;
										cursorCol2 = 1;
										break;
									case 23:
										cursorRow2 = 3;
										cursorCol2 = 2;
										break;
									case 24:
										cursorRow2 = 3;
										cursorCol2 = 3;
										break;
									case 25:
										cursorRow2 = 3;
										cursorCol2 = 4;
										break;
									case 26:
										cursorRow2 = 5;
										cursorCol2 = 0;
										break;
									case 27:
										cursorRow2 = 5;
										cursorCol2 = 1;
										break;
									case 28:
										cursorRow2 = 5;
										cursorCol2 = 2;
										break;
									case 29:
										cursorRow2 = 5;
										cursorCol2 = 3;
										break;
									case 30:
										cursorRow2 = 5;
										cursorCol2 = 4;
										break;
									case 127:
										// in town: point at the stage of the running quest, if any
										cursorRow2 = 0;
										cursorCol2 = 0;
										if (dialog.accepted && !dialog.completed) {
											// Only target kinds 1 and 4 to 7 carry a stage id in
											// column 1. Any other kind, or an id not on the map,
											// keeps the cursor on the town. dialog.index is not
											// range checked here, so it must be a valid row of
											// targetInfo.
											switch (dialog.targetInfo[dialog.index][0]) {
											case 1:
											case 4:
											case 5:
											case 6:
											case 7:
												switch (dialog.targetInfo[dialog.index][1]) {
												case 1:
													cursorRow2 = 1;
													cursorCol2 = 0;
													break;
												case 2:
													cursorRow2 = 1;
													cursorCol2 = 1;
													break;
												case 3:
													cursorRow2 = 1;
													cursorCol2 = 2;
													break;
												case 4:
													cursorRow2 = 1;
													cursorCol2 = 3;
													break;
												case 5:
													cursorRow2 = 1;
													cursorCol2 = 4;
													break;
												case 11:
													cursorRow2 = 4;
													cursorCol2 = 0;
													break;
												case 12:
													cursorRow2 = 4;
													cursorCol2 = 1;
													break;
												case 13:
													cursorRow2 = 4;
													cursorCol2 = 2;
													break;
												case 14:
													cursorRow2 = 4;
													cursorCol2 = 3;
													break;
												case 15:
													cursorRow2 = 4;
													cursorCol2 = 4;
													break;
												case 16:
													cursorRow2 = 2;
													cursorCol2 = 0;
													break;
												case 17:
													cursorRow2 = 2;
													cursorCol2 = 1;
													break;
												case 18:
													cursorRow2 = 2;
													cursorCol2 = 2;
													break;
												case 19:
													cursorRow2 = 2;
													cursorCol2 = 3;
													break;
												case 20:
													cursorRow2 = 2;
													cursorCol2 = 4;
													break;
												case 21:
													cursorRow2 = 3;
													cursorCol2 = 0;
													break;
												case 22:
													cursorRow2 = 3;
													cursorCol2 = 1;
													break;
												case 23:
													cursorRow2 = 3;
													cursorCol2 = 2;
													break;
												case 24:
													cursorRow2 = 3;
													cursorCol2 = 3;
													break;
												case 25:
													cursorRow2 = 3;
													cursorCol2 = 4;
													break;
												case 26:
													cursorRow2 = 5;
													cursorCol2 = 0;
													break;
												case 27:
													cursorRow2 = 5;
													cursorCol2 = 1;
													break;
												case 28:
													cursorRow2 = 5;
													cursorCol2 = 2;
													break;
												case 29:
													cursorRow2 = 5;
													cursorCol2 = 3;
													break;
												case 30:
													cursorRow2 = 5;
													cursorCol2 = 4;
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
									clearSelection();
									player.prepareWorldMap();
									releaseByState((byte) 31);
									loadScene((byte) 20);
									break;
								}
								// Away from a portal, down crouches only from action 0 or 10.
								switch (player.hero.action) {
								case 0:
									player.hero.crouch();
									break;
								case 10:
									player.hero.crouch();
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
									player.hero.jump((byte) 0);
								}
								if (downPressed) {
									player.hero.jump((byte) 2);
								}
								if (!upPressed && !downPressed) {
									player.hero.jump((byte) 1);
								}
								break;
							case Canvas.KEY_POUND:
								// Pound and star toggle: they activate when inactive and
								// deactivate otherwise. The zero skill can only be activated from
								// here.
								if (!GameState.isTownStage() && !player.isSkillBlocked() && !player.poundSkill.isActive()) {
									player.activatePoundSkill();
									break;
								}
								if (!GameState.isTownStage() && !player.isSkillBlocked() && player.poundSkill.isActive()) {
									player.deactivatePoundSkill();
								}
								break;
							case Canvas.KEY_STAR:
								if (!GameState.isTownStage() && !player.isSkillBlocked() && !player.starSkill.isActive()) {
									player.activateStarSkill();
									break;
								}
								if (!GameState.isTownStage() && !player.isSkillBlocked() && player.starSkill.isActive()) {
									player.deactivateStarSkill();
								}
								break;
							case Canvas.KEY_NUM0:
								if (!GameState.isTownStage() && !player.isSkillBlocked() && !player.zeroSkill.isActive()) {
									player.activateZeroSkill();
								}
								break;
							case Canvas.KEY_NUM1:
								player.hero.jump((byte) 0);
								break;
							case Canvas.KEY_NUM3:
								player.hero.jump((byte) 2);
								break;
							default:
								break;
							}
						} else if ((player.hero.action == 21 || player.hero.action == 22 || player.hero.action == 4 || player.hero.action == 0)
								&& !GameState.isTownStage()) {
							// while acting, movement keys may break off an action 21
							switch (keyCode) {
							case -4:
							case Canvas.KEY_NUM6:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionFrame = 0;
									downPressed = true;
									if (player.hero.isOnGround() && player.hero.action != 3) {
										player.hero.move((byte) 4);
									}
								}
								break;
							case -3:
							case Canvas.KEY_NUM4:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionFrame = 0;
									upPressed = true;
									if (player.hero.isOnGround() && player.hero.action != 3) {
										player.hero.move((byte) 3);
									}
								}
								break;
							case -1:
							case Canvas.KEY_NUM2:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionFrame = 0;
									if (upPressed) {
										player.hero.jump((byte) 0);
									}
									if (downPressed) {
										player.hero.jump((byte) 2);
									}
									if (!upPressed && !downPressed) {
										player.hero.jump((byte) 1);
									}
								}
								break;
							// During an action these keys call activate even when the skill is
							// already running, unlike the toggles above.
							case Canvas.KEY_POUND:
								if (!GameState.isTownStage() && !player.isSkillBlocked()) {
									player.activatePoundSkill();
								}
								break;
							case Canvas.KEY_STAR:
								if (!GameState.isTownStage() && !player.isSkillBlocked()) {
									player.activateStarSkill();
								}
								break;
							case Canvas.KEY_NUM0:
								if (!GameState.isTownStage() && !player.isSkillBlocked() && !player.zeroSkill.isActive()) {
									player.activateZeroSkill();
								}
								break;
							case Canvas.KEY_NUM1:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionFrame = 0;
									player.hero.jump((byte) 0);
								}
								break;
							case Canvas.KEY_NUM3:
								if (player.hero.action == 21) {
									player.hero.setAction((byte) 0);
									player.hero.actionFrame = 0;
									player.hero.jump((byte) 2);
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
				if (!dialog.isBusy()) {
					if (dialog.isDialogueOpen()) {
						dialog.dialogueKey(keyCode);
						return;
					}
					if (dialog.isPromptOpen()) {
						dialog.promptKey(keyCode);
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
						refreshMenu();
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
						refreshMenu();
						// Tabs stay within 0 to 4 and do not wrap.
						if (bonusTimer + 1 <= 4) {
							bonusTimer++;
						}
						break;
					case -3:
					case Canvas.KEY_NUM4:
						refreshMenu();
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
						handleSubmenu1Key(keyCode);
						break;
					case 2:
						handleSubmenu2Key(keyCode);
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
							if (hud.canSelect(selectedSlot)) {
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
							hud.slots[_Project.instance.canvas.effects.selectedIndex].showDetail();
							break;
						default:
							break;
						}
						break;
					case 4:
						handleSubmenu4Key(keyCode);
						break;
					default:
						break;
					}
				}
				return;
			case 33:
				handleInGameMenuKey(keyCode);
				return;
			case 35:
				handleState35Key(keyCode);
				return;
			case 36:
				handleState36Key(keyCode);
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
				handleState127Key(keyCode);
				return;
			default:
				break;
			}
		}
	}
}
