/*
 * Runs the widget refresh against a local stub market server and checks what MarketDataRepository
 * stores and what the widgets draw. Each test rewrites the server's data file, saves a config that
 * points at the server's port and adds widgets. Every Launcher call waits for the broadcast and
 * the refresh worker, so assertions see finished refreshes.
 */
package io.taltenix.home

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import host.Launcher
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import widgets.R

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val data = File.createTempFile("markets", ".properties").apply { deleteOnExit() }
  /**
   * Port 0 goes in here; the port actually served is read back through server.port() when the
   * config is built.
   */
  private val server = StubServer(data, data.parentFile, 0, "/api", File(System.getProperty("stub.tls.dir")))

  @After
  fun stop() = server.stop()

  /**
   * Only the last btc-irt point varies, so btc's stored price shows whether a refresh fetched: 120
   * after setup, 130 once a later fetch ran.
   */
  private fun prices(btc: Int) = data.writeText("btc-irt=100 110 $btc\nusdt-irt=50 51 52\neth-irt=7\n")

  private fun refresh(force: Boolean) {
    WidgetUpdater.INSTANCE.refreshInBackground(context, force, null)
    Launcher.awaitRefreshes()
  }

  private fun addWidgets(): Int {
    prices(120)
    // The config is saved before the widgets are added, so each widget's first update already
    // fetches from the stub server.
    WidgetConfig.saveConfig(context, TestData.config("https://localhost:${server.port()}/api"))
    Launcher.addWidget(context, CoinWidgetProvider::class.java)
    return Launcher.addWidget(context, PriceWidgetProvider::class.java)
  }

  @Test
  fun refreshStoresMarketDataAndRedraws() {
    val id = addWidgets()
    val snapshot = MarketDataRepository.load(context)
    // The one-coin widget's default market gets its ticker; the list's bases their oracle price.
    assertEquals(52.0, snapshot.prices.getValue("usdt-irt").last, 0.0)
    // usdt-irt's series 50 51 52 gives (52 − 50) / 50 = 4 %.
    assertEquals(4.0, snapshot.prices.getValue("usdt-irt").changePercent, 1e-9)
    assertEquals(120.0, snapshot.coinPrices.getValue("btc"), 0.0)
    assertArrayEquals(doubleArrayOf(100.0, 110.0, 120.0), snapshot.charts.getValue("btc-irt"), 0.0)
    // eth's one-point series is no chart.
    assertNull(snapshot.charts["eth-irt"])
    assertEquals("120", Launcher.view(context, id).requireViewById<android.view.View>(R.id.cw_price0).contentDescription)
  }

  @Test
  fun unforcedRefreshWaitsFifteenSeconds() {
    addWidgets()
    prices(130)
    refresh(force = false)
    // The setup refresh has just run, so this unforced one is skipped and btc stays 120 though the
    // server now serves 130.
    assertEquals(120.0, MarketDataRepository.load(context).coinPrices.getValue("btc"), 0.0)
    // 16 s later the alarm's refresh fetches again.
    WidgetConfig.getPreferences(context).edit().putLong("refreshed_at", System.currentTimeMillis() - 16_000).apply()
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    // Firing the alarm only queues a broadcast on the main looper. Idling delivers it, which
    // queues the refresh that awaitRefreshes then waits for.
    shadowOf(Looper.getMainLooper()).idle()
    Launcher.awaitRefreshes()
    assertEquals(130.0, MarketDataRepository.load(context).coinPrices.getValue("btc"), 0.0)
  }

  @Test
  fun failingEndpointKeepsItsCachedData() {
    addWidgets()
    prices(130)
    // The oracle prices and mini chart endpoints now fail, so the forced refresh must keep the
    // cached btc price and chart.
    server.failing += "/oracle/prices"
    server.failing += "/minicharts"
    refresh(force = true)
    val snapshot = MarketDataRepository.load(context)
    assertEquals(120.0, snapshot.coinPrices.getValue("btc"), 0.0)
    assertArrayEquals(doubleArrayOf(100.0, 110.0, 120.0), snapshot.charts.getValue("btc-irt"), 0.0)
    assertEquals(52.0, snapshot.prices.getValue("usdt-irt").last, 0.0)
  }

  @Test
  fun staleOrFutureSnapshotLoadsEmpty() {
    // A snapshot written 25 hours ago, then one written an hour ahead of now; both load as empty.
    for (at in listOf(System.currentTimeMillis() - 25 * 3_600_000L, System.currentTimeMillis() + 3_600_000L)) {
      TestData.storeSnapshot(context, at)
      val snapshot = MarketDataRepository.load(context)
      assertTrue(snapshot.prices.isEmpty() && snapshot.coinPrices.isEmpty())
      assertEquals(0L, snapshot.coinsFetchedAt)
    }
  }

  @Test
  fun alarmRunsWhileAWidgetExists() {
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    val id = addWidgets()
    val coin = WidgetUpdater.INSTANCE.getCoinWidgetIds(context).single()
    // One repeating alarm every 300,000 ms (5 minutes) serves both widget kinds. It stays while
    // the coin widget exists.
    assertEquals(300_000L, alarms.scheduledAlarms.single().interval)
    Launcher.removeWidget(context, id)
    assertEquals(1, alarms.scheduledAlarms.size)
    Launcher.removeWidget(context, coin)
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }
}
