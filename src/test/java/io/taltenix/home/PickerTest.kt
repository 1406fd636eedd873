/*
 * Opens CoinPickerActivity through the PendingIntent a widget uses, on widgets added by
 * host.Launcher, with a test config saved before each test. It checks what a pick stores, the
 * list's limit and search, and the layout direction.
 */
package io.taltenix.home

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import host.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import widgets.R

@RunWith(RobolectricTestRunner::class)
class PickerTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Before
  fun configure() {
    WidgetConfig.saveConfig(context, TestData.config())
  }

  /** Opens the picker through the intent that the widget's tap sends. */
  private fun open(widgetId: Int): CoinPickerActivity {
    // The intent held inside the PendingIntent is used, so the picker reads the widget id extra
    // and flags exactly as createPendingIntent built them.
    val intent = shadowOf(CoinPickerActivity.factory.createPendingIntent(context, widgetId)).savedIntent
    return Robolectric.buildActivity(CoinPickerActivity::class.java, intent).setup().get()
  }

  private fun CoinPickerActivity.tap(name: String) {
    val list = requireViewById<ListView>(R.id.picker_list)
    // Rows read "name (pair)", so a row is found by its name prefix; the first match wins.
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(name) }
    list.performItemClick(null, position, position.toLong())
    // Idles the main looper so anything posted by the click runs before the asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun pickedCoinShowsOnTheOneCoinWidget() {
    val id = Launcher.addWidget(context, CoinWidgetProvider::class.java)
    val picker = open(id)
    assertEquals("Pick a coin", picker.requireViewById<TextView>(R.id.picker_title).text.toString())
    picker.tap("Ethereum")
    // The one-coin picker stores the market's symbol, not its base.
    assertEquals("eth-irt", WidgetConfig.getCoin(context, id))
    assertTrue(picker.isFinishing)
    Launcher.awaitRefreshes()
    assertEquals("ETH", Launcher.view(context, id).requireViewById<View>(R.id.single_ticker).contentDescription)
  }

  @Test
  fun gridChoiceKeepsOrderAndLimit() {
    val id = Launcher.addWidget(context, GridWidgetProvider::class.java)
    val picker = open(id)
    assertEquals("Pick up to 6 coins", picker.requireViewById<TextView>(R.id.picker_title).text.toString())
    // The defaults fill all 6 places: one is let go, one taken, and a 7th refused.
    picker.tap("Tether")
    picker.tap("Cardano")
    picker.tap("Tether")
    picker.requireViewById<Button>(R.id.picker_done).performClick()
    assertEquals(listOf("btc", "eth", "sol", "doge", "xrp", "ada"), WidgetConfig.loadList(context, id))
    assertTrue(picker.isFinishing)
  }

  @Test
  fun searchWithoutMatchShowsNoResults() {
    val picker = open(Launcher.addWidget(context, PriceWidgetProvider::class.java))
    picker.requireViewById<EditText>(R.id.picker_search).setText("doge")
    // Only one market's name, base or symbol holds "doge".
    assertEquals(1, picker.requireViewById<ListView>(R.id.picker_list).adapter.count)
    picker.requireViewById<EditText>(R.id.picker_search).setText("zzz")
    val noResults = picker.requireViewById<TextView>(R.id.picker_no_results)
    assertEquals(View.VISIBLE, noResults.visibility)
    assertEquals("No coins found", noResults.text.toString())
  }

  @Test
  fun rightToLeftConfigMirrorsThePicker() {
    // Saved again with rtl, replacing the config from configure.
    WidgetConfig.saveConfig(context, TestData.config(rtl = true))
    val picker = open(Launcher.addWidget(context, PriceWidgetProvider::class.java))
    assertEquals(View.LAYOUT_DIRECTION_RTL, picker.requireViewById<View>(R.id.picker_title).layoutDirection)
  }
}
