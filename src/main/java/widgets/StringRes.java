package widgets;

/** Strings the widgets show before a config arrives. */
public final class StringRes {
    public static final int noData = R.string.widget_no_data;
    public static final int listWidgetTitle = R.string.list_widget_title;

    private StringRes() {
    }
}
