/*
 * MIDlet entry point: each startApp builds a freshly mixed puzzle canvas and makes it the current
 * screen, while pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDP Class
 */
public class Puzzle extends MIDlet {

    private PuzzleDesc pd;

    public void startApp() {
        pd = new PuzzleDesc(this);
        Display.getDisplay(this).setCurrent(pd);
    }

    public void pauseApp() {
        return;
    }

    public void destroyApp(boolean unconditional) {
        return;
    }

}
