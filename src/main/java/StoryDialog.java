/*
 * Shows one numbered section of a story script as a series of dialogue lines, each with a speaker
 * code and its own TextPanel. The constructor reads a UTF-16LE text resource and passes the
 * section markers to Random.extractSection. It then splits the result on '|' into a line count,
 * speaker codes and line texts, builds the panels and loads each needed portrait once. paint draws
 * the current line with its portrait or name, and handleKey steps through the lines. After the
 * last line it frees the panels and portraits, returns to screen 31 and runs the follow-up chosen
 * by GameCanvas2.afterDialogue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryDialog {
   private GameCanvas2 engine;
   private String rawText;
   private int lineCount;
   private String countText;
   /**
    * One speaker code per line, indexed like panels; paint picks the portrait by it.
    */
   private byte[] speakers;
   private String speakerText;
   private String[] lines;
   /**
    * Index of the line on screen, advanced by handleKey.
    */
   private int currentIndex;
   private TextPanel[] panels;
   private Image villageHeadImage;
   private Image doctorImage;
   private Image wifeImage;
   private Image liushenImage;
   private Image boss1Image;
   private Image boss2Image;
   private Image boss3Image;

   public StoryDialog(GameCanvas2 engine, String path, int sectionId) {
      this.engine = engine;

      try {
         String text = PackReader.readTextResource(path);
         // sectionId 3 gives the markers "[3]" and "[/3]".
         this.rawText = Random.extractSection(text, "[" + sectionId + "]", "[/" + sectionId + "]", 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // segment counts the '|' seen so far; speakerEnd and textEnd are its last speaker segment
      // and last text segment, both set once the count is read.
      int segment = 0;
      int speakerEnd = 0;
      int textEnd = 0;
      this.countText = "";
      this.speakerText = "";

      // Segments split by '|': line count, then one speaker per line, then one text per line; 'e' is skipped
      for(int pos = 0; pos < this.rawText.length(); ++pos) {
         if (this.rawText.substring(pos, pos + 1).equals("|")) {
            switch(segment) {
            case 0:
               // A count that is not a plain integer throws NumberFormatException out of the
               // constructor.
               this.lineCount = Integer.parseInt(this.countText);
               this.speakers = new byte[this.lineCount];
               this.lines = new String[this.lineCount];

               for(int i = 0; i < this.lines.length; ++i) {
                  this.lines[i] = "";
               }

               this.panels = new TextPanel[this.lineCount];
               speakerEnd = this.lineCount;
               // Segments 1..N hold speakers and N+1..2N hold texts, so "2|1|3|Hi|Bye|" gives
               // speakers {1, 3} and texts "Hi" and "Bye". Every segment, the last included, needs
               // its closing '|' or its panel is never built. Characters after segment 2N are
               // ignored.
               textEnd = this.lineCount + speakerEnd;
            // case 0 has no break and falls into this block, which at segment 0 matches neither
            // range and only steps segment to 1.
            default:
               if (segment > 0 && segment <= speakerEnd) {
                  // The speaker text is parsed, cut to a byte, then reset for the next speaker.
                  this.speakers[segment - 1] = (byte)Integer.parseInt(this.speakerText);
                  this.speakerText = "";
               }

               if (segment > speakerEnd && segment <= textEnd) {
                  this.panels[segment - 1 - speakerEnd] = new TextPanel((byte)4, this.lines[segment - 1 - speakerEnd], 5, 275, 227, 37, false);
                  // Each text is dropped once its panel exists; only speakers and panels
                  // outlive the constructor.
                  this.lines[segment - 1 - speakerEnd] = null;
               }

               ++segment;
               break;
            }
         } else if (!this.rawText.substring(pos, pos + 1).equals("e")) {
            // case 0 again falls into default, where at segment 0 only countText grows.
            switch(segment) {
            case 0:
               this.countText = this.countText + this.rawText.substring(pos, pos + 1);
            default:
               if (segment > 0 && segment <= speakerEnd) {
                  this.speakerText = this.speakerText + this.rawText.substring(pos, pos + 1);
               }

               if (segment > speakerEnd && segment <= textEnd) {
                  this.lines[segment - 1 - speakerEnd] = this.lines[segment - 1 - speakerEnd] + this.rawText.substring(pos, pos + 1);
               }
            }
         }
      }

      System.gc();

      // Each portrait loads at most once however many lines use it. Speaker 5 needs none because
      // paint draws text instead, and speaker 0 uses the shared emblem.
      for(int i = 0; i < this.speakers.length; ++i) {
         switch(this.speakers[i]) {
         case 1:
            if (this.wifeImage == null) {
               this.wifeImage = GameCanvas2.loadImage("res_head", "head_shanwanying");
            }
            break;
         case 2:
            if (this.villageHeadImage == null) {
               this.villageHeadImage = GameCanvas2.loadImage("res_head", "head_cunzhang");
            }
            break;
         case 3:
            if (this.doctorImage == null) {
               this.doctorImage = GameCanvas2.loadImage("res_head", "head_daifu");
            }
            break;
         case 4:
            if (this.liushenImage == null) {
               this.liushenImage = GameCanvas2.loadImage("res_head", "head_liushen");
            }
            break;
         case 6:
            if (this.boss2Image == null) {
               this.boss2Image = GameCanvas2.loadImage("res_head", "head_boss2");
            }
            break;
         case 7:
            if (this.boss1Image == null) {
               this.boss1Image = GameCanvas2.loadImage("res_head", "head_boss1");
            }
            break;
         case 8:
            if (this.boss3Image == null) {
               this.boss3Image = GameCanvas2.loadImage("res_head", "head_boss3");
            }
         case 5:
         }
      }

      // Only speakers, panels and portraits stay; the parse buffers are released.
      this.currentIndex = 0;
      this.rawText = null;
      this.lines = null;
      this.countText = null;
   }

   /**
    * Draws the bottom panel, the current line's panel and the line's speaker. This
    * must not run after the last line is dismissed, since panels is null then.
    */
   public final void paint(Graphics g) {
      // With screenHeight 320 the panel spans y 270 to 320, and portraits end at y 270, so they
      // sit on its top edge.
      int panelY = GameScreen.screenHeight - 50;
      this.engine.drawRoundedPanel(g, 0, panelY, 240, 50, true, 16314584);
      this.panels[this.currentIndex].paint(g);
      // The guide goes at the screen centre less 10 plus the map's view offset: 240 / 2 - 10 =
      // 110, plus viewX.
      this.engine.guide.drawGuide(g, 10, GameScreen.screenWidth / 2 - 10 + GameState.currentMap.viewX(), GameScreen.screenHeight - 70 + GameState.currentMap.viewY());
      switch(this.speakers[this.currentIndex]) {
      case 0:
         // Speaker 0 uses the shared heroHead image at (0, 176).
         DrawUtil.drawImage(g, GameCanvas2.heroHead, 0, 176);
         break;
      case 1:
         // The portrait is offset left by its width and up by its height from (screenWidth, 270).
         DrawUtil.drawImage(g, this.wifeImage, GameScreen.screenWidth - this.wifeImage.getWidth(), 270 - this.wifeImage.getHeight());
         break;
      case 2:
         DrawUtil.drawImage(g, this.villageHeadImage, GameScreen.screenWidth - this.villageHeadImage.getWidth(), 270 - this.villageHeadImage.getHeight());
         break;
      case 3:
         DrawUtil.drawImage(g, this.doctorImage, GameScreen.screenWidth - this.doctorImage.getWidth(), 270 - this.doctorImage.getHeight());
         break;
      case 4:
         DrawUtil.drawImage(g, this.liushenImage, GameScreen.screenWidth - this.liushenImage.getWidth(), 270 - this.liushenImage.getHeight());
         break;
      case 5:
         // Speaker 5 shows this label instead of a portrait; anchor 24 is Graphics.TOP |
         // Graphics.RIGHT, so the label's right edge meets the screen edge just above the panel.
         DrawUtil.drawString(g, "肉鸭", GameScreen.screenWidth, 270 - GameScreen.fontHeight - 3, 16777215, 24);
         break;
      case 6:
         DrawUtil.drawImage(g, this.boss2Image, GameScreen.screenWidth - this.boss2Image.getWidth(), 270 - this.boss2Image.getHeight());
         break;
      case 7:
         DrawUtil.drawImage(g, this.boss1Image, GameScreen.screenWidth - this.boss1Image.getWidth(), 270 - this.boss1Image.getHeight());
         break;
      case 8:
         DrawUtil.drawImage(g, this.boss3Image, GameScreen.screenWidth - this.boss3Image.getWidth(), 270 - this.boss3Image.getHeight());
      }

   }

   /**
    * Only key code -5 and KEY_NUM5 act; when scrollPage returns true the next line comes up,
    * otherwise the current line stays.
    */
   public final void handleKey(int keyCode) {
      switch(keyCode) {
      case -5:
      case Canvas.KEY_NUM5:
         if (this.panels[this.currentIndex].scrollPage()) {
            if (this.currentIndex + 1 < this.lineCount) {
               ++this.currentIndex;
            } else {
               // On the last line everything loaded for this dialogue is dropped, so handleKey
               // must not be called again either, since panels is null.
               this.wifeImage = null;
               this.villageHeadImage = null;
               this.doctorImage = null;
               this.liushenImage = null;
               this.boss1Image = null;
               this.boss2Image = null;
               this.boss3Image = null;

               for(int i = 0; i < this.lineCount; ++i) {
                  this.panels[i].release();
               }

               this.panels = null;
               this.engine.gameState.changeScreen((byte)31);
               // An open quest dialog closes and its summary is built before the follow-up runs.
               if (this.engine.quest.isDialogOpen()) {
                  this.engine.quest.dialogOpen = false;
                  this.engine.quest.summaryOpen = true;
                  this.engine.quest.buildSummary();
               }

               System.gc();
               // afterDialogue picks the follow-up. Values 0 to 3 pass straight to setMenuType, while
               // 4 and unlisted values do nothing.
               switch(GameCanvas2.afterDialogue) {
               case 0:
                  this.engine.setMenuType((byte)0);
                  break;
               case 1:
                  this.engine.setMenuType((byte)1);
                  break;
               case 2:
                  this.engine.setMenuType((byte)2);
                  break;
               case 3:
                  this.engine.setMenuType((byte)3);
                  break;
               case 4:
               default:
                  break;
               // Values 5 to 7 act on the stage event or the quest and then set screen 31 again.
               case 5:
                  this.engine.stageEvent.endDialogue();
                  this.engine.gameState.changeScreen((byte)31);
                  break;
               case 6:
                  this.engine.quest.openDialog();
                  this.engine.gameState.changeScreen((byte)31);
                  break;
               case 7:
                  this.engine.quest.buildSummary();
                  this.engine.gameState.changeScreen((byte)31);
               }
            }
         }
      default:
      }
   }
}
