/*
 * Runs the title sequence, the main menu, the in-game menus (hero status, equipment, skills,
 * storage, quest, save/load and settings), the shop and the share confirmation screens, all
 * selected by one integer state. update(elapsed) reads held keys from GameCanvas, changes the
 * cursor, tab, dialog and shop fields, and edits the static SaveData tables. paint(g) then draws
 * the screen for the same state and loads its images on first use. setState resets the cursor,
 * tab, hero index, keys and text scrolling, so any value that must survive a screen change is
 * saved before the call and restored after it. Many handlers act on game.menu rather than this, so
 * those fields are shared between two views. Shop rows, quantities and itemCounts are parallel
 * arrays that must stay index-aligned with the list being drawn.
 */
package unnamed;

import common.com.mbounce.game.midlet.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
	private int screenWidth;
	private int screenHeight;
	/**
	 * Screen number that both update and paint switch on; 0 draws and handles nothing.
	 */
	private int state = 0;
	/**
	 * Position in stepStates during the startup sequence; once it equals stepStates.length the
	 * main menu opens.
	 */
	private int stepIndex = 0;
	/**
	 * Maps each main-menu cursor position to the action code handled in state 8; the identity
	 * table keeps the cursor and the action number equal.
	 */
	private int[] menuOptions;
	/**
	 * Startup screens in the order they are shown, filled in by the constructor.
	 */
	private int[] stepStates;
	private GameCanvas game;
	/**
	 * Lazily filled cache of the four hero portrait sprites, shared by every instance and emptied
	 * by releaseImages.
	 */
	public static Sprite[] headSprites;
	public boolean soundOn;
	public SoundPlayer soundPlayer;//声音播放
	public static boolean firstLaunch = true;
	public static SmsSender sender;
	public static SmsSender receiver;
	/**
	 * Milliseconds spent on the current timed startup screen, summed from the elapsed argument of
	 * update.
	 */
	private int stepTimer = 0;
	private Image stepImage;
	private int splashFrames = 0;
	private Sprite laohujiSprite;
	/**
	 * Chooses the StaticData id list the shop shows and buys from: 0 typeTwoIds, 1 typeOneIds, 2
	 * basicIds.
	 */
	public byte shopCategory = 0;
	/**
	 * 0 means the shop is buying at full price; 1 means it is selling the player's own items at
	 * half price from listItems.
	 */
	public int shopMode = 0;
	private Image watermark;
	/**
	 * Item ids offered while selling, built by loadSellList in the same order as itemCounts.
	 */
	private short[] listItems = null;
	public int pendingAction = 0;
	private Image bgImage;
	private Image cloudImage;
	private Image gameNameImage;
	private Image birdImage;
	private Image itemBgImage;
	private Sprite jianSprite;
	private Sprite arrowSprite;
	private Sprite niaoSprite;
	private Sprite[] headIcons;
	/**
	 * Grows by one each frame the sword falls, so every step down is 10 px longer than the last.
	 */
	private int fallStep = 0;
	private int jianY = 184;//剑的Y坐标
	private boolean introPlaying = true;//开始动画正在播放标识
	private int birdX = 0;//鸟的X坐标
	private int birdY = 200;//鸟的Y坐标
	private boolean shaking = false;//背景颤动标识
	private int titleY = 25;//游戏名称剪切点的Y坐标
	private int titleRevealHeight = 0;
	/**
	 * Height of the title background revealed so far; it grows 10 px per frame.
	 */
	private int bgScrollY = 0;
	/**
	 * Positions of the four hero portraits on the finished title screen, indexed like headIcons.
	 */
	private int[] headX = {0, 290, -43, 240};
	private int[] headY = {266, 240, 242, 266};
	/**
	 * Set once the title animation has shown the menu; until then state 8 drops all keys so input
	 * waits for the intro.
	 */
	private boolean itemListShown = false;
	private Font normalFont = Font.getFont(0, 0, 8);
	private Font boldFont = Font.getFont(0, 1, 8);
	private Font smallFont = Font.getFont(0, 0, 0);
	private ScrollingText textPanel = new ScrollingText(0xfef6ae, normalFont);
	private Image confirmImage = null;//确定图标
	private Image cancelImage = null;//取消图标
	/**
	 * Row numbers into the zi1 glyph strip; a row is picked by clipping to one glyph height and
	 * shifting the image up.
	 */
	private static byte[] rowOffsetsA = {0, 1, 9, 3, 4, 2, 5, 6, 7, 8};
	/**
	 * Row numbers into the zi2 glyph strip, used for equipment slot labels and for the tab labels
	 * of the storage and save screens.
	 */
	private static byte[] rowOffsetsB = {6, 7, 8, 9, 10, 0, 1, 2, 3, 4, 5};
	private Image attrBgBlack = null;
	private Image attrBgGray = null;
	private Image attrBigGray = null;
	private Image glyphImage1 = null;
	private Image glyphImage2 = null;
	private Image glyphImage4 = null;
	private Image glyphImage5 = null;
	private Image numberImage = null;
	private Image nameImage = null;
	private Sprite leftArrow = null;
	private Sprite rightArrow = null;
	/**
	 * Page of the hero status screen; the 4096 key sets 0 and the 8192 key sets 1.
	 */
	private int detailView = 0;
	/**
	 * Hero id whose data the status, equipment, skill and swap screens read; it comes from
	 * game.items and is zeroed by setState.
	 */
	private int selectedIndex = 0;
	private Vector visibleItems = null;
	/**
	 * First row of the scrolling window; scrollEnd is its inclusive last row and visibleCount is
	 * how many rows are drawn.
	 */
	private int scrollStart = 0;
	private int scrollEnd = 0;
	private int visibleCount = 0;
	/**
	 * Chosen buy or sell count for each shop row, aligned by index with the shown id list and with
	 * itemCounts.
	 */
	public int[] quantities = null;
	/**
	 * Action that the 0x400000 key runs in state 29; -1 means none and 0 starts the share send.
	 */
	private byte confirmAction = -1;
	private String progressText = null;
	/**
	 * Sum over every shop row of unit price times quantity, recomputed whenever a quantity
	 * changes.
	 */
	public int totalPrice = 0;
	/**
	 * How many of each shop row the player owns; in sell mode it also caps the quantity that can
	 * be chosen.
	 */
	public byte[] itemCounts = null;
	/**
	 * Equipment slot column of the selected hero, used to index SaveData.equipment and
	 * SaveData.slots.
	 */
	private int selectedCol = 0;
	public int cursor = 0;
	/**
	 * Cursor position saved on entry to a sub-screen and restored when that screen returns.
	 */
	public int savedCursor = 0;
	private int tabIndex;
	private boolean detailOpen = false;
	/**
	 * 0 when the open item restores HP or MP, 1 when it adds one ultimate-skill use to the chosen
	 * hero.
	 */
	private int detailMode = 0;
	/**
	 * Index into game.items for the hero picked in the storage detail popup.
	 */
	private int heroCursor = 0;
	public boolean noticeShown = false;
	public boolean dialogOpen = false;
	public int dialogSelection = 0;
	private String dialogMessage = null;
	/**
	 * 2 draws a message-only box; other values draw the option list, with the message above it
	 * when one is set.
	 */
	private byte dialogType = 0;
	public String[] dialogOptions = null;
	private ScrollingText greenTextBox;
	private ScrollingText blackTextBox;
	private static Image smallFrameImage = null;//小框
	private static Image bigFrameImage = null;//大框
	/**
	 * Frames counted since a send reported success or failure; the result is applied once 15 are
	 * reached.
	 */
	private int sendTicks = 0;
	/**
	 * Number of successful sends needed before a share completes; set in the constructor from the
	 * pack settings.
	 */
	public static byte shareGoal = 1;
	/**
	 * Index into SaveData.statusFlags of the share whose progress is being counted.
	 */
	public static byte shareIndex = 0;
	public boolean paused;
	public int textIndex;

	/**
	 * Starts the view on the first startup screen, creates the two SmsSender objects and the text
	 * boxes, and loads the music tables into a new SoundPlayer.
	 */
	public GameView(GameCanvas game) {
		Font.getFont(0, 1, 0);
		String[] numberLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
		String[] defaultRecord = {"百里香", "400", "0", "5"};
		greenTextBox = new ScrollingText(0x00ff00, normalFont);
		blackTextBox = new ScrollingText(0x000000, normalFont);
		sendTicks = 0;
		int[] layout = {0, screenWidth};
		this.game = game;
		this.stepIndex = 0;
		this.state = 0;
		sender = new SmsSender();
		firstLaunch = false;
		receiver = new SmsSender();
		// The share goal depends on the pack's message count: with a count of 1 and both extra
		// values present it is 2/1+1 = 3, with a count of 1 otherwise it is 2, and with a count of
		// 2 it is 2/2 = 1.
		if (MainMIDlet.packInfo.getSmsCount() == 1 && MainMIDlet.packInfo.getExtraCode() != null && MainMIDlet.packInfo.getExtraNumber() != null) {
			shareGoal = (byte) (2 / MainMIDlet.packInfo.getSmsCount() + 1);
		} else {
			shareGoal = (byte) (2 / MainMIDlet.packInfo.getSmsCount());
		}
		// The startup order is screen 11, then 12 (each timed), then 13, which asks about sound.
		stepStates = new int[]{11, 12, 13};
		menuOptions = new int[]{0, 1, 2, 3, 4, 5};
		// Screen size is copied from the canvas here, after the layout array above was built with
		// the default 0.
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		// stepIndex is 0, so the view begins in state 11.
		this.state = stepStates[stepIndex];
		soundPlayer = new SoundPlayer();
		soundPlayer.load(MidiFiles.midiFiles, MidiFiles.midiTypes);
	}

	/**
	 * Loads head0 to head3 on first request and keeps them in the shared cache; any index past the
	 * fourth returns null instead of loading.
	 */
	public static Sprite getHeadSprite(int index) {
		if (headSprites == null) headSprites = new Sprite[4];
		if (index >= headSprites.length) return null;
		if (headSprites[index] == null) {
			headSprites[index] = new Sprite("head" + index + ".bin", "head" + index + ".png");
		}
		return headSprites[index];
	}

	// Key arguments of GameCanvas.isKeyHeld are the canvas' key bit masks.
	public final void update(int elapsed) {
		// Each branch handles one screen; after a key is acted on, resetKeys clears it so one
		// press moves only one step.
		switch (state) {
			case 0:
				return;
			case 1: {//读取存档列表
				if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						// Adding the option count before the modulo keeps the result at or above
						// zero: from 0, (0-1+2)%2 = 1.
						dialogSelection = (dialogSelection - 1 + 2) % 2;
					} else {
						cursor = (cursor - 1 + 3) % 3;
					}
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						dialogSelection = (dialogSelection + 1) % 2;
					} else {
						cursor = (cursor + 1) % 3;
					}
				} else if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						hideDialog();
					} else {
						setState(8);
						cursor = savedCursor;
					}
				} else if (GameCanvas.isKeyHeld(4259840)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						// A save is loaded only when the slot holds data and the second dialog
						// option was picked; any other choice just closes the dialog.
						if (SaveData.slotMapIds[cursor] != -1 && dialogSelection == 1) {
							GameCanvas.saveData = SaveData.load(cursor);
							GameCanvas.setState((byte) 2);
							game.play.setState(7);
						}
						hideDialog();
					} else {
						// The first confirm opens a dialog, a message for an empty slot or the
						// read/cancel options; the second confirm acts on it.
						if (SaveData.slotMapIds[cursor] == -1) {
							showDialog((byte) 2, "没有存档", null);
						} else {
							showDialog((byte) 0, null, GameText.cancelReadOptions);
						}
					}
				}
				break;
			}
			case 2: {//声音设置
				if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					// The cursor wraps over the yes/no choices; confirming with 0 turns music on
					// and any other choice turns it off.
					cursor = (cursor - 1 + GameText.yesNoChoices.length) % GameText.yesNoChoices.length;
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					cursor = (cursor + 1) % GameText.yesNoChoices.length;
				} else if (GameCanvas.isKeyHeld(4259840)) {
					GameCanvas.resetKeys();
					if (cursor == 0) {
						// The soundOn checks avoid restarting music that is already playing or
						// stopping music that is already off.
						if (!soundOn) {
							soundPlayer.play(0, true);
							soundOn = true;
						}
					} else if (soundOn) {
						soundPlayer.stop();
						soundOn = false;
					}
					setState(8);
					cursor = savedCursor;
				} else if (GameCanvas.isKeyHeld(8388608)) {
					setState(8);
					cursor = savedCursor;
				}
				break;
			}
			case 3:
			case 4: {//帮助、关于
				if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					// Scrolls the most recently registered scrolling text, which on these screens
					// is the page drawMessageBox registered.
					ScrollingText.scrollEntry(ScrollingText.getCount() - 1, false);
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					ScrollingText.scrollEntry(ScrollingText.getCount() - 1, true);
				} else if (GameCanvas.isKeyHeld(8388608)) {
					setState(8);
					cursor = savedCursor;
				}
				break;
			}
			case 5: {
				if (GameCanvas.isKeyHeld(4259840)) {
					GameCanvas.running = false;//游戏退出
				}
				break;
			}
			case 6:
			case 7: {
				if (GameCanvas.isKeyHeld(8388608)) {
					setState(8);
				}
				break;
			}
			case 8: {//主菜单
				// While the title intro is still running, keys are dropped each frame so no menu
				// choice can be made early.
				if (!itemListShown) GameCanvas.resetKeys();
				if (GameCanvas.isKeyHeld(65536)) {
					GameCanvas.resetKeys();
					// Remembered so that returning from a sub-screen puts the cursor back on the
					// same menu entry.
					savedCursor = cursor;
					switch (menuOptions[cursor]) {
						case 0:
							// New game: loads fresh data through slot -1, sets up the first row,
							// opens the intro story in state 28 and frees the title images.
							GameCanvas.saveData = SaveData.load(-1);
							SaveData.initFirstRow();
							setState(28);
							clearImages();
							break;
						case 1:
							setState(1);
							clearImages();
							break;
						case 2:
							setState(2);
							// Preselects the current sound setting: row 0 when music is on, row 1
							// when it is off.
							cursor = soundOn ? 0 : 1;
							break;
						case 3:
							setState(3);
							break;
						case 4:
							setState(4);
							break;
						case 5:
							GameCanvas.running = false;//游戏退出
							break;
						case 6:
							break;
						case 7:
							setState(7);
							break;
					}
				} else if (GameCanvas.isKeyHeld(16384) || GameCanvas.isKeyHeld(16)) {
					GameCanvas.resetKeys();
					// Adding length - 1 steps back one place with wrap: with 6 options, cursor 0
					// becomes 5.
					cursor = (cursor + menuOptions.length - 1) % menuOptions.length;
				} else if (GameCanvas.isKeyHeld(32768) || GameCanvas.isKeyHeld(64)) {
					GameCanvas.resetKeys();
					cursor = (cursor + 1) % menuOptions.length;
				}
				break;
			}
			case 10: {//退出确认
				if (GameCanvas.isKeyHeld(4194304)) {
					GameCanvas.resetKeys();
					GameCanvas.running = false;
				} else if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					setState(8);
					watermark = null;
				}
				break;
			}
			case 11:
			case 12: {//启动画面
				stepTimer += elapsed;
				// After more than 4000 ms the next startup screen starts; clearing stepImage makes
				// paint load that screen's image.
				if (stepTimer > 4000) {
					stepIndex++;
					if (stepIndex == stepStates.length) {
						setState(8);
						break;
					}
					stepTimer = 0;
					stepImage = null;
					state = stepStates[stepIndex];
				}
				break;
			}
			case 13: {//是否开启声音
				// Waits until one of the two soft keys is held; 0x400000 turns sound on and starts
				// track 0, the other leaves it off.
				if (!GameCanvas.isKeyHeld(4194304) && !GameCanvas.isKeyHeld(8388608)) break;
				if (GameCanvas.isKeyHeld(4194304)) {
					soundOn = true;
					soundPlayer.play(0, true);
				} else {
					soundOn = false;
				}
				GameCanvas.resetKeys();
				stepIndex++;
				if (stepIndex == stepStates.length) {
					stepImage = null;
					setState(8);
					break;
				}
				stepTimer = 0;
				stepImage = null;
				state = stepStates[stepIndex];
				break;
			}
			case 14: {
				// Any key ends this screen, moving on in stepStates or to the main menu when none
				// are left.
				if (GameCanvas.anyKeyHeld()) {
					stepIndex++;
					if (stepIndex == stepStates.length) {
						stepImage = null;
						setState(8);
						break;
					}
					stepTimer = 0;
					stepImage = null;
					state = stepStates[stepIndex];
					GameCanvas.resetKeys();
				}
				break;
			}
			case 20: {//人物属性
				if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					returnToMenu(true);
				} else if (GameCanvas.isKeyHeld(16384)) {
					GameCanvas.resetKeys();
					int size = game.items.size();
					// game.items holds hero ids as strings; tabbing wraps through them and parses
					// the new one, so items {"0","2"} at tab 0 going back gives tab 1 and hero 2.
					tabIndex = (tabIndex - 1 + size) % size;
					this.selectedIndex = Integer.parseInt(game.items.elementAt(tabIndex).toString());
				} else if (GameCanvas.isKeyHeld(32768)) {
					GameCanvas.resetKeys();
					int size = game.items.size();
					tabIndex = (tabIndex + 1) % size;
					this.selectedIndex = Integer.parseInt(game.items.elementAt(tabIndex).toString());
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					if (detailView == 1) {
						detailView = 0;
					}
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					if (detailView == 0) {
						detailView = 1;
					}
				}
				break;
			}
			case 21: {//装备栏
				if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					// This screen's dialog lives on game.menu, so its flag, selection and cursor
					// are read and written there.
					if (game.menu.dialogOpen) {
						game.menu.dialogOpen = false;
					} else {
						returnToMenu(true);
					}
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					// Without a dialog the cursor moves over five equipment slots; with one it
					// moves over the equip options.
					int size = game.menu.dialogOpen ? GameText.equipOptions.length : 5;
					if (game.menu.dialogOpen) {
						game.menu.dialogSelection = (game.menu.dialogSelection - 1 + size) % size;
					} else {
						game.menu.cursor = (game.menu.cursor - 1 + size) % size;
					}
					// The slot column follows this view's cursor, and TextPager.reset restarts the
					// description text for the new slot.
					this.selectedCol = cursor;
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					int size = game.menu.dialogOpen ? GameText.equipOptions.length : 5;
					if (game.menu.dialogOpen) {
						game.menu.dialogSelection = (game.menu.dialogSelection + 1) % size;
					} else {
						game.menu.cursor = (game.menu.cursor + 1) % size;
					}
					this.selectedCol = cursor;
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(16384)) {
					GameCanvas.resetKeys();
					int size = game.items.size();
					tabIndex = (tabIndex - 1 + size) % size;
					this.selectedIndex = Integer.parseInt(game.items.elementAt(tabIndex).toString());
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(32768)) {
					GameCanvas.resetKeys();
					int size = game.items.size();
					tabIndex = (tabIndex + 1) % size;
					this.selectedIndex = Integer.parseInt(game.items.elementAt(tabIndex).toString());
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(0x10000 | 0x400000)) {
					GameCanvas.resetKeys();
					// An occupied slot opens a dialog on the first confirm; the second confirm
					// either opens the swap list or unequips.
					if (SaveData.equipment[this.selectedIndex][this.selectedCol] != -1) {
						if (!game.menu.dialogOpen) {
							game.menu.showDialog((byte) 0, null, GameText.equipOptions);
						} else {
							game.menu.dialogOpen = false;
							if (game.menu.dialogSelection == 0) {
								this.dialogSelection = cursor;
								int selected = this.selectedIndex;
								// setState clears selectedIndex, so the hero is saved before the
								// call and put back after it.
								setState(26);
								this.selectedIndex = selected;
								resetScroll(7);
							} else {
								// 卸下当前装备，放回背包
								int selected = this.selectedIndex;
								int position = this.selectedCol;
								byte item = SaveData.equipment[selected][position];
								int found = 0;
								// The removed item joins an existing stack with the same id, else
								// a new stack of one is added to the slot's bag.
								for (int i = 0; i < SaveData.slots[selected][position].size(); i++) {
									byte[] itemData = (byte[]) SaveData.slots[selected][position].elementAt(i);
									if (item == itemData[0]) {
										itemData[1]++;
										found = 1;
										break;
									}
								}
								if (found == 0) {
									SaveData.slots[selected][position].addElement(new byte[]{item, 1});
								}
								// Column 3 of the item's stats is the skill it grants; that skill
								// is dropped from the hero's skill list.
								short prevSkill = item != -1 ? StaticData.itemStats[item][3] : -1;
								SaveData.heroSkills[selected].removeElement(new Byte((byte) prevSkill));
								// Mode 1 subtracts the item's stat bonuses from the hero before
								// the slot is marked empty with -1.
								applyStatChange(selected, item, 1);
								SaveData.equipment[selected][position] = -1;
							}
						}
					} else if (SaveData.slots[this.selectedIndex][this.selectedCol].size() == 0) {
						if (!game.menu.dialogOpen) {
							game.menu.showDialog((byte) 2, "没有装备可以更换！", null);
						} else {
							hideDialog();
						}
					} else {
						// An empty slot with spare items goes straight to the swap list, keeping
						// hero and column across setState.
						int selected = this.selectedIndex;
						int position = this.selectedCol;
						setState(26);
						resetScroll(7);
						this.selectedIndex = selected;
						this.selectedCol = position;
					}
				}
				break;
			}
			case 22: {//技能列表
				if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					returnToMenu(true);
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					int size = SaveData.heroSkills[this.selectedIndex].size();
					// The size check avoids a modulo by zero when the hero has no skills.
					if (size > 0) {
						game.menu.cursor = (game.menu.cursor - 1 + size) % size;
					}
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					int size = SaveData.heroSkills[this.selectedIndex].size();
					if (size > 0) {
						game.menu.cursor = (game.menu.cursor + 1) % size;
					}
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(16384)) {
					GameCanvas.resetKeys();
					int size = game.items.size();
					tabIndex = (tabIndex - 1 + size) % size;
					this.selectedIndex = Integer.parseInt(game.items.elementAt(tabIndex).toString());
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(32768)) {
					GameCanvas.resetKeys();
					int size = game.items.size();
					tabIndex = (tabIndex + 1) % size;
					this.selectedIndex = Integer.parseInt(game.items.elementAt(tabIndex).toString());
					TextPager.reset();
				}
				break;
			}
			case 23: {//物品栏
				// While the hero picker is open, keys go to it and, when a message is showing,
				// only close that message.
				if (detailOpen) {
					if (dialogOpen) {
						if (GameCanvas.isKeyHeld(0x10000 | 0x400000 | 0x800000)) {
							GameCanvas.resetKeys();
							hideDialog();
						}
						break;
					}
					if (GameCanvas.isKeyHeld(8388608)) {
						GameCanvas.resetKeys();
						detailOpen = false;
					} else if (GameCanvas.isKeyHeld(0x400000 | 0x10000)) {
						GameCanvas.resetKeys();
						int heroIdx = Integer.parseInt(game.items.elementAt(heroCursor).toString());
						if (detailMode == 0) {
							byte[] item = (byte[]) SaveData.items.elementAt(cursor);
							boolean used = false;//体力和内力一起恢复时只用一件
							// Column 4 is a percentage of max HP: with max 400, value 30 and HP
							// 100, the new HP is 100 + 400*30/100 = 220, capped at 400.
							if (StaticData.itemStats[item[0]][4] > 0) {//HP
								int health = SaveData.grid[heroIdx][2];
								int maxHealth = BattleScene.maxHp(heroIdx, SaveData.grid[heroIdx][1]);
								if (health < maxHealth) {
									int change;
									if ((change = health + maxHealth * StaticData.itemStats[item[0]][4] / 100) > maxHealth) {
										change = maxHealth;
									}
									SaveData.grid[heroIdx][2] = change;
									used = true;
									// A count of 0 is left untouched; the stack is removed when a
									// use brings it to 0, and the picker closes with the cursor
									// reset.
									if (item[1] > 0) {
										item[1]--;//使用了一件道具,数量减少一个.
										if (item[1] == 0) {
											SaveData.items.removeElementAt(cursor);//数量为0时移除该道具
											detailOpen = false;
											cursor = 0;
										}
									}
								} else {
									showDialog((byte) 2, "状态已满！", null);
								}
							}
							// Items with no MP part stop here, after any HP change above.
							if (StaticData.itemStats[item[0]][5] <= 0) {//MP
								break;
							}
							int mana = SaveData.grid[heroIdx][3];
							int maxMana = BattleScene.maxMp(heroIdx, SaveData.grid[heroIdx][1]);
							// Full MP shows a message only when the HP part did nothing, so a
							// mixed item that healed gives no warning.
							if (mana >= maxMana) {
								if (!used) {
									showDialog((byte) 2, "状态已满！", null);
								}
								break;
							}
							int change;
							// The same percentage formula as HP, using column 5 and the hero's max
							// MP.
							if ((change = mana + maxMana * StaticData.itemStats[item[0]][5] / 100) > maxMana) {
								change = maxMana;
							}
							SaveData.grid[heroIdx][3] = change;
							// One item pays for both effects, so its count drops here only when
							// the HP part did not already use it.
							if (item[1] > 0 && !used) {
								item[1]--;//使用了一件道具,数量减少一个.
								if (item[1] == 0) {
									SaveData.items.removeElementAt(cursor);//数量为0时移除该道具
									detailOpen = false;
									cursor = 0;
								}
							}
							hideDialog();
						} else {
							byte[] item = (byte[]) SaveData.items.elementAt(cursor);
							if (item[1] > 0) {
								// Mode 1 items add one ultimate-skill use to the picked hero and
								// use up one item.
								SaveData.ultimateCounts[heroIdx]++;
								item[1]--;
								if (item[1] == 0) {
									SaveData.items.removeElementAt(cursor);
									detailOpen = false;
									cursor = 0;
								}
							}
						}
					} else if (GameCanvas.isKeyHeld(4096)) {
						GameCanvas.resetKeys();
						heroCursor = (heroCursor - 1 + game.items.size()) % game.items.size();
					} else if (GameCanvas.isKeyHeld(8192)) {
						GameCanvas.resetKeys();
						heroCursor = (heroCursor + 1) % game.items.size();
					}
					break;
				}
				if (GameCanvas.isKeyHeld(0x400000 | 0x10000)) {
					GameCanvas.resetKeys();
					// The picker opens only on tab 0 with at least one item; stat column 1 equal
					// to 2 picks mode 1.
					if (tabIndex == 0 && SaveData.items.size() > 0) {
						detailOpen = true;
						byte[] item = (byte[]) SaveData.items.elementAt(cursor);
						if (StaticData.itemStats[item[0]][1] == 2) {
							detailMode = 1;
						} else {
							detailMode = 0;
						}
						heroCursor = 0;
					}
				} else if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					returnToMenu(true);
				} else if (GameCanvas.isKeyHeld(16384)) {
					GameCanvas.resetKeys();
					cursor = 0;
					// Changing tabs resets the cursor, since each tab shows a list of a different
					// length.
					game.menu.tabIndex = (game.menu.tabIndex - 1 + 3) % 3;
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(32768)) {
					GameCanvas.resetKeys();
					cursor = 0;
					game.menu.tabIndex = (game.menu.tabIndex + 1) % 3;
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					int size = 0;
					// Each tab's row count matches what paint shows: tab 0 the item bag, tab 1
					// visibleItems and tab 2 a single row.
					switch (tabIndex) {
						case 0:
							size = SaveData.items.size();
							break;
						case 1:
							size = visibleItems.size();
							break;
						case 2:
							size = 1;
							break;
					}
					if (size > 0) {
						this.cursor = (game.menu.cursor - 1 + size) % size;
					}
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					int size = 0;
					switch (tabIndex) {
						case 0:
							size = SaveData.items.size();
							break;
						case 1:
							size = visibleItems.size();
							break;
						case 2:
							size = 1;
							break;
					}
					if (size > 0) {
						game.menu.cursor = (game.menu.cursor + 1) % size;
					}
					TextPager.reset();
				}
				break;
			}
			case 24: {//任务提示
				if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					// When play asked to exit, the return goes to play.enterState instead of the
					// toolbar; the request flag is then cleared.
					returnToMenu(!game.play.exitRequested);
					game.play.exitRequested = false;
				}
				break;
			}
			case 25: {//系统菜单
				if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						hideDialog();
					} else {
						returnToMenu(true);
					}
				} else if (GameCanvas.isKeyHeld(16384)) {
					GameCanvas.resetKeys();
					if (!dialogOpen) {
						// Tabs change only while no dialog is open, and each change moves the
						// cursor back to the first row.
						cursor = 0;
						tabIndex = (tabIndex - 1 + 3) % 3;
					}
				} else if (GameCanvas.isKeyHeld(32768)) {
					GameCanvas.resetKeys();
					if (!dialogOpen) {
						cursor = 0;
						tabIndex = (tabIndex + 1) % 3;
					}
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					int size;
					if (dialogOpen) {
						size = dialogOptions != null ? dialogOptions.length : 0;
					} else {
						// Tabs 0 and 1 list three save slots; tab 2 has two rows.
						size = tabIndex == 2 ? 2 : 3;
					}
					if (size > 0) {
						if (dialogOpen) {
							dialogSelection = (dialogSelection - 1 + size) % size;
						} else {
							game.menu.cursor = (game.menu.cursor - 1 + size) % size;
						}
					}
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					int size;
					if (dialogOpen) {
						size = dialogOptions != null ? dialogOptions.length : 0;
					} else {
						size = tabIndex == 2 ? 2 : 3;
					}
					if (size > 0) {
						if (dialogOpen) {
							dialogSelection = (dialogSelection + 1) % size;
						} else {
							game.menu.cursor = (game.menu.cursor + 1) % size;
						}
					}
				}
				// Confirm is checked separately from the navigation chain, so it runs even when a
				// navigation key was held in the same frame.
				if (GameCanvas.isKeyHeld(0x10000 | 0x400000)) {
					GameCanvas.resetKeys();
					if (!dialogOpen) {
						switch (tabIndex) {
							case 0:
								// Slot 0 cannot be saved by hand and only shows a message; other
								// slots ask to confirm.
								if (cursor == 0) {
									showDialog((byte) 2, "此为自动存档！", null);
								} else {
									showDialog((byte) 0, null, GameText.cancelSaveOptions);
								}
								break;
							case 1:
								if (SaveData.slotMapIds[cursor] == -1) {
									showDialog((byte) 2, "没有存档", null);
								} else {
									showDialog((byte) 0, null, GameText.cancelReadOptions);
								}
								break;
							case 2:
								dialogOpen = true;
								if (cursor == 0) {
									showDialog((byte) 0, null, GameText.switchOptions);
								} else {
									showDialog((byte) 0, null, GameText.cancelOkOptions);
								}
								break;
						}
						break;
					}
					// With the dialog open the same key carries out the choice for the current
					// tab, and the dialog is always closed afterwards.
					switch (tabIndex) {
						case 0:
							// Slot 0 is excluded again and saving needs a choice other than the
							// first option.
							if (cursor != 0 && dialogSelection != 0) {
								saveToSlot(cursor);
							}
							break;
						case 1:
							if (SaveData.slotMapIds[cursor] != -1) {
								if (dialogSelection == 1) {
									GameCanvas.saveData = SaveData.load(cursor);
									GameCanvas.setState((byte) 2);
									game.play.setState(7);
								}
							}
							break;
						case 2:
							if (cursor == 1) {
								// 退出到标题菜单，必要时先自动存档
								if (dialogSelection == 1) {
									// Reads as (no current slot and slot 0 empty) or firstLaunch;
									// in those cases progress is written to slot 0 before leaving.
									if (SaveData.currentSlot == -1 && SaveData.slotMapIds[0] == -1 || firstLaunch) {
										game.play.saveProgress();
										SaveData.saveSlot(0);
										SaveData.slotMapIds[0] = game.play.mapId;
										SaveData.stampTime(0);
										SaveData.saveConstant();
									}
									// Leaving to the title unloads the level, frees the menu
									// images and sends both canvas and menu back to the main menu.
									game.play.unloadLevel();
									releaseImages();
									GameCanvas.setState((byte) 0);
									game.menu.setState(8);
								}
								break;
							}
							// On the sound row the first option turns music on and any other turns
							// it off, each only if the setting actually changes.
							if (dialogSelection == 0) {
								if (!soundOn) {
									soundOn = true;
									soundPlayer.play(0, true);
								}
								break;
							}
							if (soundOn) {
								soundOn = false;
								soundPlayer.stop();
							}
							break;
					}
					hideDialog();
				}
				break;
			}
			case 26: {//可更换的装备
				if (GameCanvas.isKeyHeld(8388608)) {
					// Going back restores hero and slot column across setState and puts the cursor
					// on the slot being edited.
					int selected = this.selectedIndex;
					GameCanvas.resetKeys();
					setState(21);
					game.menu.cursor = this.selectedCol;
					this.selectedIndex = selected;
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					int size = SaveData.slots[this.selectedIndex][this.selectedCol].size();
					if (size > 0) {
						game.menu.cursor = (game.menu.cursor - 1 + size) % size;
					}
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					int size = SaveData.slots[this.selectedIndex][this.selectedCol].size();
					if (size > 0) {
						game.menu.cursor = (game.menu.cursor + 1) % size;
					}
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(0x10000 | 0x400000)) {
					GameCanvas.resetKeys();
					// An empty bag ignores confirm, and an open message is closed without
					// equipping.
					if (SaveData.slots[this.selectedIndex][this.selectedCol].size() == 0) break;
					if (dialogOpen) {
						hideDialog();
						break;
					}
					byte[] item = (byte[]) SaveData.slots[this.selectedIndex][this.selectedCol].elementAt(cursor);
					short[] itemData = StaticData.getItemStats(item[0]);
					short requiredLevel = itemData[0];
					// grid[hero][1] is the hero's level, compared with the item's required level
					// in stats column 0.
					if (SaveData.grid[this.selectedIndex][1] >= requiredLevel) {
						int selected = this.selectedIndex;
						moveItem(this.selectedIndex, this.selectedCol, cursor);
						setState(21);
						game.menu.cursor = this.selectedCol;
						this.selectedIndex = selected;
					} else {
						showDialog((byte) 2, "您的级别不够，不能使用该装备！", null);
					}
				}
				break;
			}
			case 27: {//商店
				if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						hideDialog();
					} else {
						returnToMenu(false);
					}
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					// The same keys move inside the buy/cancel dialog when it is open, and over
					// the shop rows otherwise.
					int size1 = dialogOpen ? GameText.buyCancelOptions.length : itemCounts.length;
					if (size1 > 0) {
						if (dialogOpen) {
							dialogSelection = (dialogSelection - 1 + size1) % size1;
						} else {
							this.cursor = (cursor - 1 + size1) % size1;
						}
					}
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					int size1 = dialogOpen ? GameText.buyCancelOptions.length : itemCounts.length;
					if (size1 > 0) {
						if (dialogOpen) {
							dialogSelection = (dialogSelection + 1) % size1;
						} else {
							this.cursor = (cursor + 1) % size1;
						}
					}
					TextPager.reset();
				} else if (GameCanvas.isKeyHeld(16384)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						break;
					}
					// Buying lets a row's quantity run 0 to 9; selling lets it run 0 to the owned
					// count, so owning 3 gives 4 values wrapping 3 back to 0.
					int size = shopMode == 0 ? 10 : (itemCounts.length > 0 ? itemCounts[cursor] + 1 : 0);
					if (size > 0) {
						quantities[cursor] = (quantities[cursor] - 1 + size) % size;
					}
					// The source list is the one paint draws, so quantities[i] lines up with
					// source[i] in the total.
					short[] source = null;
					if (shopMode == 0) {
						switch (shopCategory) {
							case 0:
								source = StaticData.typeTwoIds;
								break;
							case 1:
								source = StaticData.typeOneIds;
								break;
							case 2:
								source = StaticData.basicIds;
								break;
						}
					} else {
						source = listItems;
					}
					// The total is rebuilt from every row: column 10 times quantity when buying,
					// half of column 10 (integer division, 15 gives 7) when selling.
					totalPrice = 0;
					for (int i = 0; i < source.length; i++) {
						short[] item = StaticData.getItemStats(source[i]);
						if (shopMode == 0) {
							totalPrice += item[10] * quantities[i];
						} else {
							totalPrice += (item[10] / 2) * quantities[i];
						}
					}
				} else if (GameCanvas.isKeyHeld(32768)) {
					GameCanvas.resetKeys();
					if (dialogOpen) {
						break;
					}
					int size = shopMode == 0 ? 10 : (itemCounts.length > 0 ? itemCounts[cursor] + 1 : 0);
					if (size > 0) {
						quantities[cursor] = (quantities[cursor] + 1) % size;
					}
					short[] source = null;
					if (shopMode == 0) {
						switch (shopCategory) {
							case 0:
								source = StaticData.typeTwoIds;
								break;
							case 1:
								source = StaticData.typeOneIds;
								break;
							case 2:
								source = StaticData.basicIds;
								break;
						}
					} else {
						source = listItems;
					}
					totalPrice = 0;
					for (int i = 0; i < source.length; i++) {
						short[] item = StaticData.getItemStats(source[i]);
						if (shopMode == 0) {
							totalPrice += item[10] * quantities[i];
						} else {
							totalPrice += (item[10] / 2) * quantities[i];
						}
					}
				} else if (GameCanvas.isKeyHeld(4259840)) {
					GameCanvas.resetKeys();
					if (shopMode == 0) {
						// Buying with nothing chosen does nothing.
						if (totalPrice == 0) {
							break;
						} else if (totalPrice > SaveData.money) {
							if (game.menu.dialogOpen) {
								// With the not-enough-money dialog open and its first option
								// chosen, the game pauses and state 29 shows the purchase text
								// filled with current share progress and the sends still needed.
								if (!firstLaunch && dialogSelection == 0) {//银两不够，选择购买
									state = 29;
									game.pause();
									confirmAction = 0;
									progressText = PlaceholderFiller.fillPlaceholders(GameText.moneyMessage, 0, SaveData.statusFlags[shareIndex], shareGoal - SaveData.statusFlags[shareIndex]);
								}
								hideDialog();
							} else if (firstLaunch) {
								showDialog((byte) 2, "银两不够！", GameText.shopItems);
							} else {
								showDialog((byte) 1, "您没有足够的银两，需要购买吗？", GameText.buyCancelOptions);
							}
						} else if (dialogOpen) {
							// Enough money and a confirmed first option take the total from the
							// money and add the items; the dialog closes either way.
							if (dialogSelection == 0) {
								SaveData.money -= totalPrice;
								commitPurchase(shopCategory);
							}
							hideDialog();
						} else {
							showDialog((byte) 1, "您确认购买所选物品吗？", GameText.buyCancelOptions);
						}
					} else {
						// Selling with an empty list does nothing; a confirmed sale adds the total
						// to the money and writes the new counts back to the bags.
						if (listItems.length == 0) {
							break;
						}
						if (dialogOpen) {
							if (dialogSelection == 0) {
								SaveData.money += game.menu.totalPrice;
								game.menu.applyListChanges(shopCategory);
							}
							hideDialog();
						} else {
							game.menu.showDialog((byte) 1, "您确定出售所选物品吗？", GameText.sellCancelOptions);
						}
					}
				}
				break;
			}
			case 28: {//开场剧情
				if (GameCanvas.isKeyHeld(8388608)) {
					// The skip key leaves the intro story and starts play in state 0.
					GameCanvas.setState((byte) 2);
					game.play.setState(0);
				}
				break;
			}
			case 29: {//购买说明
				if (GameCanvas.isKeyHeld(4194304)) {
					GameCanvas.resetKeys();
					// Confirmation 0 switches to the sending screen 32 and starts the send; the
					// pending action and its text are then cleared.
					switch (confirmAction) {
						case 0:
							setState(32);
							MapScreen.sendSms();
							break;
					}
					this.confirmAction = -1;
					this.progressText = null;
				} else if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					// Backing out resumes the paused game and returns to the shop.
					game.resume();
					setState(27);
				}
				if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					ScrollingText.scrollEntry(ScrollingText.getCount() - 1, false);
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					ScrollingText.scrollEntry(ScrollingText.getCount() - 1, true);
				}
				break;
			}
			case 30: {//结局
				if (GameCanvas.isKeyHeld(8388608)) {
					setState(8);
				}
				break;
			}
			case 31: {
				if (GameCanvas.isKeyHeld(8388608)) {
					GameCanvas.resetKeys();
					returnToMenu(true);
				} else if (GameCanvas.isKeyHeld(4096)) {
					GameCanvas.resetKeys();
					ScrollingText.scrollEntry(ScrollingText.getCount() - 1, false);
				} else if (GameCanvas.isKeyHeld(8192)) {
					GameCanvas.resetKeys();
					ScrollingText.scrollEntry(ScrollingText.getCount() - 1, true);
				}
				break;
			}
		}
	}

	/**
	 * Returns to play: with true the menu toolbar is reopened with the saved cursor, with false
	 * play.enterState(1) is used instead.
	 */
	private void returnToMenu(boolean toToolbar) {
		GameCanvas.setState((byte) 2);
		if (toToolbar) {
			game.play.setMenuKind((byte) 0);
			game.menu.cursor = savedCursor;
		} else {
			game.play.enterState((byte) 1);
		}
	}

	/**
	 * Clearing the shared scrolling texts here lets the next screen's drawMessageBox register its
	 * own text as entry 0.
	 */
	public final void setState(int state) {
		this.cursor = 0;
		this.tabIndex = 0;
		this.selectedIndex = 0;
		this.state = state;
		GameCanvas.resetKeys();
		pendingAction = 0;
		ScrollingText.clearAll();
		TextPager.reset();
	}

	public final void paint(Graphics g) {
		// Image-based screens load their images on the first frame they are painted, so the first
		// paint of a state may be slower.
		switch (state) {
			case 0:
				return;
			case 1: {
				drawSlotList(g);
				if (dialogOpen) {
					drawDialogBox(g, screenWidth >> 1, screenHeight >> 1, 80);
				}
				break;
			}
			case 2: {
				drawOptionMenu(g, normalFont, "是否开启声音?", GameText.yesNoChoices);
				drawOkCancel(g, true, true);
				break;
			}
			case 3:
			case 31: {
				drawTextPage(g, "游戏介绍:~" +
						"不经意间走上了驱魔的道路，背负起驱魔的重任！原本和谐的世界被破坏，从此，生活充满挑战与考验。传说，唯有集齐苍玄宝鉴才能反抗异魔的统治、抵御魔族血劫、平息家族的叛乱。加入吧！你就是这场战争的英雄！天将降大任于斯人也！你怎敢拒绝!~~" +
						"使用规则:~" +
						"开始游戏，进入以后开始正式进行游戏。第一次进入开始游戏，会出现开场动画与剧情。按“跳过”键可以越过开场剧情介绍，直接进入游戏。游戏结束后，可使用自动存档，需正常退出游戏。游戏结束后，可手动为当前进度存档。再次进入游戏时，选择“追忆前尘”可以选择之前进行的任意一个存档处进入。进入菜单页面，左右移动选项，按确定进入所选功能。~~" +
						"【按键控制】~~移动：~方向键上、下、左、右或数字键2、4、6、8~~对话、选定或攻击：~确定键或数字键5~~系统菜单：~左软键或数字键1~~增值菜单：~右软键或数字键3~~剧情及任务提示：~数字键7~~水晶罩使用：~数字键9");
				break;
			}
			case 4: {
				drawTextPage(g, "游戏名称：~苍玄宝鉴~~版本号：~v1.0.0~~开发商：~示例工作室~~客服电话：~000-00000000");
				drawOkCancel(g, false, true);
				break;
			}
			case 5:
				return;
			case 6:
			case 7: {
				g.setColor(0xFF00FF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
			}
			case 8: {//主菜单动画
				// Every title image and sprite is loaded only when missing; clearImages drops them
				// when a game starts.
				if (bgImage == null) {
					bgImage = PackageLoader.loadImage("bg");
				}
				if (cloudImage == null) {
					cloudImage = PackageLoader.loadImage("cloud");
				}
				if (gameNameImage == null) {
					gameNameImage = PackageLoader.loadImage("game_name");
				}
				if (birdImage == null) {
					birdImage = PackageLoader.loadImage("bird");
				}
				if (itemBgImage == null) {
					itemBgImage = PackageLoader.loadImage("item_bg");
				}
				if (jianSprite == null) {
					jianSprite = new Sprite("jian.bin", "jian.png");
					jianSprite.markLoaded(true);
				}
				if (arrowSprite == null) {
					arrowSprite = new Sprite("arrow.bin", "arrow.png");
					arrowSprite.markLoaded(true);
				}
				if (niaoSprite == null) {
					niaoSprite = new Sprite("niao.bin", "niao.png");
					niaoSprite.markLoaded(true);
				}
				if (headIcons == null) {
					headIcons = new Sprite[4];
					for (int a = 0; a < headIcons.length; a++) {
						headIcons[a] = new Sprite("head" + a + ".bin", "head" + a + ".png");
					}
				}
				fillBackground(g, 0, 0, screenHeight);
				// The reveal stops once it passes 162, that is at 170 after 17 frames.
				if (bgScrollY < 162) {
					bgScrollY += 10;
				}
				// While shaking, the background is drawn and the drawing origin is moved down by a
				// random 0 to 15 px for the rest of the frame.
				if (shaking) {
					g.drawImage(bgImage, 0, 0, 0);
					g.translate(0, MapScreen.randomInt(0, 15));
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				Sprite.drawRegion(g, bgImage, 0, 0, 240, bgScrollY, 0, 120, 160, 33);
				WaveEffect.drawWave(g, bgImage, true, 5, 0, 0, 240, bgScrollY, 120, 160, 17);
				g.setClip(0, 0, screenWidth, screenHeight);
				// Birds, sword, clouds and title appear only after the background reveal has
				// finished.
				if (bgScrollY > 162) {
					Sprite.drawSprite(g, niaoSprite, 65, 30, 0);
					Sprite.drawSprite(g, niaoSprite, 160, 46, 0);
					if (!introPlaying && birdX >= 250) {
						g.drawImage(cloudImage, GameCanvas.screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER);
					}
					// The sword is drawn at -jianY, so it moves down as jianY falls toward 0.
					jianSprite.drawFrameAt(g, 120, -jianY, 0);
					if (!introPlaying) {
						// The bird flies up and to the right 10 px per frame; from (0, 200) it
						// takes 25 frames to reach x = 250.
						if (birdX < 250) {
							g.drawImage(birdImage, birdX, birdY, 0);
							birdX += 10;
							birdY -= 10;
						} else if (titleRevealHeight < gameNameImage.getHeight()) {
							g.setClip(0, titleY, GameCanvas.screenWidth, titleRevealHeight);
							g.drawImage(gameNameImage, GameCanvas.screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER);
							g.setClip(0, 0, GameCanvas.screenWidth, 320);
							titleRevealHeight += 10;
						} else {
							// After the title is fully shown, the portraits, title, menu plate,
							// current label and arrow are drawn and menu input is allowed.
							headIcons[2].drawFrameAt(g, headX[2], headY[2], 0);
							headIcons[0].drawFrameAt(g, headX[0], headY[0], 0);
							headIcons[1].drawFrameAt(g, headX[1], headY[1], 1);
							headIcons[3].drawFrameAt(g, headX[3], headY[3], 1);
							g.drawImage(gameNameImage, GameCanvas.screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER);
							g.drawImage(itemBgImage, GameCanvas.screenWidth >> 1, 280, Graphics.VCENTER | Graphics.HCENTER);
							g.setColor(0x000000);
							g.setFont(boldFont);
							g.drawString(GameText.mainMenuItems[menuOptions[cursor]], GameCanvas.screenWidth - boldFont.stringWidth(GameText.mainMenuItems[cursor]) >> 1, 280 - boldFont.getHeight() / 2, 0);
							Sprite.drawSprite(g, arrowSprite, GameCanvas.screenWidth >> 1, 280, 0);
							itemListShown = true;
						}
					}
					// The fall step grows each frame: 184 becomes 174, 154, 124, 84, 34, then -26,
					// which is clamped to 0 on the seventh step.
					if (jianY > 0) {
						jianY -= 10 * fallStep++;
						if (jianY < 0) {
							jianY = 0;
						}
					} else {
						// Once the sword lands its animation plays with the background shaking;
						// when the animation finishes the intro ends and menu drawing starts.
						if (introPlaying) {
							Sprite.drawSprite(g, jianSprite, GameCanvas.screenWidth >> 1, 1, 0);
							shaking = true;
						}
						if (jianSprite.finished) {
							introPlaying = false;
							shaking = false;
						}
					}
				}
				break;
			}
			case 9: {
				g.setColor(0x000000);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// The first frame only loads the sprite; later frames draw it centred until it
				// finishes, then music starts if enabled and the main menu opens.
				if (laohujiSprite == null) {
					System.out.println(11111111);
					laohujiSprite = new Sprite("laohuji.bin", "laohuji.png");
					laohujiSprite.markLoaded(true);
				} else {
					int x = GameCanvas.screenWidth >> 1;
					int y = GameCanvas.screenHeight >> 1;
					Sprite.drawSprite(g, laohujiSprite, x, y, 0);
				}
				if (laohujiSprite.finished) {
					laohujiSprite = null;
					if (soundOn) {
						soundPlayer.play(0, true);
					}
					setState(8);
				}
				break;
			}
			case 10: {//退出确认
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0x1c1b1b);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// The image is kept until the player cancels back to the main menu, where update
				// clears it.
				if (watermark == null) {
					watermark = PackageLoader.loadImage("shuiyin.png");
				}
				g.drawImage(watermark, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				Font f = normalFont;
				g.setFont(f);
				g.setColor(0xFFFFFF);
				String no = "否";
				String yes = "是";
				drawSoftKeys(g, 0xFFFFFF, yes, no, 2, 0);
				g.drawString("确认退出？", GameCanvas.screenWidth - f.stringWidth("确认退出？") >> 1, GameCanvas.screenHeight / 2 - f.getHeight(), 0);
				break;
			}
			case 11: {
				if (this.stepImage == null) {
					this.stepImage = PackageLoader.loadImage("channel.png");
				}
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (this.stepImage != null) {
					g.drawImage(stepImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			}
			case 12: {
				if (stepImage == null) {
					stepImage = PackageLoader.loadImage("mb_logo.png");
				}
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (stepImage != null) {
					g.drawImage(stepImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			}
			case 13: {
				fillBackground(g, 0, 0, screenHeight);
				g.setColor(0xFFFFFF);
				g.setFont(normalFont);
				g.drawString("是否开启声音?", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
				drawSoftKeys(g, 0xFFFFFF, GameText.yesNoOptions[0], GameText.yesNoOptions[1], 2, 0);
				break;
			}
			case 14: {
				if (this.stepImage == null) {
					this.stepImage = PackageLoader.loadImage("splash.png");
				}
				g.setColor(0);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (this.stepImage != null) {
					g.drawImage(stepImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
				g.setColor(0xFFFFFF);
				// Blinks the prompt: it shows on frames 1 to 6, hides on frames 7 to 9, and the
				// counter resets at frame 10.
				splashFrames++;
				if (splashFrames <= 6) {
					g.drawString("按任意键继续", screenWidth >> 1, screenHeight - (screenHeight / 4), Graphics.BOTTOM | Graphics.HCENTER);
				} else if (splashFrames > 9) {
					splashFrames = 0;
				}
				break;
			}
			case 20: {//人物属性
				// These screens draw through game.menu, the view whose cursor and dialog fields
				// the matching update cases change.
				game.menu.drawHeroStatus(g);
				break;
			}
			case 21: {//装备栏
				game.menu.drawEquipGrid(g, SaveData.equipment[selectedIndex]);
				if (game.menu.dialogOpen) {
					game.menu.drawDialogBox(g, screenWidth >> 1, screenHeight >> 1, 120);
				}
				break;
			}
			case 22: {
				game.menu.drawSkillList(g, SaveData.heroSkills[selectedIndex]);
				break;
			}
			case 23: {
				Vector source = null;
				// The list source follows the tab exactly as update sizes it; tab 2 draws an empty
				// list.
				switch (tabIndex) {
					case 0:
						source = SaveData.items;
						break;
					case 1:
						source = visibleItems;
						break;
					case 2:
						source = new Vector();
						break;
				}
				drawStorageList(g, source);
				if (detailOpen) {
					drawHeroPicker(g, detailMode);
				}
				break;
			}
			case 24: {
				// Stage -1 means no quest is active; otherwise the stage indexes the event text
				// table.
				if (SaveData.stage == -1) {
					drawMessagePopup(g, "当前没有任务！");
				} else {
					drawMessagePopup(g, StaticData.eventStrings[SaveData.stage]);
				}
				break;
			}
			case 25: {
				game.menu.drawSlotPicker(g, GameText.musicOptions);
				if (dialogOpen) {
					drawDialogBox(g, screenWidth >> 1, screenHeight >> 1, 120);
				}
				break;
			}
			case 26: {
				game.menu.drawBagList(g, SaveData.slots[selectedIndex][selectedCol]);
				if (game.menu.dialogOpen) {
					game.menu.drawDialogBox(g, screenWidth >> 1, screenHeight >> 1, 120);
				}
				break;
			}
			case 27: {
				if (shopMode == 1) {
					drawShopList(g, shopMode, listItems, itemCounts);
				} else {
					switch (shopCategory) {
						case 0:
							drawShopList(g, shopMode, StaticData.typeTwoIds, itemCounts);
							break;
						case 1:
							drawShopList(g, shopMode, StaticData.typeOneIds, itemCounts);
							break;
						case 2:
							drawShopList(g, shopMode, StaticData.basicIds, itemCounts);
							break;
					}
				}
				if (dialogOpen) {
					drawDialogBox(g, screenWidth >> 1, 120, 150);
				}
				break;
			}
			case 28: {
				drawSkipIntro(g, "一个与俗世格格不入的平凡人......~~" +
						"却是“苍玄宝鉴”的有缘之人......~~" +
						"不经意之间走进驱魔世界，~~" +
						"从此，他的生活变得如此颠簸坎坷，~~" +
						"整个世界的命运也因为他而为之改变......~~" +
						"反抗异魔统治~~" +
						"抵御魔族血劫~~" +
						"平息家族叛乱......~~" +
						"其中，有蕴含古老文化的奇门阵法......~~" +
						"有惊心动魄的斗法场景......~~" +
						"有令人匪夷所思的虚幻异境......~~" +
						"有让人心驰神往的探索旅行......~~" +
						"当然,还有悲欢离合的情感故事......~~" +
						"这就是--苍玄宝鉴!");
				break;
			}
			case 29: {
				drawShareDialog(g, progressText);
				break;
			}
			case 30: {
				drawSkipIntro(g, "就这样~~充满愤怒的凌涵柏没有辜负大家的期望，~~亲手杀死了恐怖的异魔。~~但他的心中并没有过多的喜悦，~~因为在这场除魔的战争中，~~父亲永远地离开了他...");
				break;
			}
			case 32: {
				drawShareSending(g);
				break;
			}
		}
	}

	/**
	 * Flattens the player's stacks for one sell category into listItems and itemCounts: category 0
	 * takes every hero's slot columns from 1 up, category 1 only column 0, category 2 the common
	 * item bag.
	 */
	public final void loadSellList(byte category) {
		listItems = null;
		itemCounts = null;
		Vector list = new Vector();
		switch (category) {
			case 0: {
				for (int x = 0; x < SaveData.slots.length; x++) {
					for (int t = 1; t < SaveData.slots[x].length; t++) {
						for (int i = 0; i < SaveData.slots[x][t].size(); i++) {
							list.addElement(SaveData.slots[x][t].elementAt(i));
						}
					}
				}
				listItems = new short[list.size()];
				itemCounts = new byte[list.size()];
				for (int x = 0; x < listItems.length; x++) {
					byte[] entry = (byte[]) list.elementAt(x);
					listItems[x] = (short) entry[0];
					itemCounts[x] = entry[1];
				}
				break;
			}
			case 1: {
				for (int x = 0; x < SaveData.slots.length; x++) {
					for (int i = 0; i < SaveData.slots[x][0].size(); i++) {
						list.addElement(SaveData.slots[x][0].elementAt(i));
					}
				}
				listItems = new short[list.size()];
				itemCounts = new byte[list.size()];
				for (int x = 0; x < listItems.length; x++) {
					byte[] entry = (byte[]) list.elementAt(x);
					listItems[x] = (short) entry[0];
					itemCounts[x] = entry[1];
				}
				break;
			}
			case 2: {
				for (int i = 0; i < SaveData.items.size(); i++) {
					list.addElement(SaveData.items.elementAt(i));
				}
				listItems = new short[list.size()];
				itemCounts = new byte[list.size()];
				for (int x = 0; x < listItems.length; x++) {
					byte[] entry = (byte[]) list.elementAt(x);
					listItems[x] = (short) entry[0];
					itemCounts[x] = entry[1];
				}
				break;
			}
		}
		// All quantities start at 0 for the new list, and in sell mode the cursor returns to the
		// first row.
		resetCounts(itemCounts.length);
		if (shopMode == 1) {
			cursor = 0;
		}
	}

	/**
	 * Walks the stacks in the same order as loadSellList, so index matches each row; each stack
	 * keeps its owned count minus the sold count.
	 */
	private void applyListChanges(byte category) {
		int index = 0;
		switch (category) {
			case 0: {
				for (int x = 0; x < SaveData.slots.length; x++) {
					for (int t = 1; t < SaveData.slots[x].length; t++) {
						for (int i = 0; i < SaveData.slots[x][t].size(); i++) {
							byte[] entry = (byte[]) SaveData.slots[x][t].elementAt(i);
							byte count;
							// A stack sold down to 0 is removed, and i steps back so the stack
							// that slid into its place is not skipped.
							if ((count = (byte) (itemCounts[index] - quantities[index])) == 0) {
								SaveData.slots[x][t].removeElementAt(i);//数量清零时从背包中移除该物品
								i--;
							} else {
								entry[1] = count;
							}
							index++;
						}
					}
				}
				break;
			}
			case 1: {
				for (int x = 0; x < SaveData.slots.length; x++) {
					for (int i = 0; i < SaveData.slots[x][0].size(); i++) {
						byte[] entry = (byte[]) SaveData.slots[x][0].elementAt(i);
						byte count;
						if ((count = (byte) (itemCounts[index] - quantities[index])) <= 0) {
							SaveData.slots[x][0].removeElementAt(i);//数量清零时从背包中移除该物品
							i--;
						} else {
							entry[1] = count;
						}
						index++;
					}
				}
				break;
			}
			case 2: {
				for (int x = 0; x < SaveData.items.size(); x++) {
					byte[] entry = (byte[]) SaveData.items.elementAt(x);
					byte count;
					if ((count = (byte) (itemCounts[index] - quantities[index])) == 0) {
						SaveData.items.removeElementAt(x);//数量清零时从背包中移除该物品
						x--;
					} else {
						entry[1] = count;
					}
					index++;
				}
				break;
			}
		}
		// The sell list is rebuilt so counts and quantities match the changed bags.
		loadSellList(category);
	}

	/**
	 * Draws scrolling story text inside a clip inset 10 px at the sides with room left for the
	 * soft key, with only the right key labelled.
	 */
	private void drawSkipIntro(Graphics g, String text) {
		fillBackground(g, 0, 0, screenHeight);
		g.setClip(10, 5, screenWidth - 20, screenHeight - 30);
		TextPager.drawText(g, text, normalFont, 0xFFFFFF);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawSoftKeys(g, 0xFFFFFF, null, "跳过", 2, 0);
	}

	private void drawTextPage(Graphics g, String notice) {
		fillBackground(g, 0, 0, screenHeight);//渲染背景
		fillScreenBg(g);
		drawMessageBox(g, notice);
		drawOkCancel(g, false, true);
	}

	/**
	 * Lays out a title and option rows spaced font height + 15 apart, centred as a block; the
	 * chosen row is drawn in orange.
	 */
	private void drawOptionMenu(Graphics g, Font font, String title,
								String[] options) {
		drawFrame(g, 0x255046, screenWidth >> 1, screenHeight >> 1, screenWidth, screenHeight, 1);
		int h = font.getHeight();
		g.setFont(font);
		// The block holds the title plus every option: with font height 16 and two options,
		// (16+15)*3 = 93 px.
		int boxH = ((h + 15) * (options.length + 1));
		// Because >> binds looser than -, this is (screenHeight - boxH) / 2, the top that centres
		// the block.
		int boxTop = GameCanvas.screenHeight - boxH >> 1;
		int titleX = GameCanvas.screenWidth - font.stringWidth(title) >> 1;
		g.setColor(0xfef6ae);
		g.drawString(title, titleX, boxTop, Graphics.TOP | Graphics.LEFT);
		if (options != null) {
			for (int a = 0; a < options.length; a++) {
				int optionX = GameCanvas.screenWidth - font.stringWidth(options[a]) >> 1;
				if (a == cursor) {
					g.setColor(0xff4800);//选中项
					g.drawString(options[a], optionX, boxTop + (a + 1) * (h + 15), Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(0xfef6ae);
					g.drawString(options[a], optionX, boxTop + (a + 1) * (h + 15), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Registers the text as scrolling entry 0 only once; later frames reuse that entry until
	 * setState clears all entries.
	 */
	private void drawMessageBox(Graphics g, String text) {
		int upArrowY = 0;
		int downArrowY = 0;
		if (text != null) {
			int w = GameCanvas.screenWidth - 20;
			int h = GameCanvas.screenHeight - 50;
			upArrowY = 20;
			downArrowY = h + 25;
			short[] entry;
			if ((entry = ScrollingText.getEntry(0)) == null) {
				ScrollingText.register(text, 10, 25, w, h, 0, 0,
						2050, 2, 0, 5, textPanel, false);
				entry = ScrollingText.getEntry(0);
			}
			// Slot 11 of the entry is set to 1 on every frame before it is drawn.
			entry[11] = 1;
			ScrollingText.drawEntry(g, 0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		// 可向上/向下滚动时画出箭头
		if (ScrollingText.getScrollFlags(0) == 1) {
			drawTriangle(g, 5, 0xffffff, 1, GameCanvas.screenWidth >> 1, upArrowY);
		}
		if (ScrollingText.getScrollFlags(0) == 2) {
			drawTriangle(g, 5, 0xffffff, 2, GameCanvas.screenWidth >> 1, downArrowY);
		}
		if (ScrollingText.getScrollFlags(0) == 3) {
			drawTriangle(g, 5, 0xffffff, 1, GameCanvas.screenWidth >> 1, upArrowY);
			drawTriangle(g, 5, 0xffffff, 2, GameCanvas.screenWidth >> 1, downArrowY);
		}
	}

	/**
	 * Drops the title screen images and sprites so they can be freed once a game starts; paint
	 * state 8 reloads them when needed.
	 */
	private void clearImages() {
		bgImage = null;
		cloudImage = null;
		gameNameImage = null;
		birdImage = null;
		itemBgImage = null;
		jianSprite = null;
		arrowSprite = null;
		niaoSprite = null;
		headIcons = null;
	}

	/**
	 * Draws the left label at the bottom-left and the right label at the bottom-right, each inset
	 * x px and raised offset px; a null label is skipped.
	 */
	private void drawSoftKeys(Graphics g, int color, String left, String right,
							  int x, int offset) {
		g.setFont(normalFont);
		g.setColor(color);
		if (left != null) g.drawString(left, x, GameCanvas.screenHeight - offset, Graphics.BOTTOM | Graphics.LEFT);
		if (right != null) g.drawString(right, GameCanvas.screenWidth - x, GameCanvas.screenHeight - offset, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Loads the two soft-key icons once; the confirm icon is drawn only when ok is true.
	 */
	private void drawOkCancel(Graphics g, boolean ok, boolean cancel) {
		if (confirmImage == null) {
			confirmImage = PackageLoader.loadImage("queding");
		}
		if (cancelImage == null) {
			cancelImage = PackageLoader.loadImage("quxiao");
		}
		if (ok) g.drawImage(confirmImage, 10, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
		// 取消图标总是绘制
		g.drawImage(cancelImage, screenWidth - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void fillBackground(Graphics g, int x, int y, int height) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, height);
	}

	/**
	 * Loads the menu images and arrow sprites that are still missing, plus a portrait for each
	 * hero id in game.items; later calls only check for null.
	 */
	private void loadUiImages() {
		for (int a = 0; a < game.items.size(); a++) {
			getHeadSprite(Integer.parseInt(game.items.elementAt(a).toString()));
		}
		if (numberImage == null) {
			numberImage = PackageLoader.loadImage("num");
		}//数字
		if (glyphImage4 == null) {
			glyphImage4 = PackageLoader.loadImage("zi4");
		}
		if (glyphImage5 == null) {
			glyphImage5 = PackageLoader.loadImage("zi5");
		}
		if (attrBgBlack == null) {
			attrBgBlack = PackageLoader.loadImage("attr_small_black");
		}//黑色属性区
		if (attrBgGray == null) {
			attrBgGray = PackageLoader.loadImage("attr_small_hui");//灰色属性值区
		}
		if (attrBigGray == null) {
			attrBigGray = PackageLoader.loadImage("attr_big_hui");//灰色属性值区
		}
		if (glyphImage1 == null) {
			glyphImage1 = PackageLoader.loadImage("zi1");//属性字
		}
		if (glyphImage2 == null) {
			glyphImage2 = PackageLoader.loadImage("zi2");
		}
		if (nameImage == null) {//名字图片
			nameImage = PackageLoader.loadImage("name");
		}
		if (leftArrow == null) {
			leftArrow = new Sprite("l_arrow.bin", "l_arrow.png");
			leftArrow.markLoaded(true);
		}
		if (rightArrow == null) {
			rightArrow = new Sprite("r_arrow.bin", "r_arrow.png");
			rightArrow.markLoaded(true);
		}
	}

	/**
	 * Drops the menu images and the shared portrait cache; loadUiImages reloads them on the next
	 * menu frame.
	 */
	public final void releaseImages() {
		attrBgBlack = null;
		attrBgGray = null;
		attrBigGray = null;
		glyphImage1 = null;
		glyphImage2 = null;
		glyphImage4 = null;
		glyphImage5 = null;
		numberImage = null;
		nameImage = null;
		leftArrow = null;
		rightArrow = null;
		headSprites = null;
	}

	private void fillScreenBg(Graphics g) {
		drawFrame(g, 0x255046, screenWidth >> 1, screenHeight >> 1, screenWidth, screenHeight, 1);
	}

	/**
	 * Shows the portrait, seven labelled stat rows and a block with name, level and money for hero
	 * selectedIndex.
	 */
	private void drawHeroStatus(Graphics g) {//人物属性
		fillScreenBg(g);
		loadUiImages();
		// zi1 is a strip of ten label rows, so one row's height is the image height / 10.
		int glyphH = glyphImage1.getHeight() / 10;
		int boxH1 = attrBgBlack.getHeight();//cell高
		int boxW1 = attrBgBlack.getWidth();//cell宽
		int valueBoxW = attrBigGray.getWidth();//cellValue宽
		int nameHeight = nameImage.getHeight() / 4;
		nameImage.getWidth();
		// Centres the label cell plus the value cell horizontally; the first block starts high
		// enough to leave room for eight rows of cell height + 4.
		int startX = screenWidth - boxW1 - valueBoxW >> 1;
		int startY = screenHeight - (boxH1 + 4 << 3);
		g.setClip(startX, 0, screenWidth, screenHeight);
		headSprites[selectedIndex].drawFrameAt(g, startX - 10, 135, 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int a = 0; a < 7; a++) {
			g.drawImage(attrBgBlack, startX, startY, 0);
			int glyphY = startY + ((boxH1 - glyphH) / 2);
			g.setClip(0, glyphY, screenWidth, glyphH);
			// Clipping to one glyph row and shifting the strip up by rowOffsetsA[a+3] rows shows
			// just that label.
			g.drawImage(glyphImage1, startX + boxW1 / 2, glyphY - rowOffsetsA[a + 3] * glyphH, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(attrBigGray, startX + boxW1, startY, 0);
			switch (a) {
				case 0: {
					// Rows 0 to 2 show current/max: HP from grid column 2, MP from column 3, and
					// experience from column 4 against the amount needed for the next level.
					drawNumberText(g, new StringBuffer().append("").append(SaveData.grid[selectedIndex][a + 2]).append("/").append(BattleScene.maxHp(selectedIndex, SaveData.grid[selectedIndex][1])).toString(), startX + boxW1 + (valueBoxW / 2), startY + (boxH1 / 2), Graphics.HCENTER);
					break;
				}
				case 1: {
					drawNumberText(g, new StringBuffer().append("").append(SaveData.grid[selectedIndex][a + 2]).append("/").append(BattleScene.maxMp(selectedIndex, SaveData.grid[selectedIndex][1])).toString(), startX + boxW1 + (valueBoxW / 2), startY + (boxH1 / 2), Graphics.HCENTER);
					break;
				}
				case 2: {
					drawNumberText(g, new StringBuffer().append("").append(SaveData.grid[selectedIndex][a + 2]).append("/").append(BattleScene.expForLevel(SaveData.grid[selectedIndex][1] + 1)).toString(), startX + boxW1 + (valueBoxW / 2), startY + (boxH1 / 2), Graphics.HCENTER);
					break;
				}
				default: {
					drawNumber(g, SaveData.grid[selectedIndex][a + 2], startX + boxW1 + (valueBoxW / 2), startY + (boxH1 / 2), Graphics.HCENTER);
					break;
				}
			}
			startY += boxH1 + 4;
		}
		// The second block moves to the mirrored x and is placed eleven rows of cell height + 4,
		// plus 20 px, above the bottom edge.
		startX = screenWidth - startX - (boxW1 << 1);
		startY = screenHeight - (boxH1 + 4) * 11 - 20;
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int a = 0; a < 3; a++) {
			g.drawImage(attrBgBlack, startX, startY, 0);
			g.drawImage(attrBgGray, startX + boxW1, startY, 0);
			if (a == 0) {
				g.setClip(0, startY + (boxH1 - nameHeight) / 2, screenWidth, nameHeight);
				// The name strip holds four names, one per hero id, each nameHeight tall, and one
				// is chosen by shifting the strip up.
				g.drawImage(nameImage, startX + boxW1 * 3 / 2, startY + (boxH1 - nameHeight) / 2 - selectedIndex * nameHeight, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, screenWidth, screenHeight);
			} else if (a == 1) {
				drawNumber(g, SaveData.grid[selectedIndex][1], startX + boxW1 + (boxW1 / 2), startY + (boxH1 / 2), Graphics.HCENTER);
			} else {
				drawNumber(g, SaveData.money, startX + boxW1 + (boxW1 / 2), startY + (boxH1 / 2), Graphics.HCENTER);
			}
			int glyphY = startY + ((boxH1 - glyphH) / 2);
			g.setClip(0, glyphY, screenWidth, glyphH);
			g.drawImage(glyphImage1, startX + boxW1 / 2, glyphY - rowOffsetsA[a] * glyphH, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			startY += boxH1 + 4;
		}
		if (game.items.size() > 1) {
			Sprite.drawSprite(g, leftArrow, 5, screenHeight >> 1, 0);
			Sprite.drawSprite(g, rightArrow, screenWidth - 5, screenHeight >> 1, 0);
		}
		drawOkCancel(g, false, true);
	}

	/**
	 * Shows the hero's five equipment slots with the cursor slot framed, a description of the item
	 * in that slot, and a name and level block.
	 */
	private void drawEquipGrid(Graphics g, byte[] equip) {
		fillScreenBg(g);
		loadUiImages();
		int glyphH = glyphImage1.getHeight() / 10;
		int glyphH2 = glyphImage2.getHeight() / 11;
		int boxH1 = attrBgBlack.getHeight();//cell高
		int boxW1 = attrBgBlack.getWidth();//cell宽
		int valueBoxW = attrBigGray.getWidth();//cellValue宽
		nameImage.getWidth();
		int nameHeight = nameImage.getHeight() / 4;
		int startX = screenWidth - boxW1 - valueBoxW >> 1;
		int startY = screenHeight - (boxH1 + 3 << 3) - 15;
		g.setClip(startX, 0, screenWidth, screenHeight);
		headSprites[selectedIndex].drawFrameAt(g, startX - 10, 135, 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int a = 0; a < 5; a++) {
			g.drawImage(attrBgBlack, startX, startY, 0);
			int glyphY = startY + ((boxH1 - glyphH) / 2);
			// The cursor row gets a light frame and skips the gray value box, so its item name is
			// drawn in black over the frame colour.
			if (a == cursor) {
				drawFrame(g, 0xfef6ae, screenWidth >> 1,
						startY + (boxH1 / 2) - 1,
						(boxW1 + valueBoxW) + 2, (boxH1 + 4), 0);
			}
			g.setClip(0, glyphY, screenWidth, glyphH2);
			g.drawImage(glyphImage2, startX + boxW1 / 2, glyphY - rowOffsetsB[a] * glyphH2, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (a != cursor) {
				g.drawImage(attrBigGray, startX + boxW1, startY, 0);
			}
			byte equipId;//装备ID
			if ((equipId = equip[a]) != -1) {
				g.setColor(a == cursor ? 0x000000 : 0xffffff);
				g.setFont(normalFont);
				g.drawString(StaticData.itemNames[equipId], startX + boxW1 + (valueBoxW / 2) - normalFont.stringWidth(StaticData.itemNames[equipId]) / 2, startY + 1, 0);
			}
			startY += boxH1 + 3;
		}
		startY += 3;
		int descHeight = (boxH1 + 3) * 3;
		fillRoundBox(g, 0x464646, 0, startX, startY, boxW1 + valueBoxW, descHeight, 5);
		byte id;
		// The description box stays empty when the cursor slot holds nothing (-1).
		if ((id = SaveData.equipment[selectedIndex][cursor]) != -1) {
			g.setClip(startX + 2, startY + 2, boxW1 + valueBoxW - 4, descHeight - 4);
			TextPager.drawText(g, StaticData.describeItem(id), normalFont, 0x00ff00);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		startX = screenWidth - startX - (boxW1 << 1);
		startY = screenHeight - (boxH1 + 3) * 11 - 20;
		if (game.items.size() > 1) {
			Sprite.drawSprite(g, leftArrow, 5, screenHeight >> 1, 0);
			Sprite.drawSprite(g, rightArrow, screenWidth - 5, screenHeight >> 1, 0);
		}
		for (int a = 0; a < 2; a++) {
			g.drawImage(attrBgBlack, startX, startY, 0);
			g.drawImage(attrBgGray, startX + boxW1, startY, 0);
			if (a == 0) {
				g.setClip(0, startY + (boxH1 - nameHeight) / 2, screenWidth, nameHeight);
				g.drawImage(nameImage, startX + boxW1 * 3 / 2, startY + (boxH1 - nameHeight) / 2 - selectedIndex * nameHeight, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, screenWidth, screenHeight);
			} else {
				drawNumber(g, SaveData.grid[selectedIndex][1], startX + boxW1 + (boxW1 / 2), startY + (boxH1 / 2), Graphics.HCENTER);
			}
			int glyphY = startY + ((boxH1 - glyphH) / 2);
			g.setClip(0, glyphY, screenWidth, glyphH);
			g.drawImage(glyphImage1, startX + boxW1 / 2, glyphY - rowOffsetsA[a] * glyphH, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			startY += boxH1 + 3;
		}
		drawOkCancel(g, true, true);
	}

	/**
	 * Fills visibleItems with every hero's bag stacks; with includeEquipped the equipped item is
	 * counted too, by a new array with the count raised by one or by a new stack of one.
	 */
	public final void buildVisibleItems(boolean includeEquipped) {
		visibleItems = null;
		visibleItems = new Vector();
		for (int i = 0; i < SaveData.slots.length; i++) {
			for (int a = 0; a < SaveData.slots[i].length; a++) {
				if (includeEquipped) {
					int found = 0;
					byte equip = SaveData.equipment[i][a];
					for (int j = 0; j < SaveData.slots[i][a].size(); j++) {
						byte[] entry = (byte[]) SaveData.slots[i][a].elementAt(j);
						if (equip == entry[0]) {
							// A new array is made so the stored stack count is not changed; stacks
							// that do not match are added as the same arrays held in SaveData.
							visibleItems.addElement(new byte[]{entry[0], (byte) (entry[1] + 1)});//加上装备的那一件
							found = 1;
						} else {
							visibleItems.addElement(entry);
						}
					}
					if (found == 0 && equip != -1) {
						visibleItems.addElement(new byte[]{equip, 1});
					}
				} else {
					for (int j = 0; j < SaveData.slots[i][a].size(); j++) {
						byte[] entry = (byte[]) SaveData.slots[i][a].elementAt(j);
						visibleItems.addElement(entry);
					}
				}
			}
		}
	}

	/**
	 * Puts the scrolling window at the top with size rows; updateScroll then follows the cursor.
	 */
	public final void resetScroll(int size) {
		scrollStart = 0;
		scrollEnd = size - 1;
	}

	// 让光标保持在可见的列表窗口内
	private void updateScroll(int maxVisible, int totalItems) {
		// Example with 4 visible of 10: window 0..3 and cursor 4 moves it to 1..4; a wrap to 9
		// jumps it to 6..9; a wrap back to 0 resets it to 0..3.
		visibleCount = totalItems >= maxVisible ? maxVisible : totalItems;
		if (cursor > scrollEnd) {
			if (cursor == totalItems - 1) {
				scrollEnd = totalItems - 1;
				scrollStart = totalItems - maxVisible;
				return;
			} else {
				scrollEnd++;
				scrollStart++;
			}
		} else if (cursor < scrollStart) {
			if (cursor == 0) {
				scrollStart = 0;
				scrollEnd = maxVisible - 1;
				return;
			} else {
				scrollStart--;
				scrollEnd--;
			}
		}
	}

	/**
	 * Shows a four-row scrolling skill list for the hero with arrows when more rows are above or
	 * below, the description of the cursor skill, and the name and level block.
	 */
	private void drawSkillList(Graphics g, Vector list) {
		fillScreenBg(g);
		loadUiImages();
		int glyphH = glyphImage1.getHeight() / 10;
		glyphImage2.getHeight();
		int lineH = normalFont.getHeight();
		int listW = (4 * screenWidth) / 5;
		int boxW1 = attrBgBlack.getWidth();//cell宽
		int boxH1 = attrBgBlack.getHeight();//cell高
		nameImage.getWidth();
		int nameHeight = nameImage.getHeight() / 4;
		int tempX = screenWidth - listW >> 1;
		int tempY = 120;
		int boxHeight = (lineH + 4 << 2) - 4;
		g.setClip(tempX, 0, screenWidth, screenHeight);
		headSprites[selectedIndex].drawFrameAt(g, 10, 135, 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		int listSize = list.size();
		updateScroll(4, listSize);
		fillRoundBox(g, 0x464646, 0, tempX - 2, 110,
				listW + 4, boxHeight + 20, 5);
		if (scrollStart > 0) {
			drawTriangle(g, 4, 0xfef6ae, 1, screenWidth >> 1, 118);
		}
		for (int a = 0; a < visibleCount; a++) {
			if (a + scrollStart == cursor) {
				fillRoundBox(g, 0xfef6ae, 0, tempX, tempY,
						listW, lineH, 5);
			} else {
				fillRoundBox(g, 0x555555, 0, tempX, tempY,
						listW, lineH, 5);
			}
			g.setFont(normalFont);
			g.setColor(a + scrollStart == cursor ? 0x000000 : 0xffffff);
			// The list holds Byte objects, read back through their text form to index the skill
			// name table.
			String text = StaticData.skillNames[Byte.parseByte(list.elementAt(scrollStart + a).toString())];
			g.drawString(text, screenWidth - normalFont.stringWidth(text) >> 1, tempY + 2, 0);
			tempY += lineH + 4;
		}
		if (scrollEnd < listSize - 1) {
			drawTriangle(g, 4, 0xfef6ae, 2, screenWidth >> 1, tempY - 2);
		}
		tempY = 120 + (lineH + 4 << 2) + 15;
		int descHeight = (boxH1 + 4) * 3;
		fillRoundBox(g, 0x464646, 0, tempX - 2, tempY, listW + 4,
				descHeight, 5);
		if (list.size() > 0) {
			g.setClip(tempX, tempY + 2, listW, descHeight - 4);
			TextPager.drawText(g, StaticData.skillDescs[Byte.parseByte(list.elementAt(cursor).toString())], normalFont, 0x00ff00);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		tempX = screenWidth - tempX - (boxW1 << 1);
		tempY = screenHeight - (boxH1 + 4) * 11 - 20;
		if (game.items.size() > 1) {
			Sprite.drawSprite(g, leftArrow, 5, screenHeight >> 1, 0);
			Sprite.drawSprite(g, rightArrow, screenWidth - 5, screenHeight >> 1, 0);
		}
		for (int a = 0; a < 2; a++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(attrBgBlack, tempX, tempY, 0);
			g.drawImage(attrBgGray, tempX + boxW1, tempY, 0);
			if (a == 0) {
				g.setClip(0, tempY + (boxH1 - nameHeight) / 2, screenWidth, nameHeight);
				g.drawImage(nameImage, tempX + boxW1 * 3 / 2, tempY + (boxH1 - nameHeight) / 2 - selectedIndex * nameHeight, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, screenWidth, screenHeight);
			} else {
				drawNumber(g, SaveData.grid[selectedIndex][1], tempX + boxW1 + (boxW1 / 2), tempY + (boxH1 / 2), Graphics.HCENTER);
			}
			int glyphY = tempY + ((boxH1 - glyphH) / 2);
			g.setClip(0, glyphY, screenWidth, glyphH);
			g.drawImage(glyphImage1, tempX + boxW1 / 2, glyphY - rowOffsetsA[a] * glyphH, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			tempY += boxH1 + 4;
		}
		drawOkCancel(g, true, true);
	}

	/**
	 * num.png holds 13 equal cells; each digit is drawn by clipping to one cell and shifting the
	 * image left by digit times the cell width.
	 */
	private void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		if (numberImage == null) {
			numberImage = PackageLoader.loadImage("num");
		}
		int imgWidth = numberImage.getWidth() / 13;
		String text = new StringBuffer().append("").append(value).toString();
		// HCENTER centres the whole number: with 8 px cells, 125 starts 3*8/2 = 12 px left of x.
		if (anchor == Graphics.HCENTER) x -= (imgWidth * text.length() / 2);
		for (int a = 0; a < text.length(); a++) {
			int number = Integer.parseInt(new StringBuffer().append("").append(text.charAt(a)).toString());
			g.setClip(x, 0, imgWidth, screenHeight);
			g.drawImage(numberImage, x - number * imgWidth, y, Graphics.VCENTER | Graphics.LEFT);
			g.setClip(0, 0, screenHeight, screenHeight);
			x += imgWidth;
		}
	}

	/**
	 * Like drawNumber but draws a ready-made string, always centred on x, so values such as
	 * 220/400 can be shown.
	 */
	public final void drawNumberText(Graphics g, String text, int x, int y,
									 int anchor) {
		if (numberImage == null) {
			numberImage = PackageLoader.loadImage("num");
		}
		int imgWidth = numberImage.getWidth() / 13;
		String numberStr = new StringBuffer().append("").append(text).toString();
		int startX = x - (imgWidth * numberStr.length() / 2);
		for (int a = 0; a < numberStr.length(); a++) {
			int frame;
			if (numberStr.charAt(a) == '/') {
				frame = 10;//斜杠在数字图中的位置
			} else {
				frame = Integer.parseInt(new StringBuffer().append("").append(numberStr.charAt(a)).toString());
			}
			g.setClip(startX, 0, imgWidth, screenHeight);
			g.drawImage(numberImage, startX - frame * imgWidth, y, Graphics.VCENTER | Graphics.LEFT);
			g.setClip(0, 0, screenHeight, screenHeight);
			startX += imgWidth;
		}
	}

	/**
	 * Sets up a fresh quantity array of the given length and clears the total price.
	 */
	private void resetCounts(int size) {
		quantities = null;
		quantities = new int[size];
		totalPrice = 0;
	}

	/**
	 * Draws row 2 of the six-row zi4 strip ending at x, then the number just to its right.
	 */
	public final void drawGlyph(Graphics g, int x, int y, int value) {
		loadUiImages();
		int h = glyphImage4.getHeight() / 6;
		int w = glyphImage4.getWidth();
		g.setClip(0, y, screenWidth, h);
		g.drawImage(glyphImage4, x - w, y - h * 2, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawNumber(g, value, x + 2, y + (h / 2), 0);
	}

	/**
	 * Draws the shop header, up to five scrolling item rows with name, unit price, chosen quantity
	 * and owned count, the total and money lines, and the description of the cursor item.
	 */
	public final void drawShopList(Graphics g, int mode, short[] list, byte[] counts) {
		drawFrame(g, 0x255046, screenWidth >> 1, screenHeight >> 1, screenWidth, screenHeight, 1);
		loadUiImages();
		int h = glyphImage4.getHeight() / 6;
		int w = glyphImage4.getWidth();
		int labelH = normalFont.getHeight();
		int tempX = screenWidth - 220 >> 1;
		int bottomY = 50;
		int boxHeight = (labelH + 4) * 5 - 4;
		// The gap between the four columns: with 30 px glyphs, (170 - 120)/3 = 16 px; the name
		// column gets 50 px more.
		int x = (170 - (w << 2)) / 3;
		int y = 50 - (h << 1);
		int headerX = tempX + x;
		for (int a = 0; a < 4; a++) {
			g.setClip(0, y, screenWidth, h);
			g.drawImage(glyphImage4, headerX, y - (a * h), 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			headerX += (a == 0 ? 50 : x) + w;
		}
		int length = list.length;
		if (list != null && list.length > 0) {
			// Scrolling is done here with a window of five rows, the same rules as updateScroll.
			visibleCount = (length >= 5 ? 5 : length);//最多显示5个道具
			if (cursor > scrollEnd) {
				if (cursor == length - 1) {
					scrollEnd = length - 1;
					scrollStart = length - 5;
				} else {
					scrollEnd++;
					scrollStart++;
				}
			} else if (cursor < scrollStart) {
				if (cursor == 0) {
					scrollStart = 0;
					scrollEnd = 4;
				} else {
					scrollStart--;
					scrollEnd--;
				}
			}
		}
		fillRoundBox(g, 0x464646, 0, tempX - 2, 40, 224, boxHeight + 20, 5);
		if (list != null && list.length > 0) {
			if (scrollStart > 0) {
				drawTriangle(g, 4, 0xfef6ae, 1, screenWidth >> 1, 48);
			}
			for (int a = 0; a < visibleCount; a++) {
				if (a + scrollStart == cursor) {
					fillRoundBox(g, 0xfef6ae, 0, tempX, bottomY,
							220, labelH, 5);
				} else {
					fillRoundBox(g, 0x555555, 0, tempX, bottomY,
							220, labelH, 5);
				}
				g.setFont(normalFont);
				int itemListX = tempX + x;
				for (int id = 0; id < 4; id++) {
					String line = null;
					short[] item = StaticData.getItemStats(list[a + scrollStart]);
					switch (id) {
						case 0: {
							line = StaticData.itemNames[list[a + scrollStart]];
							break;
						}
						case 1: {
							// Selling shows half the column 10 price, matching how update builds
							// the total.
							line = new StringBuffer().append("").append(mode == 0 ? item[10] : item[10] / 2).toString();
							break;
						}
						case 2: {
							line = new StringBuffer().append("").append(this.quantities[a + scrollStart]).toString();
							break;
						}
						case 3: {
							line = new StringBuffer().append("").append(counts[a + scrollStart]).toString();
							break;
						}
					}
					g.setColor(a + scrollStart == cursor ? 0x000000 : 0xffffff);
					int bias = itemListX + (w / 2) - normalFont.stringWidth(line) / 2;
					if (id == 0) {
						bias = itemListX;
					}
					g.drawString(line, bias, bottomY + 2, 0);
					// The cursor row gets red left and right triangles around its quantity,
					// marking the value the left and right keys change.
					if (id == 2 && a + scrollStart == cursor) {
						drawTriangle(g, 4, 0xff0000, 3, bias - 1, bottomY + labelH / 2);
						drawTriangle(g, 4, 0xff0000, 4, bias + normalFont.stringWidth(line) + 1, bottomY + labelH / 2);
					}
					itemListX += (id == 0 ? 50 : x) + w;
				}
				bottomY += labelH + 4;
			}
			if (scrollEnd < length - 1) {
				drawTriangle(g, 4, 0xfef6ae, 2, screenWidth >> 1, bottomY - 2);
			}
		}
		bottomY = 50 + (labelH + 4) * 5 + 40;
		int totalX = tempX + x;
		y = bottomY - 15 - h / 2;
		for (int id = 4; id < 6; id++) {
			// Buying shows total price and current money; selling shows only the money line, as
			// money plus the sale total.
			if (mode == 0 || (mode == 1 && id == 5)) {
				g.setClip(0, y, screenWidth, h);
				g.drawImage(glyphImage4, totalX, y - (id * h), 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				if (id == 4) {
					drawNumber(g, this.totalPrice, totalX + w + 2, y + (h / 2), 0);
				} else if (mode == 0) {
					drawNumber(g, SaveData.money, totalX + w + 2, y + (h / 2), 0);
				} else {
					drawNumber(g, SaveData.money + this.totalPrice, totalX + w + 2, y + (h / 2), 0);
				}
			}
			totalX += x + 50 + w;
		}
		int descHeight = (labelH + 4) * 3;
		g.setClip(0, 0, screenWidth, screenHeight);
		fillRoundBox(g, 0x464646, 0, tempX - 2, bottomY, 224,
				descHeight, 5);
		if (list != null && list.length > 0) {
			g.setColor(0x00ff00);
			g.setFont(normalFont);
			g.setClip(tempX + 2, bottomY + 2, 216,
					descHeight - 4);
			TextPager.drawText(g, StaticData.describeItem(list[cursor]), normalFont, 0x00ff00);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (list != null && list.length > 0) {
			drawOkCancel(g, true, true);
		} else {
			drawOkCancel(g, false, true);
		}
	}

	/**
	 * Fills itemCounts with the owned amount of each id in the category's shop list, 0 when none
	 * are owned, and clears the quantities.
	 */
	public final void loadBuyCounts(byte category) {
		switch (category) {
			case 0: {
				itemCounts = new byte[StaticData.typeTwoIds.length];
				// In buy mode the counts include equipped items, from buildVisibleItems with
				// includeEquipped set.
				buildVisibleItems(this.shopMode == 0);
				for (int a = 0; a < StaticData.typeTwoIds.length; a++) {
					for (int j = 0; j < visibleItems.size(); j++) {
						byte[] entry = (byte[]) visibleItems.elementAt(j);
						if (StaticData.typeTwoIds[a] == entry[0]) {
							itemCounts[a] = entry[1];
							break;
						}
					}
				}
				break;
			}
			case 1: {
				itemCounts = new byte[StaticData.typeOneIds.length];
				buildVisibleItems(this.shopMode == 0);
				for (int a = 0; a < StaticData.typeOneIds.length; a++) {
					for (int j = 0; j < visibleItems.size(); j++) {
						byte[] entry = (byte[]) visibleItems.elementAt(j);
						if (StaticData.typeOneIds[a] == entry[0]) {
							itemCounts[a] = entry[1];
							break;
						}
					}
				}
				break;
			}
			case 2: {
				itemCounts = new byte[StaticData.basicIds.length];
				for (int a = 0; a < StaticData.basicIds.length; a++) {
					for (int j = 0; j < SaveData.items.size(); j++) {
						byte[] entry = (byte[]) SaveData.items.elementAt(j);
						if (StaticData.basicIds[a] == entry[0]) {
							itemCounts[a] = entry[1];
							break;
						}
					}
				}
				break;
			}
			case 3: {
				itemCounts = new byte[StaticData.basicFlaggedIds.length];
				for (int a = 0; a < StaticData.basicFlaggedIds.length; a++) {
					for (int j = 0; j < SaveData.items.size(); j++) {
						byte[] entry = (byte[]) SaveData.items.elementAt(j);
						if (StaticData.basicFlaggedIds[a] == entry[0]) {
							itemCounts[a] = entry[1];
							break;
						}
					}
				}
				break;
			}
		}
		resetCounts(itemCounts.length);
	}

	/**
	 * Adds each row's bought quantity to the player's stacks and then reloads the counts so the
	 * shop shows the new totals.
	 */
	public final void commitPurchase(byte category) {
		switch (category) {
			case 0: {
				for (int a = 0; a < StaticData.typeTwoIds.length; a++) {
					short item = StaticData.typeTwoIds[a];
					if (quantities[a] > 0) {
						short[] itemData = StaticData.getItemStats(item);
						short type = itemData[1];
						// Stats column 1 picks the hero in slots, and column 2 modulo 10 picks the
						// slot column: 23 gives column 3.
						int position = itemData[2] % 10;
						int length = SaveData.slots[type][position].size();
						if (length == 0) {
							SaveData.slots[type][position].addElement(new byte[]{(byte) item, (byte) quantities[a]});
						} else if (length > 0) {
							// A stack with the same id gains the quantity; reaching the last stack
							// without a match appends a new stack.
							for (int j = 0; j < length; j++) {
								byte[] itemEntry = (byte[]) SaveData.slots[type][position].elementAt(j);
								if (itemEntry[0] == item) {
									itemEntry[1] += quantities[a];
									break;
								}
								if (j == length - 1) {
									SaveData.slots[type][position].addElement(new byte[]{(byte) item, (byte) quantities[a]});
								}
							}
						}
					}
				}
				break;
			}
			case 1: {
				for (int a = 0; a < StaticData.typeOneIds.length; a++) {
					short item = StaticData.typeOneIds[a];
					if (quantities[a] > 0) {
						short[] itemData = StaticData.getItemStats(item);
						short type = itemData[1];
						int position = itemData[2] % 10;
						int length = SaveData.slots[type][position].size();
						if (length == 0) {
							SaveData.slots[type][position].addElement(new byte[]{(byte) item, (byte) quantities[a]});
						} else if (length > 0) {
							for (int j = 0; j < length; j++) {
								byte[] itemEntry = (byte[]) SaveData.slots[type][position].elementAt(j);
								if (itemEntry[0] == item) {
									itemEntry[1] += quantities[a];
									break;
								}
								if (j == length - 1) {
									SaveData.slots[type][position].addElement(new byte[]{(byte) item, (byte) quantities[a]});
								}
							}
						}
					}
				}
				break;
			}
			case 2: {
				// The length is taken before the loop, so stacks added for earlier rows are not
				// searched for later rows.
				int length = SaveData.items.size();
				for (int a = 0; a < StaticData.basicIds.length; a++) {
					if (quantities[a] > 0) {
						if (length == 0) {
							SaveData.items.addElement(new byte[]{(byte) StaticData.basicIds[a], (byte) quantities[a]});
						}
						for (int j = 0; j < length; j++) {
							byte[] itemEntry = (byte[]) SaveData.items.elementAt(j);
							if (itemEntry[0] == StaticData.basicIds[a]) {
								itemEntry[1] += quantities[a];//添加购买的物品数量
								break;
							}
							if (j == length - 1) {
								SaveData.items.addElement(new byte[]{(byte) StaticData.basicIds[a], (byte) quantities[a]});
							}
						}
					}
				}
				break;
			}
			case 3: {
				int length = SaveData.items.size();
				for (int a = 0; a < StaticData.basicFlaggedIds.length; a++) {
					if (quantities[a] > 0) {
						if (length == 0) {
							SaveData.items.addElement(new byte[]{(byte) StaticData.basicFlaggedIds[a], (byte) quantities[a]});
						}
						for (int j = 0; j < length; j++) {
							byte[] itemEntry = (byte[]) SaveData.items.elementAt(j);
							if (itemEntry[0] == StaticData.basicFlaggedIds[a]) {
								itemEntry[1] += quantities[a];//添加购买的物品数量
								break;
							}
							if (j == length - 1) {
								SaveData.items.addElement(new byte[]{(byte) StaticData.basicFlaggedIds[a], (byte) quantities[a]});
							}
						}
					}
				}
				break;
			}
		}
		loadBuyCounts(category);//刷新物品列表
	}

	/**
	 * Draws a filled triangle of size length: direction 1 points up, 2 down, 3 left and 4 right,
	 * from the tip point (x, y).
	 */
	private static void drawTriangle(Graphics g, int length, int color, int direction, int x, int y) {
		g.setColor(color);
		switch (direction) {
			case 1: {
				for (int a = 1; a <= length; a++) {
					g.drawLine(x - (length - a), y - a, x + (length - a), y - a);
				}
				return;
			}
			case 2: {
				for (int a = 1; a <= length; a++) {
					g.drawLine(x - (length - a), y + a, x + (length - a), y + a);
				}
				return;
			}
			case 3: {
				for (int a = 1; a <= length; a++) {
					g.drawLine(x - a, y - (length - a), x - a, y + (length - a));
				}
				return;
			}
			case 4: {
				for (int a = 1; a <= length; a++) {
					g.drawLine(x + a, y - (length - a), x + a, y + (length - a));
				}
				break;
			}
		}
	}

	/**
	 * Equips the stack at index in the hero's slot column: one item is taken from its stack, the
	 * old item goes back to the bag, and skills and stats are moved from the old item to the new
	 * one.
	 */
	private void moveItem(int hero, int col, int index) {
		if (SaveData.slots[hero][col].size() == 0) {
			return;
		}
		byte equipNum;
		short prevSkill = (equipNum = SaveData.equipment[hero][col]) != -1 ? StaticData.itemStats[equipNum][3] : -1;
		byte[] itemData1 = (byte[]) SaveData.slots[hero][col].elementAt(index);
		short newSkill = StaticData.itemStats[itemData1[0]][3];
		// Choosing the item already equipped changes nothing.
		if (equipNum == itemData1[0]) {
			return;
		}
		// A stack of more than one loses one item; a single item stack is removed from the bag.
		if (itemData1[1] > 1) {
			itemData1[1]--;
		} else {
			SaveData.slots[hero][col].removeElementAt(index);
		}
		if (equipNum != -1) {
			int exists = 0;
			for (int i = 0; i < SaveData.slots[hero][col].size(); i++) {
				byte[] itemData2;
				if ((itemData2 = (byte[]) SaveData.slots[hero][col].elementAt(i))[0] == equipNum) {
					itemData2[1]++;
					exists = 1;
					break;
				}
			}
			if (exists == 0) {
				SaveData.slots[hero][col].addElement(new byte[]{equipNum, 1});
			}
			if (prevSkill != -1) {
				SaveData.heroSkills[hero].removeElement(new Byte((byte) prevSkill));
			}
			// The old item's bonuses are taken away before the new item's are added, so the hero's
			// stats never count both.
			applyStatChange(hero, equipNum, 1);
		}
		SaveData.equipment[hero][col] = itemData1[0];
		if (newSkill != -1) {
			SaveData.heroSkills[hero].addElement(new Byte((byte) newSkill));
		}
		applyStatChange(hero, itemData1[0], 0);
	}

	/**
	 * Mode 0 adds stats columns 4, 5, 6 and 7 to the hero's grid columns 2, 3, 5 and 6; mode 1
	 * subtracts them; other modes change nothing.
	 */
	private void applyStatChange(int hero, int id, int mode) {
		if (mode == 0) {
			if (StaticData.itemStats[id][4] != 0) {//HP
				SaveData.grid[hero][2] += StaticData.itemStats[id][4];
			}
			if (StaticData.itemStats[id][5] != 0) {//MP
				SaveData.grid[hero][3] += StaticData.itemStats[id][5];
			}
			if (StaticData.itemStats[id][6] != 0) {
				SaveData.grid[hero][5] += StaticData.itemStats[id][6];
			}
			if (StaticData.itemStats[id][7] != 0) {
				SaveData.grid[hero][6] += StaticData.itemStats[id][7];
			}
		} else if (mode == 1) {
			if (StaticData.itemStats[id][4] != 0) {
				SaveData.grid[hero][2] -= StaticData.itemStats[id][4];
			}
			if (StaticData.itemStats[id][5] != 0) {
				SaveData.grid[hero][3] -= StaticData.itemStats[id][5];
			}
			if (StaticData.itemStats[id][6] != 0) {
				SaveData.grid[hero][5] -= StaticData.itemStats[id][6];
			}
			if (StaticData.itemStats[id][7] != 0) {
				SaveData.grid[hero][6] -= StaticData.itemStats[id][7];
			}
		}
	}

	/**
	 * Draws the swap list for one slot, showing up to seven stacks with name and count and the
	 * description of the cursor item.
	 */
	private void drawBagList(Graphics g, Vector list) {
		drawFrame(g, 0x255046, screenWidth >> 1, screenHeight >> 1, screenWidth, screenHeight, 1);
		loadUiImages();
		glyphImage1.getHeight();
		glyphImage2.getHeight();
		int lineH = normalFont.getHeight();
		int listW = (screenWidth << 2) / 5;
		attrBgBlack.getWidth();
		int cellH = attrBgBlack.getHeight();
		int listX = screenWidth - listW >> 1;
		int rowY = 30;
		int boxHeight = (lineH + 4) * 7 - 4;
		int count = list.size();
		visibleCount = (count >= 7 ? 7 : count);//最多显示7个道具
		if (cursor > scrollEnd) {
			if (cursor == count - 1) {
				scrollEnd = count - 1;
				scrollStart = count - 7;
			} else {
				scrollEnd++;
				scrollStart++;
			}
		} else if (cursor < scrollStart) {
			if (cursor == 0) {
				scrollStart = 0;
				scrollEnd = 6;
			} else {
				scrollStart--;
				scrollEnd--;
			}
		}
		fillRoundBox(g, 0x464646, 0, listX - 2, 20, listW + 4,
				boxHeight + 20, 5);
		for (int a = 0; a < visibleCount; a++) {
			if (a + scrollStart == cursor) {
				fillRoundBox(g, 0xfef6ae, 0, listX, rowY,
						listW, lineH, 5);
			} else {
				fillRoundBox(g, 0x555555, 0, listX, rowY,
						listW, lineH, 5);
			}
			byte[] item = (byte[]) list.elementAt(a + scrollStart);
			String text = StaticData.itemNames[item[0]];
			g.setFont(normalFont);
			g.setColor(a + scrollStart == cursor ? 0x000000 : 0xffffff);
			g.drawString(text, listX + 5, rowY + 2, 0);
			g.drawString(new StringBuffer().append("").append(item[1]).toString(), ((listX + listW) - 5), rowY + 2, Graphics.TOP | Graphics.RIGHT);
			rowY += lineH + 4;
		}
		int descY = 30 + (lineH + 4) * 7 + 15;
		int descHeight = (cellH + 4) * 3;
		fillRoundBox(g, 0x464646, 0, listX - 2, descY, listW + 4,
				descHeight, 5);
		if (list.size() > 0) {
			g.setClip(listX + 2, descY + 2, listW - 4,
					descHeight - 4);
			TextPager.drawText(g, StaticData.describeItem(((byte[]) list.elementAt(cursor))[0]), normalFont, 0x00ff00);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		drawOkCancel(g, true, true);
	}

	/**
	 * Draws text centred in a dark box four fifths of the screen wide and two thirds high, with
	 * only the cancel icon.
	 */
	private void drawMessagePopup(Graphics g, String text) {
		fillScreenBg(g);
		loadUiImages();
		int boxW = (screenWidth << 2) / 5;
		int boxH = (screenHeight << 1) / 3;
		int boxX = screenWidth - boxW >> 1;
		int boxY = screenHeight - boxH >> 1;
		fillRoundBox(g, 0x464646, 0, boxX, boxY, boxW, boxH, 5);
		g.setClip(boxX + 5, boxY, boxW - 10, boxH);
		greenTextBox.drawWrapped(g, boxW - 10 >> 1, boxH >> 1, text, 1025);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawOkCancel(g, false, true);
	}

	/**
	 * Draws the three storage tabs, a seven-row scrolling list of name and count, and the
	 * description of the cursor item.
	 */
	private void drawStorageList(Graphics g, Vector list) {
		fillScreenBg(g);
		loadUiImages();
		glyphImage1.getHeight();
		int tabGlyphH = glyphImage2.getHeight() / 11;
		int tabGlyphW = glyphImage2.getWidth();
		int lineH = normalFont.getHeight();
		int listW = (screenWidth << 2) / 5;
		attrBgBlack.getWidth();
		int cellH = attrBgBlack.getHeight();
		int listX = screenWidth - listW >> 1;
		int rowY = 55;
		int boxHeight = (lineH + 4) * 7 - 4;
		int tabW = (listW - 16) / 3;
		for (int t = 0; t < 3; t++) {
			if (t == tabIndex) {
				drawFrame(g, 0x640c97, listX + tabW / 2 + t * (tabW + 8), 55 - lineH / 2 - 16, tabW + 2, lineH + 4, 0);
			} else {
				fillRoundBox(g, 0x555555, 0, listX + t * (tabW + 8), 55 - lineH - 16, tabW, lineH, 5);
			}
			int labelX = listX + tabW / 2 + t * (tabW + 8) - tabGlyphW / 2;
			int labelY = 55 - lineH / 2 - 16 - tabGlyphH / 2;
			g.setClip(0, labelY, screenWidth, tabGlyphH);
			// Tab labels are zi2 rows 5 to 7 through rowOffsetsB[t + 5].
			g.drawImage(glyphImage2, labelX, labelY - tabGlyphH * rowOffsetsB[t + 5], 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		updateScroll(7, list.size());
		fillRoundBox(g, 0x464646, 0, listX - 2, 45, listW + 4,
				boxHeight + 20, 5);
		if (scrollStart > 0) {
			drawTriangle(g, 4, 0xfef6ae, 1, screenWidth >> 1, 53);
		}
		for (int a = 0; a < visibleCount; a++) {
			byte[] item = (byte[]) list.elementAt(a + scrollStart);
			String text = StaticData.itemNames[item[0]];
			if (a + scrollStart == cursor) {
				fillRoundBox(g, 0xfef6ae, 0, listX, rowY,
						listW, lineH, 5);
			} else {
				fillRoundBox(g, 0x555555, 0, listX, rowY,
						listW, lineH, 5);
			}
			g.setFont(normalFont);
			g.setColor(a + scrollStart == cursor ? 0x000000 : 0xffffff);
			g.drawString(text, listX + 8, rowY + 2, 0);
			g.drawString(new StringBuffer().append("").append(item[1]).toString(), ((listX + listW) - 8), rowY + 2, Graphics.TOP | Graphics.RIGHT);
			rowY += lineH + 4;
		}
		if (scrollEnd < list.size() - 1) {
			drawTriangle(g, 4, 0xfef6ae, 2, screenWidth >> 1, rowY - 2);
		}
		int descY = 55 + (lineH + 4) * 7 + 15;
		int descHeight = (cellH + 4) * 3;
		fillRoundBox(g, 0x464646, 0, listX - 2, descY, listW + 4,
				descHeight, 5);
		if (list.size() > 0) {
			g.setClip(listX + 2, descY + 2, listW - 4,
					descHeight - 4);
			TextPager.drawText(g, StaticData.describeItem(((byte[]) list.elementAt(cursor))[0]), normalFont, 0x00ff00);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		// Only tab 0, the usable item bag, shows the confirm icon, matching the tab where update
		// opens the hero picker.
		if (tabIndex == 0) {
			drawOkCancel(g, true, true);
		} else {
			drawOkCancel(g, false, true);
		}
	}

	/**
	 * Draws the popup for using an item: the picked hero's sprite and either HP and MP bars or the
	 * ultimate-skill count.
	 */
	private void drawHeroPicker(Graphics g, int mode) {
		drawFrame(g, 0xFFFFFF, 90, 125, 160, 90, 0);
		fillRoundBox(g, 0xffff00, 0, 20, 90, 140, 70, 5);
		if (game.items.size() > 1) {
			drawTriangle(g, 4, 0xff0000, 1, 90, 89);
			drawTriangle(g, 4, 0xff0000, 2, 90, 161);
		}
		int heroIdx = Integer.parseInt(game.items.elementAt(heroCursor).toString());
		game.play.loadHeroSprite(heroIdx);
		Sprite.drawSprite(g, game.play.heroSprites[heroIdx], 40, 145, 1);
		if (mode == 0) {
			int barY = 110;
			for (int a = 0; a < 2; a++) {
				int value;
				int max;
				if (a == 0) {
					value = SaveData.grid[heroIdx][2];
					max = BattleScene.maxHp(heroIdx, SaveData.grid[heroIdx][1]);
				} else {
					value = SaveData.grid[heroIdx][3];
					max = BattleScene.maxMp(heroIdx, SaveData.grid[heroIdx][1]);
				}
				g.setColor(0xFFFFFF);
				g.fillRect(70, barY, 80, 5);
				g.setColor(a == 0 ? 0xff0000 : 0x0000ff);
				// The bar fill is value * 80 / max px: 150 of 300 gives 40 px.
				g.fillRect(70, barY, value * 80 / max, 5);
				g.setColor(0);
				g.drawRect(70, barY, 80, 5);
				if (a == 0) {
					drawNumberText(g, new StringBuffer().append("").append(value).append("/").append(max).toString(), 110, 122, Graphics.HCENTER);
				} else {
					drawNumberText(g, new StringBuffer().append("").append(value).append("/").append(max).toString(), 110, 142, Graphics.HCENTER);
				}
				barY += 20;
			}
		} else if (mode == 1) {
			int textY = 80 + (90 - normalFont.getHeight()) / 2;
			String label = "终极技能:";
			g.setColor(0);
			g.drawString(label, 60, textY, 0);
			g.setColor(0xff0000);
			g.drawString(new StringBuffer().append("").append(SaveData.ultimateCounts[heroIdx]).toString(), 60 + normalFont.stringWidth(label), textY, 0);
		}
		if (dialogOpen) {
			drawDialogBox(g, 90, 125, 120);
		}
	}

	/**
	 * Draws the save, load and settings tabs; tabs 0 and 1 show the three slots with map name and
	 * time, tab 2 shows the given options.
	 */
	private void drawSlotPicker(Graphics g, String[] list) {
		fillScreenBg(g);
		loadUiImages();
		glyphImage1.getHeight();
		int tabGlyphH = glyphImage2.getHeight() / 11;
		int tabGlyphW = glyphImage2.getWidth();
		int lineH = normalFont.getHeight();
		int listW = (screenWidth << 2) / 5;
		attrBgBlack.getWidth();
		attrBgBlack.getHeight();
		int listX = screenWidth - listW >> 1;
		// Splits the height below the tabs into three rows with 4 px gaps.
		int rowH = (screenHeight - 55 - 20 - 8) / 3;
		int tabW = (listW - 16) / 3;
		for (int t = 0; t < 3; t++) {
			if (t == tabIndex) {
				drawFrame(g, 0x640c97, listX + tabW / 2 + t * (tabW + 8), 55 - lineH / 2 - 16, tabW + 2, lineH + 4, 0);
			} else {
				fillRoundBox(g, 0x555555, 0, listX + t * (tabW + 8), 55 - lineH - 16, tabW, lineH, 5);
			}
			int labelX = listX + tabW / 2 + t * (tabW + 8) - tabGlyphW / 2;
			int labelY = 55 - lineH / 2 - 16 - tabGlyphH / 2;
			g.setClip(0, labelY, screenWidth, tabGlyphH);
			// Tab labels are zi2 rows 8 to 10 through rowOffsetsB[t + 8].
			g.drawImage(glyphImage2, labelX, labelY - tabGlyphH * rowOffsetsB[t + 8], 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (tabIndex == 2) {
			int boxH = rowH * 3 + 8;
			fillRoundBox(g, 0x464646, 0, listX, 55, listW, boxH, 5);
			int optionY = 55 + boxH / 2 - ((lineH << 1) + 12) / 2;
			for (int a = 0; a < list.length; a++) {
				if (a == cursor) {
					fillRoundBox(g, 0xfef6ae, 0, listX + 2, optionY + a * (lineH + 12), listW - 4, lineH, 5);
					g.setColor(0);
				} else {
					fillRoundBox(g, 0x555555, 0, listX + 2, optionY + a * (lineH + 12), listW - 4, lineH, 5);
					g.setColor(0xFFFFFF);
				}
				g.setFont(normalFont);
				g.drawString(list[a], screenWidth / 2 - normalFont.stringWidth(list[a]) / 2, optionY + a * (lineH + 12) + 2, 0);
			}
		} else {
			for (int a = 0; a < 3; a++) {
				if (a == cursor) {
					fillRoundBox(g, 0xfef6ae, 0, listX, 55 + a * (rowH + 4), listW, rowH, 5);
				} else {
					fillRoundBox(g, 0x555555, 0, listX, 55 + a * (rowH + 4), listW, rowH, 5);
				}
				g.setFont(normalFont);
				int mapId = SaveData.slotMapIds[a];
				String text;
				if (mapId == -1) {
					text = "空";
				} else {
					text = new StringBuffer().append(StaticData.mapNames[mapId]).append("~").append(SaveData.slotTimes[a]).toString();
				}
				g.setClip(0, 55 + a * (rowH + 4), screenWidth, rowH);
				blackTextBox.drawWrapped(g, screenWidth >> 1, rowH >> 1, text, 1025);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		drawOkCancel(g, true, true);
	}

	/**
	 * Draws the three save slots for the title-menu load screen, empty ones labelled 空.
	 */
	private void drawSlotList(Graphics g) {
		drawFrame(g, 0x255046, screenWidth >> 1, screenHeight >> 1, screenWidth, screenHeight, 1);
		normalFont.getHeight();
		int listW = (screenWidth << 2) / 5;
		int listX = screenWidth - listW >> 1;
		int rowY = 22;
		int rowH = (screenHeight - 22 - 20 - 8) / 3;
		for (int a = 0; a < 3; a++) {
			if (a == cursor) {
				fillRoundBox(g, 0xfef6ae, 0, listX, rowY, listW, rowH, 5);
				g.setColor(0);
			} else {
				fillRoundBox(g, 0x555555, 0, listX, rowY, listW, rowH, 5);
				g.setColor(0xFFFFFF);
			}
			g.setFont(normalFont);
			int mapId = SaveData.slotMapIds[a];
			String text;
			if (mapId == -1) {
				text = "空";
			} else {
				text = new StringBuffer().append(StaticData.mapNames[mapId]).append("~").append(SaveData.slotTimes[a]).toString();
			}
			g.setClip(0, rowY, screenWidth, rowH);
			blackTextBox.drawWrapped(g, screenWidth >> 1, rowH >> 1, text, 1025);
			g.setClip(0, 0, screenWidth, screenHeight);
			rowY += rowH + 4;
		}
		drawOkCancel(g, true, true);
	}

	/**
	 * Draws seven toolbar icons from the zi5 strip, cut one icon wide, with a purple box behind
	 * the cursor icon.
	 */
	public final void drawToolbar(Graphics g) {
		loadUiImages();
		int iconW = glyphImage5.getWidth() / 7;
		int iconH = glyphImage5.getHeight();
		int gap = (120 - glyphImage5.getWidth()) / 5;
		int iconX = 10;
		int iconY = screenHeight - 20;
		drawFrame(g, 0xfef6ae, 70, iconY, 140, 40, 0);
		for (int a = 0; a < 7; a++) {
			if (a == cursor) {
				g.setColor(0x863ad8);
				g.fillRect(iconX - 2, iconY - iconH / 2 - 3, iconW + 4, iconH + 6);
			}
			g.setClip(iconX, 0, iconW, screenHeight);
			g.drawImage(glyphImage5, iconX - a * iconW, iconY, Graphics.VCENTER | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			iconX += iconW + gap;
		}
	}

	/**
	 * Opens a dialog with the first option selected; type 2 with a message is drawn as a message
	 * box only.
	 */
	public final void showDialog(byte type, String message, String[] options) {
		dialogSelection = 0;
		dialogOpen = true;
		this.dialogType = type;
		this.dialogMessage = message;
		dialogOptions = options;
	}

	/**
	 * Closes the dialog but keeps dialogOptions, which update still reads for option counts in
	 * state 25.
	 */
	public final void hideDialog() {
		dialogSelection = 0;
		dialogOpen = false;
		dialogType = 0;
		dialogMessage = null;
	}

	/**
	 * Draws the open dialog centred on (x, y); the height grows with the text and option counts.
	 */
	public final void drawDialogBox(Graphics g, int x, int y, int width) {
		int textHeight = normalFont.getHeight();
		if (dialogType == 2 && dialogMessage != null) {
			// Line count is text width / box width + 1: a 300 px message in a 120 px box takes 3
			// lines, so height is 3*lineHeight + 12.
			int height = (((normalFont.stringWidth(dialogMessage) / width) + 1) * textHeight) + 12;
			drawFrame(g, 0x640c97, x, y, width, height, 0);
			int tempWidth = width - 2;
			int tempHeight = height;
			g.setClip(x - (width / 2) + 1, y - (tempHeight / 2), tempWidth,
					tempHeight);
			greenTextBox.drawWrapped(g, tempWidth / 2, tempHeight / 2, dialogMessage, 1025);
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		if (dialogOptions != null) {
			int height = (textHeight + 4) * dialogOptions.length + 12;
			int tempY = y - (height / 2) + 8;
			// A message above the options adds its own height and moves the first option down by
			// half of it.
			if (dialogMessage != null) {
				int tempHeight1 = (((normalFont.stringWidth(dialogMessage) / width) + 1) * textHeight) + 8;
				height += tempHeight1;
				tempY += tempHeight1 / 2;
			}
			drawFrame(g, 0x640c97, x, y, width, height, 0);
			if (dialogMessage != null) {
				int tempWidth = width - 4;
				int tempHeight = tempY - (y - (height / 2));
				g.setClip(x - (width / 2) + 2, tempY - tempHeight, tempWidth,
						tempHeight);
				greenTextBox.drawWrapped(g, tempWidth / 2, tempHeight / 2, dialogMessage, 1025);
				g.setClip(0, 0, screenWidth, screenHeight);
				// With a message, the highlight width is halved for the option rows below it.
				width /= 2;
			}
			for (int a = 0; a < dialogOptions.length; a++) {
				// The highlighted row is dialogSelection while the dialog is open and the view's
				// cursor otherwise.
				if (a == (dialogOpen ? dialogSelection : cursor)) {
					fillRoundBox(g, 0x68d11f, 0, x - (width / 2) + 4, tempY, width - 8, textHeight, 5);
					g.setColor(0xff0000);
				} else {
					g.setColor(0xf8f5b5);
				}
				g.setFont(normalFont);
				g.drawString(dialogOptions[a], x - normalFont.stringWidth(dialogOptions[a]) / 2, tempY + 2, 0);
				tempY += (textHeight + 4);
			}
		}
	}

	/**
	 * Fills a box and outlines it in black, both with 5 px rounded corners.
	 */
	public static void fillRoundBox(Graphics g, int bgColour, int flags, int x, int y, int width, int height, int anchor) {
		g.setColor(bgColour);
		g.fillRoundRect(x, y, width, height, 5, 5);
		g.setColor(0);
		g.drawRoundRect(x, y, width, height, 5, 5);
	}

	// 以 (x, y) 为中心画带边框图片的方框，bgType 为 0 时用小框，否则用大框
	public static void drawFrame(Graphics g, int bgColor, int x, int y, int w, int h, int bgType) {
		if (smallFrameImage == null) {
			smallFrameImage = PackageLoader.loadImage("kuang_small");
		}
		if (bigFrameImage == null) {
			bigFrameImage = PackageLoader.loadImage("kuang_big");
		}
		Image frameImage = (bgType == 0 ? smallFrameImage : bigFrameImage);
		// (x, y) is the centre, so the top-left is x - w/2, y - h/2.
		int x1 = x - (w / 2);
		int y1 = y - (h / 2);
		int imageWidth = (bgType == 0 ? smallFrameImage.getWidth() : bigFrameImage.getWidth());
		int imageHeight = (bgType == 0 ? smallFrameImage.getHeight() : bigFrameImage.getHeight());
		int cornerSize = (bgType == 0 ? 11 : 20);
		int tileSize = (bgType == 0 ? 23 : 41);
		if (bgColor != -1) {
			g.setColor(bgColor);
			g.fillRect(x1, y1, w, h);
		}
		// Edges are tiled in 3 px strips every tileSize px, the last one trimmed: width 100 with
		// 23 px tiles draws four full tiles and one 8 px piece.
		for (int i = 0; i <= w / tileSize; i++) {
			g.setClip(x1 + (i * tileSize), y1, ((i == (w / tileSize)) ? (w - (i * tileSize)) : tileSize), 3);
			g.drawImage(frameImage, x1 + (i * tileSize), y1 - (imageHeight - 3), 0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		for (int i = 0; i < w / tileSize + 1; i++) {
			g.setClip(x1 + (i * tileSize), y1 + h - 3, ((i == (w / tileSize)) ? (w - (i * tileSize)) : tileSize), 3);
			g.drawImage(frameImage, x1 + (i * tileSize), y1 + h - imageHeight, 0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		for (int i = 0; i <= h / tileSize; i++) {
			g.setClip(x1, y1 + (i * tileSize), 3, ((i == (h / tileSize)) ? (h - (i * tileSize)) : tileSize));
			g.drawImage(frameImage, x1 - (imageWidth - 3), y1 + (i * tileSize), 0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		for (int i = 0; i <= h / tileSize; i++) {
			g.setClip(x1 + w - 3, y1 + (i * tileSize), 3, ((i == (h / tileSize)) ? (h - (i * tileSize)) : tileSize));
			g.drawImage(frameImage, x1 + w - imageWidth, y1 + (i * tileSize), 0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		// Corners are drawn last from the frame image, clipped to cornerSize squares, over the
		// ends of the edges.
		g.setClip(x1, y1, cornerSize, cornerSize);
		g.drawImage(frameImage, x1, y1, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(x1 + w - cornerSize, y1, cornerSize, cornerSize);
		g.drawImage(frameImage, x1 + w - cornerSize - (cornerSize + 1), y1, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(x1, y1 + h - cornerSize, cornerSize, cornerSize);
		g.drawImage(frameImage, x1, y1 + h - cornerSize - (cornerSize + 1), 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(x1 + w - cornerSize, y1 + h - cornerSize, cornerSize, cornerSize);
		g.drawImage(frameImage, x1 + w - cornerSize - (cornerSize + 1), y1 + h - cornerSize - (cornerSize + 1), 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Shows the share text in a scrolling box with 点播 and 返回 soft key labels; the keys are handled
	 * in update state 29.
	 */
	public final void drawShareDialog(Graphics g, String text) {
		fillScreenBg(g);
		drawMessageBox(g, text);
		drawSoftKeys(g, 0xFFFFFF, "点播", "返回", 15, 5);
	}

	/**
	 * Polls the send status each frame and, 15 frames after success (1) or failure (-1), applies
	 * the result and leaves the sending screen.
	 */
	public final void drawShareSending(Graphics g) {
		fillScreenBg(g);
		g.setColor(0xfef6ae);
		String text = "发送中...";
		if (SmsSender.getStatus() == 1) {
			sendTicks++;
			text = "bbs.example你的人分享";
			if (sendTicks >= 15) {
				// With a message count of 1, a share with no progress yet that has both extra
				// values set gains 2 at once; every other case gains 1.
				if (MainMIDlet.packInfo.getSmsCount() == 1 && SaveData.statusFlags[shareIndex] == 0) {
					if (MainMIDlet.packInfo.getExtraCode() != null && MainMIDlet.packInfo.getExtraNumber() != null) {
						SaveData.statusFlags[shareIndex] += 2;
					}
				} else {
					SaveData.statusFlags[shareIndex]++;
				}
				SaveData.saveConstant();
				// Below the goal the player is asked again: the shop shows state 29 with updated
				// progress, the play menu refreshes its prompt, and a battle shows its result.
				if (SaveData.statusFlags[shareIndex] < shareGoal) {
					if (this.state == 32) {
						this.confirmAction = 0;
						this.progressText = PlaceholderFiller.fillPlaceholders(GameText.moneyMessage, 0, SaveData.statusFlags[shareIndex], shareGoal - SaveData.statusFlags[shareIndex]);
						this.state = 29;
					} else if (game.play.menuKind == 7) {
						game.play.setMenuKind((byte) 5);
						switch (shareIndex) {
							case 0:
								cursor = 0;
								break;
							case 1:
								cursor = 3;
								break;
							case 2:
								cursor = 1;
								break;
							case 3:
								cursor = 2;
								break;
							case 4:
								cursor = 4;
								break;
							case 5:
								cursor = 5;
								break;
						}
						if (dialogOpen) {
							if (cursor == 5) {
								System.out.println(GameText.smsPromptTexts[5]);
								game.play.menuText = TextPager.replaceAll(GameText.smsPromptTexts[5], "*", StaticData.heroNames[MapScreen.chosenHero]);
								System.out.println(game.play.menuText);
								game.play.menuText = PlaceholderFiller.fillPlaceholders(game.play.menuText, 0, SaveData.statusFlags[shareIndex], shareGoal - SaveData.statusFlags[shareIndex]);
								System.out.println(game.play.menuText);
							} else {
								game.play.menuText = PlaceholderFiller.fillPlaceholders(GameText.smsPromptTexts[cursor], 0, SaveData.statusFlags[shareIndex], shareGoal - SaveData.statusFlags[shareIndex]);
							}
						} else {
							game.play.menuText = PlaceholderFiller.fillPlaceholders(GameText.moneyMessage, 0, SaveData.statusFlags[shareIndex], shareGoal - SaveData.statusFlags[shareIndex]);
						}
					} else {
						game.play.battle.showResult();
					}
					sendTicks = 0;
				} else {
					// Reaching the goal clears the share's progress; in the shop it adds 10000
					// money and resumes, otherwise battle or play menu continues.
					SaveData.statusFlags[shareIndex] = 0;
					SaveData.saveConstant();
					if (this.state == 32) {
						SaveData.money += 10000;
						game.play.needResume = true;
						game.resume();
						this.state = 27;
					} else if (BattleScene.state != -1) {
						game.play.battle.resumeAfterDialog();
					} else {
						if (dialogOpen) {
							game.play.openMenu((byte) 2, "购买成功！记录已保存！", null);
						}
						game.play.setMenuKind((byte) 6);
					}
					sendTicks = 0;
				}
			}
		} else if (SmsSender.getStatus() == -1) {
			sendTicks++;
			text = "发送失败";
			// After 15 failed frames the dialog closes and control goes back to the shop, the
			// battle or the play menu.
			if (sendTicks >= 15) {
				sendTicks = 0;
				dialogOpen = false;
				if (state == 32) {
					state = 27;
					game.resume();
				} else if (BattleScene.state != -1) {
					game.play.battle.finish();
				} else {
					game.play.setMenuKind((byte) 5);
				}
			}
		}
		g.drawString(text, GameCanvas.screenWidth - normalFont.stringWidth(text) >> 1, GameCanvas.screenHeight / 2 - normalFont.getHeight(), 0);
	}

	/**
	 * Writes current progress to the slot and records its map id and time, then saves the constant
	 * data.
	 */
	public final void saveToSlot(int slot) {
		game.play.saveProgress();//存档
		SaveData.saveSlot(slot);//保存当前存档
		SaveData.slotMapIds[slot] = game.play.mapId;
		SaveData.stampTime(slot);//时间戳
		SaveData.saveConstant();
	}
}
