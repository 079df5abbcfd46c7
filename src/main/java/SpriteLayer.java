import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pool of particles: petals, sparks and glows. Each paint moves the live particles, drops those
 * that expire or leave the region, and draws the rest. Positions are kept in quarter pixels and
 * sizes in eighths of a pixel.
 */
public final class SpriteLayer {
    // 4: town glow that feeds itself; 9: item glitter, spawned in world coordinates
    private byte type;
    private Image image;
    private int frameCount;
    private int regionX;
    private int regionY;
    private int regionW;
    private int regionH;
    // 0 draws image frames, 1 a ring, 2 a filled dot
    private int style;
    private int size;
    private int shrink;
    private int duration;
    private int life;
    private int speedX;
    private int speedY;
    private int color;
    private int age = 0;
    // per band: x, y, w, h, drift x, drift y
    private int[][] bands;
    private int[] xs;
    private int[] ys;
    private int[] dxs;
    private int[] dys;
    private int[] sizes;
    private int[] lives;
    private int next = 0;

    // The flag is false at every call and is not kept.
    public SpriteLayer(byte type, boolean flag) {
        this.type = type;
    }

    // An image strip of frameCount equal frames, drawn by style 0
    public final void addImage(Image image, int frameCount) {
        this.image = image;
        this.frameCount = frameCount;
    }

    // Particles outside this rectangle die.
    public final void setRegion(int x, int y, int w, int h, int style) {
        this.regionX = x;
        this.regionY = y;
        this.regionW = w;
        this.regionH = h;
        this.style = style;
    }

    /**
     * capacity particles of size px that shrink by shrink / 8 px a frame; spawning stops after
     * duration frames; life is the frame count of a particle spawned with life 0; (speedX,
     * speedY) is the base velocity in quarter pixels a frame.
     */
    public final void configure(int capacity, int size, int shrink, int duration, int life, int speedX, int speedY, int color) {
        this.size = size;
        this.shrink = shrink;
        this.duration = duration;
        this.life = life;
        this.speedX = speedX;
        this.speedY = speedY;
        this.color = color;
        this.xs = new int[capacity];
        this.ys = new int[capacity];
        this.dxs = new int[capacity];
        this.dys = new int[capacity];
        this.sizes = new int[capacity];
        this.lives = new int[capacity];
        this.next = 0;
        this.age = 0;
    }

    public final void setBandCount(int count) {
        this.bands = new int[count][6];
    }

    /**
     * Band k: a particle spawned inside (x, y, w, h) drifts by (driftX, driftY) quarter pixels a
     * frame on top of the base velocity. Setting a band again replaces it.
     */
    public final void setBand(int k, int x, int y, int w, int h, int driftX, int driftY) {
        this.bands[k][0] = x;
        this.bands[k][1] = y;
        this.bands[k][2] = w;
        this.bands[k][3] = h;
        this.bands[k][4] = driftX;
        this.bands[k][5] = driftY;
    }

    /**
     * Adds one particle at (x, y) that lives frames frames, or the configured life when frames is
     * 0. It takes the band that holds the point, or band 0. A full pool takes no more.
     */
    public final void spawn(int x, int y, int frames) {
        if (this.age > this.duration) {
            return;
        }
        for (int n = 0; n < this.lives.length; n++) {
            int i = (this.next + n) % this.lives.length;
            if (this.lives[i] <= 0) {
                int band = 0;
                for (int k = 0; k < this.bands.length; k++) {
                    if (x >= this.bands[k][0] && x < this.bands[k][0] + this.bands[k][2] && y >= this.bands[k][1] && y < this.bands[k][1] + this.bands[k][3]) {
                        band = k;
                        break;
                    }
                }
                this.xs[i] = x << 2;
                this.ys[i] = y << 2;
                this.dxs[i] = this.speedX + this.bands[band][4];
                this.dys[i] = this.speedY + this.bands[band][5];
                this.sizes[i] = this.size << 3;
                this.lives[i] = frames == 0 ? this.life : frames;
                this.next = i + 1;
                return;
            }
        }
    }

    // Moves, expires and draws every particle. The town layers add one particle a frame in band 0.
    public final void paint(Graphics g) {
        if (this.type == 4) {
            spawn(this.bands[0][0] + Random.nextInt(this.bands[0][2]), this.bands[0][1] + Random.nextInt(this.bands[0][3]), 0);
        }
        this.age++;
        g.setColor(this.color);
        for (int i = 0; i < this.lives.length; i++) {
            if (this.lives[i] <= 0) {
                continue;
            }
            this.xs[i] += this.dxs[i];
            this.ys[i] += this.dys[i];
            this.sizes[i] -= this.shrink;
            this.lives[i]--;
            int x = this.xs[i] >> 2;
            int y = this.ys[i] >> 2;
            int d = this.sizes[i] >> 3;
            if (this.type == 9) {
                x = GameState.worldToScreenX(x);
                y = GameState.worldToScreenY(y);
            }
            if (d <= 0 || x < this.regionX || x >= this.regionX + this.regionW || y < this.regionY || y >= this.regionY + this.regionH) {
                this.lives[i] = 0;
                continue;
            }
            switch (this.style) {
                case 0:
                    if (this.image != null) {
                        int w = this.image.getWidth() / this.frameCount;
                        DrawUtil.drawRegion(g, this.image, x - w / 2, y - this.image.getHeight() / 2, (i + this.lives[i] / 4) % this.frameCount * w, 0, w, this.image.getHeight());
                    } else {
                        g.fillRect(x - d / 2, y - d / 2, d, d);
                    }
                    break;
                case 1:
                    g.drawArc(x - d / 2, y - d / 2, d, d, 0, 360);
                    break;
                default:
                    g.fillArc(x - d / 2, y - d / 2, d, d, 0, 360);
                    break;
            }
        }
    }

    public final void release() {
        this.image = null;
        this.bands = null;
        this.xs = null;
        this.ys = null;
        this.dxs = null;
        this.dys = null;
        this.sizes = null;
        this.lives = null;
    }
}
