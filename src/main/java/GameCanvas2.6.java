import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主类
 */
public final class GameCanvas2 extends Canvas implements Runnable {

  

    /**
     * 绘制渐变效果
     */
    private void drawFade(Graphics g) {
        // 0xFF / fadeSteps is integer-divided before the multiply, so fadeSteps must be non-zero
        // and the top value falls short of 0xFF. With fadeSteps 4 the step is 63 and a fade-in
        // runs 1, 64, 127, 190, 253. A fade-out runs the same values in reverse.
        final int alpha = fadingIn ? 0xFF / fadeSteps * (fadeStep) + 1 : 0xFF / fadeSteps * (fadeSteps - fadeStep) + 1;
        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, alpha, 0);
    }

    /**
     * 绘制场景、图片
     * 动画按 cgFrame 分段播放，cgTimer 为段内帧计数
     */
    private void drawScene(Graphics g) {
        // Every frame repaints from black and nothing carries over between calls. A case that
        // draws no image, such as phase 1 frame 43, shows only this fill under the bars.
        DrawUtil.fillRect(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0x000000);
        switch (cgFrame) {
            case 0:
            case 1:
            case 2:
                // farTimer counts 0 to 4, so a bottomBar sprite spawns every fifth frame.
                // cloudTimer alternates, so clouds spawn every other frame, and two birds spawn
                // every frame. Phase 3 spawns nothing.
                if (farTimer > 3) {
                    bottomBar.spawn(GameScreen.halfWidth / 2 - 25 + Random.nextInt(100), GameScreen.fullHeight / 4, 25 + Random.nextInt(10));
                    farTimer = 0;
                } else {
                    farTimer++;
                }
                if (cloudTimer > 0) {
                    cloud.spawn(GameScreen.halfWidth / 2 - 100 + Random.nextInt(250), GameScreen.fullHeight / 4 - 10 + Random.nextInt(25), 70 + Random.nextInt(15));
                    cloudTimer = 0;
                } else {
                    cloudTimer++;
                }
                for (int i = 0; i < 2; i++) {
                    bird.spawn(GameScreen.halfWidth / 2 - 100 + Random.nextInt(250), GameScreen.fullHeight / 3 - 10 + Random.nextInt(150), 10 + Random.nextInt(5));
                }
                break;
            case 4:
                // Phase 4 spawns around fixed y bases (40 here, 30 for clouds and birds) instead
                // of the fullHeight fractions used in phases 0-2.
                if (farTimer > 3) {
                    bottomBar.spawn(GameScreen.halfWidth / 2 - 25 + Random.nextInt(100), 40, 25 + Random.nextInt(10));
                    farTimer = 0;
                } else {
                    farTimer++;
                }
                if (cloudTimer > 0) {
                    cloud.spawn(GameScreen.halfWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(25), 70 + Random.nextInt(15));
                    cloudTimer = 0;
                } else {
                    cloudTimer++;
                }
                for (int i = 0; i < 2; i++) {
                    bird.spawn(GameScreen.halfWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(150), 10 + Random.nextInt(5));
                }
                break;
        }
        switch (cgFrame) {
            case 0:
                // The logo sheet holds three frames stacked vertically, each getHeight() / 3 tall.
                // Frames 26 and 59 show the top one, 27 and 58 the middle one, and 28-57 the
                // bottom one, so the logo steps in and out symmetrically. It is centred on a
                // single frame's height and raised 20 pixels.
                if (cgTimer > 25 && cgTimer < 60) {
                    switch (cgTimer) {
                        case 26:
                        case 59:
                            DrawUtil.drawImageRegion(g, cgManImage, GameScreen.halfWidth / 2 - cgManImage.getWidth() / 2, GameScreen.fullHeight / 2 - cgManImage.getHeight() / 3 / 2 - 20, 0, 0, cgManImage.getWidth(),
                                    cgManImage.getHeight() / 3);
                            break;
                        case 27:
                        case 58:
                            DrawUtil.drawImageRegion(g, cgManImage, GameScreen.halfWidth / 2 - cgManImage.getWidth() / 2, GameScreen.fullHeight / 2 - cgManImage.getHeight() / 3 / 2 - 20, 0, cgManImage.getHeight() / 3,
                                    cgManImage.getWidth(), cgManImage.getHeight() / 3);
                            break;
                        default:
                            DrawUtil.drawImageRegion(g, cgManImage, GameScreen.halfWidth / 2 - cgManImage.getWidth() / 2, GameScreen.fullHeight / 2 - cgManImage.getHeight() / 3 / 2 - 20, 0, (cgManImage.getHeight() / 3) << 1,
                                    cgManImage.getWidth(), cgManImage.getHeight() / 3);
                            break;

                    }
                } else {
                    // Music resumes only on the first frame of the sequence. After the logo the
                    // phase waits until frame 83 before advancing.
                    if (cgTimer == 0) {
                        resumeMusic();
                    }
                    if (cgTimer == 83) {
                        // Set to -1 rather than 0 because the cgTimer++ at the end of this case
                        // still runs, so the next phase starts at frame 0 on the next call. Every
                        // phase change in this method uses the same pattern.
                        cgTimer = -1;
                        cgFrame++;
                    }
                }
                drawSprites(g);
                cgTimer++;
                break;
            case 1:
                // Frames 0-3 wash the sprites to white (alpha 63, 126, 189, 255). Frames 4-6 bring
                // the backdrops in as the white clears, frames 12-13 fade the name in (90, 170),
                // and frames 14-32 fall to the default. Frames 33-35 darken toward black and
                // frames 36-42 hold full black. Frame 43 draws nothing of its own before moving to
                // phase 2.
                switch (cgTimer) {
                    case 0:
                        drawSprites(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4, 0xffFfff);
                        break;
                    case 1:
                        drawSprites(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 2, 0xffFFFF);
                        break;
                    case 2:
                        drawSprites(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 3, 0xffFFFF);
                        break;
                    case 3:
                        drawSprites(g);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF, 0xffFFFF);
                        break;

                    case 4:
                        drawImageIfVisible(g, backdropImageE, -32 - 1, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, 0, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 3, 0xffFFFF);
                        break;
                    case 5:
                        drawImageIfVisible(g, backdropImageE, -32 - 1, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -5, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 2, 0xffFFFF);
                        break;
                    case 6:
                        drawImageIfVisible(g, backdropImageE, -32, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -10, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4, 0xffFFFF);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Backdrop B drifts right one pixel per frame from -31 at frame 7. The
                        // later cases use the same formula, so it reaches -3 at frame 35.
                        drawImageIfVisible(g, backdropImageE, -31 + (cgTimer - 7), 70);
                        drawSprites(g);
                        // Backdrop A keeps sliding 5 pixels per frame, from -15 at frame 7 to -35
                        // at frame 11. From frame 12 on it is drawn at -45.
                        drawImageIfVisible(g, backdropImageD, -10 - (cgTimer - 6) * 5, 70);
                        break;
                    case 12:
                        drawImageIfVisible(g, backdropImageE, -31 + (cgTimer - 7), 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -45, 70);
                        drawImageAlpha(g, backdropImageF, 171, 88, 90);
                        break;
                    case 13:
                        drawImageIfVisible(g, backdropImageE, -31 + (cgTimer - 7), 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -45, 70);
                        drawImageAlpha(g, backdropImageF, 171, 88, 0xFF * 2 / 3);
                        break;
                    case 33:
                        drawImageIfVisible(g, backdropImageE, -31 + (cgTimer - 7), 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -45, 70);
                        drawImageAlpha(g, backdropImageF, 171, 88, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4, 0);
                        break;
                    case 34:
                        drawImageIfVisible(g, backdropImageE, -31 + (cgTimer - 7), 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -45, 70);
                        drawImageAlpha(g, backdropImageF, 171, 88, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 2, 0);
                        break;
                    case 35:
                        drawImageIfVisible(g, backdropImageE, -31 + (cgTimer - 7), 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -45, 70);
                        drawImageAlpha(g, backdropImageF, 171, 88, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 3, 0);
                        break;
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF, 0);
                        break;
                    case 43:
                        cgTimer = -1;
                        cgFrame++;
                        break;

                    default:
                        drawImageIfVisible(g, backdropImageE, -31 + (cgTimer - 7), 70);
                        drawSprites(g);
                        drawImageIfVisible(g, backdropImageD, -45, 70);
                        drawImageAlpha(g, backdropImageF, 171, 88, 0xFF);
                        break;
                }
                cgTimer++;
                break;
            case 2:
                // Frames 0-2 lift a black overlay (189, 126, 63), frames 7-9 fade the name in, and
                // frames 27-30 wash to white. The figure moves 3 pixels per frame up to frame 9
                // (offset 27) and is held at 27 after that. The default case and frames 27-30
                // therefore continue from the same spot.
                switch (cgTimer) {
                    case 0:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + cgTimer * 3, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 3, 0);
                        break;
                    case 1:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + cgTimer * 3, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 2, 0);
                        break;
                    case 2:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + cgTimer * 3, 70);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4, 0);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + cgTimer * 3, 70);
                        break;

                    case 7:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + cgTimer * 3, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 90);
                        break;
                    case 8:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + cgTimer * 3, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 0xFF * 2 / 3);
                        break;
                    case 9:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + cgTimer * 3, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 0xFF);
                        break;
                    case 27:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + 27, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4, 0xffFfff);
                        break;
                    case 28:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + 27, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 2, 0xffFfff);
                        break;
                    case 29:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + 27, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 3, 0xffFfff);
                        break;
                    case 30:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + 27, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 0xFF);
                        fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF, 0xffFfff);
                        // The phase advances on this same frame, so the bar check after the switch
                        // sees phase 3 and skips its bars. These explicit calls keep the 70/103
                        // bars on the last white frame, the same heights phase 3 starts from.
                        drawTopBar(g, 70);
                        drawBottomBar(g, 103);
                        cgTimer = -1;
                        cgFrame++;
                        break;
                    default:
                        drawImageIfVisible(g, backdropImageB, 0 - cgTimer, 70);
                        drawSprites(g);
                        drawImageIfVisible(g, cgManName, GameScreen.halfWidth - cgManName.getWidth() + 27, 70);
                        drawImageAlpha(g, backdropImageC, 37, 83, 0xFF);
                        break;
                }
                cgTimer++;
                break;
            case 3:
                // Frames 0-97 pan the hill and play the poetry, frames 98-121 hold the final
                // layout, and frame 122 shows backdropImageH and moves to phase 4. The bars stay at
                // 70/103 for frames 0-2. They then shrink by 7 and 10 per frame through frame 11
                // and are drawn at 0 from frame 12.
                if (cgTimer < 98) {
                    switch (cgTimer) {
                        case 0:
                            // cgTimer / 4 is integer division, so the hill moves down one pixel
                            // every four frames. At frame 97 it reaches -40 + 24 = -16, the fixed
                            // y used by the hold frames below.
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            // The figure rises one pixel per frame. The hold frames reuse 110 -
                            // 97, so it stays where frame 97 left it.
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 3, 0xffFfff);
                            drawTopBar(g, 70);
                            drawBottomBar(g, 103);
                            break;
                        case 1:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4 * 2, 0xffFFFF);
                            drawTopBar(g, 70);
                            drawBottomBar(g, 103);
                            break;
                        case 2:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            fillRectAlpha(g, 0, 0, GameScreen.halfWidth, GameScreen.fullHeight, 0xFF / 4, 0xffFFFF);
                            drawTopBar(g, 70);
                            drawBottomBar(g, 103);
                            break;
                        case 3:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 63);
                            drawBottomBar(g, 90);
                            break;
                        case 4:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 56);
                            drawBottomBar(g, 80);
                            break;
                        case 5:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 49);
                            drawBottomBar(g, 70);
                            break;
                        case 6:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 42);
                            drawBottomBar(g, 60);
                            break;
                        case 7:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 35);
                            drawBottomBar(g, 50);
                            break;
                        case 8:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 28);
                            drawBottomBar(g, 40);
                            break;
                        case 9:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 21);
                            drawBottomBar(g, 30);
                            break;
                        case 10:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 14);
                            drawBottomBar(g, 20);
                            break;
                        case 11:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 7);
                            drawBottomBar(g, 10);
                            break;
                        default:
                            drawImageIfVisible(g, backdropImageG, 0, -40 + cgTimer / 4);
                            drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - cgTimer);
                            drawTopBar(g, 0);
                            drawBottomBar(g, 0);
                            break;
                    }
                    // backdropImageI is split into five equal-width columns and revealed right to
                    // left. Column 4 appears at frames 16-17, column 3 at 36-37, column 2 at
                    // 56-57, column 1 at 76-77 and column 0 at 96-97. Each column gets two
                    // drawClippedImage frames, passing 85 and then 170 (one and two thirds of
                    // 0xFF). After that it is drawn with drawImageRegion on every later frame.
                    // Example: a width of 200 gives 40-pixel columns, and column 4 is taken from
                    // source x 160 and drawn at x 168.
                    switch (cgTimer) {
                        case 16:
                            drawClippedImage(g, backdropImageI, 85, 8 + ((backdropImageI.getWidth() / 5) << 2), 8, ((backdropImageI.getWidth() / 5) << 2), 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                        case 17:
                            drawClippedImage(g, backdropImageI, 170, 8 + ((backdropImageI.getWidth() / 5) << 2), 8, ((backdropImageI.getWidth() / 5) << 2), 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                    }
                    if (cgTimer > 17) {
                        DrawUtil.drawImageRegion(g, backdropImageI, 8 + ((backdropImageI.getWidth() / 5) << 2), 8, ((backdropImageI.getWidth() / 5) << 2), 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                    }

                    switch (cgTimer) {
                        case 36:
                            drawClippedImage(g, backdropImageI, 85, 8 + backdropImageI.getWidth() / 5 * 3, 8, backdropImageI.getWidth() / 5 * 3, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                        case 37:
                            drawClippedImage(g, backdropImageI, 170, 8 + backdropImageI.getWidth() / 5 * 3, 8, backdropImageI.getWidth() / 5 * 3, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                    }
                    if (cgTimer > 37) {
                        DrawUtil.drawImageRegion(g, backdropImageI, 8 + backdropImageI.getWidth() / 5 * 3, 8, backdropImageI.getWidth() / 5 * 3, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                    }

                    switch (cgTimer) {
                        case 56:
                            drawClippedImage(g, backdropImageI, 85, 8 + ((backdropImageI.getWidth() / 5) << 1), 8, ((backdropImageI.getWidth() / 5) << 1), 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                        case 57:
                            drawClippedImage(g, backdropImageI, 170, 8 + ((backdropImageI.getWidth() / 5) << 1), 8, ((backdropImageI.getWidth() / 5) << 1), 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                    }
                    if (cgTimer > 57) {
                        DrawUtil.drawImageRegion(g, backdropImageI, 8 + ((backdropImageI.getWidth() / 5) << 1), 8, ((backdropImageI.getWidth() / 5) << 1), 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                    }

                    switch (cgTimer) {
                        case 76:
                            drawClippedImage(g, backdropImageI, 85, 8 + backdropImageI.getWidth() / 5, 8, backdropImageI.getWidth() / 5, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                        case 77:
                            drawClippedImage(g, backdropImageI, 170, 8 + backdropImageI.getWidth() / 5, 8, backdropImageI.getWidth() / 5, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                    }
                    if (cgTimer > 77) {
                        DrawUtil.drawImageRegion(g, backdropImageI, 8 + backdropImageI.getWidth() / 5, 8, backdropImageI.getWidth() / 5, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                    }

                    switch (cgTimer) {
                        case 96:
                            drawClippedImage(g, backdropImageI, 85, 8, 8, 0, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                        case 97:
                            drawClippedImage(g, backdropImageI, 170, 8, 8, 0, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                            break;
                    }
                    if (cgTimer > 97) {
                        DrawUtil.drawImageRegion(g, backdropImageI, 8, 8, 0, 0, backdropImageI.getWidth() / 5, backdropImageI.getHeight());
                    }
                    drawTopBar(g, 0);
                    drawBottomBar(g, 0);
                } else {

                    if (cgTimer < 122) {

                        // This is the same y the scrolling hill reached at frame 97 (-40 + 97 / 4
                        // = -16), so the picture does not jump when the scroll stops.
                        drawImageIfVisible(g, backdropImageG, 0, -16);
                        drawImageIfVisible(g, backdropImageJ, 0, GameScreen.fullHeight - backdropImageJ.getHeight() + 110 - 97);
                        drawImageAlpha(g, backdropImageI, 8, 8, 0xFF);
                    } else {
                        drawImageIfVisible(g, backdropImageH, 0, 0);
                        cgTimer = -1;
                        cgFrame++;
                        // 设置各图层参数
                        bottomBar.setRegion(0, 0, 20, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -3, 7);
                        // With band 0 above, each sprite layer is split into five horizontal
                        // bands, each fullHeight / 9 tall (two integer divisions by 3), stacked
                        // from y = 20. With a fullHeight of 320 the band height is 35 and the
                        // bands start at 20, 55, 90, 125 and 160. The last two arguments vary per
                        // band and per layer.
                        bottomBar.setRegion(1, 0, 20 + GameScreen.fullHeight / 3 / 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -1, 7);
                        bottomBar.setRegion(2, 0, 20 + ((GameScreen.fullHeight / 3 / 3) << 1), GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, 1, 7);
                        bottomBar.setRegion(3, 0, 20 + GameScreen.fullHeight / 3 / 3 * 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 7);
                        bottomBar.setRegion(4, 0, 20 + ((GameScreen.fullHeight / 3 / 3) << 2), GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -4, 7);

                        cloud.setRegion(0, 0, 20, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 6);
                        cloud.setRegion(1, 0, 20 + GameScreen.fullHeight / 3 / 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -3, 6);
                        cloud.setRegion(2, 0, 20 + ((GameScreen.fullHeight / 3 / 3) << 1), GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -4, 6);
                        cloud.setRegion(3, 0, 20 + GameScreen.fullHeight / 3 / 3 * 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -5, 6);
                        cloud.setRegion(4, 0, 20 + ((GameScreen.fullHeight / 3 / 3) << 2), GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -6, 6);

                        bird.setRegion(0, 0, 20, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 4);
                        bird.setRegion(1, 0, 20 + GameScreen.fullHeight / 3 / 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 4);
                        bird.setRegion(2, 0, 20 + ((GameScreen.fullHeight / 3 / 3) << 1), GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -4, 4);
                        bird.setRegion(3, 0, 20 + GameScreen.fullHeight / 3 / 3 * 3, GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -3, 4);
                        bird.setRegion(4, 0, 20 + ((GameScreen.fullHeight / 3 / 3) << 2), GameScreen.halfWidth, GameScreen.fullHeight / 3 / 3, -2, 4);

                    }
                    drawTopBar(g, 0);
                    drawBottomBar(g, 0);

                }
                // In phase 3 the sprites are drawn last, on top of the poetry and bars. In phases
                // 1 and 2 they sit between the back and front images instead.
                drawSprites(g);
                cgTimer++;
                break;
            case 4:
                if (cgTimer == 0) {
                    // Only the first frame of phase 4 shows backdropImageN, and later frames draw
                    // backdropImageK. Nothing in this method leaves phase 4, so cgTimer and
                    // promptBlink keep counting.
                    drawImageIfVisible(g, backdropImageN, 0, 0);
                } else {
                    drawImageIfVisible(g, backdropImageK, 0, 0);
                }

                drawSprites(g);
                drawTopBar(g, 0);
                drawBottomBar(g, 0);
                if (cgTimer > 5) {
                    // The prompt shows for three frames out of every six. The skip hint below uses
                    // residues 3-5 of its own counter, the opposite half of the cycle.
                    switch (promptBlink % 6) {
                        case 0:
                        case 1:
                        case 2:
                            DrawUtil.drawBorderedString(g, "按任意键继续", GameScreen.halfWidth / 2, 265 - GameScreen.fontHeight / 2, 0xFFFfff, 0x000000, Graphics.HCENTER | Graphics.TOP);
                            break;
                    }
                    promptBlink++;
                }
                cgTimer++;
                break;
        }
        // Phases 3 and 4 draw their own bars, so the default 70/103 bars are added here only for
        // the other phases. The check sees the phase after any advance made on this frame.
        if (cgFrame != 3 && cgFrame != 4) {
            drawTopBar(g, 70);
            drawBottomBar(g, 103);
        }
        // This runs after the phase block has already incremented cgTimer. In phase 4 the skip
        // hint can therefore still show through frame 4, neither text shows on frame 5, and the
        // continue prompt takes over from frame 6.
        if (cgFrame != 4 || cgTimer <= 5) {
            switch (skipBlink % 6) {
                case 3:
                case 4:
                case 5:
                    DrawUtil.drawBorderedString(g, "跳过", GameScreen.halfWidth, GameScreen.fullHeight - GameScreen.fontHeight, 0xFFFfff, 0x000000, Graphics.RIGHT | Graphics.TOP);
                    break;
            }
            skipBlink++;
        }
    }
}
