import static org.junit.Assert.assertEquals;

import game.core.GameState;
import game.core.Layer;
import org.junit.Test;

/** Chapter 1's tutorial: the opening prompt, dialogue events (screen 18) and hints (19), and the task giver it unlocks. */
public class TutorialTest
{
    static GameState game;

    /** Walks the hero to the point given, then presses 5 once. */
    static void walkToAndPress(int x, int y) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            int dx = x - game.player.originX, dy = y - game.player.originY;
            if (dy > 5 || dy < -5) {
                GameHarness.hold(dy > 0 ? GameHarness.DOWN : GameHarness.UP, 80);
            } else if (dx > 10 || dx < -10) {
                GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 100);
            } else {
                break;
            }
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void tutorialShowsDialogueAndHints() throws Exception
    {
        GameHarness.start();
        GameHarness.toTutorialPrompt();
        game = GameHarness.canvas.state;
        assertEquals(0, game.tutorialStep);

        // Yes: the tutorial starts with dialogue event 0; 5 turns its four pages, then hint 1 shows.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(18, 5000);
        assertEquals(0, game.eventRow);
        for (int page = 0; page < 4; page++) {
            assertEquals(page, game.eventPage);
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForState(19, 3000);
        assertEquals(1, game.tutorialStep);

        // A hint closes on 0 only.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(19, game.state);
        GameHarness.press(GameHarness.ZERO);
        GameHarness.waitForState(8, 3000);

        // Until the tutorial reaches the task giver's hint, the giver opens no task list.
        GameHarness.press(GameHarness.FIRE);
        Thread.sleep(300);
        assertEquals(8, game.state);

        // Breaking a straw man runs events 1 and 2, then hint 2.
        Layer strawMan = game.effects[2];
        for (int i = 0; i < 10 && game.state == 8; i++) {
            walkToAndPress(strawMan.originX - 25, strawMan.originY);
        }
        GameHarness.waitForState(18, 3000);
        assertEquals(1, game.eventRow);
        while (game.state == 18) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(2, game.eventRow);
        assertEquals(2, game.tutorialStep);
        GameHarness.press(GameHarness.ZERO);
        GameHarness.waitForState(8, 3000);

        // Now the giver gives its task list.
        walkToAndPress(30, 170);
        GameHarness.waitForState(25, 3000);
    }
}
