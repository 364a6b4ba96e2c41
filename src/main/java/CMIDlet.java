import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: shows the one game canvas and runs its loop on a thread of its own.
 */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;

    public CMIDlet() {
        // Lets other classes reach the running MIDlet without it being passed to them.
        instance = this;
    }

    protected void startApp() {
        // startApp is called again after pauseApp, when the canvas already runs.
        if (MotoGame.instance != null) return;
        Display.getDisplay(this).setCurrent(new MotoGame());
        // The loop runs on a thread of its own, so startApp returns to the platform at once.
        new Thread(MotoGame.instance).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
