/*
 * Generates every game resource into the directory named by the first argument, with one writer
 * per kind called from main in a fixed order. Each writer fills a DataOutputStream over an
 * in-memory buffer and hands it to write, which dumps it as one file under the shared out
 * directory. The chapter writer also shares the static script and talks lists: begin clears them,
 * step and talk append to them, and end serialises them as one event file. Numbers such as hero,
 * skill, map and tag indices are produced by one writer and used as plain values by others, so
 * their orders must stay in step.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into the build output (run by the Maven build:
 * java tools/GenerateResources.java target/classes). The art is blank: flat single-colour
 * PNGs of the sizes the drawing code needs, and sprite .bin files in the layout Sprite.load
 * reads. The data (data.dat), the chapters (event*.event) and the maps (map*.map) are the
 * game's own world, written in the layouts StaticData and MapScreen read.
 */
public class GenerateResources {
    /**
     * Set once by main from args[0]; write resolves every file name against it, so all outputs
     * land flat in one directory.
     */
    private static File out;

    public static void main(String[] args) throws IOException {
        // A missing argument throws ArrayIndexOutOfBoundsException before anything is written.
        out = new File(args[0]);
        // The boolean result is ignored; if the directory cannot be made, the first
        // FileOutputStream in write throws instead.
        out.mkdirs();
        images();
        sprites();
        // Both music files share one layout and differ only in the note number passed.
        midi("menu.mid", 60);
        midi("zhandou.mid", 67);
        data();
        chapters();
        maps();
    }

    // ------------------------------------------------------------------ art

    private static void images() throws IOException {
        // Each call writes name.png at the given width and height, filled with the one RGB colour.
        png("channel", 160, 80, 0x2060c0);
        png("mb_logo", 160, 80, 0xc04020);
        png("bg", 240, 320, 0x305880);
        png("cloud", 120, 30, 0xe0e0f0);
        png("game_name", 160, 60, 0xd0a030);
        png("bird", 20, 20, 0x202020);
        png("item_bg", 120, 30, 0xa08050);
        png("queding", 30, 16, 0x40a040);
        png("quxiao", 30, 16, 0xa04040);
        png("kuang_small", 23, 23, 0x806040);
        png("kuang_big", 41, 41, 0x806040);
        png("bottom", 240, 78, 0x403020);
        // menus: num 13 cells (0-9, '/', ...), zi1 10 rows, zi2 11 rows, zi4 6 rows, zi5 7 icons, name 4 rows
        png("num", 104, 10, 0xffffff);
        png("zi1", 40, 100, 0xe0d0a0);
        png("zi2", 40, 110, 0xe0d0a0);
        png("zi4", 40, 60, 0xe0d0a0);
        png("zi5", 112, 16, 0xe0d0a0);
        png("name", 60, 64, 0xffe080);
        png("attr_small_black", 50, 18, 0x202020);
        png("attr_small_hui", 50, 18, 0x808080);
        png("attr_big_hui", 110, 18, 0x808080);
        // battle
        png("f_map0", 240, 242, 0x507040);
        png("head_black", 60, 20, 0x000000);
        png("jindukuang", 60, 6, 0x303030);
        png("xuecao", 60, 6, 0xd02020);
        png("lancao", 60, 6, 0x2040d0);
        png("xue_icon", 8, 8, 0xff4040);
        png("lan_icon", 8, 8, 0x4060ff);
        png("text_bar", 240, 8, 0x202040);
        png("number", 96, 12, 0xffff00);
        // Colours step by hero * 0x101000, e.g. hero 2 gives 0x6080a0 + 0x202000 = 0x80a0a0; hero
        // 3 adds at most 0x303000, so no channel carries into the next.
        for (int hero = 0; hero < 4; hero++) {
            png("r" + hero, 60, 20, 0x6080a0 + hero * 0x101000);
        }
    }

    /**
     * One sequence of one untimed frame; sprites given it show only frame 0, whatever frame count
     * they declare.
     */
    private static final int[][] STILL = {{1, 0}};

