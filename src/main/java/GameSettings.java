/* The four direction codes that Constants names PRIMARY_VALUE .. QUATERNARY_VALUE. */
interface GameSettings {

    public static final int PRIMARY = 256;

    public static final int SECONDARY = 64;

    public static final int TERTIARY = 128;

    public static final int QUATERNARY = 192;
}
