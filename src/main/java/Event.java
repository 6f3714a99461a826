/**
 * One touch zone: a screen rectangle and the code that the touched zone reports
 * (GameCanvas.addTouchZone adds them, the pointer handlers pick the one touched).
 */
final class Event {

    int x;

    int y;

    int width;

    int height;

    int code;

    Event(int x, int y, int width, int height, int code) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.code = code;
    }

    // True when the point lies inside the zone.
    boolean setDirection(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