    private static void sprites() throws IOException {
        // title screen
        sprite("jian", 16, 160, 0xc0c0d0, -8, 0, 3, new int[][] {{3, 150}});
        // A delay of 0 makes the sequence untimed, so its two frames are written without per-frame
        // durations.
        sprite("niao", 16, 8, 0x101010, -8, -4, 2, new int[][] {{2, 0}});
        sprite("arrow", 8, 8, 0xff0000, -60, -4, 1, STILL);
        sprite("l_arrow", 6, 12, 0xffffff, 0, -6, 1, STILL);
        sprite("r_arrow", 6, 12, 0xffffff, -6, -6, 1, STILL);
        for (int hero = 0; hero < 4; hero++) {
            // dy equals -h, so the image hangs above the drawing point with its bottom edge on it.
            sprite("head" + hero, 48, 64, 0xd0a080 + hero * 0x080810, 0, -64, 3, STILL);
        }
        // map
        sprite("softkey1", 20, 20, 0x40a040, -10, -10, 1, STILL);
        sprite("softkey2", 20, 20, 0xa04040, -10, -10, 1, STILL);
        sprite("loading", 60, 12, 0xffffff, -30, -6, 1, STILL);
        sprite("npcface", 12, 12, 0xffffff, -6, -12, 3, new int[][] {{3, 150}, {3, 150}, {3, 150}});
        sprite("rock", 18, 18, 0x80c0ff, -9, -9, 1, STILL);
        sprite("roadsign", 12, 12, 0xffe000, -6, -6, 1, new int[][] {{1, 0}, {1, 0}, {1, 0}, {1, 0}});
        sprite("box1", 14, 12, 0xa06020, -7, -6, 1, new int[][] {{1, 0}, {1, 0}});
        sprite("box2", 14, 12, 0x806060, -7, -6, 1, new int[][] {{1, 0}, {1, 0}});
        sprite("ai", 16, 16, 0x800080, -8, -8, 1, STILL);
        sprite("shui", 16, 16, 0x2050c0, -8, -8, 2, new int[][] {{2, 0}});
        // Colours step down by npc * 0x141008, from 0xf0f0f0 for npc0 to 0xf0f0f0 - 0x8c7038 =
        // 0x6480b8 for npc7, with no channel borrowing.
        for (int npc = 0; npc < 8; npc++) {
            // 0-3 standing facing up/down/left/right, 4-7 walking
            sprite("npc" + npc, 16, 16, 0xf0f0f0 - npc * 0x141008, -8, -8, 2,
                    new int[][] {{1, 0}, {1, 0}, {1, 0}, {1, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}});
        }
        // battle
        sprite("jineng", 32, 32, 0xffe060, -16, -32, 4,
                new int[][] {{4, 100}, {4, 100}, {4, 100}, {4, 100}, {4, 100}});
        sprite("f_jt", 10, 10, 0xff2020, -5, -10, 1, STILL);
        sprite("xuanxiang", 120, 16, 0x604020, -60, 0, 1, new int[][] {{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}});
        sprite("xiaoshi", 30, 30, 0xffffff, -15, -30, 3, new int[][] {{3, 100}});
        // Sequence 1 uses all three frames and sequence 3 only frames 0 and 1, both at 150 ms.
        for (int enemy = 0; enemy < 6; enemy++) {
            // 0 idle, 1 attack, 2 unused, 3 hurt
            sprite("diren" + enemy, 36, 40, 0x902020 + enemy * 0x001810, -18, -40, 3,
                    new int[][] {{1, 0}, {3, 150}, {1, 0}, {2, 150}});
        }
        // Sequence 3 runs all four frames and sequences 1 and 2 the first two, each at 150 ms.
        for (int hero = 0; hero < 4; hero++) {
            // 0 idle, 1 ready, 2 dash, 3 attack, 4 unused, 5 dead
            sprite("juese" + hero, 30, 40, 0x2060a0 + hero * 0x102000, -15, -40, 4,
                    new int[][] {{1, 0}, {2, 150}, {2, 150}, {4, 150}, {1, 0}, {1, 0}});
        }
    }

