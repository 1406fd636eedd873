package widgets;

/** Text colours of the widgets; each has a night value. */
public final class ColorRes {
    public static final int textPrimary = R.color.text_primary;
    public static final int textSecondary = R.color.text_secondary;

    private ColorRes() {
    }
}
