package play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the main menu (one game for the class, the tests run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static short firstLine() throws Exception {
        return ((short[]) Game.call("ScrollingText", "getEntry", 0))[12];
    }

    private static void choose(int entry, int state) throws Exception {
        while (Game.num(Game.menu(), "cursor") != entry) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.await("screen " + state, 3000, () -> Game.num(Game.menu(), "state") == state);
    }

    private static void back() throws Exception {
        Game.press(Game.RSK);
        Game.await("the title", 3000, () -> Game.num(Game.menu(), "state") == 8);
    }

    @Test
    public void a_startsThroughSplashesAndTheSoundQuestionToTheMenu() throws Exception {
        Game.start();
        assertEquals(240, ((Displayable) Game.canvas()).getWidth());
        assertEquals(320, ((Displayable) Game.canvas()).getHeight());
        Game.await("channel screen", 5000, () -> Game.num(Game.menu(), "state") == 11);
        Game.await("logo screen", 8000, () -> Game.num(Game.menu(), "state") == 12);
        Game.await("sound question", 8000, () -> Game.num(Game.menu(), "state") == 13);
        Game.press(Game.LSK);
        assertTrue((Boolean) Game.get(Game.menu(), "soundOn"));
        // the music is started on the game's thread: the title must still come
        Game.await("title menu", 20000, () -> (Boolean) Game.get(Game.menu(), "itemListShown"));
        Game.shot("title");
    }

    @Test
    public void b_leftAndRightMoveOverTheEntries() throws Exception {
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num(Game.menu(), "cursor"));
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(5, Game.num(Game.menu(), "cursor"));
        Game.press(Game.RIGHT);
    }

    @Test
    public void c_settingsTurnTheSoundOffAndKeepTheChoice() throws Exception {
        choose(2, 2);
        assertEquals(0, Game.num(Game.menu(), "cursor"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.await("the title", 3000, () -> Game.num(Game.menu(), "state") == 8);
        assertFalse((Boolean) Game.get(Game.menu(), "soundOn"));
        choose(2, 2);
        assertEquals(1, Game.num(Game.menu(), "cursor"));
        back();
    }

    @Test
    public void d_helpScrollsAndGoesBack() throws Exception {
        choose(3, 3);
        Game.await("help text", 3000, () -> Game.call("ScrollingText", "getEntry", 0) != null);
        Game.press(Game.DOWN);
        short down = firstLine();
        assertTrue(down > 0);
        Game.press(Game.UP);
        assertTrue(firstLine() < down);
        back();
        choose(4, 4);
        Game.shot("about");
        back();
    }

    @Test
    public void e_loadWithoutSavesSaysSo() throws Exception {
        choose(1, 1);
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get(Game.menu(), "dialogOpen"));
        assertEquals("没有存档", Game.get(Game.menu(), "dialogMessage"));
        Game.press(Game.RSK);
        back();
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        choose(5, 8);
        Game.await("the loop to stop", 3000, () -> !(Boolean) Game.get("GameCanvas", "running"));
        // MicroEmulator then destroys the MIDlet and shows its launcher
        Game.await("the MIDlet to end", 3000, () -> !(MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("MainMIDlet")));
    }
}
