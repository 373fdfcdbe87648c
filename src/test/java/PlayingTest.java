import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.core.Actor;
import game.core.GameData;
import game.core.GameState;
import game.core.Layer;
import org.junit.Test;

/** Playing chapter 1: doors, an enemy's AI striking, moving, hitting, drops, the boss's flash, death and base camp. */
public class PlayingTest
{
    @Test
    public void moveFightDoorAndDeath() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;

        // Base camp has no enemies: its door leads to the first fighting map.
        GameHarness.walkToNextMap();
        assertEquals(1, game.currentMap);
        Actor enemy = game.enemies[0];

        // By its AI tables the first enemy walks up from its place in the map's table to the
        // standing hero and strikes.
        int enemyX = GameData.levelEnemies[1][0][1], heroEnergy = game.player.energy;
        for (int i = 0; i < 100 && game.player.energy == heroEnergy; i++) {
            Thread.sleep(100);
        }
        assertTrue(enemy.originX < enemyX);
        assertTrue(game.player.energy < heroEnergy);

        // Walking right moves the hero (once a hit's stagger is over).
        int x = game.player.originX;
        for (int i = 0; i < 10 && game.player.originX <= x; i++) {
            GameHarness.hold(GameHarness.RIGHT, 300);
        }
        assertTrue(game.player.originX > x);

        // 5 attacks: the enemy loses energy and a floating damage number is queued. The tap that
        // lands takes one hit off, not a second one on its release.
        final int energy = enemy.energy;
        final java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
        Thread watch = new Thread(() -> {
            for (int last = energy; !Thread.currentThread().isInterrupted(); Thread.yield()) {
                if (enemy.energy != last) {
                    last = enemy.energy;
                    hits.incrementAndGet();
                }
            }
        });
        watch.start();
        for (int i = 0; i < 40 && enemy.energy == energy; i++) {
            GameHarness.fightStep(enemy);
        }
        assertTrue("enemy energy " + enemy.energy + " at " + enemy.originX + ", hero at " + game.player.originX,
                enemy.energy < energy);
        boolean number = false;
        for (int i = 0; i < 75; i += 5) {
            number |= game.damageNumbers[i] >= 0 || game.messageSlots[i] >= 0;
        }
        assertTrue("a damage number is shown", number);
        Thread.sleep(1500);
        watch.interrupt();
        assertEquals("hits from one tap", 1, hits.get());

        // The defeated enemy drops money, which the hero picks up by walking onto it (or at once,
        // when the enemy falls where the hero stands).
        int gold = game.gold;
        GameHarness.defeatFirstEnemy();
        Layer drop = game.labels[0];
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !drop.finished; ) {
            if (game.state == 29) {
                GameHarness.press(GameHarness.ZERO);     // the kill's EXP may open the level-up page
            }
            // Steer only along an axis where the hero's box does not yet meet the 20x20 box
            // around the drop, and wait where both meet.
            int[] box = game.player.getBoxRect();
            int dx = box[2] <= drop.originX - 10 ? 1 : box[0] >= drop.originX + 10 ? -1 : 0;
            int dy = box[3] <= drop.originY - 10 ? 1 : box[1] >= drop.originY + 10 ? -1 : 0;
            if (dx == 0 && dy == 0) {
                Thread.sleep(80);
            } else {
                GameHarness.hold(dy > 0 ? GameHarness.DOWN : dy < 0 ? GameHarness.UP : dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 80);
            }
        }
        assertTrue("drop at " + drop.originX + "," + drop.originY + " hero at " + game.player.originX + "," + game.player.originY
                + " screen " + game.state, game.gold > gold);

        // Once the first enemy is defeated, the door at the map's right edge leads to the boss's map;
        // the boss's defeat shows the flash screen, then play goes on.
        GameHarness.walkToNextMap();
        assertEquals(2, game.currentMap);
        GameHarness.defeatFirstEnemy();
        GameHarness.waitForState(12, 5000);
        GameHarness.waitForState(8, 10000);
        Thread.sleep(500);
        while (game.state == 29) {
            GameHarness.press(GameHarness.ZERO);         // level-up pages for the boss's EXP
        }

        // When the hero's energy runs out the death screen shows; right soft returns to base camp
        // with full HP.
        game.player.energy = 0;
        GameHarness.waitForState(16, 10000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 5000);
        assertEquals(0, game.currentMap);
        assertEquals(game.player.maxEnergy, game.player.energy);
    }
}
