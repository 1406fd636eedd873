/*
 * Gathers the resource ids of both widget layouts as constants: the single_ group names the parts
 * of the one-coin widget, and the list_ group names those of the coin grid, whose coins fill
 * numbered slots.
 */
package widgets;

/** View ids of the one-coin and coin-grid widget layouts, read by their Java renderers. */
public final class ViewIds {
    public static final int singleRoot = R.id.single_root;
    public static final int singleMessage = R.id.single_message;
    public static final int singleContent = R.id.single_content;
    public static final int singleIcon = R.id.single_icon;
    public static final int singleTicker = R.id.single_ticker;
    public static final int singleName = R.id.single_name;
    public static final int singlePickButton = R.id.single_pick_button;
    public static final int singleRefreshButton = R.id.single_refresh_button;
    public static final int singlePrice = R.id.single_price;
    public static final int singleChange = R.id.single_change;
    public static final int singleSubtitle = R.id.single_subtitle;
    public static final int singleChart = R.id.single_chart;
    public static final int singleChartSpacer = R.id.single_chart_spacer;
    public static final int singleChartEmpty = R.id.single_chart_empty;
    /**
     * From here on the ids belong to the coin-grid layouts.
     */
    public static final int listRoot = R.id.list_root;
    public static final int listTitle = R.id.list_title;
    public static final int listRefreshButton = R.id.list_refresh_button;
    public static final int listUpdated = R.id.list_updated;
    public static final int listMessage = R.id.list_message;
    public static final int listContent = R.id.list_content;
    /**
     * The grid's three row containers.
     */
    public static final int listRow1 = R.id.list_row1;
    public static final int listRow2 = R.id.list_row2;
    public static final int listRow3 = R.id.list_row3;
    /**
     * Slots are numbered 1 to 6, one per coin; six is also the most coins the picker lets a grid
     * widget hold.
     */
    public static final int listItem1 = R.id.list_item1, listItem2 = R.id.list_item2, listItem3 = R.id.list_item3, listItem4 = R.id.list_item4, listItem5 = R.id.list_item5, listItem6 = R.id.list_item6;
    /**
     * The icon, name, ticker, change and price ids share the item's number, so slot n uses the id
     * ending in n from each of these lines.
     */
    public static final int listIcon1 = R.id.list_icon1, listIcon2 = R.id.list_icon2, listIcon3 = R.id.list_icon3, listIcon4 = R.id.list_icon4, listIcon5 = R.id.list_icon5, listIcon6 = R.id.list_icon6;
    public static final int listName1 = R.id.list_name1, listName2 = R.id.list_name2, listName3 = R.id.list_name3, listName4 = R.id.list_name4, listName5 = R.id.list_name5, listName6 = R.id.list_name6;
    public static final int listTicker1 = R.id.list_ticker1, listTicker2 = R.id.list_ticker2, listTicker3 = R.id.list_ticker3, listTicker4 = R.id.list_ticker4, listTicker5 = R.id.list_ticker5, listTicker6 = R.id.list_ticker6;
    public static final int listChange1 = R.id.list_change1, listChange2 = R.id.list_change2, listChange3 = R.id.list_change3, listChange4 = R.id.list_change4, listChange5 = R.id.list_change5, listChange6 = R.id.list_change6;
    public static final int listPrice1 = R.id.list_price1, listPrice2 = R.id.list_price2, listPrice3 = R.id.list_price3, listPrice4 = R.id.list_price4, listPrice5 = R.id.list_price5, listPrice6 = R.id.list_price6;

    /**
     * The private constructor keeps the class to static constants only.
     */
    private ViewIds() {
    }
}
