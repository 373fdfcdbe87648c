import static org.junit.Assert.assertEquals;

import game.core.GameState;
import org.junit.Test;

/** Menus during play: system menu, character menu tabs, minimap and the interruption screen. */
public class MenusInPlayTest
{
    @Test
    public void eachMenuOpensFromPlayAndReturns() throws Exception
    {
        GameHarness.start();
        GameHarness.newGame();
        GameState game = GameHarness.canvas.state;

        // Left soft: system menu; its Volume entry returns to it, right soft resumes.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(11, 3000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(6, 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(11, 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 3000);

        // Right soft: character menu; right walks through its four tabs and wraps.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(14, 3000);
        for (int tab = 1; tab <= 4; tab++) {
            GameHarness.press(GameHarness.RIGHT);
            assertEquals(tab % 4, game.menuTab);
        }
        // Items tab: the cursor starts on the first of its 21 rows; up wraps to the last, down back.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, game.pauseFlag + game.selectedItem);
        GameHarness.press(GameHarness.UP);
        assertEquals(20, game.selectedItem);
        assertEquals(18, game.pauseFlag);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, game.pauseFlag + game.selectedItem);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 3000);

        // Help from the system menu opens on page 1 of 5 and turns to page 2; the character menu
        // keeps its tab and items cursor.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(11, 3000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(7, 3000);
        assertEquals(5, game.rowCursor - game.menuIndex);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, game.menuIndex);
        assertEquals(2, game.menuTab);
        assertEquals(0, game.selectedItem);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(11, 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(8, 3000);

        // 0: minimap, 0 closes it.
        GameHarness.press(GameHarness.ZERO);
        GameHarness.waitForState(22, 3000);
        GameHarness.press(GameHarness.ZERO);
        GameHarness.waitForState(8, 3000);

        // Hiding the canvas pauses on the "press 5" screen; 5 resumes play.
        GameHarness.canvas.hideNotify();
        GameHarness.waitForState(10, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(8, 3000);
    }
}
