package play;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator headless, in this JVM, and plays it as a person would:
 * it presses the phone's keys on the game's canvas and reads the game's own fields. The game's
 * classes live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
public final class Game {
    /**
     * The digits 2, 8, 4, 6 and 5 as MIDP key codes (50 to 56) steer and fire. The soft keys are
     * negative codes.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LSK = -6, RSK = -7;

    /**
     * This is written by the emulator's repaint thread and read by the test thread.
     */
    private static volatile BufferedImage screen;
    private static Object canvas;

    /** Extra MicroEmulator arguments for start(), e.g. {"--rms", "file"}: saves go to user.home/.microemulator. */
    public static String[] host = {};

    public static void start() throws Exception {
        // The device is 240x320. The extra host arguments must come before the MIDlet class name,
        // which is given last.
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--resizableDevice", "240", "320"));
        args.addAll(java.util.Arrays.asList(host));
        args.add("common.com.mbounce.game.midlet.MainMIDlet");
        Headless.main(args.toArray(new String[0]));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Field field = midlet.getClass().getDeclaredField("canvas");
        field.setAccessible(true);
        canvas = field.get(midlet);
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        // The listener keeps the latest painted frame for pixel() and shot().
        Object component = ((org.microemu.EmulatorContext) context.get(display)).getDisplayComponent();
        ((org.microemu.DisplayComponent) component).addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
            }
        });
    }

    public static Class<?> type(String name) throws Exception {
        // Loading through the canvas's class loader reaches the game's classes rather than copies
        // from the test class path. Passing true initializes the class.
        return Class.forName("unnamed." + name, true, canvas.getClass().getClassLoader());
    }

    public static Object get(Object owner, String name) throws Exception {
        // A String owner names a game class and means a static member. getDeclaredField sees only
        // that class's own fields.
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof String ? null : owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof String ? null : owner, value);
    }

    public static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    public static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        // The first declared method with this name and argument count is invoked, so overloads
        // with the same count are not told apart. Inherited methods are not searched.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object canvas() {
        return canvas;
    }

    public static Object menu() throws Exception {
        return get(canvas, "menu");
    }

    public static Object map() throws Exception {
        return get(canvas, "play");
    }

    /** Presses a key and holds it for the given time (ms), then lets it go. */
    public static void hold(int key, long ms) throws Exception {
        call(canvas, "keyPressed", key);
        Thread.sleep(ms);
        call(canvas, "keyReleased", key);
        // The short gap lets the game see the release before the next press.
        Thread.sleep(60);
    }

    /** Holds a key down until the check holds (failing after the timeout), then lets it go. */
    public static void holdUntil(int key, String what, long ms, Check check) throws Exception {
        call(canvas, "keyPressed", key);
        try {
            await(what, ms, check);
        } finally {
            call(canvas, "keyReleased", key);
            Thread.sleep(100);
        }
    }

    public static void press(int key) throws Exception {
        hold(key, 200);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds, pressing nothing; fails after the timeout. */
    public static void await(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The check is polled every 5 ms.
            Thread.sleep(5);
        }
    }

    /** Starts the game with sound off and waits for the title's menu. */
    public static void toTitle() throws Exception {
        start();
        // State 13 is the sound question, and RSK answers it with sound off.
        await("sound question", 15000, () -> num(menu(), "state") == 13);
        press(RSK);
        await("title menu", 20000, () -> (Boolean) get(menu(), "itemListShown"));
    }

    public static Object battle() throws Exception {
        return get(map(), "battle");
    }

    /** In a loaded battle, the action panel waits for the player. */
    public static boolean battleReady() throws Exception {
        Object b = battle();
        // The player may act only when nothing is targeted or acting and the battle is in phase 5.
        return b != null && (Boolean) get(b, "loaded") && (Boolean) get(b, "actionReady") && !(Boolean) get(b, "heroTargeted")
                && !(Boolean) get(b, "monsterActing") && num(b, "phase") == 5;
    }

    /** Casts the active hero's skill at the given row of the list at the first target. */
    public static void castSkill(int row) throws Exception {
        await("the hero's turn", 30000, Game::battleReady);
        // Menu index 0 is the skill action.
        while (num(battle(), "menuIndex") != 0) {
            press(LEFT);
        }
        press(FIRE);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        // The first FIRE picks the skill and the second picks the first target.
        press(FIRE);
        press(FIRE);
    }

    /** Presses fire through the result pages until play is back on the map. */
    public static void closeResult() throws Exception {
        await("the result", 30000, () -> battle() == null || (Boolean) get(battle(), "resultShown"));
        // The result pages need one FIRE each until the battle is gone.
        while (battle() != null) {
            press(FIRE);
        }
    }

    /** Fire until the check holds (dialogue pages, scenes). */
    public static void fireUntil(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            press(FIRE);
        }
    }

    public static int bucket() throws Exception {
        return num(get(map(), "scriptRunner"), "bucketIndex");
    }

    /**
     * A new game played to the first chapter: the opening story skipped, the prologue's dialogue
     * read, its battle won with the 4th skill, the village's opening scenes watched.
     */
    public static void newGameToVillage() throws Exception {
        toTitle();
        press(FIRE);
        // State 28 is the opening story, which RSK skips.
        await("opening story", 3000, () -> num(menu(), "state") == 28);
        press(RSK);
        fireUntil("the prologue battle", 30000, () -> battle() != null);
        castSkill(3);
        closeResult();
        fireUntil("the village", 60000, () -> num(map(), "mapId") == 1 && bucket() == 7 && (Boolean) get(map(), "canMove")
                && num(map(), "state") == 1);
    }

    public static Object player() throws Exception {
        return get(map(), "player");
    }

    /** Walks in straight lines (first across, then up or down) to the tile, stopping on it. */
    public static void walkTo(int col, int row) throws Exception {
        // A tile is 16 pixels. The walk goes across first, then up or down.
        walk(col * 16, "pixelX", LEFT, RIGHT);
        walk(row * 16, "pixelY", UP, DOWN);
    }

    private static void walk(int goal, String axis, int back, int forth) throws Exception {
        int at = num(player(), axis);
        if (at != goal) {
            // a roaming monster met on the way stops the walk with a battle
            holdUntil(goal > at ? forth : back, "walking to " + goal, 20000, () -> num(player(), axis) == goal || battle() != null);
        }
    }

    /** One short push toward the next tile (into a chest, an NPC, a door...). */
    public static void bump(int key) throws Exception {
        hold(key, 90);
    }

    /** The colour (0xRRGGBB) of one pixel of the last painted screen. */
    public static int pixel(int x, int y) {
        // The mask drops the alpha byte.
        return screen.getRGB(x, y) & 0xffffff;
    }

    public static void shot(String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // Nothing is written before the first paint.
        if (screen != null) {
            ImageIO.write(screen, "png", new File(dir, name + ".png"));
        }
    }
}
