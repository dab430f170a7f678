/*
 * Starts the game under MicroEmulator and walks the start-up screens and the title menu in one
 * shared game, with tests run in method-name order. choose() moves the title cursor right until it
 * reaches an entry, presses FIRE and waits for the menu state that entry opens. back() returns
 * with RSK and waits for the title, state 8. d2_ sorts before d_ and checks text boxes, the wave
 * and sprites on offscreen images. f_ ends the MIDlet, so it must stay last.
 */
package play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the main menu (one game for the class, the tests run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static short firstLine() throws Exception {
        // Field 12 of text box entry 0, just past the twelve fields d2_ checks, is what the help
        // scroll changes: DOWN raises it above 0 and UP lowers it again.
        return ((short[]) Game.call("ScrollingText", "getEntry", 0))[12];
    }

    private static void choose(int entry, int state) throws Exception {
        // The cursor is moved with RIGHT only, so the wanted entry must be reachable rightwards
        // from where the cursor stands.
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
        // Start-up runs three timed screens in a fixed order, menu states 11, 12 and 13. The last
        // is the sound question, answered yes with LSK.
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
        // From 1, two LEFT presses give 0 and then 5, so the six title entries wrap at the left
        // end.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(5, Game.num(Game.menu(), "cursor"));
        Game.press(Game.RIGHT);
    }

    @Test
    public void c_settingsTurnTheSoundOffAndKeepTheChoice() throws Exception {
        // Entry 2 opens the settings, state 2, on option 0. DOWN then FIRE picks option 1, which
        // turns the sound off and returns to the title.
        choose(2, 2);
        assertEquals(0, Game.num(Game.menu(), "cursor"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.await("the title", 3000, () -> Game.num(Game.menu(), "state") == 8);
        assertFalse((Boolean) Game.get(Game.menu(), "soundOn"));
        // Reopening the settings finds the cursor on option 1, so the choice was kept.
        choose(2, 2);
        assertEquals(1, Game.num(Game.menu(), "cursor"));
        back();
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare with plain 0xRRGGBB values. A new
        // mutable MIDP image starts white, 0xffffff.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void d2_textBoxesTheWaveAndSpritesDrawAsTheyAreTold() throws Exception {
        // a text box keeps the box, offsets, anchor, scroll mode, delay and pause it is registered with
        Game.call("ScrollingText", "clearAll");
        // After the text come ten numbers, then the panel and true. The stored entry has an extra
        // 0 after 2050, and true is stored as 1, which is what the expected array mirrors.
        Game.call("ScrollingText", "register", "文字", 5, 6, 100, 40, 1, 2, 2050, 1, 3, 7, Game.get(Game.menu(), "textPanel"), true);
        short[] entry = (short[]) Game.call("ScrollingText", "getEntry", 0);
        assertArrayEquals(new short[] {5, 6, 100, 40, 1, 2, 2050, 0, 1, 3, 7, 1}, Arrays.copyOf(entry, 12));
        Game.call("ScrollingText", "clearAll");
        // wrapped text is placed by its anchor: 0x802 puts its top left at (50, 15)
        Image text = Image.createImage(100, 60);
        Game.call(Game.get(Game.menu(), "blackTextBox"), "drawWrapped", text.getGraphics(), 50, 15, "WW", 0x802);
        // left starts at the image width, 100, and ends as the smallest x of any non-white pixel.
        // The ink must begin at x 50 to 54.
        int left = 100;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 60; y++) {
                left = rgb(text, x, y) != 0xffffff ? Math.min(left, x) : left;
            }
        }
        assertTrue("ink from x " + left, left >= 50 && left < 55);
        // the wave mirrors the given region at the given place
        Image source = Image.createImage(40, 20);
        Graphics paint = source.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 40, 20);
        Image screen = Image.createImage(240, 320);
        // Region (0, 0, 40, 10) of the red source goes to (50, 100) with TOP | LEFT. So (60, 105)
        // lies inside the copy and must be red, while (10, 165) lies far outside it and must stay
        // white.
        Game.call("WaveEffect", "drawWave", screen.getGraphics(), source, true, 5, 0, 0, 40, 10, 50, 100, Graphics.TOP | Graphics.LEFT);
        assertEquals(0xff0000, rgb(screen, 60, 105));
        assertEquals(0xffffff, rgb(screen, 10, 165));
        // a stopped sprite draws nothing until it is given a sequence again
        Object sword = Game.type("Sprite").getConstructor(Game.type("Sprite")).newInstance(Game.get(Game.menu(), "jianSprite"));
        Game.call(sword, "stop");
        Game.call(sword, "updateAndDraw", screen.getGraphics(), 120, 160);
        Game.call(sword, "setSequence", 0);
        Game.call(sword, "updateAndDraw", screen.getGraphics(), 120, 160);
        // With sequence 0 set, the sprite drawn at (120, 160) leaves ink at (120, 200), 40 pixels
        // below that point.
        assertTrue(rgb(screen, 120, 200) != 0xffffff);
    }

    @Test
    public void d_helpScrollsAndGoesBack() throws Exception {
        // Entry 3 opens the help, state 3. Its text box appears a little later, so the test waits
        // for entry 0 before scrolling.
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
        // Entry 1 opens loading. With no saves, FIRE brings up a dialog that RSK closes before
        // back() leaves the screen.
        choose(1, 1);
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get(Game.menu(), "dialogOpen"));
        assertEquals("没有存档", Game.get(Game.menu(), "dialogMessage"));
        Game.press(Game.RSK);
        back();
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        // Entry 5 exits: the menu reaches state 8 and then the canvas loop's running flag turns
        // false.
        choose(5, 8);
        Game.await("the loop to stop", 3000, () -> !(Boolean) Game.get("GameCanvas", "running"));
        // MicroEmulator then destroys the MIDlet and shows its launcher
        Game.await("the MIDlet to end", 3000, () -> !(MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("MainMIDlet")));
    }
}
