package io.taltenix.home

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widgets.R

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))

  private fun description(root: View, id: Int) = root.requireViewById<View>(id).contentDescription?.toString()

  @Test
  fun priceListDrawsStoredSnapshot() {
    WidgetConfig.saveConfig(context, TestData.config())
    TestData.storeSnapshot(context)
    val id = TestData.addWidget(context, PriceWidgetProvider::class.java)
    val root = widgets.getViewFor(id)
    assertEquals("Pick up to 4 coins", description(root, R.id.cw_title))
    assertEquals("125", description(root, R.id.cw_price0))
    assertEquals("+25.00%", description(root, R.id.cw_change0))
  }
}
