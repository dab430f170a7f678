package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面
 */
public final class BattleScene {
    /**
     * Code of the prompt open in the share dialog: 0 is the ultimate-count prompt, 1 is the revive
     * prompt after defeat, 2 is the money prompt in the shop, and -1 means none. It is set
     * together with dialogOpen and is read by showResult, finish, resumeAfterDialog and the
     * decline branch of update. Because it is static, every BattleScene instance shares it.
     */
    public static byte state = -1;

    /**
     * 触发对话框
     */
    private boolean dialogOpen = false;

    /**
     * 对话框文本
     */
    private String dialogText = null;

    /**
     * Puts the prompt back to idle. It also rewinds the menu's text index and clears every
     * ScrollingText entry, so the next prompt starts scrolled to the top. It runs after a prompt
     * is accepted, declined or finished.
     */
    private void resetPrompt() {
        state = -1;
        dialogOpen = false;
        dialogText = null;
        MapScreen.game.menu.textIndex = 0;
        ScrollingText.clearAll();
    }

    /**
     * 当前阶段：0技能列表，1选择攻击目标，3物品列表，4商店，5操作面板，6技能目标，9物品目标
     */
    private byte phase = 5;

    /** 玩家英雄 */
    private Level[] heroes = null;

    /** 怪物敌人 */
    private Monster[] monsters = null;

    /** 怪物类型索引 */
    private byte[] monsterTypes = null;
    /** 玩家英雄索引 */
    private byte[] heroTypes = null;
    /** 每个英雄额外获得的经验值 */
    private int[] heroExp = null;
    /**
     * Both counts are fixed in the constructor from the lengths of the type arrays. They size
     * heroes, monsters, heroImages and drawOrder.
     */
    private int monsterCount = 0;
    private int heroCount = 0;
    /**
     * Owner map screen passed to the constructor. endBattle, unloadLevel, needResume and the
     * battle reference go through it, while pause, resume and the menu go through the static
     * MapScreen.game.
     */
    private MapScreen game = null;

    /** 是否加载 */
    boolean loaded = false;
    /** 战斗类型 */
    private int battleType = 0;

    /** 战场的宽高 */
    private int screenWidth = 0;
    /**
     * Both sizes are copied once from GameCanvas in the constructor; some drawing code still reads
     * GameCanvas directly.
     */
    private int screenHeight = 0;

    private byte stageId = -1;

    /**
     * 技能特效精灵
     */
    private Sprite skillSprite = null;

    /** 当前技能编号 */
    private int skillId = 0;

    /** 每层特效的动画编号 */
    private byte[] effectKinds = null;
    /** 每层特效的位置类型 */
    private byte[] effectPlaces = null;
    /** 每层特效的精灵数量 */
    private byte[] effectCounts = null;
    /** 每层特效的播放标记，-1表示已播完 */
    private byte[] effectTimers = null;
    /**
     * One Sprite per effect instance, laid out layer by layer: layer i owns the slice that starts
     * at the sum of the counts of the layers before it. startSkill nulls the array, so drawEffects
     * builds fresh copies, with fresh animation state, for each cast.
     */
    private Sprite[] effectSprites = null;

    /** 技能效果是否已结算 */
    private boolean effectDone = false;

    // =========================== 战斗控制字段 ===========================
    /** 释放技能 */
    private boolean skillActive = false;
    /** 我方阵营 */
    private boolean playerTurn = true;
    /**
     * Signed amount of the current skill, taking its sign from skillData column 5: negative values
     * are damage and positive values are healing. It is public, so other classes can read or set
     * it.
     */
    public int skillValue = 0;

    // =========================== 绘制资源 ===========================
    /** 地图背景 */
    private Image mapBackground = null;
    /** 底部菜单 */
    private Image bottomBar = null;
    /** 攻击光标 */
    private Sprite targetSprite = null;
    /** 菜单控制 */
    private Sprite menuSprite = null;

    /**
     * One portrait per hero, loaded from "r" plus the hero type plus ".png". drawHeroPanels sizes
     * every column from the first portrait.
     */
    private Image[] heroImages = null;

    /**
     * Overlay drawn over a portrait and clipped to its uncharged part, so the charge gauge shows
     * as the uncovered width. The images that follow are the frame, fills and icons of the HP and
     * MP bars.
     */
    private Image barFrame = null;
    private Image progressFrame = null;
    private Image hpBar = null;
    private Image mpBar = null;
    private Image hpIcon = null;
    private Image mpIcon = null;

    /**
     * MIDP face 0, style 0, size 8 is the system face in plain style at small size. The text bar,
     * the item and skill lists and the result box all use it.
     */
    private Font font = Font.getFont(0, 0, 8);

    /**
     * Reward summary built by grantRewards; TextPager pages through it while resultShown is true.
     */
    private String message = null;

    /**
     * While this is true, paint offsets the whole scene by a random 0 to 2 pixels on each axis,
     * and update runs the skill timer.
     */
    private boolean shaking = false;

    /**
     * Timestamp taken by startSkill. update measures elapsed time against it to decide when to
     * resolve the effect and when to hide the number.
     */
    private long startTime = 0;

    /** 分享对话框是否切换为发送状态 */
    private boolean sending = false;

    /**
     * Draw list of encoded combatants: index times 10 plus a kind digit, 0 for a monster and 1 for
     * a hero, so monster 1 is 10 and hero 2 is 21. sortDrawOrder orders it by y, so combatants
     * lower on screen are drawn later and appear in front.
     */
    private int[] drawOrder = null;

    /**
     * Loaded by drawTextBar on first use.
     */
    private Image textBar = null;

    /**
     * Hero that a monster is attacking. It is chosen at random among heroes not in state 3 and is
     * used by computeDamage, applyDamage and the resolution of monster skills.
     */
    private int targetHero = 0;
    /**
     * Monster the player targets, or -1 for a skill that hits the whole side. On a monster's turn
     * this field holds the acting monster instead, and a single-target heal reuses it as a hero
     * index.
     */
    private int targetMonster = -1;

    /** 检测英雄是否全部阵亡 */
    private boolean battleOver = false;

    /**
     * Hero whose gauge filled and who acts now. Using an item on one hero reassigns this to the
     * chosen hero, so useItem applies there.
     */
    private int activeHero = 0;
    /** 结算信息是否显示 */
    private boolean resultShown = false;

    /** 当前有角色可以行动 */
    public boolean actionReady = false;

    // =========================== 行动状态 ===========================
    boolean heroTargeted = false;
    /**
     * Set when a monster starts its attack. Together with heroTargeted it makes isActing true,
     * which blocks player input.
     */
    boolean monsterActing = false;

    /**
     * Selected entry of the action panel: 0 skills, 1 attack, 2 ultimate, 3 items, 4 shop. It
     * wraps modulo 5, picks the menu sprite's frame, and goes back to 1 after a skill, ultimate or
     * item is used.
     */
    private int menuIndex = 1;

    /**
     * Target cursor over either monsters or heroes, depending on the phase and on the target side
     * of the skill or item.
     */
    private int cursor = 0;

    /**
     * Target code of the item's effect skill, cached by getItemTarget. paint marks every hero when
     * it is 11.
     */
    private int itemTarget = 0;
    /**
     * Item kind cached by getItemType; kind 1 is a revive item.
     */
    private int itemType = 0;
    /** 列表选中索引 */
    private int itemCursor = 0;
    /** 显示的行数 */
    private int visibleRows = 2;
    /** 滚动的偏移 */
    private int listOffset = 0;
    /** 结束索引 */
    private int listEnd = visibleRows - 1;

    /**
     * Strip of 12 equal cells, loaded on the first drawNumber call, cut into digitImages and then
     * dropped.
     */
    private Image numberSheet = null;
    /**
     * Cells 0 to 9 are the digits. Cell 10 is drawn before the number when sign is nonzero, and
     * cell 11 when sign is 0.
     */
    private Image[] digitImages = null;
    private int digitWidth = 0;
    private int digitHeight = 0;
    /**
     * How many digits of the current number are shown so far; reaching the string length means the
     * number is fully revealed. animTime records when the last digit appeared.
     */
    private int animFrame = 0;
    private long animTime = 0;
    boolean showDamage = false;
    /**
     * Plain-attack damage. computeDamage fills it, applyDamage subtracts it, and paint draws it
     * while showDamage is set.
     */
    private int pendingDamage = 0;

    public BattleScene(MapScreen map, int type, byte[] enemies, byte[] leaders, byte stageId) {
        Font.getFont(0, 1, 8);
        Font.getFont(0, 1, 16);

        // The arrays are kept by reference, so the counts read from their lengths here must still
        // match the arrays when init runs.
        this.stageId = stageId;
        this.game = map;
        this.monsterTypes = enemies;
        this.heroTypes = leaders;
        this.battleType = type;
        this.monsterCount = enemies.length;
        this.heroCount = leaders.length;
        // Extra experience per hero slot. addExperience fills it, and grantRewards adds it to each
        // hero's even share.
        this.heroExp = new int[this.heroCount];
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        if (skillSprite == null) {
            // Template sprite for skill effects; drawEffects builds each effect sprite from it.
            skillSprite = new Sprite("jineng.bin", "jineng.png");
            skillSprite.markLoaded(true);
        }
    }


    public final void addExperience(int index) {
        // Adds ten percent of the monster's experience value to the active hero's bonus. The value
        // is column 6 of monsterStats, the same column grantRewards sums. Integer division
        // applies, so a value of 25 gives 25*10/100 = 2.
        heroExp[activeHero] += StaticData.monsterStats[index][6] * 10 / 100;
    }

    // ========================== 技能系统 ===========================

    /**
     * 开始释放技能
     */
    private void startSkill(int code, int target, boolean shake, boolean normal) {
        // Prepares a skill cast for drawing and for timed resolution in update. A target of -1
        // means the whole side; any other value is a monster index. heroTargeted keeps player
        // input blocked until update ends the effect.
        this.shaking = shake;
        startTime = System.currentTimeMillis();
        // Every cast through this method is treated as the player's, so drawing and resolution
        // take the player branches.
        this.playerTurn = true;
        this.skillId = code;

        this.targetMonster = target;
        this.heroTargeted = true;

        // Forces drawEffects to rebuild the sprite array, since the new effect may use a different
        // number of sprites.
        effectSprites = null;

        // effectDone false lets update resolve the effect exactly once; showDamage false hides the
        // number until then.
        skillActive = true;
        effectDone = false;
        showDamage = false;

        // skillData: 0特效编号，2目标类型，4魔法消耗，5数值
        this.skillValue = StaticData.skillData[this.skillId][5];
        // A value of -1000 in the data is replaced by twice the hero's attack (SaveData.grid
        // column 5), negated so it counts as damage: attack 40 gives -80.
        if (this.skillValue == -1000) {
            this.skillValue = (-SaveData.grid[this.heroTypes[this.activeHero]][5]) << 1;
        }

        // Column 0 picks the effect. Its frame table holds four parallel rows (animation,
        // placement, sprite count, timer flag) with one entry per layer, and the layer count is
        // the length of the first row.
        short effectID = StaticData.skillData[this.skillId][0];
        int layers = StaticData.frames[effectID][0].length;

        this.effectKinds = new byte[layers];
        this.effectPlaces = new byte[layers];
        this.effectCounts = new byte[layers];
        this.effectTimers = new byte[layers];

        for (int i = 0; i < layers; i++) {
            this.effectKinds[i] = StaticData.frames[effectID][0][i];
            this.effectPlaces[i] = StaticData.frames[effectID][1][i];
            this.effectCounts[i] = StaticData.frames[effectID][2][i];
            this.effectTimers[i] = StaticData.frames[effectID][3][i];
        }
    }

