import static org.junit.Assert.assertEquals;

import game.core.GameState;
import java.util.Random;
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
        game.slotRequired[2] = 0;                        // chapter 3 is open

        // System menu, "back to chapter select": saves, then opens chapter select.
        GameHarness.saveToChapterSelect();

        // Back at the main menu, Continue reads the save again.
        game.gold = 1;
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4, 3000);
        GameHarness.openMenuEntry(1);
        GameHarness.waitForState(21, 3000);
        assertEquals(1234, game.gold);

        // 5 starts chapter 3: stage loading, then its story; 0, 0 shows a hint (seed 11 picks 10,
        // past the tutorial's steps: a tips.xtx line), and 0 returns to play.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(13, 15000);
        GameState.RND = new Random(11);
        GameHarness.skipStory(0);
        GameHarness.waitForState(19, 3000);
        assertEquals(10, game.tutorialStep);
        GameHarness.press(GameHarness.ZERO);
        GameHarness.waitForState(8, 3000);
    }
}
