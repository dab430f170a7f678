/*
 * Plays the story from a new game to the ending in one shared game, with tests run in method-name
 * order, each starting where the last stopped. By that ordering cb_ runs after c_ and checks
 * script handling on the map that chapter one leaves. The helpers read game state directly:
 * flags[0] while a dialogue is open, the npcs array, the SaveData item Vector of byte[] {id,
 * count} entries, and map state 1 with canMove for free walking. Tests move with the Game walking
 * helpers and FIRE presses, then assert map ids, cells, items and the stage and eventId counters.
 */
package play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story world, played from a new game to the ending (one game, tests in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static boolean talking() throws Exception {
        return ((boolean[]) Game.get(Game.map(), "flags"))[0];
    }

    private static Object npc(int index) throws Exception {
        return ((Object[]) Game.get(Game.map(), "npcs"))[index];
    }

    private static int count(int item) throws Exception {
        // The first entry whose id matches gives its count, and an item not in the bag counts as
        // 0.
        for (Object entry : (Vector<?>) Game.get("SaveData", "items")) {
            if (((byte[]) entry)[0] == item) {
                return ((byte[]) entry)[1];
            }
        }
        return 0;
    }

    private static boolean exploring() throws Exception {
        return Game.num(Game.map(), "state") == 1 && (Boolean) Game.get(Game.map(), "canMove");
    }

    @Test
    public void a_newGameShowsTheStoryThenTheFirstMapAndItsScript() throws Exception {
        Game.toTitle();
        Game.press(Game.FIRE);
        // FIRE on the title's first entry shows the opening story, menu state 28. RSK skips it to
        // the first map, with GameCanvas in state 2 and the map in state 1.
        Game.await("opening story", 3000, () -> Game.num(Game.menu(), "state") == 28);
        Game.press(Game.RSK);
        Game.await("the first map", 10000, () -> Game.num("GameCanvas", "state") == 2 && Game.num(Game.map(), "state") == 1);
        // On map 0, NPC 0 stands at column 9, row 14, and a dialogue opens without any key press.
        assertEquals(0, Game.num(Game.map(), "mapId"));
        assertEquals(9, Game.num(npc(0), "col"));
        assertEquals(14, Game.num(npc(0), "row"));
        Game.await("the first dialogue", 3000, StoryTest::talking);
    }

    @Test
    public void b_dialogueTypesAndPagesWithNamesAndPortraits() throws Exception {
        // The test waits until a page is typing, and FIRE then finishes it at once. LSK turns to
        // page 1, whose speakerId indexes the tag names in StaticData.
        Game.await("typing", 3000, () -> !(Boolean) Game.get("TextPager", "finished"));
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get("TextPager", "finished"));
        Game.press(Game.LSK);
        assertEquals(1, Game.num(Game.map(), "pageIndex"));
        assertEquals("魔将", ((String[]) Game.get("StaticData", "tags"))[Game.num(Game.map(), "speakerId")]);
        // FIRE is pressed until page 2, spoken by hero 0, whose portrait slot in GameView fills
        // once loaded.
        Game.fireUntil("the hero's line", 10000, () -> Game.num(Game.map(), "pageIndex") == 2);
        assertEquals(0, Game.num(Game.map(), "speakerId"));
        Game.await("the hero's portrait", 3000, () -> ((Object[]) Game.get("GameView", "headSprites"))[0] != null);
        Game.shot("dialogue");
        Game.fireUntil("the end of the dialogue", 10000, () -> !talking());
        // then the screen shakes (script kind 3) before the battle
        Game.await("the shake", 3000, () -> ((boolean[]) Game.get(Game.map(), "effectOn"))[2]);
        // a page with empty lines types to its end
        Game.call("TextPager", "clearAll");
        Graphics g = Image.createImage(200, 80).getGraphics();
        // This makes at most 20 draws and stops once finished. The page with two line breaks in a
        // row must reach its end within them.
        for (int i = 0; i < 20 && !(Boolean) Game.get("TextPager", "finished"); i++) {
            Game.call("TextPager", "drawHighlighted", g, "一\n\n二\n", Font.getDefaultFont(), 0xffffff);
        }
        assertTrue((Boolean) Game.get("TextPager", "finished"));
        Game.call("TextPager", "clearAll");
    }

    @Test
    public void c_chapterOneRunsAWalkAShakeAndACameraPan() throws Exception {
        // The prologue battle is won with castSkill(3) and its result closed, after which eventId
        // becomes 1.
        Game.await("the prologue battle", 10000, () -> Game.battle() != null);
        Game.castSkill(3);
        Game.closeResult();
        Game.await("the next chapter", 10000, () -> Game.num("StaticData", "eventId") == 1);
        boolean walked = false;
        boolean shook = false;
        boolean panned = false;
        // The loop runs until script bucket 7 is reached and the player can walk. On the way it
        // notes whether NPC 4 finished a walk at column 8, row 9, whether effect 2 came on and
        // whether flag 13 was set. Open dialogues are advanced with FIRE, polling every 20 ms.
        while (Game.bucket() < 7 || !exploring()) {
            Object chief = npc(4);
            walked |= chief != null && Game.num(chief, "col") == 8 && Game.num(chief, "row") == 9
                    && (Boolean) Game.get(chief, "finished");
            shook |= ((boolean[]) Game.get(Game.map(), "effectOn"))[2];
            panned |= ((boolean[]) Game.get(Game.map(), "flags"))[13];
            if (talking()) {
                Game.press(Game.FIRE);
            }
            Thread.sleep(20);
        }
        assertTrue(walked && shook && panned);
        // the chief was teleported back to his place
        assertEquals(5 * 16, Game.num(npc(4), "pixelX"));
        assertEquals(6 * 16, Game.num(npc(4), "pixelY"));
    }

    @Test
    public void cb_scriptRecordsRunAsWritten() throws Exception {
        // two matching records in a row are both handled (kind 10 does nothing)
        Object runner = Game.type("MoveSelector").getConstructor(Game.type("MapScreen")).newInstance(Game.map());
        Game.call(runner, "start");
        byte[][] scripts = (byte[][]) Game.get("StaticData", "eventScripts");
        byte nothing = 0;
        // Byte 4 of a script record is its kind. This finds the first record of kind 10 to use as
        // a match that has no effect.
        while (scripts[nothing][4] != 10) {
            nothing++;
        }
        Game.call(runner, "setBucketIds", (Object) new byte[] {nothing, nothing});
        assertEquals(0, ((Vector<?>) Game.call(runner, "collectMatches", 1, 0, 0)).size());
        // the chapter's last record ends a bucket: the empty bucket after it can be reached
        int last = ((Object[]) Game.get(runner, "buckets")).length - 1;
        // nextBucket is called until bucketIndex reaches the last bucket, whose id list must be
        // empty.
        while (Game.num(runner, "bucketIndex") < last) {
            Game.call(runner, "nextBucket");
        }
        assertEquals(0, ((byte[]) Game.call(runner, "getBucketIds")).length);
        // kind 3 with 99 frames switches an effect off
        boolean[] effects = (boolean[]) Game.get(Game.map(), "effectOn");
        // Both records are kind 3 on effect 2, the last byte. After the 8-frame one, the 99-frame
        // one switches the effect off. The 300 ms sleep lets the map act before the live effects
        // array is read.
        Game.call(Game.map(), "runScript", (Object) new byte[] {0, 1, 0, 0, 3, 0, 8, 2});
        Game.call(Game.map(), "runScript", (Object) new byte[] {0, 1, 0, 0, 3, 0, 99, 2});
        Thread.sleep(300);
        assertFalse(effects[2]);
        // kind 15 at a cell: its parameters follow the cell
        Object encounters = Game.get(Game.map(), "encounterData");
        // The kind 15 record sets battleType to 1. encounterData is saved before and put back
        // after, so later tests keep the map's own encounters.
        Game.call(Game.map(), "runScript", (Object) new byte[] {0, 1, 0, 0, 15, 2, 3, 4, 1, 3, 0, 1, 2});
        assertEquals(1, Game.num(Game.map(), "battleType"));
        Game.set(Game.map(), "encounterData", encounters);
    }

    @Test
    public void d_walkingMovesBlocksAndTheCameraFollows() throws Exception {
        assertEquals("青云山下", Game.get(Game.map(), "mapName"));
        // The camera moves left as the player walks to column 15, so cameraX must drop below its
        // start. Holding DOWN for three seconds then ends on row 22.
        int cameraX = Game.num(Game.map(), "cameraX");
        Game.walkTo(15, 12);
        assertEquals(15, Game.num(Game.map(), "playerCol"));
        Game.await("the camera", 3000, () -> Game.num(Game.map(), "cameraX") < cameraX);
        Game.hold(Game.DOWN, 3000);
        assertEquals(22, Game.num(Game.map(), "playerRow"));
    }

    @Test
    public void e_aChestGivesItsItemOnce() throws Exception {
        // Bumping the chest above column 15, row 11 adds three of item 0 and raises popup flag 8.
        // A second bump after the popup closes adds nothing.
        Game.walkTo(15, 11);
        int before = count(0);
        Game.bump(Game.UP);
        assertEquals(before + 3, count(0));
        assertEquals("获得 金创药 X 3", Game.get(Game.map(), "popupText"));
        Game.await("the popup to close", 3000, () -> !((boolean[]) Game.get(Game.map(), "flags"))[8]);
        Game.bump(Game.UP);
        assertEquals(before + 3, count(0));
    }

    @Test
    public void f_key7ShowsTheQuestHint() throws Exception {
        // 55 is the MIDP key code of the 7 key. The hint is menu state 24, and the quest stage is
        // still 1.
        Game.press(55);
        Game.await("the hint", 3000, () -> Game.num(Game.menu(), "state") == 24);
        assertEquals(1, Game.num("SaveData", "stage"));
        Game.shot("hint");
        Game.press(Game.RSK);
        Game.await("the map", 3000, () -> Game.num("GameCanvas", "state") == 2 && exploring());
    }

    @Test
    public void g_aDoorLeadsToTheForestAndBack() throws Exception {
        // Bumping right from column 18, row 12 of the village (map 1) leads to column 1, row 12 of
        // the forest (map 2), and going left returns to column 18. The test ends in the forest for
        // h_.
        Game.walkTo(18, 12);
        Game.bump(Game.RIGHT);
        Game.await("the forest", 5000, () -> Game.num(Game.map(), "mapId") == 2 && exploring());
        assertEquals(1, Game.num(Game.player(), "col"));
        assertEquals(12, Game.num(Game.player(), "row"));
        Game.bump(Game.LEFT);
        Game.await("the village", 5000, () -> Game.num(Game.map(), "mapId") == 1 && exploring());
        assertEquals(18, Game.num(Game.player(), "col"));
        Game.bump(Game.RIGHT);
        Game.await("the forest", 5000, () -> Game.num(Game.map(), "mapId") == 2 && exploring());
    }

    @Test
    public void h_roamingMonstersWanderChaseAndFight() throws Exception {
        Vector<?> monsters = (Vector<?>) Game.get(Game.map(), "aiNpcs");
        Object monster = monsters.elementAt(0);
        // monsters is the map's live Vector, so its size after the battle shows the monster that
        // was met being removed.
        int roaming = monsters.size();
        // a patrol step ({row, col}) one cell to the right turns the monster right (the toolbar holds the map still)
        Game.press(Game.LSK);
        // The monster is placed by hand at (96, 256), column 6, row 16, with a one-step path to
        // row 16, column 7 and subState 1. One update then sets facing 3.
        Game.set(monster, "pixelX", 6 * 16);
        Game.set(monster, "pixelY", 16 * 16);
        Game.set(monster, "path", new Vector<>(java.util.Arrays.asList(new byte[] {16, 7})));
        Game.set(monster, "pathIndex", (byte) 0);
        Game.set(monster, "subState", 1);
        Game.call(monster, "update");
        assertEquals(3, Game.num(monster, "facing"));
        // RSK closes the toolbar. Standing at column 6, row 14 lets the monster move and then meet
        // the player, with up to 60 s allowed for the encounter.
        Game.press(Game.RSK);
        Game.walkTo(6, 14);
        Game.await("a monster to move", 10000, () -> Game.num(monster, "pixelX") != 6 * 16 || Game.num(monster, "pixelY") != 16 * 16);
        Game.await("an encounter", 60000, () -> Game.battle() != null);
        Game.await("the battle to load", 10000, () -> (Boolean) Game.get(Game.battle(), "loaded"));
        // the ultimate (third action) hits every monster
        Game.await("the hero's turn", 30000, Game::battleReady);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.closeResult();
        // the monster that was met is gone
        assertEquals(roaming - 1, monsters.size());
    }

    @Test
    public void i_theChaptersEndOnTheEndingAndTheTitle() throws Exception {
        Game.await("the map", 10000, StoryTest::exploring);
        Game.walkTo(10, 9);
        Game.bump(Game.UP);
        Game.fireUntil("the witch's battle", 20000, () -> Game.battle() != null);
        assertEquals(2, ((byte[]) Game.get(Game.map(), "partyHeroes")).length);
        // Until the result shows, FIRE is pressed twice on each hero turn, polling every 50 ms.
        while (Game.battle() != null && !(Boolean) Game.get(Game.battle(), "resultShown")) {
            if (Game.battleReady()) {
                Game.press(Game.FIRE);
                Game.press(Game.FIRE);
            }
            Thread.sleep(50);
        }
        Game.closeResult();
        Game.await("the map", 10000, StoryTest::exploring);
        // Winning raises the stage to 2. Bumping up from column 18, row 4, reached by way of (10,
        // 4), starts the last chapter, eventId 2.
        assertEquals(2, Game.num("SaveData", "stage"));
        Game.walkTo(10, 4);
        Game.walkTo(18, 4);
        Game.bump(Game.UP);
        Game.await("the last chapter", 10000, () -> Game.num("StaticData", "eventId") == 2);
        // FIRE advances the last chapter to the ending, menu state 30, and RSK then returns to the
        // title, state 8.
        Game.fireUntil("the ending", 20000, () -> Game.num(Game.menu(), "state") == 30);
        Game.shot("ending");
        Game.press(Game.RSK);
        Game.await("the title", 3000, () -> Game.num(Game.menu(), "state") == 8);
    }
}
