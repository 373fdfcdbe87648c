import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.core.GameState;
import org.junit.Test;

/** The food shop at its spot: a purchase costs money and heals; no money, no sale. */
public class ShopTest
{
    @Test
    public void foodShopSellsAndRefusesWithoutMoney() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;
        // The shops stand on the second map, past the door.
        GameHarness.defeatFirstEnemy();
        GameHarness.walkToNextMap();
        for (int i = 0; i < 40 && game.player.originX < 135; i++) {
            GameHarness.hold(GameHarness.RIGHT, 100);
        }
        game.player.energy = game.player.maxEnergy / 2;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(27, 3000);

        // Item 1 heals: it costs its price and raises energy.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, game.foodCursor);
        int gold = game.gold;
        int energy = game.player.energy;
        GameHarness.press(GameHarness.FIRE);
        assertTrue("gold " + game.gold, game.gold < gold);
        assertTrue("energy " + game.player.energy, game.player.energy > energy);

        // With no money the same purchase is refused and nothing changes.
        game.player.energy = game.player.maxEnergy / 2;
        game.gold = 0;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, game.gold);
        assertEquals(game.player.maxEnergy / 2, game.player.energy);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 3000);
    }
}
