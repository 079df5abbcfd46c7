import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {


    /**
     * Paints one gameplay frame from back to front: stage background, map, scenery over the map,
     * pickups, monsters, player, attacks, then HUD and messages. It also advances the frame
     * counters (scroll offsets, saveNoticeTimer, hintTimer, questFlashTimer, tickCount, errorTimer,
     * questIndex, player.combo), so calling it more than once per tick speeds all of them up.
     */
    private void paintFrame(Graphics graphics) {

        // The camera is updated first so that every worldToScreenX/Y call below uses this frame's
        // scroll.
        player.updateCamera();

		// Next to a boss (except on the last boss turn), a black fill replaces all scenery, and
		// the map itself is not painted.
		if(player.hasBossAdjacent() && !player.isLastBossTurn()) {
			DrawUtil.fillRect(graphics, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0);
		}
		else {
			// background layers, drawn behind the map
			switch(GameState.stageId) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					
					DrawUtil.fillRect(graphics, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0);
					// Tile count is width/tile + 1 so the remainder is covered; a 500 px map with
					// 120 px tiles draws 5 tiles (600 px). The sky moves at a tenth of the map
					// scroll, in screen x, not through worldToScreenX.
					for(int var_x = 0; var_x < GameState.currentMap.pixelWidth()/sceneTileI.getWidth() + 1; var_x++) {
						DrawUtil.drawImage(graphics, sceneTileI, var_x*sceneTileI.getWidth() - GameState.currentMap.viewX()/10, GameState.worldToScreenY(110));
					}
					for(int var_x = 0; var_x < GameState.currentMap.pixelWidth()/sceneTileJ.getWidth() + 1; var_x++) {
						DrawUtil.drawImage(graphics, sceneTileJ, GameState.worldToScreenX(0 + var_x*sceneTileJ.getWidth()), GameState.worldToScreenY(96));
					}
					for(int var_x = 0; var_x < GameState.currentMap.pixelWidth()/sceneTileK.getWidth() + 1; var_x++) {
						DrawUtil.drawImage(graphics, sceneTileK, GameState.worldToScreenX(0 + var_x*sceneTileK.getWidth()), GameState.worldToScreenY(0));
						DrawUtil.drawImage(graphics, sceneTileK, GameState.worldToScreenX(0 + var_x*sceneTileK.getWidth()), GameState.worldToScreenY(48));
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					
                                        drawImageIfVisible(graphics, skillIconsImage, 0, 16);
					switch(GameState.stageId) { 
					case 12:
						
						drawImageIfVisible(graphics, statusImageA, GameState.worldToScreenX(448), GameState.worldToScreenY(64));
						break;
					default:
						break;
					}
					
					break;
				case 21:
				case 22:
				case 23:
				case 24:
					
					drawImageIfVisible(graphics, backgroundImage2, 0, 0);
					switch(GameState.stageId) {
					case 21:
						// The cloud sits flush with the map's right edge: world x = map width -
						// image width.
						drawImageIfVisibleAligned(graphics, backgroundImage4, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - backgroundImage4.getWidth()), GameState.worldToScreenY(30), (byte) 4);
						drawImageIfVisible(graphics, healthIconImage, GameState.worldToScreenX(150), GameState.worldToScreenY(105));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - stoneImage.getWidth() - 60), GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - stoneImage.getWidth() + 150), GameState.worldToScreenY(60));
						break;
					case 22:
						drawImageIfVisibleAligned(graphics, backgroundImage4, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - backgroundImage4.getWidth()), GameState.worldToScreenY(94), (byte) 4);
						drawImageIfVisible(graphics, healthIconImage, GameState.worldToScreenX(50), GameState.worldToScreenY(105));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - stoneImage.getWidth() - 60 - 600), GameState.worldToScreenY(-4));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - stoneImage.getWidth() - 60 - 400), GameState.worldToScreenY(-4));
						break;
					case 23:
						drawImageIfVisibleAligned(graphics, backgroundImage4, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - backgroundImage4.getWidth()), GameState.worldToScreenY(94), (byte) 4);
						drawImageIfVisible(graphics, backgroundImage4, GameState.worldToScreenX(120), GameState.worldToScreenY(30));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(-70), GameState.worldToScreenY(-4));
						drawImageIfVisible(graphics, healthIconImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 420), GameState.worldToScreenY(105));
						break;
					case 24:
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(-70), GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(-70) + 200, GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(-70) + 400, GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - stoneImage.getWidth() + 70) - 200, GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, stoneImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - stoneImage.getWidth() + 70), GameState.worldToScreenY(60));
						drawImageIfVisible(graphics, healthIconImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 - 200), GameState.worldToScreenY(41));
						drawImageIfVisible(graphics, healthIconImage, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 200), GameState.worldToScreenY(41));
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
					for(int var_x=0; var_x<GameState.currentMap.pixelWidth()/sceneTileO.getWidth() + 2; var_x++) {
						drawImageIfVisible(graphics, sceneTileO, GameState.worldToScreenX(var_x*sceneTileO.getWidth()) - farOffset, GameState.worldToScreenY(0));
					}
					for(int var_y=0; var_y<GameState.currentMap.pixelWidth()/sceneTileP.getWidth() + 2; var_y++) {
						drawImageIfVisible(graphics, sceneTileP, GameState.worldToScreenX(var_y*sceneTileP.getWidth()) - sceneTimer, GameState.worldToScreenY(sceneTileO.getHeight()));
					}
					// The far row moves 1 px per frame and the near row 2 px, giving parallax.
					// Each offset wraps at its tile width, so it stays in [0, width) and the shift
					// never shows a seam.
					farOffset++;
					if(farOffset >= sceneTileO.getWidth()) {
						farOffset = 0;
					}
					sceneTimer += 2;
					if(sceneTimer >= sceneTileP.getWidth()) {
						sceneTimer = 0;
					}
					switch(GameState.stageId) {
					case 25:
						
						drawImageIfVisibleAligned(graphics, sceneTileN, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - sceneTileN.getWidth()), GameState.worldToScreenY(200 - sceneTileN.getHeight()), (byte) 4);
						break;
					case 126:
						
						drawImageIfVisibleAligned(graphics, sceneTileN, GameState.worldToScreenX(GameState.currentMap.pixelWidth() - sceneTileN.getWidth()) - 60 + 15, GameState.worldToScreenY(200 - sceneTileN.getHeight()), (byte) 4);
						break;
					default:
						break;
					}
					// The decor's bottom edge rests at world y 204.
					drawImageIfVisible(graphics, sceneTileR, GameState.worldToScreenX(380), GameState.worldToScreenY(204 - sceneTileR.getHeight()));
					break;
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
					
					DrawUtil.fillRect(graphics, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xb0fafa);
					for(int var_x=0; var_x<GameState.currentMap.pixelWidth()/statusImageC.getWidth() + 1; var_x++) {
						// Hills scroll at a tenth of the map scroll like the sky, with their
						// bottom edge at world y 140.
						drawImageIfVisible(graphics, statusImageC, var_x*statusImageC.getWidth() - GameState.currentMap.viewX()/10, GameState.worldToScreenY(140) - statusImageC.getHeight());
					}
					switch(GameState.stageId) {
					case 26:
					case 27:
					case 28:
					case 29:
						
						int[] var_39_ = {400, 590, 780, 970, 1160, 1350, 1540};
						int[] var_310_ = {150, 140, 150, 140, 145};
						for(int var_x=0; var_x<var_39_.length; var_x++) {
							drawImageIfVisible(graphics, statusImageD, GameState.worldToScreenX(var_39_[var_x]), GameState.worldToScreenY(140) - statusImageD.getHeight());
						}
						break;
					default:
						break;
					}
					break;
				case 127:
					
					DrawUtil.fillRect(graphics, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xa5fc9a);
					
					for(int var_x=0; var_x<GameState.currentMap.pixelWidth()/mapTreeImage.getWidth() + 1; var_x++) {
						drawImageIfVisible(graphics, mapTreeImage, GameState.worldToScreenX(0) +  var_x*mapTreeImage.getWidth(), GameState.worldToScreenY(29));
					}
					int[][] var_XY_ = {
						{253, 165}, {419, 105}, {507, 167}, {595, 170}, {809, 139},		
					};
					for(int var_x=0; var_x<var_XY_.length; var_x++) {
						drawImageIfVisible(graphics, mapBirdImage, GameState.worldToScreenX(var_XY_[var_x][0]), GameState.worldToScreenY(var_XY_[var_x][1]));
					}
					
					int[][] var_3_ = {
						{26, 62}, {279, 80}, {360, 84}, {525, 78}, {619, 78}, {535, 79}, {902, 78}, {835, 79},		
					};
					for(int var_x=0; var_x<var_3_.length; var_x++) {
						drawImageIfVisible(graphics, skyTileImage, GameState.worldToScreenX(var_3_[var_x][0]), GameState.worldToScreenY(var_3_[var_x][1]));
						// A second copy is placed directly to the right of the first, at x +
						// width, and drawn with the aligned variant (mode 4).
						drawImageIfVisibleAligned(graphics, skyTileImage, GameState.worldToScreenX(var_3_[var_x][0] + skyTileImage.getWidth()), GameState.worldToScreenY(var_3_[var_x][1]), (byte) 4);
					}
					
					int[][] var_2_ = {
						{-45, 32}, {104, 32}, {183, 32}, {295, 32}, {440, 30}, {515, 32}, {611, 32}, {718, 49}, {890, 32}		
					};
					for(int var_x=0; var_x<var_2_.length; var_x++) {
						drawImageIfVisible(graphics, cloudTileImage, GameState.worldToScreenX(var_2_[var_x][0]), GameState.worldToScreenY(var_2_[var_x][1]));
						drawImageIfVisibleAligned(graphics, cloudTileImage, GameState.worldToScreenX(var_2_[var_x][0] + cloudTileImage.getWidth()), GameState.worldToScreenY(var_2_[var_x][1]), (byte) 4);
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
						
						for(int var_x=0; var_x<4; var_x++) {
							// Stones are spaced image width + 27 px apart; stage 12 below uses
							// twice that spacing, so only every other slot is filled.
							drawImageIfVisible(graphics, statusImageB, GameState.worldToScreenX(16) + var_x*(statusImageB.getWidth() + 27), GameState.worldToScreenY(156) - statusImageB.getHeight());
						}
						for(int var_x=0; var_x<5; var_x++) {
							drawImageIfVisible(graphics, statusImageB, GameState.worldToScreenX(632) + var_x*(statusImageB.getWidth() + 64), GameState.worldToScreenY(156) - statusImageB.getHeight());
						}
						break;
					case 12:
						
						for(int var_x=0; var_x<2; var_x++) {
							drawImageIfVisible(graphics, statusImageB, GameState.worldToScreenX(16) + var_x*2*(statusImageB.getWidth() + 27), GameState.worldToScreenY(156) - statusImageB.getHeight());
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
						drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(340), GameState.worldToScreenY(170));
						break;
					case 22:
						drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(240), GameState.worldToScreenY(106));
						break;
					case 23:
						drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 540), GameState.worldToScreenY(170));
						break;
					case 24:
						drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 - sceneTileQ.getWidth()/2), GameState.worldToScreenY(106));
						drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 600), GameState.worldToScreenY(170));
						drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(GameState.currentMap.pixelWidth()/2 + 790), GameState.worldToScreenY(170));
						break;
					default:
						break;
					}
					break;
				case 25:
				case 126:
					
					for(int var_x=0; var_x<GameState.currentMap.pixelWidth()/sceneTileM.getWidth() + 2; var_x++) {
						drawImageIfVisible(graphics, sceneTileM, GameState.worldToScreenX(var_x*sceneTileM.getWidth()) - waveOffset, GameState.worldToScreenY(GameState.currentMap.getHeight() - sceneTileM.getHeight()));
					}
					// Waves move 5 px per frame. With a 64 px tile the offset goes 0, 5, ..., 60
					// and then wraps to 0, a 4 px step.
					waveOffset += 5;
					if(waveOffset >= sceneTileM.getWidth()) {
						waveOffset = 0;
					}
					drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(100), GameState.worldToScreenY(195 - sceneTileQ.getHeight()));
					drawImageIfVisible(graphics, sceneTileQ, GameState.worldToScreenX(540), GameState.worldToScreenY(195 - sceneTileQ.getHeight()));
					break;
				case 127:
					
					// Grass tiles step by three quarters of their width, so neighbours overlap by
					// a quarter; a 40 px tile steps 30 px.
					for(int var_x=0; var_x<GameState.currentMap.pixelWidth()/(sceneTileC.getWidth() - sceneTileC.getWidth()/4) + 1; var_x++) {
						drawImageIfVisible(graphics, sceneTileC, GameState.worldToScreenX(0) + var_x*(sceneTileC.getWidth() - sceneTileC.getWidth()/4), GameState.worldToScreenY(200));
					}
					for(int var_x=0; var_x<GameState.currentMap.pixelWidth()/(sceneTileD.getWidth() - sceneTileD.getWidth()/4) + 1; var_x++) {
						drawImageIfVisible(graphics, sceneTileD, GameState.worldToScreenX(0) + var_x*(sceneTileD.getWidth() - sceneTileD.getWidth()/4), GameState.worldToScreenY(213));
					}
					int[][] var_X = {
						{-92, 23}, {97, 29}, {132, 28}, {250, 28}, {407, 28}, {509, 28}, {610, 28}, {678, 28}, {819, 28}, {638, 28}		
					};
					for(int var_x=0; var_x<var_X.length; var_x++) {
						drawImageIfVisible(graphics, farTileImage, GameState.worldToScreenX(var_X[var_x][0]), GameState.worldToScreenY(var_X[var_x][1]));
					}
					drawImageIfVisible(graphics, titleImage, GameState.worldToScreenX(13), GameState.worldToScreenY(135));
					drawImageIfVisible(graphics, sceneTileA, GameState.worldToScreenX(383), GameState.worldToScreenY(145));
					drawImageIfVisible(graphics, sceneTileB, GameState.worldToScreenX(622), GameState.worldToScreenY(187));
					// The bird shifts 0, 3, then 6 px over a three-frame cycle.
					drawImageIfVisible(graphics, sceneTileE, GameState.worldToScreenX(907) + saveNoticeTimer*3, GameState.worldToScreenY(179));
					saveNoticeTimer++;
					if(saveNoticeTimer > 2) {
						saveNoticeTimer = 0;
					}
					drawImageIfVisible(graphics, sceneTileF, GameState.worldToScreenX(813), GameState.worldToScreenY(199));
					drawImageIfVisible(graphics, sceneTileF, GameState.worldToScreenX(785), GameState.worldToScreenY(202));
					drawImageIfVisible(graphics, sceneTileF, GameState.worldToScreenX(824), GameState.worldToScreenY(206));
					drawImageIfVisible(graphics, sceneTileF, GameState.worldToScreenX(244), GameState.worldToScreenY(206));
					drawImageIfVisible(graphics, sceneTileH, GameState.worldToScreenX(535), GameState.worldToScreenY(210));
					int[][] var_XYa = {
						{225, 234}, {263, 234}, {301, 234}, {770, 234}, {808, 234}, {846, 234}, {884, 234},	
					};
					for(int var_x=0; var_x<var_XYa.length; var_x++) {
						drawImageIfVisible(graphics, sceneTileG, GameState.worldToScreenX(var_XYa[var_x][0]), GameState.worldToScreenY(var_XYa[var_x][1]));
					}
					break;
				default:
					break;
			}
		}
		
		// Draws the whole array once the count is positive; each element handles its own empty
		// state.
		if(player.trapCount > 0) {
			for(int var_x=0; var_x < player.doors.length; var_x++) player.doors[var_x].draw(graphics);
		}
		if(player.itemSpawnCount > 0) {
			for(int var_x=0; var_x < player.pickups.length; var_x++) player.pickups[var_x].draw(graphics);
		}
		effects.paint(graphics);
		switch(GameState.stageId) {
		case 127:
			
			for(int var_x=0; var_x<player.menuIcons.length; var_x++) player.menuIcons[var_x].draw(graphics);
			if(player.hasMenuIcon()) {
				
				// Only reached when hasMenuIcon() is true. findNearbyMenuIcon() is called
				// three times, so its result must stay the same within one frame.
				DrawUtil.drawImageAligned(graphics, arrowImage2, GameState.worldToScreenX(player.menuIcons[player.findNearbyMenuIcon()].posX) + 5, GameState.worldToScreenY(player.menuIcons[player.findNearbyMenuIcon()].posY - player.menuIcons[player.findNearbyMenuIcon()].height) - 3, (byte) 4);
			}
			break;
		default:
			for(int var_x=0; var_x<player.monsters.length; var_x++) {
				Actor var_enemy = player.monsters[var_x];
				// Level text and health bar are shown only for living, unhidden monsters when
				// enemy info is on, and never on stage 126.
				if(var_enemy.isActive() && enemyInfoVisible && GameState.stageId != 126 && !var_enemy.hidden) {
					DrawUtil.drawText(graphics, "Lv " + var_enemy.level, GameState.worldToScreenX(var_enemy.posX), GameState.worldToScreenY(var_enemy.posY) - var_enemy.height - GameScreen.fontHeight, 0, 0xffffff, 17);
					// Health bar is 30 px at full health, and the multiply comes before the
					// divide: hp 45 of maxHp 90 gives 45*30/90 = 15 px. maxHp must be non-zero.
					DrawUtil.fillRect(graphics, GameState.worldToScreenX(var_enemy.posX) - 15, GameState.worldToScreenY(var_enemy.posY) - var_enemy.height - 5, var_enemy.hp*30/var_enemy.maxHp, 4, 0x96ff96);
					DrawUtil.drawRect(graphics, GameState.worldToScreenX(var_enemy.posX) - 15, GameState.worldToScreenY(var_enemy.posY) - var_enemy.height - 5, 30, 4, 0);
				}
				// Every monster's draw is called, alive or not; the monster decides what to show.
				var_enemy.draw(graphics);
			}
			drawLayers(graphics);
			break;
		}
		
		bag.updateAndDrawSlots(graphics);
		if(!player.hasBossAdjacent()) dialog.paintNpcSprite(graphics);
		

		// Only effects of kind 38 are drawn here, above monsters and items.
		for(int var_x=0; var_x<player.effects.length; var_x++) {
			if(player.effects[var_x].isActive() && player.effects[var_x].kind == 38) {
				player.effects[var_x].draw(graphics);
			}
		}
		
		player.rangeAttack.draw(graphics);
		// confirmedSlot below zero means no label. When set, it must index hud.labels.
		if(musicOn && confirmedSlot >= 0) {
			DrawUtil.drawText(graphics, hud.labels[confirmedSlot], GameState.worldToScreenX(player.player.posX), 
					GameState.worldToScreenY(player.player.posY) - player.player.height - 15 - GameScreen.fontHeight,
					0x50ff50, 0, 17);
		}
		if(player.player.isActive()) {
			player.player.draw(graphics);
		}
		bag.drawFloats(graphics);
		if(player.attackA.isActive()) player.attackA.draw(graphics);
		if(player.attackB.isActive()) player.attackB.draw(graphics);
		if(player.attackC.isActive()) player.attackC.draw(graphics);
		if(GameState.stageId != 126) dialog.paintStatus(graphics);
		// stage title shown briefly when a stage starts
		if(hintTimer <= 30) {
			String var_text = "";
			switch(GameState.stageId) {
			case 1:
					var_text = levelNames[1] + "1";
					break;
			case 2:
				var_text = levelNames[1] + "2";
				break;
			case 3:
				var_text = levelNames[1] + "3";
				break;
			case 4:
				var_text = levelNames[1] + "4";
				break;
			case 5:
				var_text = levelNames[1] + "5";
				break;
			case 11:
				var_text = levelNames[4] + "1";
				break;
			case 12:
                                                        var_text = levelNames[4] + "2";
				break;
			case 13:
				var_text = levelNames[4] + "3";
				break;
			case 14:
				var_text = levelNames[4] + "4";
				break;
			case 15:
				var_text = levelNames[4] + "5";
				break;
			case 16:
				var_text = levelNames[2] + "1";
				break;
			case 17:
                                                        var_text = levelNames[2] + "2";
				break;
			case 18:
                                                        var_text = levelNames[2] + "3";
				break;
			case 19:
                                                        var_text = levelNames[2] + "4";
				break;
			case 20:
                                                        var_text = levelNames[2] + "5";
				
				break;
			case 21:
				var_text = levelNames[3] + "1";
				break;
			case 22:
				var_text = levelNames[3] + "2";
				break;
			case 23:
				var_text = levelNames[3] + "3";
				break;
			case 24:
				var_text = levelNames[3] + "4";
				break;
			case 25:
				var_text = levelNames[3] + "5";
				break;
                        case 26:
				var_text = levelNames[5] + "1";
				break;
			case 27:
				var_text = levelNames[5] + "2";
				break;
			case 28:
                                                        var_text = levelNames[5] + "3";
				break;
			case 29:
                                                        var_text = levelNames[5] + "4";
				break;
			case 30:
                                                        var_text = levelNames[5] + "5";
				
				break;      
                        case 126:
                            
                             var_text = "断天涯";
                            break;
			case 127:
				var_text = levelNames[0];
				break;
			default:
                                                    break;
			}
			// The small random offset makes the title jitter each frame.
			DrawUtil.drawText(graphics, var_text, GameScreen.halfWidth/2 - 1 + Random.nextInt(2), GameScreen.fullHeight/4 - GameScreen.fontHeight/2 - 1 + Random.nextInt(2), 0xff9c00, 0x000000, 17);
			hintTimer++;
		}
		dialog.paintDialog(graphics);
		dialog.paintSummary(graphics);
		drawHud(graphics, 0, 0);
		drawHitsAndBanner(graphics);
		// Colour alternates red and white every frame. The text rises as the timer counts down: at
		// 15 it sits at the quest point, at 1 it is (15-1)*5 = 70 px higher. A start value above
		// 15 would place it below the point.
		if(questFlashTimer > 0) {
			int var_col = 0;
			switch(questFlashTimer%2) {
			case 0:
				var_col = 0xff0000;
				break;
			case 1:
				var_col = 0xffffff;
				break;
			}
			DrawUtil.drawText(graphics, "完成任务", GameState.worldToScreenX(questX), GameState.worldToScreenY(questY) - (15-questFlashTimer)*5, var_col, 0, 17);
			questFlashTimer--;
		}
		// The ground strip is drawn after the status, dialog and HUD bars, so it covers them where
		// they overlap.
		if(!player.hasBossAdjacent()) switch(GameState.stageId) {
			case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 21:
                case 22:
                case 23:
                case 24:
			for(int var_x=0; var_x<GameState.currentMap.pixelWidth()/sceneTileL.getWidth() + 1; var_x++) {
				DrawUtil.drawImage(graphics, sceneTileL, GameState.worldToScreenX(var_x*sceneTileL.getWidth()), GameState.worldToScreenY(250));
			}
            break;
            case 127:
				// Only row 0 of gridSprites is drawn.
				for(int var_x=0; var_x < player.gridSprites[0].length; var_x++) {
					player.gridSprites[0][var_x].draw(graphics);
				}
				cursorItem.draw(graphics);
				lightEffect.draw(graphics);
				break;
			default:
				break;
		}
		if(GameState.isScrollLocked()) {
			// point towards the quest target when it is far away
			if(dialog.hasQuest() && !dialog.talking && GameState.distanceX(player.player, player.menuIcons[dialog.startTriggers[dialog.index][1]]) > 50) {
				if(player.player.posX > player.menuIcons[dialog.startTriggers[dialog.index][1]].posX) {
					effects.drawGuide(graphics, 17, GameState.currentMap.viewX() + 40, GameState.currentMap.viewY() + GameScreen.fullHeight/3);
				}
				else {
					effects.drawGuide(graphics, 18, GameState.currentMap.viewX() + GameScreen.halfWidth - 60, GameState.currentMap.viewY() + GameScreen.fullHeight/3);
				}
			}
			// questIndex cycles through 0..5.
			if(questIndex + 1 <= 5) {
				questIndex++;
			}
			else {
				questIndex = 0;
			}
			if(dialog.talking) {
				// End trigger type 3 shows the "4" and "6" key hints on either side of the player
				// during a conversation.
				switch(dialog.endTriggers[dialog.index][0]) {
				case 3:
					DrawUtil.drawText(graphics, "4", GameState.worldToScreenX(player.player.posX) - 20, GameState.worldToScreenY(player.player.posY) - 30, 0xffffff, 0, 24);
					DrawUtil.drawText(graphics, "6", GameState.worldToScreenX(player.player.posX) + 20, GameState.worldToScreenY(player.player.posY) - 30, 0xffffff, 0, 0);
					break;
				}
			}
		}
                if(player.isPlayerOnExit()) {
                    DrawUtil.drawText(graphics, "8(下)键离开当前地图", GameScreen.halfWidth/2, 46 + 2*GameScreen.fontHeight + 165 - GameScreen.fontHeight/2, 0xffffff, 0x90ff, 17);
                }
		overlay.drawFront(graphics);
                overlay.drawBack(graphics);
		// This and errorTimer count down only while no dialog is open, so the message outlasts any
		// dialog shown over it.
		if(tickCount > 0) {
			drawRoundedPanel(graphics, GameScreen.halfWidth/2 - GameScreen.font.stringWidth("真气不足")/2 - 10, GameScreen.fullHeight/2 - GameScreen.fontHeight/2 - 10, GameScreen.font.stringWidth("真气不足") + 20, GameScreen.fontHeight + 20, true, 0xf8f0d8);
			DrawUtil.drawText(graphics, "真气不足", GameScreen.halfWidth/2, GameScreen.fullHeight/2 - GameScreen.fontHeight/2, 0, 17);
			if(!player.isDialogOpen()) {
				tickCount--;
			}
		}
		if(errorTimer > 0) {
			drawRoundedPanel(graphics, GameScreen.halfWidth/2 - GameScreen.font.stringWidth("技能尚在冷却")/2 - 10, GameScreen.fullHeight/2 - GameScreen.fontHeight/2 - 10, GameScreen.font.stringWidth("技能尚在冷却") + 20, GameScreen.fontHeight + 20, true, 0xf8f0d8);
			DrawUtil.drawText(graphics, "技能冷却中", GameScreen.halfWidth/2, GameScreen.fullHeight/2 - GameScreen.fontHeight/2, 0, 17);
			if(!player.isDialogOpen()) {
				errorTimer--;
			}
		}
		// The fight HUD is drawn only off stage 126 and while the overlay is not done.
		if(GameState.stageId != 126 && !overlay.isDone()) {
			// boss health bar on the last stage of each area
			switch(GameState.stageId) {
				case 15: 
				case 20: 
                                        case 25:
                                        case 30:
			DrawUtil.drawImage(graphics, noticeImageB, 36, 278);
			DrawUtil.drawImage(graphics, noticeImageC, 175, 266);
			// Boss bar is 135 px wide at full health; monsters[0] is taken as the boss. Half
			// health gives 67 px.
			DrawUtil.fillRect(graphics, 40, 281, (85 + 50)*player.monsters[0].hp/player.monsters[0].maxHp, 5, 0xff0000);
			}
			// Icon rows in noticeImageD are 13 px tall: row 0 for stages 15 and 30, row 13 for
			// 20, row 26 for 25.
			switch(GameState.stageId) {
				case 15: 
				case 30: 
					DrawUtil.drawRegion(graphics, noticeImageD, 183, 271, 0, 0, 49, 13);
			        break;
                case 20:
                            DrawUtil.drawRegion(graphics, noticeImageD, 183, 271, 0, 13, 49, 13);
                            break;
                case 25:
                            DrawUtil.drawRegion(graphics, noticeImageD, 183, 271, 0, 26, 49, 13);
                            break;
				default:
					break;
			}
			drawAt(graphics, 0, 0);
			drawTopBar(graphics, 35, GameScreen.fullHeight - 24, true, true);
			DrawUtil.drawImage(graphics, fightIconLeft, 0, GameScreen.fullHeight - fightIconLeft.getHeight());
			if(GameState.stageId != 126) {
                            DrawUtil.drawImage(graphics, fightIconRight, GameScreen.halfWidth - fightIconRight.getWidth(), GameScreen.fullHeight - fightIconRight.getHeight());
                                    
                        }
		}
		// The upgrade hint is hidden on every third frame (combo%3 == 2), so it blinks. combo
		// counts from 0 to 99, then paused is cleared and combo reset: the hint lasts 100 frames.
		if (player.paused) {
			if (player.combo%3 != 2) {
				DrawUtil.drawText(graphics, "经脉可升级", GameScreen.halfWidth, GameScreen.fullHeight - GameScreen.fontHeight - 30, 0xff0000, 0xffffff, 24);
			}
			if (player.combo+1 < 100) {
				player.combo++;
			} else {
				player.paused = false;
				player.combo = 0;
			}
		}
    }
}
