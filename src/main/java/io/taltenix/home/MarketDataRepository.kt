/*
 * Keeps the widget's market data in the shared widget preferences. refresh downloads ticker
 * prices, coin prices and mini-chart series over HTTPS, keeps only the requested keys and stores
 * each set as a JSON string with its own timestamp. load reads those strings back into a
 * MarketSnapshot and drops any price set older than a day. Both pass numbers through readDouble,
 * so missing, non-numeric or non-finite values become NaN before they are filtered. refresh also
 * records a refreshed_at time that throttles unforced calls for 15 seconds, and clear removes
 * every key the other two methods write.
 */
package io.taltenix.home

import android.content.Context
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

object MarketDataRepository {

    /**
     * Minimum gap between unforced refreshes, compared against the stored wall-clock refreshed_at
     * time.
     */
    private const val LIVE_REFRESH_INTERVAL_MS = 15_000L

    /**
     * Any field may be NaN, because refresh writes open and close only when they are finite.
     */
    data class Price(val last: Double, val open: Double, val close: Double) {
        /**
         * For example, open 200 and close 210 give (210-200)/200*100 = 5.0. The result is 0.0 when
         * either value is non-finite or open is zero, so a missing field never shows as NaN.
         */
        val changePercent: Double
            get() = if (open.isFinite() && close.isFinite() && open != 0.0) (close - open) / open * 100.0 else 0.0
    }

    /**
     * fetchedAt and coinsFetchedAt are 0 when that part is absent or stale, and the matching map
     * is then empty; charts have no timestamp of their own.
     */
    class MarketSnapshot(
        val fetchedAt: Long,
        val prices: Map<String, Price>,
        val coinsFetchedAt: Long,
        val coinPrices: Map<String, Double>,
        val charts: Map<String, DoubleArray>,
    )

    fun clear(context: Context) {
        WidgetConfig.getPreferences(context).edit()
            .remove("prices")
            .remove("charts")
            .remove("fetched_at")
            .remove("coin_prices")
            .remove("coins_fetched_at")
            .remove("refreshed_at")
            .apply()
    }

    /**
     * Never throws. Any malformed stored JSON yields a fully empty snapshot rather than a partial
     * one.
     */
    fun load(context: Context): MarketSnapshot {
        val preferences = WidgetConfig.getPreferences(context)
        val now = System.currentTimeMillis()

        // A saved time counts only if it is set and at most 24 hours old. A time in the future,
        // such as after the clock moved back, gives a negative difference and counts as stale.
        fun isFresh(savedAt: Long): Boolean =
            savedAt > 0L && now - savedAt in 0..86_400_000L

        val fetchedAt = preferences.getLong("fetched_at", 0L).takeIf(::isFresh) ?: 0L
        val coinsFetchedAt = preferences.getLong("coins_fetched_at", 0L).takeIf(::isFresh) ?: 0L
        // Charts are not read in this case, so stored charts are dropped when neither price set is
        // fresh.
        if (fetchedAt == 0L && coinsFetchedAt == 0L) {
            return MarketSnapshot(0L, emptyMap(), 0L, emptyMap(), emptyMap())
        }
        return try {
            val prices = HashMap<String, Price>()
            if (fetchedAt > 0L) {
                // A missing key parses as an empty object. Each entry must itself be an object,
                // otherwise getJSONObject throws and the catch below discards everything.
                val json = JSONObject(preferences.getString("prices", null) ?: "{}")
                for (key in json.keys()) {
                    val entry = json.getJSONObject(key)
                    prices[key] = Price(
                        last = readDouble(entry, "last"),
                        open = readDouble(entry, "open"),
                        close = readDouble(entry, "close"),
                    )
                }
            }
            val coinPrices = HashMap<String, Double>()
            if (coinsFetchedAt > 0L) {
                val json = JSONObject(preferences.getString("coin_prices", null) ?: "{}")
                for (key in json.keys()) {
                    val price = readDouble(json, key)
                    // Applies the same positive-and-finite filter as refresh.
                    if (price.isFinite() && price > 0.0) coinPrices[key] = price
                }
            }
            // Charts are read whichever timestamp is fresh. A non-numeric element makes getDouble
            // throw, which empties the whole snapshot.
            val json = JSONObject(preferences.getString("charts", null) ?: "{}")
            val charts = HashMap<String, DoubleArray>()
            for (key in json.keys()) {
                val array: JSONArray = json.getJSONArray(key)
                val values = DoubleArray(array.length()) { i -> array.getDouble(i) }
                charts[key] = values
            }
            MarketSnapshot(fetchedAt, prices, coinsFetchedAt, coinPrices, charts)
        } catch (_: Exception) {
            MarketSnapshot(0L, emptyMap(), 0L, emptyMap(), emptyMap())
        }
    }

