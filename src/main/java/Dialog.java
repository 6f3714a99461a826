import javax.microedition.lcdui.Font;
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
        g.setColor(0xFFFFFF);
        Font font = g.getFont();
        int y = 20;
        int start = 0;
        // Word wrap to 220 px: each line ends at the last space that fits.
        while (start < text.length()) {
            int end = start;
            int fit = text.length();
            while (end < text.length()) {
                int next = text.indexOf(' ', end + 1);
                if (next < 0)
                    next = text.length();
                if (font.stringWidth(text.substring(start, next)) > 220 && end > start) {
                    fit = end;
                    break;
                }
                end = next;
            }
            g.drawString(text.substring(start, fit).trim(), 120, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
            start = fit;
        }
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
