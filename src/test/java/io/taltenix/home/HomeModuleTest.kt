/*
 * Checks ExirHomeModule's calls on a Robolectric application with widgets added through
 * host.Launcher. It covers the stored widget config and the redraw it triggers, the published
 * launcher shortcuts, and the refresh alarm set when the module is created.
 */
package io.taltenix.home

import android.app.AlarmManager
import android.content.Context
import android.content.pm.ShortcutManager
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import host.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import widgets.R

@RunWith(RobolectricTestRunner::class)
class HomeModuleTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  private fun module() = ModuleHolder(ExirHomeModule(), AppContext(context))

  @Test
  fun setWidgetConfigStoresItAndRedraws() {
    val id = Launcher.addWidget(context, PriceWidgetProvider::class.java)
    val home = module()
    home.callSync("setWidgetConfig", listOf(TestData.config()))
    assertNotNull(WidgetConfig.loadConfig(context))
    Launcher.awaitRefreshes()
    // A price widget holds up to 4 coins, which the drawn title reflects.
    assertEquals("Pick up to 4 coins", Launcher.view(context, id).requireViewById<View>(R.id.cw_title).contentDescription)

    // A config for locale "de" leaves no config stored, clearing the one saved before.
    home.callSync("setWidgetConfig", listOf(TestData.config(locale = "de")))
    assertNull(WidgetConfig.loadConfig(context))
  }

  @Test
  fun setShortcutsPublishesTheValidOnes() {
    val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
    // The 26-character receive label is not published, so only buy remains.
    module().callSync("setShortcuts", listOf(mapOf("buy" to "Buy coins", "receive" to "R".repeat(26))))
    val buy = shortcuts.dynamicShortcuts.single()
    assertEquals("buy", buy.id)
    assertEquals("exir://buy-sell", buy.intent!!.dataString)

    // The blank buy label is skipped and the new set replaces the old one, so only receive is
    // left.
    module().callSync("setShortcuts", listOf(mapOf("buy" to " ", "receive" to "Receive")))
    assertEquals("exir://receive", shortcuts.dynamicShortcuts.single().intent!!.dataString)
  }

  @Test
  fun createRearmsTheRefreshAlarm() {
    Launcher.addWidget(context, GridWidgetProvider::class.java)
    val alarms = context.getSystemService(AlarmManager::class.java)!!
    // The alarm is cancelled first so the count shows that creating the module alone sets it
    // again.
    alarms.cancel(WidgetUpdater.INSTANCE.refreshIntent(context))
    assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
    module()
    assertEquals(1, shadowOf(alarms).scheduledAlarms.size)
  }
}
