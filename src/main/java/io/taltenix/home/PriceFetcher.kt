/*
 * Downloads ticker quotes, oracle coin prices and one-day chart series over HTTPS, stores them as
 * JSON strings in the app's SharedPreferences, and rebuilds them into a read-only MarketSnapshot
 * for display. refresh is the only writer. It throttles itself through refreshed_at and fetches
 * tickers and coins separately, so one failing call keeps the other's cache. It touches charts
 * only after at least one of those calls succeeded. loadSnapshot is the reader: it ignores ticker
 * or coin data whose stamp is missing or stale but loads charts whatever their age, and clearCache
 * removes every key both sides use.
 */
package io.taltenix.home

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

// Fetches ticker, coin and chart data and caches it in SharedPreferences.
object PriceFetcher {

    /**
     * Holds one ticker; open or close may be NaN when no usable value was stored, because
     * readPrice maps missing entries to NaN.
     */
    data class Price(val last: Double, val open: Double, val close: Double) {
        /**
         * Percent move from open to close, for example open 100 and close 105 give 5.0; a NaN or
         * zero open, or a NaN close, yields 0.0 rather than NaN or infinity.
         */
        val changePercent: Double
            get() = if (open.isFinite() && close.isFinite() && open != 0.0) (close - open) / open * 100 else 0.0
    }

    /**
     * Read-only view of the cache, where a zero timestamp means the matching map was skipped as
     * absent or stale.
     */
    class MarketSnapshot(
        val fetchedAt: Long,
        val prices: Map<String, Price>,
        val coinsFetchedAt: Long,
        val coinPrices: Map<String, Double>,
        val charts: Map<String, DoubleArray>
    )

    // Cached values older than a day, or stamped in the future, count as stale.
    private const val MAX_CACHE_AGE_MS = 24 * 60 * 60 * 1000L

    /**
     * The stamp must be positive and no more than MAX_CACHE_AGE_MS behind now; with now at 10:00,
     * a stamp from 09:00 passes, while one from the previous day at 09:00 or one from 10:05 fails.
     */
    private fun isFresh(now: Long, at: Long): Boolean = at > 0 && (now - at) in 0..MAX_CACHE_AGE_MS

    /**
     * Removes the payloads and all three timestamps, so the next loadSnapshot returns an empty
     * snapshot and the next refresh is not throttled.
     */
    fun clearCache(context: Context) {
        AppConfig.prefs(context).edit()
            .remove("prices").remove("charts").remove("fetched_at")
            .remove("coin_prices").remove("coins_fetched_at").remove("refreshed_at")
            .apply()
    }

    fun loadSnapshot(context: Context): MarketSnapshot {
        val prefs = AppConfig.prefs(context)
        val now = System.currentTimeMillis()
        // Stale stamps become 0, so the matching map is skipped below and reported with a zero
        // timestamp.
        val tickerAt = prefs.getLong("fetched_at", 0L).let { if (isFresh(now, it)) it else 0L }
        val coinsAt = prefs.getLong("coins_fetched_at", 0L).let { if (isFresh(now, it)) it else 0L }
        // With nothing fresh, no JSON is parsed at all, even if chart series are cached.
        if (tickerAt == 0L && coinsAt == 0L) return MarketSnapshot(0L, emptyMap(), 0L, emptyMap(), emptyMap())
        // Any malformed stored JSON discards the whole snapshot rather than returning a partial
        // one.
        return try {
            val prices = HashMap<String, Price>()
            if (tickerAt > 0L) {
                val saved = JSONObject(prefs.getString("prices", "{}")!!)
                saved.keys().asSequence().forEach { key ->
                    val item = saved.getJSONObject(key)
                    prices[key] = Price(
                        item.readPrice("last"),
                        item.readPrice("open"),
                        item.readPrice("close")
                    )
                }
            }
            val coinPrices = HashMap<String, Double>()
            if (coinsAt > 0L) {
                val saved = JSONObject(prefs.getString("coin_prices", "{}")!!)
                saved.keys().asSequence().forEach { key ->
                    val value = saved.readPrice(key)
                    // Only finite, positive coin prices are exposed, the same filter refresh
                    // applies when storing.
                    if (value.isFinite() && value > 0) coinPrices[key] = value
                }
            }
            // Chart series have no timestamp of their own and are read regardless of age once
            // either stamp is fresh.
            val savedCharts = JSONObject(prefs.getString("charts", "{}")!!)
            val charts = HashMap<String, DoubleArray>()
            savedCharts.keys().asSequence().forEach { symbol ->
                val points = savedCharts.getJSONArray(symbol)
                charts[symbol] = DoubleArray(points.length()) { points.getDouble(it) }
            }
            MarketSnapshot(tickerAt, prices, coinsAt, coinPrices, charts)
        } catch (e: Exception) {
            MarketSnapshot(0L, emptyMap(), 0L, emptyMap(), emptyMap())
        }
    }

