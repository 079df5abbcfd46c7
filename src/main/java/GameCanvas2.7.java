import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen-drawing helpers for the title and cover scene: the cloud and bird sprites, the top and
// bottom bars, and the arrow and cover image drawing.
public final class GameCanvas2 extends Canvas implements Runnable {

    public boolean active;
    public static byte state;
    public Quest dialog;
    public GuideOverlay overlay;
    public CursorGrid hud;
    private SpriteLayer bottomBar;
    private SpriteLayer cloud;
    private SpriteLayer bird;
    private int farTimer;
    private int cloudTimer;
    private Image cgBlackLine;
    private Image backgroundImage;
    private Image coverTitle;
    private Image cornerImage;
    private Image coverBack;
    private Image coverCmd;
    private Image arrowImage;
    private int menuIndex;
    private int arrowOffset;

    private void drawSprites(Graphics g) {
        bird.paint(g);
        cloud.paint(g);
        bottomBar.paint(g);
    }

    private void drawTopBar(Graphics g, int dTopBar) {
        DrawUtil.fillRect(g, 0, 0, ScreenSize.halfWidth, dTopBar, 0);
        DrawUtil.drawImage(g, cgBlackLine, 0, dTopBar);
    }

    private void drawBottomBar(Graphics g, int d) {
        DrawUtil.fillRect(g, 0, ScreenSize.fullHeight - d, ScreenSize.halfWidth, d, 0);
        DrawUtil.drawImageAligned(g, cgBlackLine, 0, ScreenSize.fullHeight - d - cgBlackLine.getHeight(), (byte) 6);
    }

    private void paintScene(Graphics g) {
        // farTimer runs 0 to 4, so the bottom bar gets a new target every fifth paint.
        if (farTimer > 3) {
            bottomBar.moveTo(ScreenSize.halfWidth / 2 - 25 + Random.nextInt(100), 40, 25 + Random.nextInt(10));
            farTimer = 0;
        } else {
            farTimer++;
        }

        // cloud
        if (cloudTimer > 0) {
            // cloudTimer alternates 0 and 1, so the cloud gets a new target every second paint.
            cloud.moveTo(ScreenSize.halfWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(25), 70 + Random.nextInt(15));
            cloudTimer = 0;
        } else {
            cloudTimer++;
        }

        // bird
        for (int i = 0; i < 2; i++) {
            bird.moveTo(ScreenSize.halfWidth / 2 - 100 + Random.nextInt(250), 30 + Random.nextInt(150), 10 + Random.nextInt(5));
        }

        DrawUtil.drawImage(g, backgroundImage, 0, 0);

        // cmd
        DrawUtil.drawImage(g, coverBack, 21, 247);
        // coverCmd is a vertical strip of six equal frames and menuIndex picks the row; a
        // 120-pixel strip gives 20-pixel frames, so menuIndex 2 reads from y 40.
        DrawUtil.drawImage(g, coverCmd, 62, 252, 0, 0 + menuIndex * coverCmd.getHeight() / 6, coverCmd.getWidth(),
                coverCmd.getHeight() / 6);
        // Both arrows sit beside the selected frame at frame height / 2 - arrow height + 4;
        // growing arrowOffset moves the left one left and the right one right.
        DrawUtil.drawImageAligned(g, arrowImage, 61 - arrowImage.getWidth() - arrowOffset, 252 + coverCmd.getHeight() / 6
                / 2 - arrowImage.getHeight() + 4, (byte) 4);
        DrawUtil.drawImage(g, arrowImage, 61 + coverCmd.getWidth() + arrowOffset - 2, 252 + coverCmd.getHeight() / 6 / 2
                - arrowImage.getHeight() + 4);

        // cmd title
        DrawUtil.drawImage(g, coverTitle, 90, 42);

        // Sprites are painted over the cover and title; the bars and corner image come after and
        // sit on top.
        drawSprites(g);

        arrowOffset++;
        // arrowOffset cycles 0 to 3, a four-paint arrow pulse.
        if (arrowOffset > 3) arrowOffset = 0;

        drawTopBar(g, 0);
        drawBottomBar(g, 0);
        DrawUtil.drawImage(g, cornerImage, ScreenSize.halfWidth - cornerImage.getWidth() - 1, ScreenSize.fullHeight - cornerImage.getHeight()
                - 1);
    }

    public final void drawAt(Graphics g, int tx, int ty) {
        overlay.drawGuide(g, 5, tx + Stage.currentMap.getHp(), ty + Stage.currentMap.computeMaxHp());

    }

    // Draws the image only when it overlaps the screen.
    private static void drawImageIfVisible(Graphics g, Image image, int x, int y) {
        // Edges count as overlapping, so an image touching the border is still drawn.
        if (x + image.getWidth() >= 0 && x <= ScreenSize.halfWidth && y + image.getHeight() >= 0 && y <= ScreenSize.fullHeight)
            DrawUtil.drawImage(g, image, x, y);
    }

    private static void drawImageIfVisibleAligned(Graphics g, Image image, int x, int y, byte type) {
        if (x + image.getWidth() >= 0 && x <= ScreenSize.halfWidth && y + image.getHeight() >= 0 && y <= ScreenSize.fullHeight)
            DrawUtil.drawImageAligned(g, image, x, y, (byte) 4);
    }

}
