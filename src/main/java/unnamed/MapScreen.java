/*
 * Runs the overworld map as a tick-driven state machine: update() advances the current state once
 * per tick and paint() draws it, with states 0 (new game load), 2 (map switch), 6 (chapter switch)
 * and 7 (restore from save) doing their loading work and then handing over to explore, menu or
 * fade. While exploring, sub-state 0 walks the player half a tile per tick and tests the faced
 * tile for an encounter actor, a script event, a chest or a door, and sub-state 3 runs a
 * BattleScene. Script steps reach runScript from the MoveSelector, and runScript records in
 * pendingAction what must finish before updateExplore advances the script. The camera eases toward
 * the invisible cameraTarget actor, which follows the player, a focused NPC or a pan tile.
 * loadLevel must run before loadMap, because loadMap copies the road-sign sprite and getNpc sizes
 * from the event data that loadLevel loads.
 */
package unnamed;

import common.com.mbounce.game.midlet.MainMIDlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
	/**
	 * Named states; update() and paint() also use the plain values 0 (first load), 2 (map switch),
	 * 6 (chapter switch) and 7 (restore from save).
	 */
	private static final byte STATE_EXPLORE = 1;
	private static final byte STATE_MENU = 4;
	private static final byte STATE_FADE = 5;

	/** 最小显示时间，1.5秒 */
	private static final long MIN_BATTLE_DISPLAY_TIME = 1500L;

	/** The facing. */
	private byte facing;

	/** The opposite facing. */
	private byte oppositeFacing;
	/**
	 * Overwritten by the constructor with the screen size, so the map view covers the whole
	 * screen; drawMap and the camera clamps read it.
	 */
	private static int viewWidth = 176;
	private static int viewHeight = 150;
	/**
	 * Offset added to world pixels to get screen pixels; clampCameraX keeps it between viewWidth -
	 * mapPixelWidth and 0 on wide maps, or a positive centring offset on narrow ones.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * loadMap reads a tile size from the map file but then sets both sizes back to 16.
	 */
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	/**
	 * Column count; together with the column it gives the tile index row * mapCols + col that
	 * orders drawing.
	 */
	public byte mapCols;
	private byte mapRows;
	private int mapPixelWidth;
	private int mapPixelHeight;
	/**
	 * Set by moveCamera to true only on a call that moved neither axis; the loaders call
	 * moveCamera in a loop until it is true so the first frame shows no scrolling.
	 */
	private boolean cameraSettled = false;
	/**
	 * updateExplore moves the player only while this is true; moveCamera sets it whenever the
	 * camera has settled.
	 */
	private boolean cameraIdle = true;
	/**
	 * Tile under the player's top-left pixel, recomputed each explore tick and written by
	 * saveProgress.
	 */
	int playerCol;
	int playerRow;
	/**
	 * Tile the player is facing this tick, tested for events; set to -1 after an event fires, and
	 * since it is only recomputed while a direction key is held, standing still cannot fire the
	 * same event again.
	 */
	private int targetCol;
	private int targetRow;
	/** The top row of the map to render, derived from {@code cameraY}. */
	private int topRow;
	/** The current sub-state of the EXPLORE state (0 = map, 3 = battle). */
	public int subState = 0;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Largest camera movement per moveCamera call, in pixels, on each axis.
	 */
	private byte maxCameraStep = 8;
	/** The current state. */
	private int state;
	/**
	 * Hero picked from the hero list in menu kind 1; menu kind 6 option 5 gives this hero's gear.
	 */
	public static byte chosenHero = 0;
	/**
	 * True while the hero list opened from shop entry 5 is showing; it switches menu kind 1 to
	 * hero-list key handling.
	 */
	private boolean choicePending = false;
	/**
	 * Prompt text shown by the share dialog of menu kind 5.
	 */
	public String menuText = null;
	/**
	 * Sub-screen inside STATE_MENU: 0 toolbar, 1 list from GameText.shopItems, 2 item categories,
	 * 3 trade options, 5 share prompt, 6 result, 7 sending; update() and paint() both switch on
	 * it.
	 */
	public int menuKind;
	public boolean exitRequested = false;
	/**
	 * Always the actor at npcs index 0, rebuilt by getNpc(0) whenever the npcs array is replaced.
	 */
	private PathMover player;
	/**
	 * Actors updated each explore tick and drawn by drawMap, which replaces this vector with a
	 * copy sorted by draw index on every frame.
	 */
	Vector activeNpcs = new Vector();
	/**
	 * Invisible actor the camera chases; it is never added to activeNpcs.
	 */
	private PathMover cameraTarget;
	/**
	 * When it holds an NPC other than cameraTarget, updateExplore copies that NPC's position into
	 * cameraTarget every tick so the camera follows it.
	 */
	private PathMover focusNpc = null;
	public byte mapId = 1;
	/**
	 * Chapter to load in state 6, set by script step 16; 99 there leads to menu state 30 instead.
	 */
	private byte nextChapter = 0;

	/** Current map layers. */
	private byte[][] groundLayer;
	private byte[][] objectLayer;
	private byte[][] overLayer;
	/**
	 * One byte per tile indexed [col][row]; isBlocked treats 1 as blocked.
	 */
	public byte[][] blocked;

	/** Animation Sprites used by map DrawCommands. */
	private Sprite[] animations;

	/** Pre-built draw commands for every tile ID in this map. */
	private DrawCommand[] tileSets;

	public static GameCanvas game;

	/**
	 * Source of script events: runScript compares against its current event and advances it with
	 * nextBucket.
	 */
	private MoveSelector scriptRunner;
	/** Story event flags indexed by event type. */
	private boolean[] flags = new boolean[18];

	/** Active {@link BattleScene} instance, or {@code null} between battles. */
	public BattleScene battle = null;

	/** Empty means AI encounters are disabled. */
	private byte[] encounterData = {0, 0};
	/**
	 * Battle id for random encounters, set by script step 15 and stored by saveProgress.
	 */
	private byte battleType = 0;

	/** Hero ids of the party, also passed to the battle system. */
	private byte[] partyHeroes = {0};

	/** Raw AI NPC descriptors read from the map file. */
	private Vector pendingAiData;

	/**
	 * One sprite per sprite id (StaticData.flags[index]), shared by every NPC using that id;
	 * cleared on each map switch.
	 */
	public Sprite[] spriteCache = new Sprite[30];
	/** Map sprites of the heroes, for the menus. */
	public Sprite[] heroSprites = new Sprite[4];
	/**
	 * Actors by NPC index, created on demand by getNpc and resized to StaticData.flags.length
	 * whenever a level or map loads.
	 */
	private PathMover[] npcs = new PathMover[21];
	/** Tick counter for the map-name hint banner display. */
	private int hintTimer;

	/** Display name of the current map. */
	private String mapName = "魔幻梦境";

	/**
	 * Template loaded by loadLevel; loadMap copies it for each door entry, so a copy per door
	 * keeps its own sequence.
	 */
	private static Sprite roadSignSprite;   // 道路标识

	/** When {@code false}, player input is ignored completely. */
	private boolean canMove = true;

	/** {@code 0} = scrolling map, {@code 1} = filled background colour. */
	private int mapType;

	/** Background fill colour used when {@code mapType == 1}. */
	private int mapBgColor;

	/**
	 * Loaded on first use by drawSoftKeys.
	 */
	private Sprite softKeyLeft = null;
	private Sprite softKeyRight = null;
	/**
	 * Centring offset for a map narrower or shorter than the screen, recomputed in paint and used
	 * by effect 3's clip.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private long battleStartTime = 0L;             // 战斗开始时间
	private Sprite loadingSprite = null;
	public PathFinder pathFinder;
	/**
	 * Tile and facing the player gets when state 2 rebuilds the map; set by doors, script step 2
	 * and step 5 when it moves the player.
	 */
	private int spawnCol = 8;
	private int spawnRow = 12;

	/** Direction the player should face when spawning after a transition. */
	private int spawnDir = 0;

	/**
	 * Ticks since the last setMenuKind; menu kind 6 applies its reward only when this reaches 1,
	 * so it runs once per entry.
	 */
	private int menuTicks;
	/**
	 * When true, the next explore tick that accepts input saves to the current slot, or slot 0 if
	 * none is chosen, and clears the flag.
	 */
	public boolean needResume = false;
	/**
	 * Random-encounter actors; stepping onto one's tile starts a battle unless ignoreEvents is on.
	 */
	private Vector aiNpcs;
	/**
	 * Door entries of 7 bytes from the map file: bytes 0 and 1 are the tile, 3 the target map, 4
	 * and 5 the spawn tile, and 6 both the road-sign sequence and the spawn facing.
	 */
	Vector doorList;        // 地图跳转门
	/**
	 * Per-tile sprites for chests and road signs, sized [mapCols][mapRows] by loadMap and drawn in
	 * the first pass of drawMap.
	 */
	private Sprite[][] chestSprites;
	/**
	 * What a script step is waiting for: 2 waitNpc finished, 3 dialogue closed, 4 nothing (after a
	 * battle), 5 to 8 effects 0 to 3 off, 9 back in explore, 10 pan ended; 1 advances at once
	 * inside runScript.
	 */
	private int pendingAction;
	/**
	 * Actor whose finished flag releases a pendingAction of 2.
	 */
	private PathMover waitNpc;
	/**
	 * Tile the camera pans to while flags[13] is set; panFrames counts down once per tick, and a
	 * value of 99 never counts down.
	 */
	private int panCol;
	private int panRow;
	private int panFrames;
	/**
	 * Encounter actor that started the current battle, or null for scripted battles; endBattle
	 * removes it from the map.
	 */
	private PathMover battleNpc;
	/**
	 * Four screen effects: paint draws 0 as a full black fill and 2 as a random shake of the map.
	 */
	private boolean[] effectOn;
	/**
	 * Ticks each effect stays on; updateExplore decrements them, and 99 keeps an effect on without
	 * counting down.
	 */
	private int[] effectTimers;
	public static boolean inBattleAnim = false;
	/**
	 * Toggled by a key once progressA is set: while on, encounter actors do not start battles and
	 * paused actors are drawn with hitSprite.
	 */
	public boolean ignoreEvents;
	/**
	 * Pixels the player slides sideways when the point ahead is blocked but a point beside it is
	 * free.
	 */
	private int slideStep;
	private static Random rng = new Random();
	private String popupText;
	/**
	 * Accumulates elapsed time while the popup shows; updateExplore hides it once this reaches
	 * 500.
	 */
	private int popupTimer;
	private Font font;
	/**
	 * Entry of the current dialogue group being shown; wrapping back to 0 ends the dialogue.
	 */
	private int pageIndex;
	/**
	 * NPC whose speech bubble is showing, so the next speaker change or the end of dialogue can
	 * hide it.
	 */
	private PathMover speakingNpc;
	/**
	 * Row of the StaticData event tables that the current dialogue reads from.
	 */
	private static int sceneGroup = 0;
	/**
	 * Index into StaticData.tags and head sprites for the name box and portrait of the current
	 * page.
	 */
	private static int speakerId = 0;

	/** Cached bottom-bar background image (shared across dialogue/popup renders). */
	private Image bottomImage;
	private boolean hasPending;
	private int transitionKind;
	private boolean transitionDone;
	private int transitionTick;
	/**
	 * Chooses the stripe pattern of transition kind 4: false grows stripes from the left edge,
	 * true shrinks them from the right edge.
	 */
	private boolean transitionIn;
	/**
	 * Stripes across the screen; each stripe is also cut into square blocks of the same width down
	 * the screen.
	 */
	private int stripeCount;
	/**
	 * Progress of the stripe wipe, raised by transitionSpeed each painted frame and reset to 0
	 * when the wipe ends.
	 */
	private int stripeOffset;
	/**
	 * Static, and set to 2 each frame by transition kind 4.
	 */
	private static int transitionSpeed = 4;
	/** State to return to after a transition completes. */
	private int returnState;
	/**
	 * True after openMenu, while this class draws and handles its own list or message box.
	 */
	private boolean menuActive;
	/**
	 * Selected row of menuItems while menuActive.
	 */
	private int menuSelect;
	private String menuHeader;
	private byte menuHeaderKind;
	private String[] menuItems;
	/**
	 * Draws wrapped header text inside drawMenu boxes.
	 */
	private ScrollingText menuDrawer;

	/**
	 * Sets the view to the full screen; no map, level or actor exists until update() runs state 0,
	 * 2, 6 or 7.
	 */
	public MapScreen(final GameCanvas canvas)
	{
		aiNpcs = new Vector();
		doorList = new Vector();
		new Vector();
		pendingAction = 0;
		panCol = 0;
		panRow = 0;
		panFrames = 0;
		effectOn = new boolean[4];
		effectTimers = new int[4];
		ignoreEvents = false;
		slideStep = 2;
		popupTimer = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		pageIndex = 0;
		bottomImage = null;
		hasPending = false;
		transitionKind = 4;
		transitionDone = false;
		transitionTick = 0;
		transitionIn = true;
		menuActive = false;
		menuSelect = 0;
		menuHeader = null;
		menuHeaderKind = 0;
		menuItems = null;
		menuDrawer = new ScrollingText(0, font);
		pathFinder = new PathFinder();
		game = canvas;
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
	}

	/**
	 * Draws the map in two passes: ground, object and chest or sign sprites for every visible
	 * tile, then actors merged with over-layer tiles in tile-index order so that an over tile
	 * drawn at an actor's tile covers that actor.
	 */
	private void drawMap(final Graphics graphics)
	{
		graphics.setClip(0, 0, viewWidth, viewHeight);
		// First visible row: cameraY is zero or negative when scrolled, so cameraY = -40 gives row
		// 2; a positive centring offset clamps it to row 0.
		if ((topRow = -cameraY / tileHeight) < 0)
		{
			topRow = 0;
		}

		// With viewWidth 176 and cameraX -40 this gives columns 2 to 13; columns outside the map
		// are skipped by the bounds check below.
		int firstCol = -cameraX / tileWidth;
		int lastCol = (viewWidth - cameraX - 1) / tileWidth;
		int lastRow;
		if ((lastRow = (viewHeight - cameraY) / tileHeight) >= mapRows)
		{
			lastRow = mapRows - 1;
		}

		// Screen x of the centre of the first drawn column: cameraX -40 gives -40 % 16 + 8 = 0, so
		// column 2 (world 32 to 48) is centred at x 0; with a positive offset the map starts at
		// cameraX itself.
		int startX;
		if (cameraX < 0)
		{
			startX = cameraX % tileWidth + tileWidth / 2;
		}
		else
		{
			startX = cameraX + tileWidth / 2;
		}

		int startY;
		if (cameraY < 0)
		{
			startY = cameraY % tileHeight + tileHeight / 2;
		}
		else
		{
			startY = cameraY + tileHeight / 2;
		}

		int drawY = startY;
		// Background-colour maps fill the visible tile area with mapBgColor and draw no ground
		// layer; loadMap does not read one for them.
		if (mapType == 1)
		{
			int areaWidth = (lastCol - firstCol) * tileWidth;
			int areaHeight = (lastRow - topRow) * tileHeight;
			graphics.setClip(startX - tileWidth / 2, startY - tileHeight / 2, areaWidth + tileWidth, areaHeight + tileHeight);
			graphics.setColor(mapBgColor);
			graphics.fillRect(startX - tileWidth / 2, startY - tileHeight / 2, areaWidth + tileWidth, areaHeight + tileHeight);
			graphics.setClip(0, 0, viewWidth, viewHeight);
		}

		for (int row = topRow; row <= lastRow; row++)
		{
			int drawX = startX;
			for (int col = firstCol; col <= lastCol; col++)
			{
				// drawX advances only for tiles inside the map, so with a positive cameraX the
				// skipped negative columns do not shift column 0 away from startX.
				if (col >= 0 && row >= 0 && col < objectLayer.length && row < objectLayer[0].length)
				{
					short ground = (short) (groundLayer[col][row] & 0xff);
					if (mapType == 1)
					{
						ground = 250;
					}
					short object = (short) (objectLayer[col][row] & 0xff);
					// Tile index passed to the draw command; the same formula is compared with
					// actor indexes in the second pass.
					int tileIndex = row * mapCols + col;
					if (ground != 250)
					{
						// A value of 250 draws nothing, and any exception while drawing a tile is
						// caught so that tile is left out.
						try
						{
							tileSets[ground].draw(graphics, drawX, drawY, tileIndex);
						}
						catch (final Exception e)
						{
						}
					}
					if (object != 250)
					{
						try
						{
							tileSets[object].draw(graphics, drawX, drawY, tileIndex);
						}
						catch (final Exception e)
						{
						}
					}
					Sprite chest;
					if ((chest = chestSprites[col][row]) != null)
					{
						chest.updateAndDraw(graphics, drawX, drawY);
					}
					drawX += tileWidth;
				}
			}
			drawY += tileHeight;
		}

		// Widens the range by one tile on each side so actors and over tiles standing just beyond
		// the visible tiles are still drawn; the start coordinates move back one tile with it.
		int overlayY = startY;
		if (topRow > 0)
		{
			topRow--;
			overlayY -= tileHeight;
		}
		if (firstCol > 0)
		{
			firstCol--;
			startX -= tileWidth;
		}
		if (lastCol < mapCols - 1)
		{
			lastCol++;
		}
		if (lastRow < mapRows - 1)
		{
			lastRow++;
		}

		int npcCursor = 0;
		// sort the actors by their draw index
		Vector sorted = new Vector();
		while (activeNpcs.size() != 0)
		{
			int minPos = 0;
			int minIndex = 99999;
			for (int pos = 0; pos < activeNpcs.size(); pos++)
			{
				PathMover npc = (PathMover) activeNpcs.elementAt(pos);
				if (minIndex >= npc.computeIndex())
				{
					minPos = pos;
					minIndex = npc.computeIndex();
				}
			}
			sorted.addElement(activeNpcs.elementAt(minPos));
			activeNpcs.removeElementAt(minPos);
		}
		activeNpcs = sorted;

		// Walks tiles in row-major order while npcCursor walks the sorted actors: actors whose
		// index is below the current tile (outside the range) are skipped, equal ones are drawn
		// before the over tile, and higher ones wait for a later tile.
		for (int row = topRow; row <= lastRow; row++)
		{
			if (row >= 0 && row < overLayer[0].length)
			{
				int drawX = startX;
				for (int col = firstCol; col <= lastCol; col++)
				{
					if (col >= 0 && col < overLayer.length)
					{
						int tileIndex = row * mapCols + col;
						while (npcCursor < activeNpcs.size())
						{
							PathMover npc = (PathMover) activeNpcs.elementAt(npcCursor);
							if (tileIndex > npc.index)
							{
								npcCursor++;
								continue;
							}
							if (tileIndex == npc.index)
							{
								// Actor pixels plus the camera offset plus half a tile give the
								// same centre anchor used for tiles.
								int npcX = npc.pixelX + cameraX + tileWidth / 2;
								int npcY = npc.pixelY + cameraY + tileWidth / 2;
								npc.sprite.updateAndDraw(graphics, npcX, npcY);
								int height = npc.sprite.getCurrentHeight();
								// While visible, the speech-bubble sprite is drawn 2 pixels above
								// the actor's current height and hidden once its sequence
								// finishes.
								if (npc.visible)
								{
									npc.shadow.updateAndDraw(graphics, npcX, npcY - height - 2);
									if (npc.shadow.isFinished())
									{
										npc.visible = false;
									}
								}
								// Paused actors carry hitSprite on top while ignoreEvents is on;
								// updateExplore marks the player paused every tick it accepts
								// input.
								if (npc.paused && PathMover.game.ignoreEvents)
								{
									PathMover.hitSprite.updateAndDraw(graphics, npcX, npcY);
								}
								npcCursor++;
								continue;
							}
							if (tileIndex < npc.index)
							{
								break;
							}
						}
						short over;
						if ((over = (short) (overLayer[col][row] & 0xff)) != 250)
						{
							tileSets[over].draw(graphics, drawX, overlayY, tileIndex);
						}
						drawX += tileWidth;
					}
				}
				overlayY += tileHeight;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * 绘制底部两个软键盘
	 */
	private void drawSoftKeys(final Graphics graphics)
	{
		// Both soft-key sprites load on first use and are kept for later frames.
		if (softKeyLeft == null)
		{
			softKeyLeft = new Sprite("softkey1.bin", "softkey1.png");
			softKeyLeft.markLoaded(true);
		}
		if (softKeyRight == null)
		{
			softKeyRight = new Sprite("softkey2.bin", "softkey2.png");
			softKeyRight.markLoaded(true);
		}
		Sprite.drawSprite(graphics, softKeyLeft, 15, screenHeight - 15, 0);
		// The right soft key is hidden on first launch, matching update(), which ignores that key
		// then.
		if (!GameView.firstLaunch)
		{
			Sprite.drawSprite(graphics, softKeyRight, screenWidth - 15, screenHeight - 15, 0);
		}
	}

	/**
	 * Main render dispatch; draws map, sprites, and UI depending on {@code state} and {@code subState}.
	 */
	public final void paint(final Graphics graphics)
	{
		// States 0 and 2 only draw the loading screen; update() does their whole load in one tick.
		switch (state)
		{
		case 0:
		case 2:
			drawLoading(graphics);
			return;
		case STATE_EXPLORE:
		case STATE_FADE:
			switch (subState)
			{
			case 0:
			{
				// Shake effect: a random offset of 0 to 2 pixels per axis for the map only, undone
				// before the interface is drawn.
				int shakeX = 0;
				int shakeY = 0;
				if (effectOn[2])
				{
					shakeX = randomInt(0, 2);
					shakeY = randomInt(0, 2);
					graphics.translate(shakeX, shakeY);
				}
				offsetX = 0;
				offsetY = 0;
				// Centring offsets for maps smaller than the screen; effect 3 uses them for its
				// clip.
				if (mapPixelWidth < screenWidth)
				{
					offsetX = (screenWidth - mapPixelWidth) / 2;
				}
				if (mapPixelHeight < screenHeight)
				{
					offsetY = (screenHeight - mapPixelHeight) / 2;
				}
				graphics.setColor(0);
				graphics.setClip(0, 0, viewWidth, viewHeight);
				graphics.fillRect(0, 0, viewWidth, viewHeight);
				drawMap(graphics);
				if (effectOn[2])
				{
					graphics.translate(-shakeX, -shakeY);
				}
				if (effectOn[3])
				{
					graphics.setClip(offsetX, offsetY, screenWidth - (offsetX << 1), screenHeight - (offsetY << 1));
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				if (effectOn[0])
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// Dialogue is showing: draws the current page, handles the confirm keys and draws
				// the speaker's name and portrait.
				if (flags[0])
				{
					// 底部弹窗
					if (bottomImage == null)
					{
						bottomImage = PackageLoader.loadImage("bottom.png");
					}
					// Entries flagged 1 use a centred two-line frame without a portrait; others
					// use the bottom bar image with name box and head sprite.
					if (StaticData.eventFlags[sceneGroup][pageIndex] == 1)
					{
						final int boxWidth = screenWidth - 20;
						GameView.drawFrame(graphics, 2445382, screenWidth >> 1, GameCanvas.screenHeight >> 1, boxWidth,
								font.getHeight() << 1, 0);
						graphics.setClip((screenWidth - boxWidth >> 1) + 5, GameCanvas.screenHeight - font.getHeight() >> 1,
								boxWidth - 10, font.getHeight());
						TextPager.drawHighlighted(graphics, StaticData.eventTexts[sceneGroup][pageIndex], font, 16777215);
						graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
					else
					{
						graphics.drawImage(bottomImage, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
						GameView.drawFrame(graphics, -1, screenWidth / 2, GameCanvas.screenHeight - bottomImage.getHeight() / 2,
								screenWidth, bottomImage.getHeight(), 1);
						// Text area inside the 78-pixel bar is one line shorter and vertically
						// centred: with a 16-pixel font it is 62 pixels tall and starts 8 pixels
						// below the bar's top.
						final int textHeight = 78 - font.getHeight();
						graphics.setClip(10, GameCanvas.screenHeight - 78 + (78 - textHeight) / 2, GameCanvas.screenWidth - 20, textHeight);
						TextPager.drawHighlighted(graphics, StaticData.eventTexts[sceneGroup][pageIndex], font, 16777215);
						graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
					// Confirm keys: if the pager reports more text it is marked finished; on the
					// last page the next group entry starts; otherwise the pager turns a page.
					if (GameCanvas.isKeyHeld(65536) || GameCanvas.isKeyHeld(4194304))
					{
						GameCanvas.resetKeys();
						if (TextPager.hasMore())
						{
							TextPager.finished = true;
						}
						else if (TextPager.isLastPage())
						{
							// Wrapping to entry 0 ends the dialogue; movement is re-enabled here
							// unless a script is waiting on it (pendingAction 3), which
							// updateExplore then releases.
							pageIndex = (pageIndex + 1) % StaticData.eventTexts[sceneGroup].length;
							if (pageIndex == 0)
							{
								flags[0] = false;
								if (speakingNpc != null)
								{
									speakingNpc.visible = false;
								}
								if (pendingAction != 3)
								{
									canMove = true;
								}
							}
							else
							{
								speakerId = StaticData.eventKinds[sceneGroup][pageIndex];
								updateNpcAnim(pageIndex);
							}
							TextPager.clearAll();
						}
						else
						{
							TextPager.nextPage();
							updateNpcAnim(pageIndex);
						}
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					// 名称    图片
					if (StaticData.eventFlags[sceneGroup][pageIndex] == 0)
					{
						drawLabel(graphics, StaticData.tags[speakerId], screenWidth, screenHeight - 78, 2);
						final Sprite head;
						if ((head = GameView.getHeadSprite(speakerId)) != null)
						{
							head.drawFrameAt(graphics, 0, screenHeight - 78, 0);
						}
					}
					// When the dialogue has ended, the head sprite slots are cleared so portraits
					// are fetched again for the next dialogue.
					if (!flags[0])
					{
						for (int i = 0; i < GameView.headSprites.length; i++)
						{
							GameView.headSprites[i] = null;
						}
					}
				}
				// Item popup across the middle of the screen; updateExplore clears flags[8] after
				// 500 of elapsed time.
				if (flags[8])
				{
					if (bottomImage == null)
					{
						bottomImage = PackageLoader.loadImage("bottom.png");
					}
					graphics.setClip(0, screenHeight / 2 - 15, screenWidth, 30);
					graphics.drawImage(bottomImage, 0, screenHeight / 2 - 15, 0);
					GameView.drawFrame(graphics, -1, screenWidth >> 1, screenHeight >> 1, screenWidth, 30, 0);
					graphics.setColor(16777215);
					graphics.setFont(font);
					graphics.drawString(popupText, screenWidth >> 1, screenHeight / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				// Counts down once per painted frame from the 30 set by loadMap, so the map name
				// shows for 30 frames.
				if (hintTimer > 0)
				{
					graphics.setFont(font);
					drawLabel(graphics, mapName, screenWidth / 2, graphics.getFont().getHeight() + 11 + 5, 0);
					hintTimer--;
				}
				// Soft keys only appear while the player has control.
				if (canMove)
				{
					drawSoftKeys(graphics);
				}
				break;
			}
			// The loading screen stays for at least MIN_BATTLE_DISPLAY_TIME after startBattle and
			// until the battle reports it is loaded.
			case 3:
				if (System.currentTimeMillis() - battleStartTime > MIN_BATTLE_DISPLAY_TIME)
				{
					if (battle != null && battle.loaded)
					{
						inBattleAnim = true;
						battle.paint(graphics);
						break;
					}
					drawLoading(graphics);
					break;
				}
				drawLoading(graphics);
				break;
			default:
				break;
			}
			// The fade is drawn over whatever the sub-state drew; update() leaves STATE_FADE once
			// transitionDone is set here, so the transition advances only as frames are painted.
			if (state == STATE_FADE)
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				switch (transitionKind)
				{
				// Transition 4 is a stripe wipe: stripe i grows (offset - i) * 2 pixels wide, so
				// stripes start one after another from the left.
				case 4:
					transitionSpeed = 2;
					if (!transitionIn)
					{
						stripeCount = 10;
						for (int stripe = 0; stripe < stripeCount; stripe++)
						{
							int size;
							// Stripes that have not started yet are given width 0.
							if ((size = (stripeOffset - stripe) << 1) < 0)
							{
								size = 0;
							}
							// Width is capped at one cell, screenWidth / 10; when ten cells leave
							// a gap, 2 pixels are added to cover it, so a 176-wide screen caps at
							// 17 + 2 = 19.
							if (size > screenWidth / stripeCount && (size = screenWidth / stripeCount) * stripeCount < screenWidth)
							{
								size += 2;
							}
							// Each stripe is drawn as square blocks down the screen, the last one
							// cut at the bottom edge.
							for (int y = 0; y <= screenHeight; y += screenWidth / stripeCount)
							{
								int height;
								if (y + size > screenHeight)
								{
									height = screenHeight - y;
								}
								else
								{
									height = size;
								}
								graphics.fillRect(stripe * screenWidth / stripeCount, y, size, height);
							}
						}
						stripeOffset += transitionSpeed;
						// Ends when ((offset - 10) * 2) * 10 exceeds the screen height: with speed
						// 2 and a 208-pixel screen, offset 20 gives 200, so it finishes at offset
						// 22 after 11 frames.
						if (((stripeOffset - stripeCount) << 1) * stripeCount > screenHeight)
						{
							stripeOffset = 0;
							transitionDone = true;
						}
						break;
					}
					// Reverse wipe: each block starts a full cell wide and shrinks by (offset -
					// stripe) * 2, counting stripes from the right edge.
					stripeCount = 10;
					for (int stripe = 0; stripe < stripeCount; stripe++)
					{
						int size;
						if ((size = screenWidth / stripeCount - ((stripeOffset - stripe) << 1)) < 0)
						{
							size = 0;
						}
						if (size > screenWidth / stripeCount && (size = screenWidth / stripeCount) * stripeCount < screenWidth)
						{
							size += 2;
						}
						for (int y = 0; y <= screenHeight; y += screenWidth / stripeCount)
						{
							int height;
							if (y + size > screenHeight)
							{
								height = screenHeight - y;
							}
							else
							{
								height = size;
							}
							graphics.fillRect(screenWidth - (stripe + 1) * screenWidth / stripeCount, y, size, height);
						}
					}
					stripeOffset += transitionSpeed;
					if (((stripeOffset - stripeCount) << 1) * stripeCount > screenHeight)
					{
						stripeOffset = 0;
						transitionDone = true;
					}
					break;
				default:
					break;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				return;
			}
			break;
		// The map is redrawn beneath every menu frame, then the sub-screen for menuKind on top.
		case STATE_MENU:
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawMap(graphics);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawSoftKeys(graphics);
			// Kinds 2 to 4, and kind 1 when not on first launch, fall through to the shared dialog
			// box and, when openMenu was used, this class's own list.
			switch (menuKind)
			{
			case 0:
				game.menu.drawToolbar(graphics);
				return;
			case 1:
				if (!GameView.firstLaunch)
				{
					break;
				}
				return;
			case 2:
			case 3:
			case 4:
				break;
			case 5:
				game.menu.drawShareDialog(graphics, menuText);
				return;
			case 6:
				drawMenu(graphics, screenWidth >> 1, screenHeight >> 1, 120);
				return;
			case 7:
				game.menu.drawShareSending(graphics);
				return;
			default:
				return;
			}
			// menuActive comes from openMenu, for example the hero list or an already-bought
			// message.
			game.menu.drawDialogBox(graphics, screenWidth >> 1, screenHeight >> 1, 120);
			if (menuActive)
			{
				drawMenu(graphics, screenWidth >> 1, screenHeight >> 1, 140);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the loading sprite on first use and draws it centred on a black screen.
	 */
	private void drawLoading(final Graphics graphics)
	{
		if (loadingSprite == null)
		{
			loadingSprite = new Sprite("loading.bin", "loading.png");
			loadingSprite.markLoaded(true);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		Sprite.drawSprite(graphics, loadingSprite, screenWidth >> 1, screenHeight >> 1, 0);
	}

	/** Draws a text label inside a framed box.
	 * {@code anchor} controls which side of {@code (x,y)} the box grows toward:
	 * {@code 0} = centred, {@code 1} = right, {@code 2} = left.
	 */
	private static void drawLabel(final Graphics graphics, final String text, final int x, final int y, final int anchor)
	{
		// The box is 11 pixels larger than the text both ways; anchor 1 places it up and to the
		// right of (x, y), anchor 2 up and to the left.
		final int boxWidth = graphics.getFont().stringWidth(text) + 11;
		final int boxHeight = graphics.getFont().getHeight() + 11;
		final int height = graphics.getFont().getHeight();
		switch (anchor)
		{
		case 0:
			GameView.drawFrame(graphics, 2445382, x, y, boxWidth, boxHeight, 0);
			graphics.setColor(16777215);
			graphics.drawString(text, x, y - height / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		case 1:
			GameView.drawFrame(graphics, 2445382, x + boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 0);
			graphics.setColor(16777215);
			graphics.drawString(text, x + boxWidth / 2, y - boxHeight / 2 - height / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		case 2:
			GameView.drawFrame(graphics, 2445382, x - boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight, 0);
			graphics.setColor(16777215);
			graphics.drawString(text, x - boxWidth / 2, y - boxHeight / 2 - height / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		default:
			break;
		}
	}

	/**
	 * Prepares a chapter: loads its event data, builds the script runner whose start() gives the
	 * first map id, creates the camera target and creates the player. The data load must come
	 * first, since the runner, the npcs array size and getNpc all read StaticData.
	 */
	private void loadLevel(final int eventId)
	{
		GameView.headSprites = new Sprite[4];
		PathMover.shadowSprite = new Sprite("npcface.bin", "npcface.png");
		PathMover.hitSprite = new Sprite("rock.bin", "rock.png");
		TextPager.clearAll();
		StaticData.loadEvent(eventId);
		//
		// load the script
		//
		scriptRunner = new MoveSelector(this);
		mapId = scriptRunner.start();
		StaticData.getItemStats(13);
		PathMover.game = this;
		DrawCommand.resetCache(16, 16);
		//
		// create the camera target actor (not added to activeNpcs)
		//
		cameraTarget = new PathMover(null);
		// The camera starts by following cameraTarget itself, which updateExplore moves near the
		// player.
		focusNpc = cameraTarget;
		roadSignSprite = new Sprite("roadsign.bin", "roadsign.png");
		// One slot per NPC index known to the loaded event data.
		npcs = new PathMover[StaticData.flags.length];
		player = getNpc(0);
	}

	public final void setState(final int newState)
	{
		state = newState;
	}

	/**
	 * Packs progress for SaveData.storeState; state 7 of update() reads the same layout back.
	 */
	public final void saveProgress()
	{
		// Layout: 0 column, 1 row, 2 battleType, 3 mapId, 4 event id, 5 script bucket index.
		final byte[] playerData = new byte[6];
		playerData[0] = (byte) playerCol;
		playerData[1] = (byte) playerRow;
		playerData[2] = battleType;
		playerData[3] = mapId;
		playerData[4] = (byte) StaticData.eventId;
		playerData[5] = (byte) scriptRunner.bucketIndex;
		// Each active NPC becomes 4 bytes: index, column, row, facing.
		final Vector npcInfos = new Vector();
		for (int i = 0; i < npcs.length; i++)
		{
			if (npcs[i] != null && npcs[i].isActive())
			{
				final byte[] info = new byte[4];
				info[0] = (byte) i;
				info[1] = (byte) npcs[i].col;
				info[2] = (byte) npcs[i].row;
				info[3] = npcs[i].facing;
				npcInfos.addElement(info);
			}
		}
		SaveData.storeState(partyHeroes, playerData, encounterData, scriptRunner.current, scriptRunner.items,
				scriptRunner.getBucketIds(), npcInfos);
	}

	/**
	 * Clears actors and sprite caches and releases animation images; loadMap must build tileSets
	 * again before the map is drawn.
	 */
	public final void unloadLevel()
	{
		activeNpcs.removeAllElements();
		if (animations != null)
		{
			for (int i = 0; i < animations.length; i++)
			{
				animations[i].releaseImage();
			}
		}
		npcs = new PathMover[StaticData.flags.length];
		player = null;
		spriteCache = new Sprite[30];
		tileSets = null;
		System.gc();
	}

	/**
	 * Advances the current state by one tick; elapsed is only passed on to updateExplore.
	 */
	public final void update(final int elapsed)
	{
		switch (state)
		{
		// New game: level 0, its start map, the scripts of the start tile, then the camera snapped
		// onto the player before exploring begins.
		case 0:
			System.out.println("ZZ1");
			mapName = "魔幻梦境";
			partyHeroes = new byte[] {0};
			SaveData.stage = -1;
			loadLevel(0);
			System.out.println("ZZ2");
			loadMap(mapId);
			System.out.println("ZZ3");
			updateScriptTile(mapId);
			System.out.println("ZZ4");
			cameraTarget.setPosition(player.pixelX, player.pixelY);
			// moveCamera moves at least 1 pixel toward the clamped target per call, so this loop
			// ends once both axes reach it.
			do
			{
				moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
			}
			while (!cameraSettled);
			state = STATE_EXPLORE;
			return;
		// Explore: after the world update, keys can open the toolbar menu (kind 0), the list
		// dialog (kind 1, not on first launch) or return to the main menu.
		case STATE_EXPLORE:
			updateExplore(elapsed);
			if (subState == 0 && canMove)
			{
				if (GameCanvas.isKeyHeld(0x400000 | 2))
				{
					enterState((byte) 4);
					setMenuKind((byte) 0);
					game.menu.paused = true;
				}
				else if (GameCanvas.isKeyHeld(0x800000 | 8))
				{
					if (GameView.firstLaunch)
					{
						return;
					}
					enterState((byte) 4);
					setMenuKind((byte) 1);
					game.menu.showDialog((byte) 0, null, GameText.shopItems);
				}
				// 返回主菜单
				if (GameCanvas.isKeyHeld(128))
				{
					exitRequested = true;
					GameCanvas.setState((byte) 0);
					game.menu.setState(24);
					return;
				}
			}
			break;
		// Map switch: fresh actor and sprite caches, the player at the spawn tile, the camera
		// snapped, scripts on the spawn tile run, then a fade back to explore.
		case 2:
			npcs = new PathMover[StaticData.flags.length];
			spriteCache = new Sprite[30];
			player = getNpc(0);
			loadMap(mapId);
			player.pixelX = spawnCol * tileWidth;
			player.pixelY = spawnRow * tileHeight;
			// targetCol and targetRow are set to the spawn tile so updateScriptTile below checks
			// the tile the player lands on.
			player.spawnAt(spawnCol, spawnRow, spawnDir);
			targetCol = spawnCol;
			targetRow = spawnRow;
			cameraX = clampCameraX(player.pixelX);
			cameraY = clampCameraY(player.pixelY);
			updateScriptTile(mapId);
			cameraTarget.setPosition(player.pixelX, player.pixelY);
			do
			{
				moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
			}
			while (!cameraSettled);
			startTransition(STATE_EXPLORE, true);
			GameCanvas.resetKeys();
			return;
		// Menu state: each menuKind handles its own keys; every handled key calls resetKeys so one
		// press acts once.
		case STATE_MENU:
		{
			int itemCount = 0;
			switch (menuKind)
			{
			// Toolbar of 7 entries: the cursor wraps, so moving left from 0 gives (0 - 1 + 7) % 7
			// = 6; confirm leaves for the menu state matching the cursor and remembers the cursor.
			case 0:
				if (GameCanvas.isKeyHeld(4194304))
				{
					GameCanvas.resetKeys();
					if (game.menu.paused)
					{
						game.menu.paused = false;
						return;
					}
					game.menu.paused = true;
					return;
				}
				if (GameCanvas.isKeyHeld(8388608))
				{
					GameCanvas.resetKeys();
					game.menu.releaseImages();
					enterState((byte) 1);
					return;
				}
				if (GameCanvas.isKeyHeld(16384))
				{
					GameCanvas.resetKeys();
					game.menu.cursor = (game.menu.cursor - 1 + 7) % 7;
					return;
				}
				if (GameCanvas.isKeyHeld(32768))
				{
					GameCanvas.resetKeys();
					game.menu.cursor = (game.menu.cursor + 1) % 7;
					return;
				}
				if (GameCanvas.isKeyHeld(65536))
				{
					GameCanvas.resetKeys();
					GameCanvas.setState((byte) 0);
					game.menu.savedCursor = game.menu.cursor;
					switch (game.menu.cursor)
					{
					case 0:
						game.menu.setState(20);
						break;
					case 1:
						game.menu.setState(21);
						break;
					case 2:
						game.menu.setState(22);
						game.menu.resetScroll(4);
						break;
					case 3:
						game.menu.setState(23);
						game.menu.resetScroll(7);
						game.menu.buildVisibleItems(true);
						break;
					case 4:
						game.menu.setState(24);
						break;
					case 5:
						game.menu.setState(31);
						break;
					case 6:
						game.menu.setState(25);
						break;
					default:
						break;
					}
					return;
				}
				break;
			// List dialog from GameText.shopItems; while the hero list is open its keys take over,
			// and confirm on a hero builds the share prompt for share index 5.
			case 1:
				if (!GameView.firstLaunch)
				{
					if (menuActive)
					{
						if (choicePending)
						{
							if (GameCanvas.isKeyHeld(8388608))
							{
								GameCanvas.resetKeys();
								closeMenu();
								choicePending = false;
								return;
							}
							if (GameCanvas.isKeyHeld(4096))
							{
								GameCanvas.resetKeys();
								menuSelect = (menuSelect - 1 + game.items.size()) % game.items.size();
								return;
							}
							if (GameCanvas.isKeyHeld(8192))
							{
								GameCanvas.resetKeys();
								menuSelect = (menuSelect + 1) % game.items.size();
								return;
							}
							if (GameCanvas.isKeyHeld(65536))
							{
								GameCanvas.resetKeys();
								GameView.shareIndex = 5;
								// List entries are hero ids stored as strings; "*" in the prompt
								// is replaced with the chosen hero's name.
								chosenHero = (byte) Integer.parseInt(game.items.elementAt(menuSelect).toString());
								menuText = TextPager.replaceAll(GameText.smsPromptTexts[5], "*", StaticData.heroNames[chosenHero]);
								menuText = PlaceholderFiller.fillPlaceholders(menuText, 0, SaveData.statusFlags[GameView.shareIndex],
										GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
								setMenuKind((byte) 5);
								game.pause();
								choicePending = false;
								closeMenu();
								return;
							}
						}
						else if (GameCanvas.isKeyHeld(65536))
						{
							GameCanvas.resetKeys();
							closeMenu();
						}
						return;
					}
					if (GameCanvas.isKeyHeld(8388608))
					{
						GameCanvas.resetKeys();
						enterState((byte) 1);
						game.menu.hideDialog();
						return;
					}
					if (GameCanvas.isKeyHeld(4096))
					{
						GameCanvas.resetKeys();
						game.menu.dialogSelection = (game.menu.dialogSelection - 1 + GameText.shopItems.length) % GameText.shopItems.length;
						return;
					}
					if (GameCanvas.isKeyHeld(8192))
					{
						GameCanvas.resetKeys();
						game.menu.dialogSelection = (game.menu.dialogSelection + 1) % GameText.shopItems.length;
						return;
					}
					if (GameCanvas.isKeyHeld(65536))
					{
						GameCanvas.resetKeys();
						// Selections map to share indexes 0→0, 1→2, 2→3, 3→1 and 4→4; 2 and 3 show
						// a message instead of the prompt once progressT or progressS is already
						// 1.
						switch (game.menu.dialogSelection)
						{
						case 0:
						case 1:
						case 4:
							// 显示分享界面
							menuText = GameText.smsPromptTexts[game.menu.dialogSelection];
							setMenuKind((byte) 5);
							if (game.menu.dialogSelection == 0)
							{
								GameView.shareIndex = 0;
							}
							else if (game.menu.dialogSelection == 1)
							{
								GameView.shareIndex = 2;
							}
							else if (game.menu.dialogSelection == 4)
							{
								GameView.shareIndex = 4;
							}
							game.pause();
							break;
						case 2:
							if (SaveData.progressT == 1)
							{
								openMenu((byte) 2, GameText.doubleExpMessage, null);
								break;
							}
							menuText = GameText.smsPromptTexts[game.menu.dialogSelection];
							setMenuKind((byte) 5);
							GameView.shareIndex = 3;
							game.pause();
							break;
						case 3:
							if (SaveData.progressS == 1)
							{
								openMenu((byte) 2, GameText.doubleMoneyMessage, null);
								break;
							}
							menuText = GameText.smsPromptTexts[game.menu.dialogSelection];
							setMenuKind((byte) 5);
							game.pause();
							GameView.shareIndex = 1;
							break;
						case 5:
						{
							choicePending = true;
							final String[] titles = new String[game.items.size()];
							for (int i = 0; i < titles.length; i++)
							{
								titles[i] = StaticData.heroNames[Integer.parseInt(game.items.elementAt(i).toString())];
							}
							openMenu((byte) 0, null, titles);
							break;
						}
						default:
							break;
						}
						// Fills the prompt's placeholders with the current tally for shareIndex
						// and the number still needed to reach shareGoal.
						menuText = PlaceholderFiller.fillPlaceholders(menuText, 0, SaveData.statusFlags[GameView.shareIndex],
								GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
						return;
					}
				}
				break;
			// Item-category dialog: up and down move only while the dialog is open with options;
			// entries 0 to 2 set the shop category and open the trade options, entry 3 closes.
			case 2:
				if (GameCanvas.isKeyHeld(4096))
				{
					GameCanvas.resetKeys();
					if (game.menu.dialogOpen)
					{
						itemCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
					}
					if (itemCount > 0)
					{
						game.menu.dialogSelection = (game.menu.dialogSelection - 1 + itemCount) % itemCount;
						return;
					}
					break;
				}
				if (GameCanvas.isKeyHeld(8192))
				{
					GameCanvas.resetKeys();
					if (game.menu.dialogOpen)
					{
						itemCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
					}
					if (itemCount > 0)
					{
						game.menu.dialogSelection = (game.menu.dialogSelection + 1) % itemCount;
						return;
					}
					break;
				}
				if (GameCanvas.isKeyHeld(65536))
				{
					GameCanvas.resetKeys();
					switch (game.menu.dialogSelection)
					{
					case 0:
					case 1:
					case 2:
						switch (game.menu.dialogSelection)
						{
						case 0:
							game.menu.shopCategory = 0;
							break;
						case 1:
							game.menu.shopCategory = 1;
							break;
						case 2:
							game.menu.shopCategory = 2;
							break;
						default:
							break;
						}
						game.menu.hideDialog();
						setMenuKind((byte) 3);
						game.menu.showDialog((byte) 0, null, GameText.tradeOptions);
						return;
					case 3:
						game.menu.hideDialog();
						enterState((byte) 1);
						break;
					default:
						break;
					}
					return;
				}
				if (GameCanvas.isKeyHeld(8388608))
				{
					GameCanvas.resetKeys();
					game.menu.hideDialog();
					enterState((byte) 1);
					return;
				}
				break;
			// Trade options: 0 opens the buy list, 1 the sell list, both in menu state 27 with the
			// chosen category, and 2 returns to exploring.
			case 3:
				if (GameCanvas.isKeyHeld(4096))
				{
					GameCanvas.resetKeys();
					if (game.menu.dialogOpen)
					{
						itemCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
					}
					if (itemCount > 0)
					{
						game.menu.dialogSelection = (game.menu.dialogSelection - 1 + itemCount) % itemCount;
						return;
					}
					break;
				}
				if (GameCanvas.isKeyHeld(8192))
				{
					GameCanvas.resetKeys();
					if (game.menu.dialogOpen)
					{
						itemCount = game.menu.dialogOptions != null ? game.menu.dialogOptions.length : 0;
					}
					if (itemCount > 0)
					{
						game.menu.dialogSelection = (game.menu.dialogSelection + 1) % itemCount;
						return;
					}
					break;
				}
				if (GameCanvas.isKeyHeld(65536))
				{
					GameCanvas.resetKeys();
					switch (game.menu.dialogSelection)
					{
					case 0:
						GameCanvas.setState((byte) 0);
						game.menu.setState(27);
						game.menu.shopMode = 0;
						game.menu.loadBuyCounts(game.menu.shopCategory);
						game.menu.resetScroll(5);
						break;
					case 1:
						GameCanvas.setState((byte) 0);
						game.menu.setState(27);
						game.menu.shopMode = 1;
						game.menu.loadSellList(game.menu.shopCategory);
						game.menu.resetScroll(5);
						break;
					case 2:
						enterState((byte) 1);
						break;
					default:
						break;
					}
					game.menu.hideDialog();
					return;
				}
				if (GameCanvas.isKeyHeld(8388608))
				{
					GameCanvas.resetKeys();
					game.menu.hideDialog();
					enterState((byte) 1);
				}
				break;
			// Share prompt: one key sends and shows the sending screen, the other returns to the
			// list while the dialog is open, or to exploring, and resumes the music; up and down
			// scroll the newest text entry.
			case 5:
				if (!GameView.firstLaunch)
				{
					if (GameCanvas.isKeyHeld(4194304))
					{
						GameCanvas.resetKeys();
						setMenuKind((byte) 7);
						sendSms();
					}
					else if (GameCanvas.isKeyHeld(8388608))
					{
						GameCanvas.resetKeys();
						if (game.menu.dialogOpen)
						{
							setMenuKind((byte) 1);
						}
						else
						{
							enterState((byte) 1);
						}
						if (game.menu.soundOn)
						{
							game.menu.soundPlayer.play(game.menu.soundPlayer.getPlayingIndex(), true);
						}
					}
					if (GameCanvas.isKeyHeld(4096))
					{
						GameCanvas.resetKeys();
						ScrollingText.scrollEntry(ScrollingText.getCount() - 1, false);
						return;
					}
					if (GameCanvas.isKeyHeld(8192))
					{
						GameCanvas.resetKeys();
						ScrollingText.scrollEntry(ScrollingText.getCount() - 1, true);
						return;
					}
				}
				break;
			// Result screen: the block runs once, on the first tick after setMenuKind(6), then
			// confirm closes it.
			case 6:
				menuTicks++;
				if (menuTicks == 1)
				{
					// With this class's menu open, the reward for dialogSelection is applied;
					// otherwise progressA is set and ignoreEvents toggled.
					if (menuActive)
					{
						System.out.println("_b_popup");
						switch (game.menu.dialogSelection)
						{
						case 0:
							SaveData.money += 10000;
							break;
						case 1:
							// Adds 10000 to column 4 of every row of SaveData.grid.
							for (int i = 0; i < SaveData.grid.length; i++)
							{
								SaveData.grid[i][4] += 10000;
							}
							break;
						case 2:
							SaveData.progressT = 1;
							SaveData.saveConstant();
							break;
						case 3:
							if (SaveData.progressS == 0)
							{
								SaveData.progressS = 1;
								SaveData.saveConstant();
							}
							break;
						case 4:
							// Adds 15 to the entry with id 10; if the scan reaches the last entry
							// without a match it appends {10, 15}.
							for (int i = 0; i < SaveData.items.size(); i++)
							{
								final byte[] entry = (byte[]) SaveData.items.elementAt(i);
								if (entry[0] == 10)
								{
									entry[1] += 15;
									break;
								}
								if (i == SaveData.items.size() - 1)
								{
									SaveData.items.addElement(new byte[] {10, 15});
									break;
								}
							}
							break;
						case 5:
						{
							// For each slot of the chosen hero, raises the count of that slot's
							// ultimate gear by one, appending the gear with count 1 when the slot
							// holds none.
							final byte hero = chosenHero;
							for (int i = 0; i < SaveData.slots[hero].length; i++)
							{
								if (SaveData.slots[hero][i].size() != 0)
								{
									for (int j = 0; j < SaveData.slots[hero][i].size(); j++)
									{
										final byte[] entry = (byte[]) SaveData.slots[hero][i].elementAt(j);
										if (entry[0] == StaticData.ultimateGear[hero][i])
										{
											entry[1]++;
											break;
										}
										if (j == SaveData.slots[hero][i].size() - 1)
										{
											SaveData.slots[hero][i].addElement(new byte[] {StaticData.ultimateGear[hero][i], 1});
											break;
										}
									}
								}
								else
								{
									SaveData.slots[hero][i].addElement(new byte[] {StaticData.ultimateGear[hero][i], 1});
								}
							}
							break;
						}
						default:
							break;
						}
						game.menu.hideDialog();
					}
					else
					{
						SaveData.progressA = 1;
						SaveData.saveConstant();
						ignoreEvents = !ignoreEvents;
						enterState((byte) 1);
					}
					game.resume();
				}
				if (menuActive && GameCanvas.isKeyHeld(65536))
				{
					GameCanvas.resetKeys();
					closeMenu();
					enterState((byte) 1);
					return;
				}
				break;
			default:
				break;
			}
			break;
		}
		// Waits for paint to mark the wipe finished, then enters the state given to
		// startTransition.
		case STATE_FADE:
			transitionTick += transitionSpeed;
			if (transitionDone)
			{
				state = returnState;
				return;
			}
			break;
		// Chapter switch: loads the next chapter's events and a new script runner, then state 2
		// loads its first map on the next tick.
		case 6:
			focusNpc = null;
			StaticData.loadEvent(nextChapter);
			flags = new boolean[18];
			cameraTarget = new PathMover(null);
			scriptRunner = new MoveSelector(this);
			mapId = scriptRunner.start();
			pendingAction = 0;
			state = 2;
			return;
		// Restore from save, using the layout written by saveProgress.
		case 7:
		{
			unloadLevel();
			// Party, encounter data and script items are copied into new arrays and vectors.
			partyHeroes = new byte[SaveData.savedKeys.length];
			for (int i = 0; i < partyHeroes.length; i++)
			{
				partyHeroes[i] = SaveData.savedKeys[i];
			}
			encounterData = SaveData.savedEncounter;
			final byte[] savedPlayer = SaveData.savedPlayer;
			final Vector savedItems = new Vector();
			System.out.println(SaveData.savedItems);
			for (int i = 0; i < SaveData.savedItems.length; i++)
			{
				savedItems.addElement(SaveData.savedItems[i]);
			}
			final byte col = savedPlayer[0];
			final byte row = savedPlayer[1];
			battleType = savedPlayer[2];
			final byte savedMapId = savedPlayer[3];
			final byte savedEventId = savedPlayer[4];
			final byte bucket = savedPlayer[5];
			// loadLevel replaces scriptRunner, so the saved script fields are applied only after
			// it.
			loadLevel(savedEventId);
			loadMap(savedMapId);
			scriptRunner.bucketIndex = bucket;
			scriptRunner.current = SaveData.savedCurrent;
			scriptRunner.items = savedItems;
			scriptRunner.setBucketIds(SaveData.savedBucketIds);
			playerCol = col;
			playerRow = row;
			targetCol = col;
			targetRow = row;
			// Restored NPCs are placed at their saved tile with their saved facing; only the
			// player is set alive.
			for (int i = 0; i < SaveData.savedNpcs.size(); i++)
			{
				final byte[] info = (byte[]) SaveData.savedNpcs.elementAt(i);
				final PathMover npc = getNpc(info[0]);
				if (player == npc)
				{
					npc.setAlive(true);
				}
				else
				{
					npc.setAlive(false);
				}
				npc.setPosition(info[1] * tileWidth, info[2] * tileHeight);
				npc.setDirection(info[3]);
			}
			player.setAlive(true);
			cameraTarget.setPosition(player.pixelX, player.pixelY);
			do
			{
				moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
			}
			while (!cameraSettled);
			state = STATE_EXPLORE;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Gives each chest entry its own copy of the box sprite so opening one chest does not change
	 * the others.
	 */
	private void placeChests(final Vector chests)
	{
		final Sprite box1 = new Sprite("box1.bin", "box1.png");
		final Sprite box2 = new Sprite("box2.bin", "box2.png");

		for (int i = 0; i < chests.size(); ++i)
		{
			byte[] data;
			// Byte 2 is the entry type: 4 uses the first box sprite and 5 the second.
			if ((data = (byte[]) chests.elementAt(i))[2] == 4)
			{
				final Sprite chest = new Sprite(box1);
				// Byte 5 is 1 for an opened chest, shown with sequence 0; updateExplore sets both
				// when a chest is opened.
				if (data[5] == 1)
				{
					chest.setSequence(0);
				}
				else
				{
					chest.setSequence(1);
				}
				chestSprites[data[0]][data[1]] = chest;
			}
			else if (data[2] == 5)
			{
				final Sprite chest = new Sprite(box2);
				if (data[5] == 1)
				{
					chest.setSequence(0);
				}
				else
				{
					chest.setSequence(1);
				}
				chestSprites[data[0]][data[1]] = chest;
			}
		}
	}

	/**
	 * Builds encounter actors at the tiles in aiData, all sharing one sprite, but only while
	 * encounterData is not empty.
	 */
	private void loadAiNpcs(final Vector aiData)
	{
		aiNpcs = new Vector();
		if (encounterData.length == 0)
		{
			return;
		}

		final Sprite aiSprite = new Sprite("ai.bin", "ai.png");

		for (int i = 0; i < aiData.size(); ++i)
		{
			final byte[] data = (byte[]) aiData.elementAt(i);
			final PathMover aiNpc = new PathMover(aiSprite, data[0], data[1]);
			aiNpcs.addElement(aiNpc);
		}
	}

	/**
	 * Fires scripts on the target tile when the player arrives by load or map switch, with the
	 * same checks updateExplore makes on each step.
	 */
	private void updateScriptTile(final byte map)
	{
		// 移动到该格子的
		scriptRunner.handleMode(mapId, targetCol, targetRow, (byte) 1);
		// Callers pass mapId as map, so both calls look at the same map.
		if (scriptRunner.collectMatches(map, targetCol, targetRow).size() == 0)
		{
			final byte[] current = scriptRunner.current;
			if (scriptRunner.matches(current, mapId, targetCol, targetRow))
			{
				runScript(current);
			}
		}
	}

	/**
	 * Creates the actor on first request; its sprite comes from spriteCache by sprite id, loading
	 * "npc<id>.bin" and ".png" once, so a sprite id of 7 reads npc7.bin and npc7.png.
	 */
	public final PathMover getNpc(final int index)
	{
		if (npcs[index] == null)
		{
			if (spriteCache[StaticData.flags[index]] == null)
			{
				spriteCache[StaticData.flags[index]] = new Sprite(
						"npc" + StaticData.flags[index] + ".bin",
						"npc" + StaticData.flags[index] + ".png");
			}

			npcs[index] = new PathMover(spriteCache[StaticData.flags[index]]);
		}

		return npcs[index];
	}

	/**
	 * Loads a hero's map sprite for the menus once, from the same files getNpc uses for that
	 * index.
	 */
	public final void loadHeroSprite(final int hero)
	{
		if (heroSprites[hero] == null)
		{
			heroSprites[hero] = new Sprite("npc" + StaticData.flags[hero] + ".bin", "npc" + StaticData.flags[hero] + ".png");
		}
	}

	/**
	 * Returns 1 to 5 entries drawn from source at random, repeats allowed; updateExplore applies
	 * it twice, so a battle gets 1 to 5 enemy ids all taken from encounterData.
	 */
	private static byte[] pickRandomBytes(final byte[] source)
	{
		final byte[] picked = new byte[randomInt(1, 5)];

		for (int i = 0; i < picked.length; ++i)
		{
			picked[i] = source[randomInt(0, source.length - 1)];
		}

		return picked;
	}

	/**
	 * Performs one script event: byte 4 is the step kind and byte 5 the length of a coordinate
	 * block starting at byte 6, so the step's own operands start at byte length + 6.
	 */
	public final void runScript(final byte[] event)
	{
		final byte length = event[5];
		boolean fromScript = false;
		// Only the runner's current event sets pendingAction, so events found otherwise do not
		// hold up the script.
		if (scriptRunner.current == event)
		{
			fromScript = true;
			pendingAction = 0;
		}

		switch (event[4])
		{
		// Dialogue: turns the first NPC found on any listed tile to face the player, then starts
		// the dialogue group named by the first operand.
		case 0:
		{
			canMove = false;
			PathMover found = null;
			// The coordinate block holds length / 2 tile pairs; the loop stops at the first pair
			// that has an active NPC.
			for (int i = 0; i < length / 2; i++)
			{
				final byte col = event[6 + (i << 1)];
				final byte row = event[7 + (i << 1)];
				PathMover match = null;
				for (int j = 0; j < activeNpcs.size(); j++)
				{
					final PathMover npc = (PathMover) activeNpcs.elementAt(j);
					if (npc.col == col && npc.row == row)
					{
						match = npc;
						break;
					}
				}
				found = match;
				if (match != null)
				{
					break;
				}
			}
			if (found != null)
			{
				found.setDirection(oppositeFacing);
			}
			flags[0] = true;
			sceneGroup = event[length + 6];
			speakerId = StaticData.eventKinds[sceneGroup][0];
			TextPager.clearAll();
			pageIndex = 0;
			updateNpcAnim(pageIndex);
			GameCanvas.resetKeys();
			if (fromScript)
			{
				pendingAction = 3;
			}
			break;
		}
		// NPC path: operands are follow flag, NPC index, final sequence, then a count of
		// coordinate bytes followed by the pairs; with length 2 the count is byte 11 and the first
		// pair bytes 12 and 13.
		case 1:
		{
			flags[1] = true;
			final byte follow = event[length + 6];
			final byte npcIndex = event[length + 7];
			final byte finalSequence = event[length + 8];
			if (npcs[npcIndex] == null)
			{
				getNpc(npcIndex);
			}
			final Vector path = new Vector();
			// An active NPC walks from its current tile, so that tile becomes the first path
			// point.
			if (npcs[npcIndex].isActive())
			{
				final byte[] point = new byte[2];
				point[0] = (byte) npcs[npcIndex].col;
				point[1] = (byte) npcs[npcIndex].row;
				path.addElement(point);
			}
			npcs[npcIndex].setAlive(false);
			final int count = event[length + 9] / 2;
			for (int i = 0; i < count; i++)
			{
				final byte[] point = new byte[2];
				point[0] = event[length + 9 + (i << 1) + 1];
				point[1] = event[length + 9 + (i << 1) + 2];
				path.addElement(point);
			}
			npcs[npcIndex].startPath(path, finalSequence);
			// A follow flag of 1 locks input and points the camera at this NPC.
			if (follow == 1)
			{
				canMove = false;
				System.out.println("TTTTTTT zzz " + npcIndex);
				focusNpc = npcs[npcIndex];
			}
			if (fromScript)
			{
				// 暂停剧情，等待
				waitNpc = npcs[npcIndex];
				pendingAction = 2;
			}
			break;
		}
		// Map change through a fade; a script waits with pendingAction 9 until state 2 has
		// finished and explore runs again.
		case 2:
			mapId = event[length + 6];
			spawnCol = event[length + 7];
			spawnRow = event[length + 8];
			spawnDir = event[length + 9];
			startTransition(2, false);
			if (fromScript)
			{
				canMove = false;
				pendingAction = 9;
			}
			break;
		// Screen effect: operands are duration, then effect index 0 to 3; a duration of 99
		// switches the effect off at once, and switching effect 0 off also starts a fade back in.
		case 3:
		{
			final byte effect = event[length + 7];
			final byte duration = event[length + 6];
			if (duration == 99)
			{
				effectOn[effect] = false;
				effectTimers[effect] = 0;
				if (effect == 0)
				{
					startTransition(STATE_EXPLORE, true);
				}
			}
			else
			{
				effectTimers[effect] = duration;
				effectOn[effect] = true;
			}
			// The script waits for effect 0, 1 or 3 with pendingAction 5, 6 or 8, and for effect 2
			// with 7.
			if (fromScript)
			{
				canMove = false;
				if (effect == 0)
				{
					pendingAction = 5;
					break;
				}
				if (effect == 1)
				{
					pendingAction = 6;
					break;
				}
				if (effect == 3)
				{
					pendingAction = 8;
					break;
				}
				pendingAction = 7;
			}
			break;
		}
		// Shows or hides an NPC: a facing operand of 99 removes it from the drawn actors;
		// otherwise it appears at the given tile and facing.
		case 5:
		{
			// 显示npc
			flags[5] = true;
			final byte npcIndex = event[length + 6];
			if (npcs[npcIndex] == null)
			{
				getNpc(npcIndex);
			}
			if (event[length + 7] == 99)
			{
				final PathMover npc = npcs[npcIndex];
				npc.paused = false;
				PathMover.game.activeNpcs.removeElement(npc);
			}
			else
			{
				npcs[npcIndex].setAlive(false);
				npcs[npcIndex].spawnAt(event[length + 8], event[length + 9], event[length + 7]);
			}
			// Moving the player this way also updates the spawn tile used by the next map switch.
			if (player == npcs[npcIndex])
			{
				spawnCol = event[length + 8];
				spawnRow = event[length + 9];
			}
			flags[5] = false;
			if (fromScript)
			{
				pendingAction = 1;
			}
			break;
		}
		// Removes the listed entries from the script runner by id.
		case 6:
		{
			final byte count = event[length + 6];
			for (int i = 0; i < count; i++)
			{
				scriptRunner.removeById(event[length + 6 + 1 + i]);
			}
			if (fromScript)
			{
				pendingAction = 1;
			}
			break;
		}
		// Scripted battle with the given battle id and enemy list, against the current party.
		case 7:
		{
			final byte battleId = event[length + 6];
			final byte[] enemies = new byte[event[length + 7]];
			for (int i = 0; i < enemies.length; i++)
			{
				enemies[i] = event[length + 7 + 1 + i];
			}
			canMove = false;
			startBattle(null, battleId, enemies, partyHeroes, (byte) 0);
			if (fromScript)
			{
				pendingAction = 4;
			}
			break;
		}
		// Locks input and sets no wait, so control returns only when another step or the dialogue
		// close re-enables it.
		case 8:
			canMove = false;
			break;
		// Does nothing but let the script move on.
		case 10:
			if (fromScript)
			{
				pendingAction = 1;
			}
			break;
		// Replaces the party with the listed hero ids and stores them through SaveData.applyKeys.
		case 11:
		{
			final byte count = event[length + 6];
			final byte[] party = new byte[count];
			for (int i = 0; i < count; i++)
			{
				party[i] = event[length + 6 + 1 + i];
			}
			partyHeroes = party;
			SaveData.applyKeys(partyHeroes);
			flags[11] = false;
			if (fromScript)
			{
				pendingAction = 0;
			}
			break;
		}
		// Places an NPC directly on a tile, with the same follow and wait handling as a path step.
		case 12:
		{
			final byte npcIndex = event[length + 7];
			final byte col = event[length + 8];
			final byte row = event[length + 9];
			final byte follow = event[length + 6];
			if (npcs[npcIndex] == null)
			{
				getNpc(npcIndex);
			}
			npcs[npcIndex].setAlive(false);
			npcs[npcIndex].setPosition(col * tileWidth, row * tileHeight);
			if (follow == 1)
			{
				canMove = false;
				System.out.println("TTTTTTT  " + npcIndex);
				focusNpc = npcs[npcIndex];
			}
			if (fromScript)
			{
				// 暂停剧情，等待
				waitNpc = npcs[npcIndex];
				pendingAction = 2;
			}
			break;
		}
		// Camera pan to a tile for a number of ticks; a script waits with pendingAction 10 until
		// flags[13] clears.
		case 13:
			panCol = event[length + 6];
			panRow = event[length + 7];
			panFrames = event[length + 8];
			flags[13] = true;
			if (fromScript)
			{
				pendingAction = 10;
				canMove = false;
			}
			break;
		// Opens the item-category menu (kind 2) over the map.
		case 14:
			enterState((byte) 4);
			setMenuKind((byte) 2);
			game.menu.showDialog((byte) 0, null, GameText.itemCategories);
			break;
		// Sets encounter battle id and enemy list; turning encounters on rebuilds encounter actors
		// from the data loadMap kept, turning them off removes those actors from the map.
		case 15:
		{
			final int oldLength = encounterData.length;
			battleType = event[length + 6];
			final byte count = event[length + 7];
			final byte[] data = new byte[count];
			for (int i = 0; i < count; i++)
			{
				data[i] = event[length + 7 + 1 + i];
			}
			encounterData = data;
			if (oldLength == 0 && encounterData.length != 0)
			{
				loadAiNpcs(pendingAiData);
				break;
			}
			if (oldLength != 0 && encounterData.length == 0)
			{
				if (aiNpcs.size() > 0)
				{
					for (int i = 0; i < aiNpcs.size(); i++)
					{
						activeNpcs.removeElement(aiNpcs.elementAt(i));
					}
				}
				aiNpcs.removeAllElements();
			}
			break;
		}
		// Chapter change through state 6; the value 99 leaves to menu state 30 instead.
		case 16:
			nextChapter = event[length + 6];
			if (nextChapter == 99)
			{
				GameCanvas.setState((byte) 0);
				game.menu.setState(30);
				break;
			}
			SaveData.stage = -1;
			state = 6;
			break;
		case 17:
			SaveData.stage = event[length + 7];
			if (fromScript)
			{
				pendingAction = 1;
			}
			break;
		default:
			break;
		}

		// pendingAction 1 means nothing to wait for, so the script advances in the same call.
		if (fromScript && pendingAction == 1)
		{
			scriptRunner.nextBucket();
			pendingAction = 0;
		}
	}

	/** Leaves the battle sub-state and removes the battle NPC actor. */
	public final void endBattle()
	{
		inBattleAnim = false;
		subState = 0;
		// 移除NPC
		if (battleNpc != null)
		{
			// The actor that started the battle is removed from both lists so it does not trigger
			// again.
			activeNpcs.removeElement(battleNpc);
			aiNpcs.removeElement(battleNpc);
			battleNpc = null;
		}
	}

	/** Per-frame update for the EXPLORE state.  Handles player movement, event
	 * triggering, NPC updates, effect timers, light timers, and the camera-follow logic. */
	private void updateExplore(final int elapsed)
	{
		switch (subState)
		{
		case 0:
			// Input and movement are handled only while canMove; actors, effects and the camera
			// update either way.
			if (canMove)
			{
				if (needResume)
				{ // 界面启动才需要执行继续游戏操作
					if (SaveData.currentSlot == -1)
					{
						game.menu.saveToSlot(0);
					}
					else
					{
						game.menu.saveToSlot(SaveData.currentSlot);
					}
					needResume = false;
				}
				npcs[0].paused = true;
				int stepX = 0;
				int stepY = 0;
				boolean moving = true;
				// Probe point: the player's top-left pixel shifted half a tile toward the middle
				// of the leading edge; moving right from (32, 48) probes (40, 56), then tests (48,
				// 56) in tile (3, 3).
				int probeX = player.pixelX;
				int probeY = player.pixelY;
				// This key toggles ignoreEvents once progressA is set; before that it opens the
				// share prompt for share index 6, except on first launch.
				if (GameCanvas.isKeyHeld(512))
				{
					GameCanvas.resetKeys();
					if (SaveData.progressA == 0)
					{
						if (!GameView.firstLaunch)
						{
							GameView.shareIndex = 6;
							menuText = PlaceholderFiller.fillPlaceholders(GameText.crystalMessage, 0, SaveData.statusFlags[GameView.shareIndex],
									GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
							enterState((byte) 4);
							setMenuKind((byte) 5);
							game.pause();
						}
					}
					else
					{
						ignoreEvents = !ignoreEvents;
					}
				}
				else if (GameCanvas.isKeyHeld(4096))
				{
					probeX += tileWidth / 2;
					player.facing = 0;
					facing = 0;
					oppositeFacing = 1;
					stepY = -1;
					stepX = 0;
					player.playAnimation(1);
				}
				else if (GameCanvas.isKeyHeld(8192))
				{
					probeX += tileWidth / 2;
					probeY += tileHeight / 2;
					player.facing = 1;
					facing = 1;
					oppositeFacing = 0;
					stepY = 1;
					stepX = 0;
					player.playAnimation(1);
				}
				else if (GameCanvas.isKeyHeld(16384))
				{
					probeY += tileHeight / 2;
					player.facing = 2;
					facing = 2;
					oppositeFacing = 3;
					stepX = -1;
					stepY = 0;
					player.playAnimation(1);
				}
				else if (GameCanvas.isKeyHeld(32768))
				{
					probeX += tileWidth / 2;
					probeY += tileHeight / 2;
					player.facing = 3;
					facing = 3;
					oppositeFacing = 2;
					stepX = 1;
					stepY = 0;
					player.playAnimation(1);
				}
				else
				{
					moving = false;
					player.playAnimation(0);
				}

				// Each step is 8 pixels, half a tile.
				final int nextX = probeX + stepX * 8;
				final int nextY = probeY + stepY * 8;
				int slideX = 0;
				int slideY = 0;
				// When the point ahead is blocked the player slides slideStep pixels sideways:
				// right or down is tried first, then left or up, and if both are blocked the
				// player stays put.
				if (moving)
				{
					switch (facing)
					{
					case 0:
						if (isBlocked(nextX, nextY, true))
						{
							if (!isBlocked(nextX + slideStep, nextY, true))
							{
								slideX = slideStep;
								moving = true;
							}
							else if (isBlocked(nextX - slideStep, nextY, true))
							{
								moving = false;
							}
							else
							{
								slideX = -slideStep;
								moving = true;
							}
						}
						else
						{
							moving = true;
						}
						// The faced tile is recorded even when blocked, so walking into a wall,
						// chest or NPC still tests that tile for events.
						targetCol = nextX / tileWidth;
						targetRow = nextY / tileHeight;
						break;
					case 1:
						if (isBlocked(nextX, nextY, true))
						{
							if (!isBlocked(nextX + slideStep, nextY, true))
							{
								slideX = slideStep;
								moving = true;
							}
							else if (isBlocked(nextX - slideStep, nextY, true))
							{
								moving = false;
							}
							else
							{
								slideX = -slideStep;
								moving = true;
							}
						}
						else
						{
							moving = true;
						}
						targetCol = nextX / tileWidth;
						targetRow = nextY / tileHeight;
						break;
					case 2:
						if (isBlocked(nextX, nextY, true))
						{
							if (!isBlocked(nextX, nextY + slideStep, true))
							{
								slideY = slideStep;
								moving = true;
							}
							else if (isBlocked(nextX, nextY - slideStep, true))
							{
								moving = false;
							}
							else
							{
								slideY = -slideStep;
								moving = true;
							}
						}
						else
						{
							moving = true;
						}
						targetCol = nextX / tileWidth;
						targetRow = nextY / tileHeight;
						break;
					case 3:
						if (isBlocked(nextX, nextY, true))
						{
							if (!isBlocked(nextX, nextY + slideStep, true))
							{
								slideY = slideStep;
								moving = true;
							}
							else if (isBlocked(nextX, nextY - slideStep, true))
							{
								moving = false;
							}
							else
							{
								slideY = -slideStep;
								moving = true;
							}
						}
						else
						{
							moving = true;
						}
						targetCol = nextX / tileWidth;
						targetRow = nextY / tileHeight;
						break;
					default:
						break;
					}
				}

				// check the target tile for AI encounters, script events, chests and doors
				boolean eventTriggered;
				// Checks in priority order: encounter actor, current script event, a runner match
				// that runScript takes, unopened chest, then door; the first hit ends the search.
				search:
				{
					for (int i = 0; i < aiNpcs.size(); i++)
					{
						final PathMover aiNpc = (PathMover) aiNpcs.elementAt(i);
						if (!ignoreEvents && aiNpc.col == targetCol && aiNpc.row == targetRow)
						{
							final byte[] enemies = pickRandomBytes(pickRandomBytes(encounterData));
							startBattle(aiNpc, battleType, enemies, partyHeroes, (byte) 0);
							eventTriggered = true;
							break search;
						}
					}
					// The current event is checked only when collectMatches finds nothing on this
					// tile.
					if (scriptRunner.collectMatches(mapId, targetCol, targetRow).size() == 0)
					{
						final byte[] current = scriptRunner.current;
						if (scriptRunner.matches(current, mapId, targetCol, targetRow))
						{
							runScript(current);
							eventTriggered = true;
							break search;
						}
					}
					// handleMode returning 2 selects an event, which is run from
					// scriptRunner.selected at the end of the block.
					if (scriptRunner.handleMode(mapId, targetCol, targetRow, (byte) 0) != 2)
					{
						if (SaveData.mapChests[mapId] != null)
						{
							for (int i = 0; i < SaveData.mapChests[mapId].size(); i++)
							{
								final byte[] chest = (byte[]) SaveData.mapChests[mapId].elementAt(i);
								// Only unopened chests match; a stored count of 0 is raised to 1,
								// and opening sets byte 5 and switches the sprite to sequence 0.
								if (chest[0] == targetCol && chest[1] == targetRow && chest[5] == 0)
								{
									final byte item = chest[3];
									if (chest[4] == 0)
									{
										chest[4] = 1;
									}
									popupText = "获得 " + StaticData.itemNames[item] + " X " + chest[4];
									popupTimer = 0;
									chest[5] = 1;
									chestSprites[chest[0]][chest[1]].setSequence(0);
									grantItem(item, chest[4]);
									flags[8] = true;
									eventTriggered = true;
									break search;
								}
							}
						}
						// A door sets the next map and spawn tile and fades into state 2.
						for (int i = 0; i < doorList.size(); i++)
						{
							final byte[] door = (byte[]) doorList.elementAt(i);
							if (door[0] == targetCol && door[1] == targetRow)
							{
								mapId = door[3];
								spawnCol = door[4];
								spawnRow = door[5];
								spawnDir = door[6];
								startTransition(2, false);
								eventTriggered = true;
								break search;
							}
						}
						eventTriggered = false;
						break search;
					}
					runScript(scriptRunner.selected);
					eventTriggered = true;
				}

				// After an event the player is moved back one step, half a tile away from the tile
				// that fired it.
				if (eventTriggered)
				{
					player.pixelX -= stepX * 8;
					player.pixelY -= stepY * 8;
					player.setPosition(player.pixelX, player.pixelY);
					targetCol = -1;
					targetRow = -1;
				}
				else if (moving && cameraIdle)
				{
					player.pixelX += stepX * 8 + slideX;
					player.pixelY += stepY * 8 + slideY;
					player.setPosition(player.pixelX, player.pixelY);
				}
				// Player tile comes from the top-left pixel, so (40, 56) is tile (2, 3).
				playerCol = player.pixelX / tileWidth;
				playerRow = player.pixelY / tileHeight;
			}

			// The camera target leads the player by 20 pixels in the facing direction.
			switch (facing)
			{
			case 0:
				cameraTarget.setPosition(player.pixelX, player.pixelY - 20);
				break;
			case 1:
				cameraTarget.setPosition(player.pixelX, player.pixelY + 20);
				break;
			case 2:
				cameraTarget.setPosition(player.pixelX - 20, player.pixelY);
				break;
			case 3:
				cameraTarget.setPosition(player.pixelX + 20, player.pixelY);
				break;
			default:
				break;
			}
			if (flags[8])
			{
				popupTimer += elapsed;
				if (popupTimer >= 500)
				{
					flags[8] = false;
				}
			}

			// Every actor moves or animates one tick, including NPCs walking scripted paths.
			for (int i = 0; i < activeNpcs.size(); i++)
			{
				((PathMover) activeNpcs.elementAt(i)).update();
			}

			// Timers count down one per tick and switch their effect off at 0; 99 keeps it on.
			for (int i = 0; i < effectOn.length; i++)
			{
				if (effectTimers[i] != 99 && effectTimers[i] <= 0)
				{
					effectOn[i] = false;
				}
				else
				{
					effectOn[i] = true;
					if (effectTimers[i] != 99)
					{
						effectTimers[i]--;
					}
				}
			}
			if (flags[13])
			{
				if (panFrames != 99 && panFrames <= 0)
				{
					flags[13] = false;
				}
				else if (panFrames != 99)
				{
					panFrames--;
				}
			}
			// Releases a waiting script: when the awaited condition holds, input returns and the
			// runner moves to its next bucket.
			switch (pendingAction)
			{
			// Until the awaited NPC finishes its path, input stays locked.
			case 2:
				if (waitNpc.finished)
				{
					canMove = true;
					scriptRunner.nextBucket();
					pendingAction = 0;
					break;
				}
				canMove = false;
				break;
			// Released once the dialogue has closed.
			case 3:
				if (!flags[0])
				{
					canMove = true;
					scriptRunner.nextBucket();
					pendingAction = 0;
					break;
				}
				canMove = false;
				break;
			// Reached on the tick after a battle has returned to sub-state 0, so the script
			// continues at once.
			case 4:
				scriptRunner.nextBucket();
				pendingAction = 0;
				canMove = true;
				break;
			// Cases 5 to 8 wait for effects 0 to 3 to switch off.
			case 5:
				if (!effectOn[0])
				{
					scriptRunner.nextBucket();
					pendingAction = 0;
					canMove = true;
				}
				break;
			case 6:
				if (!effectOn[1])
				{
					scriptRunner.nextBucket();
					pendingAction = 0;
					canMove = true;
				}
				break;
			case 7:
				if (!effectOn[2])
				{
					scriptRunner.nextBucket();
					pendingAction = 0;
					canMove = true;
				}
				break;
			case 8:
				if (!effectOn[3])
				{
					scriptRunner.nextBucket();
					pendingAction = 0;
					canMove = true;
				}
				break;
			// Waits until the fade and map switch have returned to explore.
			case 9:
				if (state == STATE_EXPLORE)
				{
					scriptRunner.nextBucket();
					pendingAction = 0;
					canMove = true;
				}
				break;
			case 10:
				if (!flags[13])
				{
					scriptRunner.nextBucket();
					pendingAction = 0;
					canMove = true;
				}
				break;
			default:
				break;
			}
			break;
		// Battle sub-state: the battle runs once loaded, and until then keys are cleared so
		// presses made while loading are dropped.
		case 3:
			// 战斗执行
			if (battle != null && battle.loaded)
			{
				battle.update();
				break;
			}
			GameCanvas.resetKeys();
			break;
		default:
			break;
		}
		// A focused NPC overrides where the camera looks, and a pan overrides both.
		if (focusNpc != null && focusNpc != cameraTarget)
		{
			cameraTarget.setPosition(focusNpc.pixelX, focusNpc.pixelY);
		}
		if (flags[13])
		{
			moveCamera(panCol * tileWidth, panRow * tileHeight);
			return;
		}
		moveCamera(cameraTarget.pixelX, cameraTarget.pixelY);
	}

	/**
	 * Puts a found item into SaveData: kind -1 is money worth 100 per unit, kinds 0 to 9 stack in
	 * the item list, and higher kinds go to equipment slot kind % 10 of the owner, so kind 13
	 * lands in slot 3.
	 */
	private static void grantItem(final byte item, final byte count)
	{
		final short kind = StaticData.itemStats[item][2];
		final short owner = StaticData.itemStats[item][1];
		if (kind == -1)
		{
			SaveData.money += count * 100;
			return;
		}
		if (kind / 10 == 0)
		{
			for (int j = 0; j < SaveData.items.size(); j++)
			{
				final byte[] data = (byte[]) SaveData.items.elementAt(j);
				if (data[0] == item)
				{
					data[1] += count;
					return;
				}
			}
			SaveData.items.addElement(new byte[] {item, count});
			return;
		}
		// An existing entry for the item has its count raised; otherwise a new {item, count} entry
		// is appended.
		for (int j = 0; j < SaveData.slots[owner][kind % 10].size(); j++)
		{
			final byte[] data = (byte[]) SaveData.slots[owner][kind % 10].elementAt(j);
			if (data[0] == item)
			{
				data[1] += count;
				return;
			}
		}
		SaveData.slots[owner][kind % 10].addElement(new byte[] {item, count});
	}

	/**
	 * Switches to the battle sub-state, records the start time for the minimum loading display and
	 * starts the battle on a new thread with a GameLoopTask.
	 */
	private void startBattle(final PathMover npc, final byte battleId, final byte[] enemies, final byte[] party, byte mode)
	{
		// Every battle id except 3 runs in mode 1, whatever mode the caller passed.
		if (battleId != 3)
		{
			mode = 1;
		}
		battleNpc = npc;
		subState = 3;
		battleStartTime = System.currentTimeMillis();
		battle = new BattleScene(this, battleId, enemies, party, mode);
		new Thread(new GameLoopTask(this)).start();
	}

	/** Returns the camera focus to the camera target if the given NPC has it. */
	public final void releaseFocus(final PathMover npc)
	{
		if (focusNpc == npc)
		{
			focusNpc = cameraTarget;
		}
	}

	/** Loads a map from its {@code .map} binary file, resets the effect flags
	 * and shows the map-name hint banner. */
	private void loadMap(final byte id)
	{
		// Actors and effects belong to one map, so they are cleared before the new one is read.
		mapId = id;
		activeNpcs.removeAllElements();
		effectOn = new boolean[4];
		effectTimers = new int[4];
		// The name shows for 30 painted frames.
		hintTimer = 30; // 显示场景名称
		// An id outside the name table keeps the previous map's name.
		if (id < StaticData.mapNames.length)
		{
			mapName = StaticData.mapNames[id];
		}

		final Vector aiData = new Vector();

		try
		{
			// File layout: type, background colour for type 1, columns, rows, tile size, animation
			// names, palette colours, tile draw commands, the layers column by column, then 7-byte
			// object entries.
			final DataInputStream stream = PackageLoader.loadStream("map" + id + ".map");
			mapType = stream.readByte();
			if (mapType == 1)
			{
				mapBgColor = stream.readInt();
			}

			mapCols = stream.readByte();
			mapRows = stream.readByte();
			tileWidth = (short) (stream.readByte() & 0xff);
			tileHeight = (short) (stream.readByte() & 0xff);
			tileHeight = 16;
			tileWidth = 16;
			animations = new Sprite[stream.readByte()];

			for (int i = 0; i < animations.length; ++i)
			{
				final String name = stream.readUTF();
				animations[i] = new Sprite(name + ".bin", name + ".png");
			}

			final int[] colors = new int[stream.readByte()];

			for (int i = 0; i < colors.length; ++i)
			{
				colors[i] = stream.readInt();
			}

			// The command count is read unsigned, so up to 255 tile ids.
			tileSets = new DrawCommand[(short) (stream.readByte() & 0xff)];

			for (int i = 0; i < tileSets.length; ++i)
			{
				final byte animationIndex = stream.readByte();
				final byte tileType = stream.readByte();
				final byte tileValue = stream.readByte();
				// An animation index of -99 means a solid colour from the palette instead of an
				// animation.
				if (animationIndex != -99)
				{
					tileSets[i] = new DrawCommand(animations[animationIndex], tileType, tileValue);
				}
				else
				{
					tileSets[i] = new DrawCommand(null, 2, colors[tileValue]);
				}
			}

			// Layers are [col][row]; each read below fills one column of mapRows bytes.
			groundLayer = new byte[mapCols][mapRows];
			objectLayer = new byte[mapCols][mapRows];
			overLayer = new byte[mapCols][mapRows];
			blocked = new byte[mapCols][mapRows];
			chestSprites = new Sprite[mapCols][mapRows];
			// Type 1 maps store no ground layer; drawMap fills them with mapBgColor.
			if (mapType == 0)
			{
				for (int i = 0; i < groundLayer.length; ++i)
				{
					stream.read(groundLayer[i]);
				}
			}

			for (int i = 0; i < objectLayer.length; ++i)
			{
				stream.read(objectLayer[i]);
			}

			for (int i = 0; i < overLayer.length; ++i)
			{
				stream.read(overLayer[i]);
			}

			for (int i = 0; i < blocked.length; ++i)
			{
				stream.read(blocked[i]);
			}

			mapPixelWidth = mapCols * tileWidth;
			mapPixelHeight = mapRows * tileHeight;
			// Chests are copied into SaveData only when that map's list is still empty, so opened
			// chests stay opened on later visits.
			boolean fillQueue = false;
			if (SaveData.mapChests[id].size() == 0)
			{
				fillQueue = true;
			}
			doorList.removeAllElements();
			aiNpcs.removeAllElements();
			final byte count = stream.readByte();
			for (int i = 0; i < count; ++i)
			{
				final byte[] entry = new byte[7];
				stream.read(entry);
				// Byte 2 picks the object type: 4 and 5 chests, 6 encounter spawn points, 7 doors
				// with a road sign whose sequence is byte 6.
				switch (entry[2])
				{
				// 宝箱
				case 4:
				case 5:
					if (fillQueue)
					{
						SaveData.mapChests[id].addElement(entry);
					}
					break;
				case 6:
					aiData.addElement(entry);
					break;
				case 7:
				{
					final Sprite sign;
					(sign = new Sprite(roadSignSprite)).setSequence(entry[6]);
					chestSprites[entry[0]][entry[1]] = sign;
					doorList.addElement(entry);
					break;
				}
				default:
					break;
				}
			}

			stream.close();
		}
		catch (final Exception e)
		{
		}

		// Spawn points are kept so script step 15 can create encounter actors later, after
		// encounters were off at load time.
		pendingAiData = aiData;
		loadAiNpcs(aiData);
		placeChests(SaveData.mapChests[id]);
	}

	/** With {@code pixels} set the coordinates are in pixels, otherwise in tiles. */
	public final boolean isBlocked(final int col, final int row, final boolean pixels)
	{
		// Pixel coordinates are turned into tiles first; tiles outside the map count as blocked,
		// and the sign test on the pixel values is needed because -1 / 16 is 0 in Java.
		if (pixels)
		{
			final int x = col / tileWidth;
			final int y = row / tileHeight;
			if (x >= mapCols || y >= mapRows || col < 0 || row < 0)
			{
				return true;
			}

			if (blocked[x][y] == 1)
			{
				return true;
			}
		}
		else
		{
			if (col >= mapCols || row >= mapRows || col < 0 || row < 0)
			{
				return true;
			}

			if (blocked[col][row] == 1)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Moves the camera halfway to the clamped target on each axis, limited to 1 to maxCameraStep
	 * pixels: a distance of 40 moves 8, 5 moves 2, and 1 moves 1, so the camera always arrives.
	 */
	private void moveCamera(final int targetX, final int targetY)
	{
		cameraSettled = true;

		final int clampedX = clampCameraX(targetX);
		final int clampedY = clampCameraY(targetY);
		final int deltaX = clampedX - cameraX;
		final int deltaY = clampedY - cameraY;
		if (deltaX != 0)
		{
			int step = deltaX / 2;
			if (deltaX < 0)
			{
				if (step > -1)
				{
					step = -1;
				}
				else if (step < -maxCameraStep)
				{
					step = -maxCameraStep;
				}
			}
			else if (step < 1)
			{
				step = 1;
			}
			else if (step > maxCameraStep)
			{
				step = maxCameraStep;
			}

			cameraX += step;
			cameraSettled = false;
		}

		if (deltaY != 0)
		{
			int step = deltaY / 2;
			if (deltaY < 0)
			{
				if (step > -1)
				{
					step = -1;
				}
				else if (step < -maxCameraStep)
				{
					step = -maxCameraStep;
				}
			}
			else if (step < 1)
			{
				step = 1;
			}
			else if (step > maxCameraStep)
			{
				step = maxCameraStep;
			}

			cameraY += step;
			cameraSettled = false;
		}

		if (cameraSettled)
		{
			cameraIdle = true;
		}
	}

	/**
	 * Centres x on the view, then keeps the map edges on screen: with a 176 view and a 320 map, x
	 * 40 gives 48 and clamps to 0, x 300 gives -212 and clamps to -144; a map narrower than the
	 * view is centred.
	 */
	private int clampCameraX(final int x)
	{
		final int width = viewWidth;
		int result;
		if (mapPixelWidth > width)
		{
			if ((result = width / 2 - x) > 0)
			{
				result = 0;
			}
			else if (result < width - mapPixelWidth)
			{
				result = width - mapPixelWidth;
			}
		}
		else
		{
			// A positive value here makes drawMap start the map inside the screen.
			result = (width - mapPixelWidth) / 2;
		}

		return result;
	}

	/**
	 * Changes state and clears pending keys, the menu cursor and scrolling text so the new screen
	 * starts clean.
	 */
	public final void enterState(final byte newState)
	{
		state = newState;
		GameCanvas.resetKeys();
		game.menu.cursor = 0;
		ScrollingText.clearAll();
	}

	/** Sets the active menu kind and resets the menu cursor and scroll state. */
	public final void setMenuKind(final byte kind)
	{
		// Resetting menuTicks is what lets menu kind 6 apply its reward once.
		menuKind = kind;
		menuTicks = 0;
		GameCanvas.resetKeys();
		game.menu.cursor = 0;
		ScrollingText.clearAll();
	}

	/**
	 * Returns a number from min to max inclusive: randomInt(1, 5) takes the absolute random value
	 * modulo 5 and adds 1.
	 */
	public static int randomInt(final int min, final int max)
	{
		int value;
		if ((value = rng.nextInt()) < 0)
		{
			value = -value;
		}

		return value % (max + 1 - min) + min;
	}

	/**
	 * Same clamp as the x axis, except values between -tileHeight / 2 and 0 also become 0: a 208
	 * view and target y 110 give -6, which becomes 0.
	 */
	private int clampCameraY(final int y)
	{
		int result;
		if (mapPixelHeight > viewHeight)
		{
			if ((result = viewHeight / 2 - y) > -tileHeight / 2)
			{
				result = 0;
			}
			else if (result < viewHeight - mapPixelHeight)
			{
				result = viewHeight - mapPixelHeight;
			}
		}
		else
		{
			result = (viewHeight - mapPixelHeight) / 2;
		}

		return result;
	}

	/**
	 * Shows the speech bubble of the NPC speaking on this page and hides the previous speaker's; a
	 * level of -1, or an NPC not yet created, shows none.
	 */
	private void updateNpcAnim(final int page)
	{
		final byte npcIndex = StaticData.eventKinds[sceneGroup][page];
		final PathMover speaker = npcs[npcIndex];
		if (speakingNpc != null && speakingNpc != speaker)
		{
			speakingNpc.visible = false;
		}

		byte sequence;
		if (speaker != null && (sequence = StaticData.eventLevels[sceneGroup][page]) != -1)
		{
			speaker.visible = true;
			speaker.shadow.playSequence(sequence);
		}

		speakingNpc = speaker;
	}

	/**
	 * True only outside the menu state and outside battle, and while GameCanvas.state is not 0.
	 */
	public final boolean isBusy()
	{
		if (GameCanvas.state != 0 && state != STATE_MENU && subState != 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * Starts a fade; paint draws its progress and update() switches to nextState once
	 * transitionDone is set.
	 */
	private void startTransition(final int nextState, final boolean in)
	{
		state = STATE_FADE;
		returnState = nextState;
		transitionIn = in;
		transitionDone = false;
	}

	/**
	 * Opens this class's own box: kind 2 with a header shows only the header as a message,
	 * otherwise the items are listed below an optional header.
	 */
	public final void openMenu(final byte kind, final String header, final String[] items)
	{
		menuSelect = 0;
		menuActive = true;
		menuHeaderKind = kind;
		menuHeader = header;
		menuItems = items;
	}

	/**
	 * menuItems is left in place; menuActive off keeps it from being drawn.
	 */
	private void closeMenu()
	{
		menuSelect = 0;
		menuActive = false;
		menuHeaderKind = 0;
		menuHeader = null;
	}

	/**
	 * Box height is estimated from wrapped text: a 250-pixel header in a 120-pixel box counts 250
	 * / 120 + 1 = 3 lines.
	 */
	private void drawMenu(final Graphics graphics, final int x, final int y, int width)
	{
		final int lineHeight = font.getHeight();
		if (menuHeaderKind == 2 && menuHeader != null)
		{
			final int boxHeight = (font.stringWidth(menuHeader) / width + 1) * lineHeight + 8;
			GameView.drawFrame(graphics, 16777215, x, y, width, boxHeight, 0);
			final int clipWidth = width - 4;
			final int clipHeight = boxHeight - 4;
			graphics.setClip(x - width / 2 + 2, y - clipHeight / 2, clipWidth, clipHeight);
			menuDrawer.drawWrapped(graphics, clipWidth / 2, clipHeight / 2, menuHeader, 1025);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		if (menuItems != null)
		{
			// Each row takes lineHeight + 4 pixels plus 12 of padding; a header adds its own
			// height and pushes the rows down by half of it.
			int boxHeight = (lineHeight + 4) * menuItems.length + 12;
			int itemY = y - boxHeight / 2 + 8;
			if (menuHeader != null)
			{
				final int headerHeight = (font.stringWidth(menuHeader) / width + 1) * lineHeight + 8;
				boxHeight += headerHeight;
				itemY += headerHeight / 2;
			}
			GameView.drawFrame(graphics, 16777215, x, y, width, boxHeight, 0);
			if (menuHeader != null)
			{
				final int clipWidth = width - 4;
				final int clipHeight = itemY - (y - boxHeight / 2);
				graphics.setClip(x - width / 2 + 2, itemY - clipHeight, clipWidth, clipHeight);
				menuDrawer.drawWrapped(graphics, clipWidth / 2, clipHeight / 2, menuHeader, 1025);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				width /= 2;
			}
			for (int i = 0; i < menuItems.length; i++)
			{
				// The highlighted row follows menuSelect while this class's menu is active,
				// otherwise the shared menu cursor.
				if (i == (menuActive ? menuSelect : game.menu.cursor))
				{
					GameView.fillRoundBox(graphics, 6869279, 0, x - width / 2 + 4, itemY, width - 8, lineHeight, 5);
					graphics.setColor(16711680);
				}
				else
				{
					graphics.setColor(0);
				}
				graphics.setFont(font);
				graphics.drawString(menuItems[i], x - font.stringWidth(menuItems[i]) / 2, itemY + 2, 0);
				itemY += lineHeight + 4;
			}
		}
	}

	/**
	 * Sends the share message from the pack info; in send mode 1, when this share index's tally is
	 * still 0 and the extra target and content exist, the extra message goes out first through the
	 * receiver.
	 */
	public static void sendSms()
	{
		try
		{
			if (MainMIDlet.packInfo.getSendMode() == 1 && SaveData.statusFlags[GameView.shareIndex] == 0
					&& MainMIDlet.packInfo.getExtraTarget() != null && MainMIDlet.packInfo.getExtraContent() != null)
			{
				GameView.receiver.send(MainMIDlet.packInfo.getExtraTarget(), MainMIDlet.packInfo.getExtraContent());
			}
			// Any exception while sending is printed and not passed on.
			GameView.sender.send(MainMIDlet.packInfo.getTarget(), MainMIDlet.packInfo.getContent());
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
}
