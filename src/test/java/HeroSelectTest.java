import static org.junit.Assert.assertEquals;

import game.core.GameData;
import game.core.GameState;
import org.junit.Test;

/** Hero select, from the prompt after a task is taken: a locked hero only gives its notice; an unlocked one shows its quote and, confirmed, becomes the player. */
public class HeroSelectTest
{
    @Test
    public void confirmedHeroReplacesThePlayer() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;
        game.hitCounters[0] = 5;                         // hero 1's five cards are collected

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(25, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);        // change the hero
        GameHarness.waitForState(23, 5000);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, game.introPhase);                // hero 2 is still locked

        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.introPhase);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(8, 5000);
        assertEquals(1, game.heroIndex);
        assertEquals(GameData.actionRows[game.charFrames[1] * GameData.ACTION_COUNT], game.player.sequenceId);
    }
}
