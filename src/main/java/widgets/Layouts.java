package widgets;

/** Layouts of the one-coin and coin-grid widgets, each with a right-to-left twin. */
public final class Layouts {
    public static final int singleWidget = R.layout.single_widget;
    public static final int singleWidgetRtl = R.layout.single_widget_rtl;
    public static final int listWidget = R.layout.list_widget;
    public static final int listWidgetRtl = R.layout.list_widget_rtl;

    private Layouts() {
    }
}
