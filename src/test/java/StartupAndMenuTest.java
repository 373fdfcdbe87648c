import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up to the main menu, then each main-menu entry reaches its screen and returns. */
public class StartupAndMenuTest
{
    @Test
    public void startUpReachesTheMainMenuAndEachEntryReturns() throws Exception
    {
        GameCanvas canvas = GameHarness.start();
        GameHarness.toMainMenu();
        assertTrue("music chosen at the sound prompt", canvas.state.musicEnabled);
        assertEquals(4, canvas.state.volumeLevel);

        // Volume: right raises it, right soft returns to the main menu.
        GameHarness.openMenuEntry(2);
        GameHarness.waitForState(6, 3000);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(5, canvas.state.volumeLevel);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4, 3000);

        // Help and About answer the right soft key the same way.
        GameHarness.openMenuEntry(3);
        GameHarness.waitForState(7, 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4, 3000);
        GameHarness.openMenuEntry(4);
        GameHarness.waitForState(9, 3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(4, 3000);

        // Right soft on the main menu goes back to the title.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(3, 3000);
    }
}
