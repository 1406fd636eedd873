/*
 * Parses and validates a JSON widget configuration, stores it in one private SharedPreferences
 * file, and keeps each widget's chosen coin and market list there too. saveConfig parses the
 * document first. An invalid document removes the stored config; a valid one replaces it and
 * clears cached market data when apiUrl changes. loadConfig re-parses the stored JSON on every
 * call. loadSelectedMarkets reads a widget's saved bases, maps them to IRT-quoted catalog markets
 * and falls back to defaultMarkets when nothing usable remains.
 */
package io.taltenix.home

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class WidgetConfig(
  val apiUrl: String,
  val userAgent: String,
  @get:JvmName("isPersian")
  val persian: Boolean,
  @get:JvmName("isRtl")
  val rtl: Boolean,
  val strings: Strings,
  val catalog: List<CatalogMarket>,
  private val markets: List<String>,
) {
  data class Strings(
    val title: String,
    val empty: String,
    val updated: String,
    val refresh: String,
    val pickTitle: String,
    val pickCoinsTitle: String,
    val done: String,
    val search: String,
    val noResults: String,
  )

  data class CatalogMarket(
    val symbol: String,
    val base: String,
    val quote: String,
    val name: String,
    val quoteLabel: String,
    val decimals: Int,
    val icon: String?,
    val color: Int?,
  ) {
    /**
     * Uppercasing uses Locale.ROOT so the result does not depend on the device locale; base "btc"
     * and quote "irt" give "BTC/IRT".
     */
    val pairLabel: String
      get() = "${base.uppercase(Locale.ROOT)}/${quote.uppercase(Locale.ROOT)}"
  }

  private val marketsBySymbol by lazy { catalog.associateBy { it.symbol } }
  /**
   * Only IRT-quoted markets are keyed here, so "btc" resolves to "btc-irt" and never to another
   * quote. Because symbols are unique and equal "base-quote", each base appears at most once.
   */
  private val marketsByBase by lazy {
    catalog.filter { it.quote == "irt" }.associateBy { it.base }
  }

  val irtMarkets: List<CatalogMarket> by lazy {
    catalog.filter { it.quote == "irt" }
  }

  fun findMarketByBase(base: String?): CatalogMarket? = base?.let(marketsByBase::get)

  fun findMarketBySymbol(symbol: String?): CatalogMarket? = symbol?.let(marketsBySymbol::get)

  /**
   * Saved bases with no IRT market are dropped. For example, saved ["btc", "foo"] with limit 3
   * gives only the btc-irt market if "foo" is not in the catalog. A missing or unreadable list, or
   * one that maps to nothing, falls back to defaultMarkets.
   */
  fun loadSelectedMarkets(context: Context, widgetId: Int, limit: Int): List<CatalogMarket> {
    val saved = WidgetConfigStore.loadList(context, widgetId)
      ?.mapNotNull(::findMarketByBase)
      ?.take(limit)
      ?.takeIf { it.isNotEmpty() }
    return saved ?: defaultMarkets(limit)
  }

  // Configured markets first, then the priority bases, then the remaining IRT markets.
  fun defaultMarkets(limit: Int): List<CatalogMarket> =
    (markets.mapNotNull { findMarketBySymbol(it)?.base }
      + PRIORITY_BASES
      + irtMarkets.map { it.base })
      .distinct()
      .mapNotNull { findMarketByBase(it) }
      .take(limit)

  /**
   * Null only when the catalog is empty and has no "usdt-irt" entry.
   */
  val defaultMarket: CatalogMarket?
    get() = marketsBySymbol["usdt-irt"] ?: catalog.firstOrNull()

  /**
   * With pickCoinsTitle "Pick {{limit}}" and limit 3, the result is "Pick 3", with the digits
   * localized when persian is set.
   */
  fun formatPickCoinsTitle(limit: Int): String =
    strings.pickCoinsTitle.replace("{{limit}}", NumberFormatter.INSTANCE.localizeDigits("$limit", persian))

  /**
   * Keys share one preferences file: "config" for the JSON document, and "coin_<widgetId>" and
   * "list_<widgetId>" for per-widget choices.
   */
  companion object WidgetConfigStore {
    private const val KEY_CONFIG = "config"
    private const val COIN_PREFIX = "coin_"
    private const val LIST_PREFIX = "list_"
    private const val PREFS = "exir_home_widget"

    fun saveConfig(context: Context, json: String): WidgetConfig? {
      val parsed = parseConfig(json)
      val prefs = getPreferences(context)
      // The previous config is read before anything is written, so the apiUrl comparison below
      // sees the old value.
      val previous = loadConfig(context)
      if (parsed == null) {
        prefs.edit().remove(KEY_CONFIG).apply()
        return null
      }
      prefs.edit().putString(KEY_CONFIG, json).apply()
      // Cached market data is cleared only when a valid earlier config existed and its URL
      // differs.
      if (previous != null && previous.apiUrl != parsed.apiUrl) {
        MarketDataRepository.clear(context)
      }
      return parsed
    }

    fun loadConfig(context: Context): WidgetConfig? {
      val json = getPreferences(context).getString(KEY_CONFIG, null)
      return json?.let(::parseConfig)
    }

    fun saveCoin(context: Context, widgetId: Int, symbol: String) {
      getPreferences(context).edit().putString("$COIN_PREFIX$widgetId", symbol).apply()
    }

    fun getCoin(context: Context, widgetId: Int): String? =
      getPreferences(context).getString("$COIN_PREFIX$widgetId", null)

    fun clearCoin(context: Context, widgetId: Int) {
      getPreferences(context).edit().remove("$COIN_PREFIX$widgetId").apply()
    }

    fun saveList(context: Context, widgetId: Int, bases: List<String>) {
      // Throws IllegalArgumentException for an empty list, more than six entries or any base that
      // fails BASE_PATTERN.
      require(bases.size in 1..6 && bases.all { BASE_PATTERN.matches(it) })
      getPreferences(context).edit().putString("$LIST_PREFIX$widgetId", JSONArray(bases).toString()).apply()
    }

    fun loadList(context: Context, widgetId: Int): List<String>? {
      return runCatching {
        // This return leaves loadList directly with null when nothing is saved. Malformed JSON, a
        // bad count or an invalid entry throw inside runCatching and also yield null. Duplicates
        // are removed after validation, so ["btc","btc"] becomes ["btc"].
        val raw = getPreferences(context).getString("$LIST_PREFIX$widgetId", null) ?: return null
        val array = JSONArray(raw)
        require(array.length() in 1..6)
        List(array.length()) { index ->
          array.getString(index).also { require(BASE_PATTERN.matches(it)) }
        }.distinct()
      }.getOrNull()
    }

    fun clearList(context: Context, widgetId: Int) {
      getPreferences(context).edit().remove("$LIST_PREFIX$widgetId").apply()
    }

    // A deleted widget's saved coin and list go with it.
    fun deleteConfig(context: Context, widgetId: Int) {
      clearCoin(context, widgetId)
      clearList(context, widgetId)
    }

    // Any missing key, wrong JSON type, malformed URL or failed require throws, and runCatching
    // turns it into null. Only version 1 is accepted.
    private fun parseConfig(json: String): WidgetConfig? = runCatching {
      val obj = JSONObject(json)
      require(obj.getInt("v") == 1)
      val apiUrl = obj.getString("apiUrl")
      val apiUri = URL(apiUrl)
      require(apiUri.protocol == "https" && !apiUri.host.isNullOrEmpty() && apiUri.query == null && apiUri.userInfo == null)
      val userAgent = obj.getString("userAgent")
      require(PRINTABLE_PATTERN.matches(userAgent))
      val locale = obj.getString("locale")
      require(locale == "fa" || locale == "en")
      val strings = obj.getJSONObject("strings")
      val loadedStrings = Strings(
        title = strings.getBoundedString("title"),
        empty = strings.getBoundedString("empty"),
        updated = strings.getBoundedString("updated"),
        refresh = strings.getBoundedString("refresh"),
        pickTitle = strings.getBoundedString("pickTitle"),
        pickCoinsTitle = strings.getBoundedString("pickCoinsTitle").also { require(it.contains("{{limit}}")) },
        done = strings.getBoundedString("done", 24),
        search = strings.getBoundedString("search"),
        noResults = strings.getBoundedString("noResults"),
      )
      val rawCatalog = obj.getJSONArray("catalog")
      // The catalog is capped at 400 entries and duplicate symbols are rejected. markets is capped
      // at 4, and every entry must name a catalog symbol.
      require(rawCatalog.length() <= 400)
      val catalog = List(rawCatalog.length()) { index ->
        parseMarket(rawCatalog.getJSONObject(index))
      }
      require(catalog.map { it.symbol }.toSet().size == catalog.size)
      val rawMarkets = obj.getJSONArray("markets")
      require(rawMarkets.length() <= 4)
      val markets = List(rawMarkets.length()) { index ->
        val symbol = rawMarkets.getString(index)
        require(catalog.any { it.symbol == symbol })
        symbol
      }
      WidgetConfig(
        apiUrl = apiUrl.trimEnd('/'),
        userAgent = userAgent,
        persian = locale == "fa",
        rtl = obj.getBoolean("rtl"),
        strings = loadedStrings,
        catalog = catalog,
        markets = markets,
      )
    }.getOrNull()

    // Strings must be non-empty and at most max characters, which defaults to 120.
    private fun JSONObject.getBoundedString(key: String, max: Int = 120): String =
      getString(key).also { require(it.isNotEmpty() && it.length <= max) }

    private fun parseMarket(obj: JSONObject) = run {
      val symbol = obj.getString("symbol")
      val base = obj.getString("base")
      val quote = obj.getString("quote")
      // The symbol must be exactly base, hyphen, quote; base "btc" and quote "irt" require symbol
      // "btc-irt".
      require(SYMBOL_PATTERN.matches(symbol) && BASE_PATTERN.matches(base) && BASE_PATTERN.matches(quote) && symbol == "$base-$quote")
      val decimals = obj.getInt("decimals")
      require(decimals in 0..12)
      CatalogMarket(
        symbol = symbol,
        base = base,
        quote = quote,
        name = obj.getBoundedString("name", 40),
        quoteLabel = obj.getBoundedString("quoteLabel", 16),
        decimals = decimals,
        icon = obj.takeUnless { it.isNull("icon") }?.getString("icon")?.also { require(NAME_PATTERN.matches(it)) },
        color = obj.takeUnless { it.isNull("color") }?.getString("color")?.also { require(COLOR_PATTERN.matches(it)) }?.let { Color.parseColor(it) },
      )
    }

    fun getPreferences(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val SYMBOL_PATTERN = Regex("^[a-z0-9]{1,16}-[a-z0-9]{1,16}$")
    private val BASE_PATTERN = Regex("^[a-z0-9]{1,16}$")
    private val NAME_PATTERN = Regex("^[a-z0-9-]{1,40}$")
    private val COLOR_PATTERN = Regex("^#[0-9a-fA-F]{6}$")
    // Printable ASCII only, 1 to 200 characters.
    private val PRINTABLE_PATTERN = Regex("^[\\x20-\\x7E]{1,200}$")
    private val PRIORITY_BASES = listOf("usdt", "btc", "eth")
  }
}
