import static org.junit.Assert.assertEquals;

import game.core.GameState;
import org.junit.Test;

/** Clearing the last chapter: the staff roll from end.xtx, then screen 17, then the title. */
public class EndingTest
{
    @Test
    public void clearingTheLastChapterShowsTheEnding() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;

        // In the last chapter, the reward of its last task marks the chapter cleared, as
        // handleTaskRewardKey does through setLevelUp; the play frame then routes to the ending.
        game.level = 9;
        game.alertLevel = 1;
        GameHarness.waitForState(15, 10000);
        assertEquals("全剧终", game.endText[0]);
        GameHarness.waitForState(17, 20000);
        GameHarness.waitForState(3, 20000);
        assertEquals(9, game.level);
    }
}
