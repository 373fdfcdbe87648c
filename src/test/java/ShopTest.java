import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.core.GameData;
import game.core.GameState;
import org.junit.Test;

/** The shops at their spots in base camp: weapon, kung-fu and food; then trade; no money, no sale. */
public class ShopTest
{
    static GameState game;

    /** Walks to the spot at x on the band's bottom edge and opens it with 5. */
    static void openSpot(int x, int screen) throws Exception
    {
        for (int i = 0; i < 30 && game.player.originY < 200; i++) {
            GameHarness.hold(GameHarness.DOWN, 80);
        }
        for (int i = 0; i < 60 && game.player.originX < x - 5; i++) {
            GameHarness.hold(GameHarness.RIGHT, 80);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(screen, 3000);
    }

    @Test
    public void shopsSellUpgradesAndRefuseWithoutMoney() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        game = GameHarness.canvas.state;
        int hero = game.heroIndex;

        // Weapon upgrade: 5 takes the cost and raises the weapon level.
        openSpot(60, 24);
        int gold = game.gold;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.armLevels[hero]);
        assertTrue(game.gold < gold);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 3000);

        // Kung-fu: 5 learns the next level for its money.
        openSpot(100, 26);
        gold = game.gold;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.kungfuLevels[hero]);
        assertTrue(game.gold < gold);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 3000);

        // Food: item 1 heals for its price.
        game.player.energy = game.player.maxEnergy / 2;
        openSpot(140, 27);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, game.foodCursor);
        gold = game.gold;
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
        for (int i = 0; i < 80 && game.noticeCode != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, game.noticeCode);                 // its notice shows in the shop
        assertEquals(27, game.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 3000);

        // Trade, on the character menu's items tab: buying costs twice the price and is refused
        // without money; selling pays the price.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(14, 3000);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, game.menuTab);
        int row = game.selectedItem, price = GameData.propData[GameData.propStride * row + 1];
        int held = game.attributes[row];
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN);             // sell -> buy
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, game.gold);
        assertEquals(held, game.attributes[row]);
        game.gold = 1000;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1000 - 2 * price, game.gold);
        assertEquals(held + 1, game.attributes[row]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN);             // buy -> sell
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1000 - price, game.gold);
        assertEquals(held, game.attributes[row]);
    }
}
