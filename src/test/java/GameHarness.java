import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless device, as the README's headless command does,
 * and drives it through GameCanvas's own key handlers.
 */
public class GameHarness
{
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

    /** Presses and releases a phone key, leaving the game loop time to handle it. */
    static void press(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        Thread.sleep(200);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
