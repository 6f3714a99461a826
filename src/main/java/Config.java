/* Implemented by the canvas; the tables it was asked for are LevelData's (see the canvas notes). */
interface Config {
}
