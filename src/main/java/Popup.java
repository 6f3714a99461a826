/* The type of GameCanvas.activePopup, which is only declared and set to null. */
final class Popup {
}
