import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen-drawing helpers for the title and cover scene: the cloud and bird sprites, the top and
// bottom bars, and the arrow and cover image drawing.
public final class GameCanvas2 extends Canvas implements Runnable {


    private void drawSprites(Graphics g) {
        bird.paint(g);
        cloud.paint(g);
        bottomBar.paint(g);
    }

    private void drawTopBar(Graphics g, int dTopBar) {
        DrawUtil.fillRect(g, 0, 0, GameScreen.halfWidth, dTopBar, 0);
        DrawUtil.drawImage(g, cgBlackLine, 0, dTopBar);
    }

    private void drawBottomBar(Graphics g, int d) {
        DrawUtil.fillRect(g, 0, GameScreen.fullHeight - d, GameScreen.halfWidth, d, 0);
        DrawUtil.drawImageAligned(g, cgBlackLine, 0, GameScreen.fullHeight - d - cgBlackLine.getHeight(), (byte) 6);
    }

    private void paintScene(Graphics g) {
        // farTimer runs 0 to 4, so the bottom bar gets a new target every fifth paint.
        if (farTimer > 3) {
            bottomBar.moveTo(GameScreen.halfWidth / 2 - 25 + Random.nextInt(100), 40, 25 + Random.nextInt(10));
            farTimer = 0;
        } else {
            farTimer++;
        }

        // cloud
        if (cloudTimer > 0) {
            // cloudTimer alternates 0 and 1, so the cloud gets a new target every second paint.
            cloud.moveTo(GameScreen.halfWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(25), 70 + Random.nextInt(15));
            cloudTimer = 0;
        } else {
            cloudTimer++;
        }

        // bird
        for (int i = 0; i < 2; i++) {
            bird.moveTo(GameScreen.halfWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(150), 10 + Random.nextInt(5));
        }

        DrawUtil.drawImage(g, backdropImageK, 0, 0);

        // cmd
        DrawUtil.drawImage(g, coverCmd, 21, 247);
        // coverTitle is a vertical strip of six equal frames and menuIndex picks the row; a
        // 120-pixel strip gives 20-pixel frames, so menuIndex 2 reads from y 40.
        DrawUtil.drawImage(g, coverTitle, 62, 252, 0, 0 + menuIndex * coverTitle.getHeight() / 6, coverTitle.getWidth(),
                coverTitle.getHeight() / 6);
        // Both arrows sit beside the selected frame at frame height / 2 - arrow height + 4;
        // growing arrowOffset moves the left one left and the right one right.
        DrawUtil.drawImageAligned(g, coverArrow, 61 - coverArrow.getWidth() - arrowOffset, 252 + coverTitle.getHeight() / 6
                / 2 - coverArrow.getHeight() + 4, (byte) 4);
        DrawUtil.drawImage(g, coverArrow, 61 + coverTitle.getWidth() + arrowOffset - 2, 252 + coverTitle.getHeight() / 6 / 2
                - coverArrow.getHeight() + 4);

        // cmd title
        DrawUtil.drawImage(g, backdropImageL, 90, 42);

        // Sprites are painted over the cover and title; the bars and corner image come after and
        // sit on top.
        drawSprites(g);

        arrowOffset++;
        // arrowOffset cycles 0 to 3, a four-paint arrow pulse.
        if (arrowOffset > 3) arrowOffset = 0;

        drawTopBar(g, 0);
        drawBottomBar(g, 0);
        DrawUtil.drawImage(g, backdropImageM, GameScreen.halfWidth - backdropImageM.getWidth() - 1, GameScreen.fullHeight - backdropImageM.getHeight()
                - 1);
    }

    public final void drawAt(Graphics g, int tx, int ty) {
        effects.drawGuide(g, 5, tx + GameState.currentMap.viewX(), ty + GameState.currentMap.viewY());

    }

    // Draws the image only when it overlaps the screen.
    private static void drawImageIfVisible(Graphics g, Image image, int x, int y) {
        // Edges count as overlapping, so an image touching the border is still drawn.
        if (x + image.getWidth() >= 0 && x <= GameScreen.halfWidth && y + image.getHeight() >= 0 && y <= GameScreen.fullHeight)
            DrawUtil.drawImage(g, image, x, y);
    }

    private static void drawImageIfVisibleAligned(Graphics g, Image image, int x, int y, byte type) {
        if (x + image.getWidth() >= 0 && x <= GameScreen.halfWidth && y + image.getHeight() >= 0 && y <= GameScreen.fullHeight)
            DrawUtil.drawImageAligned(g, image, x, y, (byte) 4);
    }

}
