import static org.junit.Assert.assertTrue;

import game.core.Actor;
import game.core.GameState;
import org.junit.Test;

/** The power bar (low energy, landed hits): 7 fires the special move and 9 the kung-fu ultimate, each on a full bar only. */
public class SpecialMovesTest
{
    static final int SEVEN = 55, NINE = 57;

    static GameState game;

    /** Fights until the power bar is full, then stands next to an enemy that is still up. */
    static Actor fillPower() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Actor enemy = null;
            for (int i = 0; i < game.enemies.length && enemy == null; i++) {
                if (game.enemies[i].active && game.enemies[i].energy > 0) {
                    enemy = game.enemies[i];
                }
            }
            if (game.state == 29) {
                GameHarness.press(GameHarness.ZERO);
                continue;
            }
            assertTrue("no enemy left", enemy != null);
            int dx = enemy.originX - game.player.originX, dy = enemy.originY - game.player.originY;
            if (game.comboProgress >= 100 && game.state == 8 && dx <= 30 && dx >= -30 && dy <= 8 && dy >= -8) {
                return enemy;
            }
            GameHarness.fightStep(enemy);
        }
        throw new AssertionError("power " + game.comboProgress + ", screen " + game.state);
    }

    /** Holds a key until the condition holds or half a second passes; tells whether it held. */
    static boolean pressUntil(int keyCode, java.util.concurrent.Callable<Boolean> seen) throws Exception
    {
        boolean result = false;
        GameHarness.canvas.keyPressed(keyCode);
        for (int i = 0; i < 25 && !result; i++) {
            Thread.sleep(20);
            result = seen.call();
        }
        GameHarness.canvas.keyReleased(keyCode);
        Thread.sleep(300);
        return result;
    }

    @Test
    public void specialAndUltimateSpendFullPower() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        game = GameHarness.canvas.state;

        // With an empty bar 9 plays no kung-fu.
        assertTrue(!pressUntil(NINE, () -> !game.playerAttack.atLastFrame));

        // Below 30% energy the bar fills by itself; 7 on a full bar puts the hero in the special
        // move's state 28.
        game.player.energy = game.player.maxEnergy / 5;
        for (int i = 0; i < 50 && game.comboProgress < 100; i++) {
            Thread.sleep(100);
        }
        assertTrue(pressUntil(SEVEN, () -> game.player.state == 28));
        game.player.energy = game.player.maxEnergy;

        // Landed hits fill it too; 9 on a full bar plays the kung-fu, which hits the enemy beside
        // the hero.
        GameHarness.walkToNextMap();
        Actor enemy = fillPower();
        int energy = enemy.energy;
        assertTrue(pressUntil(NINE, () -> !game.playerAttack.atLastFrame));
        Thread.sleep(500);
        assertTrue(enemy.energy < energy);
    }
}
