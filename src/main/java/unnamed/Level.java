/*
 * Holds one hero's state for a battle and steps its attack animation. The constructor places the
 * hero at its home cell, builds its sprite from a per-type cache shared by every hero of that
 * type, and reads HP and MP from SaveData. advance is then called with a pair of phases; it moves
 * on only once the current animation has played. Its step back to phase 0 hands the hit to the
 * battle and ends the action. setState is the only place that keeps finished in step with state 3.
 */
package unnamed;

/**
 * 战斗中的英雄
 */
public final class Level {
    /** 所在的战斗 */
    BattleScene session = null;
    /** 英雄编号 */
    int heroType = 0;
    Sprite sprite = null;
    /** 动画编号：0站立，1准备，2冲刺，3攻击，5阵亡 */
    int phase = 0;
    /** 0待机，2行动，3阵亡 */
    int state = 0;
    boolean finished = false;
    /** 绘制位置 */
    int startX = 0;
    int startY = 0;
    /** 原位 */
    int homeX = 0;
    int homeY = 0;
    /** 近身攻击的位置 */
    int targetX = 0;
    int targetY = 0;
    /** 已经出手，正在返回 */
    boolean returning = false;
    int spriteHeight = 0;
    int spriteWidth = 0;
    int curHp = 0;
    int curMp = 0;
    /** 行动条 (0-150) */
    int charge = 0;
    boolean hasSkill = false;
    boolean hasItem = false;
    /** 终极技能 */
    int skillId = 0;

    private static Sprite[] heroSprites = new Sprite[4];

    public Level(BattleScene session, int heroType, int x, int y) {
        this.session = session;
        this.heroType = heroType;
        this.homeX = x;
        this.homeY = y;
        setPosition(x, y);
        // Only the first hero of a type loads the files; later heroes build their Sprite from the
        // cached one.
        if (heroSprites[heroType] == null) {
            heroSprites[heroType] = new Sprite("juese" + heroType + ".bin", "juese" + heroType + ".png");
            heroSprites[heroType].markLoaded(true);
        }
        this.sprite = new Sprite(heroSprites[heroType]);
        this.spriteHeight = this.sprite.getHeight(0);
        this.spriteWidth = this.sprite.getWidth(0);
        this.curHp = SaveData.grid[heroType][2];
        this.curMp = SaveData.grid[heroType][3];
        // The ultimate id follows the type, e.g. hero 1 gets 21.
        this.skillId = 20 + heroType;
        // A hero saved with zero or negative HP enters already fallen: HP 0, state 3 and therefore
        // finished, death animation.
        if (this.curHp <= 0) {
            this.curHp = 0;
            setState(3);
            this.phase = 5;
        }
    }

    public final void setState(int s) {
        this.state = s;
        this.finished = s == 3;
    }

    public final void setPosition(int x, int y) {
        this.startX = x;
        this.startY = y;
    }

    /** 当前动画播完后进入下一步；回到原位时结束本次攻击 */
    public final void advance(int cur, int next) {
        // Returns until the hero is in phase cur and its sprite has finished, so repeated calls
        // wait out the animation.
        if (this.phase != cur || !this.sprite.finished) {
            return;
        }
        this.phase = next;
        // Reaching phase 0 means the hero is back home: the damage is applied, the battle's
        // targeting flags clear, the battle goes to phase 5 and the hero is idle again.
        if (next == 0) {
            this.session.applyDamage(1);
            this.session.heroTargeted = false;
            this.session.actionReady = false;
            this.session.setPhase((byte) 5);
            this.returning = false;
            setState(0);
        }
    }
}
