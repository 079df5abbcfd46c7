import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the shop screen and the overworld map, including their key handling for the shop.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
   /**
    * Renders the quantity and price dialog for the highlighted item.
    *
    * @param graphics The graphics context.
    */
   private void drawCostDialog(Graphics graphics, byte itemId) {
      // halfWidth / 2 serves as the horizontal centre and fullHeight / 2 as the vertical one. 56
      // and 53 are half of the 112 x 107 panel, the latter truncated.
      int left = GameScreen.halfWidth / 2 - 56;
      int top = GameScreen.fullHeight / 2 - 53;

      drawRoundedPanel(graphics, left, top, 112, 107, true, 16314584);
      DrawUtil.drawImage(graphics, this.categoryImage, left + 15, top + 11);

      bag.drawItem(graphics, itemId, left + 15 + this.categoryImage.getWidth() / 2, top + 11 + this.categoryImage.getHeight() / 2, false, false, false);
      // iconImage is a strip of 15 equal cells. The prefix glyphs at x 117 and 126 are cells 13
      // and 14, each 9 pixels wide.
      DrawUtil.drawNumber(graphics, this.iconImage, this.multiplier, left + 81, top + 22, this.iconImage.getWidth() / 15, this.iconImage.getHeight(), 0, false, 1);
      switch (pointsType) {
         case 0:
            if (gameData.isUnlocked((byte)0)) {
               // The discounted total is 70 percent, multiplied before dividing so it truncates
               // only once. For example, 3 units at 25 give 75 * 70 / 100 = 52. The prefix glyph
               // sits left of the number: for 52 it is (2 + 2) * 9 / 2 + 2 = 20 pixels left of
               // left + 60. The expression inside String.valueOf must match the drawn number, or
               // the prefix will misalign.
               DrawUtil.drawRegion(graphics, this.iconImage, left + 60 - (String.valueOf(this.multiplier * this.animFrame * 70 / 100).length() + 2) * 9 / 2 - 2, top + 56, 126, 0, 9, 10);
               DrawUtil.drawNumber(graphics, this.digitFont, this.multiplier * this.animFrame * 70 / 100, left + 60, top + 56, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 1);
               DrawUtil.drawRegion(graphics, this.pageImageE, left + 18, top + 76, 0, 0, 25, 13);
            } else {
               DrawUtil.drawRegion(graphics, this.iconImage, left + 60 - (String.valueOf(this.multiplier * this.animFrame).length() + 2) * 9 / 2 - 2, top + 56, 126, 0, 9, 10);
               DrawUtil.drawNumber(graphics, this.digitFont, this.multiplier * this.animFrame, left + 60, top + 56, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 1);
               DrawUtil.drawRegion(graphics, this.pageImageE, left + 18, top + 76, 0, 0, 25, 13);
            }
            break;
         case 1:
            // Selling shows one fifth of the total, truncated, so 3 units at 12 show 7.
            DrawUtil.drawRegion(graphics, this.iconImage, left + 60 - (String.valueOf(this.multiplier * this.animFrame / 5).length() + 2) * 9 / 2 - 2, top + 56, 117, 0, 9, 10);
            DrawUtil.drawNumber(graphics, this.digitFont, this.multiplier * this.animFrame / 5, left + 60, top + 56, this.digitFont.getWidth() / 10, this.digitFont.getHeight(), 0, false, 1);
            DrawUtil.drawRegion(graphics, this.pageImageE, left + 18, top + 76, 0, 13, 25, 13);
      }
      // bounce steps through 0, 0, 2, 2, 4, 4 over six draws. mapFrame advances on each draw,
      // so the animation speed follows the redraw rate.
      int bounce = 0;
      switch (mapFrame) {
         case 0:
         case 1:
            bounce = 0;
            break;
         case 2:
         case 3:
            bounce = 2;
            break;
         case 4:
         case 5:
            bounce = 4;
      }
      if (mapFrame + 1 <= 5) {
         mapFrame++;
      } else {
         mapFrame = 0;
      }
      // The two arrows move apart by bounce: the upper one rises and the lower one drops.
      DrawUtil.drawRegion(graphics, this.pageImageD, left + 77, top + 15 - bounce, 0, 0, 8, 5);
      DrawUtil.drawRegion(graphics, this.pageImageD, left + 77, top + 35 + bounce, 0, 5, 8, 5);
      DrawUtil.drawRegion(graphics, this.pageImageE, left + 72, top + 76, 0, 26, 25, 13);
   }

   /**
    * Routes key events on the shop screen.
    * <p>
    * Without the dialog open, keys move between the mode row, the category list and
    * the item grid; fire on a grid item opens the quantity/confirm dialog.
    * Inside the dialog, up/down change the quantity and fire buys or sells.
    * A pending "not enough gold" notice is dismissed by any key.
    */
   private void handleKey(int keyCode) {
      // The key that dismisses the notice does nothing else.
      if (mapOpen) {
         mapOpen = false;
         gameData.open((byte)1);
         return;
      }
      if (!detailOpen2) {
         switch (cursorX) {
            case 0:
               // Negative codes are device keys. 50, 52, 53, 54 and 56 are KEY_NUM2, 4, 5, 6 and
               // 8, so the keypad mirrors the direction and fire keys.
               switch (keyCode) {

                  case -5:
                  case -6:
                  case 53:
                     cursorX++;
                     return;

                  case -7:
                     // Leaving the shop resets the cursor and the category, so the next visit
                     // starts at the first slot of category 0.
                     cursorPos[0] = 0;
                     cursorPos[1] = 0;
                     arrowIndex = 0;
                     releaseByState((byte)35);
                     player.onKeyPressed((byte)31);
                     hud.loadScene((byte)2);
                     hud.loadScene((byte)7);
                     return;

                  case -3:
                  case 52:
                     if (pointsType - 1 >= 0) {
                        pointsType = (byte)(pointsType - 1);
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        arrowIndex = 0;
                     }
                     // The window and linear slot reset on every press, even at the end of the
                     // mode row. The cursor and category reset only when the mode actually
                     // changes.
                     pageIndex = 0;
                     columnIndex = 0;
                     cursorY = 0;
                     bag.resetScroll();
                     return;

                  case -4:
                  case 54:
                     if (pointsType + 1 < 2) {
                        pointsType = (byte)(pointsType + 1);
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        arrowIndex = 0;
                     }
                     // The same rule applies as for the left key. pointsType stays within 0 and 1.
                     pageIndex = 0;
                     columnIndex = 0;
                     cursorY = 0;
                     bag.resetScroll();
                     return;
               }
               return;

            case 1:
               switch (keyCode) {

                  case -5:
                  case -6:
                  case 53:
                     cursorX++;
                     return;

                  case -7:
                     cursorX--;
                     return;

                  case -1:
                  case 50:
                     // arrowIndex stays within 0 and 1. Changing it sends the cursor back to the
                     // first slot, because the other category indexes a different item array.
                     if (arrowIndex - 1 >= 0) {
                        arrowIndex--;
                        columnIndex = 0;
                        pageIndex = 0;
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        cursorY = 0;
                     }
                     pageIndex = 0;
                     columnIndex = 0;
                     cursorY = 0;
                     return;

                  case -2:
                  case 56:
                     if (arrowIndex + 1 <= 1) {
                        arrowIndex++;
                        columnIndex = 0;
                        pageIndex = 0;
                        cursorPos[0] = 0;
                        cursorPos[1] = 0;
                        cursorY = 0;
                     }
                     pageIndex = 0;
                     columnIndex = 0;
                     cursorY = 0;
                     return;
               }
               return;

            case 2:
               switch (keyCode) {

                  case -5:
                  case -6:
                  case 53:
                     switch (pointsType) {
                        case 0:
                           // In buy mode the multiplier is reset to 1 before the bounds check, so
                           // it resets even on an empty slot. Sell mode sets it only when the
                           // dialog opens.
                           multiplier = 1;
                           switch (arrowIndex) {
                              case 0:
                                 // The linear slot index is row * 4 + column, so row 2, column 1
                                 // gives 9. A slot past the end of the array, such as the empty
                                 // tail of the last row, leaves the dialog closed.
                                 if (tabZeroItems.length > (cursorPos[1] << 2) + cursorPos[0]) {
                                    animFrame = bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]]);
                                    detailOpen2 = true;
                                 }
                                 return;
                              case 1:
                                 if (extraItemIds.length > (cursorPos[1] << 2) + cursorPos[0]) {
                                    animFrame = bag.getLevel(extraItemIds[(cursorPos[1] << 2) + cursorPos[0]]);
                                    detailOpen2 = true;
                                    return;
                                 }
                                 return;
                              default:
                                 return;
                           }
                        case 1:
                           switch (arrowIndex) {
                              case 0:
                                 if ((cursorPos[1] << 2) + cursorPos[0] < slotItemIds.length) {
                                    multiplier = 1;
                                    animFrame = bag.getLevel(slotItemIds[(cursorPos[1] << 2) + cursorPos[0]]);
                                    detailOpen2 = true;
                                    return;
                                 }
                                 return;
                              case 1:
                                 if ((cursorPos[1] << 2) + cursorPos[0] < fullItemIds.length) {
                                    multiplier = 1;
                                    animFrame = bag.getLevel(fullItemIds[(cursorPos[1] << 2) + cursorPos[0]]);
                                    detailOpen2 = true;
                                    return;
                                 }
                                 return;
                              default:
                                 return;
                           }
                        default:
                           return;
                     }

                  case -7:
                     cursorX--;
                     return;

                  case -3:
                  case 52:
                     // Move left within the 4-column grid
                     if (cursorPos[0] - 1 >= 0) {
                        cursorPos[0]--;
                        // cursorY follows the column by 1 so that it stays equal to row * 4 +
                        // column.
                        cursorY = (byte)(cursorY - 1);
                     }
                     bag.resetScroll();
                     return;

                  case -4:
                  case 54:
                     // Move right within the 4-column grid
                     if (cursorPos[0] + 1 <= 3) {
                        cursorPos[0]++;
                        cursorY = (byte)(cursorY + 1);
                     }
                     bag.resetScroll();
                     return;

                  case -1:
                  case 50:
                     // Move up in the item list (pages scroll when at top)
                     if (columnIndex - 1 >= 0) {
                        columnIndex--;
                        if (cursorPos[1] > 0) {
                           cursorPos[1]--;
                           cursorY = (byte)(cursorY - 4);
                        }
                     } else {
                        if (pageIndex - 1 >= 0) {
                           pageIndex--;
                        }
                        if (cursorPos[1] > 0) {
                           cursorPos[1]--;
                           cursorY = (byte)(cursorY - 4);
                        }
                     }
                     bag.resetScroll();
                     return;

                  case -2:
                  case 56:
                     // Move down in the item list (pages scroll when at bottom)
                     if (columnIndex + 1 < 3) {
                        columnIndex++;
                        // The cursor row is capped at the last grid row even while the window
                        // index advances.
                        if (cursorPos[1] + 1 < slotGrid.length) {
                           cursorPos[1]++;
                           cursorY = (byte)(cursorY + 4);
                        }
                     } else {
                        // pageIndex stops at slotGrid.length - 3 so that a full three-row window
                        // stays inside the grid. For example, 5 rows allow pageIndex values 0 to
                        // 2.
                        if (pageIndex + 1 <= slotGrid.length - 3) {
                           pageIndex++;
                        }
                        if (cursorPos[1] + 1 < slotGrid.length) {
                           cursorPos[1]++;
                           cursorY = (byte)(cursorY + 4);
                        }
                     }
                     bag.resetScroll();
                     return;

                  case 48:
                     if (cursorX == 2) {
                        bag.scroll(keyCode);
                     }
                     return;
               }
               return;
         }
         return;
      }

      switch (keyCode) {

         case -5:
         case -6:
         case 53:
            switch (pointsType) {
               case 0:
                  switch (arrowIndex) {
                     case 0:
                        if ((cursorPos[1] << 2) + cursorPos[0] < tabZeroItems.length) {
                           if (gameData.isUnlocked((byte)0)) {
                              // The gold check runs before purchaseUnit and spendGold.
                              // purchaseUnit closes the dialog. The amount spent uses the same
                              // multiplier * animFrame * 70 / 100 formula that drawCostDialog
                              // shows, so the two must be changed together.
                              if (player.getGold() >= bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]]) * 70 / 100) {
                                 purchaseUnit(0);
                                 player.spendGold(multiplier * animFrame * 70 / 100);
                              } else {
                                 mapOpen = true;
                              }
                              return;
                           }
                           if (player.getGold() >= bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]])) {
                              purchaseUnit(0);
                              player.spendGold(multiplier * animFrame);
                           } else {
                              mapOpen = true;
                           }
                           return;
                        }
                        return;

                     case 1:
                        if ((cursorPos[1] << 2) + cursorPos[0] < extraItemIds.length) {
                           if (gameData.isUnlocked((byte)0)) {
                              if (player.getGold() >= bag.getLevel(extraItemIds[(cursorPos[1] << 2) + cursorPos[0]]) * 70 / 100) {
                                 purchaseUnit(1);
                                 player.spendGold(multiplier * animFrame * 70 / 100);
                              } else {
                                 mapOpen = true;
                              }
                              return;
                           }
                           if (player.getGold() >= bag.getLevel(extraItemIds[(cursorPos[1] << 2) + cursorPos[0]])) {
                              purchaseUnit(1);
                              player.spendGold(multiplier * animFrame);
                           } else {
                              mapOpen = true;
                           }
                           return;
                        }
                        return;
                  }
                  return;

               case 1:
                  switch (arrowIndex) {
                     case 0:
                        purchaseItem(0);
                        // A sale credits one fifth of the total, truncated, matching the figure in
                        // drawCostDialog. For example, 3 units at 12 give 36 / 5 = 7.
                        player.addGold(multiplier * animFrame / 5);
                        return;
                     case 1:
                        purchaseItem(1);
                        player.addGold(multiplier * animFrame / 5);
                        return;
                  }
                  return;
            }
            return;

         case -2:
         case 56:
            // The quantity changes only in category 0. In category 1 the multiplier stays at the 1
            // set when the dialog opened.
            switch (arrowIndex) {
               case 0:
                  if (multiplier - 1 >= 1) {
                     multiplier--;
                     return;
                  }
                  return;
            }
            return;

         case -7:
            detailOpen2 = false;
            return;

         case -1:
         case 50:
            switch (arrowIndex) {
               case 0:
                  switch (pointsType) {
                     case 0:
                        if (gameData.isUnlocked((byte)0)) {
                           // This branch has no length check. The dialog only opens after the fire
                           // branch checked the index against the array, and while it is open no
                           // key moves the cursor, so the index stays in range. Raising the
                           // quantity needs gold for multiplier + 1 units. For example, with a
                           // level of 30, the discount on and multiplier 2, the cost is 3 * 30 *
                           // 70 / 100 = 63 gold. If the player cannot pay, mapOpen is
                           // set, so the next key only dismisses the notice.
                           if (player.getGold() >= (multiplier + 1) * bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]]) * 70 / 100) {
                              multiplier++;
                           } else {
                              mapOpen = true;
                           }
                        } else if (player.getGold() >= (multiplier + 1) * bag.getLevel(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]])) {
                           multiplier++;
                        } else {
                           mapOpen = true;
                        }
                        return;

                     case 1:
                        // When selling, the quantity cannot exceed the count held of that item.
                        if (multiplier + 1 <= bag.getCount(slotItemIds[(cursorPos[1] << 2) + cursorPos[0]])) {
                           multiplier++;
                        }
                        return;
                  }
                  return;
            }
            return;
      }
   }

   /**
    * Completes a purchase of the highlighted grid item.
    *
    * @param group The category list the item comes from (0 or 1).
    */
   private void purchaseUnit(int group) {
      dialog.addProgress(tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]], multiplier);
      // detailOpen2 is cleared here, so the dialog closes after a purchase. A group other than 0
      // or 1 leaves it open.
      switch (group) {
         case 0:
            player.addItem(0, tabZeroItems[(cursorPos[1] << 2) + cursorPos[0]], multiplier);
            detailOpen2 = false;
            return;
         case 1:
            player.addItem(1, extraItemIds[(cursorPos[1] << 2) + cursorPos[0]], multiplier);
            detailOpen2 = false;
            return;
      }
   }

   /**
    * Completes a sale of the highlighted grid item.
    *
    * @param group The category list the item comes from (0 or 1).
    */
   private void purchaseItem(int group) {
      // Group 0 removes multiplier units by item id. Group 1 removes the single entry at the
      // linear slot index, matching the fixed quantity of 1 for category 1.
      switch (group) {
         case 0:
            player.removeItem(0, slotItemIds[(cursorPos[1] << 2) + cursorPos[0]], multiplier);
            detailOpen2 = false;
            return;
         case 1:
            player.unequipItem((cursorPos[1] << 2) + cursorPos[0], fullItemIds[(cursorPos[1] << 2) + cursorPos[0]]);
            detailOpen2 = false;
            return;
      }
   }

   /**
    * Returns {@code true} if the quest marker should be drawn at map grid position
    * {@code (row, column)}.
    * <p>
    * The marker blinks every 6 frames (visible for 3 frames then hidden) on the node
    * named by the current quest condition.
    */
   private boolean isMarkerAt(int row, int column) {
      if (dialog.talking && pulseCounter % 6 < 3) {
         // Only condition kinds 1 and 4 to 7 can place a marker. Target values map to rows in
         // blocks of five: 1-5 is row 1, 16-20 row 2, 21-25 row 3, 11-15 row 4 and 26-30 row 5.
         // The blocks are not in value order, so the mapping cannot be reduced to arithmetic. Row
         // 0 and the values 6-10 never get a marker.
         switch (dialog.conditions[dialog.index][0]) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
               switch (dialog.conditions[dialog.index][1]) {
                  case 1:
                     return row == 1 && column == 0;
                  case 2:
                     return row == 1 && column == 1;
                  case 3:
                     return row == 1 && column == 2;
                  case 4:
                     return row == 1 && column == 3;
                  case 5:
                     return row == 1 && column == 4;
                  case 16:
                     return row == 2 && column == 0;
                  case 17:
                     return row == 2 && column == 1;
                  case 18:
                     return row == 2 && column == 2;
                  case 19:
                     return row == 2 && column == 3;
                  case 20:
                     return row == 2 && column == 4;
                  case 21:
                     return row == 3 && column == 0;
                  case 22:
                     return row == 3 && column == 1;
                  case 23:
                     return row == 3 && column == 2;
                  case 24:
                     return row == 3 && column == 3;
                  case 25:
                     return row == 3 && column == 4;
                  case 11:
                     return row == 4 && column == 0;
                  case 12:
                     return row == 4 && column == 1;
                  case 13:
                     return row == 4 && column == 2;
                  case 14:
                     return row == 4 && column == 3;
                  case 15:
                     return row == 4 && column == 4;
                  case 26:
                     return row == 5 && column == 0;
                  case 27:
                     return row == 5 && column == 1;
                  case 28:
                     return row == 5 && column == 2;
                  case 29:
                     return row == 5 && column == 3;
                  case 30:
                     return row == 5 && column == 4;
               }
               return false;

            default:
               return false;
         }
      }
      return false;
   }

   /**
    * Renders the level-select overworld map screen.
    * <p>
    * Draws the background, the location name tag, the node dots, the highlighted
    * node, the direction arrows around it and, when a quest points at a node, a
    * blinking marker. Increments {@code pulseCounter} and {@code frameCounter} on every call.
    *
    * @param graphics The graphics context.
    */
   private void drawMap(Graphics graphics) {
      DrawUtil.drawImage(graphics, this.backgroundImage3, 0, 0);
      if (mapOffsetX == 0) {
         // Row 0 shows the region name alone. Other rows append the 1-based column, so column 0
         // shows the name followed by 1. The panel is 16 pixels wider than the text and is centred
         // on halfWidth / 2.
         drawRoundedPanel(graphics, GameScreen.halfWidth / 2 - (GameScreen.font.stringWidth(this.levelNames[mapOffsetX]) + 16) / 2, GameScreen.fullHeight - GameScreen.fontHeight - 10, GameScreen.font.stringWidth(this.levelNames[mapOffsetX]) + 16, GameScreen.fontHeight + 10, true, 16314584);
         DrawUtil.drawText(graphics, this.levelNames[mapOffsetX], GameScreen.halfWidth / 2, GameScreen.fullHeight - 5 - GameScreen.fontHeight, 0, 17);
      } else {
         drawRoundedPanel(graphics, GameScreen.halfWidth / 2 - (GameScreen.font.stringWidth(String.valueOf(this.levelNames[mapOffsetX]).concat(String.valueOf(mapOffsetY + 1))) + 16) / 2, GameScreen.fullHeight - GameScreen.fontHeight - 10, GameScreen.font.stringWidth(String.valueOf(this.levelNames[mapOffsetX]).concat(String.valueOf(mapOffsetY + 1))) + 16, GameScreen.fontHeight + 10, true, 16314584);
         DrawUtil.drawText(graphics, String.valueOf(this.levelNames[mapOffsetX]).concat(String.valueOf(mapOffsetY + 1)), GameScreen.halfWidth / 2, GameScreen.fullHeight - GameScreen.fontHeight - 5, 0, 17);
      }
      // Despite its name, col indexes the rows of nodeDone. nodePositions must cover at least the
      // same shape.
      for (int col = 0; col < this.nodeDone.length; col++) {
         for (int column = 0; column < this.nodeDone[col].length; column++) {
            // The last node of each row uses the 11 x 11 icon, offset by 5 to centre it. Other
            // nodes use the 9 x 9 icon, offset by 4.
            if (column == this.nodeDone[col].length - 1) {
               if (!this.nodeDone[col][column]) DrawUtil.drawRegion(graphics, this.mapImageA, this.nodePositions[col][column][0] - 5, this.nodePositions[col][column][1] - 5, 17, 0, 11, 11);
               if (isMarkerAt(col, column)) {
                  // Once quest.finished is set, the marker is drawn at node [0][0] instead of the
                  // target node.
                  if (!dialog.finished) {
                     DrawUtil.drawImage(graphics, this.mapImageB, this.nodePositions[col][column][0] - this.mapImageB.getWidth() / 2, this.nodePositions[col][column][1] - this.mapImageB.getHeight() / 2);
                  } else {
                     DrawUtil.drawImage(graphics, this.mapImageB, this.nodePositions[0][0][0] - this.mapImageB.getWidth() / 2, this.nodePositions[0][0][1] - this.mapImageB.getHeight() / 2);
                  }
               }
            } else {
               if (!this.nodeDone[col][column]) DrawUtil.drawRegion(graphics, this.mapImageA, this.nodePositions[col][column][0] - 4, this.nodePositions[col][column][1] - 4, 28, 0, 9, 9);
               if (isMarkerAt(col, column)) {
                  if (!dialog.finished) {
                     DrawUtil.drawImage(graphics, this.mapImageB, this.nodePositions[col][column][0] - this.mapImageB.getWidth() / 2, this.nodePositions[col][column][1] - this.mapImageB.getHeight() / 2);
                  } else {
                     DrawUtil.drawImage(graphics, this.mapImageB, this.nodePositions[0][0][0] - this.mapImageB.getWidth() / 2, this.nodePositions[0][0][1] - this.mapImageB.getHeight() / 2);
                  }
               }
            }
         }
         DrawUtil.drawRegion(graphics, this.mapImageA, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] - 8, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] - 8, 0, 0, 17, 17);
      }
      // pulseCounter drives the marker blink in isMarkerAt and advances one step per call.
      this.pulseCounter++;
      // Arrows show the directions that can be taken from the highlighted node
      switch (this.nodeTypes[this.mapOffsetX][this.mapOffsetY]) {
         // Type 0, type 2 and any value outside 1 and 3 to 10 draw no arrows. Each arrow sits 16
         // pixels from the node centre.
         case 1:
            drawArrow(graphics, (byte)1, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] + 16);
            break;
         case 3:
            drawArrow(graphics, (byte)3, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] + 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            break;
         case 4:
            drawArrow(graphics, (byte)0, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] - 16);
            drawArrow(graphics, (byte)1, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] + 16);
            break;
         case 5:
            drawArrow(graphics, (byte)0, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] - 16);
            drawArrow(graphics, (byte)2, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] - 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            break;
         case 6:
            drawArrow(graphics, (byte)2, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] - 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            drawArrow(graphics, (byte)3, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] + 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            break;
         case 7:
            drawArrow(graphics, (byte)1, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] + 16);
            drawArrow(graphics, (byte)3, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] + 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            break;
         case 8:
            drawArrow(graphics, (byte)2, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] - 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            drawArrow(graphics, (byte)1, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] + 16);
            break;
         case 9:
            drawArrow(graphics, (byte)0, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] - 16);
            drawArrow(graphics, (byte)2, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] - 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            drawArrow(graphics, (byte)1, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] + 16);
            break;
         case 10:
            drawArrow(graphics, (byte)0, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0], this.nodePositions[this.mapOffsetX][this.mapOffsetY][1] - 16);
            drawArrow(graphics, (byte)3, this.nodePositions[this.mapOffsetX][this.mapOffsetY][0] + 16, this.nodePositions[this.mapOffsetX][this.mapOffsetY][1]);
            break;
      }
      this.frameCounter++;
      // The two softkey cells are 37 x 19 and sit side by side in one image. The right one is
      // placed flush with halfWidth.
      DrawUtil.drawRegion(graphics, this.selectionImage, 0, GameScreen.fullHeight - 19, 0, 0, 37, 19);
      DrawUtil.drawRegion(graphics, this.selectionImage, GameScreen.halfWidth - 37, GameScreen.fullHeight - 19, 37, 0, 37, 19);
   }

   /**
    * Draws a blinking directional arrow sprite at screen position {@code (x, y)}.
    * <p>
    * The arrow alternates between two pixel offsets every two frames to create a
    * pulsing effect that draws the player's eye toward the active node.
    *
    * @param graphics  The graphics context.
    * @param direction The arrow direction: 0=Up, 1=Down, 2=Left, 3=Right.
    * @param x         Arrow center X in pixels.
    * @param y         Arrow center Y in pixels.
    */
   private void drawArrow(Graphics graphics, byte direction, int x, int y) {
      int offset = 0;
      // The offset is 3 pixels when frameCounter % 4 is 0 or 1, and 0 otherwise. It always pushes
      // the arrow away from the node along its direction.
      switch (this.frameCounter % 4) {
         case 0:
         case 1:
            offset = 3;
      }
      switch (direction) {
         case 0:
            // The sprite is 8 x 7 for vertical arrows and 7 x 8 for horizontal ones. Subtracting 4
            // and 3 centres it on (x, y).
            DrawUtil.drawRegion(graphics, this.mapImageA, x - 4, y - 3 - offset, 29, 10, 8, 7);
            return;

         case 1:
            DrawUtil.drawRegionTransformed(graphics, this.mapImageA, x - 4, y - 3 + offset, 0, 0, 8, 7, (byte)2);
            return;

         case 2:
            DrawUtil.drawRegionTransformed(graphics, this.mapImageA, x - 3 - offset, y - 4, 10, 0, 7, 8, (byte)3);
            return;

         case 3:
            DrawUtil.drawRegionTransformed(graphics, this.mapImageA, x - 3 + offset, y - 4, 0, 29, 7, 8, (byte)1);
            return;
      }
   }

}
