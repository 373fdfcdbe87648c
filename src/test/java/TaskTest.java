import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.core.GameState;
import org.junit.Test;

/** The task giver in base camp: accept and abandon, accept, defeat the goal's enemies, reward, card, level-up; its one task clears chapter 1. */
public class TaskTest
{
    static GameState game;

    /** Takes the giver's task, chapter 1's task 0, which leads straight to the first fighting map. */
    static void acceptTask() throws Exception
    {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(25, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(8, 3000);
        assertEquals(1, game.battleMode);
        assertEquals(1, game.currentMap);
    }

    @Test
    public void tasksPayRewardsAndClearTheChapter() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        game = GameHarness.canvas.state;
        Thread.sleep(2000);     // the countdown a new game starts with (0) ends after 20 frames of play

        // A taken task can be abandoned from the character menu's task tab (left soft, yes), which
        // returns to base camp.
        acceptTask();
        assertEquals(1, game.flopUsed[3]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(14, 3000);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(3, game.menuTab);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(8, 3000);
        assertEquals(-1, game.battleMode);
        assertEquals(0, game.currentMap);
        // Abandoning task 0 undoes what taking it set: stages no longer start with full charges.
        assertEquals(0, game.flopUsed[3]);

        // Taken again, its goal is the map's two enemies; once they are defeated play returns to
        // base camp.
        acceptTask();
        GameHarness.defeatEnemy(0);
        GameHarness.defeatEnemy(1);
        long end = System.currentTimeMillis() + 40000;
        while (game.state != 8 || game.currentMap != 0) {
            assertTrue("not back in base camp", System.currentTimeMillis() < end);
            if (game.state == 29) {
                GameHarness.press(GameHarness.ZERO);
            }
            Thread.sleep(100);
        }
        assertEquals(2, game.battleMode);

        // At the giver the reward screen pays money and EXP; this task also gives a card.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(20, 3000);
        int gold = game.gold, level = game.heroLevels[game.heroIndex];
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(34, 3000);
        assertEquals(gold + 100, game.gold);
        GameHarness.press(GameHarness.ZERO);

        // The EXP raises the hero's level on the level-up page.
        GameHarness.waitForState(29, 3000);
        while (game.state == 29) {
            GameHarness.press(GameHarness.ZERO);
        }
        assertTrue(game.heroLevels[game.heroIndex] > level);

        // It is chapter 1's last task: chapter select opens with chapter 2 unlocked.
        end = System.currentTimeMillis() + 20000;
        while (game.state != 21) {
            assertTrue("screen " + game.state, System.currentTimeMillis() < end);
            if (game.state == 29 || game.state == 34) {
                GameHarness.press(GameHarness.ZERO);
            }
            Thread.sleep(100);
        }
        assertEquals(1, game.level);
        assertEquals(0, game.slotRequired[1]);
    }
}
