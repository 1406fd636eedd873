package core

import widgets.R

/** Icons of the buy and receive launcher shortcuts. */
object ShortcutIcons {
  val buy: Int = R.drawable.shortcut_buy
  val receive: Int = R.drawable.shortcut_receive
}
