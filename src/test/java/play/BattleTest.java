/*
 * Tests run in name order on one game started once in toTheForest. Each test therefore continues
 * where the one before left off. The a tests fight with the lone hero, the b tests fight the story
 * battle with two heroes and the c test loses a battle. The r tests then check the damage and
 * level formulas against numbers that the earlier tests recorded in static fields. The helpers
 * press keys through Game and read or set the game's own fields by reflection.
 */
package play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.Game.*;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Forest battles: a roaming monster (hero 0 alone), the witch's story battle, a lost battle; then the rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Written by a2, a4 and a5 and read by r1; name order runs the a tests before r1, which fails
     * if they are run alone.
     */
    static int heroHit, heroAtk, monsterDef, monsterHit, heroDef, ultimateHit;

    @BeforeClass
    public static void toTheForest() throws Exception {
        newGameToVillage();
        // Walks toward (19,12) until the map changes to map 2, then waits for the new map to
        // become playable.
        walk(null, 19, 12, () -> n(map(), "mapId") == 2);
        await("the forest", 10000, () -> n(map(), "state") == 1);
    }

    /**
     * Looked up on every call, because the battle field is replaced by each new battle and cleared
     * when one ends.
     */
    static Object b() throws Exception {
        return battle();
    }

    static Object[] all(String field) throws Exception {
        return (Object[]) get(b(), field);
    }

    static boolean is(Object o, String f) throws Exception {
        return (Boolean) get(o, f);
    }

    static int n(Object o, String f) throws Exception {
        return num(o, f);
    }

    static int[][] grid() throws Exception {
        return (int[][]) get("SaveData", "grid");
    }

    static int[] counts() throws Exception {
        return (int[]) get("SaveData", "ultimateCounts");
    }

    static byte[] item(int row) throws Exception {
        return (byte[]) ((Vector<?>) get("SaveData", "items")).elementAt(row);
    }

    static void presses(int times, int key) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Walks towards a cell, or a walking NPC, until the check holds. */
    static void walk(Object npc, int col, int row, Check until) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!until.ok()) {
            assertTrue("walking to " + col + "," + row, System.currentTimeMillis() < end);
            Object me = get(map(), "player"); // the cell under the player's centre
            // The cell under the player's centre: pixelX 100 gives (100 + 8) / 16 = 6. With an
            // NPC, its current cell is used each round because it keeps moving.
            int dc = (npc == null ? col : n(npc, "col")) - (n(me, "pixelX") + 8) / 16;
            int dr = (npc == null ? row : n(npc, "row")) - (n(me, "pixelY") + 8) / 16;
            // Steps along the axis with the larger gap, and vertically on a tie: dc 3, dr -3
            // presses UP.
            hold(Math.abs(dc) > Math.abs(dr) ? (dc > 0 ? RIGHT : LEFT) : (dr > 0 ? DOWN : UP), 150);
        }
    }

    /** Walks into the roaming monster that started near the given cell. */
    static void meetMonster(int col, int row) throws Exception {
        for (Object ai : ((Vector<?>) get(map(), "aiNpcs")).toArray()) {
            // Chases every roaming monster within 3 cells of the given cell on both axes; once a
            // battle exists, each later walk ends at once.
            if (Math.abs(n(ai, "col") - col) <= 3 && Math.abs(n(ai, "row") - row) <= 3) {
                walk(ai, col, row, () -> b() != null);
            }
        }
        await("the battle loads", 20000, () -> is(b(), "loaded"));
    }

    /** On the action panel, picks an action (0 skill, 1 attack, 2 ultimate, 3 items, 4 shop). */
    static void choose(int action) throws Exception {
        await("the hero's turn", 60000, Game::battleReady);
        // Only RIGHT is pressed, until the panel's menuIndex matches.
        while (n(b(), "menuIndex") != action) {
            press(RIGHT);
        }
        press(FIRE);
    }

    static void done() throws Exception {
        // An action is over once heroTargeted clears, which Level.advance does when the hero is
        // back in phase 0.
        await("the action ends", 30000, () -> !is(b(), "heroTargeted"));
    }

    /** Attacks on each of the heroes' turns until the check holds. */
    static void fight(String what, Check until) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!until.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            // Acts only when the panel waits for the player; otherwise it sleeps so the monsters
            // can take their turns. The second FIRE confirms the target.
            if (battleReady()) {
                choose(1);
                press(FIRE);
            }
            Thread.sleep(40);
        }
    }

    static void monsters(String field, int value) throws Exception {
        for (Object m : all("monsters")) {
            set(m, field, value);
        }
    }

    /** Sends from the open SMS prompt: the send fails unpaid ("发送失败") and the prompt closes. */
    static void sendUnpaid(String shot) throws Exception {
        press(LSK);
        assertTrue(is(b(), "sending"));
        // A status of -1 on SmsSender marks the failed send; the short pause comes before the
        // screenshot is taken.
        await("发送失败", 20000, () -> n("SmsSender", "status") == -1);
        Thread.sleep(300);
        shot(shot);
        await("the prompt closes", 20000, () -> !is(b(), "sending"));
    }

    @Test
    public void a1RoamingMonsterOpensABattle() throws Exception {
        assertEquals(1, grid()[0][1]); // the prologue's battle (type 3) reset the save
        meetMonster(6, 16);
        byte[] types = (byte[]) get(b(), "monsterTypes");
        Object[] ms = all("monsters");
        assertEquals(1, all("heroes").length);
        // A single hero is drawn at x 185.
        assertEquals(185, n(all("heroes")[0], "startX"));
        assertTrue(ms.length >= 1 && ms.length <= 5);
        for (int i = 0; i < ms.length; i++) {
            assertTrue(types[i] >= 0 && types[i] <= 2);
            // Each monster's y comes from the bounds row for its group size, at odd index 2*i+1:
            // with 3 monsters, monster 1 uses row 2, entry 3.
            assertEquals(((short[][]) get("PathLayouts", "bounds"))[ms.length - 1][2 * i + 1], n(ms[i], "y"));
        }
        shot("battle-roaming");
        monsters("hp", 999); // tough monsters that do not hit, so that every action can be tried
        monsters("attack", 0);
    }

    @Test
    public void a2AttackHitsAMonster() throws Exception {
        choose(1);
        Object hero = all("heroes")[0], m = all("monsters")[0];
        int hp = n(m, "hp");
        press(FIRE);
        await("the strike", 10000, () -> is(b(), "showDamage") && n(hero, "phase") == 3);
        shot("battle-attack");
        done();
        // The damage is measured as the HP drop and must equal the battle's pendingDamage; startX
        // back at homeX shows the hero returned.
        heroHit = hp - n(m, "hp");
        assertEquals(n(b(), "pendingDamage"), heroHit);
        assertEquals(n(hero, "homeX"), n(hero, "startX"));
        heroAtk = grid()[0][5];
        monsterDef = n(m, "defense");
    }

    @Test
    public void a3SkillAndMpCheck() throws Exception {
        // Two skills are appended to hero 0's list; the row cast at 338 must cost 20 MP and deal
        // 150.
        Vector<Object> pool = ((Vector<Object>[]) get("SaveData", "heroSkills"))[0];
        pool.addElement(Byte.valueOf((byte) 0));
        pool.addElement(Byte.valueOf((byte) 10));
        Object hero = all("heroes")[0], m = all("monsters")[0];
        int hp = n(m, "hp"), mp = n(hero, "curMp");
        castSkill(0);
        await("the skill's effect", 15000, () -> is(b(), "skillActive"));
        shot("battle-skill");
        done();
        assertEquals(hp - 150, n(m, "hp"));
        assertEquals(mp - 20, n(hero, "curMp"));
        castSkill(1); // 40 MP, too much
        assertTrue(((String) get(menu(), "dialogMessage")).startsWith("魔法值不够！"));
        shot("battle-mp");
        assertEquals(mp - 20, n(hero, "curMp"));
        // FIRE closes the message and two RSK presses back out to phase 5, the action panel.
        press(FIRE);
        presses(2, RSK);
        assertEquals(5, n(b(), "phase"));
    }

    @Test
    public void a4MonstersHitTheHero() throws Exception {
        Object hero = all("heroes")[0];
        // Attack 18 lets a monster hurt the hero; r1 uses the same 18. The HP is read while the
        // monster acts and again after, then the monsters are made harmless again.
        monsters("attack", 18);
        fight("a monster's turn", () -> is(b(), "monsterActing"));
        int hp = n(hero, "curHp");
        await("the monster's blow", 10000, () -> !is(b(), "monsterActing"));
        monsters("attack", 0);
        monsterHit = hp - n(hero, "curHp");
        assertTrue(monsterHit > 0);
        assertEquals(n(b(), "pendingDamage"), monsterHit);
        heroDef = grid()[0][6];
    }

    @Test
    public void a5UltimateThenThePromptWhenNoneLeft() throws Exception {
        // counts()[0] is hero 0's remaining ultimates; one is spent per use.
        int left = counts()[0];
        Object m = all("monsters")[0];
        int hp = n(m, "hp");
        choose(2);
        assertEquals(left - 1, counts()[0]);
        done();
        ultimateHit = hp - n(m, "hp");
        // With none left, the ultimate opens the SMS prompt, BattleScene state 0. After the unpaid
        // send nothing is added and the panel is ready again.
        counts()[0] = 0;
        choose(2);
        assertTrue(is(b(), "dialogOpen"));
        assertEquals(0, n("BattleScene", "state"));
        shot("battle-ultimate-sms");
        sendUnpaid("battle-ultimate-unpaid");
        assertEquals(0, counts()[0]);
        assertTrue(battleReady());
    }

    @Test
    public void a6ItemsHealAndAddACharge() throws Exception {
        Object hero = all("heroes")[0];
        int hp = n(hero, "curHp");
        choose(3);
        presses(2, FIRE); // 金创药 on the hero
        // Heals 30% of 41, capped at 41: from 20 HP, 41*30/100 = 12, giving 32.
        assertEquals(Math.min(41, hp + 41 * 30 / 100), n(hero, "curHp"));
        assertEquals(4, item(0)[1]);
        done();
        choose(3);
        // Ten DOWN presses reach row 10, 怒气丸, which adds one ultimate charge, 0 to 1.
        presses(10, DOWN);
        presses(2, FIRE); // 怒气丸
        assertEquals(1, counts()[0]);
        assertEquals(4, item(10)[1]);
        done();
    }

    @Test
    public void a7ShopBuysWithSilverElseThePrompt() throws Exception {
        // One 金创药 costs 50 silver.
        int silver = n("SaveData", "money"), count = item(0)[1];
        choose(4);
        press(RIGHT); // one 金创药, 50
        presses(2, FIRE);
        shot("battle-shop");
        assertEquals(silver - 50, n("SaveData", "money"));
        assertEquals(count + 1, item(0)[1]);
        // Three cost 150, more than is left. The dialog leads to the SMS prompt (state 2), and
        // after the unpaid send the money is unchanged and the shop, phase 4, stays open.
        presses(3, RIGHT); // three, more than is left
        press(FIRE);
        assertEquals("您没有足够的银两，需要购买吗？", get(menu(), "dialogMessage"));
        press(FIRE);
        assertEquals(2, n("BattleScene", "state"));
        sendUnpaid("battle-silver-unpaid");
        assertEquals(silver - 50, n("SaveData", "money"));
        assertEquals(4, n(b(), "phase"));
        press(RSK);
        assertEquals(5, n(b(), "phase"));
    }

    @Test
    public void a8WinRewardsAndLevelUp() throws Exception {
        int silver = n("SaveData", "money"), money = 0;
        // The expected money sums column 5 of monsterStats over the battle's monster types.
        for (byte t : (byte[]) get(b(), "monsterTypes")) {
            money += ((short[][]) get("StaticData", "monsterStats"))[t][5];
        }
        monsters("hp", 50);
        grid()[0][4] = 83; // one step short of level 2
        choose(2);
        await("the result", 30000, () -> is(b(), "resultShown"));
        shot("battle-won");
        assertTrue(((String) get(b(), "message")).endsWith("获得金钱" + money));
        assertEquals(silver + money, n("SaveData", "money"));
        int level = grid()[0][1];
        assertTrue(level > 1);
        // After the level-up the saved HP equals maxHp for the new level.
        assertEquals(call("BattleScene", "maxHp", 0, level), grid()[0][2]);
        assertTrue(grid()[0][5] > heroAtk);
        closeResult();
        assertEquals(0, n(map(), "subState"));
    }

    @Test
    public void b1StoryBattleWithTheWitch() throws Exception {
        // Walking to (10,8) ends when the scene takes control; FIRE then pages through the
        // dialogue until the battle opens.
        walk(null, 10, 8, () -> !is(map(), "canMove"));
        fireUntil("the witch's battle", 30000, () -> b() != null);
        await("the battle loads", 20000, () -> is(b(), "loaded"));
        assertArrayEquals(new byte[] {0, 1}, (byte[]) get(b(), "heroTypes"));
        assertArrayEquals(new byte[] {0, 0}, (byte[]) get(b(), "monsterTypes"));
        Object[] heroes = all("heroes");
        for (int i = 0; i < 2; i++) {
            // Each hero's HP and MP are copied from SaveData, as the Level constructor does.
            assertEquals(grid()[i][2], n(heroes[i], "curHp"));
            assertEquals(grid()[i][3], n(heroes[i], "curMp"));
        }
        assertEquals(210, n(heroes[1], "startX"));
        assertEquals(180, n(all("monsters")[1], "y"));
        monsters("attack", 0);
    }

    @Test
    public void b2TurnOrderRule() throws Exception {
        await("the first turn", 30000, Game::battleReady);
        shot("battle-witch");
        assertEquals(0, n(b(), "activeHero")); // hero 0 charges 3 a frame, the others 2
        // Hero 1 and the monsters are stuck at 100 while hero 0 holds the turn, and they stay
        // there after a second.
        assertEquals(100, n(all("heroes")[1], "charge"));
        assertEquals(100, n(all("monsters")[0], "energy"));
        Thread.sleep(1000);
        assertEquals(100, n(all("monsters")[0], "energy")); // the monsters wait for the hero
    }

    @Test
    public void b3ReviveAFallenHero() throws Exception {
        Object witch = all("heroes")[1];
        set(witch, "curHp", 0); // she falls, as applyDamage does it
        call(witch, "setState", 3);
        set(witch, "phase", 5);
        // Bag row 7 holds item 7, 还魂丹; it revives the witch with half of 95, 47 by integer
        // division, and uses one.
        assertEquals(7, item(7)[0]);
        choose(3);
        presses(7, DOWN);
        press(FIRE); // 还魂丹
        press(DOWN);
        press(FIRE); // on the witch
        assertTrue(!is(witch, "finished"));
        assertEquals(95 / 2, n(witch, "curHp"));
        assertEquals(4, item(7)[1]);
        done();
    }

    @Test
    public void b3bHealingSkillRaisesAnAllysHp() throws Exception {
        await("a hero's turn", 60000, Game::battleReady);
        Object[] heroes = all("heroes");
        // The skill is added to the active hero's own list and cast as its last row; 10 HP plus 40
        // gives 50.
        Vector<Object> pool = ((Vector<Object>[]) get("SaveData", "heroSkills"))[n(heroes[n(b(), "activeHero")], "heroType")];
        pool.addElement(Byte.valueOf((byte) 2)); // 单个同伴, +40
        set(heroes[0], "curHp", 10);
        castSkill(pool.size() - 1); // on the first hero
        done();
        assertEquals(50, n(heroes[0], "curHp"));
    }

    @Test
    public void b4RewardsSharedByTheParty() throws Exception {
        int silver = n("SaveData", "money"), shared = 0;
        // With 1 HP any hit kills, so fight only has to keep attacking.
        monsters("hp", 1);
        fight("the win", () -> is(b(), "resultShown"));
        Matcher exp = Pattern.compile("获得经验(\\d+)").matcher((String) get(b(), "message"));
        // Adds every 获得经验 amount in the result message, one per hero.
        while (exp.find()) {
            shared += Integer.parseInt(exp.group(1));
        }
        assertEquals(2 * 30 + 2 * 3, shared); // half each, plus a tenth of a kill to the killer
        assertEquals(silver + 40, n("SaveData", "money"));
        closeResult();
    }

    @Test
    public void c1LoseThenGiveUp() throws Exception {
        meetMonster(15, 18);
        assertEquals(2, all("heroes").length);
        monsters("hp", 999);
        monsters("attack", 999);
        // Attack 999 fells both heroes, which opens the revive prompt, BattleScene state 1.
        fight("the heroes fall", () -> is(b(), "dialogOpen"));
        for (Object h : all("heroes")) {
            assertTrue(is(h, "finished"));
        }
        assertEquals(1, n("BattleScene", "state"));
        shot("battle-lost");
        sendUnpaid("battle-revive-unpaid");
        await("the prompt again", 5000, () -> is(b(), "dialogOpen"));
        // Giving up clears the battle and leaves canvas state 0 with menu state 8, the state
        // MenusTest reaches by quitting to the title.
        press(RSK);
        assertNull(b());
        assertEquals(0, n(canvas(), "state"));
        assertEquals(8, n(menu(), "state"));
    }

    @Test
    public void r1DamageRules() {
        // Example: attack 50 against defense 20 gives 50*180/200 = 45. A monster hit of 18 against
        // defense 23 gives 18*277/300 = 16 by integer division.
        assertEquals(heroAtk * (200 - monsterDef) / 200, heroHit);
        assertEquals(18 * (300 - heroDef) / 300, monsterHit);
        assertEquals(2 * heroAtk, ultimateHit); // value -1000: twice the attack
    }

    @Test
    public void r2LevelUpRules() throws Exception {
        // From level 1, 300 experience reaches level 3 with 87 left, while 60 is not enough. For
        // hero 0 at level 3, HP is 69, attack 3*116/100 + 40 = 43 and defense 23.
        assertArrayEquals(new int[] {3, 300 - 84 - 129}, (int[]) call("BattleScene", "checkLevelUp", 1, 300));
        assertNull(call("BattleScene", "checkLevelUp", 1, 60));
        assertEquals(30 + 3 * 13, call("BattleScene", "maxHp", 0, 3));
        assertEquals(3 * 116 / 100 + 40, call("BattleScene", "attackPower", 0, 3));
        assertEquals(20 + 3, call("BattleScene", "defensePower", 0, 3));
    }
}
