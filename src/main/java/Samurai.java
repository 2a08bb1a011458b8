/*
 * MIDlet entry point that creates one MainCanvas on first use and passes it the platform
 * lifecycle. Start opens its screen, pause pauses the game and stops sound, and destroy stops
 * sound and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Samurai extends MIDlet {
    public static Samurai instance = null;
    private static MainCanvas canvas = null;
    static Display display = null;

    public Samurai() {
        Samurai.instance = this;
    }

    protected final void startApp() {
        try {
            display = Display.getDisplay(this);
            MainCanvas.instance  = getCanvas();
            MainCanvas.instance .openScreen();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected final void pauseApp() {
        getCanvas().pauseGame();
        Samurai.canvas.stopSound();
    }

    protected final void destroyApp(boolean unconditional) {
        Samurai.canvas.stopSound();
        notifyDestroyed();
    }

    public final MainCanvas getCanvas() {
        if (null == Samurai.canvas) {
            Samurai.canvas = new MainCanvas("/bigfont.dat");
        }
        return Samurai.canvas;
    }
}
