import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that holds the key handlers for the skill tree, the bag and the quest popup, plus shared
 * drawing helpers for scroll bars and alpha-blended images.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

    public boolean active;

    public static byte state;

    public GameState player;
    public Quest dialog;
    public FontSet overlay;
    public GuideOverlay effects;
    public MenuPanel menu;
    public ItemManager bag;

    private static PackReader loader;

    public TreasureShop gameData;

    private TextPanel[][] cellGrid;

    public SpriteLayer infoPanel, bottomPanel, bloodEffect;

    public boolean paused;
    private int blockSize;
    public int level;

    public byte popupState;

    private byte cursorCol, cursorRow;

    private int[][][] nodeOffsets, skillData;
    public byte[][][] counts;

    public boolean detailOpen;
    private boolean pending;
    private byte errorCode;
    private TextPanel detailPanel;

    private int[][] slotGrid;
    private int[] cursorPos;

    public int pageIndex;
    private int columnIndex;
    public int arrowIndex;

    public byte[] slotItemIds, fullItemIds;

    private boolean equipOpenB, equipOpenA;
    private byte arrowOffset2;

    public byte equippedIdA, equippedIdB, selectedId, selectedIdB;

    public boolean bagOpen;
    private boolean messageShown;
    private byte messageCode;

    private static Image frameImage, scrollBarIcon2;

    /**
     * Key handler for the skill tree. It has three modes, checked in order: a pending error
     * message, an open detail panel, and plain cursor movement over the cells.
     */
    private void handleKey2(int k) {
        // While an error message is pending, any key falls through to the end of the method and
        // dismisses it.
        if (!this.pending) {
            if (!this.detailOpen) {
                switch (k) {
                    case -7:
                        this.cursorRow = 0;
                        this.cursorCol = 0;
                        this.popupState = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        {
                            // Builds the detail text for the cell under the cursor.
                            // counts[c][r][0] is the learned level and skillData[c][r][3] is the
                            // maximum level.
                            String v3 = "";
                            // Unlearned cells show requirements and level-1 stats. Partly learned
                            // cells show requirements, current stats and next-level stats. Maxed
                            // cells show current stats only.
                            if (this.counts[this.cursorCol][this.cursorRow][0] == 0) {
                                v3 = String.valueOf("<需求> ");
                                v3 = String.valueOf(v3 + ("\n人物等级" + this.getNextSkillValue() + "级 "));
                                v3 = String.valueOf(v3 + "\n1点技能点 ");
                                v3 = String.valueOf(v3 + ("\n" + this.getSkillCost() + "金币 "));
                                // skillData[c][r][1] is the row of a prerequisite skill in the
                                // same column; -1 means there is none.
                                if (this.skillData[this.cursorCol][this.cursorRow][1] >= 0) {
                                    v3 = String.valueOf(v3 + "\n需要前置技能 ");
                                }

                                v3 = String.valueOf(v3 + "\n");
                                String v4 = "<下级属性(1级)> ";
                                String[] v5 = this.buildSkillDescription(1);
                                v3 = String.valueOf(v3 + " " + v4 + " ");
                                for (k = 0; k < v5.length; ++k) {
                                    v3 = String.valueOf(v3 + ("\n" + v5[k] + " "));
                                }
                            } else if (this.counts[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3]) {
                                v3 = String.valueOf("<需求> ");
                                v3 = String.valueOf(v3 + ("\n人物等级" + this.getNextSkillValue() + "级 "));
                                v3 = String.valueOf(v3 + "\n1点技能点 ");
                                v3 = String.valueOf(v3 + ("\n" + this.getSkillCost() + "金币 "));
                                if (this.skillData[this.cursorCol][this.cursorRow][1] >= 0) {
                                    v3 = String.valueOf(v3 + "\n需要前置技能 ");
                                }

                                v3 = String.valueOf(v3 + "\n");
                                String v4 = String.valueOf(("<当前属性（" + this.counts[this.cursorCol][this.cursorRow][0] + "）>") + " ");
                                String[] v5 = this.buildSkillDescription(0);
                                String v6 = String.valueOf(("\n<下级属性（" + (this.counts[this.cursorCol][this.cursorRow][0] + 1) + "）>") + " ");
                                String[] v7 = this.buildSkillDescription(1);

                                v3 = String.valueOf(v3 + v4);
                                for (k = 0; k < v5.length; ++k) {
                                    v3 = String.valueOf(v3 + ("\n" + v5[k] + " "));
                                }

                                v3 = String.valueOf(v3 + v6);

                                for (int v5_1 = 0; v5_1 < v7.length; ++v5_1) {
                                    v3 = String.valueOf(v3 + ("\n" + v7[v5_1] + " "));
                                }
                            } else if (this.counts[this.cursorCol][this.cursorRow][0] == this.skillData[this.cursorCol][this.cursorRow][3]) {
                                String v4 = String.valueOf(String.valueOf("<当前属性（满级）：> "));
                                String[] v5 = this.buildSkillDescription(0);
                                v3 = String.valueOf(v3 + v4);
                                for (k = 0; k < v5.length; ++k) {
                                    v3 = String.valueOf(v3 + ("\n" + v5[k] + " "));
                                }
                            }

                            // If the learned level is above the maximum, none of the branches
                            // match and the panel opens with empty text.
                            this.detailPanel = new TextPanel((byte) 7, v3, 38, 94, 145, 138, false);
                            this.detailOpen = true;
                        }
                        return;
                    case -4:
                    case 54:
                        // 54, 52, 56 and 50 are Canvas.KEY_NUM6, KEY_NUM4, KEY_NUM8 and KEY_NUM2.
                        // Each move resets the cell being left before the cursor changes.
                        this.cellGrid[this.cursorCol][this.cursorRow].reset();
                        // Rows 0 to 4 wrap through columns 0, 1, 2. On row 5 the cursor only
                        // alternates between columns 0 and 2, because the middle column has no row
                        // 5.
                        if (this.cursorRow != 5) {
                            if (this.cursorCol + 1 > 2) {
                                this.cursorCol = 0;
                            } else {
                                ++this.cursorCol;
                            }

                            return;
                        } else if (this.cursorCol + 1 < 2) {
                            this.cursorCol = 2;
                            return;
                        } else {
                            this.cursorCol = 0;
                            return;
                        }
                    case -3:
                    case 52:
                        this.cellGrid[this.cursorCol][this.cursorRow].reset();
                        // The mirror of the right-key rule: on row 5, columns 1 and 0 go to 2, and
                        // column 2 goes to 0.
                        if (this.cursorRow == 5) {
                            if (this.cursorCol - 1 > 0) {
                                this.cursorCol = 0;
                            } else {
                                this.cursorCol = 2;
                            }
                        } else if (this.cursorCol - 1 >= 0) {
                            this.cursorCol--;
                        } else {
                            this.cursorCol = 2;
                        }

                        return;
                    case -2:
                    case 56:
                        this.cellGrid[this.cursorCol][this.cursorRow].reset();
                        // Down wraps to row 0 after the last row of the current column, as given
                        // by nodeOffsets[col].length.
                        if (this.cursorRow + 1 <= this.nodeOffsets[this.cursorCol].length - 1) {
                            ++this.cursorRow;
                            return;
                        }

                        this.cursorRow = 0;
                        return;
                    case -1:
                    case 50:
                        this.cellGrid[this.cursorCol][this.cursorRow].reset();
                        if (this.cursorRow - 1 >= 0) {
                            --this.cursorRow;
                            return;
                        }
                        // The middle column has one row less than the outer ones
                        if (this.cursorCol != 1) {
                            this.cursorRow = 5;
                        } else {
                            this.cursorRow = 4;
                        }
                        return;
                }
                return;
            } else {
                switch (k) {
                    case -7:
                        this.detailOpen = false;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Checks run in a fixed order, and the first failure sets errorCode. No
                        // turns left gives 4 if maxed, else 1. Player level too low gives 0. Too
                        // little gold gives 2. Already maxed gives 4. Prerequisite not learned
                        // gives 3.
                        if (this.player.getTurnCount() <= 0) {
                            if (this.counts[this.cursorCol][this.cursorRow][0] >= this.skillData[this.cursorCol][this.cursorRow][3]) {
                                this.errorCode = 4;
                                this.pending = true;
                                return;
                            }

                            this.errorCode = 1;
                            this.pending = true;
                            return;
                        } else if (this.player.getLevel() >= this.getNextSkillValue()) {
                            if (this.player.getGold() >= this.getSkillCost()) {
                                if (this.counts[this.cursorCol][this.cursorRow][0] >= this.skillData[this.cursorCol][this.cursorRow][3]) {
                                    this.errorCode = 4;
                                    this.pending = true;
                                    return;
                                }

                                // Without a prerequisite the level-up is immediate. With one, the
                                // prerequisite cell only needs a level above 0.
                                if (this.skillData[this.cursorCol][this.cursorRow][1] == -1) {
                                    if (this.counts[this.cursorCol][this.cursorRow][0] < this.skillData[this.cursorCol][this.cursorRow][3]) {
                                        this.levelUpSkill();
                                    }
                                    return;
                                } else {
                                    // The prerequisite skill must have been learned first
                                    if (this.counts[this.cursorCol][this.skillData[this.cursorCol][this.cursorRow][1]][0] > 0) {
                                        this.levelUpSkill();
                                        return;
                                    }

                                    this.errorCode = 3;
                                    this.pending = true;
                                    return;
                                }
                            }

                            this.errorCode = 2;
                            this.pending = true;
                            return;
                        } else {
                            this.errorCode = 0;
                            this.pending = true;
                            return;
                        }
                    case -2:
                    case 56:
                        this.detailPanel.scrollDown();
                        return;
                    case -1:
                    case 50:
                        this.detailPanel.scrollUp();
                        return;
                }
                return;
            }
        }

        // Only the gold-shortage message (2) opens gameData when dismissed; every other code just
        // closes.
        this.pending = false;
        switch (this.errorCode) {
            case 2: {
                this.gameData.open((byte) 1);
                break;
            }
        }
    }

    /**
     * Gold is charged before counts is raised, so getSkillCost is evaluated at the level being
     * bought, not the new one.
     */
    private void levelUpSkill() {
        this.dialog.onTrigger(cursorCol, cursorRow);
        player.decTurnCount();
        player.spendGold(getSkillCost());
        ++this.counts[cursorCol][cursorRow][0];
        detailOpen = false;

        // Rows 4 and 5 sit 10 px lower on screen, so their particles are shifted to match.
        int ExtraDraw = 0;
        if (cursorRow > 3) ExtraDraw = 10;

        // Spawns 42 particles on bottomPanel and 21 on infoPanel (even i only). They are centred
        // on the cell at x = 129 + 39*col and y = 60 + 26*row, spread by -8 to +7. For example,
        // col 1 gives x from 160 to 175.
        for (int i = 0; i < 42; i++) {
            if (i % 2 == 0) {
                this.infoPanel.spawn(117 + 39 * cursorCol + 12 - 16 + RandomUtil.nextInt(16) + 8,
                        48 + 26 * cursorRow + 12 - 16 + ExtraDraw + RandomUtil.nextInt(16) + 8, 0);
            }
            this.bottomPanel.spawn(117 + 39 * cursorCol + 12 - 16 + RandomUtil.nextInt(16) + 8,
                    48 + 26 * cursorRow + 12 - 16 + ExtraDraw + RandomUtil.nextInt(16) + 8, 0);
        }
    }

    /**
     * Key handler for the bag. A shown message takes priority, then the open item panel, then the
     * popupState menus.
     */
    private void handleBagKey(int keyCode) {
        // Any key dismisses the message. Codes 2 (no item 16) and 3 (less than 1000 gold) also
        // open gameData.
        if (this.messageShown) {
            this.messageShown = false;
            switch (this.messageCode) {
                case 2:
                case 3: {
                    this.gameData.open((byte) 1);
                    break;
                }
            }
            return;
        }
        if (this.bagOpen) {
            switch (keyCode) {
                case -7: {
                    this.bag.resetScroll();
                    this.bagOpen = false;
                    return;
                }
                case -6: {
                    // (cursorPos[1] << 2) + cursorPos[0] is row*4 + column in a four-wide grid;
                    // row 2, column 1 gives index 9.
                    if (this.player.getItemOwned(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) < 10) {
                        // The attempt needs fewer than 10 owned, at least one item 16 in the bag
                        // and 1000 gold. Both costs are paid before the roll, whatever the
                        // outcome.
                        if (this.bag.itemCounts[16] > 0) {
                            if (this.player.getGold() >= 1000) {
                                this.player.spendGold(1000);
                                this.player.removeItem(0, (byte) 16, 1);
                                // Success needs a roll below 100 - (stack+1)*9. Stack 0 gives 91,
                                // stack 5 gives 46 and stack 10 gives 1; from stack 11 the
                                // threshold is zero or below.
                                if (RandomUtil.nextInt(100) < 100 - (bag.getStack(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) + 1) * 9) {
                                    this.bag.addStack(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]);
                                    this.player.gainExp(this.player.getLevel() * 5);
                                    this.messageShown = true;
                                    this.messageCode = 0;
                                } else {
                                    // On failure the item count is changed by half the item cap
                                    // minus one; a cap of 20 gives 9.
                                    this.player.addItemCount(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], this.player.getItemCap(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) / 2 - 1);
                                    this.messageShown = true;
                                    this.messageCode = 1;
                                }
                            } else {
                                this.messageShown = true;
                                this.messageCode = 3;
                            }
                        } else {
                            this.messageShown = true;
                            this.messageCode = 2;
                        }
                    } else {
                        this.messageShown = true;
                        this.messageCode = 4;
                    }
                    // Runs after every outcome, including the message cases. Reaching exactly 10
                    // owned sets the item's duration to 0.
                    if (this.player.getItemOwned(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) == 10) {
                        this.bag.setDuration(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]], 0);
                        return;
                    }
                    break;
                }
                case 48: {
                    this.bag.scroll(keyCode);
                    break;
                }
            }
            return;
        }
        // popupState steps: 1 picks one of two lists (arrowIndex), 2 moves over the item grid, and
        // 3 shows the action menu. Back lowers it by one level.
        switch (keyCode) {
            case -7: {
                if (this.popupState > 0) {
                    --this.popupState;
                    break;
                }
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (this.popupState) {
                    case 1: {
                        if (this.popupState == 1) {
                            ++this.popupState;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        switch (this.arrowIndex) {
                            case 0: {
                                // The index is checked against the array length before reading it.
                                // List 0 refuses empty slots (-1) and item 16.
                                if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.slotItemIds.length && this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != -1 && this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != 16) {
                                    this.equipOpenA = true;
                                    this.popupState = 3;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if ((this.cursorPos[1] << 2) + this.cursorPos[0] < this.fullItemIds.length && this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != -1) {
                                    this.equipOpenB = true;
                                    this.popupState = 3;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (this.arrowIndex) {
                            case 0: {
                                // arrowOffset2 picks the action: 0 uses the item, 1 puts it in A,
                                // 2 puts it in B, 3 toggles it as selectedId.
                                switch (this.arrowOffset2) {
                                    case 0: {
                                        this.bag.useItem(this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]);
                                        this.arrowOffset2 = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                    case 1: {
                                        // equippedIdA, equippedIdB and selectedId never keep the
                                        // same id; assigning one clears any other that holds it to
                                        // -1.
                                        this.equippedIdA = this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]];
                                        if (this.equippedIdB == this.equippedIdA) {
                                            this.equippedIdB = -1;
                                        }
                                        if (this.selectedId == this.equippedIdA) {
                                            this.selectedId = -1;
                                        }
                                        this.arrowOffset2 = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                    case 2: {
                                        this.equippedIdB = this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]];
                                        if (this.equippedIdA == this.equippedIdB) {
                                            this.equippedIdA = -1;
                                        }
                                        if (this.selectedId == this.equippedIdB) {
                                            this.selectedId = -1;
                                        }
                                        this.arrowOffset2 = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                    case 3: {
                                        // Only ids 0 to 5 can become selectedId; any other id
                                        // shows message 5.
                                        switch (this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5: {
                                                // Selecting the same item again clears it
                                                if (this.selectedId != this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]) {
                                                    this.selectedId = this.slotItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]];
                                                    if (this.equippedIdA == this.selectedId) {
                                                        this.equippedIdA = -1;
                                                    }
                                                    if (this.equippedIdB == this.selectedId) {
                                                        this.equippedIdB = -1;
                                                    }
                                                    break;
                                                }
                                                this.selectedId = -1;
                                                break;
                                            }
                                            default: {
                                                this.messageShown = true;
                                                this.messageCode = 5;
                                                break;
                                            }
                                        }
                                        this.arrowOffset2 = 0;
                                        this.popupState = 2;
                                        break;
                                    }
                                }

                                break;
                            }
                            case 1: {
                                switch (this.arrowOffset2) {
                                    case 0: {
                                        // Opens the description panel with its scroll reset, so it
                                        // starts at the top.
                                        if (this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]] != -1) {
                                            this.bag.wrapDescription(this.fullItemIds[(this.cursorPos[1] << 2) + this.cursorPos[0]]);
                                            this.bag.resetScroll();
                                            this.bagOpen = true;
                                        }
                                        this.arrowOffset2 = 0;
                                        this.popupState = 2;

                                        break;
                                    }
                                    case 1: {
                                        this.selectedIdB = -1;
                                        this.arrowOffset2 = 0;
                                        this.popupState = 2;

                                        break;
                                    }
                                }

                                break;
                            }
                        }
                        break;
                    }
                }

                break;
            }
            case -4:
            case 54: {
                if (this.popupState == 2) {
                    // cursorPos[0] is clamped to columns 0 to 3. Each grid move resets the
                    // description scroll for the newly selected item.
                    if (this.cursorPos[0] + 1 <= 3) {
                        ++this.cursorPos[0];
                    }
                    this.bag.resetScroll();
                    break;
                }
                break;
            }
            case -3:
            case 52: {
                if (this.popupState == 2) {
                    if (this.cursorPos[0] - 1 >= 0) {
                        --this.cursorPos[0];
                    }
                    this.bag.resetScroll();
                    break;
                }
                break;
            }
            case -2:
            case 56: {
                switch (this.popupState) {
                    case 1: {
                        // Switching lists sends the cursor and the visible window back to the
                        // origin, since the other list has different contents.
                        if (this.arrowIndex + 1 <= 1) {
                            ++this.arrowIndex;
                            this.columnIndex = 0;
                            this.pageIndex = 0;
                            this.cursorPos[0] = 0;
                            this.cursorPos[1] = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Move inside the three visible rows, then scroll the page
                        if (this.columnIndex + 1 < 3) {
                            ++this.columnIndex;
                            if (this.cursorPos[1] + 1 < this.slotGrid.length) {
                                ++this.cursorPos[1];
                            }
                        } else {
                            // pageIndex tops out at slotGrid.length - 3; with 5 rows it ranges 0
                            // to 2, and with fewer than 3 rows it never scrolls.
                            if (this.pageIndex + 1 <= this.slotGrid.length - 3) {
                                ++this.pageIndex;
                            }
                            if (this.cursorPos[1] + 1 < this.slotGrid.length) {
                                ++this.cursorPos[1];
                            }
                        }
                        this.bag.resetScroll();
                        break;
                    }
                    case 3: {
                        switch (this.arrowIndex) {
                            case 0: {
                                // The action menu has four entries in list 0; list 1 offers no
                                // up/down movement here.
                                if (this.arrowOffset2 + 1 <= 3) {
                                    ++this.arrowOffset2;
                                    break;
                                }
                                break;
                            }
                        }

                        break;
                    }
                }
                break;
            }
            case -1:
            case 50: {
                switch (this.popupState) {
                    case 1: {
                        if (this.arrowIndex - 1 >= 0) {
                            --this.arrowIndex;
                            this.columnIndex = 0;
                            this.pageIndex = 0;
                            this.cursorPos[0] = 0;
                            this.cursorPos[1] = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.columnIndex - 1 >= 0) {
                            --this.columnIndex;
                            if (this.cursorPos[1] > 0) {
                                --this.cursorPos[1];
                            }
                        } else {
                            if (this.pageIndex - 1 >= 0) {
                                --this.pageIndex;
                            }
                            if (this.cursorPos[1] > 0) {
                                --this.cursorPos[1];
                            }
                        }
                        this.bag.resetScroll();
                        break;
                    }
                    case 3: {
                        switch (this.arrowIndex) {
                            case 0: {
                                if (this.arrowOffset2 - 1 >= 0) {
                                    --this.arrowOffset2;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }

                break;
            }
            case 48: {
                if (this.popupState == 2) {
                    this.bag.scroll(keyCode);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Quest popup keys. The select keys are swallowed, and up/down scroll the dialog only at
     * popupState 1.
     */
    private void handleQuestKey(int keyCode) {
        switch (keyCode) {
            case -7: {
                if (this.popupState > 0) {
                    --this.popupState;
                }
                break;
            }
            case -5:
            case 53: {
                return;
            }
            case -2:
            case 56: {
                switch (this.popupState) {
                    case 1: {
                        this.dialog.scrollDown();
                        break;
                    }
                }
                return;
            }
            case -1:
            case 50: {
                switch (this.popupState) {
                    case 1: {
                        this.dialog.scrollUp();
                        break;
                    }
                }
                return;
            }
        }
    }

    // Draws a vertical scroll bar; the thumb is shown only when the content (F) exceeds the visible part (H)
    public static void drawFrame(Graphics g, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int F, int H, int HP) {
        // The track spans columns x to x+14 and runs from y+7 to y+height-7, leaving 7 px at each
        // end for the cap images.
        DrawUtil.drawLine(g, paramInt1, paramInt2 + 7, paramInt1, paramInt2 + paramInt4 - 7, 7874576);
        DrawUtil.drawLine(g, paramInt1 + 1, paramInt2 + 7, paramInt1 + 1, paramInt2 + paramInt4 - 7, 16316584);
        DrawUtil.drawLine(g, paramInt1 + 2, paramInt2 + 7, paramInt1 + 2, paramInt2 + paramInt4 - 7, 11030592);

        DrawUtil.fillRect(g, paramInt1 + 3, paramInt2 + 7, 8, paramInt4 - 14, 12300434);

        DrawUtil.drawLine(g, paramInt1 + 11, paramInt2 + 7, paramInt1 + 11, paramInt2 + paramInt4 - 7, 11030592);
        DrawUtil.drawLine(g, paramInt1 + 12, paramInt2 + 7, paramInt1 + 12, paramInt2 + paramInt4 - 7, 16300104);
        DrawUtil.drawLine(g, paramInt1 + 13, paramInt2 + 7, paramInt1 + 13, paramInt2 + paramInt4 - 7, 5244928);

        DrawUtil.drawLine(g, paramInt1 + 15 - 1, paramInt2 + 7, paramInt1 + 15 - 1, paramInt2 + paramInt4 - 7, 9461848);

        // Caps are 15x8 regions of frameImage, the top one from source y 0 and the bottom one from
        // source y 8.
        DrawUtil.drawRegion(g, frameImage, paramInt1, paramInt2, 0, 0, 15, 8);
        DrawUtil.drawRegion(g, frameImage, paramInt1, paramInt2 + paramInt4 - 8, 0, 8, 15, 8);

        if (F > H) {
            // The usable length is height-13. The thumb is H/F of it (at least 4 px) and sits at
            // HP/F of it. For height 100, F 300, H 100 and HP 150: length 87, thumb 29, offset 43.
            // Dividing by F only happens when F > H.
            int i = paramInt4 - 2 * 6 - 1;
            int j;
            if ((j = H * i / F) < 4) {
                j = 4;
            }
            int k = HP * i / F;
            if (paramInt2 + k + j > paramInt2 + paramInt4) {
                paramInt2 = paramInt2 + paramInt4 - j - j - 6 - 7;
            }

            DrawUtil.drawLine(g, paramInt1 + 3, paramInt2 + 7 + k + 1, paramInt1 + 3, paramInt2 + 7 + k + j - 1, 3168448);
            DrawUtil.fillRect(g, paramInt1 + 3 + 1, paramInt2 + 7 + k + 1, 5, j - 2, 6850784);
            DrawUtil.drawLine(g, paramInt1 + 3 + 6, paramInt2 + 7 + k + 1, paramInt1 + 3 + 6, paramInt2 + 7 + k + j - 1, 3168448);
            DrawUtil.drawLine(g, paramInt1 + 3 + 7, paramInt2 + 7 + k + 1, paramInt1 + 3 + 7, paramInt2 + 7 + k + j - 1, 2637968);

            DrawUtil.drawRegion(g, scrollBarIcon2, paramInt1 + 3, paramInt2 + 7 + k, 0, 0, 8, 2);
            DrawUtil.drawRegion(g, scrollBarIcon2, paramInt1 + 3, paramInt2 + 7 + k + j - 2, 0, 2, 8, 2);
        }
    }

    /**
     * Reads entry s2.png from the pack s.bmi and decodes the bytes as an image.
     */
    public static Image loadImage(String s, String s2) {
        byte[] data;
        return Image.createImage((data = loader.loadEntry(String.valueOf(s) + ".bmi", String.valueOf(s2) + ".png")), 0, data.length);
    }

    /**
     * Draws the image with A added to the alpha of every pixel that is not fully transparent. This
     * allocates two width*height int arrays on each call.
     */
    private static void drawImageAlpha(Graphics gameGraphics, Image paramImage, int argX, int argY, int A) {
        int width = paramImage.getWidth();
        int height = paramImage.getHeight();
        int[] rgbData = new int[width * height];
        int i;
        int[] finalPixels = new int[rgbData.length];

        // If getRGB throws, rgbData stays all zero, so every pixel keeps alpha 0 and nothing
        // visible is drawn.
        try {
            paramImage.getRGB(rgbData, 0, width, 0, 0, width, height);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        for (i = 0; i < finalPixels.length; i++)
        {
            // The arithmetic shift gives 0 only when the top byte is 0. Adding A<<24 adds A to the
            // alpha byte modulo 256, with the carry dropped, so an opaque pixel with A = 128 ends
            // at alpha 127.
            if (rgbData[i] >> 24 == 0) {
              finalPixels[i] = rgbData[i];
            }
            else {
              finalPixels[i] = (rgbData[i] + (A << 24));
            }
        }
        gameGraphics.drawRGB(finalPixels, 0, width, argX, argY, width, height, true);
    }

    /**
     * Same alpha step as drawImageAlpha, but clipped to a clipWidth x clipHeight box at (x, 8).
     * The image is drawn at x - screenX, so screenX scrolls it inside the box.
     */
    private static void drawClippedImage(Graphics g, Image paramImage, int A, int x, int DrawY, int screenX, int clipX, int clipWidth, int clipHeight) {
        int UIOffset = 8;
        g.setClip(x, UIOffset, clipWidth, clipHeight);

        int width = paramImage.getWidth();
        int height = paramImage.getHeight();
        int[] rgbData = new int[width * height];
        int[] finalPixels = new int[rgbData.length];

        try {
            paramImage.getRGB(rgbData, 0, width, 0, 0, width, height);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < finalPixels.length; i++)
        {
            if (rgbData[i] >> 24 == 0) {
                finalPixels[i] = rgbData[i];
            }
            else {
                finalPixels[i] = (rgbData[i] + (A << 24));
            }
        }
        g.drawRGB(finalPixels, 0, width, x - screenX, UIOffset, width, height, true);
        // The clip is then set to the left half of the screen (halfWidth x fullHeight), not back
        // to whatever clip was active before the call.
        g.setClip(0, 0, GameScreen.halfWidth, GameScreen.fullHeight);
    }

}
