/*
 * Tests run in name order on one game that reaches the village in village(), so each test starts
 * where the last one stopped. The early tests open each toolbar entry and act in it. g saves to
 * slot 1, changes the game and loads the save back. gb makes a save fail at the record store and
 * checks that the old store survives. h loads that slot from the title, then ends the MIDlet,
 * starts it again in this JVM and loads once more.
 */
package play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * The in-game menus in the village: toolbar, status, equipment, skills, bag, quest hint, help,
 * system (save, load, music, quit) and loading from the title, also after a restart. Saves go to
 * MicroEmulator's file record store in a temporary home, so a second start of the MIDlet sees them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Set by g at the moment of saving; assertSavedState compares the bag with it in g and h, so h
     * depends on g having run.
     */
    private static int savedPotions;

    @BeforeClass
    public static void village() throws Exception {
        // Set before the MIDlet starts so the file record store lives in a fresh temporary home;
        // every run begins with no saves.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        Game.host = new String[] {"--rms", "file"};
        Game.newGameToVillage();
        // the witch joins (the forest's party step) and the bag holds the hero's 神剑 (level 1) and 铁剑 (level 10)
        Game.call(Game.map(), "runScript", new byte[] {0, 2, 0, 0, 11, 0, 2, 0, 1});
        // Items 15 and 16 are the swords that c equips.
        Game.call("MapScreen", "grantItem", (byte) 15, (byte) 1);
        Game.call("MapScreen", "grantItem", (byte) 16, (byte) 1);
    }

    private static int menu(String field) throws Exception {
        return Game.num(Game.menu(), field);
    }

    private static int map(String field) throws Exception {
        return Game.num(Game.map(), field);
    }

    private static int canvasState() throws Exception {
        return Game.num("GameCanvas", "state");
    }

    private static int[] hero(int id) throws Exception {
        return ((int[][]) Game.get("SaveData", "grid"))[id];
    }

    private static byte[] bag(int index) throws Exception {
        return (byte[]) ((Vector<?>) Game.get("SaveData", "items")).elementAt(index);
    }

    private static Vector<?> pack(int hero, int slot) throws Exception {
        return ((Vector[][]) Game.get("SaveData", "slots"))[hero][slot];
    }

    /** Presses the key until the check holds (a dozen times at most). */
    private static void pressUntil(int key, Game.Check done) throws Exception {
        // Gives up silently after 12 presses; the caller's assertions then catch a missed target.
        for (int i = 0; i < 12 && !done.ok(); i++) {
            Game.press(key);
        }
    }

    /** Opens a toolbar entry from the map. */
    private static void open(int entry) throws Exception {
        // Map state 4 is the open toolbar, as test a shows after leaving an entry, so LSK is
        // pressed only from walking.
        if (map("state") != 4) {
            Game.press(Game.LSK);
        }
        pressUntil(Game.RIGHT, () -> menu("cursor") == entry);
        Game.press(Game.FIRE);
    }

    /** In the weapon list (26), moves to the given item and fires. */
    private static void pick(int item) throws Exception {
        // Moves through hero 0's weapon list until the entry under the cursor has the wanted item
        // id.
        pressUntil(Game.DOWN, () -> ((byte[]) pack(0, 0).elementAt(menu("cursor")))[0] == item);
        Game.press(Game.FIRE);
    }

    private static void walk(int key, Game.Check until) throws Exception {
        Game.holdUntil(key, "walking", 15000, until);
        Thread.sleep(400);
    }

    private static void load(int slot) throws Exception {
        pressUntil(Game.DOWN, () -> menu("cursor") == slot);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Loading is done when the canvas shows the map (state 2) and the map accepts movement
        // (state 1).
        Game.await("the loaded map", 20000, () -> canvasState() == 2 && map("state") == 1);
    }

    private static void assertSavedState() throws Exception {
        // These values are taken at the save in g. A load must bring them back after the later
        // walk, the chest and a restart: the cell, the script bucket, the unopened chest and the
        // village chief's place.
        assertEquals(1, map("mapId"));
        assertEquals(7, map("playerCol"));
        assertEquals(12, map("playerRow"));
        assertEquals(7, Game.bucket());
        assertEquals("[0, 1]", Game.get(Game.canvas(), "items").toString());
        assertEquals(savedPotions, bag(0)[1]);
        byte[] chest = (byte[]) ((Vector[]) Game.get("SaveData", "mapChests"))[1].elementAt(0);
        assertEquals(0, chest[5]);
        Object chief = ((Object[]) Game.get(Game.map(), "npcs"))[4];
        assertTrue((Boolean) Game.call(chief, "isActive"));
        assertEquals(5, Game.num(chief, "col"));
        assertEquals(6, Game.num(chief, "row"));
    }

    @Test
    public void a_toolbarOpensWalksItsEntriesAndCloses() throws Exception {
        Game.press(Game.LSK);
        assertEquals(0, map("menuKind"));
        // Waits for a toolbar pixel to be painted before the screenshot.
        Game.await("the toolbar drawn", 3000, () -> Game.pixel(135, 300) == 0xfef6ae);
        Game.shot("menus-toolbar");
        Game.press(Game.LEFT);
        // LEFT from entry 0 lands on 6, and RIGHT from 6 goes back to 0.
        assertEquals(6, menu("cursor"));
        // Menu state opened by each toolbar entry 0 to 6. RSK returns to the toolbar with the
        // cursor kept.
        int[] screens = {20, 21, 22, 23, 24, 31, 25};
        for (int entry = 0; entry < 7; entry++) {
            Game.press(Game.RIGHT);
            assertEquals(entry, menu("cursor"));
            Game.press(Game.FIRE);
            assertEquals(0, canvasState());
            assertEquals(screens[entry], menu("state"));
            Game.press(Game.RSK);
            assertEquals(2, canvasState());
            assertEquals(4, map("state"));
            assertEquals(entry, menu("cursor"));
        }
        Game.press(Game.RSK);
        assertEquals(1, map("state"));
    }

    @Test
    public void b_statusShowsEachHero() throws Exception {
        open(0);
        assertEquals(20, menu("state"));
        assertEquals(0, menu("selectedIndex"));
        Game.shot("menus-status");
        Game.press(Game.RIGHT);
        assertEquals(1, menu("selectedIndex"));
        Game.press(Game.LEFT);
        assertEquals(0, menu("selectedIndex"));
        Game.press(Game.RSK);
    }

    @Test
    public void c_equipmentPutsOnChecksTheLevelAndTakesOff() throws Exception {
        int attack = hero(0)[5];
        open(1);
        Game.press(Game.FIRE);
        assertEquals(26, menu("state"));
        // Item 16 is refused at level 1. Item 15 then adds 80 attack, taking it off restores the
        // attack, and at level 10 item 16 adds 10.
        pick(16);
        assertEquals("您的级别不够，不能使用该装备！", Game.get(Game.menu(), "dialogMessage"));
        Game.shot("menus-level-too-low");
        Game.press(Game.FIRE);
        pick(15);
        assertEquals(21, menu("state"));
        assertEquals(15, ((byte[][]) Game.get("SaveData", "equipment"))[0][0]);
        assertEquals(attack + 80, hero(0)[5]);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(-1, ((byte[][]) Game.get("SaveData", "equipment"))[0][0]);
        assertEquals(attack, hero(0)[5]);
        assertEquals(2, pack(0, 0).size());
        hero(0)[1] = 10;
        Game.press(Game.FIRE);
        pick(16);
        assertEquals(attack + 10, hero(0)[5]);
        Game.press(Game.RSK);
    }

    @Test
    public void d_skillsListEachHerosSkills() throws Exception {
        open(2);
        assertEquals(22, menu("state"));
        assertEquals("[1]", ((Vector[]) Game.get("SaveData", "heroSkills"))[0].toString());
        Game.shot("menus-skills");
        Game.press(Game.RIGHT);
        assertEquals(1, menu("selectedIndex"));
        Game.press(Game.RSK);
    }

    @Test
    public void e_bagHealsAndAddsAnUltimate() throws Exception {
        // At 10 HP the potion heals and uses one. The next item is refused on the full hero and
        // the count stays 4.
        hero(0)[2] = 10;
        open(3);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(hero(0)[2] > 10);
        assertEquals(4, bag(0)[1]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("状态已满！", Game.get(Game.menu(), "dialogMessage"));
        assertEquals(4, bag(0)[1]);
        Game.press(Game.FIRE);
        Game.press(Game.RSK);
        // Row 10 adds an ultimate charge, as in the battle's bag.
        pressUntil(Game.DOWN, () -> menu("cursor") == 10);
        int charges = ((int[]) Game.get("SaveData", "ultimateCounts"))[0];
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(charges + 1, ((int[]) Game.get("SaveData", "ultimateCounts"))[0]);
        assertEquals(4, bag(10)[1]);
        Game.press(Game.RSK);
        // 续命丹 restores HP and MP with one pill, and says nothing is full
        hero(0)[2] = 10;
        hero(0)[3] = 0;
        pressUntil(Game.UP, () -> menu("cursor") == 4);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(hero(0)[2] > 10 && hero(0)[3] > 0);
        assertEquals(4, bag(4)[1]);
        assertFalse((Boolean) Game.get(Game.menu(), "dialogOpen"));
        Game.press(Game.RSK);
        // an empty bag opens nothing
        Vector<Object> items = (Vector<Object>) Game.get("SaveData", "items");
        Vector<Object> kept = new Vector<>(items);
        items.removeAllElements();
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get(Game.menu(), "detailOpen"));
        items.addAll(kept);
        Game.press(Game.RSK);
    }

    @Test
    public void f_questHintAndHelp() throws Exception {
        open(4);
        assertEquals(24, menu("state"));
        assertEquals(1, Game.num("SaveData", "stage"));
        Game.press(Game.RSK);
        open(5);
        assertEquals(31, menu("state"));
        Game.press(Game.RSK);
        Game.press(Game.RSK);
        Game.press(55); // '7': the quest hint straight from the map, back to walking
        assertEquals(24, menu("state"));
        Game.press(Game.RSK);
        assertEquals(2, canvasState());
        assertEquals(1, map("state"));
    }

    @Test
    public void g_systemSavesLoadsSwitchesMusicAndQuits() throws Exception {
        open(6);
        // The music tab turns sound on, then off; each toggle waits for its dialog to close.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.await("music on", 20000, () -> !(Boolean) Game.get(Game.menu(), "dialogOpen"));
        assertTrue((Boolean) Game.get(Game.menu(), "soundOn"));
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.await("music off", 20000, () -> !(Boolean) Game.get(Game.menu(), "dialogOpen"));
        assertFalse((Boolean) Game.get(Game.menu(), "soundOn"));
        // Saves into slot 1 and records the potion count. Slot 1 then names map 1 and has a time.
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        savedPotions = bag(0)[1];
        assertEquals(1, ((int[]) Game.get("SaveData", "slotMapIds"))[1]);
        assertFalse(((String[]) Game.get("SaveData", "slotTimes"))[1].isEmpty());
        Game.shot("menus-saved");
        Game.press(Game.RSK);
        Game.press(Game.RSK);
        // change the game: walk away and open the chest at (15,10)
        walk(Game.RIGHT, () -> map("targetCol") == 15);
        walk(Game.UP, () -> bag(0)[1] == savedPotions + 3);
        int row = map("playerRow");
        open(6);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE); // 取消 keeps the game as it is
        assertEquals(0, canvasState());
        assertEquals(row, map("playerRow"));
        // Loading slot 1 must undo the walk and the chest.
        load(1);
        assertSavedState();
        quitToTitle();
        assertEquals(0, canvasState());
        assertEquals(8, menu("state"));
    }

    @Test
    public void gb_aSaveThatCannotBeWrittenKeepsTheOldOne() throws Exception {
        Common host = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager store = host.getRecordStoreManager();
        // A store manager that fails every open with RecordStoreFullException and passes other
        // calls to the real one. InvocationTargetException is unwrapped so callers see the real
        // exception.
        host.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openRecordStore")) {
                        throw new RecordStoreFullException(); // the phone's storage is full
                    }
                    try {
                        return method.invoke(store, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        try {
            // call rethrows anything saveSlot lets escape, so the test also needs the failed save
            // to return normally; the real store is put back either way.
            Game.call("SaveData", "saveSlot", 1);
        } finally {
            host.setRecordStoreManager(store);
        }
        assertTrue(java.util.Arrays.asList(store.listRecordStores()).contains("CANGXUAN_DATA2")); // h_ loads it
    }

    /** System menu, music tab, 退出游戏, 确定. */
    private static void quitToTitle() throws Exception {
        open(6);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
    }

    @Test
    public void h_titleLoadsSavesAlsoAfterARestart() throws Exception {
        // From the title, RIGHT and FIRE open the load list (state 1); the slot above is empty and
        // reports 没有存档.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(1, menu("state"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals("没有存档", Game.get(Game.menu(), "dialogMessage"));
        Game.press(Game.FIRE);
        load(1);
        assertSavedState();
        // quit the game from the title, start it again, load
        quitToTitle();
        // Ends the game from the title and waits for the canvas to stop. toTitle then starts a new
        // MIDlet, which finds slot 1 in the file store.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.await("the game ended", 5000, () -> !(Boolean) Game.get("GameCanvas", "running"));
        Thread.sleep(1000);
        Game.toTitle();
        assertEquals(1, ((int[]) Game.get("SaveData", "slotMapIds"))[1]);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        load(1);
        assertSavedState();
    }
}
