import static org.junit.Assert.assertEquals;

import game.core.GameData;
import game.core.GameState;
import org.junit.Test;

/**
 * Chapter 2's task list (a task not yet unlocked only gives its notice) and hero select from the
 * prompt after a task is taken: a locked hero only gives its notice; an unlocked one shows its
 * quote and, confirmed, becomes the player.
 */
public class TaskListAndHeroSelectTest
{
    @Test
    public void lockedTasksAndHeroesAndTheHeroSwitch() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;
        game.slotRequired[1] = 0;                        // chapter 2 is open
        game.hitCounters[0] = 5;                         // hero 1's five cards are collected

        GameHarness.saveToChapterSelect();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.skipStory(15000);
        GameHarness.waitForState(8, 5000);

        // From chapter 2 on the giver opens the chapter's task list; only its first task is open.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(25, 3000);
        assertEquals(0, game.musicId);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, game.musicId);
        assertEquals(19, game.bossState);                // its notice, on the list
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.musicId);                   // its details
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);        // taken; change the hero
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
