/*
 * Runs the game's display loop and key state on a full-screen MIDP canvas, handing drawing and raw
 * key events to a GameCanvas2 engine. Presses and releases set and clear one bit per key in the
 * shared static keyState. tryConsumeKey turns a held bit into repeated firings paced by
 * keyHoldFrames. run, the Runnable body, requests a repaint each pass, counts down the per-key
 * hold timers and sleeps to pad each pass to 100 ms. paint clears the view and lets the engine
 * draw, and keyReleased also clears the left and right movement flags on screen 31.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * Clearing this ends the run loop after its current pass; being static, it is shared by every
    * instance.
    */
   public static boolean running = true;
   /**
    * The last Graphics handed to paint; paint draws through this cached reference.
    */
   private static Graphics screenGraphics = null;
   public GameCanvas2 engine;
   public Display display;
   public static Font font;
   public static int fontHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int viewWidth;
   public static int viewHeight;
   /**
    * One bit per key, set on press and cleared on release; bit positions come from keyMask and
    * equal the indexes of the three 19-slot arrays.
    */
   public static int keyState;
   /**
    * Per-key repeat counter for tryConsumeKey; 0 means the next check while the key is held fires
    * at once.
    */
   private static int[] keyHoldFrames;
   private static int[] holdResetTimers;
   /**
    * Counted down once per pass in run; when a count reaches 0 the matching holdResetTimers slot
    * is zeroed.
    */
   private static int[] holdCounters;
   /**
    * Time taken by the repaint request of the current pass, used to size the sleep.
    */
   private long frameTime;
   private long frameStart;
   private int fpsCounter;
   /**
    * Start time of the pass that last reset fpsCounter.
    */
   private long lastFpsTime;
   private long frameCount = 0L;

   protected GameScreen() {
      // Passing false keeps keyPressed and keyReleased events coming to this canvas instead of
      // suppressing game-key events.
      super(false);
      setFullScreenMode(true);
      this.engine = new GameCanvas2();
   }

   public final void show() {
      // display must already be assigned, as it is dereferenced here.
      this.display.setCurrent(this);
   }

   protected final void keyPressed(int keyCode) {
      // The bit is ORed in, so a repeated press of a held key leaves keyState unchanged, and an
      // unknown code gives mask 0 and changes nothing.
      keyState |= keyMask(keyCode);
      this.engine.handleKeyCode(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      // OR then XOR clears the key's bit whatever its prior state: with keyState 10 and mask 2,
      // (10 | 2) ^ 2 = 8, while a plain XOR on a bit already clear would set it.
      keyState = (keyState | keyMask(keyCode)) ^ keyMask(keyCode);
      // Zeroing the hold counter makes the next press fire at once in tryConsumeKey; each index
      // equals the key's bit position from keyMask.
      switch(keyCode) {
      case -7:
         keyHoldFrames[6] = 0;
         break;
      case -6:
         keyHoldFrames[5] = 0;
         break;
      case -5:
         keyHoldFrames[4] = 0;
         break;
      case -4:
         keyHoldFrames[3] = 0;
         break;
      case -3:
         keyHoldFrames[2] = 0;
         break;
      case -2:
         keyHoldFrames[1] = 0;
         break;
      case -1:
         keyHoldFrames[0] = 0;
         break;
      case Canvas.KEY_POUND:
         keyHoldFrames[18] = 0;
         break;
      case Canvas.KEY_STAR:
         keyHoldFrames[17] = 0;
         break;
      case Canvas.KEY_NUM0:
         keyHoldFrames[7] = 0;
         break;
      case Canvas.KEY_NUM1:
         keyHoldFrames[8] = 0;
         break;
      case Canvas.KEY_NUM2:
         keyHoldFrames[9] = 0;
         break;
      case Canvas.KEY_NUM3:
         keyHoldFrames[10] = 0;
         break;
      case Canvas.KEY_NUM4:
         keyHoldFrames[11] = 0;
         break;
      case Canvas.KEY_NUM5:
         keyHoldFrames[12] = 0;
         break;
      case Canvas.KEY_NUM6:
         keyHoldFrames[13] = 0;
         break;
      case Canvas.KEY_NUM7:
         keyHoldFrames[14] = 0;
         break;
      case Canvas.KEY_NUM8:
         keyHoldFrames[15] = 0;
         break;
      case Canvas.KEY_NUM9:
         keyHoldFrames[16] = 0;
      }

      GameCanvas2 engine = this.engine;
      // Movement flags are touched only on screen 31; on other screens a release just clears the
      // bit and the hold counter.
      switch(GameState.currentScreen) {
      case 31:
         switch(keyCode) {
         case -4:
         case -3:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM6:
            // The flags and the player's action change only while neither the quest dialog nor
            // the quest summary is open.
            if (!engine.quest.isDialogOpen() && !engine.quest.isSummaryOpen()) {
               switch(keyCode) {
               case -4:
               case Canvas.KEY_NUM6:
                  GameCanvas2.rightPressed = false;
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  GameCanvas2.leftPressed = false;
               }

               // Once no tracked key is down, both flags clear, even if the released key was not
               // the one that set them.
               if (keyState == 0) {
                  GameCanvas2.leftPressed = false;
                  GameCanvas2.rightPressed = false;
               }

               // The action is recomputed only while the player is on the ground, not locked and
               // not in action 3.
               if (engine.gameState.player.isOnGround() && !engine.gameState.player.locked && engine.gameState.player.action != 3) {
                  // With no flag set the action becomes 0. Otherwise direction 3 for leftPressed or
                  // 4 for rightPressed applies, with right winning when both are set, and the action
                  // becomes 1.
                  if (!GameCanvas2.leftPressed && !GameCanvas2.rightPressed) {
                     engine.gameState.player.setAction((byte)0);
                  } else if (!engine.quest.isDialogOpen()) {
                     if (engine.gameState.player.isOnGround()) {
                        if (GameCanvas2.leftPressed) {
                           engine.gameState.player.setMoveDir((byte)3);
                        }

                        if (GameCanvas2.rightPressed) {
                           engine.gameState.player.setMoveDir((byte)4);
                        }

                        engine.gameState.player.setAction((byte)1);
                     } else {
                        if (GameCanvas2.leftPressed) {
                           engine.gameState.player.stepVertical(true);
                        }

                        if (GameCanvas2.rightPressed) {
                           engine.gameState.player.stepVertical(false);
                        }
                     }
                  }
               }
            }
         default:
         }
      }

   }

   // Maps a key code to its bit in keyState
   private static int keyMask(int keyCode) {
      int mask = 0;
      // Codes -1 to -7 get bits 0 to 6, keys 0 to 9 get bits 7 to 16, star bit 17 and pound bit
      // 18; KEY_NUM5 gives 4096 = 1 << 12, matching keyHoldFrames[12]. Any other code returns 0.
      switch(keyCode) {
      case -7:
         mask = 64;
         break;
      case -6:
         mask = 32;
         break;
      case -5:
         mask = 16;
         break;
      case -4:
         mask = 8;
         break;
      case -3:
         mask = 4;
         break;
      case -2:
         mask = 2;
         break;
      case -1:
         mask = 1;
         break;
      case Canvas.KEY_POUND:
         mask = 262144;
         break;
      case Canvas.KEY_STAR:
         mask = 131072;
         break;
      case Canvas.KEY_NUM0:
         mask = 128;
         break;
      case Canvas.KEY_NUM1:
         mask = 256;
         break;
      case Canvas.KEY_NUM2:
         mask = 512;
         break;
      case Canvas.KEY_NUM3:
         mask = 1024;
         break;
      case Canvas.KEY_NUM4:
         mask = 2048;
         break;
      case Canvas.KEY_NUM5:
         mask = 4096;
         break;
      case Canvas.KEY_NUM6:
         mask = 8192;
         break;
      case Canvas.KEY_NUM7:
         mask = 16384;
         break;
      case Canvas.KEY_NUM8:
         mask = 32768;
         break;
      case Canvas.KEY_NUM9:
         mask = 65536;
      }

      return mask;
   }

   /**
    * Reports whether the key at bit keyIndex acts on this call. With holdLimit 0 it fires on every
    * call while held; otherwise it fires on the first call, then stays quiet until its counter
    * passes holdLimit. With holdLimit 2, successive held calls give true, false, false, true, so
    * it fires every third call. A released key gives false.
    */
   public static boolean tryConsumeKey(int keyIndex, int holdLimit) {
      int bit = 1 << keyIndex;
      if ((keyState & bit) == bit) {
         if (holdLimit == 0) {
            return true;
         } else if (keyHoldFrames[keyIndex] <= holdLimit && keyHoldFrames[keyIndex] != 0) {
            ++keyHoldFrames[keyIndex];
            return false;
         } else {
            keyHoldFrames[keyIndex] = 1;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Called when the canvas leaves the screen: music pauses and the engine's suspended flag is
    * set.
    */
   protected final void hideNotify() {
      System.gc();
      this.engine.pauseMusic();
      this.engine.suspended = true;
   }

   public final void paint(Graphics g) {
      if (screenGraphics != g) {
         screenGraphics = g;
      }

      // The font is reapplied only when it differs from the one already on g.
      if (g.getFont() != font) {
         g.setFont(font);
      }

      // The whole view is filled with this packed RGB colour before the engine draws over it.
      screenGraphics.setColor(16711680);
      screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
      this.engine.renderScreen(screenGraphics);
   }

   public final void run() {
      while(running) {
         ++this.frameCount;
         // Each pass is timed with the engine's gateTime clock.
         this.frameStart = GameCanvas2.gateTime();
         repaint(0, 0, viewWidth, viewHeight);
         this.frameTime = GameCanvas2.gateTime() - this.frameStart;

         // 19 covers every key slot from keyMask.
         for(int i = 0; i < 19; ++i) {
            if (holdCounters[i] > 0) {
               --holdCounters[i];
               if (holdCounters[i] == 0) {
                  holdResetTimers[i] = 0;
               }
            }
         }

         // Pads each pass to 100 ms: a 30 ms pass sleeps 70 ms, and a pass of 100 ms or more does
         // not sleep. An interrupted sleep is ignored.
         if (this.frameTime < 100L) {
            try {
               Thread.sleep(100L - this.frameTime);
            } catch (Exception e) {
            }
         }

         // fpsCounter restarts when more than 1000 ms have passed since lastFpsTime, and otherwise
         // counts passes.
         if (this.frameStart - this.lastFpsTime > 1000L) {
            this.lastFpsTime = this.frameStart;
            this.fpsCounter = 0;
         } else {
            ++this.fpsCounter;
         }
      }

   }

   static {
      // The font is the system face, plain style, small size, and each array holds one
      // slot per keyMask bit.
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = font.getHeight();
      // Screen and view sizes are fixed at 240 by 320 here instead of being read from the canvas.
      screenWidth = 240;
      screenHeight = 320;
      viewWidth = 240;
      viewHeight = 320;
      keyState = 0;
      keyHoldFrames = new int[19];
      holdResetTimers = new int[19];
      holdCounters = new int[19];
   }
}
