package play;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsIntoTheMainMenu() throws Exception {
        Game.start();
        Game.await("channel screen", 5000, () -> Game.num(Game.menu(), "state") == 11);
        Game.shot("channel");
        Game.await("sound question", 12000, () -> Game.num(Game.menu(), "state") == 13);
        Game.shot("sound");
        Game.press(Game.RSK);
        Game.await("title", 3000, () -> Game.num(Game.menu(), "state") == 8);
        Game.await("menu shown", 15000, () -> (Boolean) Game.get(Game.menu(), "itemListShown"));
        Game.shot("title");
        assertEquals(0, Game.num(Game.menu(), "cursor"));
    }
}
