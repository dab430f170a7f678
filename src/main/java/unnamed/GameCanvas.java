/*
 * Runs the game on a full-screen canvas. The constructor loads data, builds the menu view and the
 * map screen, and then starts a thread that runs a frame loop of about 80 ms until running is
 * cleared. The static state byte chooses what updates in run and what paints in paint: 0 is the
 * menu, 2 is map play and 3 is a pause screen, while 1 switches to 2 on the next paint. Key
 * presses are folded into static bit masks, which code polls through isKeyHeld and anyKeyHeld and
 * clears with resetKeys. Visibility and pause callbacks stop and restart the menu's music.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
  implements Runnable
{
    public static MIDlet midlet = null;
    /**
     * Clearing this ends the frame loop after its current frame, and the loop then calls
     * notifyDestroyed.
     */
    public static boolean running = true;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static SaveData saveData = null;
    public Vector items = new Vector();
    public static byte state = 0;
    public GameView menu = null;
    public MapScreen play = null;
    /**
     * Bits of every key pressed since the last resetKeys; isKeyHeld and anyKeyHeld read keyMask
     * instead.
     */
    private static int keyFlags;
    private static int keyExtra;
    private static int keyMask;
    /**
     * When true, showNotify does not restart the music.
     */
    public static boolean suspended = false;

     public GameCanvas(MIDlet owner)
   {
     midlet = owner;
     setFullScreenMode(true);
     SaveData.loadConstant();
     // The logical screen size is fixed at 240 by 320 instead of being read from the canvas.
     screenWidth = 240;
     screenHeight = 320;
     StaticData.loadData();
     state = 0;
     this.menu = new GameView(this);
     this.play = new MapScreen(this);
     // The thread is started last, so menu and play already exist before the first frame runs.
     new Thread(this).start();
   }

   public final void run()
   {
    long lastTime = System.currentTimeMillis();
    while (running)
    {
      long frameStart = System.currentTimeMillis();
      // Any exception from an update is swallowed so one bad frame does not stop the loop, and the
      // frame is still repainted.
      try {
        // Milliseconds since the previous frame began, passed to the update methods; the first
        // frame gets about 0.
        int elapsed = (int)(frameStart - lastTime);
        switch (state)
        {
        case 0:
          if (this.menu == null)
            break;
          this.menu.update(elapsed); break;
        case 2:
          this.play.update(elapsed); break;
        case 3:
          // The pause screen waits for the star key (bit 1024). It then restarts the current track
          // if sound is on, returns to the menu state and clears the key bits so the menu does not
          // see that press.
          if (!isKeyHeld(1024)) break;
          if (this.menu.soundOn)
            this.menu.soundPlayer.play(this.menu.soundPlayer.getPlayingIndex(), true);
          state = 0;
          resetKeys();
        // State 1 needs no update; paint moves it to 2.
        case 1:
        }
      }
      catch (Exception ignored)
      {
      }
      lastTime = frameStart;
      repaint();
      // serviceRepaints blocks until paint has run, so drawing time is counted in the frame before
      // the sleep is worked out.
      serviceRepaints();
      // Each frame aims at 80 ms: a frame whose work took 30 ms sleeps 50 ms, and a frame over
      // budget still sleeps 1 ms.
      long sleepTime = 80L;
      long spent = System.currentTimeMillis() - frameStart;
      sleepTime -= spent;
      if (sleepTime < 1L) sleepTime = 1L;
      try
      {
        Thread.sleep(sleepTime);
      } catch (Exception ignored) {
      }
    }
    // Reached only after running becomes false.
    midlet.notifyDestroyed();
  }

  public final void pointerPressed(int x, int y)
  {
  }

  public final void pointerReleased(int x, int y)
  {
  }

  protected final void paint(Graphics graphics)
  {
    switch (state)
    {
    case 0:
      if (this.menu == null) break;
      this.menu.paint(graphics);
      return;
    // State 1 paints nothing and switches to play, so play starts with the next frame's update.
    case 1:
      state = 2;
      return;
    case 2:
      if (this.play == null) break;
      this.play.paint(graphics);
      return;
    // Fills the whole logical screen black and draws the white prompt centred horizontally, with
    // its top edge at mid-height; run leaves this state on the star key.
    case 3:
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString(" 按*继续游戏 ", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public static void setState(byte newState)
  {
    state = newState;
  }

  /**
   * Clears every recorded key bit; keyReleased clears bits only while play is busy, so a pressed
   * key's bit stays set until this is called.
   */
  public static void resetKeys()
  {
    keyFlags = (keyExtra = 0);
    keyMask = 0;
  }

  protected final void keyPressed(int keyCode)
  {
    // Presses are dropped entirely while the map screen is in sub-state 3 and no battle animation
    // is running.
    if ((this.play != null) && (this.play.subState == 3) && (!MapScreen.inBattleAnim)) {
      return;
    }
    int action = 0;
    // getGameAction can throw for a code it does not accept; the action then stays 0.
    try {
      action = getGameAction(keyCode);
    } catch (Exception ignored) {
    }
    // flag is the bit added to keyFlags and mask the bit added to keyMask. Number keys 2, 4, 5, 6
    // and 8 set the up, left, fire, right and down mask bits, so isKeyHeld treats them like the
    // direction and fire keys.
    int flag = 0;
    int mask = 0;
    switch (keyCode) {
    // These negative codes get bits above every game-action bit.
    case -11:
      flag = 2097152; mask = 2097152; break;
    case -8:
      flag = 16777216; mask = 16777216; break;
    case -7:
      flag = 8388608; mask = 8388608; break;
    case -6:
      flag = 4194304; mask = 4194304; break;
    case Canvas.KEY_POUND:
      flag = 2048; mask = 2048; break;
    case Canvas.KEY_STAR:
      flag = 1024; mask = 1024; break;
    case Canvas.KEY_NUM0:
      flag = 1; mask = 1; break;
    case Canvas.KEY_NUM1:
      flag = 2; mask = 2; break;
    case Canvas.KEY_NUM2:
      flag = 4; mask = 4096; break;
    case Canvas.KEY_NUM3:
      flag = 8; mask = 8; break;
    case Canvas.KEY_NUM4:
      flag = 16; mask = 16384; break;
    case Canvas.KEY_NUM5:
      flag = 32; mask = 65536; break;
    case Canvas.KEY_NUM6:
      flag = 64; mask = 32768; break;
    case Canvas.KEY_NUM7:
      flag = 128; mask = 128; break;
    case Canvas.KEY_NUM8:
      flag = 256; mask = 8192; break;
    case Canvas.KEY_NUM9:
      flag = 512; mask = 512; break;
    }
    // Game actions are consulted only for codes that got no bit above, so a number key records
    // just its own bits.
    if ((flag == 0) && (action != 0))
      switch (action)
      {
      case Canvas.UP:
        flag = 4096; mask = 4096; break;
      case Canvas.LEFT:
        flag = 16384; mask = 16384; break;
      case Canvas.RIGHT:
        flag = 32768; mask = 32768; break;
      case Canvas.DOWN:
        flag = 8192; mask = 8192; break;
      case Canvas.FIRE:
        flag = 65536; mask = 65536; break;
      case Canvas.GAME_A:
        flag = 131072; mask = 131072; break;
      case Canvas.GAME_B:
        flag = 262144; mask = 262144; break;
      case Canvas.GAME_C:
        flag = 524288; mask = 524288; break;
      case Canvas.GAME_D:
        flag = 1048576; mask = 1048576; break;
      // Action values 3, 4 and 7 record nothing.
      case 3:
      case 4:
      case 7:
      }
    // Bits only accumulate here; nothing in this method clears them.
    keyFlags |= flag;
    if (mask != 0)
      keyMask |= mask; 
  }

  /**
   * Releases clear all bits only while the map screen reports busy; otherwise the released key's
   * bit stays set.
   */
  protected final void keyReleased(int keyCode) { if ((this.play != null) && (this.play.isBusy()))
      resetKeys();
  }

  public static final boolean anyKeyHeld()
  {
    return keyMask != 0;
  }

  /**
   * True when any bit of the given mask is set, so a mask of several bits tests whether any of
   * those keys was pressed since the last reset.
   */
  public static final boolean isKeyHeld(int mask)
  {
    return (keyMask & mask) != 0;
  }

  /**
   * hideNotify and pause stop the music only when sound is on.
   */
  public final void hideNotify()
  {
    if (this.menu.soundOn)
      this.menu.soundPlayer.stop();
  }

  public final void pause()
  {
    if (this.menu.soundOn)
      this.menu.soundPlayer.stop();
  }

  /**
   * Restarts the track reported by getPlayingIndex with the second argument true, as the pause
   * screen does.
   */
  public final void resume()
  {
    if (this.menu.soundOn)
      this.menu.soundPlayer.play(this.menu.soundPlayer.getPlayingIndex(), true);
  }

  /**
   * Reappearing restarts the music unless suspended is set.
   */
  protected final void showNotify()
  {
    if (!suspended)
      resume();
  }
}
