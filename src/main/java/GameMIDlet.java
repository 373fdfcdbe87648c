/*
 * Starts the game. The constructor stores the MIDlet in a static slot, builds the game canvas and
 * shows it right away, and the lifecycle callbacks do nothing. quit shuts the app down through the
 * static slot.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    static GameMIDlet s_instance;
     
    GameCanvas gameCanvas;
    
    public GameMIDlet()
    {
        s_instance = this;
        gameCanvas = new GameCanvas(s_instance);
        
        // The canvas becomes current in the constructor, before startApp runs, so it is on screen
        // as soon as the MIDlet exists.
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    public void startApp() { }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    public static void quit()
    {
        s_instance.destroyApp(true);

        s_instance.notifyDestroyed();
        s_instance = null;
    }

}
