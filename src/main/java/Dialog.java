import javax.microedition.lcdui.Graphics;

/**
 * The screen of state 21 (GameCanvas.runIntroScreen): it shows one text until a key or a tap
 * leaves it. Main-menu entry 72 shows it, entry 75 shows it again.
 */
final class Dialog {

    private static String text;

    private static boolean suspended;

    private static boolean closed;

    // Main-menu entry 72 and the closing text after the ending lead here.
    static boolean isShown() {
        return true;
    }

    // Entry 75 (show again) is offered once a text has been shown.
    static boolean isCancelable() {
        return text != null;
    }

    static void show(String s, int mode) {
        text = s;
        closed = false;
    }

    static void replay() {
        closed = false;
    }

    // Ids from runIntroScreen: 25 select, 26 back; true leaves the screen.
    static boolean handleKey(int id) {
        return !suspended && (closed || id == 25 || id == 26);
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (text == null)
            return;
        // The game's font wraps the text to 220 px, as the canvas's own text screens do.
        GameCanvas.spriteSheets[122].drawWrapped(g, text, GameCanvas.spriteSheets[122].wrapText(text, 220, 0),
                120, 20, 0, 1000, Graphics.TOP | Graphics.HCENTER);
    }

    // Message 5 (hideNotify) passes true, message 4 (showNotify) false.
    static void setActive(boolean hidden) {
        suspended = hidden;
    }

    static void onPress(int x, int y) {
    }

    static void onRelease(int x, int y) {
        closed = true;
    }

    static void onDrag(int x, int y) {
    }
}
