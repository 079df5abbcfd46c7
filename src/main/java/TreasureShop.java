/*
 * Runs an in-game shop for five paid items and keeps each item's purchase progress across
 * sessions. A payment is started in a background PayTask. handleKey then reads PayTask.status on
 * each later key press to credit the item through advanceProgress, or to go back to the detail
 * view. The state field drives both paint and handleKey: 0 is the item list, 1 an item's detail
 * page, 2 waiting for the payment result, and 3 the result text. Progress is stored as record 1 of
 * the "cljPay" record store, and save, load and initSave must all use the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class TreasureShop
{
	/**
	 * Supplies the panel-drawing helpers and the bag whose timers the fourth item extends.
	 */
	private GameCanvas2 engine;

	private GameState gameState;

	/**
	 * Sends needed per item, indexed like soldCounts. The constructor sets each entry to 1, and
	 * the detail text prices an item at twice this count.
	 */
	private int[] maxCounts = { 0, 0, 0, 0, 0 };

	/**
	 * Successful sends recorded so far per item, kept between 0 and maxCounts. Items 1 to 3 reset
	 * to 0 after completing, so they can be bought again, while items 0 and 4 stay at their
	 * maximum.
	 */
	private byte[] soldCounts = new byte[5];

	/**
	 * Only indexes 0, 2 and 4 are ever set, by advanceProgress. Index 0 hides its purchase in the
	 * list once set.
	 */
	private boolean[] unlocked = new boolean[5];

	/**
	 * Starts at 1 and grows by one for each completed purchase of item 2.
	 */
	private int expMultiplier = 1;

	/**
	 * Grows by 2 for each credited send and is shown in the list footer.
	 */
	private int totalSpent = 0;

	/**
	 * Static and shared, reopened by each save, load or initSave call and set back to null after
	 * use.
	 */
	private static RecordStore store;

	/**
	 * Value of GameState.currentScreen taken on entry. It is written back to currentScreen when the player
	 * leaves the shop.
	 */
	private byte savedState;

	/**
	 * Screen mode read by paint and handleKey: 0 list, 1 detail, 2 awaiting payment, 3 result.
	 * open leaves it at -1 for an unrecognised entry, which both methods ignore.
	 */
	private byte state;

	/**
	 * Index into items, details, soldCounts and maxCounts. The list only moves it within 0..3, and
	 * index 4 is reached only through open(4).
	 */
	private byte selected;

	/**
	 * True when the detail page was reached from the list, so that leaving it returns to the list
	 * rather than the saved screen.
	 */
	private boolean fromList;

	private boolean busy;

	private TextPanel[] items;

	private TextPanel[] details;

	private String[] lines;

	/**
	 * Set by advanceProgress when an item reaches its count. handleKey uses it to go to the result
	 * screen even after the count has been reset to 0.
	 */
	private boolean completed;

	public TreasureShop(GameCanvas2 engine, GameState gameState)
	{
		this.maxCounts[0] = 1;
		this.maxCounts[1] = 1;
		this.maxCounts[2] = 1;
		this.maxCounts[3] = 1;
		this.maxCounts[4] = 1;
		this.engine = engine;
		this.gameState = gameState;
		// Builds the text panels now so that paint has panels for every index.
		this.initItems();
	}

	/**
	 * Splits the loaded text at the first '|' and drops any later '|'. For "ab|cd|e", prefix
	 * becomes "ab" and suffix "cde". The PayTask statics are set before the thread starts, so the
	 * task sees them.
	 */
	private void loadIntro()
	{
		String s = null;
		try
		{
			s = this.readText("/yicha.txt");
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		// the resource holds two parts separated by '|'
		String head = "";
		String tail = "";
		boolean pastSeparator = false;
		for (int i = 0; i < s.length(); ++i)
		{
			if (!s.substring(i, i + 1).equals("|"))
			{
				if (!pastSeparator)
				{
					head = String.valueOf(head) + s.substring(i, i + 1);
				} else
				{
					tail = String.valueOf(tail) + s.substring(i, i + 1);
				}
			} else
			{
				pastSeparator = true;
			}
		}
		PayTask.suffix = tail;
		PayTask.prefix = head;
		final PayTask task = new PayTask();
		new Thread(task).start();
	}

	/**
	 * Credits one successful send for the selected item, but only while it is below its maximum.
	 * For example, with item 2 at 0/1 the count reaches 1, so completed is set, the multiplier
	 * goes from 1 to 2, gold and an item are added, and the count resets to 0. The result is saved
	 * to the store before the game's base state is saved.
	 */
	public final void advanceProgress()
	{
		byte b = this.selected;
		if (this.soldCounts[b] + 1 <= this.maxCounts[b])
		{
			totalSpent += 2;
			soldCounts[b]++;
			if (soldCounts[b] == maxCounts[b])
			{
				completed = true;
				switch (b)
				{
				case 0:
					unlocked[b] = true;
					break;
				case 1:
					this.gameState.addGold(80000);
					this.gameState.addItem(0, (byte) 16, 4);
					soldCounts[b] = 0;
					break;
				case 2:
					unlocked[b] = true;
					expMultiplier += 1;
					this.gameState.addGold(20000);
					this.gameState.addItem(0, (byte) 16, 1);
					soldCounts[b] = 0;
					break;
				case 3:
					// Adds 3000 to bag timers 0, 1, 3 and 4, skipping index 2.
					for (int i = 0; i < 5; i++)
					{
						if (i != 2)
						{
							engine.bag.timers[i] += 3000;
						}
					}
					soldCounts[b] = 0;
					break;
				case 4:
					unlocked[b] = true;
					break;
				}
			}
			save();
			this.gameState.saveBaseState();
		}
	}

	public final int getTotalSpent()
	{
		return totalSpent;
	}

	/**
	 * If record 1 starts with -1, the current in-memory values (the field defaults on a new shop)
	 * are written into it first. load then reads the record back in either case.
	 */
	public final void initSave()
	{
		store = GameState.openStore("cljPay");
		if (store != null)
		{
			try
			{
				byte[] data = store.getRecord(1);
				// a first byte of -1 marks a record that has not been written yet
				if (data[0] == -1)
				{
					store = GameState.openStore("cljPay");
					if (store != null)
					{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						try
						{
							byte[] temp;
							for (int i = 0; i < soldCounts.length; i++)
							{
								dos.writeByte(soldCounts[i]);
							}
							for (int i = 0; i < unlocked.length; i++)
							{
								dos.writeBoolean(unlocked[i]);
							}
							dos.writeInt(expMultiplier);
							dos.writeInt(totalSpent);
							dos.close();
							temp = bos.toByteArray();
							store.setRecord(1, temp, 0, temp.length);
							store.closeRecordStore();
						} catch (Exception e)
						{

						}
					}
					store = null;
				}
			} catch (Exception e)
			{
			}
		}
		this.load();
	}

	/**
	 * Writes 18 bytes: five sold counts, five unlocked flags, then the multiplier and the total as
	 * 4-byte ints. This order must match load and initSave.
	 */
	private void save()
	{
		store = GameState.openStore("cljPay");
		if (store != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try
			{
				byte[] temp;
				for (int i = 0; i < soldCounts.length; i++)
				{
					dos.writeByte(soldCounts[i]);
				}
				for (int i = 0; i < unlocked.length; i++)
				{
					dos.writeBoolean(unlocked[i]);
				}
				dos.writeInt(expMultiplier);
				dos.writeInt(totalSpent);
				dos.close();
				temp = bos.toByteArray();
				store.setRecord(1, temp, 0, temp.length);
				store.closeRecordStore();
			} catch (Exception e)
			{

			}
		}
		store = null;
	}

	/**
	 * Reads the fields in the same order save writes them. An exception part-way leaves the
	 * earlier fields already overwritten.
	 */
	private void load()
	{
		store = GameState.openStore("cljPay");
		if (store != null)
		{
			try
			{
				byte[] data = store.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < soldCounts.length; i++)
				{
					soldCounts[i] = dis.readByte();
				}
				for (int i = 0; i < unlocked.length; i++)
				{
					unlocked[i] = dis.readBoolean();
				}
				expMultiplier = dis.readInt();
				totalSpent = dis.readInt();
				dis.close();
				store.closeRecordStore();
			} catch (Exception e2)
			{
			}
		}
		store = null;
	}

	public final void clearBusy()
	{
		busy = false;
	}

	/**
	 * Remembers the current screen as the return target, then switches the game to screen 100.
	 * Entries 0 to 4 open that item's detail page directly, with fromList false. Entry 127 opens
	 * the list at item 0.
	 */
	public final void open(byte entry)
	{
		if (GameCanvas2.verifyHash16())
		{
			return;
		}
		savedState = GameState.currentScreen;
		// Key value 33 is replaced by prevMode, so leaving the shop never restores 33.
		if (savedState == 33)
		{
			savedState = GameState.prevMode;
		}
		this.gameState.changeScreen((byte) 100);
		state = -1;
		selected = -1;
		fromList = false;
		switch (entry)
		{
		case 0:
			state = 1;
			selected = 0;
			break;
		case 1:
			state = 1;
			selected = 1;
			break;
		case 2:
			state = 1;
			selected = 2;
			break;
		case 3:
			state = 1;
			selected = 3;
			break;
		case 4:
			state = 1;
			selected = 4;
			break;
		case 127:
			state = 0;
			selected = 0;
			fromList = true;
			break;
		}
	}

	public final boolean isUnlocked(byte b)
	{
		return unlocked[b];
	}

	public final int getExpMultiplier()
	{
		return expMultiplier;
	}

	/**
	 * Opens item 3's detail page on stages 15, 20, 25 and 30.
	 */
	public final void triggerTip()
	{
		// The latch stays set until clearBusy, even on stages that do not open the shop, so at
		// most one tip opens per field visit (initGame clears it).
		if (!busy)
		{
			busy = true;
			switch (GameState.stageId)
			{
			case 15:
			case 20:
			case 25:
			case 30:
				this.open((byte) 3);
				break;
			}
		}
	}

	/**
	 * Rebuilds every panel. Fresh objects drop any scroll position the old detail panels held. The
	 * list entries call this so the detail text starts from the top.
	 */
	private void initItems()
	{
		items = new TextPanel[5];
		items[0] = new TextPanel((byte) 15,
				"所有物品售价７折，并提高3倍掉宝率。", 14, 154, 211, 121, false);
		items[1] = new TextPanel((byte) 15,
				"购买后立即获得８００００金币，４个五行符。", 14, 154, 211, 121, false);
		items[2] = new TextPanel((byte) 15,
				"每购买一次增加杀敌经验1倍。并赠送2万金币，1枚五行符。死亡后不再有任何损失（首次开通）。",
				14, 154, 211, 121, false);
		items[3] = new TextPanel((byte) 15,
				"立即得到神临金丹（双倍攻击），紫霜云芝，凤羽（无限蓝）效果，持续300秒。",
				14, 154, 211, 121, false);
		items[4] = new TextPanel((byte) 15,
				"开通全部关卡！", 14, 154, 211, 121, false);
		// The tip resource is split into head and tail at '|', as in loadIntro. Each detail text
		// is head + price + item text + tail.
		String s = null;
		try
		{
			s = this.readText("/yichatip.txt");
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		// the resource holds two parts separated by '|'
		String head = "";
		String tail = "";
		boolean pastSeparator = false;
		for (int i = 0; i < s.length(); ++i)
		{
			if (!s.substring(i, i + 1).equals("|"))
			{
				if (!pastSeparator)
				{
					head = String.valueOf(head) + s.substring(i, i + 1);
				} else
				{
					tail = String.valueOf(tail) + s.substring(i, i + 1);
				}
			} else
			{
				pastSeparator = true;
			}
		}
		details = new TextPanel[5];
		details[0] = new TextPanel(
				(byte) 16,
				String.valueOf(head) + (maxCounts[0] * 2) + "元，共需发送" + maxCounts[0]
						+ "条扣费短信。购买后所有物品售价７折，并提高3倍掉宝率。（获取秘宝不再困难）点击确认开始成为幸运达人。"
						+ tail, 14, 44, 193, 160, false);
		details[1] = new TextPanel(
				(byte) 16,
				String.valueOf(head) + (maxCounts[1] * 2) + "元，共需发送" + maxCounts[1]
						+ "条扣费短信。男人不帅可以，没钱可不行！购买后立即获得８００００金币，４个五行符。点击确认立即成为一方富贾。"
						+ tail, 14, 44, 193, 160, false);
		details[2] = new TextPanel(
				(byte) 16,
				String.valueOf(head) + (maxCounts[2] * 2) + "元，共需发送" + maxCounts[2]
						+ "条扣费短信。让您快速登顶，先人一步。每购买一次增加杀敌经验1倍。并赠送2万金币，1枚五行符。死亡后不再有任何损失（首次开通）。点击确认获得超值享受"
						+ tail, 14, 44, 193, 160, false);
		details[3] = new TextPanel(
				(byte) 16,
				String.valueOf(head) + (maxCounts[3] * 2) + "元，共需发送" + maxCounts[3]
						+ "条扣费短信。购买后立即得到神临金丹（双倍攻击），紫霜云芝，"
						+ "凤羽（无限蓝）效果，持续300秒。（阿忆这下牛Ｂ了！）"
						+ "点击确认获取无上快感。" + tail, 14, 44, 193, 160, false);
		details[4] = new TextPanel((byte) 16,
				String.valueOf(head) + (maxCounts[4] * 2) + "元，共需发送"
			+ maxCounts[4] + "条扣费短信。" + "开通全部关卡！"
						+ tail, 14, 44, 193, 160, false);
	}

	/**
	 * Each screen first clears to a rounded full-screen panel, then draws its parts on top.
	 */
	public final void paint(Graphics g)
	{
		switch (this.state)
		{
		case 0:
			DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
			this.engine.drawRoundedPanel(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 16314584);
			this.engine.drawFilledPanel(g, 10, 10, 220, 24, 127, 0);
			DrawUtil.drawString(g, "珍宝阁", 120, 22 - GameScreen.fontHeight / 2, 16755200, 0, 17);
			this.engine.drawFilledPanel(g, 10, 40, 220, 104, 127, 0);

			// Only four entries are listed, so item 4 never appears here.
			String[] items = new String[] { "福星高照", "财源滚滚", "多倍经验", "战神附体" };
			if (this.unlocked[0])
			{
				items[0] = String.valueOf(items[0]) + "(已开启)";
			}
			for (int i = 0; i < items.length; i++)
			{
				// Rows are centred vertically around y 94. With fontHeight 16 and four rows, the
				// first row sits at 94 - 32 = 62. Each row is drawn once at a one-pixel offset and
				// then again in the selection or normal colour.
				DrawUtil.drawString(g, items[i], GameScreen.screenWidth / 2 + 1, 94 - items.length * GameScreen.fontHeight / 2 + i * GameScreen.fontHeight, 0, 17);
				if (i == this.selected)
				{
					DrawUtil.drawString(g, items[i], GameScreen.screenWidth / 2, 93 - items.length * GameScreen.fontHeight / 2 + i * GameScreen.fontHeight, 16711680, 17);
				} else
				{
					DrawUtil.drawString(g, items[i], GameScreen.screenWidth / 2, 93 - items.length * GameScreen.fontHeight / 2 + i * GameScreen.fontHeight, 16777215, 17);
				}
			}
			this.engine.drawFilledPanel(g, 10, 150, 220, 130, 127, 0);
			this.items[this.selected].paint(g);
			this.engine.drawFilledPanel(g, 10, GameScreen.screenHeight - 24 - 10, 220, 24, 127, 0);
			DrawUtil.drawString(g, "已消费" + this.totalSpent + "元", 120, GameScreen.screenHeight - 24 - 10 + 12 - GameScreen.fontHeight / 2, 16777215, 0, 17);
			// Redraws the number alone over the centred footer. Its x is the footer's left edge
			// (120 minus half the full width) plus the width of the label before it.
			DrawUtil.drawString(g, String.valueOf(this.totalSpent), 120 - GameScreen.font.stringWidth("已消费" + this.totalSpent + "元") / 2 + GameScreen.font.stringWidth("已消费"), GameScreen.screenHeight - 24 - 10 + 12 - GameScreen.fontHeight / 2, 16711680, 0, 0);
			DrawUtil.drawString(g, "确定", 15, 310 - GameScreen.fontHeight, 16711680, 0, 0);
			DrawUtil.drawString(g, "返回", GameScreen.screenWidth - 15, 310 - GameScreen.fontHeight, 16777215, 0, 24);
			break;
		case 1:
			DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
			this.engine.drawRoundedPanel(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 16314584);
			this.engine.drawFilledPanel(g, 10, 10, 220, 24, 127, 0);
			switch (this.selected)
			{
			case 0:
				DrawUtil.drawString(g, "福星高照", 120, 22 - GameScreen.fontHeight / 2, 0, 16777215, 17);
				break;
			case 1:
				DrawUtil.drawString(g, "财源滚滚", 120, 22 - GameScreen.fontHeight / 2, 0, 16777215, 17);
				break;
			case 2:
				DrawUtil.drawString(g, "多倍经验", 120, 22 - GameScreen.fontHeight / 2, 0, 16777215, 17);
				break;
			case 3:
				DrawUtil.drawString(g, "战神附体", 120, 22 - GameScreen.fontHeight / 2, 0, 16777215, 17);
				break;
			case 4:
				DrawUtil.drawString(g, "全部关卡", 120, 22 - GameScreen.fontHeight / 2, 0, 16777215, 17);
				break;
			}
			this.engine.drawFilledPanel(g, 10, 40, 220, 168, 127, 0);
			this.details[this.selected].paint(g);
			this.engine.drawFilledPanel(g, 10, 208, 220, 104, 127, 0);
			// The count is drawn twice with a one-pixel offset, and then the number alone is drawn
			// again just after the label text.
			DrawUtil.drawString(g, "已发送" + this.soldCounts[this.selected] + "条", 19, 211, 0, 0);
			DrawUtil.drawString(g, "已发送" + this.soldCounts[this.selected] + "条", 18, 210, 16777215, 0);
			DrawUtil.drawString(g, String.valueOf(this.soldCounts[this.selected]), 18 + GameScreen.font.stringWidth("已发送"), 210, 16711680, 0);
			DrawUtil.drawString(g, "需发送" + this.maxCounts[this.selected] + "条", 19, 211 + GameScreen.fontHeight, 0, 0);
			DrawUtil.drawString(g, "需发送" + this.maxCounts[this.selected] + "条", 18, 210 + GameScreen.fontHeight, 16777215, 0);
			DrawUtil.drawString(g, String.valueOf(this.maxCounts[this.selected]), 18 + GameScreen.font.stringWidth("需发送"), 210 + GameScreen.fontHeight, 16711680, 0);
			if (this.selected == 2)
			{
				DrawUtil.drawString(g, "当前经验倍数" + this.expMultiplier + "倍", 19, 211 + 2 * GameScreen.fontHeight, 0, 0);
				DrawUtil.drawString(g, "当前经验倍数" + this.expMultiplier + "倍", 18, 210 + 2 * GameScreen.fontHeight, 16777215, 0);
				DrawUtil.drawString(g, String.valueOf(this.expMultiplier), 18 + GameScreen.font.stringWidth("当前经验倍数"), 210 + 2 * GameScreen.fontHeight, 16711680, 0);
			}
			DrawUtil.drawString(g, "确定", 15, 310 - GameScreen.fontHeight, 16711680, 0, 0);
			DrawUtil.drawString(g, "返回", GameScreen.screenWidth - 15, 310 - GameScreen.fontHeight, 16777215, 0, 24);
			break;
		case 2:
			DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
			this.engine.drawRoundedPanel(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 16314584);
			this.engine.drawFilledPanel(g, 10, 10, 220, 300, 127, 0);
			// Status 1 shows success, 2 and 3 failure, and 4 in progress. Any other status draws
			// only the blank panel.
			switch (PayTask.status)
			{
			case 1:
				DrawUtil.drawString(g, "操作成功", GameScreen.screenWidth / 2 + 1, (GameScreen.screenHeight - GameScreen.fontHeight) / 2 + 1, 0, 17);
				DrawUtil.drawString(g, "操作成功", GameScreen.screenWidth / 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2, 16777215, 17);
				break;
			case 2:
			case 3:
				DrawUtil.drawString(g, "操作失败", GameScreen.screenWidth / 2 + 1, (GameScreen.screenHeight - GameScreen.fontHeight) / 2 + 1, 0, 17);
				DrawUtil.drawString(g, "操作失败", GameScreen.screenWidth / 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2, 16777215, 17);
				break;
			case 4:
				DrawUtil.drawString(g, "正在进行，请稍后", GameScreen.screenWidth / 2 + 1, (GameScreen.screenHeight - GameScreen.fontHeight) / 2 + 1, 0, 17);
				DrawUtil.drawString(g, "正在进行，请稍后", GameScreen.screenWidth / 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2, 16777215, 17);
				break;
			}
			break;
		case 3:
			paintTips(g);
			break;
		}
	}

	private void paintTips(Graphics g)
	{
		DrawUtil.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
		this.engine.drawRoundedPanel(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true, 16314584);
		this.engine.drawFilledPanel(g, 10, 10, 220, 300, 127, 0);
		for (int i = 0; i < this.lines.length; i++)
		{
			DrawUtil.drawString(g, this.lines[i], 16, 16 + i * GameScreen.fontHeight, 0, 0);
			DrawUtil.drawString(g, this.lines[i], 15, 15 + i * GameScreen.fontHeight, 16777215, 0);
		}
		// Item 4 has no path back to the shop from this screen, so its label is hidden.
		if (this.selected != 4)
		{
			DrawUtil.drawString(g, "珍宝阁", 15, 305 - GameScreen.fontHeight, 16711680, 0, 0);
		}
		DrawUtil.drawString(g, "返回游戏", GameScreen.screenWidth - 15, 305 - GameScreen.fontHeight, 16777215, 0, 24);
	}

	/**
	 * Dispatches on state. In state 2 the key's value is ignored, and the press only triggers a
	 * check of the current PayTask.status.
	 */
	public final void handleKey(int key)
	{
		switch (this.state)
		{
		case 0:
			switch (key)
			{
			case -7:
				GameState.currentScreen = this.savedState;
				break;
			case -6:
			case -5:
			case 53:
				// Item 0 cannot be bought again once unlocked. The others always open their detail
				// page.
				switch (this.selected)
				{
				case 0:
					if (!this.unlocked[0])
					{
						this.state = 1;
						this.fromList = true;
					}
					break;
				default:
					state = 1;
					this.fromList = true;
					break;
				}
				break;
			case -1:
			case 50:
				if (this.selected - 1 >= 0)
				{
					this.selected--;
				}
				this.initItems();
				break;
			case -2:
			case 56:
				// The bound of 4 keeps the list selection on the four shown entries.
				if (this.selected + 1 < 4)
				{
					this.selected++;
				}
				this.initItems();
				break;
			}
			break;
		case 1:
			switch (key)
			{
			case -7:
				if (this.fromList)
				{
					this.state = 0;
				} else
				{
					GameState.currentScreen = this.savedState;
				}
				break;
			case -6:
				// Clears completed before a new payment, so a result from an earlier purchase does
				// not carry over.
				this.completed = false;
				this.loadIntro();
				this.state = 2;
				break;
			case -1:
			case 50:
				this.details[this.selected].scrollUp();
				break;
			case -2:
			case 56:
				this.details[this.selected].scrollDown();
				break;
			}
			break;
		case 2:
			switch (PayTask.status)
			{
			case 1:
				// Credits the send once, then leaves state 2 in both branches, so later presses do
				// not credit it again.
				this.advanceProgress();
				// With one send per item, a credited send always sets completed, so the result
				// screen follows. The return to state 1 only happens while more sends are needed.
				if (this.soldCounts[this.selected] != this.maxCounts[this.selected] && !this.completed)
				{
					this.state = 1;
				} else
				{
					byte b = this.selected;
					switch (b)
					{
					case 0:
						this.lines = Random.wrapText("商店内所有物品为7折，掉宝率提高3倍", GameScreen.font, 210);
						break;
					case 1:
						this.lines = Random.wrapText("已获得8万金币、4个五行符。", GameScreen.font, 210);
						break;
					case 2:
						this.lines = Random.wrapText("已获得多倍经验。当前经验倍数" + this.expMultiplier + "倍", GameScreen.font, 210);
						break;
					case 3:
						this.lines = Random.wrapText("所有时效性道具已持续增加5分钟", GameScreen.font, 210);
						break;
					case 4:
						this.lines = Random.wrapText("已开通全部关卡！", GameScreen.font, 210);
						break;
					}
					this.state = 3;
				}
				break;
			case 4:
				break;
			// Any status other than 1 or 4 returns to the detail page without crediting.
			default:
				this.state = 1;
			}
			break;
		case 3:
			switch (key)
			{
			case -7:
				switch (this.selected)
				{
				// After item 4 the screen leaves to scene 3 and saves both game and map data,
				// instead of returning to the saved screen.
				case 4:
					this.engine.releaseByState((byte) 4);
					this.engine.loadScene((byte) 3);
					GameState.saveBaseGame();
					this.gameState.saveMapData();
					break;
				default:
					GameState.currentScreen = this.savedState;
					break;
				}
				break;
			case -6:
				switch (this.selected)
				{
				case 4:
					break;
				// Returns to the list with fresh panels. fromList is not changed here.
				default:
					this.state = 0;
					this.initItems();
					break;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Reads the whole resource in 255-byte chunks and decodes it as UTF-8. It returns an empty
	 * string if the resource cannot be opened, and null when verifyHash16 is true.
	 */
	private String readText(String resourcePath)
	{
		if (GameCanvas2.verifyHash16())
		{
			return null;
		}
		InputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String text = "";
		byte[] buffer = new byte[255];
		int bytesRead = 0;
		try
		{
			is = GameCanvas2.openResource(this.getClass(), resourcePath);
			if (is != null)
			{
				while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0)
				{
					bos.write(buffer, 0, bytesRead);
				}
				byte[] file = bos.toByteArray();
				is.close();
				text = new String(file, "UTF-8");
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return text;
	}
}
