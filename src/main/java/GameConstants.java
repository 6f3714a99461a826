/* Implemented by the canvas and Stats; no file reads a member of it. */
interface GameConstants {
}
