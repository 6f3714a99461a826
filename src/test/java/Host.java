import javax.microedition.midlet.MIDlet;

/** A MIDlet that starts nothing: the tests of single parts run under it, without the game loop. */
public class Host extends MIDlet {

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
