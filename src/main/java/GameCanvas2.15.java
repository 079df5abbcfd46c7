import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends Canvas implements Runnable {

    public boolean active;
    public static byte state;   
    
    public GameState player;
  
    public CursorGrid hud;
    private static PackReader loader;
    
    public TreasureShop gameData;
    private StoryDialog battleView;
    public SpriteLayer infoPanel;
    private int blockSize;
    
    private boolean menuOpen;
    
    private int ePage;
    
    public int level;
    
    private static Player bgmPlayer;  
    
    public static byte lastAction;
    
    
    private static String[] strings;
    private static byte[] data;

    
    private int decodedCount;
    private int frameDelay;
    private long totalTime;
    private static long elapsed;
    
    private static MIDlet midlet;
    private Image logo;
    
    private byte magic = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long hashBits;
    private int hashBufLen;
    private byte[] hashBuffer;
    private int[] hashWords;

    private static int runLevel;

    
    
    
    // Expected hashes of the decoded splash strings
     private static int expectedHash0 = 1779230842;
     private static int expectedHash16 = 460089801;
     private static int expectedHash18 = 2017233866;
    
    
    public final void playMidi(String text)
    {
        try
        {    
           // The old player is released before a new one is created. Playback loops forever but is
           // started only by resumeMusic, and any failure leaves playback off.
           if (bgmPlayer != null)
           {
              releaseMusic();
            }
            
            bgmPlayer = Manager.createPlayer( openResource( getClass(), text ), "audio/midi" );
            bgmPlayer.prefetch();
            bgmPlayer.setLoopCount( -1 );
        }
        catch( Exception e )
        {}
    }
    
    
    
    private void resumeMusic()
    {
        if(menuOpen)
        {
            try
            {
                // 400 is Player.STARTED. A running player is stopped before it is started again.
                if (bgmPlayer.getState() == 400)
                {
                    bgmPlayer.stop();
                }
                bgmPlayer.start();
                return;
           }
           catch (Exception e)
           { }
        }
    }
    
    
    public final void pauseMusic()
    {
        if(menuOpen)
        {
            try
            {
                bgmPlayer.stop();
            }
            catch (Exception e)
            { }
        }
    }
    

     private static void stopMusic()
     {
         try
         {
              if(bgmPlayer.getState() != Player.STARTED)
              {
                return;
              }
                
                bgmPlayer.stop();
        }
        catch (Exception e)
        {}
    }

   private void releaseMusic()
   {
     if((menuOpen) && (bgmPlayer != null))
     {
        bgmPlayer.close();
        bgmPlayer = null;
      }
   }
   
   public final void requestSong(String text, byte byte0, int n) {
        battleView = new StoryDialog(this, text, n);
        lastAction = byte0;
        player.onKeyPressed((byte)36);
    }
   
     
    // Overwrites the byte range [start, end] of the image data with the palette entry
    private byte[] loadPalette(byte abyte0[], String s, String s1)
    {  
        byte abyte1[] = readArchiveEntry("plte.bml", s + "_" + s1 + ".plt");
        // The entry starts with a big-endian start and an inclusive end index, followed by the
        // replacement bytes. For example, start 33 and end 35 copy entry bytes 8..10 into
        // positions 33..35.
        int i = (abyte1[0] & 0xff) << 24 | (abyte1[1] & 0xff) << 16 | (abyte1[2] & 0xff) << 8 | abyte1[3] & 0xff;
        int j = (abyte1[4] & 0xff) << 24 | (abyte1[5] & 0xff) << 16 | (abyte1[6] & 0xff) << 8 | abyte1[7] & 0xff;
        for(int k = i; k <= j; k++)
           abyte0[k] = abyte1[((k - i) + 8)];
 
        return abyte0;       
    }

    
    private byte[] readArchiveEntry(String archiveName, String entryName)  {
        InputStream is = openResource( getClass(), archiveName );
        DataInputStream dis = new DataInputStream(is);
        byte buffer[] = null;
        try {
            dis.readByte();

            int count = dis.readInt();
            byte encMode = dis.readByte();
            byte encKey = dis.readByte();
            int encStart = dis.readInt();
            int encEnd = dis.readInt();

            char entryNameBuf[][] = new char[count][32];
            int entrySize[] = new int[count];
            long entryPos[] = new long[count];

            // The header is 15 bytes (1 + 4 + 1 + 1 + 4 + 4). Each directory record is 76 bytes:
            // 32 chars of 2 bytes, a 4-byte size and an 8-byte offset.
            long pos = 15;

            

            for(int i=0;i<count;i++) {
                for(int j=0;j<entryNameBuf[i].length;j++) {
                    entryNameBuf[i][j] = dis.readChar();
                }
                entrySize[i] = dis.readInt();
                entryPos[i] = dis.readLong();
                pos += 76;
            }

            
            int idx = -1;
            for(int i=0;i<count;i++) {
                // trim strips the padding of the fixed 32-char name field.
                String name = new String(entryNameBuf[i]).trim();
                if(name.equals(entryName)) {
                    idx = i;
                    break;
                }
            }

            if(idx != -1) {
                // Entry offsets are absolute in the archive, so only the gap past the directory is
                // skipped.
                dis.skip(entryPos[idx] - pos);

                buffer = new byte[entrySize[idx]];
                dis.read(buffer, 0, buffer.length);

                if(encMode != 0) {
                    int start = encStart;
                    int end = encEnd;
                    // The transformed range is clamped to the entry. Mode 1 subtracts the key,
                    // mode 2 adds it, and any other mode leaves the bytes as they are.
                    if(start < 0) {
                        start = 0;
                    }
                    if(end > buffer.length) {
                        end = buffer.length;
                    }
                    
                    for(int i=start;i<end;i++) {
                        switch(encMode) {
                            case 1:
                                buffer[i] -= encKey;
                                break;
                            case 2:
                                buffer[i] += encKey;
                                break;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }


    public final Image loadImage(String s, String s1, String s2) {
        byte abyte0[] = loadPalette(readArchiveEntry(s + ".bmi", s1 + ".png"), s1, s2);
        return Image.createImage(abyte0, 0, abyte0.length);
    }
    
    private static Image loadPng(DataInputStream inputstream, String filename) {
        byte data[] = null;
        return Image.createImage(data = loader.readEntry(inputstream, filename + ".png"), 0, data.length);
    }
    

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        for(int i=0;i<256;i++) {
            rc4State[i] = (byte)i;
        }
        int idx = 0;
        for(int i=0;i<256;i++) {
            int t = rc4State[i];
            // The key repeats cyclically. Masking with 0xff turns signed byte sums into indexes
            // 0..255.
            idx += t + key[i % key.length];
            idx &= 0xff;
            rc4State[i] = rc4State[idx];
            rc4State[idx] = (byte)t;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String str)
    {
        byte[] data = str.getBytes();
        int h = 147;
        
        try
        {
         for (int i=data.length-1; i >= 0; i--)
         {
            // The bytes are read from last to first, starting from 147 and multiplying by 147 each
            // step; bytes are sign-extended before the XOR.
            h = h * 0x93 ^ data[i];          
         }
            return h;
        }
        catch(Exception e)
        {
            return h;
        }
    }
    
    
    
    
    public static long gateTime()
    {
        if(runLevel >= 1)
        {
             return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class clazz, String resname) {
        // Until activation this returns null, so readArchiveEntry fails inside its try and returns
        // null.
        if(runLevel >= 1) {
            if(clazz != null) {
                return clazz.getResourceAsStream(resname);
            } else {
                // Without a class the name is made absolute so it resolves from the jar root.
                if(!resname.startsWith("/")) {
                    resname = "/" + resname;
                }
                return "".getClass().getResourceAsStream(resname);
            }
        } else {
            return null;
        }
    }

    /**
     * Each char has 1 subtracted and is then XORed with its index. For example, 'b' at index 0
     * gives 'a', and 'c' at index 1 gives 'b' ^ 1, which is 'c'.
     */
    private String decodeString(String str) {
        char[] buf = new char[str.length()];
        str.getChars(0, str.length(), buf, 0);
        char key = (char)0;
        for(int i=0;i<buf.length;i++) {
            buf[i] = (char)((buf[i] - 1) ^ key);
            key += (char)1;
        }
        return new String(buf);
    }

    private void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int i = rc4I;
        int j = rc4J;
        for(int k=0;k<len;k++) {
            i += 1;
            i &= 0xff;
            int t = rc4State[i];
            // rc4State is signed, but j and t are masked, so the sums stay correct modulo 256.
            j += t;
            j &= 0xff;
            rc4State[i] = rc4State[j];
            rc4State[j] = (byte)t;
            t = rc4State[i] + rc4State[j];
            t &= 0xff;
            out[outOff + k] = (byte)(in[inOff + k] ^ rc4State[t]);
        }
        rc4I = i;
        rc4J = j;
    }

    private final void sha1Reset() {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0;

        hashBits = 0;
        hashBufLen = 0;

        hashE = 0xc3d2e1f0;
        hashBuffer = new byte[64];
        hashWords = new int[80];
    }

    private static void writeInt(byte[] buf, int ofs, int v) {
        buf[ofs] = (byte)(v >>> 24);
        buf[ofs + 1] = (byte)(v >>> 16);
        buf[ofs + 2] = (byte)(v >>> 8);
        buf[ofs + 3] = (byte)v;
    }

    private void sha1Block(byte[] data, int ofs) {
        int[] w = hashWords;

        for(int i=0;i<16;i++) {
            // The first byte needs no mask because shifting it left by 24 drops its sign bits.
            w[i] = (data[ofs] << 24) | ((data[ofs + 1] & 0xff) << 16) | ((data[ofs + 2] & 0xff) << 8) | (data[ofs + 3] & 0xff);
            ofs += 4;
        }
        for(int i=16;i<80;i++) {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t << 1) | (t >>> 31);
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;

        int i;

        for(i=0;i<20;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += (b & c) | (~b & d);
            t += e + w[i] + 0x5a827999;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for(;i<40;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += b ^ c ^ d;
            t += e + w[i] + 0x6ed9eba1;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for(;i<60;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += (b & c) | (b & d) | (c & d);
            t += e + w[i] + 0x8f1bbcdc;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        for(;i<80;i++) {
            int t = ((a << 5) | (a >>> 27));
            t += b ^ c ^ d;
            t += e + w[i] + 0xca62c1d6;

            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;

        hashBits += 512;
    }

    private final void sha1Finish(byte[] out, int ofs) {
        byte[] buf = hashBuffer;
        if(buf != null) {
            int len = hashBufLen;
            long bits = hashBits + (len << 3);

            buf[len++] = (byte)0x80;

            // After the 0x80 marker, more than 56 used bytes leaves no room for the 8-byte bit
            // length. The block is zero-filled and processed, and the length then goes in an extra
            // block.
            if(len > 56) {
                while(len < 64) {
                    buf[len++] = 0;
                }
                sha1Block(buf, 0);
                len = 0;
            }
            while(len < 56) {
                buf[len++] = 0;
            }

            writeInt(buf, 56, (int)(bits >> 32));
            writeInt(buf, 60, (int)bits);

            sha1Block(buf, 0);

            // Freeing the buffers means a later finish only rewrites the stored state, and another
            // update requires sha1Reset first.
            hashBuffer = null;
            hashWords = null;
        }

        writeInt(out, ofs, hashA);
        writeInt(out, ofs + 4, hashB);
        writeInt(out, ofs + 8, hashC);
        writeInt(out, ofs + 12, hashD);
        writeInt(out, ofs + 16, hashE);
    }

    private final byte[] sha1Digest() {
        byte[] b = new byte[20];
        sha1Finish(b, 0);
        return b;
    }

    private final void sha1Update(byte[] data, int pos, int len) {
        // A partial buffer is topped up to 64 bytes first. If the input is shorter than that, it
        // is simply appended at the end.
        if(hashBufLen > 0) {
            int r = 64 - hashBufLen;
            if(len >= r) {
                System.arraycopy(data, pos, hashBuffer, hashBufLen, r);
                sha1Block(hashBuffer, 0);
                hashBufLen = 0;
                pos += r;
                len -= r;
            }
        }
        while(len >= 64) {
            sha1Block(data, pos);
            pos += 64;
            len -= 64;
        }
        System.arraycopy(data, pos, hashBuffer, hashBufLen, len);
        hashBufLen += len;
    }


    public static Displayable currentDisplayable()
    {
        return Display.getDisplay(midlet).getCurrent() == null ? null : runLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }
    
  
    
    private void activate() {
        runLevel++;
    }

    private static int readInt(byte[] data, int ofs) {
        return
                ((data[ofs] & 0xff) << 24) |
                ((data[ofs + 1] & 0xff) << 16) |
                ((data[ofs + 2] & 0xff) << 8) |
                (data[ofs + 3] & 0xff);
    }

    // Layout: magic byte, 7 salt bytes, then RC4-encrypted length, marker, payload and SHA-1 digest
    private byte[] decryptData(byte[] key, byte[] in) {
        int len = in.length;

        // The shortest valid input is 36 bytes: an 8-byte clear header, 8 bytes of length and
        // marker, and a 20-byte digest. The first byte must equal magic, which is 2.
        if(len < 36 || in[0] != magic) {
            throw new IllegalArgumentException();
        }

        
        // The RC4 key is the SHA-1 of the 7 salt bytes followed by the caller's key, in that
        // order; swapping the two updates gives a different keystream.
        sha1Reset();
        sha1Update(in, 1, 7);
        sha1Update(key, 0, key.length);
        rc4Init(sha1Digest());

        
        byte[] buf = new byte[len - 8];
        rc4Crypt(in, 8, buf, 0, len - 8);

        
        sha1Reset();
        sha1Update(in, 0, 8);
        // The digest covers all 8 header bytes plus the decrypted bytes except the last 20. For
        // example, with len 100 that is buf[0..71], and the stored digest is buf[72..91].
        sha1Update(buf, 0, len - 28);
        byte[] b = sha1Digest();

        for(int i=0;i<20;i++) {
            if(b[i] != buf[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        int dlen = readInt(buf, 0);
        int magic2 = readInt(buf, 4);
        byte[] out = new byte[dlen];

        // The second decrypted int must be -1. Exactly len - 36 payload bytes are copied, so a
        // stored length smaller than that throws, and a larger one leaves trailing zeros.
        if(magic2 == -1) {
            System.arraycopy(buf, 8, out, 0, len - 36);
        } else {
            throw new IllegalArgumentException();
        }

        return out;
    }

    private byte[] loadData() {
        try {
            byte[] buf = new byte[16];
            System.arraycopy(decodeString("c13;4g@6").getBytes(), 0, buf, 0, 8);
            System.arraycopy(decodeString("11g3c73?").getBytes(), 0, buf, 8, 8);
            return decryptData(buf, data);
        } catch(Exception e) {
        }
        return null;
    }

    private void initResources() {
        try {
            data = loadData();
            int pos = 0;
            for(int i=0;i<strings.length;i++) {
                // The first 80 decrypted bytes hold 20 big-endian ints. Each is stored as its
                // decimal text, and paint decodes it later.
                int v = (((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
                strings[i] = "" + v;
                pos += 4;
            }

            // The logo PNG starts right after those 20 ints, at offset 80.
            logo = Image.createImage(data, 80, data.length - 80);
            data = null;

            if(logo == null) {
                // Any failure to decrypt or build the logo ends the MIDlet.
                midlet.notifyDestroyed();
            }
        } catch(Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graph, String str, int x, int y) {
        // The black copies offset by one pixel in four directions form an outline; the white text
        // is drawn last so it sits on top.
        graph.setColor(0x000000);
        graph.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graph.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graph.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graph.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graph.setColor(0xffffff);
        graph.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    
    private void update()
    {
    }
    
    public void runStartup() throws Exception {
        ((_Project)midlet).initMain();
        ((_Project)midlet).startMain();
    }

    public GameCanvas2(MIDlet midlet) {
        frameDelay = 64;
        totalTime = 2048L;
        elapsed = 0;

        GameCanvas2.midlet = midlet;

        initResources();

        setFullScreenMode(true);

        Display.getDisplay(GameCanvas2.midlet).setCurrent(this);
    }

    public void run() {
        // elapsed grows by frameDelay per shown frame, whatever time actually passed, so the
        // splash lasts 2048 / 64 = 32 frames. It does not advance while the canvas is hidden.
        while(elapsed < totalTime) {
            if(isShown()) {
                long t = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();
                int diff = (int)(System.currentTimeMillis() - t);
                if(diff < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - diff);
                    } catch(Exception e) {}
                    elapsed += frameDelay;
                } else {
                    elapsed += frameDelay;
                }
            }
        }
        // Activation must come before startup, because openResource, gateTime and
        // currentDisplayable return null or 0 while runLevel is below 1.
        activate();
        try {
            runStartup();
        } catch(Exception e) {
        }
    }

    public void start2() {
        new Thread(this).start();
    }

    public void paint(Graphics graph) { 
        if(runLevel < 1) {
            if(decodedCount < 20) {
                // One string is decoded per splash paint, up to 20. The 32 splash frames cover all
                // of them.
                strings[decodedCount] = decodeString(strings[decodedCount]);
                decodedCount++;
            }
            graph.setColor(0x000000);
            graph.fillRect(0, 0, getWidth(), getHeight());
            graph.setColor(0xffffff);
            if(logo != null) {
                graph.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

  
  
    // Returns true when the decoded string does not match its expected hash
    public static boolean verifyHash0() {
        // The splash loop leaves elapsed at exactly 2048, so this check passes only when the
        // string's hash minus 2048 equals the constant. It must run after the splash loop and
        // after paint has decoded the string.
        return expectedHash0 != hashString(strings[0]) - elapsed;
    }

    public static boolean verifyHash16() {
        return expectedHash16 != hashString(strings[16]) - elapsed;
    }

    public static boolean verifyHash18() {
        return expectedHash18 != hashString(strings[18]) - elapsed;
    }
    
 }
