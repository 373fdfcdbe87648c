import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.core.GameData;
import game.core.GameState;
import org.junit.Test;

/**
 * Chapter 2's task list (it wraps; a task not yet unlocked only gives its notice) and hero select
 * from the prompt after a task is taken: a locked hero only gives its notice; an unlocked one shows
 * its quote and, confirmed, becomes the player. The task's reward returns to play and the list
 * opens again on the next task.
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
        game.cardCounts[0] = 5;                         // hero 1's five cards are collected

        GameHarness.saveToChapterSelect();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.skipStory(15000);
        GameHarness.waitForState(8, 5000);

        // From chapter 2 on the giver opens the chapter's task list; only its first task is open.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(25, 3000);
        assertEquals(0, game.musicId);
        GameHarness.press(GameHarness.UP);               // wraps to the last row, shown at the end
        assertEquals(6, game.taskCursor);
        assertEquals(5, game.firstQuest);
        GameHarness.press(GameHarness.DOWN);             // and back to the first
        assertEquals(0, game.firstQuest);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, game.musicId);
        assertEquals(19, game.noticeCode);                // its notice, on the list
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(game.taskRecord[4], game.musicId); // its details, with its own card value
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
        assertEquals("the stats page's fourth stat", game.calcDamage(4), game.baseDefense);
        assertEquals(GameData.actionRows[game.heroSequences[1] * GameData.ACTION_COUNT], game.player.sequenceId);

        // The goal is the next map's two enemies; after the countdown home the reward is paid.
        GameHarness.walkToNextMap();
        GameHarness.defeatEnemy(0);
        GameHarness.defeatEnemy(1);
        pressFireUntil(20, 40000);
        game.heroLevels[1] = 98;                            // at the level cap the EXP stays to be seen
        int gold = game.gold, exp = game.heroExperience[1];
        GameHarness.press(GameHarness.FIRE);
        assertEquals(gold + 100, game.gold);
        assertEquals(exp + 50, game.heroExperience[1]);
        assertEquals(1, game.taskStates[game.chapterFirstTask]);

        // Play resumes; the list opens again on the next task, in view.
        pressFireUntil(25, 10000);
        assertEquals(1, game.taskCursor);
        assertEquals(0, game.firstQuest);

        // Taken, the next task asks again; right soft keeps the hero and clears the prompt's step.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, game.tradeStep);
    }

    /** Presses 5 (0 on a level-up page) until the screen is the one given; fails after the timeout. */
    private static void pressFireUntil(int screen, long timeoutMs) throws Exception
    {
        GameState game = GameHarness.canvas.state;
        long end = System.currentTimeMillis() + timeoutMs;
        while (game.state != screen) {
            assertTrue("screen " + game.state, System.currentTimeMillis() < end);
            GameHarness.press(game.state == 29 ? GameHarness.ZERO : GameHarness.FIRE);
        }
    }
}
