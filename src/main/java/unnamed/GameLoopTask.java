/*
 * A Runnable whose run calls init on the screen's battle, and does nothing when none is set.
 */
package unnamed;

/**
 * 在后台线程中加载战斗
 */
public final class GameLoopTask implements Runnable {
    private MapScreen game;

    public GameLoopTask(MapScreen game) {
        this.game = game;
    }

    public final void run() {
        if (game.battle != null) {
            game.battle.init();
        }
    }
}
