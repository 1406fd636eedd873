// The example that plays the app's script layer, which can't run here: it creates both native
// modules on the app's context, calls their functions by name with the given values, and prints
// what comes back, a rejection's code and message, and the events.
//
// Each call is one line: MODULE FUNCTION [JSON array of arguments]; an argument "@FILE" stands for
// that file's text, "sha256:FILE" and "size:FILE" for its checksum and size. Lines come from -Dcall=LINE or from the file -Dcalls=FILE.
package host

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.exception.CodedException
import io.taltenix.apkinstaller.ApkInstallerModule
import io.taltenix.home.ExirHomeModule
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowArchivePackageManager::class, ShadowInstallSession::class])
class ScriptExample {
  @Test
  fun run() {
    val lines = System.getProperty("call")?.let { listOf(it) }
      ?: File(System.getProperty("calls", "stubs/host/calls.txt")).readLines()
    run(RuntimeEnvironment.getApplication(), lines)
  }

  companion object {
    fun run(context: Context, lines: List<String>) {
      val appContext = AppContext(context) { name, body -> println("  event $name $body") }
      val modules = listOf(ExirHomeModule(), ApkInstallerModule()).map { ModuleHolder(it, appContext) }
        .associateBy { it.definition.name }
      for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
        val parts = line.split(Regex("\\s+"), limit = 3)
        val module = modules.getValue(parts[0])
        val args = JSONArray(parts.getOrElse(2) { "[]" }).let { array -> List(array.length()) { value(array.get(it)) } }
        println("${parts[0]}.${parts[1]}")
        try {
          val result = if (parts[1] in module.definition.asyncFunctions) {
            module.callAsync(parts[1], args).future.get(120, TimeUnit.SECONDS)
          } else {
            module.callSync(parts[1], args)
          }
          println("  -> $result")
        } catch (error: Exception) {
          val coded = (if (error is ExecutionException) error.cause else error) as? CodedException
          println("  rejected ${coded?.code ?: error.javaClass.simpleName}: ${coded?.message ?: error.message}")
        }
      }
      modules.values.forEach { it.destroy() }
    }

    private fun value(raw: Any?): Any? = when (raw) {
      JSONObject.NULL -> null
      is JSONObject -> raw.keys().asSequence().associateWith { value(raw.get(it)) }
      is Number -> raw.toDouble()
      is String -> when {
        raw.startsWith("@") -> File(raw.substring(1)).readText()
        raw.startsWith("sha256:") -> MessageDigest.getInstance("SHA-256").digest(File(raw.substring(7)).readBytes())
          .joinToString("") { "%02x".format(it) }
        raw.startsWith("size:") -> File(raw.substring(5)).length().toDouble()
        else -> raw
      }
      else -> raw
    }
  }
}
