// Stand-in for the device's package parser, which Robolectric lacks: it reads an archive's
// package name and version code with aapt and its signers from its v1 (JAR) signature.
package host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = parse(File(archiveFilePath))

  companion object {
    /** The archive's package, version and signers, or null when it is no signed app package. */
    fun parse(apk: File): PackageInfo? {
      val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
        .let { process -> process.inputStream.bufferedReader().readText().also { process.waitFor() } }
      val match = Regex("package: name='([^']+)' versionCode='(\\d+)'").find(badging) ?: return null
      val signers = try {
        JarFile(apk, true).use { jar ->
          jar.entries().asSequence().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.flatMap { entry ->
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners.orEmpty().map { it.signerCertPath.certificates[0] }.asSequence()
          }.distinct().toList()
        }
      } catch (_: Exception) {
        return null
      }
      return PackageInfo().apply {
        packageName = match.groupValues[1]
        longVersionCode = match.groupValues[2].toLong()
        if (signers.isNotEmpty()) {
          signingInfo = SigningInfo()
          shadowOf(signingInfo).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray())
        }
      }
    }

    /** Gives an installed package the signers of the archive, as if it was installed from it. */
    fun signLike(packageManager: PackageManager, packageName: String, apk: File) {
      val info = shadowOf(packageManager).getInternalMutablePackageInfo(packageName)
      info.signingInfo = parse(apk)?.signingInfo
    }
  }
}