    /**
     * Draws the damage or heal number while showDamage is set. Then, until the effect is resolved,
     * it draws each layer whose timer flag is not -1. A layer flagged 1 holds back all later
     * layers in the same frame until its first sprite finishes, and is then flagged -1. Layers
     * with other flags keep drawing every frame.
     */
    private void drawEffects(Graphics g, byte[] anims, byte[] places, byte[] counts) {
        if (effectSprites == null) {
            // The total number of sprites is the sum of the per-layer counts: counts {3, 1} give 4
            // sprites.
            int count = 0;
            for (int i = 0; i < counts.length; i++) {
                count += counts[i];
            }

            this.effectSprites = new Sprite[count];
            for (int i = 0; i < count; i++) {
                this.effectSprites[i] = new Sprite(skillSprite);
            }
        }

        // This part runs even after effectDone, so the number stays on screen until update clears
        // showDamage.
        if (this.showDamage) {
            int curDamage = Math.abs(this.skillValue);
            // A positive value in skill column 5 is a heal, drawn over the active hero. Item casts
            // (phase 9) show no number here.
            if (this.playerTurn) {
                if (StaticData.skillData[this.skillId][5] > 0) {
                    if (this.phase != 9) {
                        drawNumber(g, new StringBuffer().append("").append(curDamage).toString(), 1, this.heroes[this.activeHero].startX,
                                this.heroes[this.activeHero].startY - this.heroes[this.activeHero].spriteHeight);
                    }
                } else if (this.targetMonster != -1) {
                    // Single-target damage is drawn over the chosen monster. Otherwise the same
                    // number is drawn over every living monster.
                    drawNumber(g, new StringBuffer().append("").append(curDamage).toString(), 0, this.monsters[this.targetMonster].x,
                            this.monsters[this.targetMonster].y - this.monsters[this.targetMonster].barOffset);
                } else {
                    for (int i = 0; i < this.monsters.length; i++) {
                        if (!this.monsters[i].finished) {
                            drawNumber(g, new StringBuffer().append("").append(curDamage).toString(), 0, this.monsters[i].x, this.monsters[i].y - this.monsters[i].barOffset);
                        }
                    }
                }
            } else {
                // A monster cast scales skillValue by the target hero's stored grid column 2, as a
                // percentage: -20 with 150 gives -30, shown as 30. This matches the amount update
                // applies.
                int curDamage2 = Math.abs(this.skillValue * SaveData.grid[this.heroTypes[this.targetHero]][2] / 100);
                // When the first layer's placement is 4, the number is drawn at the active hero's
                // position; otherwise it is drawn over every living hero.
                if (places[0] == 4) {
                    drawNumber(g, new StringBuffer().append("").append(curDamage2).toString(), 0, this.heroes[this.activeHero].startX,
                            this.heroes[this.activeHero].startY - this.heroes[this.activeHero].spriteHeight);
                } else {
                    for (int i = 0; i < this.heroes.length; i++) {
                        if (!this.heroes[i].finished) {
                            drawNumber(g, new StringBuffer().append("").append(curDamage2).toString(), 0, this.heroes[i].startX,
                                    this.heroes[i].startY - this.heroes[i].spriteHeight);
                        }
                    }
                }
            }
        }

        // Once update has resolved the effect, only the number above is drawn.
        if (this.effectDone) {
            return;
        }

        for (int i = 0; i < anims.length; i++) {
            if (this.effectTimers[i] != -1) {

                // The first sprite of layer i sits at the sum of the earlier counts: counts {3, 2,
                // 1} put layer 2 at index 5.
                int index = 0;
                for (int j = 0; j < i; j++) {
                    index += counts[j];
                }

                // Random placements use a vertical band from a tenth of the screen height down to
                // 78 pixels above the bottom, the height of the bottom panel. A 320-pixel screen
                // gives 32 to 242.
                int offset = this.screenHeight / 10;
                int limit = this.screenHeight - 78;

                // Placement codes: 0 and 2 scatter over the full width. 1 and 3 scatter over the
                // left half on the player's turn and the right half otherwise. 4 and 5 draw one
                // sprite, at the target and at the caster respectively. 6 repeats one sprite over
                // every living combatant of the opposing side, and 7 over the caster's own side.
                switch (places[i]) {
                    case 0: // 随机特效
                        for (int j = 0; j < counts[i]; j++) {
                            Sprite.drawSprite(g, this.effectSprites[index + j], MapScreen.randomInt(0, this.screenWidth),
                                    MapScreen.randomInt(offset, limit), anims[i]);
                        }
                        break;

                    case 1: // 半屏随机
                        for (int j = 0; j < counts[i]; j++) {
                            if (this.playerTurn) {
                                Sprite.drawSprite(g, this.effectSprites[index + j], MapScreen.randomInt(0, this.screenWidth >> 1),
                                        MapScreen.randomInt(offset, limit), anims[i]);
                            } else {
                                Sprite.drawSprite(g, this.effectSprites[index + j], MapScreen.randomInt(this.screenWidth >> 1, this.screenWidth),
                                        MapScreen.randomInt(offset, limit), anims[i]);
                            }
                        }
                        break;

                    case 2: // 随机特效/屏幕
                        for (int j = 0; j < counts[i]; j++) {
                            Sprite.drawSprite(g, this.effectSprites[index + j], MapScreen.randomInt(0, this.screenWidth),
                                    MapScreen.randomInt(offset, limit), anims[i]);
                        }
                        break;

                    case 3: // 随机特效/随机半屏
                        for (int j = 0; j < counts[i]; j++) {
                            if (this.playerTurn) {
                                Sprite.drawSprite(g, this.effectSprites[index + j], MapScreen.randomInt(0, this.screenWidth >> 1),
                                        MapScreen.randomInt(offset, limit), anims[i]);
                            } else {
                                // Unlike the other random cases, this branch uses a fixed top of
                                // 30 pixels instead of the tenth-of-screen offset.
                                Sprite.drawSprite(g, this.effectSprites[index + j], MapScreen.randomInt(this.screenWidth >> 1, this.screenWidth),
                                        MapScreen.randomInt(30, limit), anims[i]);
                            }
                        }
                        break;

                    // On the player's turn, placement 4 indexes monsters with targetMonster, so it
                    // needs a real monster index rather than -1.
                    case 4: // 单体
                        if (this.playerTurn) {
                            Sprite.drawSprite(g, this.effectSprites[index], this.monsters[this.targetMonster].x, this.monsters[this.targetMonster].y, anims[i]);
                        } else {
                            Sprite.drawSprite(g, this.effectSprites[index], this.heroes[this.activeHero].startX, this.heroes[this.activeHero].startY, anims[i]);
                        }
                        break;

                    case 5:
                        if (this.playerTurn) {
                            Sprite.drawSprite(g, this.effectSprites[index], this.heroes[this.activeHero].startX, this.heroes[this.activeHero].startY, anims[i]);
                        } else {
                            Sprite.drawSprite(g, this.effectSprites[index], this.monsters[this.targetMonster].x, this.monsters[this.targetMonster].y, anims[i]);
                        }
                        break;

                    // The same sprite object is drawn at every position, so all copies share one
                    // animation frame.
                    case 6: // 对方全体
                        if (this.playerTurn) {
                            for (int j = 0; j < this.monsters.length; j++) {
                                if (!this.monsters[j].finished) {
                                    Sprite.drawSprite(g, this.effectSprites[index], this.monsters[j].x, this.monsters[j].y, anims[i]);
                                }
                            }
                        } else {
                            for (int j = 0; j < this.heroes.length; j++) {
                                if (!this.heroes[j].finished) {
                                    Sprite.drawSprite(g, this.effectSprites[index], this.heroes[j].startX, this.heroes[j].startY, anims[i]);
                                }
                            }
                        }
                        break;

                    case 7:// 我方全体
                        if (this.playerTurn) {
                            for (int j = 0; j < this.heroes.length; j++) {
                                if (!this.heroes[j].finished) {
                                    Sprite.drawSprite(g, this.effectSprites[index], this.heroes[j].startX, this.heroes[j].startY, anims[i]);
                                }
                            }
                        } else {
                            for (int j = 0; j < this.monsters.length; j++) {
                                if (!this.monsters[j].finished) {
                                    Sprite.drawSprite(g, this.effectSprites[index], this.monsters[j].x, this.monsters[j].y, anims[i]);
                                }
                            }
                        }
                        break;
                }
                // A layer with timer flag 1 plays in sequence. Until its first sprite reports
                // finished, the return skips the later layers this frame; once finished, the layer
                // is flagged -1 and never drawn again.
                if (this.effectTimers[i] == 1) {
                    if (this.effectSprites[index].finished) {
                        this.effectTimers[i] = -1;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    public final void init() {
        int t;
        // Each resource is created only when it is null, so calling init again keeps the existing
        // combatants and images. drawOrder is always rebuilt and re-sorted.
        if (this.heroes == null) {
            this.heroes = new Level[this.heroCount];
            for (t = 0; t < this.heroCount; t++) {
                // Start positions come from PathLayouts tables of x and y pairs, indexed by the
                // combatant count minus one. With two heroes, hero 1 stands at boundsAlt[1][2],
                // boundsAlt[1][3].
                this.heroes[t] = new Level(this, this.heroTypes[t], PathLayouts.boundsAlt[this.heroCount - 1][t << 1], PathLayouts.boundsAlt[this.heroCount - 1][(t << 1) + 1]);
            }
        }
        if (this.monsters == null) {
            this.monsters = new Monster[this.monsterCount];
            for (t = 0; t < this.monsterCount; t++) {
                this.monsters[t] = new Monster(this, this.monsterTypes[t], PathLayouts.bounds[this.monsterCount - 1][t << 1],
                        PathLayouts.bounds[this.monsterCount - 1][(t << 1) + 1]);
            }
        }

        if (this.mapBackground == null) {
            this.mapBackground = PackageLoader.loadImage("f_map0.png");
        }

        if (this.bottomBar == null) {
            this.bottomBar = PackageLoader.loadImage("bottom.png");
        }

        if (this.targetSprite == null) {
            this.targetSprite = new Sprite("f_jt.bin", "f_jt.png");
            this.targetSprite.markLoaded(true);
        }

        if (this.menuSprite == null) {
            this.menuSprite = new Sprite("xuanxiang.bin", "xuanxiang.png");
            this.menuSprite.markLoaded(true);
        }

        if (this.heroImages == null) {
            heroImages = new Image[heroCount];
            for (int i = 0; i < heroCount; i++) {
                heroImages[i] = PackageLoader.loadImage("r" + heroTypes[i] + ".png");
            }
        }

        if (barFrame == null) {
            barFrame = PackageLoader.loadImage("head_black.png");
        }

        if (progressFrame == null) {
            progressFrame = PackageLoader.loadImage("jindukuang.png");
        }

        if (hpIcon == null) {
            hpIcon = PackageLoader.loadImage("xue_icon.png");
        }
        if (hpBar == null) {
            hpBar = PackageLoader.loadImage("xuecao.png");
        }

        if (mpIcon == null) {
            mpIcon = PackageLoader.loadImage("lan_icon.png");
        }
        if (mpBar == null) {
            mpBar = PackageLoader.loadImage("lancao.png");
        }

        // The initial order breaks y ties with monsters in front (heroesOnTop false).
        drawOrder = new int[monsterCount + heroCount];
        sortDrawOrder(false);
        loaded = true;
        // Sound 1 starts here; the result and defeat paths in update switch back to sound 0.
        if (MapScreen.game.menu.soundOn) {
            MapScreen.game.menu.soundPlayer.play(1, true);
        }
    }

    /**
     * 绘制战斗界面
     */
    public final void paint(Graphics g) {

        // phase代表战斗阶段 4是商店界面
        if (phase == 4) {
            // The shop phase replaces the whole battle view with the menu's shop list; only the
            // dialogs at the end are drawn over it.
            MapScreen.game.menu.drawShopList(g, 0, StaticData.basicFlaggedIds, MapScreen.game.menu.itemCounts);
        } else {
            Graphics gr = g;
            BattleScene bs = this;
            int nx = 0;
            int ny = 0;
            // The jitter is applied as a translation and undone before the bottom bar, so only the
            // battlefield shakes.
            if (bs.shaking) {
                nx = MapScreen.randomInt(0, 2);
                ny = MapScreen.randomInt(0, 2);
                gr.translate(nx, ny);
            }

            // =========================== 绘制背景 ===========================
            gr = g;
            bs = this;
            if (bs.mapBackground != null) {
                // A background narrower than half the screen is tiled: width 100 on a 240-pixel
                // screen draws 240/100+1 = 3 copies covering 300 pixels.
                if (bs.mapBackground.getWidth() < bs.screenWidth / 2) {
                    for (int i = 0; i < (bs.screenWidth / bs.mapBackground.getWidth()) + 1; i++) {
                        gr.drawImage(bs.mapBackground, i * bs.mapBackground.getWidth(), 0, 0);
                    }
                } else {
                    gr.drawImage(bs.mapBackground, 0, 0, 0);
                }
            } else {
                // Without a background image, a 100-pixel band is filled instead.
                gr.setColor(0xE1911A); // 背景
                gr.fillRect(0, 0, bs.screenWidth, 100);
            }

            // =========================== 绘制角色 ===========================
            gr = g;
            bs = this;
            // Each entry decodes into a kind (the last digit) and an index (the rest): 21 is hero
            // 2.
            for (int i = 0; i < bs.drawOrder.length; i++) {
                int type = bs.drawOrder[i] % 10;
                int pos = bs.drawOrder[i] / 10;
                if (type == 0) { // 怪物
                    if (!bs.monsters[pos].finished) {
                        bs.monsters[pos].render(gr);
                        // Attack targeting labels and marks only the monster under the cursor, and
                        // only while no attack is in progress.
                        switch (bs.phase) {
                            case 1: // 攻击
                                if (pos == bs.cursor) {
                                    if (!bs.heroTargeted && !bs.monsterActing) {
                                        bs.drawTextBar(gr, new StringBuffer().append(StaticData.monsterNames[bs.monsters[pos].index]).append(" 等级")
                                                .append(StaticData.monsterStats[bs.monsters[pos].index][0]).append(" 血量")
                                                .append(bs.monsters[pos].hp).toString());
                                        bs.drawTarget(gr, bs.monsters[pos].x, bs.monsters[pos].y - bs.monsters[pos].barOffset);
                                    }
                                }
                                break;

                            case 6: // 释放技能
                                int targetKind;
                                // The ones digit of the skill target code is the side (0 monsters,
                                // 1 heroes), and a tens digit of 1 means the whole side. Code 10
                                // marks every living monster; code 0 marks only the cursor.
                                if ((targetKind = bs.getSkillTarget()) % 10 == 0) {
                                    if ((targetKind / 10 == 1) || (pos == bs.cursor)) {
                                        if (pos == bs.cursor) {
                                            bs.drawTextBar(gr, new StringBuffer().append(StaticData.monsterNames[bs.monsters[pos].index]).append(" 等级")
                                                    .append(StaticData.monsterStats[bs.monsters[pos].index][0]).append(" 血量").append(bs.monsters[pos].hp).toString());
                                        }
                                        bs.drawTarget(gr, bs.monsters[pos].x, bs.monsters[pos].y - bs.monsters[pos].barOffset);
                                    }
                                }
                                break;
                        }
                    }
                } else { // 英雄绘制
                    // Heroes are drawn whether or not they have fallen; the sprite's phase picks
                    // the pose.
                    Level hero = bs.heroes[pos];
                    Sprite.drawSprite(gr, hero.sprite, hero.startX, hero.startY, hero.phase);

                    switch (bs.phase) {
                        // The marker shows over the active hero only when it is alive, ready and
                        // idle, and no result is up.
                        case 5:
                            if ((bs.heroes[pos].finished) || (bs.isActing()) || (pos != bs.activeHero) || (bs.resultShown) || (!bs.actionReady)) {
                            } else {
                                bs.drawTarget(gr, bs.heroes[pos].startX, bs.heroes[pos].startY - bs.heroes[pos].spriteHeight);
                            }
                            break;

                        case 6: // 可攻击角色绘制
                            int targetKind = 0;
                            if (!bs.heroes[pos].finished) {
                                if (((targetKind = bs.getSkillTarget()) % 10 == 1) && ((targetKind / 10 == 1) || (pos == bs.cursor))) {
                                    bs.drawTarget(gr, bs.heroes[pos].startX, bs.heroes[pos].startY - bs.heroes[pos].spriteHeight);
                                }
                            }
                            break;

                        // Item code 11 marks every hero; otherwise only the cursor hero is marked.
                        // itemTarget holds the value from the last getItemTarget call.
                        case 9:
                            if ((bs.itemTarget != 11) && (pos != bs.cursor)) {
                            } else {
                                bs.drawTarget(gr, bs.heroes[pos].startX, bs.heroes[pos].startY - bs.heroes[pos].spriteHeight);
                            }
                            break;
                    }
                }
            }
            // 技能特效
            if (bs.skillActive) {
                // Skills draw their own numbers. Otherwise a plain attack shows pendingDamage over
                // the targeted monster during a hero attack, or over the active hero during a
                // monster attack.
                drawEffects(g, bs.effectKinds, bs.effectPlaces, bs.effectCounts);
            } else if (bs.showDamage) {
                if (bs.heroTargeted) {
                    drawNumber(g, new StringBuffer().append("").append(bs.pendingDamage).toString(), 0, bs.monsters[bs.targetMonster].x,
                            bs.monsters[bs.targetMonster].y - bs.monsters[bs.targetMonster].barOffset);
                } else if (bs.monsterActing) {
                    drawNumber(g, new StringBuffer().append("").append(bs.pendingDamage).toString(), 0, bs.heroes[bs.activeHero].startX,
                            bs.heroes[bs.activeHero].startY - bs.heroes[bs.activeHero].spriteHeight);
                }
            }
            if (bs.shaking) {
                g.translate(-nx, -ny);
            }
            // The bottom bar is anchored to the bottom edge. The frame is a 78-pixel panel centred
            // 39 pixels above that edge, the same 78 pixels the panels and lists below lay out
            // within.
            g.drawImage(bottomBar, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            GameView.drawFrame(g, -1, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 39, screenWidth, 78, 1);

            gr = g;
            bs = this;
            // The bottom panel shows the skill list, the hero panels or the item list, depending
            // on the phase. The shop and any other phase leave it empty.
            switch (phase) {
                case 0:// 技能栏

                    /**
                     * 画技能栏
                     */
                    drawItemList(gr, SaveData.heroSkills[bs.heroes[bs.activeHero].heroType], 0);
                    break;
                case 1: // 攻击目标
                case 2:
                case 5: // 可选操作
                case 6: // 可释放技能操作
                case 9: // 可释放物品操作
                    drawHeroPanels(gr);
                    break;

                case 3: // 显示背包
                    /**
                     * 使用物品
                     */
                    drawItemList(gr, SaveData.items, 1);
                    break;
            }

            gr = g;
            bs = this;
            switch (phase) {
                case 0:
                    // hasSkill and hasItem are set when the list is opened from the action panel,
                    // so the description index is only used when the list was non-empty.
                    bs.drawTextBar(gr, bs.heroes[bs.activeHero].hasSkill ? StaticData.skillDescs[bs.getSkillId()] : "没有技能");
                    break;

                case 3:
                    bs.drawTextBar(gr, bs.heroes[bs.activeHero].hasItem ? StaticData.itemDescs[((byte[]) SaveData.items.elementAt(bs.itemCursor))[0]] : "没有物品");
                    break;

                case 5:
                    if ((bs.resultShown) || (bs.skillActive)) {
                    } else {
                        // Entry 2 (ultimate) appends the hero's remaining ultimate count and the
                        // count word: a count of 3 gives "3次" after the action name.
                        bs.drawTextBar(gr, new StringBuffer().append(GameText.battleActions[bs.menuIndex])
                                .append(bs.menuIndex == 2 ? new StringBuffer().append("").append(SaveData.ultimateCounts[bs.heroTypes[bs.activeHero]]).append("次").toString()
                                        : "")
                                .toString());
                    }
                    break;

            }

            // The result box is modal. It is drawn centred at 150 by 70 with its text clipped to
            // the inner 130 by 60, and the early return skips every dialog below.
            if (resultShown) {
                g.setFont(this.font);
                int stateX = screenWidth >> 1;
                int stateY = screenHeight >> 1;
                GameView.drawFrame(g, 0x552029, stateX, stateY, 150, 70, 0);
                g.setClip(stateX - 65, stateY - 30, 130, 60);
                TextPager.drawPaged(g, message, font, 0xFFFF00);
                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }

            if (phase == 6) {

                if (MapScreen.game.menu.dialogOpen) {
                    MapScreen.game.menu.drawDialogBox(g, screenWidth >> 1, 120, 150);
                }
            }
        }

        // The menu dialog (not enough MP, purchase confirmation, defeat) is drawn over any phase,
        // including the shop.
        if (MapScreen.game.menu.dialogOpen) {

            MapScreen.game.menu.drawDialogBox(g, screenWidth >> 1, 120, 150);
        }

        // The share prompt switches to its sending view once update has called for the message to
        // be sent.
        if (this.dialogOpen) {
            if (!this.sending) {
                MapScreen.game.menu.drawShareDialog(g, this.dialogText);
            } else {
                MapScreen.game.menu.drawShareSending(g);
            }
        }

    }

    public final void finish() {
        // Prompts 0 and 2 resume the paused map game; prompt 1 leaves it as it is. In every case
        // the prompt is then cleared.
        switch (state) {
            case 0:
                MapScreen.game.resume();
                break;

            case 2:
                MapScreen.game.resume();
                break;
        }
        resetPrompt();
        sending = false;
    }

    public final void showResult() {
        // Rebuilds the prompt text for the current state without changing the state. shareIndex
        // picks the SaveData.statusFlags entry, and the template receives that count and its
        // distance from shareGoal.
        switch (state) {
            case 0:
                GameView.shareIndex = 8;
                this.dialogText = PlaceholderFiller.fillPlaceholders(GameText.attackBoostMessage, 0, SaveData.statusFlags[GameView.shareIndex], GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
                break;
            case 1:
                ScrollingText.clearAll();
                GameView.shareIndex = 7;
                this.dialogText = PlaceholderFiller.fillPlaceholders(GameText.reviveMessage, 0, SaveData.statusFlags[GameView.shareIndex], GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
                break;
            case 2:
                GameView.shareIndex = 0;
                this.dialogText = PlaceholderFiller.fillPlaceholders(GameText.moneyMessage, 0, SaveData.statusFlags[GameView.shareIndex], GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
                break;

        }
        sending = false;

    }

    /**
     * 按纵坐标排序角色的绘制顺序
     */
    public final void sortDrawOrder(boolean heroesOnTop) {
        // Sorts the combatants by y with a selection sort, swapping drawOrder entries along with
        // the y values. For equal y, heroesOnTop true keeps a hero from being picked first, so
        // heroes land later and draw in front; false does the same for monsters. A monster and a
        // hero both at y 100 end as monster then hero when true, and hero then monster when false.
        int[] ys = new int[monsterCount + heroCount];
        int count = 0;

        for (int i = 0; i < monsterCount; i++) {
            ys[count] = monsters[i].y;
            drawOrder[count] = i * 10; // 怪物编号
            count++;
        }

        for (int i = 0; i < heroCount; i++) {
            ys[count] = heroes[i].startY;
            drawOrder[count] = i * 10 + 1; // 英雄编号
            count++;
        }

        // 选择排序
        for (int i = 0; i < ys.length - 1; i++) {
            // target holds the index of the smallest y seen so far among the unsorted entries.
            int target = i;

            for (int j = i + 1; j < ys.length; j++) {

                if (ys[target] > ys[j]) {
                    target = j;
                }

                // On a tie, the candidate is replaced when it is of the kind that should draw
                // later, which pushes it further back in the order.
                if (ys[target] == ys[j]) {
                    if (heroesOnTop) {
                        if (drawOrder[target] % 10 == 1) {
                            target = j;
                        }
                    } else {
                        if (drawOrder[target] % 10 == 0) {
                            target = j;
                        }
                    }
                }
            }

            if (target != i) {

                int tmpY = ys[i];
                ys[i] = ys[target];
                ys[target] = tmpY;

                int tmpIndex = drawOrder[i];
                drawOrder[i] = drawOrder[target];
                drawOrder[target] = tmpIndex;
            }
        }
    }

    private void drawTarget(Graphics g, int x, int y) {
        // The target marker is hidden while a skill effect plays.
        if (!this.skillActive) {
            Sprite.drawSprite(g, this.targetSprite, x, y, 0);
        }
    }

    /**
     * 绘制顶部提示文字条
     */
    private void drawTextBar(Graphics g, String text) {
        // Draws a top strip tall enough for one line of text and scrolls the text along it.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (textBar == null) {
            textBar = PackageLoader.loadImage("text_bar");
        }

        // Tiles the strip image enough times to cover the font height: a 14-pixel font over a
        // 10-pixel strip gives 14/10+1 = 2 rows.
        int rows = (font.getHeight() / textBar.getHeight()) + 1;

        for (int r = 0; r < rows; r++) {
            g.drawImage(textBar, 0, r * textBar.getHeight(), 0);
        }

        // Clipping to one text line keeps the marquee inside the strip; the full clip is restored
        // afterwards.
        g.setClip(0, 0, screenWidth, font.getHeight());
        TextPager.drawMarquee(g, font, 0x00FF00, text);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void useItem() {
        // Applies the item at itemCursor to the active hero, or to all heroes. The caller
        // decrements the item's count and removes it afterwards. The item's kind is column 1 of
        // itemStats.
        byte[] item = (byte[]) SaveData.items.elementAt(itemCursor);

        switch (StaticData.itemStats[item[0]][1]) {
            // Revive clears finished and resets the sprite, then falls through to the restore
            // below; a living hero just gets the restore.
            case 1: // 复活
                if (heroes[activeHero].finished) {
                    heroes[activeHero].finished = false;
                    heroes[activeHero].setState(0);
                    heroes[activeHero].phase = 0;
                }
                break;

            // Adds one ultimate use and skips the restore.
            case 2: // 增加终极技能次数
                SaveData.ultimateCounts[heroTypes[activeHero]]++;
                return;

            // Restores every living hero by the item's percentages of their maximums (column 4 for
            // HP, column 5 for MP), capped at the maximum. 30 percent of 200 HP adds 60.
            case 4: // 群体加血
                for (int hi = 0; hi < heroes.length; hi++) {
                    if (heroes[hi].finished) {
                        continue;
                    }
                    int hp = maxHp(heroTypes[hi], SaveData.grid[heroTypes[hi]][1]);
                    heroes[hi].curHp += hp * StaticData.itemStats[item[0]][4] / 100;

                    if (heroes[hi].curHp > hp) {
                        heroes[hi].curHp = hp;
                    }

                    int mp = maxMp(heroTypes[hi], SaveData.grid[heroTypes[hi]][1]);
                    heroes[hi].curMp += mp * StaticData.itemStats[item[0]][5] / 100;

                    if (heroes[hi].curMp > mp) {
                        heroes[hi].curMp = mp;
                    }
                }

                return;
        }

        // Single-hero restore, using the same percentage rule and caps.
        int hp = maxHp(heroTypes[activeHero], SaveData.grid[heroTypes[activeHero]][1]);
        heroes[activeHero].curHp += hp * StaticData.itemStats[item[0]][4] / 100;

        if (heroes[activeHero].curHp > hp) {
            heroes[activeHero].curHp = hp;
        }

        int mp = maxMp(heroTypes[activeHero], SaveData.grid[heroTypes[activeHero]][1]);
        heroes[activeHero].curMp += mp * StaticData.itemStats[item[0]][5] / 100;

        if (heroes[activeHero].curMp > mp) {
            heroes[activeHero].curMp = mp;
        }

    }

    private boolean checkBattleEnd() {
        // Counts fallen heroes; only when all have fallen is the battle marked lost. battleOver is
        // cleared again only by a revive in resumeAfterDialog.
        int deadCount = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].finished) {
                deadCount++;
            }
        }
        if (deadCount == heroes.length) {
            battleOver = true;
            // On first launch a simple defeat dialog is shown; otherwise the game pauses and the
            // revive prompt (state 1) opens. update calls this every frame, so the prompt fields
            // are set again on each call while all heroes are down.
            if (GameView.firstLaunch) {
                MapScreen.game.menu.showDialog((byte) 2, "战斗失败！", null);
            } else {
                this.dialogOpen = true;
                MapScreen.game.pause();
                GameCanvas.suspended = true;

                state = 1;
                GameView.shareIndex = 7;
                this.dialogText = PlaceholderFiller.fillPlaceholders(GameText.reviveMessage, 0, SaveData.statusFlags[GameView.shareIndex], GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
            }
        }
        return battleOver;
    }

    private boolean isActing() {
        return heroTargeted || monsterActing;
    }

    /**
     * 奖励分配
     */
    public final boolean grantRewards() {
        // Returns false while any monster is still standing, so calling it each frame does nothing
        // until victory.
        for (int i = 0; i < monsters.length; i++) {
            if (!monsters[i].finished) {
                return false;
            }
        }

        BattleScene bs = this;
        int exp = 0;
        int money = 0;
        // Experience is column 6 and money is column 5 of each monster's stats. Each total is
        // doubled when its SaveData progress flag equals 1.
        for (int i = 0; i < bs.monsterTypes.length; i++) {
            exp += StaticData.monsterStats[bs.monsterTypes[i]][6];
            money += StaticData.monsterStats[bs.monsterTypes[i]][5];

        }
        if (SaveData.progressT == 1) {
            exp <<= 1;
        }

        if (SaveData.progressS == 1) {
            money <<= 1;
        }

        StringBuffer sb = new StringBuffer("");
        // Experience is split evenly with integer division, then each hero adds its own bonus: 100
        // shared among 3 heroes gives 33 each.
        int avgExp = exp / bs.heroes.length;
        for (int i = 0; i < bs.heroTypes.length; i++) {
            int oldLevel = SaveData.grid[bs.heroTypes[i]][1];
            int totalExp = bs.heroExp[i] + avgExp;
            sb.append(new StringBuffer().append(StaticData.heroNames[bs.heroTypes[i]]).append("获得经验").append(totalExp).append("~").toString());
            SaveData.grid[bs.heroTypes[i]][4] += totalExp;

            // On a level up, stored experience becomes the remainder, and level, max HP, max MP,
            // attack and defense are recomputed into grid columns 1 to 6, which refills HP and MP.
            // Without a level up, the hero's current HP and MP are saved instead.
            int[] result = null;
            if ((result = checkLevelUp(oldLevel, SaveData.grid[bs.heroTypes[i]][4])) != null) {
                sb.append(new StringBuffer().append(StaticData.heroNames[bs.heroTypes[i]]).append("升级到").append(result[0]).append("级~").toString());
                SaveData.grid[bs.heroTypes[i]][4] = result[1];
                SaveData.grid[bs.heroTypes[i]][1] = result[0];
                SaveData.grid[bs.heroTypes[i]][2] = maxHp(bs.heroTypes[i], result[0]);
                SaveData.grid[bs.heroTypes[i]][3] = maxMp(bs.heroTypes[i], result[0]);
                SaveData.grid[bs.heroTypes[i]][5] = attackPower(bs.heroTypes[i], result[0]);
                SaveData.grid[bs.heroTypes[i]][6] = defensePower(bs.heroTypes[i], result[0]);
            } else {
                SaveData.grid[bs.heroTypes[i]][2] = bs.heroes[i].curHp;
                SaveData.grid[bs.heroTypes[i]][3] = bs.heroes[i].curMp;
            }
        }
        // Ends the summary with the money line and stores it for paging. Setting resultShown turns
        // update and paint into the result pager.
        SaveData.money += money;

        sb.append(new StringBuffer().append("获得金钱").append(money).toString());

        message = sb.toString();
        resultShown = true;

        return true;
    }

    public final void resumeAfterDialog() {
        // Grants the accepted prompt's reward. 0 sets the active hero's ultimate count to 15. 1
        // revives every hero at full HP and MP and zeroes every monster's energy. 2 adds 10000
        // money.
        switch (state) {
            case 0:
                SaveData.ultimateCounts[heroTypes[activeHero]] = 15;
                break;

            case 1:
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].finished = false;
                    heroes[i].curHp = maxHp(heroTypes[i], SaveData.grid[heroTypes[i]][1]);
                    heroes[i].curMp = maxMp(heroTypes[i], SaveData.grid[heroTypes[i]][1]);
                    heroes[i].setState(0);
                    heroes[i].phase = 0;
                }
                battleOver = false;

                // 重置怪物的行动计时器
                for (int i = 0; i < monsters.length; i++) {
                    monsters[i].energy = 0;
                }
                break;

            case 2:
                SaveData.money += 10000;
                break;
        }
        // Sets the owner's needResume flag, resumes the map game and clears the prompt.
        game.needResume = true;
        MapScreen.game.resume();
        resetPrompt();
        sending = false;
    }

    public final void update() {
        // 战斗结束之后。按下任意键

        if (resultShown) {
            // While the result is up, each press turns a page. Wrapping back to page 0 means the
            // last page was read, so the battle is torn down and sound 0 resumes; battleType 3
            // also resets SaveData. Every other update step is skipped.
            if (GameCanvas.isKeyHeld(65536)) {
                GameCanvas.resetKeys();
                TextPager.currentPage = (TextPager.currentPage + 1) % TextPager.pageCount;

                if (TextPager.currentPage == 0) {
                    BattleScene bs = this;
                    bs.game.endBattle();
                    Monster.monsterSprites = null;
                    bs.game.battle = null;
                    TextPager.reset();
                    if (MapScreen.game.menu.soundOn) {
                        MapScreen.game.menu.soundPlayer.play(0, true);
                    }
                    if (bs.battleType == 3) {
                        SaveData.reset();
                    }
                }
            }
            return;
        }

        // =========================== 检测战斗状态 ===========================
        checkBattleEnd();
        // =========================== 检测对话框状态 ===========================
        if (this.dialogOpen) {
            // The 4194304 key calls MapScreen.sendSms and switches the prompt to its sending view;
            // the 8388608 key declines the prompt.
            if (GameCanvas.isKeyHeld(4194304)) {
                MapScreen.sendSms();
                sending = true;
                GameCanvas.resetKeys();
            } else if (GameCanvas.isKeyHeld(8388608)) {
                GameCanvas.resetKeys();

                // Declining prompt 0 returns to the action panel. Declining prompt 1 gives up the
                // battle and goes to menu state 8. Declining prompt 2 opens the shop.
                switch (state) {
                    case 0:
                        setPhase((byte) 5);
                        MapScreen.game.resume();
                        break;

                    case 1: // 放弃复活，返回菜单
                        game.unloadLevel();
                        game.endBattle();
                        Monster.monsterSprites = null;
                        game.battle = null;
                        MapScreen.game.menu.hideDialog();
                        if (MapScreen.game.menu.soundOn) {
                            MapScreen.game.menu.soundPlayer.play(0, true);
                        }
                        GameCanvas.setState((byte) 0);
                        MapScreen.game.menu.setState(8);
                        GameCanvas.suspended = false;
                        break;

                    case 2:
                        setPhase((byte) 4);
                        MapScreen.game.resume();
                        break;
                }
                resetPrompt();
            }
            // The two scroll keys move the most recent ScrollingText entry, and the frame carries
            // on.
            if (GameCanvas.isKeyHeld(4096)) {
                GameCanvas.resetKeys();

                ScrollingText.scrollEntry(ScrollingText.getCount() - 1, false);
            } else if (GameCanvas.isKeyHeld(8192)) {
                GameCanvas.resetKeys();
                ScrollingText.scrollEntry(ScrollingText.getCount() - 1, true);
            }

        }
        // =========================== 检测战斗结束状态 ===========================
        if (battleOver) {
            // After defeat nothing else runs. While the menu dialog is open (the first-launch
            // defeat dialog), its key leaves the battle for menu state 8; otherwise the revive
            // prompt above handles input.
            if (MapScreen.game.menu.dialogOpen) {
                if (GameCanvas.isKeyHeld(65536)) {
                    GameCanvas.resetKeys();
                    game.unloadLevel();
                    game.endBattle();
                    game.battle = null;
                    MapScreen.game.menu.hideDialog();
                    if (MapScreen.game.menu.soundOn) {
                        MapScreen.game.menu.soundPlayer.play(0, true);
                    }
                    GameCanvas.setState((byte) 0);
                    MapScreen.game.menu.setState(8);
                }
            }

            return;
        }
        // =========================== 技能效果 ===========================
        // 特技，屏幕效果时间
        if ((this.shaking) || (this.skillActive)) {
            // A skill resolves after 3000 ms on the player's turn or 1000 ms otherwise; effectDone
            // makes the resolution run only once.
            if (System.currentTimeMillis() - this.startTime > (this.playerTurn ? 3000 : 1000)) {
                if (!this.effectDone) {
                    // 结算技能效果
                    if (this.playerTurn) {
                        // Damage skills put each hit monster into state 1 and phase 3 for its own
                        // update to act on. The single-target branch skips a monster that has
                        // already fallen.
                        if (StaticData.skillData[this.skillId][5] <= 0) {
                            if (this.targetMonster == -1) { // 群体技能
                                for (int j = 0; j < this.monsters.length; j++) {
                                    if (!this.monsters[j].finished) {
                                        this.monsters[j].sprite.stop();
                                        this.monsters[j].setState(1);
                                        this.monsters[j].setPhase(3);
                                    }
                                }
                            } else if (!this.monsters[this.targetMonster].finished) { // 单体技能
                                this.monsters[this.targetMonster].sprite.stop();
                                this.monsters[this.targetMonster].setState(1);
                                this.monsters[this.targetMonster].setPhase(3);
                            }
                        } else if (this.phase != 9) { // 加血技能（物品已在 useItem 中生效）
                            // Heals add skillValue to each living hero picked, all heroes when
                            // targetMonster is -1 or else the hero with that index, capped at max
                            // HP. Items (phase 9) were already applied in useItem.
                            for (int j = 0; j < this.heroes.length; j++) {
                                if ((this.targetMonster == -1 || this.targetMonster == j) && !this.heroes[j].finished) {
                                    this.heroes[j].curHp = Math.min(this.heroes[j].curHp + this.skillValue,
                                            maxHp(this.heroTypes[j], SaveData.grid[this.heroTypes[j]][1]));
                                }
                            }
                        }
                    } else { // 怪物攻击玩家
                        // Monster damage is skillValue percent of the target hero's stored grid
                        // column 2, added to HP: -20 with 150 gives -30. A hero at or below 0 is
                        // clamped to 0 and put into state 3, phase 5.
                        int damage = this.skillValue * SaveData.grid[this.heroTypes[this.targetHero]][2] / 100;

                        if (this.effectPlaces[0] == 4) {
                            this.heroes[this.targetHero].curHp += damage;
                            if (this.heroes[this.targetHero].curHp <= 0) {
                                this.heroes[this.targetHero].curHp = 0;
                                this.heroes[this.targetHero].setState(3);
                                this.heroes[this.targetHero].phase = 5;
                            }
                        } else { // 全体攻击
                            for (int j = 0; j < this.heroes.length; j++) {
                                if (!this.heroes[j].finished) {
                                    this.heroes[j].curHp += damage;
                                    if (this.heroes[j].curHp <= 0) {
                                        this.heroes[j].curHp = 0;
                                        this.heroes[j].setState(3);
                                        this.heroes[j].phase = 5;
                                    }
                                }
                            }
                        }
                    }
                    // Marks the effect as resolved and shows the number.
                    this.effectDone = true;
                    this.showDamage = true;
                }

                // Heals and monster casts hide the number after 4000 ms or 2000 ms respectively. A
                // player damage skill keeps showDamage until something else clears it, such as
                // setPhase.
                if (((StaticData.skillData[this.skillId][5] > 0) || (!this.playerTurn))
                        && (System.currentTimeMillis() - this.startTime > (this.playerTurn ? 4000 : 2000))) {
                    this.showDamage = false;
                }

                // Ends the cast once the number is hidden. Input unblocks, a monster caster
                // returns to phase 0, actionReady drops so gauges charge again, and the action
                // panel returns.
                if (!this.showDamage && this.skillActive) {
                    this.skillActive = false;
                    this.shaking = false;
                    if (this.playerTurn) {
                        this.heroTargeted = false;
                    } else {
                        this.monsters[this.targetMonster].setPhase(0);
                        this.monsterActing = false;
                    }
                    this.actionReady = false;
                    setPhase((byte) 5);
                }
            }
        }
        // Drives a hero's plain attack (state 2) through its phases: 1 is the wind-up, 2 jumps to
        // the target or back home, and 3 is the strike. advance receives the current phase and the
        // next one.
        for (int i = 0; i < this.heroes.length; i++) {
            Level hero;
            switch ((hero = this.heroes[i]).state) {
                case 2:
                    switch (hero.phase) {
                        case 1:
                            hero.advance(hero.phase, 2);
                            break;

                        // The jump is a direct position change. Re-sorting with heroes on top
                        // keeps the moved hero in front of a monster at the same y.
                        case 2: // 移动到目标或返回原位
                            if (!hero.returning) {
                                hero.setPosition(hero.targetX, hero.targetY);
                                hero.session.sortDrawOrder(true);
                                hero.advance(hero.phase, 3);
                            } else {
                                hero.setPosition(hero.homeX, hero.homeY);
                                hero.session.sortDrawOrder(true);
                                hero.advance(hero.phase, 0);
                            }
                            break;

                        case 3:// 攻击动画，命中时怪物后退并计算伤害
                            hero.returning = true;
                            // Three frames before the strike animation ends, the damage number
                            // shows, the target is knocked 10 pixels left of its home, and
                            // computeDamage fills pendingDamage; on other frames the monster
                            // stands at home. returning is set so the next phase-2 pass goes home.
                            if (hero.sprite.getFrameIndex() == hero.sprite.getFrameCount() - 3) {
                                hero.session.showDamage = true;
                                hero.session.monsters[hero.session.targetMonster].setPosition(
                                        hero.session.monsters[hero.session.targetMonster].homeX - 10, hero.session.monsters[hero.session.targetMonster].y);
                                hero.session.computeDamage(1);
                            } else {
                                hero.session.monsters[hero.session.targetMonster].setPosition(
                                        hero.session.monsters[hero.session.targetMonster].homeX, hero.session.monsters[hero.session.targetMonster].y);
                            }
                            hero.advance(hero.phase, 1);
                            break;
                    }
                    break;
            }
        }
        // Monsters advance their own state every frame.
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].update();
        }

        // =========================== 玩家操作 ===========================
        if (!isActing() && actionReady) {
            // Input is read only when nothing is acting and someone is ready. A monster's turn
            // sets monsterActing at the same moment, so this block only serves heroes.
            switch (phase) {
                case 0: // 技能列表
                    // 4259840 is the sum of the bits 4194304 and 65536, so either key confirms.
                    if (GameCanvas.isKeyHeld(4259840)) {
                        GameCanvas.resetKeys();
                        if (heroes[activeHero].hasSkill) {
                            // A hero-side skill starts the cursor at hero 0. A monster-side skill
                            // starts at the first living monster, so at least one monster must be
                            // unfinished or the loop never ends.
                            if (getSkillTarget() % 10 == 1) {
                                cursor = 0;
                            } else {
                                cursor = 0;
                                while (monsters[cursor].finished) {
                                    cursor = (cursor + 1) % monsters.length;
                                }
                            }
                            setPhase((byte) 6);
                        }

                    } else if (GameCanvas.isKeyHeld(8388608)) {
                        GameCanvas.resetKeys();
                        setPhase((byte) 5);
                    }

                    // Scrolling wraps: with 3 skills, up from 0 goes to 2. Up returns at once;
                    // down falls through to the break.
                    if (heroes[activeHero].hasSkill) {
                        int num = SaveData.heroSkills[heroes[activeHero].heroType].size();
                        if (GameCanvas.isKeyHeld(4096)) {
                            GameCanvas.resetKeys();
                            itemCursor = (itemCursor - 1 + num) % num;
                            return;
                        } else if (GameCanvas.isKeyHeld(8192)) {
                            GameCanvas.resetKeys();
                            itemCursor = (itemCursor + 1) % num;
                        }
                    }
                    break;
                case 1: // 选择攻击目标
                    if (GameCanvas.isKeyHeld(4096)) {
                        GameCanvas.resetKeys();
                        // Moves to the previous or next monster, wrapping, and skips fallen ones.
                        cursor = (cursor - 1 + monsterCount) % monsterCount;
                        while (monsters[cursor].finished) {
                            cursor = (cursor - 1 + monsterCount) % monsterCount;
                        }
                        return;
                    } else if (GameCanvas.isKeyHeld(8192)) {
                        GameCanvas.resetKeys();
                        cursor = (cursor + 1) % monsterCount;
                        while (monsters[cursor].finished) {
                            cursor = (cursor + 1) % monsterCount;
                        }
                        return;
                    }

                    // Commits the plain attack. The gauge empties, input locks, and the hero
                    // enters state 2, phase 1, aimed beside the monster.
                    if (GameCanvas.isKeyHeld(65536)) {
                        GameCanvas.resetKeys();
                        targetMonster = cursor;
                        heroes[activeHero].charge = 0;
                        heroTargeted = true;
                        heroes[activeHero].setState(2);
                        heroes[activeHero].phase = 1;
                        // The stand-off distance to the right of the monster depends on the hero's
                        // slot: 50, 40, 65 and 60 pixels for slots 0 to 3, and 0 for any other
                        // slot.
                        int offsetX = 0;
                        switch (activeHero) {
                            case 0:
                                offsetX = 50;
                                break;
                            case 1:
                                offsetX = 40;
                                break;
                            case 2:
                                offsetX = 65;
                                break;
                            case 3:
                                offsetX = 60;
                                break;
                        }

                        // 按英雄调整攻击站位的横向偏移
                        heroes[activeHero].targetX = monsters[targetMonster].x + offsetX;
                        heroes[activeHero].targetY = monsters[targetMonster].y;

                        // Restarts the digit reveal so the coming damage number animates from its
                        // first digit.
                        resetNumberAnim();
                        return;
                    }
                    if (GameCanvas.isKeyHeld(8388608)) {
                        GameCanvas.resetKeys();
                        setPhase((byte) 5);
                        return;
                    }
                    break;
                case 3: // 道具
                    // Entering item targeting resets the cursor to hero 0.
                    if (GameCanvas.isKeyHeld(4259840)) {
                        GameCanvas.resetKeys();
                        if (heroes[activeHero].hasItem) {
                            cursor = 0;
                            setPhase((byte) 9);
                        }
                    } else if (GameCanvas.isKeyHeld(8388608)) {
                        GameCanvas.resetKeys();
                        setPhase((byte) 5);
                    }

                    if (heroes[activeHero].hasItem) {
                        int num = SaveData.items.size();

                        if (GameCanvas.isKeyHeld(4096)) {
                            GameCanvas.resetKeys();
                            itemCursor = (itemCursor - 1 + num) % num;
                            return;
                        } else if (GameCanvas.isKeyHeld(8192)) {
                            GameCanvas.resetKeys();
                            itemCursor = (itemCursor + 1) % num;
                        }
                    }
                    break;

                case 4: // 商店

                    // The back key leaves the shop only when no dialog is open; with one open, the
                    // key is ignored.
                    if (GameCanvas.isKeyHeld(8388608)) {
                        GameCanvas.resetKeys();
                        if (!MapScreen.game.menu.dialogOpen) {
                            setPhase((byte) 5);
                            return;
                        } else {
                            break;
                        }
                    } else if (GameCanvas.isKeyHeld(4096)) {
                        GameCanvas.resetKeys();

                        // Up and down move the dialog's option when a dialog is open and the shop
                        // cursor otherwise, both wrapping over their list length.
                        TextPager.resetMarquee();
                        int count;
                        if (MapScreen.game.menu.dialogOpen) {
                            count = GameText.buyCancelOptions.length;
                        } else {
                            count = StaticData.basicFlaggedIds.length;
                        }

                        if (MapScreen.game.menu.dialogOpen) {
                            MapScreen.game.menu.dialogSelection = (MapScreen.game.menu.dialogSelection - 1 + count) % count;
                        } else {
                            MapScreen.game.menu.cursor = (MapScreen.game.menu.cursor - 1 + count) % count;
                        }
                        return;

                    } else if (GameCanvas.isKeyHeld(8192)) {
                        GameCanvas.resetKeys();
                        TextPager.resetMarquee();
                        int count;
                        if (MapScreen.game.menu.dialogOpen) {
                            count = GameText.buyCancelOptions.length;
                        } else {
                            count = StaticData.basicFlaggedIds.length;
                        }

                        if (MapScreen.game.menu.dialogOpen) {
                            MapScreen.game.menu.dialogSelection = (MapScreen.game.menu.dialogSelection + 1) % count;
                        } else {
                            MapScreen.game.menu.cursor = (MapScreen.game.menu.cursor + 1) % count;
                        }
                        return;

                    } else if (GameCanvas.isKeyHeld(16384)) {
                        GameCanvas.resetKeys();
                        if (!MapScreen.game.menu.dialogOpen) {
                            // Left and right change the current item's quantity within 0 to 9,
                            // wrapping. The total is then recomputed as the sum of price (column
                            // 10) times quantity: quantities {2, 0, 1} at prices 50 and 30 give
                            // 130.
                            MapScreen.game.menu.quantities[MapScreen.game.menu.cursor] = (MapScreen.game.menu.quantities[MapScreen.game.menu.cursor] - 1 + 10) % 10;
                            MapScreen.game.menu.totalPrice = 0;

                            for (int i = 0; i < StaticData.basicFlaggedIds.length; i++) {
                                short[] itemInfo = StaticData.getItemStats(StaticData.basicFlaggedIds[i]);
                                MapScreen.game.menu.totalPrice += itemInfo[10] * MapScreen.game.menu.quantities[i];
                            }
                            return;
                        } else {
                            break;
                        }
                    } else if (GameCanvas.isKeyHeld(32768)) {
                        GameCanvas.resetKeys();
                        if (!MapScreen.game.menu.dialogOpen) {
                            MapScreen.game.menu.quantities[MapScreen.game.menu.cursor] = (MapScreen.game.menu.quantities[MapScreen.game.menu.cursor] + 1) % 10;
                            MapScreen.game.menu.totalPrice = 0;

                            for (int i = 0; i < StaticData.basicFlaggedIds.length; i++) {
                                short[] itemInfo = StaticData.getItemStats(StaticData.basicFlaggedIds[i]);
                                MapScreen.game.menu.totalPrice += itemInfo[10] * MapScreen.game.menu.quantities[i];
                            }

                            return;
                        } else {
                            break;
                        }
                    } else if (GameCanvas.isKeyHeld(4259840)) {
                        GameCanvas.resetKeys();

                        // An empty basket does nothing.
                        if (MapScreen.game.menu.totalPrice == 0) {
                            return;
                        }

                        // Not enough money: the first press opens a dialog. The next press, with
                        // the dialog open, opens the money prompt (state 2) if option 0 was chosen
                        // outside first launch, then closes the dialog.
                        if (MapScreen.game.menu.totalPrice > SaveData.money) {
                            if (MapScreen.game.menu.dialogOpen) {
                                if (!GameView.firstLaunch) {
                                    if (MapScreen.game.menu.dialogSelection == 0) {
                                        this.dialogOpen = true;
                                        MapScreen.game.pause();

                                        state = 2;

                                        GameView.shareIndex = 0;
                                        this.dialogText = PlaceholderFiller.fillPlaceholders(GameText.moneyMessage, 0, SaveData.statusFlags[GameView.shareIndex], GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);
                                    }
                                }
                                MapScreen.game.menu.hideDialog();
                                return;
                            }

                            if (GameView.firstLaunch) {
                                MapScreen.game.menu.showDialog((byte) 2, "银两不够！", GameText.buyCancelOptions);
                            } else {
                                MapScreen.game.menu.showDialog((byte) 1, "您没有足够的银两，需要购买吗？", GameText.buyCancelOptions);
                            }
                            return;

                        }

                        // Enough money: the first press asks for confirmation. The next press pays
                        // and commits the purchase when option 0 is chosen, then closes the
                        // dialog.
                        if (MapScreen.game.menu.dialogOpen) {

                            if (MapScreen.game.menu.dialogSelection == 0) {
                                SaveData.money -= MapScreen.game.menu.totalPrice;
                                MapScreen.game.menu.commitPurchase((byte) 3);
                            }
                            MapScreen.game.menu.hideDialog();
                            return;
                        }

                        MapScreen.game.menu.showDialog((byte) 1, "您确认购买所选物品吗？", GameText.buyCancelOptions);
                    }
                    break;
                case 5:
                    // With a menu dialog open, only its key is handled, and that key closes it.
                    if (MapScreen.game.menu.dialogOpen) {

                        if (GameCanvas.isKeyHeld(65536)) {
                            GameCanvas.resetKeys();
                            MapScreen.game.menu.hideDialog();
                        }

                        return;
                    }
                    // Left and right cycle through the five actions, wrapping.
                    if (GameCanvas.isKeyHeld(16384)) {
                        GameCanvas.resetKeys();
                        menuIndex = (menuIndex - 1 + 5) % 5;
                        return;
                    } else if (GameCanvas.isKeyHeld(32768)) {
                        GameCanvas.resetKeys();
                        menuIndex = (menuIndex + 1) % 5;
                        return;
                    }
                    if (GameCanvas.isKeyHeld(65536)) {
                        GameCanvas.resetKeys();
                        // Confirm places the cursor on the first living monster before branching,
                        // so attack targeting starts on a living monster.
                        cursor = 0;
                        while (monsters[cursor].finished) {
                            cursor = (cursor + 1) % monsterCount;
                        }
                        switch (menuIndex) {
                            case 0:
                                heroes[activeHero].hasSkill = SaveData.heroSkills[heroes[activeHero].heroType].size() > 0;
                                setPhase((byte) 0);
                                break;
                            case 1:
                                cursor = 0;
                                while (monsters[cursor].finished) {
                                    cursor = (cursor + 1) % monsterCount;
                                }
                                setPhase((byte) 1);
                                break;
                            case 2:
                                // An ultimate uses one count and casts the hero's skillId over the
                                // whole side, with shaking. With no counts left, a dialog or the
                                // ultimate-count prompt (state 0) opens.
                                if (SaveData.ultimateCounts[heroTypes[activeHero]] > 0) {
                                    SaveData.ultimateCounts[heroTypes[activeHero]] = SaveData.ultimateCounts[heroTypes[activeHero]] - 1;

                                    menuIndex = 1;
                                    heroes[activeHero].charge = 0;
                                    heroTargeted = true;
                                    startSkill(heroes[activeHero].skillId, -1, true, true);
                                } else {
                                    if (GameView.firstLaunch) {
                                        MapScreen.game.menu.showDialog((byte) 2, "没有终极技能可用，请使用怒气丸！", GameText.buyCancelOptions);
                                    } else {
                                        this.dialogOpen = true;
                                        MapScreen.game.pause();

                                        state = 0;
                                        GameCanvas.suspended = true;
                                        GameView.shareIndex = 8;
                                        this.dialogText = PlaceholderFiller.fillPlaceholders(GameText.attackBoostMessage, 0, SaveData.statusFlags[GameView.shareIndex], GameView.shareGoal - SaveData.statusFlags[GameView.shareIndex]);

                                    }
                                }
                                break;
                            case 3:
                                // Checked when the list opens; update and paint then consult
                                // hasItem before indexing the items.
                                heroes[activeHero].hasItem = SaveData.items.size() > 0;
                                setPhase((byte) 3);
                                break;
                            case 4:
                                setPhase((byte) 4);
                                // The shop loads the current buy counts and resets its scroll
                                // before it is drawn.
                                MapScreen.game.menu.loadBuyCounts((byte) 3);
                                MapScreen.game.menu.resetScroll(5);
                                break;
                        }
                        return;
                    }
                    break;
                case 6:
                    if (MapScreen.game.menu.dialogOpen) {

                        if (GameCanvas.isKeyHeld(65536)) {
                            GameCanvas.resetKeys();
                            MapScreen.game.menu.hideDialog();
                        }

                        return;
                    }
                    // Casting checks MP against skill column 4; a short dialog blocks the cast
                    // when MP is too low. In battleType 3, MP is neither checked nor spent.
                    if (GameCanvas.isKeyHeld(4259840)) {
                        GameCanvas.resetKeys();
                        int code = getSkillId();
                        if ((heroes[activeHero].curMp < StaticData.skillData[code][4]) && (battleType != 3)) {
                            MapScreen.game.menu.showDialog((byte) 2, new StringBuffer().append("魔法值不够！使用该技能需要魔法值").append(StaticData.skillData[code][4]).toString(), null);

                            return;
                        }
                        // A tens digit of 0 means a single target, taken from the cursor;
                        // otherwise the skill hits the whole side (-1).
                        if (getSkillTarget() / 10 == 0) { // 十位为0表示单体技能，需要指定目标
                            this.startSkill(code, this.cursor, false, true);
                        } else {
                            this.startSkill(code, -1, false, true);
                        }
                        heroes[activeHero].charge = 0;

                        if (battleType != 3) {
                            heroes[activeHero].curMp -= StaticData.skillData[code][4];
                        }
                        menuIndex = 1;
                        return;
                    } else if (GameCanvas.isKeyHeld(8388608)) {
                        GameCanvas.resetKeys();
                        setPhase((byte) 0);
                        return;
                    } else if (GameCanvas.isKeyHeld(4096)) {
                        GameCanvas.resetKeys();
                        // Only single-target skills move the cursor, over heroes or monsters as
                        // the ones digit says, skipping fallen ones.
                        if (getSkillTarget() / 10 == 0) {
                            if (getSkillTarget() % 10 == 1) {
                                cursor = (cursor - 1 + heroes.length) % heroes.length;
                                while (heroes[cursor].finished) {
                                    cursor = (cursor - 1 + heroes.length) % heroes.length;
                                }
                            } else {
                                cursor = (cursor - 1 + monsters.length) % monsters.length;
                                while (monsters[cursor].finished) {
                                    cursor = (cursor - 1 + monsters.length) % monsters.length;
                                }
                            }
                        }
                        return;
                    } else if (GameCanvas.isKeyHeld(8192)) {
                        GameCanvas.resetKeys();
                        if (getSkillTarget() / 10 == 0) {
                            if (getSkillTarget() % 10 == 1) {
                                cursor = (cursor + 1) % heroes.length;
                                while (heroes[cursor].finished) {
                                    cursor = (cursor + 1) % heroes.length;
                                }
                            } else {
                                cursor = (cursor + 1) % monsters.length;
                                while (monsters[cursor].finished) {
                                    cursor = (cursor + 1) % monsters.length;
                                }
                            }
                        }
                        return;
                    }
                    break;
                case 9: // 释放物品
                    if (GameCanvas.isKeyHeld(4259840)) {
                        GameCanvas.resetKeys();
                        heroes[activeHero].charge = 0;

                        // An item for one hero makes the cursor hero the active one, so useItem
                        // applies to that hero.
                        if (getItemTarget() == 1) {
                            activeHero = cursor;
                        }
                        useItem();
                        // The count in element 1 is decremented after use, and the entry is
                        // removed at 0. The local reference still supplies the effect id below.
                        byte[] selectedItem = (byte[]) SaveData.items.elementAt(itemCursor);
                        selectedItem[1]--;

                        if (selectedItem[1] <= 0) {
                            SaveData.items.removeElementAt(itemCursor);
                        }

                        // The item's effect skill (column 3) plays over the whole side as its
                        // animation. Since the phase is still 9, update does not add the skill's
                        // heal again.
                        this.startSkill(StaticData.itemStats[selectedItem[0]][3], -1, false, true);

                        menuIndex = 1;
                        return;
                    } else if (GameCanvas.isKeyHeld(8388608)) {
                        GameCanvas.resetKeys();
                        setPhase((byte) 3);
                        return;
                    } else if (GameCanvas.isKeyHeld(4096)) {
                        GameCanvas.resetKeys();

                        if (getItemTarget() == 1) {
                            cursor = (cursor - 1 + heroes.length) % heroes.length;
                            // Fallen heroes are skipped unless the item is a revive (kind 1),
                            // which may target them.
                            while ((heroes[cursor].finished) && (getItemType() != 1)) {
                                cursor = (cursor - 1 + heroes.length) % heroes.length;
                            }
                        }
                        return;
                    } else if (GameCanvas.isKeyHeld(8192)) {
                        GameCanvas.resetKeys();

                        if (getItemTarget() == 1) {
                            cursor = (cursor + 1) % heroes.length;
                            while ((heroes[cursor].finished) && (getItemType() != 1)) {
                                cursor = (cursor + 1) % heroes.length;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returns after input so no gauge charges while a hero waits.
            return;
        }

        // =========================== 行动条蓄力 ===========================
        if (!this.actionReady && !checkBattleEnd()) {
            // Charging runs only when nobody is ready and the battle is not lost.
            BattleScene bs = this;

            // 英雄蓄力
            if (!this.actionReady) {
                // Heroes charge first, and the first living hero at 150 or more becomes active.
                // Otherwise each gains 3 per frame for type 0 and 2 for the other types, so a type
                // 0 hero fills from 0 in 50 frames.
                for (int i = 0; i < bs.heroes.length; i++) {
                    if (bs.heroes[i].state != 3) {
                        if (bs.heroes[i].charge >= 150) {
                            bs.activeHero = i;
                            bs.actionReady = true;
                            break;
                        } else {
                            Level hero = bs.heroes[i];
                            int gain = 0;

                            if (hero.heroType == 0) {
                                gain = 3;
                            } else {
                                gain = 2;
                            }

                            if (hero.charge < 150) {
                                hero.charge += gain;
                            }
                        }
                    }
                }
            }

            /**
             * 怪物蓄力
             */
            if (!this.actionReady) {
                // Reached only when no hero was ready, so heroes win a tie in the same frame. The
                // first monster at 150 energy acts; the others gain energy.
                boolean foundTurn = false;
                for (int i = 0; i < bs.monsters.length; i++) {
                    if (bs.monsters[i].state != 3) {

                        if (bs.monsters[i].energy >= 150) {
                            bs.monsters[i].energy = 0;
                            bs.targetMonster = i;
                            foundTurn = true;
                            bs.actionReady = true;
                            break;
                        } else {
                            bs.monsters[i].gainEnergy();
                        }
                    }
                }

                // The target of the attack is designated
                if (foundTurn) {
                    // 将目标英雄索引随机分配
                    bs.targetHero = MapScreen.randomInt(0, bs.heroes.length - 1);

                    // 跳过阵亡的英雄
                    while (bs.heroes[bs.targetHero].state == 3) {
                        // Rolls again at random until the target hero is not in state 3; this
                        // needs at least one such hero.
                        bs.targetHero = MapScreen.randomInt(0, bs.heroes.length - 1);
                    }

                    // The monster stands left of the hero by half their combined widths: widths 40
                    // and 30 give 35 pixels.
                    bs.monsters[bs.targetMonster].setState(2);
                    bs.monsters[bs.targetMonster].setPhase(1);
                    bs.monsters[bs.targetMonster].setTargetPosition(
                            bs.heroes[bs.targetHero].startX - (bs.monsters[bs.targetMonster].spriteWidth + bs.heroes[bs.targetHero].spriteWidth) / 2,
                            bs.heroes[bs.targetHero].startY);
                    bs.monsters[bs.targetMonster].strike();
                    bs.monsters[bs.targetMonster].energy = 0;
                    bs.monsterActing = true;
                    bs.resetNumberAnim();
                }
            }
        }
        // Clears keys so presses not handled this frame do not carry over.
        GameCanvas.resetKeys();
    }

    public final void setPhase(byte p) {
        // Keys are cleared even when the phase is unchanged. A real change restarts the marquee
        // and hides any number; returning to the action panel also resets the list cursor to 0.
        GameCanvas.resetKeys();
        if (p == this.phase) {
            return;
        }
        this.phase = p;

        if (this.phase == 5) { // 初始重置
            this.itemCursor = 0;
        }
        TextPager.resetMarquee();
        this.showDamage = false;
    }

    public final void moveHeroRight() {
        // Moves the targeted hero 15 pixels right of home; moveHeroLeft puts it back at home. Both
        // keep the current y.
        heroes[targetHero].setPosition(heroes[targetHero].homeX + 15, heroes[targetHero].startY);
    }

    public final void moveHeroLeft() {
        heroes[targetHero].setPosition(heroes[targetHero].homeX, heroes[targetHero].startY);
    }

    /**
     * 画英雄的条
     */
    private void drawHeroPanels(Graphics g) {
        // Lays out one column per hero, using the first portrait's size for every column.
        int heroWidth = heroImages[0].getWidth();
        int heroHeight = heroImages[0].getHeight();
        // Centres three columns with 8-pixel gaps: a 240-pixel screen and 60-pixel portraits give
        // (240-180-16)/2 = 22.
        int startX = (GameCanvas.screenWidth - heroWidth * 3 - 16) / 2;
        int startY = GameCanvas.screenHeight - 78 + 10;

        for (int i = 0; i < heroCount; i++) {
            g.drawImage(heroImages[i], startX, startY, 0);
            /**
             * 画能量条
             */
            int light = heroes[i].charge * barFrame.getWidth() / 150;
            // The dark overlay covers only the uncharged part: charge 75 over a 60-pixel overlay
            // leaves 30 pixels uncovered.
            g.setClip(startX + light, startY, barFrame.getWidth() - light, barFrame.getHeight());
            g.drawImage(barFrame, startX, startY, 0);
            // 恢复裁剪区域
            g.setClip(0, 0, screenWidth, screenHeight);

            // 绘制气血
            int level = SaveData.grid[heroTypes[i]][1];// 角色等级

            // 绘制气血框
            int bar_y = startY + heroImages[i].getHeight() + 4;
            // The bar sits 4 pixels below the portrait, centred vertically on that line, with the
            // icon just to its left.
            g.drawImage(hpIcon, startX - 1, bar_y, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(progressFrame, startX, bar_y, Graphics.VCENTER | Graphics.LEFT);

            // 计算一遍血量公式
            int maxValue = maxHp(heroTypes[i], level);

            // The fill is clipped to curHp over max HP of its width: 75 of 150 shows half.
            g.setClip(startX, 0, heroes[i].curHp * hpBar.getWidth() / maxValue, screenHeight);
            g.drawImage(hpBar, startX, bar_y, Graphics.VCENTER | Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);

            // 绘制主角的气血值
            MapScreen.game.menu.drawNumberText(g, new StringBuffer().append("").append(heroes[i].curHp).append("/").append(maxValue).toString(),
                    startX + hpBar.getWidth() / 2, bar_y + hpBar.getHeight() / 2 + 5, Graphics.HCENTER);

            // 魔法值数值
            int mpMax = maxMp(heroTypes[i], level);
            // The MP bar sits 10 pixels below the HP bar and follows the same clipping rule.
            int mpY = bar_y + hpBar.getHeight() + 10;

            g.drawImage(mpIcon, startX - 1, mpY, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(progressFrame, startX, mpY, Graphics.VCENTER | Graphics.LEFT);

            g.setClip(startX, 0, heroes[i].curMp * mpBar.getWidth() / mpMax, screenHeight);
            g.drawImage(mpBar, startX, mpY, Graphics.VCENTER | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);

            // 绘制魔法值数值
            MapScreen.game.menu.drawNumberText(g, new StringBuffer().append("").append(heroes[i].curMp).append("/").append(mpMax).toString(),
                    startX + hpBar.getWidth() / 2, mpY + hpBar.getHeight() / 2 + 5, Graphics.HCENTER);

            // The next column starts 8 pixels after this portrait.
            startX += heroWidth + 8;
        }
        // The action menu sprite, showing the frame for menuIndex, is drawn only on the action
        // panel when no result or skill is up.
        if ((phase == 5) && (!resultShown) && (!skillActive)) {
            // 绘制操作菜单
            Sprite.drawSprite(g, this.menuSprite, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 78 + 4, menuIndex);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

    }

    private int getSkillTarget() {
        // Target code of the skill under itemCursor in the active hero's list. The ones digit is 0
        // for monsters or 1 for heroes, and a tens digit of 1 means the whole side. The list holds
        // skill ids as objects whose text parses as an int.
        short[] skill = StaticData.getSkillData(Integer.parseInt(SaveData.heroSkills[heroes[activeHero].heroType].elementAt(itemCursor).toString()));
        return skill[2];
    }

    private int getSkillId() {
        // Skill id under itemCursor in the active hero's skill list.
        return Integer.parseInt(SaveData.heroSkills[heroes[activeHero].heroType].elementAt(itemCursor).toString());
    }

    private int getItemTarget() {
        // Target code of the item's effect skill (item column 3), cached in itemTarget for paint.
        byte[] item = (byte[]) SaveData.items.elementAt(itemCursor);
        int sid = StaticData.itemStats[item[0]][3];
        System.out.println((new StringBuffer()).append("sid========").append(sid).toString());

        int data = StaticData.skillData[sid][2];
        System.out.println((new StringBuffer()).append("data=====").append(data).toString());
        this.itemTarget = data;
        return data;
    }

    private int getItemType() {
        // Item kind under itemCursor, cached in itemType.
        byte[] item = (byte[]) SaveData.items.elementAt(itemCursor);
        itemType = StaticData.itemStats[item[0]][1];
        return itemType;
    }

    /**
     * 绘制技能或物品列表
     */
    private void drawItemList(Graphics g, Vector itemVec, int type) {
        // Shows visibleRows entries of the Vector starting at listOffset, highlighting itemCursor.
        // Type 0 entries are skill ids; type 1 entries are {item id, count} byte arrays.
        int itemHeight = font.getHeight();
        int x = (screenWidth - 120) >> 1; // 菜单左坐标
        // The rows, each one font line plus 10 pixels of spacing, are centred vertically in the
        // 78-pixel bottom panel.
        int y = screenHeight - 78 + (78 - itemHeight * visibleRows - 10) / 2;

        g.setFont(font);
        int size = itemVec.size();

        // The window follows the cursor one row at a time. A wrap to the last entry snaps it to
        // the end, and a wrap to 0 snaps it to the top. With 5 entries and 2 rows, up from 0 gives
        // offset 3 and end 4.
        if (itemCursor > listEnd) {
            if (itemCursor == size - 1) {
                listEnd = size - 1;
                listOffset = size - visibleRows;
            } else {
                listEnd++;
                listOffset++;
            }
        } else if (itemCursor < listOffset) {
            if (itemCursor == 0) {
                listOffset = 0;
                listEnd = visibleRows - 1;
            } else {
                listOffset--;
                listEnd--;
            }
        }

        // Arrows above and below show that entries are hidden in that direction.
        if (listOffset > 0) {
            drawArrow(g, 4, 0xFEF6AE, 1, screenWidth >> 1, y - 4);
        }

        for (int i = 0; i < visibleRows; i++) {
            int tx = x;

            int index = listOffset + i;

            if (index < itemVec.size()) {
                if (index == itemCursor) {
                    drawPanel(g, 0xFEF6AE, 0, tx, y, 120, itemHeight, 5);
                } else {
                    drawPanel(g, 0x585555, 0, tx, y, 120, itemHeight, 5);
                }

                String text = null;
                if (type == 0) { // 技能
                    byte skillIndex = Byte.parseByte(itemVec.elementAt(index).toString());
                    text = StaticData.skillNames[skillIndex];
                } else { // 物品选择
                    byte[] item = (byte[]) itemVec.elementAt(index);
                    text = StaticData.itemNames[item[0]];
                    // The selected item's count is drawn above the panel.
                    if (index == itemCursor) {
                        MapScreen.game.menu.drawGlyph(g, screenWidth >> 1, screenHeight - 78 - 18,
                                item[1]);
                    }
                }
                g.setColor(index == itemCursor ? 0xFF0000 : 0xFFFFFF);
                g.drawString(text, tx + (120 - font.stringWidth(text)) / 2, y + 2, 0);
            }

            y += itemHeight + 10;
        }

        if (listEnd < size - 1) {
            drawArrow(g, 4, 0xFEF6AE, 2, screenWidth >> 1, y - 6);
        }
    }

    // up 1/ down 2/ left 3/ right 4;
    private static void drawArrow(Graphics g, int size, int color, int dir, int x, int y) {
        g.setColor(color);

        switch (dir) {
            case 1:// up
                for (int i = 1; i <= size; i++) {
                    g.drawLine(x - (size - i), y - i, x + (size - i), y - i);
                }
                break;

            case 2:// down
                for (int i = 1; i <= size; i++) {
                    g.drawLine(x - (size - i), y + i, x + (size - i), y + i);
                }
                break;

            case 3:// left
                for (int i = 1; i <= size; i++) {
                    g.drawLine(x - i, y - (size - i), x - i, y + (size - i));
                }
                break;

            case 4:// right
                for (int i = 1; i <= size; i++) {
                    g.drawLine(x + i, y - (size - i), x + i, y + (size - i));
                }
        }
    }

    private static void drawPanel(Graphics g, int color, int style, int x, int y, int width, int height, int cond) {
        g.setColor(color);
        // A filled rounded rectangle with a black outline, always 120 pixels wide.
        g.fillRoundRect(x, y, 120, height, 5, 5);
        g.setColor(0x000000);
        g.drawRoundRect(x, y, 120, height, 5, 5);
    }

    private void resetNumberAnim() {
        // Restarts the digit reveal of drawNumber from its first digit at the current time.
        animFrame = 0;
        animTime = System.currentTimeMillis();
    }

    public final void computeDamage(int i) {
        // Fills pendingDamage for a plain attack. For a monster attack (i is 0), damage is attack
        // times (300 minus the hero's defense, grid column 6) over 300, so 60 against 30 gives 54.
        if (i == 0) { // 怪物攻击英雄
            this.pendingDamage = this.monsters[this.targetMonster].attack * (300 - SaveData.grid[this.heroTypes[this.targetHero]][6]) / 300;
            return;
        }

        // For a hero, damage is attack (grid column 5) times (200 minus the monster's defense)
        // over 200, so 40 against 20 gives 36.
        this.pendingDamage = SaveData.grid[this.heroTypes[this.activeHero]][5] * (200 - this.monsters[this.targetMonster].defense) / 200;
    }

    public final void applyDamage(int target) {
        // Subtracts pendingDamage from the target hero, clamping at 0 and setting state 3, phase 5
        // on a kill. The other branch subtracts it from the target monster's hp, with no clamp
        // here.
        if (target == 0) {// 0是怪物攻击英雄
            heroes[targetHero].curHp -= this.pendingDamage;

            if (heroes[targetHero].curHp <= 0) {
                heroes[targetHero].curHp = 0;
                heroes[targetHero].setState(3);
                heroes[targetHero].phase = 5;
            }
        } else {// 英雄攻击怪物
            monsters[targetMonster].hp -= this.pendingDamage;
        }
    }

    /**
     * Draws a sign cell and then the digits of numStr, centred on x and bottom-aligned at baseY,
     * revealing one more digit every 100 ms. The newest digit is offset for its first 50 ms. Each
     * character must be a decimal digit or parseInt throws.
     */
    private void drawNumber(Graphics g, String numStr, int sign, int x, int baseY) {

        // The sheet is cut into 12 cells once; later calls reuse the cells.
        if (numberSheet == null && digitImages == null) {
            numberSheet = PackageLoader.loadImage("number");
            digitWidth = numberSheet.getWidth() / 12;
            digitHeight = numberSheet.getHeight();
            digitImages = new Image[12];

            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = Image.createImage(numberSheet, digitWidth * i, 0, digitWidth, digitHeight, 0);
            }

            numberSheet = null;
        }

        // The width reserves one cell for the sign: "123" with 8-pixel cells is 32 pixels wide and
        // starts 16 pixels left of x.
        int totalWidth = digitWidth * (numStr.length() + 1);
        int startX = x - totalWidth / 2;
        g.drawImage(digitImages[sign == 0 ? 11 : 10], startX, baseY, Graphics.BOTTOM | Graphics.LEFT);

        int startXNum = startX + digitWidth;

        boolean finished = animFrame == numStr.length();

        // When the modulo wraps to 0, the last digit has been reached, so animFrame is set to the
        // length, which marks the number finished. A one-digit number is complete after its first
        // step; before that step only the sign shows.
        if (System.currentTimeMillis() - animTime > 100L && !finished) {
            animFrame = (animFrame + 1) % numStr.length();
            if (animFrame == 0) {
                animFrame = numStr.length();
            }

            animTime = System.currentTimeMillis();
        }

        for (int i = 0; i < animFrame; i++) {
            int digit = Integer.parseInt(new StringBuffer().append("").append(numStr.charAt(i)).toString());

            if (!finished) {
                if (i == animFrame - 1) {
                    // The newest digit is offset by (i+1)*4 pixels, up for even i and down for odd
                    // i: digit 0 rises 4 pixels and digit 1 drops 8.
                    if (System.currentTimeMillis() - animTime < 50L) {
                        g.drawImage(digitImages[digit], startXNum + i * digitWidth,
                                baseY - ((i % 2 == 0 ? 1 : -1) * (i + 1) << 2), Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawImage(digitImages[digit], startXNum + i * digitWidth, baseY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    g.drawImage(digitImages[digit], startXNum + i * digitWidth, baseY, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                g.drawImage(digitImages[digit], startXNum + i * digitWidth, baseY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /** 升级经验值 */
    public static int expForLevel(int level) {
        // Experience needed to reach the given level from the one below: level squared plus 40 per
        // level, so level 5 needs 225.
        return level * level + level * 40;
    }

    /** 检查是否升级，返回新等级和剩余经验 */
    private static int[] checkLevelUp(int level, int exp) {
        // Spends experience on as many levels as it covers. Each step costs n squared plus 8n plus
        // 32n for the next level n, the same as expForLevel, and only strictly more experience
        // than the cost levels up. Level 1 with 130 pays 84 for level 2, leaving 46, which is
        // under the 129 for level 3, so it returns {2, 46}. If no level is gained it returns null.
        int nowLevel = level;
        int remainingExp = exp;
        while (remainingExp > (nowLevel + 1) * (nowLevel + 1) + (nowLevel + 1) * 40) {
            remainingExp -= ((nowLevel + 1) * (nowLevel + 1) + ((nowLevel + 1) << 3) + ((nowLevel + 1) << 5));
            nowLevel++;
        }

        if (nowLevel == level) {
            return null;
        }

        return new int[]{nowLevel, remainingExp};
    }

    private static int attackPower(int heroType, int level) {
        int power = 0;
        switch (heroType) {
            case 0:
                power = 40;
                break;
            case 1:
                power = 18;
                break;
            case 2:
                power = 35;
                break;
            case 3:
                power = 21;
                break;
        }
        int result = 0;
        // The level curve is level*((level-1)*8+100)/100 plus the type's base, which is 0 for an
        // unknown type. Level 5 for type 0 gives 5*132/100 = 6, plus 40 is 46. An equipment slot
        // holding -1 is empty; any other item adds its itemStats column 6.
        result = level * ((level - 1 << 3) + 100) / 100 + power;

        for (int i = 0; i < SaveData.equipment[heroType].length; i++) {
            byte item = SaveData.equipment[heroType][i];
            if (item != -1) {
                result += StaticData.itemStats[item][6];
            }
        }
        return result;
    }

    /**
     * 最大血量
     */
    public static int maxHp(int heroType, int level) {
        int baseHp = 0;
        switch (heroType) {
            case 0:
                baseHp = 30;
                break;
            case 1:
                baseHp = 20;
                break;
            case 2:
                baseHp = 40;
                break;
            case 3:
                baseHp = 50;
                break;
        }
        int result = 0;
        // Base plus level*(level+10), then each equipped item's column 4: type 1 at level 5 has
        // 20+75 = 95 before equipment.
        result = baseHp + level * (level + 10);

        // 血量的装备加成。
        for (int i = 0; i < SaveData.equipment[heroType].length; i++) {
            byte item = SaveData.equipment[heroType][i];
            if (item != -1) {
                result += StaticData.itemStats[item][4];
            }
        }
        return result;
    }

    /** 最大魔法值 */
    public static int maxMp(int heroType, int level) {
        int baseMp = 0;
        switch (heroType) {
            case 0:
                baseMp = 25;
                break;
            case 1:
                baseMp = 20;
                break;
            case 2:
                baseMp = 35;
                break;
            case 3:
                baseMp = 23;
                break;
        }
        int result = 0;
        // level*3*(level+20)/10 plus base, then each equipped item's column 5: type 0 at level 5
        // gives 375/10 = 37, plus 25 is 62.
        result = level * 3 * (level + 20) / 10 + baseMp;

        for (int i = 0; i < SaveData.equipment[heroType].length; i++) {
            byte item = SaveData.equipment[heroType][i];
            if (item != -1) {
                result += StaticData.itemStats[item][5];
            }

        }
        return result;
    }

    /** 防御力 */
    private static int defensePower(int heroType, int level) {
        int baseDefense = 0;
        switch (heroType) {
            case 0:
                baseDefense = 20;
                break;
            case 1:
                baseDefense = 15;
                break;
            case 2:
                baseDefense = 30;
                break;
            case 3:
                baseDefense = 13;
                break;
        }
        int result = 0;
        // Base plus level, then each equipped item's column 7: type 2 at level 5 has 35 before
        // equipment.
        result = baseDefense + level;
        for (int i = 0; i < SaveData.equipment[heroType].length; i++) {
            byte item = SaveData.equipment[heroType][i];
            if (item != -1) {
                result += StaticData.itemStats[item][7];
            }
        }
        return result;
    }
}