    /**
     * Fetches market data for the given symbols and writes it into the widget preferences.
     */
    fun refresh(
        context: Context,
        config: WidgetConfig,
        symbols: Set<String>,
        coins: Set<String>,
        chartSymbols: Set<String>,
        force: Boolean,
    ) {
        // With nothing to fetch there is no network call and no timestamp update, so charts are
        // not refreshed either.
        if (symbols.isEmpty() && coins.isEmpty()) return
        val preferences = WidgetConfig.getPreferences(context)
        val now = System.currentTimeMillis()
        // For example, refreshed_at 1,000,000 and now 1,010,000 differ by 10,000, which is inside
        // the range, so the call returns. A difference of 15,000 or more, or a negative one, lets
        // the refresh run.
        if (!force && now - preferences.getLong("refreshed_at", 0L) in 0 until LIVE_REFRESH_INTERVAL_MS) return
        // Monotonic start time for the 25-second chart budget below, unaffected by wall-clock
        // changes.
        val startedAt = SystemClock.elapsedRealtime()
        // Set when either price request succeeds; chart fetching and the refreshed_at update
        // depend on it.
        var refreshed = false
        if (symbols.isNotEmpty()) {
            try {
                val json = JSONObject(fetchJson(config, config.apiUrl + "/tickers"))
                val trimmed = JSONObject()
                for (symbol in symbols) {
                    val ticker = json.optJSONObject(symbol) ?: continue
                    val last = readDouble(ticker, "last")
                    if (last.isFinite()) {
                        val entry = JSONObject().put("last", last)
                        val open = readDouble(ticker, "open")
                        if (open.isFinite()) entry.put("open", open)
                        val close = readDouble(ticker, "close")
                        if (close.isFinite()) entry.put("close", close)
                        trimmed.put(symbol, entry)
                    }
                }
                // Written even when no symbol matched, so an empty object with a fresh timestamp
                // replaces older prices.
                preferences.edit()
                    .putString("prices", trimmed.toString())
                    .putLong("fetched_at", now)
                    .apply()
                refreshed = true
            } catch (error: Exception) {
                Log.w("ExirWidget", "tickers: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
        if (coins.isNotEmpty()) {
            try {
                // Sorted so the same coin set always builds the same query. For example, coins
                // {"b","a"} give "assets=a&assets=b".
                val assets = coins.sorted().joinToString("&") { coin -> "assets=${URLEncoder.encode(coin, "UTF-8")}" }
                val json = JSONObject(fetchJson(config, "${config.apiUrl}/oracle/prices?$assets&quote=irt"))
                val trimmed = JSONObject()
                for (coin in coins) {
                    val price = readDouble(json, coin)
                    if (price.isFinite() && price > 0.0) trimmed.put(coin, price)
                }
                preferences.edit()
                    .putString("coin_prices", trimmed.toString())
                    .putLong("coins_fetched_at", now)
                    .apply()
                refreshed = true
            } catch (error: Exception) {
                Log.w("ExirWidget", "oracle: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
        // If both requests failed, refreshed_at keeps its value, so the throttle still measures
        // from the last successful refresh, and stored charts are left unchanged.
        if (!refreshed) return
        preferences.edit().putLong("refreshed_at", now).apply()
        // Unreadable stored charts are replaced by an empty object instead of aborting the
        // refresh.
        val charts = try {
            JSONObject(preferences.getString("charts", null) ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        // Keys are copied to a list first, so removals do not modify the map being iterated.
        // Charts for symbols that are no longer requested are dropped.
        for (key in charts.keys().asSequence().toList()) {
            if (key !in chartSymbols) charts.remove(key)
        }
        // Symbols the config cannot resolve are skipped. Grouping by quote lets one request cover
        // every base that shares that quote.
        val markets = chartSymbols.mapNotNull { symbol -> config.findMarketBySymbol(symbol) }
        for ((quote, group) in markets.groupBy { market -> market.quote }) {
            // No new chart request starts once 25 s have passed since the refresh began. Groups
            // not reached keep their previous charts.
            if (SystemClock.elapsedRealtime() - startedAt > 25_000L) break
            try {
                val assets = group.joinToString("&") { market ->
                    "assets=${URLEncoder.encode(market.base, "UTF-8")}"
                }
                val quoteParam = URLEncoder.encode(quote, "UTF-8")
                val json = JSONObject(fetchJson(config, "${config.apiUrl}/minicharts?$assets&quote=$quoteParam&period=1d"))
                for (market in group) {
                    // A base missing from the response keeps that symbol's previous chart.
                    val points = json.optJSONArray(market.base) ?: continue
                    val values = JSONArray()
                    for (i in 0 until points.length()) {
                        val point = points.optJSONObject(i) ?: continue
                        val price = readDouble(point, "price")
                        if (price.isFinite()) values.put(price)
                    }
                    // A series needs at least two points; a shorter one removes any old chart for
                    // that symbol.
                    if (values.length() >= 2) charts.put(market.symbol, values) else charts.remove(market.symbol)
                }
            } catch (error: Exception) {
                Log.w("ExirWidget", "minicharts: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
        // Saved even if every chart request failed, so the pruning above still takes effect.
        preferences.edit().putString("charts", charts.toString()).apply()
    }

    /** Reads a number or numeric string; anything missing or non-finite becomes NaN. */
    private fun readDouble(json: JSONObject, key: String): Double {
        // Numeric strings such as "12.5" are parsed, and the check below maps infinite results to
        // NaN as well.
        val value = when (val raw = json.opt(key)) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull() ?: Double.NaN
            else -> Double.NaN
        }
        return if (value.isFinite()) value else Double.NaN
    }

    /**
     * Blocks the calling thread and returns the body as UTF-8 text, throwing on any failure. Every
     * caller catches the exception, so a failure skips only that part.
     */
    private fun fetchJson(config: WidgetConfig, url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // With redirects off, a 3xx response fails the HTTP_OK check below and throws.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", config.userAgent)
            val code = connection.responseCode
            if (code != HttpsURLConnection.HTTP_OK) throw IllegalStateException("HTTP $code")
            return connection.inputStream.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // Caps the body at 2 MiB. The check runs after each write, so up to one 16 KiB
                    // buffer past the limit may be held before the throw.
                    if (out.size() > 2 * 1024 * 1024) throw IllegalStateException("too large")
                }
                out.toString(Charsets.UTF_8.name())
            }
        } finally {
            // Runs on success and on failure, after use has closed the stream.
            connection.disconnect()
        }
    }

}
