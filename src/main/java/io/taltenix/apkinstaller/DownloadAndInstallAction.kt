/*
 * Runs a self-update on the worker thread. It validates inputs against this app's own package,
 * downloads and verifies the APK, saves the post-update notice, then commits the install session;
 * any thrown error stops the remaining steps.
 */
package io.taltenix.apkinstaller

import java.io.File

internal class DownloadAndInstallAction(
    private val module: ApkInstallerModule,
    private val url: String,
    private val sha256: String,
    private val size: Double,
    private val versionCode: Double,
    private val title: String,
    private val body: String,
    private val label: String,
) : (File) -> Unit {
    override fun invoke(apk: File) {
        val expected =
            module.createUpdateInfo(
                url = url,
                sha256 = sha256,
                size = size,
                versionCode = versionCode,
                packageName = module.context.packageName,
            )

        module.downloadToFile(expected, apk)
        module.verifyPackageArchive(apk, expected)

        // The notice is saved only after verification passes, and it is cleared again if the
        // update later fails.
        UpdatedReceiver.noticeStore.saveNotice(
            module.context,
            expected.versionCode,
            title,
            body,
            label,
        )
        module.commitInstallSession(apk, expected)
    }
}
