import static org.junit.Assert.assertEquals;

import game.core.GameState;
import org.junit.Test;

/** New game over a save: the restart prompt; no keeps the save, yes starts afresh, as hero 0. */
public class RestartPromptTest
{
    @Test
    public void newGameOverASaveAsksFirstAndYesStartsAfresh() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;
        game.gold = 1234;
        // Hero 1 unlocked by five of its cards, and in play.
        game.cardCounts[0] = 5;
        game.heroIndex = 1;
        GameHarness.saveToChapterSelect();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4, 3000);

        // With a save, New game asks first; right soft (no) goes back to the menu.
        GameHarness.openMenuEntry(0);
        GameHarness.waitForState(5, 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4, 3000);
        assertEquals(1234, game.gold);

        // Yes wipes the saved progress and starts chapter 1.
        GameHarness.openMenuEntry(0);
        GameHarness.waitForState(5, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(13, 15000);
        assertEquals(5000, game.gold);
        assertEquals("the wiped save no longer unlocks hero 1", 0, game.heroIndex);
    }
}
