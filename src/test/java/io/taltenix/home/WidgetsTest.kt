/*
 * Draws each widget kind from a config and snapshot stored straight into preferences, with no
 * server, and reads the views the Launcher builds. Texts are compared through contentDescription
 * and layout choices through visibility, first unconfigured, then after configure() redraws every
 * widget. Other tests cover grid rows by height, compact Persian amounts, right-to-left mirroring,
 * and per-widget choices on delete.
 */
package io.taltenix.home

import android.content.Context
import android.graphics.RectF
import android.view.View
import android.widget.ImageView
import host.Launcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import widgets.R

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val now = System.currentTimeMillis()
  /**
   * Formatted from the same now that configure() stores as the snapshot's fetch time, so the
   * expected "Updated" text matches.
   */
  private val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(now))

  private fun View.text(id: Int) = requireViewById<View>(id).contentDescription?.toString()

  private fun View.shown(id: Int) = requireViewById<View>(id).visibility

  private fun configure(rtl: Boolean = false) {
    WidgetConfig.saveConfig(context, TestData.config(rtl = rtl))
    TestData.storeSnapshot(context, now)
    // Redraws every widget from what was just stored, so the tests can read the new views.
    WidgetUpdater.INSTANCE.updateAllWidgets(context)
  }

  @Test
  fun priceListDrawsUnconfiguredThenStoredSnapshot() {
    val id = Launcher.addWidget(context, PriceWidgetProvider::class.java)
    var view = Launcher.view(context, id)
    // With no config, the list shows its default title and a message, and hides the gear.
    assertEquals("Prices", view.text(R.id.cw_title))
    assertEquals(View.VISIBLE, view.shown(R.id.cw_message))
    assertEquals(View.GONE, view.shown(R.id.cw_gear))

    configure()
    view = Launcher.view(context, id)
    assertEquals(View.GONE, view.shown(R.id.cw_message))
    // Row 0 is btc: the oracle price, and its change against the chart's first point.
    assertEquals("BTC Bitcoin", view.text(R.id.cw_name0))
    assertEquals("125", view.text(R.id.cw_price0))
    // Oracle price 125 against the chart's first point 100: (125 − 100) / 100 = +25.00%.
    assertEquals("+25.00%", view.text(R.id.cw_change0))
    assertEquals("Updated $time", view.text(R.id.cw_updated))
    // usdt has no price: a dash, and no change.
    assertEquals("—", view.text(R.id.cw_price1))
    assertEquals(View.INVISIBLE, view.shown(R.id.cw_change1))
  }

  @Test
  fun oneCoinWidgetDrawsSavedCoin() {
    val id = Launcher.addWidget(context, CoinWidgetProvider::class.java)
    assertEquals(View.VISIBLE, Launcher.view(context, id).shown(R.id.single_message))

    WidgetConfig.saveCoin(context, id, "btc-irt")
    configure()
    val view = Launcher.view(context, id)
    assertEquals(View.GONE, view.shown(R.id.single_message))
    assertEquals("BTC", view.text(R.id.single_ticker))
    // The price is the ticker's last. The change is close against open, (1,100,000 − 1,000,000) /
    // 1,000,000 = +10.00%, not last against open.
    assertEquals("1,234,567", view.text(R.id.single_price))
    assertEquals("+10.00%", view.text(R.id.single_change))
    assertEquals("Toman · $time", view.text(R.id.single_subtitle))
    assertEquals("Pick a coin", view.text(R.id.single_pick_button))
    assertEquals(View.VISIBLE, view.shown(R.id.single_chart))
    assertEquals(View.GONE, view.shown(R.id.single_chart_empty))

    // A coin without a chart shows the empty-chart text.
    WidgetConfig.saveCoin(context, id, "eth-irt")
    WidgetUpdater.INSTANCE.updateAllWidgets(context)
    assertEquals(View.VISIBLE, Launcher.view(context, id).shown(R.id.single_chart_empty))
  }

  @Test
  fun gridDrawsTheRowsThatFit() {
    val id = Launcher.addWidget(context, GridWidgetProvider::class.java, 250, 200)
    assertEquals(View.VISIBLE, Launcher.view(context, id).shown(R.id.list_message))

    configure()
    val view = Launcher.view(context, id)
    // 200 dp fits (200 - 46) / 74 = 2 rows: cells 1 to 4 of the 6 markets.
    assertEquals(View.VISIBLE, view.shown(R.id.list_row2))
    assertEquals(View.GONE, view.shown(R.id.list_row3))
    assertEquals(View.INVISIBLE, view.shown(R.id.list_item5))
    // Cell 1 is btc. The grid shows its change as an amount, 125 − 100 = 25, not as a percent.
    assertEquals("125", view.text(R.id.list_price1))
    assertEquals("↑25", view.text(R.id.list_change1))
    assertEquals("2,000", view.text(R.id.list_price3))
    // Cell 3 is eth, priced 2,000 from the oracle price but with no chart to compare against, so
    // its change is hidden.
    assertEquals(View.INVISIBLE, view.shown(R.id.list_change3))
    assertEquals("Updated $time", view.text(R.id.list_updated))
  }

  @Test
  fun gridShowsLargeAmountsCompactly() {
    val id = Launcher.addWidget(context, GridWidgetProvider::class.java)
    WidgetConfig.saveConfig(context, TestData.config(locale = "fa"))
    TestData.storeSnapshot(context, now)
    WidgetConfig.getPreferences(context).edit()
      .putString("coin_prices", """{"btc":6042000000}""").putString("charts", """{"btc-irt":[6040000000,1]}""").apply()
    WidgetUpdater.INSTANCE.updateAllWidgets(context)
    val view = Launcher.view(context, id)
    // Under fa, both amounts use the compact billion and million words with Persian digits and
    // decimal separator.
    assertEquals("۶٫۰۴ میلیارد", view.text(R.id.list_price1))
    assertEquals("↑۲ میلیون", view.text(R.id.list_change1))
  }

  /** The middle of what the view draws (an ImageView's image, not its box), from the widget's left edge. */
  private fun View.drawnMiddle(id: Int): Float {
    val child = requireViewById<View>(id)
    // Starts from the child's own box. For an ImageView, the drawable's bounds replace it, mapped
    // through the image matrix and shifted by the left padding, so a centred image counts where it
    // is painted.
    val box = RectF(0f, 0f, child.width.toFloat(), child.height.toFloat())
    (child as? ImageView)?.drawable?.let {
      box.set(it.bounds)
      child.imageMatrix.mapRect(box)
      box.offset(child.paddingLeft.toFloat(), 0f)
    }
    var view = child
    // Walks up to the widget root, adding each ancestor's left offset; only x matters. The child
    // must lie inside this view, or the parent cast fails at the top.
    while (view !== this) {
      box.offset(view.left.toFloat(), 0f)
      view = view.parent as View
    }
    return box.centerX()
  }

  @Test
  fun rightToLeftConfigMirrorsWhatShows() {
    // Each widget's title or coin shows in its start half (the left, or the right in rtl), its refresh button last.
    val views = mapOf(
      PriceWidgetProvider::class.java to listOf(R.id.cw_title, R.id.cw_name0, R.id.cw_gear),
      CoinWidgetProvider::class.java to listOf(R.id.single_icon, R.id.single_refresh_button),
      GridWidgetProvider::class.java to listOf(R.id.list_title, R.id.list_refresh_button))
    val ids = views.keys.associateWith { Launcher.addWidget(context, it) }
    WidgetConfig.saveCoin(context, ids.getValue(CoinWidgetProvider::class.java), "btc-irt")
    // Every widget is laid out at 900 × 900 px, so the halves meet at x = 450.
    val size = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY)
    for (rtl in listOf(false, true)) {
      configure(rtl)
      for ((provider, id) in ids) {
        val view = Launcher.view(context, id).apply { measure(size, size); layout(0, 0, 900, 900) }
        val shown = views.getValue(provider)
        for (child in shown) {
          val inRightHalf = view.drawnMiddle(child) > 450
          // The expected right-half value is rtl XOR last. In ltr only the refresh button or gear
          // sits on the right; in rtl everything flips, so the title is on the right and the
          // button on the left.
          assertEquals("${provider.simpleName} rtl=$rtl", rtl != (child == shown.last()), inRightHalf)
        }
      }
    }
  }

  @Test
  fun deletedWidgetLosesItsChoice() {
    val coin = Launcher.addWidget(context, CoinWidgetProvider::class.java)
    val grid = Launcher.addWidget(context, GridWidgetProvider::class.java)
    WidgetConfig.saveCoin(context, coin, "eth-irt")
    WidgetConfig.saveList(context, grid, listOf("eth", "btc"))
    // Removing each widget must drop its saved coin or list, which is keyed by widget id.
    Launcher.removeWidget(context, coin)
    Launcher.removeWidget(context, grid)
    assertNull(WidgetConfig.getCoin(context, coin))
    assertNull(WidgetConfig.loadList(context, grid))
  }
}