    // `force` skips the 15-second minimum interval between refreshes.
    fun refresh(
        context: Context,
        config: AppConfig,
        symbols: Set<String>,
        coins: Set<String>,
        chartSymbols: Set<String>,
        force: Boolean
    ) {
        // With nothing to fetch there is no network call and no timestamp update.
        if (symbols.isEmpty() && coins.isEmpty()) return
        val prefs = AppConfig.prefs(context)
        val now = System.currentTimeMillis()
        // A negative elapsed time (wall clock moved backwards) does not skip the refresh.
        if (!force) {
            val elapsed = now - prefs.getLong("refreshed_at", 0L)
            // For example, a last refresh 10 s ago gives elapsed 10_000 and returns, while one 20
            // s ago proceeds.
            if (elapsed in 0 until 15_000) return
        }
        // Monotonic start point for the 25-second chart budget, unaffected by wall-clock changes.
        val start = SystemClock.elapsedRealtime()
        // Charts are only refreshed when the tickers or the coin prices were fetched this pass.
        var anyFetched = false
        if (symbols.isNotEmpty()) {
            try {
                val body = JSONObject(fetchUrl(config, "${config.baseUrl()}/tickers"))
                val result = JSONObject()
                for (symbol in symbols) {
                    // Symbols missing from the response are left out of the stored map, so they
                    // vanish from the next snapshot.
                    val item = body.optJSONObject(symbol) ?: continue
                    val last = item.readPrice("last")
                    // A ticker needs a usable last price; open and close are stored only when
                    // finite, so loadSnapshot reads them back as NaN otherwise.
                    if (!last.isFinite()) continue
                    val entry = JSONObject().put("last", last)
                    val open = item.readPrice("open")
                    if (open.isFinite()) entry.put("open", open)
                    val close = item.readPrice("close")
                    if (close.isFinite()) entry.put("close", close)
                    result.put(symbol, entry)
                }
                // The stored map is replaced, not merged, and stamped with the wall-clock time
                // taken at the start of refresh.
                prefs.edit().putString("prices", result.toString()).putLong("fetched_at", now).apply()
                anyFetched = true
            } catch (e: Exception) {
                // Leave the cached prices in place.
                Log.w("ExirWidget", "tickers: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        if (coins.isNotEmpty()) {
            try {
                // Sorted so the same coin set always yields the same query string, with each coin
                // as its own parameter, for example assets=A&assets=B.
                val query = coins.sorted().joinToString("&") { assetQueryOfSymbol(it) }
                val body = JSONObject(fetchUrl(config, "${config.baseUrl()}/oracle/prices?${query}&quote=irt"))
                val result = JSONObject()
                for (coin in coins) {
                    val price = body.readPrice(coin)
                    if (price.isFinite() && price > 0) result.put(coin, price)
                }
                prefs.edit().putString("coin_prices", result.toString()).putLong("coins_fetched_at", now).apply()
                anyFetched = true
            } catch (e: Exception) {
                Log.w("ExirWidget", "oracle: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // Because refreshed_at is stamped only on success, a pass where every call failed can be
        // retried at once.
        if (anyFetched) {
            prefs.edit().putLong("refreshed_at", now).apply()
        } else {
            return
        }
        // A failed chart call below leaves the cached series in place.
        val savedCharts = try {
            // Unreadable stored charts restart from an empty object instead of aborting the
            // refresh.
            JSONObject(prefs.getString("charts", "{}")!!)
        } catch (e: Exception) {
            JSONObject()
        }
        // Drop cached series for symbols that are no longer charted.
        for (symbol in savedCharts.keys().asSequence().toList()) {
            if (symbol !in chartSymbols) savedCharts.remove(symbol)
        }
        // Minicharts are requested in one batch per quote currency.
        val chartEntries = chartSymbols.mapNotNull { symbol ->
            config.assetOf(symbol)
        }
        // Symbols without an asset entry in config are dropped before grouping. The budget is
        // checked before each batch, so a batch already started may run past 25 seconds.
        for ((quote, entries) in chartEntries.groupBy { it.quote() }) {
            if (SystemClock.elapsedRealtime() - start > 25_000) break
            try {
                val query = entries.joinToString("&") { assetQueryOfAsset(it) }
                val body = JSONObject(
                    fetchUrl(
                        config,
                        "${config.baseUrl()}/minicharts?${query}&quote=${URLEncoder.encode(quote, "UTF-8")}&period=1d"
                    )
                )
                for (asset in entries) {
                    // Assets the response omits keep their previously cached series.
                    val array = body.optJSONArray(asset.symbol()) ?: continue
                    val series = JSONArray()
                    for (i in 0 until array.length()) {
                        val o = array.optJSONObject(i) ?: continue
                        val price = o.readPrice("price")
                        if (price.isFinite()) series.put(price)
                    }
                    // Fewer than two points cannot be drawn as a line, so the series is dropped.
                    if (series.length() >= 2) {
                        savedCharts.put(asset.chartKey(), series)
                    } else {
                        savedCharts.remove(asset.chartKey())
                    }
                }
            } catch (e: Exception) {
                Log.w("ExirWidget", "minicharts: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // Flat cached series are dropped and, while the time budget allows, refetched from /chart.
        for (symbol in chartSymbols) {
            // Only cached series are examined here; symbols with no series are not fetched from
            // /chart.
            val series = savedCharts.optJSONArray(symbol) ?: continue
            if (!isFlat(series)) continue
            savedCharts.remove(symbol)
            // Once out of time, the flat series stays removed and nothing replaces it.
            if (SystemClock.elapsedRealtime() - start > 25_000) continue
            try {
                val points = fetchChart(config, symbol, now)
                // A replacement is kept only if it has at least two points that are not all equal.
                if (points.length() >= 2 && !isFlat(points)) savedCharts.put(symbol, points)
            } catch (e: Exception) {
                Log.w("ExirWidget", "chart: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // Written once at the end, so all removals and additions above are stored together.
        prefs.edit().putString("charts", savedCharts.toString()).apply()
    }

    private fun assetQueryOfSymbol(symbol: String): String =
        "assets=${URLEncoder.encode(symbol, "UTF-8")}"

    private fun assetQueryOfAsset(asset: AppConfig.AssetEntry): String =
        "assets=${URLEncoder.encode(asset.symbol(), "UTF-8")}"

    /**
     * Requests hourly candles for the 24 hours ending at now, in Unix seconds; for example, now =
     * 90_000_000 ms gives to 90_000 and from 3_600.
     */
    private fun fetchChart(config: AppConfig, symbol: String, now: Long): JSONArray {
        val to = now / 1000
        val from = to - 86_400
        val array = JSONArray(
            fetchUrl(
                config,
                "${config.baseUrl()}/chart?symbol=${
                    URLEncoder.encode(symbol, "UTF-8")
                }&resolution=60&from=$from&to=$to"
            )
        )
        // Points outside the requested window or without a positive close are skipped; ordered by time.
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // TreeMap keeps closes ordered by epoch second, and a repeated timestamp keeps the later
        // close.
        val byTime = TreeMap<Long, Double>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val epoch = try {
                // Expects UTC timestamps with milliseconds and a literal Z; a missing time reads
                // as an empty string and, like other formats, is skipped through the
                // ParseException branch.
                parser.parse(o.optString("time"))?.time?.div(1000)
            } catch (e: ParseException) {
                null
            } ?: continue
            if (epoch !in from..to) continue
            val close = o.readPrice("close")
            if (close.isFinite() && close > 0) byTime[epoch] = close
        }
        val points = JSONArray()
        // Only the closes are returned, in time order, matching the plain price arrays stored from
        // minicharts.
        byTime.values.forEach { points.put(it) }
        return points
    }

    // Reads a number or numeric string; anything else, and infinities, become NaN.
    private fun JSONObject.readPrice(key: String): Double = when (val value = opt(key)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: Double.NaN
        else -> Double.NaN
    }.let { if (it.isFinite()) it else Double.NaN }

    // True when every element equals the first one.
    private fun isFlat(array: JSONArray): Boolean {
        // optDouble yields NaN for a missing or non-numeric element; with fewer than two elements
        // the loop never runs and the array counts as flat.
        val first = array.optDouble(0)
        for (i in 1 until array.length()) {
            if (array.optDouble(i) != first) return false
        }
        return true
    }

    /**
     * Performs one HTTPS GET and returns the body as UTF-8 text, throwing on any failure so
     * callers can catch and log.
     */
    private fun fetchUrl(config: AppConfig, url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // A redirect status is not followed and therefore fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", config.userAgent())
            // Only HTTP 200 is accepted; any other code throws with that code in the message.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            return connection.inputStream.use { input ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    bytes.write(buffer, 0, read)
                    // Caps the body at 2 MiB; the check follows each write, so reading stops
                    // within one 16 KiB buffer past the limit.
                    if (bytes.size() > 2_097_152) throw IllegalStateException("too large")
                }
                bytes.toString(Charsets.UTF_8.name())
            }
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect()
        }
    }
}
