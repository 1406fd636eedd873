package io.taltenix.home

import android.content.Context

/** A valid widget config and a stored market snapshot, as the app's script layer and a refresh leave them. */
object TestData {
  fun config(apiUrl: String = "https://localhost:9/api", rtl: Boolean = false, locale: String = "en") = """
    {"v":1,"apiUrl":"$apiUrl","userAgent":"AcmeWidget/1.0","locale":"$locale","rtl":$rtl,
     "strings":{"title":"Market","empty":"Nothing here","updated":"Updated {{time}}","refresh":"Refresh",
       "pickTitle":"Pick a coin","pickCoinsTitle":"Pick up to {{limit}} coins","done":"Done","search":"Search",
       "noResults":"No coins found"},
     "catalog":[${market("btc", "Bitcoin", "btc", "#F7931A")},${market("eth", "Ethereum")},
       ${market("usdt", "Tether", decimals = 0)},${market("sol", "Solana")},${market("doge", "Dogecoin")},
       ${market("xrp", "Ripple")},${market("ada", "Cardano")},
       {"symbol":"btc-usdt","base":"btc","quote":"usdt","name":"Bitcoin","quoteLabel":"USDT","decimals":2,"icon":null,"color":null}],
     "markets":["btc-irt"]}
  """

  private fun market(base: String, name: String, icon: String? = null, color: String? = null, decimals: Int = 0) =
    """{"symbol":"$base-irt","base":"$base","quote":"irt","name":"$name","quoteLabel":"Toman","decimals":$decimals,""" +
      """"icon":${icon?.let { "\"$it\"" }},"color":${color?.let { "\"$it\"" }}}"""

  /** Tickers for btc-irt, an oracle price for btc and eth, and a btc-irt chart from 100 to 120. */
  fun storeSnapshot(context: Context, at: Long = System.currentTimeMillis()) {
    WidgetConfig.getPreferences(context).edit()
      .putString("prices", """{"btc-irt":{"last":1234567,"open":1000000,"close":1100000}}""")
      .putLong("fetched_at", at)
      .putString("coin_prices", """{"btc":125,"eth":2000}""")
      .putLong("coins_fetched_at", at)
      .putString("charts", """{"btc-irt":[100,110,120]}""")
      .apply()
  }
}
