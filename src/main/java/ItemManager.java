/*
 * Keeps the catalogue and the live state for 26 item ids: 0-5 recovery, 6-10 timed, 11-16
 * enhancement, 17-24 equipment, and 25 the quest item. The constructor loads icons and parses
 * names, descriptions and levels from four text resources. Per-item counts, equipment stacks,
 * points, buff flags and timers are stored in parallel arrays indexed by id, or by id minus 6 or
 * 17. useItem consumes an item and applies its effect through GameState. A pool of 20 dropped-item
 * slots is drawn and picked up by touch in updateAndDrawSlots, and each pickup starts a rising
 * name label from a pool of 10 that drawFloats animates. drawTooltip wraps a description, and
 * scroll pages through the wrapped lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class ItemManager
{

   /**
    * One icon per item id; the icons are centred on the given point when drawn and also size the
    * pickup box of a dropped item.
    */
   private Image[] itemIcons;
   private Image levelIcon;
   /**
    * Owned count per item id, decreased by useItem; the constructor sets ids 0-16 to zero, and
    * equipment ids keep the array default.
    */
   public int[] itemCounts;
   public String[] itemNames;
   private String[] itemDescriptions;
   private String parseBuffer;
   /**
    * Level parsed from the third '|' field of each entry; id 25 has no entry and keeps 0.
    */
   private int[] itemLevels;
   /**
    * Stack per equipment id, indexed by id - 17, so only ids 17-24 are valid; addStack caps it at
    * 10.
    */
   public int[] stacks;
   /**
    * Point value per equipment id, indexed by id - 17 like stacks.
    */
   private int[] rankPoints;
   /**
    * Buff flag per equipment id, indexed by id - 17; while set, addSlot refuses to drop that id.
    */
   public boolean[] buffActive;
   /**
    * Remaining ticks per timed item, indexed by id - 6 for ids 6-10; tickTimers counts them down
    * to zero.
    */
   public int[] timers;
   /**
    * Current wrapped tooltip text; scroll reads it, so it must be filled by wrapDescription or
    * drawTooltip first.
    */
   private String[] wrappedLines;
   private GameState gameState;
   private String recoveryInfo;
   private String timeInfo;
   private String enhancedInfo;
   private String equipmentInfo;
   private SpriteLayer sparkleDots;
   private SpriteLayer sparkleRings;
   /**
    * Width in GameScreen.font of one full-width space; it sets the tooltip side margins.
    */
   private static int spaceWidth;
   public int tooltipX;
   public int tooltipY;
   /**
    * textOffset, lineStartY and linesVisible are recomputed on each wrap and give the left inset,
    * top inset and page height of the tooltip text.
    */
   private int textOffset;
   private int lineStartY;
   private int linesVisible;
   private int scrollOffset;
   /**
    * Pool of 10 rising name labels: floatTimers holds frames left (0 means free), floatTypes holds
    * the item id and floatX/floatY the world position.
    */
   private byte[] floatTimers;
   private byte[] floatTypes;
   private int[] floatX;
   private int[] floatY;
   /**
    * Pool of 20 dropped items on the map, with world positions in slotX/slotY and the item id in
    * slotTypes.
    */
   private boolean[] slotActive;
   private byte[] slotTypes;
   private int[] slotX;
   private int[] slotY;
   /**
    * Cycles 0-8 and picks the bob height of dropped items.
    */
   private int animFrame;

   /**
    * Builds the two sparkle layers, loads the icons and parses the four info resources. Array
    * sizes follow the id layout: 26 ids, 8 equipment ids, 5 timed ids.
    */
   public ItemManager(GameState gameState)
   {
      this.itemIcons = new Image[26];
      this.itemCounts = new int[26];
      this.itemNames = new String[26];
      this.itemDescriptions = new String[26];
      this.itemLevels = new int[26];
      this.stacks = new int[8];
      this.rankPoints = new int[8];
      this.buffActive = new boolean[8];
      this.timers = new int[5];
      this.tooltipX = 20;
      this.tooltipY = 195;
      this.floatTimers = new byte[10];
      this.floatTypes = new byte[10];
      this.floatX = new int[10];
      this.floatY = new int[10];
      this.slotActive = new boolean[20];
      this.slotTypes = new byte[20];
      this.slotX = new int[20];
      this.slotY = new int[20];
      System.out.println(">11");
      this.sparkleDots = new SpriteLayer((byte)9, false);
      // The particle region reaches 50 pixels past each screen edge, so sparkles near a border are
      // not cut off.
      this.sparkleDots.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 2);
      this.sparkleDots.configure(100, 15, 1, 1000000, 10, 0, -2, 16777215);
      this.sparkleDots.setBandCount(1);
      this.sparkleDots.setBand(0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, -1);
      this.sparkleRings = new SpriteLayer((byte)9, false);
      this.sparkleRings.setRegion(-50, -50, GameScreen.screenWidth + 100, GameScreen.screenHeight + 100, 1);
      this.sparkleRings.configure(100, 25, 1, 1000000, 10, 0, -4, 16777215);
      this.sparkleRings.setBandCount(1);
      this.sparkleRings.setBand(0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, -1);
      this.levelIcon = GameCanvas2.loadImage("res_item", "item_lv");
      this.gameState = gameState;
      // Icon names use a 1-based index within each category; for example n = 8 gives item_time_3
      // and n = 25 gives item_quest_1.
      for (int n = 0; n < this.itemIcons.length; ++n) {
         if (n < 6) {
            this.itemIcons[n] = GameCanvas2.loadImage("res_item", new StringBuffer().append("item_recovery_").append(n + 1).toString());
         }
         else if (n < 11) {
            this.itemIcons[n] = GameCanvas2.loadImage("res_item", new StringBuffer().append("item_time_").append(n + 1 - 6).toString());
         }
         else if (n < 17) {
            this.itemIcons[n] = GameCanvas2.loadImage("res_item", new StringBuffer().append("item_enhanced_").append(n + 1 - 11).toString());
         }
         else if (n < 25) {
            this.itemIcons[n] = GameCanvas2.loadImage("res_item", new StringBuffer().append("item_equipment_").append(n + 1 - 17).toString());
         }
         else if (n < 26) {
            this.itemIcons[n] = GameCanvas2.loadImage("res_item", new StringBuffer().append("item_quest_").append(n + 1 - 25).toString());
         }
      }
      // If a read fails, the stack trace is printed and the remaining info strings stay null.
      try {
         this.recoveryInfo = PackReader.readTextResource("/info_item_recovery.ugt");
         this.timeInfo = PackReader.readTextResource("/info_item_time.ugt");
         this.enhancedInfo = PackReader.readTextResource("/info_item_enhanced.ugt");
         this.equipmentInfo = PackReader.readTextResource("/info_item_equipment.ugt");
      }
      catch (Exception exception) {
         exception.printStackTrace();
      }
      // Only ids 0-24 are parsed, so itemNames[25] and itemDescriptions[25] stay null.
      for (int id = 0; id < 25; ++id) {
         String section = "";
         if (id < 6) {
            // Each entry is keyed by its index within its category, so id 13 looks up "[2]" in the
            // enhancement text.
            section = Random.extractSection(this.recoveryInfo, new StringBuffer().append("[").append(id).append("]").toString(), "e", 0);
            this.itemCounts[id] = 0;
         }
         else if (id < 11) {
            section = Random.extractSection(this.timeInfo, new StringBuffer().append("[").append(id - 6).append("]").toString(), "e", 0);
            this.itemCounts[id] = 0;
         }
         else if (id < 17) {
            section = Random.extractSection(this.enhancedInfo, new StringBuffer().append("[").append(id - 11).append("]").toString(), "e", 0);
            this.itemCounts[id] = 0;
         }
         else if (id < 25) {
            section = Random.extractSection(this.equipmentInfo, new StringBuffer().append("[").append(id - 17).append("]").toString(), "e", 0);
         }
         // Entries are '|'-separated: name, description, level
         int field = 0;
         this.itemNames[id] = "";
         this.itemDescriptions[id] = "";
         this.parseBuffer = "";
         // Each '|' moves to the next field, and characters after a third '|' are dropped. Every
         // 'e' character is skipped in all fields.
         for (int pos = 0; pos < section.length(); ++pos) {
            if (!section.substring(pos, pos + 1).equals("|")) {
               if (!section.substring(pos, pos + 1).equals("e")) {
                  switch (field) {
                  case 0: {
                     this.itemNames[id] = new StringBuffer().append(this.itemNames[id]).append(section.substring(pos, pos + 1)).toString();
                     break;
                  }
                  case 1: {
                     this.itemDescriptions[id] = new StringBuffer().append(this.itemDescriptions[id]).append(section.substring(pos, pos + 1)).toString();
                     break;
                  }
                  case 2: {
                     this.parseBuffer = new StringBuffer().append(this.parseBuffer).append(section.substring(pos, pos + 1)).toString();
                     break;
                  }
                  }
               }
            }
            else {
               ++field;
            }
         }
         // A section such as A|B|3 yields name A, description B and level 3. An empty or
         // non-numeric third field makes Integer.parseInt throw NumberFormatException.
         this.itemLevels[id] = Integer.parseInt(this.parseBuffer);
         this.parseBuffer = null;
      }
   }

   /**
    * Accessors here index directly with no range check, so an id out of range throws
    * ArrayIndexOutOfBoundsException.
    */
   public final int getLevel(final byte itemId) {
      return this.itemLevels[itemId];
   }

   public final void setCount(final int itemId, final int count) {
      this.itemCounts[itemId] = count;
   }

   public final int getCount(final byte itemId) {
      return this.itemCounts[itemId];
   }

   /**
    * Adds one to an equipment stack and bursts particles, doing nothing when
    * GameCanvas2.verifyHash16() is true.
    */
   public final void addStack(final byte itemId) {
      if (GameCanvas2.verifyHash16()) {
         return;
      }
      // At 10 the stack stays put and no particles spawn; for example 9 becomes 10, and a later
      // call does nothing.
      if (this.stacks[itemId - 17] < 10) {
         ++this.stacks[itemId - 17];
         // Runs 42 passes. The bottom panel gets a particle on every pass and the tile map only on
         // even passes, so 42 and 21 particles. X spans 168 pixels from screenWidth/2 - 85. With
         // screenWidth 240 that is 35 to 202.
         for (int n = 0; n < 42; ++n) {
            if (n % 2 == 0) {
               // Y lands in screenHeight/2 - 53 to screenHeight/2 - 51, a three-pixel-tall strip.
               _Project.instance.screen.engine.sparkDots.spawn(GameScreen.screenWidth / 2 - 88 + 3 + Random.nextInt(168), GameScreen.screenHeight / 2 - 104 + 51 + Random.nextInt(3), 14483592);
            }
            _Project.instance.screen.engine.sparkRings.spawn(GameScreen.screenWidth / 2 - 88 + 3 + Random.nextInt(168), GameScreen.screenHeight / 2 - 104 + 51 + Random.nextInt(3), 14483592);
         }
      }
   }

   /**
    * Sets the stack directly, with no cap of 10 as in addStack.
    */
   public final void setStack(final byte itemId, final int stack) {
      this.stacks[itemId - 17] = stack;
   }

   public final int getStack(final byte itemId) {
      return this.stacks[itemId - 17];
   }

   /**
    * Same as setDuration except it returns without a write when GameCanvas2.verifyHash16() is
    * true.
    */
   public final void setDurationChecked(final byte itemId, final int points) {
      if (GameCanvas2.verifyHash16()) {
         return;
      }
      this.rankPoints[itemId - 17] = points;
   }

   public final int getDuration(final byte itemId) {
      return this.rankPoints[itemId - 17];
   }

   /**
    * setDuration, addDuration and getDuration do no checks; addDuration can take negative amounts.
    */
   public final void setDuration(final byte itemId, final int points) {
      this.rankPoints[itemId - 17] = points;
   }

   public final void addDuration(final byte itemId, final int amount) {
      this.rankPoints[itemId - 17] += amount;
   }

   /**
    * Sets the active flag first, then applies the side effect. Ids 23 and 24 are the only ones
    * handled. Turning one on adds computeMpBonus to attack or computeHpBonus to HP. Turning it off
    * clamps the current value back down to the unboosted maximum.
    */
   public final void applyBuff(final byte itemId, final boolean active) {
      this.buffActive[itemId - 17] = active;
      switch (itemId) {
      case 23: {
         if (active) {
            this.gameState.addMp(this.gameState.computeMpBonus());
            return;
         }
         if (this.gameState.getMp() > this.gameState.getMaxMp()) {
            this.gameState.setMp(this.gameState.getMaxMp());
            return;
         }
         break;
      }
      case 24: {
         if (active) {
            this.gameState.healHp(this.gameState.computeHpBonus());
            return;
         }
         if (this.gameState.getHp() > this.gameState.getMaxHp()) {
            this.gameState.setHp(this.gameState.getMaxHp());
            return;
         }
         break;
      }
      }
   }

   public final boolean isBuffActive(final byte itemId) {
      return this.buffActive[itemId - 17];
   }

   /**
    * Wraps the name and description of itemId for the bag layout, a 160-pixel-wide box 56 pixels
    * tall.
    */
   public final void wrapDescription(final byte itemId) {
      // The text width is 160 minus two space widths, and half the leftover of a whole number of
      // spaces is added to one space. With spaceWidth 12: 136 % 12 = 4, so textOffset = 2 + 12 =
      // 14.
      this.textOffset = (160 - (ItemManager.spaceWidth << 1)) % ItemManager.spaceWidth / 2 + ItemManager.spaceWidth;
      // Centres whole lines in 56 pixels. With fontHeight 16: linesVisible = 3 and lineStartY = 8
      // / 2 = 4.
      this.lineStartY = 56 % GameScreen.fontHeight / 2;
      this.linesVisible = 56 / GameScreen.fontHeight;
      switch (itemId) {
      // Id -1 gives a single empty line, so the drawing loop has a non-null array to index.
      case -1: {
         this.wrappedLines = new String[1];
         this.wrappedLines[0] = "";
         break;
      }
      default: {
         this.wrappedLines = Random.wrapText(new StringBuffer().append(this.itemNames[itemId]).append("：").append(this.itemDescriptions[itemId]).toString(), GameScreen.font, 160 - (ItemManager.spaceWidth << 1));
         break;
      }
      }
   }

   /**
    * Called once per tick; time stands still while a dialog is open, and a timer never goes below
    * zero.
    */
   public final void tickTimers() {
      for (int n = 0; n < this.timers.length; ++n) {
         if (this.timers[n] > 0 && !this.gameState.isDialogOpen()) {
            --this.timers[n];
         }
      }
   }

   /**
    * Valid only for timed ids 6-10; other ids fall outside the five-entry array.
    */
   public final void setTimer(final byte itemId, final int ticks) {
      this.timers[itemId - 6] = ticks;
   }

   public final int getTimer(final byte itemId) {
      return this.timers[itemId - 6];
   }

   public final boolean hasTimer(final byte itemId) {
      return this.getTimer(itemId) > 0;
   }

   /**
    * Draws the icon centred on (x, y). The flags add, in order, the count, the timer, and the
    * level with its stack. The stack lookup uses id - 17, so pass showLevel only for equipment ids.
    * The digit strip is cut into 15 equal-width glyphs.
    */
   public final void drawItem(final Graphics graphics, final byte itemId, final int x, final int y, final boolean showCount, final boolean showTimer, final boolean showLevel) {
      // Both the count and the timer are drawn at the same spot, 15 pixels right and down, so one
      // call should set only one of these flags.
      DrawUtil.drawImage(graphics, this.itemIcons[itemId], x - this.itemIcons[itemId].getWidth() / 2, y - this.itemIcons[itemId].getHeight() / 2);
      if (showCount) {
         DrawUtil.drawNumber(graphics, _Project.instance.screen.engine.systemDigits, this.itemCounts[itemId], x + 15, y + 15 - _Project.instance.screen.engine.digitFont.getHeight(), _Project.instance.screen.engine.systemDigits.getWidth() / 15, _Project.instance.screen.engine.systemDigits.getHeight(), 0, false, 2);
      }
      if (showTimer) {
         // The timer is shown divided by 10, so the 200 ticks that useItem adds show as 20.
         DrawUtil.drawNumber(graphics, _Project.instance.screen.engine.systemDigits, this.getTimer(itemId) / 10, x + 15, y + 15 - _Project.instance.screen.engine.digitFont.getHeight(), _Project.instance.screen.engine.systemDigits.getWidth() / 15, _Project.instance.screen.engine.systemDigits.getHeight(), 0, false, 2);
      }
      if (showLevel) {
         DrawUtil.drawImage(graphics, this.levelIcon, x + 1 - this.levelIcon.getWidth(), y + 16);
         DrawUtil.drawNumber(graphics, _Project.instance.screen.engine.guide.numImage, this.getStack(itemId), x + 2, y + 16, 7, 7, 0, false, 0);
      }
   }

   /**
    * Renders the wrapped text of item itemId from the current scrollOffset, using a 160-pixel layout
    * when the bag is open and a 200-by-99 one otherwise. The initial 200x90 clip is replaced by
    * the full-screen clip before any text is drawn. The clip is reset to full screen on exit.
    */
   public final void drawTooltip(final Graphics graphics, final byte itemId, int x, final int y, final int clipHeight) {
      // Gives up at once for negative ids, so a call with -1 only resets the clip.
      graphics.setClip(x, y, 200, 90);
      if (itemId >= 0) {
         // Text is rewrapped on every call, so a change of bagOpen or itemId takes effect the next
         // frame.
         this.wrappedLines = null;
         if (_Project.instance.screen.engine.bagOpen) {
            this.wrapDescription(itemId);
         }
         else {
            // Outside the bag the box is 200 by 99. With spaceWidth 12 and fontHeight 16:
            // textOffset = 176 % 12 / 2 + 12 = 16, lineStartY = 3 / 2 = 1, and linesVisible = 6.
            this.textOffset = (200 - (ItemManager.spaceWidth << 1)) % ItemManager.spaceWidth / 2 + ItemManager.spaceWidth;
            this.lineStartY = 99 % GameScreen.fontHeight / 2;
            this.linesVisible = 99 / GameScreen.fontHeight;
            switch (itemId) {
            case -1: {
               this.wrappedLines = new String[1];
               this.wrappedLines[0] = "";
               break;
            }
            default: {
               this.wrappedLines = Random.wrapText(new StringBuffer().append(this.itemNames[itemId]).append("：").append(this.itemDescriptions[itemId]).toString(), GameScreen.font, 200 - (ItemManager.spaceWidth << 1));
               break;
            }
            }
         }
         // Shows one page of lines from scrollOffset, stopping early when the text runs out.
         for (int i = 0; i < this.linesVisible; ++i) {
            if (i + this.scrollOffset < this.wrappedLines.length) {
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               // The four offset draws in the first colour form a one-pixel outline, and the fifth
               // draw lays the main colour on top.
               DrawUtil.drawString(graphics, this.wrappedLines[i + this.scrollOffset], x + this.textOffset - 1, y + this.lineStartY + i * GameScreen.fontHeight, 0, 0);
               DrawUtil.drawString(graphics, this.wrappedLines[i + this.scrollOffset], x + this.textOffset + 1, y + this.lineStartY + i * GameScreen.fontHeight, 0, 0);
               DrawUtil.drawString(graphics, this.wrappedLines[i + this.scrollOffset], x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight - 1, 0, 0);
               DrawUtil.drawString(graphics, this.wrappedLines[i + this.scrollOffset], x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight + 1, 0, 0);
               DrawUtil.drawString(graphics, this.wrappedLines[i + this.scrollOffset], x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight, 16777215, 0);
               if (i + this.scrollOffset == 0) {
                  // Redraw the item name over the first line in three colour bands
                  graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                  DrawUtil.drawString(graphics, new StringBuffer().append(this.itemNames[itemId]).append("：").toString(), x + this.textOffset - 1, y + this.lineStartY + i * GameScreen.fontHeight, 0, 0);
                  DrawUtil.drawString(graphics, new StringBuffer().append(this.itemNames[itemId]).append("：").toString(), x + this.textOffset + 1, y + this.lineStartY + i * GameScreen.fontHeight, 0, 0);
                  DrawUtil.drawString(graphics, new StringBuffer().append(this.itemNames[itemId]).append("：").toString(), x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight - 1, 0, 0);
                  DrawUtil.drawString(graphics, new StringBuffer().append(this.itemNames[itemId]).append("：").toString(), x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight + 1, 0, 0);
                  // The three bands are fontHeight / 3 tall. With fontHeight 16 they cover rows
                  // 0-4, 5-9 and 10-14, so row 15 keeps the colour of the full-line pass above.
                  graphics.setClip(0, y + this.lineStartY + i * GameScreen.fontHeight, GameScreen.screenWidth, GameScreen.fontHeight / 3);
                  DrawUtil.drawString(graphics, new StringBuffer().append(this.itemNames[itemId]).append("：").toString(), x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight, 16755200, 0);
                  graphics.setClip(0, y + this.lineStartY + i * GameScreen.fontHeight + GameScreen.fontHeight / 3, GameScreen.screenWidth, GameScreen.fontHeight / 3);
                  DrawUtil.drawString(graphics, new StringBuffer().append(this.itemNames[itemId]).append("：").toString(), x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight, 11206570, 0);
                  graphics.setClip(0, y + this.lineStartY + i * GameScreen.fontHeight + (GameScreen.fontHeight / 3 << 1), GameScreen.screenWidth, GameScreen.fontHeight / 3);
                  DrawUtil.drawString(graphics, new StringBuffer().append(this.itemNames[itemId]).append("：").toString(), x + this.textOffset, y + this.lineStartY + i * GameScreen.fontHeight, 43775, 0);
               }
            }
         }
         // A guide marker appears only when the text has more lines than one page, and its
         // animation advances only while it is shown.
         if (this.linesVisible < this.wrappedLines.length) {
            if (_Project.instance.screen.engine.bagOpen) {
               _Project.instance.screen.engine.drawGuideAt(graphics, GameScreen.screenWidth / 2 + 88 - 32, y + clipHeight - 16);
            }
            else {
               _Project.instance.screen.engine.drawGuideAt(graphics, GameScreen.screenWidth / 2 - 8, 294);
            }
            _Project.instance.screen.engine.guide.nextFrame();
         }
      }
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   public final void resetScroll() {
      this.scrollOffset = 0;
   }

   /**
    * Key 48 pages forward and wraps to the top after the last page; other keys are ignored.
    */
   public final void scroll(final int keyCode) {
      switch (keyCode) {
      case 48: {
         // With 8 lines and 3 visible, the offset goes 0, 3, 6 and back to 0, because 6 + 3 is not
         // below 8.
         if (this.scrollOffset + this.linesVisible < this.wrappedLines.length) {
            this.scrollOffset += this.linesVisible;
            break;
         }
         this.scrollOffset = 0;
         break;
      }
      }
   }

   /**
    * Uses one unit of item itemId. During player actions 6, 9 and 31 nothing is consumed.
    */
   public final void useItem(final byte itemId) {
      // Does nothing at all when GameCanvas2.verifyHash16() is true.
      if (GameCanvas2.verifyHash16()) {
         return;
      }
      switch (this.gameState.player.action) {
      case 6:
      case 9:
      case 31: {
         break;
      }
      default: {
         boolean used;
         // Consumes only when at least one is owned; a count of zero leaves everything unchanged
         // except the use counter below.
         if (this.itemCounts[itemId] - 1 >= 0) {
            --this.itemCounts[itemId];
            // spawnMissile runs at the player position on every successful use, whatever the item.
            this.gameState.spawnMissile(this.gameState.player.posX, this.gameState.player.posY);
            used = true;
         }
         else {
            used = false;
         }
         if (used) {
            switch (itemId) {
            case 0:
               // Title 1 unlocked and CursorGrid.isWorn(1) together give every recovery item 1.5
               // times its normal amount.
               if (_Project.instance.screen.engine.titleSet.isUnlocked(1) && CursorGrid.isWorn(1)) {
                  this.gameState.healHp(300);
                  break;
               }
               this.gameState.healHp(200);
               break;
            case 1:
               if (_Project.instance.screen.engine.titleSet.isUnlocked(1) && CursorGrid.isWorn(1)) {
                  this.gameState.healHp(600);
                  break;
               }
               this.gameState.healHp(400);
               break;
            case 2:
               if (_Project.instance.screen.engine.titleSet.isUnlocked(1) && CursorGrid.isWorn(1)) {
                  // For example, if max HP plus computeHpBonus is 1000, the base heal is 330 and the
                  // boosted heal is 330 + 165 = 495.
                  this.gameState.healHp((this.gameState.getMaxHp() + this.gameState.computeHpBonus()) * 33 / 100 + (this.gameState.getMaxHp() + this.gameState.computeHpBonus()) * 33 / 100 / 2);
                  break;
               }
               this.gameState.healHp((this.gameState.getMaxHp() + this.gameState.computeHpBonus()) * 33 / 100);
               break;
            case 3:
               if (_Project.instance.screen.engine.titleSet.isUnlocked(1) && CursorGrid.isWorn(1)) {
                  this.gameState.addMp(225);
                  break;
               }
               this.gameState.addMp(150);
               break;
            case 4:
               if (_Project.instance.screen.engine.titleSet.isUnlocked(1) && CursorGrid.isWorn(1)) {
                  this.gameState.addMp(450);
                  break;
               }
               this.gameState.addMp(300);
               break;
            case 5:
               if (_Project.instance.screen.engine.titleSet.isUnlocked(1) && CursorGrid.isWorn(1)) {
                  // With max MP plus computeMpBonus at 500, the base gain is 250 and the boosted
                  // gain is 250 + 125 = 375.
                  this.gameState.addMp((this.gameState.getMaxMp() + this.gameState.computeMpBonus()) / 2 + (this.gameState.getMaxMp() + this.gameState.computeMpBonus()) / 2 / 2);
                  break;
               }
               this.gameState.addMp((this.gameState.getMaxMp() + this.gameState.computeMpBonus()) / 2);
               break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
               // Each use stacks 200 more ticks onto the existing timer rather than resetting it.
               this.timers[itemId - 6] += 200;
               break;
            }
            case 11:
               this.gameState.addMaxHp(30);
               break;
            case 12:
               this.gameState.addMaxMp(15);
               break;
            case 13:
               this.gameState.addPower(5);
               break;
            case 14:
               this.gameState.addCritRate(1);
               break;
            case 15:
               this.gameState.levelUp();
               break;
            }
            // Runs after the effect, so using the last one first applies its effect and then calls
            // discardItem.
            if (this.itemCounts[itemId] == 0) {
               this.gameState.discardItem(itemId);
            }
         }
         break;
      }
      }
      // Counted on every call that gets past the guard, even when the action blocks use or nothing
      // is owned.
      ++this.gameState.itemUseCount;
      _Project.instance.screen.engine.titleSet.checkTitle((byte)1);
   }

   /**
    * Takes the first free label and gives it 11 frames; when all 10 are busy the label is dropped.
    */
   private void spawnFloat(final byte itemId, final int x, final int y) {
      if (GameCanvas2.verifyHash16()) {
         return;
      }
      for (int i = 0; i < this.floatTimers.length; ++i) {
         if (this.floatTimers[i] == 0) {
            this.floatTypes[i] = itemId;
            this.floatTimers[i] = 11;
            this.floatX[i] = x;
            this.floatY[i] = y;
            return;
         }
      }
   }

   /**
    * Each call ages every label by one frame, so labels advance only while this is drawn; it does
    * nothing when GameCanvas2.verifyHash16() is true.
    */
   public final void drawFloats(final Graphics graphics) {
      if (GameCanvas2.verifyHash16()) {
         return;
      }
      for (int i = 0; i < this.floatTimers.length; ++i) {
         if (this.floatTimers[i] > 0) {
            // Frames 11 and 10 are hidden, and frames 9 to 1 draw the name rising 5 pixels a
            // frame, from 5 to 45 pixels above the start.
            if (this.floatTimers[i] < 10) {
               DrawUtil.drawString(graphics, this.itemNames[this.floatTypes[i]], GameState.worldToScreenX(this.floatX[i]) - 1, GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2, 0, 17);
               DrawUtil.drawString(graphics, this.itemNames[this.floatTypes[i]], GameState.worldToScreenX(this.floatX[i]) + 1, GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2, 0, 17);
               DrawUtil.drawString(graphics, this.itemNames[this.floatTypes[i]], GameState.worldToScreenX(this.floatX[i]), GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2 - 1, 0, 17);
               DrawUtil.drawString(graphics, this.itemNames[this.floatTypes[i]], GameState.worldToScreenX(this.floatX[i]), GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2 + 1, 0, 17);
               graphics.setClip(0, GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2, GameScreen.screenWidth, GameScreen.fontHeight / 3);
               DrawUtil.drawString(graphics, this.itemNames[this.floatTypes[i]], GameState.worldToScreenX(this.floatX[i]), GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2, 16755200, 17);
               graphics.setClip(0, GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2 + GameScreen.fontHeight / 3, GameScreen.screenWidth, GameScreen.fontHeight / 3);
               DrawUtil.drawString(graphics, this.itemNames[this.floatTypes[i]], GameState.worldToScreenX(this.floatX[i]), GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2, 11206570, 17);
               graphics.setClip(0, GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2 + (GameScreen.fontHeight / 3 << 1), GameScreen.screenWidth, GameScreen.fontHeight / 3);
               DrawUtil.drawString(graphics, this.itemNames[this.floatTypes[i]], GameState.worldToScreenX(this.floatX[i]), GameState.worldToScreenY(this.floatY[i]) - (10 - this.floatTimers[i]) * 5 - GameScreen.fontHeight / 2, 43775, 17);
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            --this.floatTimers[i];
         }
      }
   }

   /**
    * Puts a drop into the first free slot; when all 20 are in use the drop is lost. Duplicate ids
    * are allowed.
    */
   public final void addSlot(final byte itemId, final int x, final int y) {
      for (int i = 0; i < this.slotActive.length; ++i) {
         if (!this.slotActive[i]) {
            // An equipment id whose buff is active is not dropped, and no slot is used.
            switch (itemId) {
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24: {
               if (this.isBuffActive(itemId)) {
                  return;
               }
               break;
            }
            }
            this.slotActive[i] = true;
            this.slotX[i] = x;
            this.slotY[i] = y;
            this.slotTypes[i] = itemId;
            break;
         }
      }
   }

   /**
    * Each frame this draws the sparkles, spawns new ones on each drop, draws the drops and picks
    * up any the player touches. It does nothing when GameCanvas2.verifyHash18() is true.
    */
   public final void updateAndDrawSlots(final Graphics graphics) {
      if (GameCanvas2.verifyHash18()) {
         return;
      }
      // Vertical bobbing offset for dropped items
      int bob = 0;
      // The bob goes 0, 2, 4, 6, 8, 6, 4, 2, 0 and then wraps to 0, so the low point holds for two
      // frames.
      switch (this.animFrame) {
      case 0: {
         bob = 0;
         break;
      }
      case 1: {
         bob = 2;
         break;
      }
      case 2: {
         bob = 4;
         break;
      }
      case 3: {
         bob = 6;
         break;
      }
      case 4: {
         bob = 8;
         break;
      }
      case 5: {
         bob = 6;
         break;
      }
      case 6: {
         bob = 4;
         break;
      }
      case 7: {
         bob = 2;
         break;
      }
      case 8: {
         bob = 0;
         break;
      }
      }
      // Both layers are painted before this frame's spawns are added.
      this.sparkleDots.paint(graphics);
      this.sparkleRings.paint(graphics);
      for (int i = 0; i < this.slotActive.length; ++i) {
         if (this.slotActive[i]) {
            // Each drop spawns one dot and one ring at a random point inside its icon box, raised
            // by the bob.
            this.sparkleDots.spawn(this.slotX[i] - this.itemIcons[this.slotTypes[i]].getWidth() / 2 + Random.nextInt(this.itemIcons[this.slotTypes[i]].getWidth()), this.slotY[i] - this.itemIcons[this.slotTypes[i]].getHeight() / 2 + Random.nextInt(this.itemIcons[this.slotTypes[i]].getHeight()) - bob, 4);
            this.sparkleRings.spawn(this.slotX[i] - this.itemIcons[this.slotTypes[i]].getWidth() / 2 + Random.nextInt(this.itemIcons[this.slotTypes[i]].getWidth()), this.slotY[i] - this.itemIcons[this.slotTypes[i]].getHeight() / 2 + Random.nextInt(this.itemIcons[this.slotTypes[i]].getHeight()) - bob, 4);
            this.drawItem(graphics, this.slotTypes[i], GameState.worldToScreenX(this.slotX[i]), GameState.worldToScreenY(this.slotY[i]) - bob, false, false, false);
            // Pick up the item when it overlaps the player
            int touching = 0;
            // Box overlap in world coordinates: the icon box centred on the slot against a player
            // box from posX - leftExtent to posX + rightExtent and from posY - upExtent down to
            // posY.
            if (this.slotX[i] - this.itemIcons[this.slotTypes[i]].getWidth() / 2 <= this.gameState.player.posX + this.gameState.player.rightExtent && this.slotX[i] + this.itemIcons[this.slotTypes[i]].getWidth() / 2 >= this.gameState.player.posX - this.gameState.player.leftExtent && this.slotY[i] + this.itemIcons[this.slotTypes[i]].getHeight() / 2 >= this.gameState.player.posY - this.gameState.player.upExtent && this.slotY[i] - this.itemIcons[this.slotTypes[i]].getHeight() / 2 <= this.gameState.player.posY) {
               touching = 1;
            }
            if (touching != 0) {
               // Ids 0-16 go through addItem mode 0 and the treasures, ids 17-24, through mode 1.
               // Id 25 only counts toward the quest and shows no pop-up.
               if (this.slotTypes[i] < 17) {
                  this.gameState.addItem(0, this.slotTypes[i], 1);
                  this.gameState.spawnSmoke(this.slotX[i], this.slotY[i] - bob);
                  this.spawnFloat(this.slotTypes[i], this.slotX[i], this.slotY[i] - bob);
               }
               else if (this.slotTypes[i] < 25) {
                  this.gameState.addItem(1, this.slotTypes[i], 1);
                  this.gameState.spawnSmoke(this.slotX[i], this.slotY[i] - bob);
                  this.spawnFloat(this.slotTypes[i], this.slotX[i], this.slotY[i] - bob);
               }
               else {
                  _Project.instance.screen.engine.quest.countQuestItem();
                  this.gameState.spawnSmoke(this.slotX[i], this.slotY[i] - bob);
               }
               // Freeing the slot makes each drop pickable once only.
               this.slotActive[i] = false;
            }
         }
      }
      ++this.animFrame;
      if (this.animFrame > 8) {
         this.animFrame = 0;
      }
   }

   /**
    * Frees the sparkle layers and the level icon; the item icons and the parsed text are kept.
    */
   public final void release() {
      this.sparkleDots.release();
      this.sparkleRings.release();
      this.levelIcon = null;
   }

   static {
      // Runs when the class is first initialized, so GameScreen.font must be set before then.
      ItemManager.spaceWidth = GameScreen.font.stringWidth("　");
   }
}
