/* Screen positions in fixed point, shifted left by Constants.SCALE_SHIFT. */
interface DisplayMetrics {

    /**
     * Constants.SCALE_SHIFT comes from a method call, so these are not compile-time constants;
     * each is computed when this interface initializes, using the shift of 8 that Constants has
     * already set.
     */
    public static final int INNER_X = 602 << Constants.SCALE_SHIFT;

    public static final int INNER_Y = 310 << Constants.SCALE_SHIFT;

    public static final int INNER_ALT_X = 602 << Constants.SCALE_SHIFT;

    public static final int INNER_ALT_Y = 288 << Constants.SCALE_SHIFT;

    /**
     * With a shift of 8, 400 becomes 102400 and 240 becomes 61440; shifting right by 8 gives back
     * whole pixels.
     */
    public static final int CENTER_X = 400 << Constants.SCALE_SHIFT;

    public static final int CENTER_Y = 240 << Constants.SCALE_SHIFT;

    public static final int FAR_CORNER_X = 762 << Constants.SCALE_SHIFT;

    public static final int FAR_CORNER_Y = 468 << Constants.SCALE_SHIFT;

    public static final int RIGHT_X = 612 << Constants.SCALE_SHIFT;

    public static final int RIGHT_Y = 288 << Constants.SCALE_SHIFT;

    public static final int RIGHT_ALT_X = 612 << Constants.SCALE_SHIFT;

    public static final int RIGHT_ALT_Y = 288 << Constants.SCALE_SHIFT;
}
