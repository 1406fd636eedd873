// The program's start in its host (Robolectric stands for the phone): it starts the stub market
// server, hands the home module the config, lets the launcher add one widget of each kind, which
// refresh from the server, and writes a PNG of each; then the picker picks a coin for the one-coin
// widget and the module example runs (the update host is on port 443: the same server when the API is). Inputs: -Dconfig, -Dmarkets, -Dpick, -Dcalls (files).
package host

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import io.taltenix.home.CoinPickerActivity
import io.taltenix.home.CoinWidgetProvider
import io.taltenix.home.ExirHomeModule
import io.taltenix.home.GridWidgetProvider
import io.taltenix.home.PriceWidgetProvider
import io.taltenix.home.WidgetConfig
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer
import widgets.R

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowArchivePackageManager::class, ShadowInstallSession::class])
class HostRun {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val configJson = File(System.getProperty("config", "stubs/host/config.json")).readText()
    val api = URL(org.json.JSONObject(configJson).getString("apiUrl"))
    val markets = File(System.getProperty("markets", "stubs/host/markets.properties"))
    val tls = File(System.getProperty("stub.tls.dir"))
    val apks = File("target/apk")
    // The API where the config names it (its path trimmed as the module trims it); the update host on 443 alone.
    val port = api.port.takeIf { it > 0 } ?: 443
    val server = StubServer(markets, apks, port, api.path.trimEnd('/'), tls)
    val updateHost = if (port == 443) null else StubServer(markets, apks, 443, "", tls)
    // The installed app is signed by the app's key, as the update archives are.
    ShadowArchivePackageManager.signLike(context.packageManager, context.packageName, File(apks, "app-2.apk"))
    try {
      ModuleHolder(ExirHomeModule(), AppContext(context)).callSync("setWidgetConfig", listOf(configJson))
      val out = File("target/widgets")
      val sizes = mapOf(PriceWidgetProvider::class.java to (300 to 200), CoinWidgetProvider::class.java to (180 to 220),
        GridWidgetProvider::class.java to (260 to 250))
      val ids = sizes.mapValues { (provider, size) -> Launcher.addWidget(context, provider, size.first, size.second) }
      ids.forEach { (provider, id) ->
        val (width, height) = sizes.getValue(provider)
        Launcher.writePng(context, id, width, height, File(out, "${provider.simpleName}.png"))
      }

      // The one-coin widget's pick button opens the picker; a tap on the coin saves it.
      val coinId = ids.getValue(CoinWidgetProvider::class.java)
      val picker = Robolectric.buildActivity(CoinPickerActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, coinId)).setup().get()
      val list = picker.requireViewById<ListView>(R.id.picker_list)
      val pick = System.getProperty("pick", "Ethereum")
      val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(pick) }
      list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
      shadowOf(Looper.getMainLooper()).idle()
      Launcher.awaitRefreshes()
      println("picked ${WidgetConfig.getCoin(context, coinId)} for widget $coinId")
      val (width, height) = sizes.getValue(CoinWidgetProvider::class.java)
      Launcher.writePng(context, coinId, width, height, File(out, "CoinWidgetProvider-picked.png"))
      println("widgets drawn in ${out.path}")

      ScriptExample.run(context, File(System.getProperty("calls", "stubs/host/calls.txt")).readLines())
    } finally {
      server.stop()
      updateHost?.stop()
    }
  }
}
