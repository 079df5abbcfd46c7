import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
   public boolean active;
   public static byte state;
   public GameState player;
   public GuideOverlay effects;
   public FontSet overlay;
   public CursorGrid hud;
   public ItemManager bag;
   public SpriteLayer infoPanel;
   public SpriteLayer bottomPanel;
   private int tickCounter;
   public boolean needsRedraw;
   public int animFrame2;
   public byte popupState;
   private Image cursorImage;
   private Image levelBadge;
   private Image portraitFrame;
   private Image moneyIcon;
   public Image digitFont;
   public Image iconImage;
   private byte cursorCol;
   private byte cursorRow;
   /**
    * As read below, skillData[col][row] holds the base value at index 0, the cost step at 2, the
    * level cap at 3 and the value step at 4.
    */
   private int[][][] skillData;
   /**
    * counts[col][row][0] is read as the current level of the skill at that grid position.
    */
   public byte[][][] counts;
   private int[][] slotGrid;
   /**
    * cursorPos[0] is the column and cursorPos[1] the absolute row, with pageIndex already
    * included.
    */
   private int[] cursorPos;
   public int pageIndex;
   private Image cellImage;
   private Image arrowSprite;
   public int arrowIndex;
   private Image categoryImage;
   private Image categoryNormalImage;
   private Image itemText;
   private Image checkImage;
   public byte[] slotItemIds;
   public byte[] fullItemIds;
   private int cursorFrame;
   private boolean equipOpenB;
   private boolean equipOpenA;
   private byte arrowOffset2;
   public byte equippedIdA;
   public byte equippedIdB;
   public byte selectedId;
   public boolean bagOpen;
   private Image dividerImage;
   private boolean messageShown;
   private byte messageCode;

   // levelOffset 0 describes the current level of the selected skill, 1 the next level
   private String[] buildSkillDescription(int levelOffset) {
      String[] lines = null;
      switch (this.cursorCol) {
         case 0:
            switch (this.cursorRow) {
               case 0:
                  (lines = new String[1])[0] = "可使用技能“龙翔”";
                  break;
               case 1:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.player.getSoarAttackPercent(0)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.player.getSoarQiCost()).toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.player.getSoarAttackPercent(1)).append("%").toString();
                        // The next-level qi cost is the current cost plus 15. 龙腾 uses the same
                        // step of 15, while 追风 rises by 5.
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.player.getSoarQiCost() + 15).toString();
                        break;
                  }
                  break;
               case 2:
                  (lines = new String[2])[0] = "可使用技能“出云”，攻击力为龙翔的33%";
                  lines[1] = "消耗气力：消耗3倍龙翔的气力";
                  break;
               case 3:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("增加攻击力：")).append(this.player.getAttackBonus(0)).toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("增加攻击力：")).append(this.player.getAttackBonus(1)).toString();
                        break;
                  }
                  break;
               case 4:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("增加暴击率：")).append(this.player.getCritRateBonus(0)).toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("增加暴击率：")).append(this.player.getCritRateBonus(1)).toString();
                        break;
                  }
                  break;
               case 5:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("每")).append(this.player.getCombosPerAttackPoint(0)).append("连击增加攻击力1点").toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("每")).append(this.player.getCombosPerAttackPoint(1)).append("连击增加攻击力1点").toString();
                        break;
                  }
                  break;
            }
            break;
         case 1:
            switch (this.cursorRow) {
               case 0:
                  (lines = new String[1])[0] = "可使用技能“追风”";
                  break;
               case 1:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.player.getChaseWindAttackPercent(0)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.player.getChaseWindQiCost()).toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.player.getChaseWindAttackPercent(1)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.player.getChaseWindQiCost() + 5).toString();
                        break;
                  }
                  break;
               case 2:
                  (lines = new String[2])[0] = "可使用技能“流星”";
                  lines[1] = "攻击力同追风，消耗2倍追风的气力";
                  break;
               case 3:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("增加所获经验")).append(this.getCount((byte)12) << 1).append("%").toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("增加所获经验")).append(this.getCount((byte)12) + 1 << 1).append("%").toString();
                        break;
                  }
                  break;
               case 4:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[1])[0] = (new StringBuffer("获得金钱提高")).append(this.player.getMoneyBonusPercent(0)).append("%").toString();
                        break;
                     case 1:
                        (lines = new String[1])[0] = (new StringBuffer("获得金钱提高")).append(this.player.getMoneyBonusPercent(1)).append("%").toString();
                        break;
                  }
                  break;
            }
            break;
         case 2:
            switch (this.cursorRow) {
               case 0:
                  (lines = new String[1])[0] = "可使用技能“龙腾”";
                  break;
               case 1:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.player.getRiseAttackPercent(0)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.player.getRiseQiCost()).toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("攻击力：")).append(this.player.getRiseAttackPercent(1)).append("%").toString();
                        lines[1] = (new StringBuffer("消耗气力：")).append(this.player.getRiseQiCost() + 15).toString();
                        break;
                  }
                  break;
               case 2:
                  (lines = new String[2])[0] = "可使用技能“搅海”，攻击力为100%";
                  lines[1] = "消耗气力：消耗3倍龙腾的气力";
                  break;
               case 3:
                  (lines = new String[1])[0] = "持续受到3次攻击自动反击";
                  break;
               case 4:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[4])[0] = (new StringBuffer("增加生命值：")).append(this.player.getStatHpBonus(0)).toString();
                        lines[1] = (new StringBuffer("增加真气值：")).append(this.player.getStatQiBonus(0)).toString();
                        lines[2] = (new StringBuffer("增加攻击力：")).append(this.player.getStatAttackBonus(0)).toString();
                        lines[3] = (new StringBuffer("增加防御力：")).append(this.player.getStatDefenseBonus(0)).toString();
                        break;
                     case 1:
                        (lines = new String[4])[0] = (new StringBuffer("增加生命值：")).append(this.player.getStatHpBonus(1)).toString();
                        lines[1] = (new StringBuffer("增加真气值：")).append(this.player.getStatQiBonus(1)).toString();
                        lines[2] = (new StringBuffer("增加攻击力：")).append(this.player.getStatAttackBonus(1)).toString();
                        lines[3] = (new StringBuffer("增加防御力：")).append(this.player.getStatDefenseBonus(1)).toString();
                        break;
                  }
                  break;
               case 5:
                  switch (levelOffset) {
                     case 0:
                        (lines = new String[2])[0] = (new StringBuffer("增加生命恢复：")).append(this.player.getHpRegenBonus(0)).append("/秒").toString();
                        lines[1] = (new StringBuffer("增加真气恢复：")).append(this.player.getQiRegenBonus(0)).append("/秒").toString();
                        break;
                     case 1:
                        (lines = new String[2])[0] = (new StringBuffer("增加生命恢复：")).append(this.player.getHpRegenBonus(1)).append("/秒").toString();
                        lines[1] = (new StringBuffer("增加真气恢复：")).append(this.player.getQiRegenBonus(1)).append("/秒").toString();
                        break;
                  }
                  break;
            }
            break;
      }

      return lines;
   }

   /**
    * Base skillData[..][0] plus the current level counts[..][0] times the step skillData[..][4].
    * With 10 and 5 at level 2 this gives 20. At the level cap it returns 0.
    */
   private int getNextSkillValue() {
      return this.counts[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3] ? this.skillData[this.cursorCol][this.cursorRow][0] + this.counts[this.cursorCol][this.cursorRow][0] * this.skillData[this.cursorCol][this.cursorRow][4] : 0;
   }

   /**
    * Cost grows with the level already reached. Level 0 costs the base skillData[..][2]; later
    * levels cost the base times (level + 1). With a base of 100, levels 0, 1 and 2 cost 100, 200
    * and 300. At the level cap in skillData[..][3] the cost is 0.
    */
   private int getSkillCost() {
      return this.counts[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3] ? (this.counts[this.cursorCol][this.cursorRow][0] == 0 ? this.skillData[this.cursorCol][this.cursorRow][2] : this.skillData[this.cursorCol][this.cursorRow][2] * (this.counts[this.cursorCol][this.cursorRow][0] + 1)) : 0;
   }

   private static int[] makeIntPair(int first, int second) {
      int[] values;
      (values = new int[2])[0] = first;
      values[1] = second;
      return values;
   }

   private static int[] makeIntTriple(int first, int second, int third) {
      int[] values;
      (values = new int[3])[0] = first;
      values[1] = second;
      values[2] = third;
      return values;
   }

   private static int[] makeIntQuint(int first, int second, int third, int fourth, int fifth) {
      int[] values;
      (values = new int[5])[0] = first;
      values[1] = second;
      values[2] = third;
      values[3] = fourth;
      values[4] = fifth;
      return values;
   }

   private void paintUpgradeScreen(Graphics graphics) {
      if (!this.bagOpen) {
         for (int tab = 0; tab < 2; ++tab) {
            if (this.arrowIndex != tab) {
               DrawUtil.drawImage(graphics, this.categoryNormalImage, 12, 55 + tab * 54);
            }
         }

         this.drawRoundedPanel(graphics, 31, 45, 197, 136, true, 16314584);
         this.drawFilledPanel(graphics, 14, 190, 212, 106, 127, 3286043);

         for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 4; ++col) {
               DrawUtil.drawImage(graphics, this.cellImage, 40 + col * 42, 56 + row * 41);
            }
         }

         // Only three rows are visible, starting at pageIndex, so pageIndex + 2 must be a valid
         // row of slotGrid. The item index is row * 4 + col, which assumes four columns per row.
         // Cells past the end of the item array stay empty.
         for (int row = this.pageIndex; row < this.pageIndex + 3; ++row) {
            for (int col = 0; col < this.slotGrid[row].length; ++col) {
               switch (this.arrowIndex) {
                  case 0:
                     if ((row << 2) + col < this.slotItemIds.length) {
                        this.bag.drawItem(graphics, this.slotItemIds[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.pageIndex) + 17, true, false, false);
                        // Items A and B get a red bevel and the selected item a green one, drawn
                        // last so it sits on top. Ids are compared, so every cell holding the same
                        // id is marked.
                        if (this.equippedIdA == this.slotItemIds[(row << 2) + col]) {
                           this.drawBevel(graphics, 40 + col * 42, 56 + 41 * (row - this.pageIndex), 34, 34, 16711680);
                        }

                        if (this.equippedIdB == this.slotItemIds[(row << 2) + col]) {
                           this.drawBevel(graphics, 40 + col * 42, 56 + 41 * (row - this.pageIndex), 34, 34, 16711680);
                        }

                        if (this.selectedId == this.slotItemIds[(row << 2) + col]) {
                           this.drawBevel(graphics, 40 + col * 42, 56 + 41 * (row - this.pageIndex), 34, 34, 65280);
                        }
                     }
                     break;
                  case 1:
                     if ((row << 2) + col < this.fullItemIds.length) {
                        this.bag.drawItem(graphics, this.fullItemIds[(row << 2) + col], 40 + col * 42 + 17, 56 + 41 * (row - this.pageIndex) + 17, false, false, true);
                     }
               }

               // cursorPos[1] is an absolute row, so it is compared before pageIndex is
               // subtracted. The cursor is drawn only while popupState is 2.
               if (row == this.cursorPos[1] && col == this.cursorPos[0] && this.popupState == 2) {
                  int frame = 0;
                  // cursorFrame counts 0 to 3 and advances once per paint of the cursor cell. Each
                  // of the two 32-pixel cursor frames therefore stays up for two paints.
                  switch (this.cursorFrame) {
                     case 0:
                     case 1:
                        frame = 0;
                        break;
                     case 2:
                     case 3:
                        frame = 1;
                  }

                  // The offset of +17 - 16 centres the 32x32 cursor on the middle of the 34-pixel
                  // cell.
                  DrawUtil.drawImageRegion(graphics, this.cursorImage, 40 + col * 42 + 17 - 16, 56 + 41 * (row - this.pageIndex) + 17 - 16, 0 + (frame << 5), 0, 32, 32);
                  ++this.cursorFrame;
                  if (this.cursorFrame > 3) {
                     this.cursorFrame = 0;
                  }
               }
            }
         }

         if (this.popupState == 2) {
            switch (this.arrowIndex) {
               case 0:
                  if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.slotItemIds.length) {
                     this.bag.drawTooltip(graphics, this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], this.bag.slotWidth, this.bag.slotHeight, 90);
                  }
                  break;
               case 1:
                  if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.fullItemIds.length) {
                     this.bag.drawTooltip(graphics, this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], this.bag.slotWidth, this.bag.slotHeight, 90);
                  }
            }
         }

         // The selected tab is drawn after the grid and panels so it overlaps them. Unselected
         // tabs were drawn before the panels.
         for (int tab = 0; tab < 2; ++tab) {
            if (this.arrowIndex == tab) {
               DrawUtil.drawImage(graphics, this.categoryImage, 12, 55 + tab * 54);
               // popupState 1 puts the check image on the tab itself, 2 shows the grid cursor and
               // tooltip, and 3 opens the item popup.
               if (this.popupState == 1) {
                  DrawUtil.drawImage(graphics, this.checkImage, 23 - this.checkImage.getWidth() / 2, 65 + 54 * this.arrowIndex + 12 - this.checkImage.getHeight() / 2);
               }
            }

            DrawUtil.drawImageRegion(graphics, this.itemText, 17, 65 + tab * 54, 0 + tab * 13, 0, 13, 25);
         }

         this.drawFrame(graphics, 206, 51, 15, 122, this.slotGrid.length, 3, this.pageIndex);
         if (this.popupState == 3) {
            switch (this.arrowIndex) {
               case 0:
                  if (this.equipOpenA) {
                     // Each option code picks a 13-pixel row of arrowSprite. The unset entry at
                     // index 1 stays 0 and so selects the first row.
                     byte[] options = new byte[4];
                     options[0] = 2;
                     options[2] = 1;
                     options[3] = 4;
                     this.paintItemPopup(graphics, options, 40 + 42 * this.cursorPos[0] + 17, 56 + 41 * (this.cursorPos[1] - this.pageIndex) + this.cellImage.getHeight() - 17, this.arrowOffset2);
                  }
                  break;
               case 1:
                  if (this.equipOpenB) {
                     this.paintItemPopup(graphics, new byte[]{3}, 40 + 42 * this.cursorPos[0] + 17, 56 + 41 * (this.cursorPos[1] - this.pageIndex) + this.cellImage.getHeight() - 17, this.arrowOffset2);
                  }
            }
         }

         // moneyIcon holds four frames side by side, each a quarter of its width, and animFrame2
         // picks the frame.
         DrawUtil.drawImageRegion(graphics, this.moneyIcon, 220 - this.moneyIcon.getWidth() / 4, 35 - this.moneyIcon.getHeight() / 2, 0 + this.animFrame2 * this.moneyIcon.getWidth() / 4, 0, this.moneyIcon.getWidth() / 4, this.moneyIcon.getHeight());
         // the money icon plays its four frames once after the money changed
         if (this.player.moneyChanged) {
            if (this.animFrame2 + 1 < 4) {
               ++this.animFrame2;
            } else {
               this.animFrame2 = 0;
               this.player.moneyChanged = false;
            }
         }

         // digitFont is a strip of ten glyphs, so one glyph is a tenth of its width.
         DrawUtil.drawNumber(graphics, this.digitFont, this.player.getMoney(), 220 - this.moneyIcon.getWidth() / 4 - 5, 35 - this.digitFont.getHeight() / 2, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 2);
      } else {
         // The detail panel is 176 by 208 pixels and centred on the screen.
         int left = ScreenInfo.width / 2 - 88;
         int top = ScreenInfo.height / 2 - 104;
         this.drawRoundedPanel(graphics, left, top, 176, 208, true, 16314584);
         this.drawRoundedPanel(graphics, left, top, 176, 50, true, 16314584);
         DrawUtil.drawImage(graphics, this.cellImage, left + 25 - this.cellImage.getWidth() / 2, top + 25 - this.cellImage.getHeight() / 2);
         // This view reads fullItemIds without a bounds check. The cursor must therefore sit on an
         // existing entry whenever bagOpen is true.
         this.bag.drawItem(graphics, this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], left + 25, top + 25, false, false, false);
         DrawUtil.drawImage(graphics, this.portraitFrame, left + 50, top + 19);
         DrawUtil.drawImage(graphics, this.levelBadge, left + 115, top + 14);
         // iconImage is read as a strip of 15 equal glyphs.
         DrawUtil.drawNumber(graphics, this.iconImage, this.player.getItemLevel(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]), left + 115 + 33, top + 14 + 5, this.iconImage.getWidth() / 15, this.iconImage.getHeight(), 0, false, 1);
         this.drawRoundedPanel(graphics, left, top + 48, 176, 10, true, 16314584);
         DrawUtil.fillRect(graphics, left + 3, top + 51, 168, 3, 4473924);
         // Multiplying before dividing keeps the integer bar accurate: 50 of 200 experience fills
         // 42 of 168 pixels. getItemMaxExp must not return 0 here, or the integer division throws.
         DrawUtil.fillRect(graphics, left + 3, top + 51, 168 * this.player.getItemExp(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) / this.player.getItemMaxExp(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]), 3, 16711850);
         this.drawRoundedPanel(graphics, left, top + 56, 176, 70, true, 16314584);
         this.bag.drawTooltip(graphics, this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], left + 4, top + 60, 54);
         DrawUtil.drawOutlinedString(graphics, "五行符：1个", left + 88, top + 150 - ScreenInfo.fontHeight, 16777215, 0, 17);
         DrawUtil.drawOutlinedString(graphics, "金钱：1000", left + 88, top + 150, 16777215, 0, 17);
         this.drawRoundedPanel(graphics, left, top + 208 - 35, 176, 35, true, 16314584);
         this.drawRoundedPanel(graphics, left, top + 208 - 23, 40, 23, true, 16314584);
         this.drawRoundedPanel(graphics, left + 176 - 40, top + 208 - 23, 40, 23, true, 16314584);
         DrawUtil.drawOutlinedString(graphics, "经验", left + 88, top + 52 - ScreenInfo.fontHeight / 2, 16776960, 0, 17);
         DrawUtil.drawImageRegion(graphics, this.dividerImage, left + 20 - 13, top + 208 - 11 - 7, 6, 0, 25, 13);
         DrawUtil.drawImageRegion(graphics, this.dividerImage, left + 176 - 20 - 13, top + 208 - 11 - 7, 6, 13, 25, 13);
         // Below level 10 the value shown is 100 - 9 * (stack + 1). A stack of 0 shows 91 and a
         // stack of 2 shows 73. From level 10 on, the item counts as maxed.
         if (this.player.getItemLevel(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) < 10) {
            DrawUtil.drawImageRegion(graphics, this.dividerImage, left + 88 - 18 - 15, top + 208 - 17 - 7, 0, 26, 37, 13);
            this.drawStatBar(graphics, 100 - 9 * (this.bag.getStack(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) + 1), left + 88 + 18, top + 208 - 17 - 7);
         } else {
            DrawUtil.drawOutlinedString(graphics, "已满级", left + 88, top + 208 - 17 - ScreenInfo.fontHeight / 2, 16748544, 0, 17);
         }
      }

      this.infoPanel.draw(graphics);
      this.bottomPanel.draw(graphics);
      if (this.messageShown) {
         String message = "";
         // A messageCode outside 0 to 5 leaves the text empty, so only a small blank panel is
         // drawn.
         switch (this.messageCode) {
            case 0:
               message = "升级成功，提升人物经验5%";
               break;
            case 1:
               message = "升级失败，提升道具经验300点";
               break;
            case 2:
               message = "五行符不足！";
               break;
            case 3:
               message = "金钱不足";
               break;
            case 4:
               message = "已满级";
               break;
            case 5:
               message = "该物品无法设置自动";
         }

         this.drawRoundedPanel(graphics, ScreenInfo.width / 2 - ScreenInfo.font.stringWidth(message) / 2 - 10, ScreenInfo.height / 2 - ScreenInfo.fontHeight / 2 - 10, ScreenInfo.font.stringWidth(message) + 20, ScreenInfo.fontHeight + 20, true, 16314584);
         DrawUtil.drawString(graphics, message, ScreenInfo.width / 2, ScreenInfo.height / 2 - ScreenInfo.fontHeight / 2, 0, 17);
      }

   }

   private void paintItemPopup(Graphics graphics, byte[] options, int x, int y, int selection) {
      // The panel grows 15 pixels per option plus 20 pixels of margin. The check mark moves down
      // 15 pixels per selection step, and selection is not checked against options.length.
      this.drawRoundedPanel(graphics, x, y, 47, options.length * 15 + 20, true, 16314584);
      DrawUtil.drawImage(graphics, this.checkImage, x + 23 - this.checkImage.getWidth() / 2, y + 10 + 6 - this.checkImage.getHeight() / 2 + selection * 15);

      for (int index = 0; index < options.length; ++index) {
         DrawUtil.drawImageRegion(graphics, this.arrowSprite, x + 23 - this.arrowSprite.getWidth() / 2, y + 10 + index * 15, 0, 0 + options[index] * 13, 25, 13);
      }

   }

}