    /**
     * Fills pixel by pixel in an image with no alpha channel; ImageIO replaces any file of the
     * same name.
     */
    private static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", new File(out, name + ".png"));
    }

    /**
     * A sprite of one flat image: every frame draws the whole image with its top-left corner
     * at (dx, dy) from the drawing point. seqs: {frame count, ms per frame (0 = untimed)}.
     */
    private static void sprite(String name, int w, int h, int rgb, int dx, int dy, int frames, int[][] seqs)
            throws IOException {
        // The sprite's image shares its name, so name.png is written beside name.bin.
        png(name, w, h, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(0);
        o.writeByte(34);
        o.writeByte(3); // short rects, short frames
        // A single rectangle covering the whole image, from (0, 0) with width w and height h;
        // every frame part below refers to it as rect 0.
        o.writeInt(1);
        shorts(o, 0, 0, w, h);
        // All frames are identical, so the count only has to cover the sequences: each sequence's
        // count must not exceed frames, since sequence frames are numbered 0 to count - 1.
        o.writeInt(frames);
        for (int f = 0; f < frames; f++) {
            // Bounds follow the offset: head0 with dx 0, dy -64 and a 48 x 64 image gets top -64,
            // bottom 0, left 0, right 48.
            shorts(o, 1, 0, 0, dy, dy + h, dx, dx + w); // parts, boxes, points, top, bottom, left, right
            // One part per frame: rect 0 placed at (dx, dy) with transform 0.
            shorts(o, 0, dx, dy, 0); // rect, x, y, transform
        }
        o.writeInt(seqs.length);
        for (int s = 0; s < seqs.length; s++) {
            int count = seqs[s][0];
            int delay = seqs[s][1];
            o.writeShort(count);
            // When this flag is 1 each frame index below is followed by its duration; when 0 only
            // indices follow, so the flag tells the reader which form comes next.
            o.writeByte(delay > 0 ? 1 : 0);
            o.writeShort(0);
            for (int f = 0; f < count; f++) {
                // Frames play in index order, e.g. {3, 150} writes 0, 150, 1, 150, 2, 150 after
                // the sequence header.
                o.writeShort(f);
                if (delay > 0) {
                    o.writeShort(delay);
                }
            }
        }
        write(name + ".bin", bytes);
    }

    /**
     * Builds a Standard MIDI File: a header chunk giving format 0, one track and 96 ticks per
     * quarter note, then one track that switches the note on at velocity 64, off 96 ticks later,
     * and ends with the end-of-track meta event.
     */
    private static void midi(String name, int note) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("MThd");
        o.writeInt(6);
        shorts(o, 0, 1, 96);
        byte[] track = {0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xff, 0x2f, 0};
        o.writeBytes("MTrk");
        // The chunk length is taken from the array, so it stays correct if events are added.
        o.writeInt(track.length);
        o.write(track);
        write(name, bytes);
    }

    // ----------------------------------------------------------------- data

    private static final String[] HEROES = {"凌涵柏", "苏小巫", "凌天啸", "石敢当"};
    private static final String[] WEAPONS = {"剑", "扇", "刀", "杖"};
    private static final String[] SLOTS = {"", "头盔", "铠甲", "护腕", "战靴"};
    /**
     * Index 0 is the grade with power 8 and price 9000; grades 1-4 scale power and price linearly.
     */
    private static final String[] GRADES = {"神·", "铁", "银", "金", "玉"};

    /** Consumables 0-14: name, description, battle use (1), use type, skill, HP %, MP %, price. */
    private static final Object[][] CONSUMABLES = {
        {"金创药", "恢复单人30%体力", 1, 0, 24, 30, 0, 50},
        {"大还丹", "恢复单人60%体力", 1, 0, 24, 60, 0, 120},
        {"回气散", "恢复单人30%内力", 1, 0, 24, 0, 30, 60},
        {"凝神丹", "恢复单人60%内力", 1, 0, 24, 0, 60, 140},
        {"续命丹", "恢复单人50%体力和内力", 1, 0, 24, 50, 50, 200},
        {"回春露", "恢复全体30%体力", 1, 4, 25, 30, 0, 180},
        {"九转丹", "恢复全体50%体力和内力", 1, 4, 25, 50, 50, 400},
        {"还魂丹", "复活单人并恢复50%体力", 1, 1, 26, 50, 0, 300},
        {"复活草", "复活单人并恢复全部体力", 1, 1, 26, 100, 0, 600},
        {"清心丸", "恢复单人全部内力", 1, 0, 24, 0, 100, 300},
        {"怒气丸", "增加一次终极技能", 1, 2, 24, 0, 0, 500},
        {"烤肉", "恢复单人20%体力", 0, 0, 24, 20, 0, 20},
        {"清泉", "恢复单人20%内力", 0, 0, 24, 0, 20, 20},
        {"人参", "恢复单人80%体力", 0, 0, 24, 80, 0, 350},
        {"灵芝", "恢复单人80%内力", 0, 0, 24, 0, 80, 350},
    };

    /**
     * Sections go out in a fixed order, items, heroes, skills, skill effects, monsters,
     * characters, map names, each list after its count and each fixed-width table after its width,
     * so reordering the writes changes the file layout.
     */
    private static void data() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // items: 0-14 consumables, 15-114 gear; id 15 + 5*hero + 20*slot is each hero's 神装 for a slot
        int itemCount = 115;
        String[] names = new String[itemCount];
        String[] descs = new String[itemCount];
        byte[][] itemBytes = new byte[itemCount][];
        short[][] vars = new short[itemCount][];
        for (int i = 0; i < CONSUMABLES.length; i++) {
            Object[] c = CONSUMABLES[i];
            names[i] = (String) c[0];
            descs[i] = (String) c[1];
            int hp = (Integer) c[5];
            int mp = (Integer) c[6];
            // Five bytes per consumable: 1, use type, battle flag, skill, and a mask with 0x20 for
            // an HP amount and 0x10 for an MP amount, so the entry with 50 and 50 gets 0x30.
            itemBytes[i] = new byte[] {1, (byte) (int) (Integer) c[3], (byte) (int) (Integer) c[2],
                (byte) (int) (Integer) c[4], (byte) ((hp != 0 ? 0x20 : 0) | (mp != 0 ? 0x10 : 0))};
            vars[i] = statVars(hp, mp, (Integer) c[7]);
        }
        for (int i = 15; i < itemCount; i++) {
            // Worked id: i = 89 gives i - 15 = 74, so hero 74 % 20 / 5 = 2, slot 74 / 20 = 3,
            // grade 74 % 5 = 4.
            int hero = (i - 15) % 20 / 5;
            int slot = (i - 15) / 20;
            int grade = (i - 15) % 5;
            int power = grade == 0 ? 8 : grade;
            // Slot 0 is the weapon, named per hero; slots 1-4 take SLOTS names, so SLOTS[0] is
            // never read here.
            names[i] = GRADES[grade] + (slot == 0 ? WEAPONS[hero] : SLOTS[slot]);
            descs[i] = "";
            // Only graded weapons carry a skill, numbered 1 to 19, e.g. grade 2 for hero 3 gives 5
            // * 1 + 3 + 1 = 9; everything else gets -1, stored as byte 0xFF.
            int skill = slot == 0 && grade > 0 ? 5 * (grade - 1) + hero + 1 : -1;
            int[] stat; // {bits, first value, second value}
            switch (slot) {
                // E.g. slot 4 at grade 3 gives mask 0x24 with values 30 and 9; the other slots set
                // one value and leave the second 0.
                case 0: stat = new int[] {0x08, 10 * power, 0}; break;
                case 1: stat = new int[] {0x20, 20 * power, 0}; break;
                case 2: stat = new int[] {0x04, 5 * power, 0}; break;
                case 3: stat = new int[] {0x10, 15 * power, 0}; break;
                default: stat = new int[] {0x24, 10 * power, 3 * power}; break;
            }
            // First byte is 1 for grade 0 and 10 * grade (10 to 40) otherwise; third is 10 for
            // weapons and 20 + slot (21 to 24) for armour.
            itemBytes[i] = new byte[] {(byte) (grade == 0 ? 1 : 10 * grade), (byte) hero,
                (byte) ((slot == 0 ? 10 : 20) + slot), (byte) skill, (byte) stat[0]};
            vars[i] = new short[] {(short) stat[1], (short) stat[2], (short) (grade == 0 ? 9000 : 200 * grade)};
        }
        // All names, then all descriptions, then the two fixed-width tables, each announced by its
        // width: 5 bytes and 3 shorts per item.
        o.writeByte(itemCount);
        for (int i = 0; i < itemCount; i++) o.writeUTF(names[i]);
        for (int i = 0; i < itemCount; i++) o.writeUTF(descs[i]);
        o.writeByte(5);
        // Rows are written back to back, so each must hold exactly the 5 bytes announced.
        for (int i = 0; i < itemCount; i++) o.write(itemBytes[i]);
        o.writeByte(3);
        for (int i = 0; i < itemCount; i++) shorts(o, vars[i][0], vars[i][1], vars[i][2]);

        // heroes: names and first stats {level, HP, MP, attack, defense}
        o.writeShort(HEROES.length);
        for (int i = 0; i < HEROES.length; i++) o.writeUTF(HEROES[i]);
        // Rows go out raw after their count and row width, so every row must have the same length
        // and each value must fit a signed byte.
        byte[][] chunks = {{1, 41, 31, 41, 21}, {5, 95, 57, 24, 20}, {5, 115, 72, 41, 35}, {4, 106, 51, 25, 17}};
        o.writeShort(chunks.length);
        o.writeShort(chunks[0].length);
        for (int i = 0; i < chunks.length; i++) o.write(chunks[i]);

        // skills: {effect, 0, target (tens 0 single/1 all, units 0 enemies/1 allies), 0, MP, value}
        // 0,5,10,15 the prologue's; 5*(g-1)+hero+1 come with weapons; 20-23 ultimates; 24-26 items
        String[] skillNames = new String[27];
        String[] skillDescs = new String[27];
        short[][] skills = new short[27][];
        // Slots 0-19 by tier = s / 5, odd tiers hitting all enemies: s = 12 is tier 2, single
        // target, MP 30, value -(40 + 80) = -120; s = 7 is tier 1, all, MP 20, value -60 before it
        // is replaced below.
        for (int s = 0; s < 20; s++) {
            int tier = s / 5;
            boolean all = tier % 2 == 1;
            skillNames[s] = (all ? "群" : "") + new String[] {"破", "灵", "天", "雷"}[tier] + "诀" + (s % 5);
            skills[s] = skill(all ? 1 : 0, all ? 10 : 0, 10 + 10 * tier, all ? -(30 + 30 * tier) : -(40 + 40 * tier));
        }
        // These replace the loop's records but keep its names; skills 2 and 7 become
        // positive-valued ally skills, single (1) and all (11).
        skills[0] = skill(0, 0, 20, -150);
        skills[5] = skill(0, 0, 30, -1000);
        skills[10] = skill(1, 10, 40, -120);
        skills[15] = skill(1, 10, 50, -200);
        skills[2] = skill(2, 1, 15, 40);
        skills[7] = skill(3, 11, 25, 30);
        for (int h = 0; h < 4; h++) {
            skillNames[20 + h] = HEROES[h] + "·绝技";
            skills[20 + h] = skill(4, 10, 0, -1000);
        }
        skillNames[24] = "药力";
        skills[24] = skill(2, 1, 0, 1);
        skillNames[25] = "群体药力";
        skills[25] = skill(3, 11, 0, 1);
        skillNames[26] = "还魂";
        skills[26] = skill(2, 1, 0, 1);
        o.writeByte(skills.length);
        // Every name is set, since the loop fills 0-19 and 20-26 are assigned explicitly.
        for (int s = 0; s < skills.length; s++) o.writeUTF(skillNames[s]);
        for (int s = 0; s < skills.length; s++) {
            // Derived from the record: skill 7 has target 11, giving 全体同伴, MP 25 and value 30;
            // skill 5 has target 0 and value -1000, giving 单个敌人 and 两倍攻击.
            String target = (skills[s][2] / 10 == 1 ? "全体" : "单个") + (skills[s][2] % 10 == 1 ? "同伴" : "敌人");
            skillDescs[s] = target + "，消耗内力" + skills[s][4] + (skills[s][5] == -1000 ? "，两倍攻击" : "，数值" + Math.abs(skills[s][5]));
            o.writeUTF(skillDescs[s]);
        }
        // 6 matches the length of every array skill builds.
        o.writeByte(6);
        for (int s = 0; s < skills.length; s++) shorts(o, skills[s]);

        // skill effects: rows jineng sequence, where, copies, play in order
        byte[][][] effects = {
            {{0}, {4}, {1}, {1}},
            {{1}, {6}, {1}, {1}},
            {{2}, {5}, {1}, {1}},
            {{3}, {7}, {1}, {1}},
            {{4, 1}, {0, 6}, {3, 1}, {0, 1}},
        };
        // Each effect's four rows are written as length then bytes, so rows may differ in length,
        // as in the last effect's two-entry rows.
        o.writeByte(effects.length);
        o.writeByte(4);
        for (int e = 0; e < effects.length; e++) {
            for (int row = 0; row < 4; row++) {
                o.writeByte(effects[e][row].length);
                o.write(effects[e][row]);
            }
        }

        // monsters: {level, HP, attack, defense, 0, money, exp, diren number}
        String[] monsterNames = {"山贼", "野狼", "蛇妖", "骷髅", "魔将", "异魔"};
        // The last value picks the enemy sprite, 0 to 5 matching diren0 to diren5.
        short[][] monsters = {
            {2, 40, 15, 10, 0, 20, 30, 0},
            {3, 50, 18, 15, 0, 25, 40, 1},
            {4, 70, 22, 20, 0, 35, 55, 2},
            {6, 100, 28, 30, 0, 50, 80, 3},
            {30, 200, 80, 50, 0, 0, 0, 4},
            {40, 800, 90, 60, 0, 500, 500, 5},
        };
        o.writeByte(monsterNames.length);
        for (int m = 0; m < monsterNames.length; m++) o.writeUTF(monsterNames[m]);
        o.writeByte(8);
        for (int m = 0; m < monsters.length; m++) shorts(o, monsters[m]);
        // One zero byte per monster, after all the stat records.
        for (int m = 0; m < monsters.length; m++) o.writeByte(0);

        // characters (0-3 the heroes, portraits head0-3) and their map sprites npc<N>
        String[] tags = {"凌涵柏", "苏小巫", "凌天啸", "石敢当", "村长", "商人", "师父", "魔将"};
        o.writeByte(tags.length);
        for (int t = 0; t < tags.length; t++) o.writeUTF(tags[t]);
        // Tag t is given sprite number t, so there can be no more tags than the eight npc sprites.
        for (int t = 0; t < tags.length; t++) o.writeByte(t);
        // Index order matches the map ids 0-2 written by maps and used by script steps.
        String[] mapNames = {"青云宗洞窟", "青云山下", "青云山林"};
        o.writeByte(mapNames.length);
        for (int m = 0; m < mapNames.length; m++) o.writeUTF(mapNames[m]);
        write("data.dat", bytes);
    }

    /**
     * When the first amount is zero the second takes its place, e.g. 0 and 30 at price 60 becomes
     * {30, 0, 60}; the mask bits written beside it tell which stat the value is.
     */
    private static short[] statVars(int first, int second, int price) {
        if (first == 0) {
            return new short[] {(short) second, 0, (short) price};
        }
        return new short[] {(short) first, (short) second, (short) price};
    }

    /**
     * Fields 1 and 3 are always zero; data writes all six as shorts.
     */
    private static short[] skill(int effect, int target, int mp, int value) {
        return new short[] {(short) effect, 0, (short) target, 0, (short) mp, (short) value};
    }

    // -------------------------------------------------------------- chapters

    // script kinds
    private static final int TALK = 0, WALK = 1, EFFECT = 3, PLACE = 5, REMOVE = 6, BATTLE = 7,
            NOTHING = 10, PARTY = 11, TELEPORT = 12, PAN = 13, SHOP = 14, ENCOUNTER = 15, CHAPTER = 16, HINT = 17;
    /**
     * No coordinates: the record's coordinate count byte is 0 and parameters follow straight after
     * it.
     */
    private static final int[] ANYWHERE = {};

    /**
     * The same three hints are appended to every chapter file.
     */
    private static final String[] HINTS = {"青云宗洞窟试炼", "到青云山林寻找小巫女", "和小巫女离开山林"};

    /**
     * Per-chapter state: begin replaces both lists, step and talk append, end writes them out, so
     * ids restart at 0 in each chapter and a step before the first begin would hit a null list.
     */
    private static java.util.List<byte[]> script;
    private static java.util.List<Object[][]> talks;

    private static void chapters() throws IOException {
        // chapter 0, the prologue in the cave: the hero at full strength fights the 魔将
        begin();
        step(0, true, false, PLACE, ANYWHERE, 0, 1, 9, 14);
        step(0, false, false, PLACE, ANYWHERE, 7, 1, 9, 8);
        // talk runs while arguments are evaluated, so the group is added first and its index
        // becomes the step's only parameter.
        step(0, true, false, TALK, ANYWHERE, talk(
                new Object[] {-1, 1, "青云宗洞窟深处，魔气翻涌……"},
                new Object[] {7, 0, "小子，凭你也想通过试炼？"},
                new Object[] {0, 0, "废话少说，看招！"}));
        step(0, true, false, EFFECT, ANYWHERE, 8, 2);
        step(0, true, false, BATTLE, ANYWHERE, 3, 1, 4);
        step(0, true, false, CHAPTER, ANYWHERE, 1);
        end(0);

        // chapter 1: the village below the mountain and the forest
        begin();
        // Built before any step so their group indices, 0 and 1, can be passed to the persistent
        // steps below.
        int talkChief = talk(new Object[] {4, 0, "山林里妖物横行，小心行事。"});
        int talkWitch = talk(new Object[] {1, 0, "别过来！……你是青云宗的人？"});
        step(1, false, false, HINT, ANYWHERE, 0, 1);
        step(1, true, false, PLACE, ANYWHERE, 0, 0, 7, 12);
        step(1, false, true, PLACE, ANYWHERE, 4, 1, 5, 6);
        step(1, false, true, PLACE, ANYWHERE, 5, 1, 12, 6);
        step(1, false, true, TALK, new int[] {5, 6}, talkChief);
        step(1, false, true, SHOP, new int[] {12, 6}, 0);
        step(1, true, false, TALK, ANYWHERE, talk(
                new Object[] {-1, 1, "一觉醒来，原来只是一场梦。"},
                new Object[] {4, 0, "涵柏，山林里来了个小巫女，你去看看吧。"},
                new Object[] {0, 2, "好，我这就去。"}));
        step(1, true, false, WALK, ANYWHERE, 1, 4, 1, 4, 5, 9, 8, 9);
        step(1, true, false, EFFECT, ANYWHERE, 8, 2);
        step(1, true, false, PAN, ANYWHERE, 15, 3, 10);
        step(1, true, false, TELEPORT, ANYWHERE, 0, 4, 5, 6);
        step(1, true, false, NOTHING, ANYWHERE);
        // in the forest
        int witchPlace = step(2, false, true, PLACE, ANYWHERE, 1, 2, 10, 8);
        int witchTalk = step(2, false, true, TALK, new int[] {10, 8}, talkWitch);
        step(2, false, false, ENCOUNTER, ANYWHERE, 1, 3, 0, 1, 2);
        step(2, true, false, TALK, new int[] {10, 8}, talk(
                new Object[] {1, 0, "有妖物追来了，快帮我！"},
                new Object[] {0, 0, "躲到我身后！"}));
        step(2, false, false, PARTY, ANYWHERE, 2, 0, 1);
        step(2, false, false, REMOVE, ANYWHERE, 2, witchPlace, witchTalk);
        step(2, false, false, PLACE, ANYWHERE, 1, 99, 10, 8);
        step(2, true, false, BATTLE, ANYWHERE, 1, 2, 0, 0);
        step(2, true, false, HINT, ANYWHERE, 0, 2);
        // Coordinates 18, 3 name the forest cell that maps sets to FLOOR.
        step(2, true, false, CHAPTER, new int[] {18, 3}, 2);
        end(1);

        // chapter 2: back in the village, the end
        begin();
        step(1, true, false, PLACE, ANYWHERE, 0, 0, 7, 12);
        step(1, true, false, TALK, ANYWHERE, talk(
                new Object[] {4, 0, "你们回来了！"},
                new Object[] {1, 0, "从今往后，我们一起走。"}));
        step(1, true, false, CHAPTER, ANYWHERE, 99);
        end(2);
    }

    private static void begin() {
        script = new java.util.ArrayList<byte[]>();
        talks = new java.util.ArrayList<Object[][]>();
    }

    /** A script record: id, map, ends its bucket, persistent, kind, coordinates, parameters. */
    private static int step(int map, boolean ends, boolean persistent, int kind, int[] at, int... params) {
        byte[] r = new byte[6 + at.length + params.length];
        r[0] = (byte) script.size();
        r[1] = (byte) map;
        r[2] = (byte) (ends ? 1 : 0);
        r[3] = (byte) (persistent ? 1 : 0);
        r[4] = (byte) kind;
        r[5] = (byte) at.length;
        for (int i = 0; i < at.length; i++) r[6 + i] = (byte) at[i];
        for (int i = 0; i < params.length; i++) r[6 + at.length + i] = (byte) params[i];
        script.add(r);
        return r[0];
    }

    /** A dialogue group; each entry {speaker (-1 narration), emote (-1 none), text}. */
    private static int talk(Object[]... entries) {
        talks.add(entries);
        return talks.size() - 1;
    }

    /**
     * Entries become four bytes and text: {0, 2, ...} gives 0, 0, 1, 0, while narration {-1, 1,
     * ...} clamps the speaker and gives 0, 0, -1, 1.
     */
    private static void end(int chapter) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(script.size());
        for (byte[] r : script) {
            o.writeByte(r.length);
            o.write(r);
        }
        o.writeInt(talks.size());
        for (Object[][] group : talks) {
            o.writeByte(group.length);
            for (Object[] e : group) {
                int speaker = (Integer) e[0];
                o.writeByte(Math.max(speaker, 0));
                o.writeByte(0);
                o.writeByte(speaker < 0 ? -1 : (Integer) e[1] - 1);
                o.writeByte(speaker < 0 ? 1 : 0);
                o.writeUTF((String) e[2]);
            }
        }
        o.writeShort(HINTS.length);
        for (String hint : HINTS) o.writeUTF(hint);
        write("event" + chapter + ".event", bytes);
    }

    // ------------------------------------------------------------------ maps

    private static final int GRASS = 0, WALL = 1, FLOOR = 2, WATER = 3, ROOF = 4, EMPTY = 250;

    private static void maps() throws IOException {
        // map 0: the cave of the prologue
        int[][] cave = room(FLOOR);
        map(0, cave, new int[][] {});
        // map 1: the village, a door east to the forest, a chest, a pond
        int[][] village = room(GRASS);
        // Opens the east wall at column 19, row 12, the cell of the village's door object.
        village[19][12] = FLOOR;
        // The pond covers columns 2-4 and rows 16-18, nine WATER cells that layer 3 marks blocked.
        for (int c = 2; c < 5; c++) {
            for (int r = 16; r < 19; r++) village[c][r] = WATER;
        }
        map(1, village, new int[][] {{15, 10, 4, 0, 3, 0, 0}, {19, 12, 7, 2, 1, 12, 3}});
        // map 2: the forest, a door west to the village, a chest, roaming monsters
        int[][] forest = room(GRASS);
        // Opens the west wall at column 0, row 12, under the door object placed there.
        forest[0][12] = FLOOR;
        // An interior cell, column 18, row 3, the coordinate of chapter 1's last CHAPTER step.
        forest[18][3] = FLOOR;
        for (int r = 5; r < 12; r++) forest[14][r] = WALL;
        map(2, forest, new int[][] {{0, 12, 7, 1, 18, 12, 2}, {4, 4, 5, 16, 1, 0, 0},
            {6, 16, 6, 0, 0, 0, 0}, {15, 18, 6, 0, 0, 0, 0}});
    }

    /** A 20 x 24 ground with walls round the edge. */
    private static int[][] room(int ground) {
        int[][] cells = new int[20][24];
        for (int c = 0; c < 20; c++) {
            for (int r = 0; r < 24; r++) {
                cells[c][r] = c == 0 || r == 0 || c == 19 || r == 23 ? WALL : ground;
            }
        }
        return cells;
    }

    private static void map(int id, int[][] cells, int[][] objects) throws IOException {
        int cols = cells.length;
        // Sizes come from the array, with cells[0] giving the row count, so every column must have
        // the same length.
        int rows = cells[0].length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);
        o.writeByte(cols);
        o.writeByte(rows);
        o.writeByte(16);
        o.writeByte(16);
        o.writeByte(1);
        // The WATER tile definition refers to animation 0 rather than -99, so it is not drawn as a
        // flat colour.
        o.writeUTF("shui");
        // Tiles with animation -99 pick a colour by value: GRASS, WALL, FLOOR and ROOF take
        // colours 0, 1, 2 and 3.
        int[] colors = {0x3c8c3c, 0x6b4f2a, 0xc8b078, 0x205020};
        o.writeByte(colors.length);
        for (int c : colors) o.writeInt(c);
        // tile defs: {animation (-99 colour), type (0 frame, 1 sequence), value}
        int[][] tiles = {{-99, 0, 0}, {-99, 0, 1}, {-99, 0, 2}, {0, 1, 0}, {-99, 0, 3}};
        o.writeByte(tiles.length);
        for (int[] t : tiles) {
            o.writeByte(t[0]);
            o.writeByte(t[1]);
            o.writeByte(t[2]);
        }
        // Four full layers, each column by column with rows inner; a top-row WALL writes 0, 1, 4,
        // 1 across the layers and a WATER cell writes 3, EMPTY, EMPTY, 1.
        for (int layer = 0; layer < 4; layer++) {
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    int cell = cells[c][r];
                    boolean blocked = cell == WALL || cell == WATER;
                    switch (layer) {
                        case 0: o.writeByte(cell == WALL ? GRASS : cell); break;
                        case 1: o.writeByte(cell == WALL ? WALL : EMPTY); break;
                        case 2: o.writeByte(r == 0 && cell == WALL ? ROOF : EMPTY); break;
                        default: o.writeByte(blocked ? 1 : 0); break;
                    }
                }
            }
        }
        // objects {col, row, type (4/5 chest, 6 roaming monster, 7 door), a, b, c, d}
        o.writeByte(objects.length);
        for (int[] obj : objects) {
            for (int v : obj) o.writeByte(v);
        }
        write("map" + id + ".map", bytes);
    }

    // ---------------------------------------------------------------- output

    private static void shorts(DataOutputStream o, int... values) throws IOException {
        for (int v : values) o.writeShort(v);
    }

    private static void shorts(DataOutputStream o, short[] values) throws IOException {
        for (short v : values) o.writeShort(v);
    }

    /**
     * Creates or replaces the file and copies the whole buffer into it.
     */
    private static void write(String name, ByteArrayOutputStream bytes) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        bytes.writeTo(file);
        file.close();
    }
}
