/*
 * Installs the handoff target instead of this app. resolveHandoffPackage throws unless running as
 * the legacy package; then the same validate, download, verify and commit steps run, with no
 * notice saved.
 */
package io.taltenix.apkinstaller

import java.io.File

internal class HandoffInstallAction(
    private val module: ApkInstallerModule,
    private val url: String,
    private val sha256: String,
    private val size: Double,
    private val versionCode: Double,
) : (File) -> Unit {
    override fun invoke(apk: File) {
        val expected =
            module.createUpdateInfo(
                url = url,
                sha256 = sha256,
                size = size,
                versionCode = versionCode,
                packageName = module.resolveHandoffPackage(),
            )

        module.downloadToFile(expected, apk)
        module.verifyPackageArchive(apk, expected)
        module.commitInstallSession(apk, expected)
    }
}
