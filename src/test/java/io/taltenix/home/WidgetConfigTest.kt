/*
 * Checks how WidgetConfig validates config JSON, that a new API URL empties cached market data,
 * and how a widget's saved coin list falls back to defaults.
 */
package io.taltenix.home

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetConfigTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun configBreakingARuleIsRefused() {
    val valid = TestData.config()
    val broken = listOf(
      valid.replace("\"v\":1", "\"v\":2"),
      valid.replace("https://localhost:9/api", "http://localhost:9/api"),
      valid.replace("https://localhost:9/api", "https://localhost:9/api?key=1"),
      valid.replace("Pick up to {{limit}} coins", "Pick coins"),
      valid.replace("\"markets\":[\"btc-irt\"]", "\"markets\":[\"bnb-irt\"]"),
      valid.replace("\"symbol\":\"eth-irt\"", "\"symbol\":\"btc-irt\""),
      valid.replace("\"color\":\"#F7931A\"", "\"color\":\"orange\""),
    )
    for (json in broken) {
      // Saving the valid config first shows that a refused save also clears the config saved
      // before it. The broken json is the failure message.
      assertNotNull(WidgetConfig.saveConfig(context, valid))
      assertNull(json, WidgetConfig.saveConfig(context, json))
      assertNull(WidgetConfig.loadConfig(context))
    }
  }

  @Test
  fun newApiUrlDropsCachedMarketData() {
    WidgetConfig.saveConfig(context, TestData.config())
    TestData.storeSnapshot(context)
    // Re-saving the same API URL keeps the stored snapshot (btc 125); only a different URL drops
    // it.
    WidgetConfig.saveConfig(context, TestData.config())
    assertEquals(125.0, MarketDataRepository.load(context).coinPrices.getValue("btc"), 0.0)
    WidgetConfig.saveConfig(context, TestData.config("https://prices.example/api"))
    assertTrue(MarketDataRepository.load(context).coinPrices.isEmpty())
  }

  @Test
  fun savedListFallsBackToDefaults() {
    val config = WidgetConfig.saveConfig(context, TestData.config(locale = "fa"))!!
    // Configured markets first, then usdt, btc, eth, then the other IRT markets.
    assertEquals(listOf("btc", "usdt", "eth", "sol"), config.loadSelectedMarkets(context, 7, 4).map { it.base })
    WidgetConfig.saveList(context, 7, listOf("bnb", "sol", "eth"))
    // bnb is not in the catalog, so it is dropped; the saved order of the rest is kept.
    assertEquals(listOf("sol", "eth"), config.loadSelectedMarkets(context, 7, 4).map { it.base })
    WidgetConfig.saveList(context, 7, listOf("bnb"))
    // A saved list with no known coin falls back to the defaults, cut to the limit of 2.
    assertEquals(listOf("btc", "usdt"), config.loadSelectedMarkets(context, 7, 2).map { it.base })
    // Under the fa locale the limit 6 is written as a Persian digit.
    assertEquals("Pick up to ۶ coins", config.formatPickCoinsTitle(6))
  }
}
