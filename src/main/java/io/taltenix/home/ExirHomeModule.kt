package io.taltenix.home

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import core.AppInitializer
import core.ShortcutIcons

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExirHomeModule : Module() {
  /**
   * A computed getter, so each call reads the current React context and throws ReactContextLost
   * once that context is gone.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw expo.modules.kotlin.exception.Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("ExirHome")

      OnCreate {
        // Unlike the context getter, this skips initialization without throwing when no context
        // exists yet.
        appContext.reactContext?.applicationContext?.let { applicationContext ->
          AppInitializer.initialize(applicationContext)
        }
      }

      Function("setWidgetConfig") { json: String ->
        val ctx = context
        WidgetConfig.saveConfig(ctx, json)
        // The config is always saved, but the redraw and the background refresh run only when at
        // least one widget is placed.
        if (WidgetUpdater.INSTANCE.hasWidgets(ctx)) {
          WidgetUpdater.INSTANCE.updateAllWidgets(ctx)
          WidgetUpdater.INSTANCE.refreshInBackground(ctx, true, null)
        }
      }

      Function("setShortcuts") { labelByShortcutId: Map<String, String> ->
        val ctx = context
        val shortcuts = shortcutSpecs.mapNotNull { (id, path, iconRes) ->
          val label = labelByShortcutId[id]?.takeIf { it.isNotBlank() && it.length <= 25 }
          label?.let {
            ShortcutInfoCompat.Builder(ctx, id)
              .setShortLabel(it)
              .setLongLabel(it)
              .setIcon(IconCompat.createWithResource(ctx, iconRes))
              .setIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse("exir://$path"))
                  .setPackage(ctx.packageName),
              )
              .build()
          }
        }
        // This replaces the whole dynamic set, so an empty list removes every earlier shortcut.
        ShortcutManagerCompat.setDynamicShortcuts(ctx, shortcuts)
      }
    }

  companion object {
    // Shortcut id, deep-link path and icon resource.
    private val shortcutSpecs = listOf(
      Triple("buy", "buy-sell", ShortcutIcons.buy),
      Triple("receive", "receive", ShortcutIcons.receive),
    )
  }
}
