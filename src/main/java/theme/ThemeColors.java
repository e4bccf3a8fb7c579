package theme;

/** The app's colour set. */
public class ThemeColors {
    /**
     * Android ARGB colour ints; the leading FF makes each one fully opaque.
     */
    private static final int PRIMARY = 0xFF0E5AA7, DARK = 0xFF0A3F75, BACKGROUND = 0xFFE8ECF0;

    /** {primary, dark} */
    public int[] getColors() {
        // A new array on each call, so a caller changing it leaves the constants alone.
        return new int[]{PRIMARY, DARK};
    }

    /** The two light backgrounds of a list's rows, in turn. */
    public final int[] itemListColor = {0xFFFFFFFF, 0xFFF2F5F8};

    public int getBackgroundColor() {
        return BACKGROUND;
    }

    /** The two light backgrounds of the directory's business rows, in turn. */
    public int[] getMainColors() {
        return new int[]{0xFFFFF8E1, 0xFFFFECB3};
    }

    /** The background of the row last tapped. */
    public int getSelectedColor() {
        return 0xFFFFE082;
    }
}
