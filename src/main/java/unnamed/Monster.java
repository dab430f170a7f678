/*
 * Holds one battle enemy whose stats come from a row of StaticData.monsterStats and whose sprites
 * are built from sheets cached per type in static fields. setTargetPosition must come before
 * strike, because strike jumps to the stored target and starts the scene's damage step. Each
 * frame, update watches the sprite's finished flag to end an action and hand control back to the
 * scene with setPhase(5), and it moves the monster to state 3 once hp falls to zero or below.
 * render draws the body and HP bar, or the death effect until it ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster {
  int state = 0;         // 3 = dead
  /**
   * Sub-step within a state; update's state 2 acts only on phase 1, and render passes it to
   * drawSprite as the frame argument.
   */
  private int phase = 0;
  private static Sprite xiaoshiSprite = null; // death effect sprite
  int index = 0;         // row in the monster stats table
  boolean finished = false;
  int x = 0;
  int y = 0;
  int spriteWidth = 0;
  int barOffset = 0;     // HP bar Y offset above sprite

  int hp = 0;
  int attack = 0;
  int defense = 0;

  /**
   * Home position recorded at construction; the state 2 ending moves the monster back here.
   */
  int homeX = 0;
  private int homeY = 0;
  private int targetX = 0;
  private int targetY = 0;
  int energy = 0;        // turn energy (0-150)
  Sprite sprite = null;
  private Sprite deathSprite = null;
  private BattleScene scene = null;
  /**
   * Sheets indexed by the type in column 7 of the stats row; the array has 22 slots, so the type
   * must lie in 0..21.
   */
  public static Sprite[] monsterSprites = null;
  private static boolean assetsLoaded = false;

  public Monster(BattleScene scene, int index, int x, int y) {
    this.scene = scene;
    this.index = index;
    this.x = x;
    this.homeX = x;
    this.y = y;
    this.homeY = y;

    // Load shared xiaoshi (death) sprite once
    if (xiaoshiSprite == null) {
      xiaoshiSprite = new Sprite("xiaoshi.bin", "xiaoshi.png");
      xiaoshiSprite.markLoaded(true);
    }

    // Monster type: monsterStats[index][7]
    short type = StaticData.monsterStats[index][7];

    // Load monster sprite sheet once per type
    if (monsterSprites == null) {
      // Created once and shared by every Monster, so each type's sheet is loaded only on first
      // use.
      monsterSprites = new Sprite[22];
    }
    if (monsterSprites[type] == null) {
      monsterSprites[type] = new Sprite("diren" + type + ".bin", "diren" + type + ".png");
      monsterSprites[type].markLoaded(true);
    }

    if (this.sprite == null) {
      // Frame 0's width and height are stored here; the height later places the HP bar above the
      // sprite.
      this.sprite = new Sprite(monsterSprites[type]);
      this.sprite.markLoaded(true);
      this.spriteWidth = this.sprite.getWidth(0);
      this.barOffset = this.sprite.getHeight(0);
    }

    // Death effect sprite (copy of the shared one)
    if (this.deathSprite == null) {
      this.deathSprite = new Sprite(xiaoshiSprite);
      this.deathSprite.markLoaded(true);
    }

    // Columns 1, 2 and 3 give starting hp, attack and defense; render reads column 1 again as the
    // maximum HP.
    this.hp = StaticData.monsterStats[index][1];
    this.attack = StaticData.monsterStats[index][2];
    this.defense = StaticData.monsterStats[index][3];
  }

  /** Gain turn energy each turn. */
  public final void gainEnergy() {
    int e = this.energy;
    // Adds 2 only while below 150, so 148 becomes 150 and stops, while 149 becomes 151.
    if(e < 150) e += 2;
    this.energy = e;
  }

  /** Moves to the target position and notifies the scene. */
  public final void strike() {
    // Jumps straight to the target stored by setTargetPosition, re-sorts drawing, then lets the
    // scene move the hero and compute damage.
    this.setPosition(this.targetX, this.targetY);
    this.scene.sortDrawOrder(false);
    this.scene.showDamage = true;
    this.scene.moveHeroRight();
    this.scene.computeDamage(0);
  }

  public final void update() {
    switch(this.state) {
      case 1:
        // When the state-1 animation ends, hp grows by the scene's skillValue and the monster goes
        // back to state 0.
        if(this.sprite.finished) {
          this.scene.showDamage = false;
          this.sprite.stop();
          this.hp += this.scene.skillValue;
          this.state = 0;
          this.phase = 0;
        }
        break;
      case 2:
        switch(this.phase) {
          case 1:
          if(this.sprite.finished) {
            this.sprite.stop();
            // Damage is applied before the monster returns home and the scene's acting flags are
            // cleared; setPhase(5) runs last, after those flags are reset.
            this.scene.applyDamage(0);
            this.scene.moveHeroLeft();
            this.setPosition(this.homeX, this.homeY);
            this.scene.sortDrawOrder(false);
            this.scene.monsterActing = false;
            this.scene.actionReady = false;
            this.phase = 0;
            this.state = 0;
            this.scene.setPhase((byte)5);
          }
          break;
        }
        break;
      // State 0 and any unlisted state land here; hp at or below zero awards experience for this
      // stats row once, because update never leaves state 3.
      default:
        if(this.hp <= 0) {
          this.scene.addExperience(this.index);
          this.state = 3;
        }
        break;
      // State 3 needs no per-frame logic; render plays the death effect.
      case 3:
    }
  }

  public final void render(Graphics g) {
    if(this.state != 3) {
      // Draw monster sprite
      Sprite.drawSprite(g, this.sprite, this.x, this.y, this.phase);

      // Draw HP bar above sprite (relative to this monster's Y position)
      int cx = this.x;
      int barY = this.y - this.barOffset;
      int maxHp = StaticData.monsterStats[this.index][1];

      // White background, red fill clipped to the remaining HP
      g.setColor(16777215);
      g.fillRect(cx - 25, barY, 50, 4);
      // The clip width scales hp to 50 pixels: hp 30 of max 120 gives 30*50/120 = 12, so only the
      // left 12 pixels of red show.
      g.setClip(cx - 25, 0, this.hp * 50 / maxHp, GameCanvas.screenHeight);
      g.setColor(16711680);
      g.fillRect(cx - 25, barY, 50, 4);
      // Restores the full-screen clip so later drawing is not cut off.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      g.drawRect(cx - 25, barY, 50, 4);
    } else if(!this.finished) {
      // Draw death effect (xiaoshi animation)
      Sprite.drawSprite(g, this.deathSprite, this.x, this.y, 0);

      // Setting finished stops the effect from being drawn or handled again, so rewards and
      // setPhase(5) run once.
      if(this.deathSprite.finished) {
        this.finished = true;
        this.scene.heroTargeted = false;

        if(this.scene.grantRewards()) {
          TextPager.clearAll();
        }
        this.scene.setPhase((byte)5);
      }
    }
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void setTargetPosition(int x, int y) {
    this.targetX = x;
    this.targetY = y;
  }

  public final void setState(int s) {
    this.state = s;
  }

  public final void setPhase(int p) {
    this.phase = p;
  }
}
