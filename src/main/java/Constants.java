/**
 * Holds game-wide integers: four values copied from GameSettings, a base unit of 15, and a
 * fixed-point shift of 8 set through methods, so MARGIN, declared after it, is 20 << 8 = 5120.
 */
abstract class Constants {

    public static final int PRIMARY_VALUE = GameSettings.PRIMARY;

    public static final int SECONDARY_VALUE = GameSettings.SECONDARY;

    public static final int TERTIARY_VALUE = GameSettings.TERTIARY;

    public static final int QUATERNARY_VALUE = GameSettings.QUATERNARY;

    public static final int BASE_UNIT = initBaseUnit();

    /* Fixed-point shift applied to screen coordinates. */
    public static final int SCALE_SHIFT = initScaleShift();

    public static final int MARGIN = 20 << Constants.SCALE_SHIFT;

    static int initBaseUnit() {
        return 15;
    }

    static int initScaleShift() {
        return 8;
    }
}
