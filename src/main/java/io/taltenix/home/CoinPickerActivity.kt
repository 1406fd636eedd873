/*
 * Lets the user choose what a home-screen widget shows. The widget id comes from the launching
 * intent, its provider class decides between one coin and a capped list, and the stored
 * WidgetConfig supplies the candidate markets, strings and text direction. Typing in the search
 * box refilters the candidates into shown, whose order matches the list rows. The one-coin picker
 * saves a tapped market's symbol at once, while the others gather bases in selected and save them
 * on done. Every pick ends in finishPicking, which redraws all widgets, starts a price refresh and
 * closes.
 */
package io.taltenix.home

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import widgets.R

/**
 * Picks the coin of a one-coin widget, or up to 4 (price list) or 6 (coin grid) coins of the
 * others, then redraws the widgets and refreshes their prices.
 */
class CoinPickerActivity : Activity() {
  /**
   * Stays invalid when the intent carries no id; getAppWidgetInfo then finds no provider and
   * onCreate finishes.
   */
  private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
  private lateinit var config: WidgetConfig
  private lateinit var list: ListView
  private lateinit var noResults: TextView
  private var limit = 1
  private var markets: List<WidgetConfig.CatalogMarket> = emptyList()
  /**
   * The filtered subset of markets; list positions index into it, so it is replaced together with
   * the adapter.
   */
  private var shown: List<WidgetConfig.CatalogMarket> = emptyList()
  /**
   * Bases in pick order; the saved list keeps this order, and a base removed and picked again goes
   * to the end.
   */
  private val selected = LinkedHashSet<String>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    val provider = AppWidgetManager.getInstance(applicationContext).getAppWidgetInfo(widgetId)?.provider?.className
    // With no stored config the picker closes before any layout is set.
    config = WidgetConfig.loadConfig(this) ?: return finish()
    if (provider == null) return finish()
    val single = provider == CoinWidgetProvider::class.java.name
    limit = if (single) 1 else if (provider == GridWidgetProvider::class.java.name) 6 else 4
    markets = if (single) config.catalog else config.irtMarkets
    // Starts from the widget's current coins, so done is enabled at once and those coins count
    // against the cap.
    if (!single) config.loadSelectedMarkets(this, widgetId, limit).mapTo(selected) { it.base }

    setContentView(R.layout.coin_picker)
    window.decorView.layoutDirection = if (config.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    requireViewById<TextView>(R.id.picker_title).text =
      if (single) config.strings.pickTitle else config.formatPickCoinsTitle(limit)
    noResults = requireViewById<TextView>(R.id.picker_no_results).apply { text = config.strings.noResults }
    val done = requireViewById<Button>(R.id.picker_done)
    done.text = config.strings.done
    done.visibility = if (single) View.GONE else View.VISIBLE
    done.isEnabled = selected.isNotEmpty()
    done.setOnClickListener {
      WidgetConfig.saveList(this, widgetId, selected.toList())
      finishPicking()
    }
    list = requireViewById(R.id.picker_list)
    list.choiceMode = if (single) ListView.CHOICE_MODE_NONE else ListView.CHOICE_MODE_MULTIPLE
    list.setOnItemClickListener { _, _, position, _ ->
      val market = shown[position]
      if (single) {
        WidgetConfig.saveCoin(this, widgetId, market.symbol)
        finishPicking()
      } else {
        // A coin past the limit is not taken.
        if (!selected.remove(market.base) && selected.size < limit) selected.add(market.base)
        // In multiple-choice mode the list toggles the row itself on click; this resets it to the
        // real state, so a refused pick shows unchecked again.
        list.setItemChecked(position, market.base in selected)
        done.isEnabled = selected.isNotEmpty()
      }
    }
    val search = requireViewById<EditText>(R.id.picker_search)
    search.hint = config.strings.search
    search.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

      override fun afterTextChanged(s: Editable?) = show(s?.toString().orEmpty())
    })
    show("")
  }

  /** Lists the markets whose name, base or symbol holds the query, ignoring case. */
  private fun show(query: String) {
    // An empty query keeps every market, since any string contains the empty string.
    val needle = query.trim()
    shown = markets.filter { market ->
      listOf(market.name, market.base, market.symbol).any { it.contains(needle, ignoreCase = true) }
    }
    val layout = if (limit == 1) android.R.layout.simple_list_item_1 else android.R.layout.simple_list_item_multiple_choice
    list.adapter = ArrayAdapter(this, layout, shown.map { "${it.name} (${it.pairLabel})" })
    // Checks belong to positions, and positions shift with each filter, so they are set again from
    // selected by base.
    shown.forEachIndexed { index, market -> list.setItemChecked(index, market.base in selected) }
    noResults.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
  }

  private fun finishPicking() {
    // The application context is passed because the activity finishes right after.
    WidgetUpdater.INSTANCE.updateAllWidgets(applicationContext)
    WidgetUpdater.INSTANCE.refreshInBackground(applicationContext, true, null)
    finish()
  }

  companion object factory {
    /** Opens the picker for one widget; each widget id is its own request code. */
    fun createPendingIntent(context: Context, widgetId: Int): PendingIntent {
      // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a widget, outside any
      // activity.
      val intent = Intent(context, CoinPickerActivity::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // PendingIntents that differ only in extras count as the same, so a shared request code
      // would let FLAG_UPDATE_CURRENT overwrite one widget's id with another's.
      return PendingIntent.getActivity(
        context,
        widgetId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
