/*
 * Plays the village merchant and two SMS offers in one shared game, with tests run in method-name
 * order so each starts where the last stopped. The class setup starts a new game in the village
 * and walks up to the merchant's row. shop() walks right into the merchant and drives the menus
 * with key presses, and leave() backs out to the map. Silver is read straight from SaveData, so a_
 * must leave 50 silver for b_ and c_. By that ordering c2_ runs before c_, since '2' sorts before
 * '_'.
 */
package play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town shop (the merchant at (12,6) in the village) and the SMS purchases, which end unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * MIDP key codes of the 3 and 9 keys, which open the SMS silver offer and the crystal shield
     * offer from the map.
     */
    private static final int KEY_3 = 51, KEY_9 = 57;

    @BeforeClass
    public static void toTheMerchantsRow() throws Exception {
        Game.newGameToVillage();
        // Cells are 16 pixels tall, so pixelY <= 96 means the player is on row 6 or above, the
        // merchant's row.
        walk(Game.UP, () -> Game.num(Game.get(Game.map(), "player"), "pixelY") <= 6 * 16);
    }

    /** Holds a key until the check holds. */
    private static void walk(int key, Game.Check until) throws Exception {
        Game.holdUntil(key, "the walk", 8000, until);
    }

    /** Walks into the merchant, picks a category (0 防具 .. 3 离开) and, unless leaving, an option (0 购买, 1 出售). */
    private static void shop(int category, int option) throws Exception {
        // The walk stops once the map reaches state 4, and the category list is counted in DOWN
        // presses from entry 0.
        walk(Game.RIGHT, () -> Game.num(Game.map(), "state") == 4);
        for (int i = 0; i < category; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        if (category < 3) {
            for (int i = 0; i < option; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            Game.await("the shop list", 3000, () -> Game.num(Game.menu(), "state") == 27);
        }
    }

    /** Right soft key until the map is back. */
    private static void leave() throws Exception {
        // This makes at most four presses and stops as soon as the map is back in state 1, so it
        // works from a nested list and from the top menu alike.
        for (int i = 0; i < 4 && Game.num(Game.map(), "state") != 1; i++) {
            Game.press(Game.RSK);
        }
        assertEquals("back on the map", 1, Game.num(Game.map(), "state"));
    }

    private static int silver() throws Exception {
        return Game.num("SaveData", "money");
    }

    /** How many of consumable 0 (金创药, 50 silver) the bag holds. */
    private static int medicine() throws Exception {
        // Each bag entry is a byte[] with the item id at index 0 and the count at index 1. The
        // entry at index 0 is taken to be the medicine.
        return ((byte[]) ((Vector<?>) Game.get("SaveData", "items")).elementAt(0))[1];
    }

    private static byte[] smsCounters() throws Exception {
        return ((byte[]) Game.get("SaveData", "statusFlags")).clone();
    }

    @Test
    public void a_townShopBuysAndSells() throws Exception {
        assertEquals(100, silver());
        int bag = medicine();
        // Category 2, option 0 buys. Each RIGHT adds one to the quantity, so two presses give 2 x
        // 50 = 100, all the silver there is, leaving 0.
        shop(2, 0);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals("2 x 50", 100, Game.num(Game.menu(), "totalPrice"));
        Game.press(Game.FIRE);
        assertArrayEquals(new String[] {"购买", "取消"}, (String[]) Game.get(Game.menu(), "dialogOptions"));
        Game.press(Game.FIRE);
        Game.shot("shop-bought");
        assertEquals(0, silver());
        assertEquals(bag + 2, medicine());
        leave();

        // Option 1 sells the same two at half of 50: 2 x 25 = 50, leaving 0 + 50 = 50 silver.
        shop(2, 1);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals("sold at half price", 50, Game.num(Game.menu(), "totalPrice"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(50, silver());
        assertEquals(bag, medicine());
        // a deal is paid once: confirming again with nothing chosen pays nothing
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(50, silver());
        assertEquals(bag, medicine());
        leave();

        shop(3, 0);
        assertEquals("离开 returns to the map", 1, Game.num(Game.map(), "state"));
    }

    @Test
    public void b_tooLittleSilverEndsUnpaid() throws Exception {
        int bag = medicine();
        byte[] counters = smsCounters();
        shop(2, 0);
        // Three cost 3 x 50 = 150, more than the 50 left by a_, so the not-enough-silver question
        // opens instead of a sale.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        assertEquals("您没有足够的银两，需要购买吗？", Game.get(Game.menu(), "dialogMessage"));
        Game.press(Game.FIRE);
        // Confirming it opens the buy-silver prompt, state 29. LSK sends it, and the failed send
        // returns to the shop list, state 27.
        assertEquals("the buy-silver prompt", 29, Game.num(Game.menu(), "state"));
        Game.press(Game.LSK);
        Game.await("the send to fail", 10000, () -> Game.num(Game.menu(), "state") == 27);
        // The SmsSender status of -1 is the failed send, and nothing is granted: silver, bag and
        // the statusFlags counters stay as snapshotted.
        assertEquals(-1, Game.call("SmsSender", "getStatus"));
        assertEquals(50, silver());
        assertEquals(bag, medicine());
        assertArrayEquals(counters, smsCounters());
        leave();
    }

    /** Sends the open prompt (left soft key), waits for the unpaid end back at the prompt, declines it. */
    private static void sendUnpaid() throws Exception {
        // The map shows menuKind 7 while sending and returns to the prompt, menuKind 5, still in
        // map state 4, once the send fails.
        Game.press(Game.LSK);
        assertEquals("sending", 7, Game.num(Game.map(), "menuKind"));
        Game.await("the send to fail", 10000, () -> Game.num(Game.map(), "menuKind") == 5);
        assertEquals(4, Game.num(Game.map(), "state"));
        assertEquals(-1, Game.call("SmsSender", "getStatus"));
        Game.press(Game.RSK);
        assertEquals(1, Game.num(Game.map(), "state"));
    }

    @Test
    public void c_smsShopOfferEndsUnpaid() throws Exception {
        byte[] counters = smsCounters();
        Game.press(KEY_3);
        Game.press(Game.FIRE);
        String text = (String) Game.get(Game.map(), "menuText");
        assertTrue(text, text.startsWith("点击“点播”，您将获取10000银两") && text.contains("2元/条")
                && text.contains("您已经发送0条短信，还需发送1条短信。"));
        Game.shot("sms-prompt");
        sendUnpaid();
        assertEquals(50, silver());
        assertArrayEquals(counters, smsCounters());
    }

    @Test(timeout = 10000)
    public void c2_promptTextReplacesEachMarkOnce() throws Exception {
        // The mark is replaced once even though the replacement itself contains '*'. The timeout
        // makes a looping replace fail instead of hang. An empty mark leaves the text as it is.
        assertEquals("银两*10", Game.call("TextPager", "replaceAll", "*10", "*", "银两*"));
        assertEquals("10", Game.call("TextPager", "replaceAll", "10", "", "银两"));
    }

    @Test
    public void d_crystalShieldEndsUnpaid() throws Exception {
        // Key 9 opens the shield prompt directly at menuKind 5, with no FIRE needed.
        Game.press(KEY_9);
        assertEquals(5, Game.num(Game.map(), "menuKind"));
        assertTrue(((String) Game.get(Game.map(), "menuText")).contains("水晶罩"));
        sendUnpaid();
        assertEquals("not bought", 0, Game.num("SaveData", "progressA"));
        assertFalse("roaming monsters still fight", (Boolean) Game.get(Game.map(), "ignoreEvents"));
    }
}
