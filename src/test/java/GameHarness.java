import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless device, as the README's headless command does,
 * and drives it through GameCanvas's own key handlers.
 */
public class GameHarness
{
    static final int FIRE = 53, ZERO = 48, RIGHT = 54, LEFT = 52, UP = 50, DOWN = 56;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception
    {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while ((GameMIDlet.s_instance == null || GameMIDlet.s_instance.gameCanvas == null
                    || GameMIDlet.s_instance.gameCanvas.state == null) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = GameMIDlet.s_instance.gameCanvas;
        }
        return canvas;
    }

    /** Sound prompt (music on), prologue skipped, title, then the main menu. */
    static void toMainMenu() throws Exception
    {
        waitForState(2, 30000);
        press(FIRE);
        waitForState(31, 20000);
        press(ZERO);
        waitForState(3, 20000);
        press(FIRE);
        waitForState(4, 5000);
    }

    /** New game from the main menu, chapter story skipped, tutorial declined: the gameplay screen. */
    static void newGame() throws Exception
    {
        toTutorialPrompt();
        press(RIGHT_SOFT);
        waitForState(8, 5000);
    }

    /** New game from the main menu, chapter story skipped: the tutorial's opening prompt. */
    static void toTutorialPrompt() throws Exception
    {
        toMainMenu();
        openMenuEntry(0);
        skipStory(20000);
        waitForState(19, 5000);
    }

    /** Waits for the chapter story (13), then 0 fast-forwards it and 0 again plays. */
    static void skipStory(long timeout) throws Exception
    {
        waitForState(13, timeout);
        Thread.sleep(500);
        press(ZERO);
        Thread.sleep(300);
        press(ZERO);
    }

    /** System menu, "back to chapter select", yes: saves and opens chapter select. */
    static void saveToChapterSelect() throws Exception
    {
        press(LEFT_SOFT);
        waitForState(11, 3000);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        waitForState(21, 10000);
    }

    /** Walks up to the first enemy and attacks until it is defeated, which opens the doors. */
    static void defeatFirstEnemy() throws Exception
    {
        defeatEnemy(0);
    }

    /** Walks up to enemy i and attacks until it is defeated. */
    static void defeatEnemy(int i) throws Exception
    {
        game.core.Actor enemy = canvas.state.enemies[i];
        long end = System.currentTimeMillis() + 30000;
        while (enemy.energy > 0 && enemy.active) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("enemy not defeated: energy " + enemy.energy);
            }
            fightStep(enemy);
        }
    }

    /** One step of a fight: closes a level-up page, or walks up to the enemy and turns to it, or attacks. */
    static void fightStep(game.core.Actor enemy) throws Exception
    {
        game.core.Actor hero = canvas.state.player;
        int dx = enemy.originX - hero.originX, dy = enemy.originY - hero.originY;
        if (canvas.state.state == 29) {
            press(ZERO);                 // closes a level-up page
        } else if (dy > 8 || dy < -8) {
            hold(dy > 0 ? DOWN : UP, 80);
        } else if (dx > 30 || dx < -30) {
            hold(dx > 0 ? RIGHT : LEFT, 100);
        } else if ((dx > 10 || dx < -10) && hero.facing != (dx < 0 ? 1 : 0)) {
            hold(dx < 0 ? LEFT : RIGHT, 40);
        } else {
            press(FIRE);
        }
    }

    /** Walks right until the door takes the hero to another map. */
    static void walkToNextMap() throws Exception
    {
        int map = canvas.state.currentMap;
        long end = System.currentTimeMillis() + 15000;
        while (canvas.state.currentMap == map) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no door taken from map " + map);
            }
            hold(RIGHT, 300);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long ms) throws Exception
    {
        canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Moves the main-menu cursor to entry i (0 new game .. 5 exit) and selects it. */
    static void openMenuEntry(int i) throws Exception
    {
        while (canvas.state.mainMenuCursor != i) {
            press(canvas.state.mainMenuCursor < i ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    /** Waits until the screen number is the one given; fails after the timeout. */
    static void waitForState(int screen, long timeoutMs) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (canvas.state.state != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + canvas.state.state + ", expected " + screen);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses a phone key once no screen transition runs, and releases it only after a whole frame
     * has run since the press (battleTimer changes twice), so the game has taken it however slow
     * its frames are.
     */
    static void press(int keyCode) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (canvas.state.transitionPhase > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        canvas.keyPressed(keyCode);
        end = System.currentTimeMillis() + 5000;
        for (int frames = 0, timer = canvas.state.battleTimer; frames < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            if (canvas.state.battleTimer != timer) {
                timer = canvas.state.battleTimer;
                frames++;
            }
        }
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
