import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen canvas that loads the images and effect layers for each screen state and releases
 * them again by state.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

    // Releases the resources that belong to the given screen state
    public final void releaseByState(byte state) {
        // Each case releases and then nulls what it frees, so running the same case twice throws
        // at the first release on a null field. State 31 also needs player.player, bag and entries
        // to have been built by initGame.
        switch (state) {
        case 0:
            logoSide = logoBackground = logoMain = null;
            break;
        case 1:
            cornerIcon = dialogFrame = null;
            break;
        case 2:
            cgBlackLine = cgManImage = cgManName = backdropImageB = backdropImageC = backdropImageD = backdropImageE = backdropImageF = //
                    backdropImageG = backdropImageH = backdropImageI = backdropImageJ = backdropImageK = backdropImageN = particleImage = null;
            break;
        case 3:
            cgBlackLine = phaseImageA = phaseImageB = phaseImageC = phaseImageD = phaseImageE = phaseImageF = null;
            // The sprites are released before the fields are nulled. The null assignment
            // afterwards drops the last reference held here.
            introPanelA.release();
            introPanelB.release();
            introPanelC.release();
            introPanelD.release();
            introPanelE.release();
            introPanelF.release();
            introPanelG.release();
            introPanelA = introPanelB = introPanelC = introPanelD = introPanelE = introPanelF = introPanelG = null;
            releaseMusic();
            break;
        case 4:
            cgBlackLine = backdropImageK = coverCmd = coverTitle = backdropImageM = backdropImageL = coverArrow = particleImage = null;
            releaseMusic();
            break;
        case 5:
            pageImageC = null;
            // Leaving state 5 also passes key code 4 to the player, so this release does more than
            // drop the page image.
            player.onKeyPressed((byte) 4);
            break;
        case 6:
            pageImageC = null;
            break;
        case 7:
            break;
        case 9:
            menuImageB = menuImageA = null;
            break;
        case 20:
            backgroundImage3 = mapImageA = mapImageB = selectionImage = null;
            break;
        case 30:
            blockImage = null;
            loadingText = null;
            break;
        case 31:
            releaseMusic();
            // screenWidth is static, so every reader sees this reset, not just this canvas.
            screenWidth = 0;
            menuCursor = arrowImage2 = questTips = noticeImageD = noticeImageB = noticeImageC //
                    = emblem = menuPanel = menuFrame = fightIconLeft = fightIconRight = levelBadge = moneyIcon = null;
            mapTreeImage = mapBirdImage = skyTileImage = cloudTileImage = farTileImage = titleImage = sceneTileA = sceneTileB = sceneTileC = sceneTileD = //
                    sceneTileE = sceneTileF = sceneTileG = sceneTileH = null;
            sceneTileI = sceneTileJ = sceneTileK = //
                    sceneTileL = sceneTileM = sceneTileN = sceneTileO = sceneTileP = sceneTileQ = //
                    sceneTileR = backgroundImage2 = stoneImage = backgroundImage4 = healthIconImage = statusImageB = skillIconsImage = statusImageA
                    //
                    = statusImageC = statusImageD = null;
            player.player.release();
            player.player = null;
            bottomBar = bird = cloud = bloodEffect = cursorItem = lightEffect = infoPanel = bottomPanel = null;
            player.attackA.release();
            player.attackA = null;
            player.attackB.release();
            player.attackB = null;
            player.attackC.release();
            player.attackC = null;
            player.rangeAttack.release();
            player.rangeAttack = null;
            hudImageD = hudImageE = hudImageB = hudImageA = hudShadow = hudTitle = //
                    digitFont = badgeImageC = hudImageC = null;
            bag.release();
            bag = null;
            iconImage = null;
            for (int i = 0; i < player.effects.length; ++i) {
                player.effects[i].release();
                player.effects[i] = null;
            }
            for (int i = 0; i < player.bullets.length; ++i) {
                player.bullets[i].release();
                player.bullets[i] = null;
            }
            // The extra and bonus arrays are walked only when their counts are above zero. With a
            // count of zero the array reference is left untouched.
            if (player.itemSpawnCount > 0) {
                for (int i = 0; i < player.pickups.length; ++i) {
                    player.pickups[i].release();
                    player.pickups[i] = null;
                }
                player.pickups = null;
            }
            if (player.trapCount > 0) {
                for (int i = 0; i < player.doors.length; ++i) {
                    player.doors[i].release();
                    player.doors[i] = null;
                }
                player.doors = null;
            }
            // The lists released here are chosen by GameState.stageId, so it must still name the
            // stage being left when this runs. Stage 127 owns menuIcons and gridSprites; every other
            // stage owns monsters.
            switch (GameState.stageId) {
                case 127:
                    for (int i = 0; i < player.menuIcons.length; ++i) {
                        player.menuIcons[i].release();
                        player.menuIcons[i] = null;
                    }
                    for (int i = 0; i < player.gridSprites.length; ++i) {
                        for (int j = 0; j < player.gridSprites[i].length; ++j) {
                            player.gridSprites[i][j].release();
                            player.gridSprites[i][j] = null;
                        }
                    }
                    break;
                default:
                    for (int i = 0; i < player.monsters.length; ++i) {
                        player.monsters[i].release();
                        player.monsters[i] = null;
                    }
                    break;
            }
            // All 70 slots are cleared, not only the ones initGame initialised, which is why
            // initGame constructs a Slot for every index.
            for (int i = 0; i < entries.length; ++i) {
                entries[i].clear();
                entries[i] = null;
            }
            entries = null;

            GameState.currentMap.clear();
            break;
        case 32:
            barFrame = barBack = pageImageC = pageImageB = coinIcon = pageBox11 = pageBox12 = pageBox21 = //
                    backIcon = pageBack = arrowImage3 = pageImageA = categoryImage = cellImage = arrowSprite = itemFrameImage = //
                    iconSheet = dividerImage = itemIconImage = categoryNormalImage = barFull = barEmpty = badgeImageA = badgeImageB = null;
            resetState();
            for (int i = 0; i < cellGrid.length; ++i) {
                for (int j = 0; j < cellGrid[i].length; ++j) {
                    cellGrid[i][j].release();
                    cellGrid[i][j] = null;
                }
            }
            cellGrid = null;
            skillData = null;
            break;
        case 33:
            loadingImageA = loadingImageB = loadingImageC = null;
            break;
        case 35:
            categoryImage = cellImage = arrowSprite = itemFrameImage = pageImageC = pageBox22 = hintFrame = //
                    pageImageD = pageImageE = itemIconImage = arrowImage3 = null;
            break;
        case 51:
            noticeImageA = null;
            break;
        case 126:
            coverImage = null;
            cgFinalInfo.release();
            cgFinalInfo = null;
            break;
        default:
            break;
        }
    }

    /**
     * Builds the particle layers for a screen state. Cases 2 and 4 share the petal layers, 20 and
     * 31 the cursor, light and blood layers, and 32 the two panels. All eight layer fields are
     * nulled only by releaseByState(31).
     */
    private void initEffects(byte stage) {
        switch (stage) {
        case 2:
        case 4:
            particleImage = loadImage("res_cg", "pariticle_petal_big");
            bottomBar = new SpriteLayer((byte) 6, false);
            bottomBar.addImage(particleImage, 8);
            // The region reaches 50 pixels past each edge of the halfWidth by fullHeight area, so
            // width and height both grow by 100.
            bottomBar.setRegion(-50, -50, GameScreen.halfWidth + 100, GameScreen.fullHeight + 100, 0);
            bottomBar.configure(100, 15, 1, 1000000, 25, 0, 0, 0x629EBE);
            bottomBar.setLayers(5);
            // Rows are spaced by a ninth of fullHeight, computed as fullHeight / 3 / 3 with
            // integer division; the shift binds looser than the division. With fullHeight 320 the
            // ninth is 35, and the five rows start at 70, 105, 140, 175 and 210, each 35 high.
            bottomBar.addSprite(0, 0, GameScreen.fullHeight / 3 / 3 << 1, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -3,
                    7);
            bottomBar.addSprite(1, 0, GameScreen.fullHeight / 3 / 3 * 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -1,
                    7);
            bottomBar.addSprite(2, 0, GameScreen.fullHeight / 3 / 3 << 2, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, 1,
                    7);
            bottomBar.addSprite(3, 0, GameScreen.fullHeight / 3 / 3 * 5, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2,
                    7);
            bottomBar.addSprite(4, 0, GameScreen.fullHeight / 3 / 3 * 6, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -4,
                    7);
            // The cloud and bird layers reuse the particle image and row positions of bottomBar;
            // only the per-row values and the last argument differ.
            cloud = new SpriteLayer((byte) 7, false);
            cloud.addImage(particleImage, 8);
            cloud.setRegion(-50, -50, GameScreen.halfWidth + 100, GameScreen.fullHeight + 100, 0);
            cloud.configure(100, 15, 1, 1000000, 25, 0, 0, 0x629EBE);
            cloud.setLayers(5);
            cloud.addSprite(0, 0, GameScreen.fullHeight / 3 / 3 << 1, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 6);
            cloud.addSprite(1, 0, GameScreen.fullHeight / 3 / 3 * 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -3, 6);
            cloud.addSprite(2, 0, GameScreen.fullHeight / 3 / 3 << 2, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -4, 6);
            cloud.addSprite(3, 0, GameScreen.fullHeight / 3 / 3 * 5, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -5, 6);
            cloud.addSprite(4, 0, GameScreen.fullHeight / 3 / 3 * 6, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -6, 6);
            bird = new SpriteLayer((byte) 8, false);
            bird.addImage(particleImage, 8);
            bird.setRegion(-50, -50, GameScreen.halfWidth + 100, GameScreen.fullHeight + 100, 0);
            bird.configure(100, 15, 1, 1000000, 25, 0, 0, 0x629EBE);
            bird.setLayers(5);
            bird.addSprite(0, 0, GameScreen.fullHeight / 3 / 3 << 1, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 4);
            bird.addSprite(1, 0, GameScreen.fullHeight / 3 / 3 * 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 4);
            bird.addSprite(2, 0, GameScreen.fullHeight / 3 / 3 << 2, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -4, 4);
            bird.addSprite(3, 0, GameScreen.fullHeight / 3 / 3 * 5, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -3, 4);
            bird.addSprite(4, 0, GameScreen.fullHeight / 3 / 3 * 6, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 4);
            break;
        case 20:
        case 31:
            cursorItem = new SpriteLayer((byte) 4, false);
            cursorItem.setRegion(-50, -50, GameScreen.halfWidth + 100, GameScreen.fullHeight + 100, 2);
            cursorItem.configure(100, 3, 1, 1000000, 10, 4, 7, 0x629EBE);
            cursorItem.setLayers(1);
            cursorItem.addSprite(0, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 1, 0);
            lightEffect = new SpriteLayer((byte) 4, false);
            lightEffect.setRegion(-50, -50, GameScreen.halfWidth + 100, GameScreen.fullHeight + 100, 1);
            lightEffect.configure(100, 8, 1, 1000000, 10, 8, 14, 0x629EBE);
            lightEffect.setLayers(1);
            lightEffect.addSprite(0, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 1, 0);
            bloodEffect = new SpriteLayer((byte) 2, false);
            bloodEffect.setRegion(0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 2);
            bloodEffect.configure(100, 125, 4, 1000000, 10, 0, -3, 0xFF0000);
            bloodEffect.setLayers(1);
            bloodEffect.addSprite(0, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 1, 0);
            break;
        case 32:
            infoPanel = new SpriteLayer((byte) 5, false);
            infoPanel.setRegion(-50, -50, GameScreen.halfWidth + 100, GameScreen.fullHeight + 100, 2);
            infoPanel.configure(100, 15, 8, 1000000, 10, 0, 0, 0xFF0000);
            infoPanel.setLayers(1);
            infoPanel.addSprite(0, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0, 6);
            bottomPanel = new SpriteLayer((byte) 5, false);
            bottomPanel.setRegion(-50, -50, GameScreen.halfWidth + 100, GameScreen.fullHeight + 100, 1);
            bottomPanel.configure(100, 25, 14, 1000000, 10, 0, 0, 0xFF0000);
            bottomPanel.setLayers(1);
            bottomPanel.addSprite(0, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0, 6);
            break;
        default:
            break;
        }
    }

    /**
     * Builds the in-game screen in this order: effects, counters, bag, shared UI images, save
     * slot, slot table, stage, then stage-specific images. It ends by starting the transition into
     * state 31.
     */
    private void initGame() {
        // Wait one extra frame before loading
        if (blockSize < 1) {
            // The first call only raises blockSize from 0 to 1. Loading runs on the next call, and
            // on any later call while blockSize stays at 1 or more.
            blockSize++;
            return;
        }

        initEffects((byte) 31);

        player.paused = false;
        // Three groups of counters with 6, 5 and 6 rows, each row one byte wide.
        counts = new byte[3][][];
        counts[0] = new byte[6][1];
        counts[1] = new byte[5][1];
        counts[2] = new byte[6][1];

        hintTimer = 0;
        overlay.setEnabled(false);

        bag = new ItemManager(player);

        menuCursor = loadImage("res_ui", "ui_auto");
        emblem = loadImage("res_hero", "hero_head");
        iconImage = loadImage("res_proper", "else_number_system");

        hudShadow = loadImage("res_ui", "ui_num_big");
        hudTitle = loadImage("res_ui", "ui_num_hit");
        hudImageA = loadImage("res_ui", "ui_num_critical");
        hudImageB = loadImage("res_ui", "ui_text_hit");
        digitFont = loadImage("res_ui", "ui_number_money");
        badgeImageC = loadImage("res_ui", "ui_money");

        menuPanel = loadImage("res_ui", "ui_game_hp");
        menuFrame = loadImage("res_ui", "ui_game_hp_number");
        arrowImage2 = loadImage("res_ui", "npc_dialogue");
        questTips = loadImage("res_ui", "quest_tips");
        fightIconLeft = loadImage("res_ui", "ui_fight_icon_l");
        fightIconRight = loadImage("res_ui", "ui_fight_icon_r");
        levelBadge = loadImage("res_proper", "jm_skill_icon");
        moneyIcon = loadImage("res_proper", "jm_skill_icon_black");
        hudImageC = loadImage("res_ui", "eff_hit_back");
        hudImageD = loadImage("res_effect", "eff_critical");
        hudImageE = loadImage("res_effect", "eff_critical_back");

        player.loadGameSlot();

        // Every index gets a Slot, even those never initialised, because releaseByState(31) calls
        // clear on all of them without a null check.
        entries = new Slot[70];
        for (int i = 0; i < entries.length; ++i)
            entries[i] = new Slot();

        // These slots are initialised on every stage; stage 126 also initialises slot 40 below.
        entries[47].init(47);
        entries[6].init(6);
        entries[45].init(45);
        entries[46].init(46);
        entries[4].init(4);
        entries[5].init(5);

        switch (GameState.stageId) {
        case 126:
            entries[40].init(40);
            break;
        default:
            break;
        }

        player.loadStage();

        // Stage-specific map images; boss stages also load the boss bar and fall through
        switch (GameState.stageId) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            sceneTileI = loadImage("res_map_shulin", "map_tree1_back");
            sceneTileJ = loadImage("res_map_shulin", "map_tree1_front");
            sceneTileK = loadImage("res_map_shulin", "map_tree1_front_top");
            sceneTileL = loadImage("res_map_shulin", "map_tree1_grass1");
            break;
        // No break: stage 15 loads the boss bar and then the same backdrop as stages 11 to 14.
        case 15:
            noticeImageB = loadImage("res_role_boss", "boss_hp");
            noticeImageC = loadImage("res_role_boss", "boss_box");
            noticeImageD = loadImage("res_role_boss", "boss_name");
        case 11:
        case 12:
        case 13:
        case 14:
            skillIconsImage = loadImage("res_map_duantianya", "map_duantianya_back");
            statusImageA = loadImage("res_map_yougu", "map_precipice_hill");
            statusImageB = loadImage("res_map_yougu", "map_precipice_joss");
            break;
        case 25:
        case 126:
            sceneTileM = loadImage("res_map_duantianya", "map_duantianya_cloud");
            sceneTileN = loadImage("res_map_duantianya", "map_duantianya_hill");
            sceneTileO = loadImage("res_map_duantianya", "map_duantianya_sky1");
            sceneTileP = loadImage("res_map_duantianya", "map_duantianya_sky2");
            sceneTileQ = loadImage("res_map_duantianya", "map_duantianya_stone");
            sceneTileR = loadImage("res_map_duantianya", "map_duantianya_tree");
        // Stages 25 and 126 fall into this case, so they get the cliff scenery and the boss bar.
        // Stage 20 gets only the boss bar.
        case 20:
            noticeImageB = loadImage("res_role_boss", "boss_hp");
            noticeImageC = loadImage("res_role_boss", "boss_box");
            noticeImageD = loadImage("res_role_boss", "boss_name");
            break;
        case 21:
        case 22:
        case 23:
        case 24:
            backgroundImage2 = loadImage("res_map_duantianya", "map_duantianya_back");
            sceneTileL = loadImage("res_map_shulin", "map_tree1_grass1");
            sceneTileQ = loadImage("res_map_duantianya", "map_duantianya_stone");
            stoneImage = loadImage("res_map_duantianya", "map_duantianya_stone2");
            backgroundImage4 = loadImage("res_map_duantianya", "map_duantianya_hill2");
            healthIconImage = loadImage("res_map_duantianya", "map_duantianya_tree2");
            break;
        // No break: stage 30 loads the boss bar and then the same images as stages 26 to 29.
        case 30:
            noticeImageB = loadImage("res_role_boss", "boss_hp");
            noticeImageC = loadImage("res_role_boss", "boss_box");
            noticeImageD = loadImage("res_role_boss", "boss_name");
        case 26:
        case 27:
        case 28:
        case 29:
            statusImageC = loadImage("res_map_shanzhai", "map_shanzhai_back");
            statusImageD = loadImage("res_map_shanzhai", "map_shanzhai_tower");
            break;
        case 127: {
            // The town pack header stays open while the town images load and is closed after the
            // last one. Any added town image belongs between these two calls.
            DataInputStream s = loader.readHeader("res_map_cunzhuang.bmi");

            farTileImage = loadImage("res_map_cunzhuang", "map_town_bamboo1");
            cloudTileImage = loadImage("res_map_cunzhuang", "map_town_bamboo2");
            skyTileImage = loadImage("res_map_cunzhuang", "map_town_bamboo3");
            mapBirdImage = loadImage("res_map_cunzhuang", "map_town_bamboo4");
            sceneTileH = loadImage("res_map_cunzhuang", "map_town_clothes");
            sceneTileE = loadImage("res_map_cunzhuang", "map_town_exit");
            sceneTileD = loadImage("res_map_cunzhuang", "map_town_gross1");
            sceneTileC = loadImage("res_map_cunzhuang", "map_town_gross2");
            titleImage = loadImage("res_map_cunzhuang", "map_town_house1");
            sceneTileA = loadImage("res_map_cunzhuang", "map_town_house2");
            sceneTileF = loadImage("res_map_cunzhuang", "map_town_mow");
            sceneTileG = loadImage("res_map_cunzhuang", "map_town_rall");
            mapTreeImage = loadImage("res_map_cunzhuang", "map_town_sky");
            sceneTileB = loadImage("res_map_cunzhuang", "map_town_well");

            loader.close(s);
            // saveGameSlot is called with stage id 127 only after every town image has loaded.
            player.saveMapState((byte) 127, true);
            break;
        }
        default:
            break;
        }

        // A type 1 transition uses ten fade steps, here into state 31 with no delay.
        startTransition((byte) 31, (byte) 1, 0);
    }

    /**
     * One game frame. Timers, HUD and effects advance every frame; cooldowns and automatic item
     * use advance only outside menus and dialogs.
     */
    private void updateGame() {
        gameData.triggerTip();
        player.stepCount++;
        // The town dialogue is shown once, on the first visit
        if (!player.unlocked[0] && GameState.stageId == 127) {
            player.unlocked[0] = true;
            requestSong("/dialogue/d_town.ugt", (byte) -1, 7);
        }

        hud.showNotice((byte) 9);
        hud.showNotice((byte) 10);
        player.updateShake();
        bag.tickTimers();
        effects.nextFrame();

        // While a menu or dialog is open, the cooldown counters and automatic item use hold their
        // values. The counters stop at zero.
        if (!player.hasBossAdjacent()) {
            if (!player.isDialogOpen()) {
                if (recallCharge > 0)
                    recallCharge--;
                if (comboCharge > 0)
                    comboCharge--;
                if (actionHigh > 0)
                    actionHigh--;
                if (actionLow > 0)
                    actionLow--;
                player.tickSkillCooldown();

                // The selected item is used automatically once HP or mana falls below a fifth
                if (selectedId >= 0) {
                    // A selectedId below zero means nothing is selected. Ids 0 to 2 watch hp and 3
                    // to 5 watch mana; any other id is never used automatically.
                    switch (selectedId) {
                    case 0:
                    case 1:
                    case 2:
                        // The fifth uses integer division. A maxHp of 240 gives 48, so the item is
                        // used at 47 or less. With maxHp below 5 the threshold is 0, and no hp of
                        // 0 or more triggers it.
                        if (player.player.hp >= player.player.maxHp / 5)
                            break;
                        bag.useItem(selectedId);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        if (player.player.mp >= player.player.maxMp / 5)
                            break;
                        bag.useItem(selectedId);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        // While a transition has set paused, or a dialog is open, the overlay does not update.
        if (!(paused || player.isDialogOpen()))
            overlay.update();

        // This block reads menuIcons[0] to menuIcons[4], so a scroll-locked stage must have at least five
        // menuIcons.
        if (GameState.isScrollLocked()) {
            // Idle NPCs randomly play an ambient animation
            if (Random.nextInt(100) < 3 && player.menuIcons[1].action == 0)
                player.menuIcons[1].setAction((byte) 23);
            if (Random.nextInt(100) < 3 && player.menuIcons[2].action == 0)
                player.menuIcons[2].setAction((byte) 23);
            if (Random.nextInt(100) < 3 && player.menuIcons[3].action == 0)
                player.menuIcons[3].setAction((byte) 23);
            if (Random.nextInt(100) < 3 && player.menuIcons[4].action == 0)
                player.menuIcons[4].setAction((byte) 23);
            // Only the ambient animation of menuIcons[0] sets transitionActive, which blocks the reaction below
            // until no NPC is nearby.
            if (Random.nextInt(100) < 3 && player.menuIcons[0].action == 0) {
                player.menuIcons[0].setAction((byte) 23);
                transitionActive = true;
            }

            // transitionActive is cleared only when no NPC is nearby, so the reaction of menuIcons[1] fires at
            // most once while the player stays close.
            if (player.hasMenuIcon()) {
                if (!transitionActive) {
                    switch (player.findNearbyMenuIcon()) {
                    case 1:
                        if (Random.nextInt(100) < 100 && player.menuIcons[1].action == 0) {
                            player.menuIcons[1].setAction((byte) 24);
                            transitionActive = true;
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else {
                transitionActive = false;
            }

        }
        // The flag is cleared after the attack so the level-up handling runs once; player.paused
        // stays set.
        if (player.leveledUp) {
            player.launchRangeAttack(0);
            player.leveledUp = false;
            player.paused = true;
        }

    }

    /**
     * Starting a transition pauses this canvas and resets the fade counter. Type 0 fades in one
     * step and types 1 and 2 in ten; any other type keeps the previous fadeSteps.
     */
    public final void startTransition(byte next, byte type, int delay) {
        paused = true;
        fadingIn = true;
        slideDelay = delay;
        nextState = next;
        transitionType = type;
        fadeStep = 0;
        switch (type) {
        case 0:
            fadeSteps = 1;
            break;
        case 1:
            fadeSteps = 10;
            break;
        case 2:
            fadeSteps = 10;
            break;
        default:
            break;
        }
    }

}
