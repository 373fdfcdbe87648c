import static org.junit.Assert.assertEquals;

import game.core.GameState;
import org.junit.Test;

/** Saving from the system menu, continuing from the main menu and chapter select. */
public class SaveAndContinueTest
{
    @Test
    public void savedProgressIsReadBackOnContinue() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;
        game.gold = 1234;

        // System menu, "back to chapter select": saves, then opens chapter select.
        GameHarness.saveToChapterSelect();

        // Back at the main menu, Continue reads the save again.
        game.gold = 1;
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4, 3000);
        GameHarness.openMenuEntry(1);
        GameHarness.waitForState(21, 3000);
        assertEquals(1234, game.gold);

        // 5 starts the open chapter: stage loading, then its story.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(13, 15000);
    }
}
