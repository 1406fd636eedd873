/*
 * Exposes an Expo native module that installs APK updates. downloadAndInstall and installHandoff
 * pass an action to runExclusive, which admits one update at a time and runs it on a single worker
 * thread. The action validates inputs in createUpdateInfo, downloads and hashes in downloadToFile,
 * checks name, version and signers in verifyPackageArchive, and copies the file into a
 * PackageInstaller session in commitInstallSession. The session result arrives as a broadcast at
 * statusReceiver. finishWithStatus or abandonInstall then reset sessionId, pendingIntent and the
 * receiver, and release the lock. Other functions report versions, open settings, deep-link into
 * the handoff package or ask to uninstall.
 */
package io.taltenix.apkinstaller

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.AnyTypeProvider
import expo.modules.kotlin.types.LazyKType
import expo.modules.kotlin.types.ReturnType
import expo.modules.kotlin.types.ReturnTypeProvider
import expo.modules.kotlin.types.TypeConverterProvider
import expo.modules.kotlin.types.CppType
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlin.math.floor
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Module state is shared between the JS thread, the worker thread and the broadcast receiver on
 * the main thread, which is why these fields are atomic or volatile.
 */
class ApkInstallerModule : expo.modules.kotlin.modules.Module() {
    /**
     * Held from the moment runExclusive accepts a call until the update fails, the session reports
     * a final status, or a live session is abandoned.
     */
    private val updateInProgress = AtomicBoolean(false)
    /**
     * A single thread, so update bodies never run concurrently; it is shut down when the module is
     * destroyed.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Id of the committed session being tracked, or SESSION_NONE. statusReceiver drops any
     * broadcast whose session extra differs from it.
     */
    @Volatile
    private var sessionId: Int = SESSION_NONE

    /**
     * Confirmation intent from the last STATUS_PENDING_USER_ACTION broadcast, kept so
     * resumeInstall can show it again.
     */
    @Volatile
    private var pendingIntent: Intent? = null

    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per registration.
     */
    @Volatile
    private var receiverRegistered = false

    /**
     * Runs one update at a time on the worker thread. On failure the lock is released here,
     * otherwise it is released once the install session reports its result.
     */
    private fun runExclusive(
        promise: Promise,
        body: (File) -> Unit,
    ) {
        // compareAndSet claims the lock atomically. A second call while it is held gets ERR_BUSY
        // at once and never reaches the executor.
        if (!updateInProgress.compareAndSet(false, true)) {
            promise.reject(InstallerException("ERR_BUSY", "An update is already in progress"))

            return
        }

        executor.execute {
            // The path is fixed under the cache directory. While the lock is held, only one update
            // writes to it at a time.
            val workDirectory = File(File(context.cacheDir, "apk-update"), "update.apk")

            try {
                // The body throws on any failed check. Returning only means the session was
                // committed, not that the install finished, so the promise resolves while the lock
                // stays held for statusReceiver to release.
                body(workDirectory)

                promise.resolve(null)
            } catch (error: CodedException) {
                // Errors with a code are passed to JS unchanged. The saved notice is dropped
                // because this attempt failed.
                UpdatedReceiver.noticeStore.clearNotice(context)

                updateInProgress.set(false)
                promise.reject(error)
            } catch (error: Throwable) {
                UpdatedReceiver.noticeStore.clearNotice(context)
                updateInProgress.set(false)

                // Any other error, such as an IOException from the connection, is wrapped with
                // code ERR_INSTALL and its message, or a generic message when that is null.
                promise.reject(
                    InstallerException(
                        "ERR_INSTALL",
                        error.message ?: "Update failed",
                        error,
                    ),
                )
            } finally {
                // The file is deleted on success too, because by then commitInstallSession has
                // already copied its bytes into the session.
                workDirectory.delete()
            }
        }
    }

    /**
     * Starts an activity and reports whether that worked, instead of throwing. Without a current
     * activity it uses the application context, which needs FLAG_ACTIVITY_NEW_TASK; the flag is
     * set on a copy, so the caller's intent is not changed.
     */
    private fun launchIntent(intent: Intent): Boolean {
        try {
            val activity = appContext.currentActivity

            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            return true
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Listens only for the private status action and is registered not exported, so only this app
     * and the system can deliver to it. The PendingIntent from commitInstallSession is sent as
     * this app, so it still arrives.
     */
    private fun registerStatusReceiver() {
        if (receiverRegistered) {
            return
        }

        androidx.core.content.ContextCompat.registerReceiver(
            context,
            statusReceiver,
            IntentFilter(ACTION_SESSION_STATUS),
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
    }

    private fun unregisterStatusReceiver() {
        if (!receiverRegistered) {
            return
        }

        // Unregistering can throw if the receiver is already gone. That is ignored, and the flag
        // is cleared anyway.
        try {
            context.unregisterReceiver(statusReceiver)
        } catch (_: Exception) {
        }

        receiverRegistered = false
    }

    /**
     * Synchronized with resumePendingInstall, so a cancel and a resume cannot interleave on
     * sessionId and pendingIntent.
     */
    @Synchronized
    private fun abandonInstall() {
        val abandonedSessionId = sessionId
        // Abandoning a session that no longer exists may throw. The rest of the cleanup runs
        // regardless.
        if (abandonedSessionId != SESSION_NONE) {
            try {
                context.packageManager.packageInstaller.abandonSession(abandonedSessionId)
            } catch (_: Exception) {
            }
        }

        pendingIntent = null
        sessionId = SESSION_NONE

        unregisterStatusReceiver()
        UpdatedReceiver.noticeStore.clearNotice(context)

        // The lock is released only when a session existed. A cancel during download or
        // verification leaves the lock with the running body, and runExclusive releases it if that
        // body fails.
        if (abandonedSessionId != SESSION_NONE) {
            updateInProgress.set(false)
        }
    }

    /**
     * Shows the stored confirmation again. Any state it cannot use is torn down with
     * abandonInstall, and false is returned.
     */
    @Synchronized
    private fun resumePendingInstall(): Boolean {
        val savedSessionId = sessionId
        val intent = pendingIntent

        // getSessionInfo returns null once the system has dropped the session, so a stale id
        // counts as nothing to resume.
        if (savedSessionId == SESSION_NONE ||
            intent == null ||
            context.packageManager.packageInstaller.getSessionInfo(savedSessionId) == null
        ) {
            abandonInstall()

            return false
        }

        if (!launchConfirmIntent(intent)) {
            abandonInstall()

            return false
        }

        return true
    }

    /**
     * Same launch rule as launchIntent, but it starts a copy even when an activity is present, so
     * the stored pendingIntent is never altered.
     */
    private fun launchConfirmIntent(confirm: Intent): Boolean {
        try {
            val activity = appContext.currentActivity

            if (activity != null) {
                activity.startActivity(Intent(confirm))
            } else {
                context.startActivity(Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            return true
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Looks up the cached return type for [type], creating and caching it when missing.
     */
    private fun returnTypeOf(type: Class<*>): ReturnType {
        // ReturnTypeProvider.types is a cache keyed by class. A miss creates the ReturnType and
        // stores it for later lookups.
        var returnType = ReturnTypeProvider.types.get(type) as ReturnType?
        if (returnType == null) {
            returnType = ReturnType(type)
            ReturnTypeProvider.types.put(type, returnType)
        }

        return returnType
    }

    /**
     * Resolves the type of a function argument, falling back to a plain [KType] based one.
     */
    private fun argumentTypeOf(
        kClass: KClass<*>,
        kind: CppType,
        kType: () -> KType,
        converters: TypeConverterProvider,
    ): AnyType {
        // Reuses a type already cached under the class paired with false. A newly built type is
        // not added to that cache.
        val cached = AnyTypeProvider.typesMap.get(Pair(kClass, false)) as AnyType?
        if (cached != null) {
            return cached
        }

        // Prefers the LazyKType that keeps the KType supplier unevaluated. If that constructor
        // throws, the supplier is invoked now and the resolved KType is used.
        val lazyType = runCatching { LazyKType(kind, kType) }.getOrNull() ?: LazyKType(kind, kType())

        return AnyType(lazyType, converters)
    }

    /**
     * Registers each function on the builder directly rather than through the DSL. The trace
     * section is closed in finally, even when building throws.
     */
    override fun definition(): expo.modules.kotlin.modules.ModuleDefinitionData {
        val sectionName = "$javaClass.ModuleDefinition"
        android.os.Trace.beginSection("[ExpoModulesCore] $sectionName")

        try {
            val builder = expo.modules.kotlin.modules.ModuleDefinitionBuilder(this)
            builder.Name("ExirApkInstaller")
            // onProgress carries received and total byte counts during a download. onStatus
            // carries installing, confirming, installed, cancelled or failed, and the last comes
            // with a message.
            builder.Events(EVENT_PROGRESS, EVENT_STATUS)

            builder.syncFunctions["installedVersionCode"] =
                SyncFunctionComponent("installedVersionCode", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    installedVersionCode
                }

            builder.syncFunctions["installerPackage"] =
                SyncFunctionComponent("installerPackage", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    try {
                        // On API 30 and above the install source API is used. Any exception yields
                        // null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                        } else {
                            @Suppress("DEPRECATION")
                            context.packageManager.getInstallerPackageName(context.packageName)
                        }
                    } catch (_: Exception) {
                        null
                    }
                }

            builder.syncFunctions["canRequestInstalls"] =
                SyncFunctionComponent("canRequestInstalls", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    // Before API 26 there is no per-app permission to install packages, so true is
                    // reported.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        true
                    } else {
                        context.packageManager.canRequestPackageInstalls()
                    }
                }

            builder.syncFunctions["openInstallSettings"] =
                SyncFunctionComponent("openInstallSettings", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    // From API 26 this opens the per-app page for allowing installs from this app.
                    // Earlier versions only have the global security settings.
                    val settingsIntent =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}"),
                            )
                        } else {
                            Intent(Settings.ACTION_SECURITY_SETTINGS)
                        }

                    // NEW_TASK is needed because the application context, not an activity, starts
                    // this.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(settingsIntent)
                }

            builder.syncFunctions["resumeInstall"] =
                SyncFunctionComponent("resumeInstall", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    resumePendingInstall()
                }

            builder.syncFunctions["cancelInstall"] =
                SyncFunctionComponent("cancelInstall", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    abandonInstall()
                }

            val downloadConverters = builder.converters
            // The argument order here must match the args indices read below: url, sha256, size,
            // versionCode, title, body, label.
            val downloadArguments =
                arrayOf(
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, downloadConverters),
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, downloadConverters),
                    argumentTypeOf(Double::class, CppType.DOUBLE, { typeOf<Double>() }, downloadConverters),
                    argumentTypeOf(Double::class, CppType.DOUBLE, { typeOf<Double>() }, downloadConverters),
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, downloadConverters),
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, downloadConverters),
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, downloadConverters),
                )
            // Numbers arrive as JS doubles. createUpdateInfo later rejects non-integer or
            // out-of-range values rather than truncating them.
            builder.asyncFunctions["downloadAndInstall"] =
                AsyncFunctionComponent("downloadAndInstall", downloadArguments) { args, promise ->
                    runExclusive(
                        promise,
                        DownloadAndInstallAction(
                            module = this@ApkInstallerModule,
                            url = args[0] as String,
                            sha256 = args[1] as String,
                            size = (args[2] as Number).toDouble(),
                            versionCode = (args[3] as Number).toDouble(),
                            title = args[4] as String,
                            body = args[5] as String,
                            label = args[6] as String,
                        ),
                    )
                }

            // Throws ERR_HANDOFF unless running as the legacy package, and ERR_SIGNATURE if the
            // target is signed differently. Returns -1 when the target is not installed.
            builder.syncFunctions["handoffInstalledVersionCode"] =
                SyncFunctionComponent("handoffInstalledVersionCode", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    getSignedVersionCode(handoffPackage)
                }

            val handoffConverters = builder.converters
            val handoffArguments =
                arrayOf(
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, handoffConverters),
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, handoffConverters),
                    argumentTypeOf(Double::class, CppType.DOUBLE, { typeOf<Double>() }, handoffConverters),
                    argumentTypeOf(Double::class, CppType.DOUBLE, { typeOf<Double>() }, handoffConverters),
                )
            // Same pipeline as downloadAndInstall, but it targets the handoff package and saves no
            // post-update notice.
            builder.asyncFunctions["installHandoff"] =
                AsyncFunctionComponent("installHandoff", handoffArguments) { args, promise ->
                    runExclusive(
                        promise,
                        HandoffInstallAction(
                            module = this@ApkInstallerModule,
                            url = args[0] as String,
                            sha256 = args[1] as String,
                            size = (args[2] as Number).toDouble(),
                            versionCode = (args[3] as Number).toDouble(),
                        ),
                    )
                }

            val openHandoffConverters = builder.converters
            val openHandoffArguments =
                arrayOf(
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, openHandoffConverters),
                    argumentTypeOf(String::class, CppType.STRING, { typeOf<String>() }, openHandoffConverters),
                )
            // Returns false when the handoff package is not installed. Like the other handoff
            // functions, it throws when running as any other package or when the signers differ.
            builder.syncFunctions["openHandoff"] =
                SyncFunctionComponent("openHandoff", openHandoffArguments, returnTypeOf(Boolean::class.javaObjectType)) { args ->
                    val locale = args[0] as String
                    val theme = args[1] as String
                    val handoffPackage = handoffPackage

                    if (getSignedVersionCode(handoffPackage) < 0) {
                        false
                    } else {
                        val deepLink =
                            Uri
                                .Builder()
                                .scheme("acme")
                                .authority("handoff")
                                .apply {
                                    // Locale and theme are each added only if they are 2 to 8
                                    // lowercase letters. For example, "en" or "dark" is passed,
                                    // while "en-US" is dropped and the target opens without that
                                    // parameter.
                                    if (localePattern.matches(locale)) {
                                        appendQueryParameter("locale", locale)
                                    }

                                    if (localePattern.matches(theme)) {
                                        appendQueryParameter("theme", theme)
                                    }
                                }.build()

                        // First tries the deep link restricted to the handoff package. If that
                        // fails, it falls back to the package's launcher intent, and a missing
                        // launcher intent yields false.
                        launchIntent(Intent(Intent.ACTION_VIEW, deepLink).setPackage(handoffPackage)) ||
                            context.packageManager
                                .getLaunchIntentForPackage(handoffPackage)
                                ?.let(::launchIntent) == true
                    }
                }

            // Answers only in the app running as currentAppPackage; anywhere else it is false
            // without checking.
            builder.syncFunctions["legacyInstalled"] =
                SyncFunctionComponent("legacyInstalled", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    context.packageName == currentAppPackage &&
                        isPackageInstalled(legacyPackage)
                }

            // Short-circuits: the uninstall screen opens only when running as currentAppPackage
            // and the legacy package is installed. True means the screen opened, not that the
            // package was removed.
            builder.syncFunctions["removeLegacy"] =
                SyncFunctionComponent("removeLegacy", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    context.packageName == currentAppPackage &&
                        isPackageInstalled(legacyPackage) &&
                        requestUninstall(legacyPackage)
                }

            // Opens an uninstall screen for this app only once the handoff package is installed
            // with the same signers. A differently signed target throws instead of returning
            // false.
            builder.syncFunctions["removeSelf"] =
                SyncFunctionComponent("removeSelf", arrayOf<AnyType>(), returnTypeOf(Any::class.java)) {
                    getSignedVersionCode(handoffPackage) >= 0 &&
                        requestUninstall(context.packageName)
                }

            val destroyEvent = expo.modules.kotlin.events.EventName.MODULE_DESTROY
            // On destroy the receiver is unregistered and shutdownNow drops queued work and
            // interrupts the worker. A tracked session and the lock are not touched here.
            builder.eventListeners[destroyEvent] =
                expo.modules.kotlin.events.BasicEventListener(destroyEvent) {
                    unregisterStatusReceiver()
                    executor.shutdownNow()
                }

            return builder.buildModule()
        } finally {
            android.os.Trace.endSection()
        }
    }

    /**
     * Carries a code string that reaches JS, such as ERR_INPUT or ERR_SIGNATURE.
     */
    private class InstallerException(
        code: String,
        message: String,
        cause: Throwable? = null,
    ) : CodedException(code, message, cause)

    /**
     * Validated update description. sha256 holds the 32 raw digest bytes, and size and versionCode
     * are exact integers taken from the JS doubles.
     */
    internal class UpdateInfo(
        val packageName: String,
        val url: String,
        val sha256: ByteArray,
        val size: Long,
        val versionCode: Long,
    )

    private val statusReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                ctx: Context,
                intent: Intent,
            ) {
                // The default -2 differs from SESSION_NONE (-1), so a broadcast without the
                // session extra is ignored even when no session is tracked. Broadcasts for an
                // older session are ignored too.
                if (intent.getIntExtra(EXTRA_SESSION, -2) != sessionId) {
                    return
                }

                // A missing status is treated as STATUS_FAILURE and ends in the failed branch.
                when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    PackageInstaller.STATUS_SUCCESS ->
                        finishWithStatus("installed")
                    // The session waits for the user. The confirmation is kept for resumeInstall
                    // and shown, and the lock stays held until a later broadcast for the same
                    // session.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // Only a confirmation handled by a system app is launched; otherwise the
                        // update ends as failed.
                        val confirmIntent = resolveSystemInstallIntent(intent)

                        if (confirmIntent == null) {
                            finishWithStatus(
                                "failed",
                                "The system installer could not be opened",
                            )
                        } else {
                            pendingIntent = confirmIntent
                            launchConfirmIntent(confirmIntent)
                            sendEvent(EVENT_STATUS, mapOf("status" to "confirming"))
                        }
                    }
                    // STATUS_FAILURE_ABORTED is reported to JS as cancelled rather than failed.
                    PackageInstaller.STATUS_FAILURE_ABORTED ->
                        finishWithStatus("cancelled")
                    else ->
                        finishWithStatus(
                            "failed",
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                ?: "Install failed ($status)",
                        )
                }
            }
        }

    /**
     * Returns the confirmation intent only when it is handled by a system app.
     */
    private fun resolveSystemInstallIntent(intent: Intent): Intent? {
        // API 33 added the typed getParcelableExtra; the untyped one is used below that level.
        @Suppress("DEPRECATION")
        val confirmIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }

        if (confirmIntent == null) {
            return null
        }

        // The intent must resolve to an activity whose app carries FLAG_SYSTEM. A lookup failure
        // at either step returns null.
        val component = confirmIntent.resolveActivity(context.packageManager) ?: return null
        val applicationInfo =
            try {
                context.packageManager.getApplicationInfo(component.packageName, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                return null
            }

        if ((applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
            return null
        }

        return confirmIntent
    }

    /**
     * Final step for every session outcome handled by statusReceiver. It emits onStatus, forgets
     * the session and unregisters, then releases the lock last so a new update cannot start before
     * cleanup is done.
     */
    private fun finishWithStatus(
        status: String,
        message: String? = null,
    ) {
        // The post-update notice survives only a successful install; any other outcome clears it.
        if (status != "installed") {
            UpdatedReceiver.noticeStore.clearNotice(context)
        }

        sendEvent(EVENT_STATUS, mapOf("status" to status, "message" to message))

        pendingIntent = null
        sessionId = SESSION_NONE
        unregisterStatusReceiver()
        updateInProgress.set(false)
    }

    /**
     * Checks every JS input before any network access, and throws ERR_INPUT or ERR_VERSION on the
     * first check that fails.
     */
    internal fun createUpdateInfo(
        url: String,
        sha256: String,
        size: Double,
        versionCode: Double,
        packageName: String,
    ): UpdateInfo {
        val parsedUri =
            try {
                URI(url)
            } catch (_: Exception) {
                throw InstallerException("ERR_INPUT", "Malformed update URL")
            }

        // The URL is accepted only as https on the single allowed host, compared in lowercase. It
        // must have no user info, no query or fragment, and either no port (URI.port is -1) or
        // 443.
        if (parsedUri.scheme != "https" ||
            parsedUri.host?.lowercase(Locale.ROOT) != "www.acme.example" ||
            parsedUri.rawUserInfo != null ||
            (parsedUri.port != -1 && parsedUri.port != 443) ||
            parsedUri.rawQuery != null ||
            parsedUri.rawFragment != null
        ) {
            throw InstallerException("ERR_INPUT", "Update URL is not on the allowed host")
        }

        // The path must be /apk/ followed by one segment of letters, digits, dot, underscore or
        // hyphen ending in .apk. For example, "/apk/app-2.1.apk" passes, while "/apk/x/app.apk"
        // fails on the inner slash.
        if (!apkPathPattern.matches(parsedUri.rawPath.orEmpty())) {
            throw InstallerException("ERR_INPUT", "Unexpected update path")
        }

        // The checksum must be exactly 64 lowercase hex digits. Uppercase is rejected, which lets
        // hexToBytes skip its own checks.
        if (!sha256Pattern.matches(sha256)) {
            throw InstallerException("ERR_INPUT", "Malformed checksum")
        }

        // Size must be a whole number of bytes from 1 up to MAX_UPDATE_SIZE_BYTES. For example,
        // 1048576.0 passes and 1.5 fails the floor test. NaN needs its own test because every
        // comparison with it is false.
        if (
            size.isNaN() ||
            size < 1.0 ||
            size > MAX_UPDATE_SIZE_BYTES.toDouble() ||
            size != floor(size)
        ) {
            throw InstallerException("ERR_INPUT", "Unexpected update size")
        }

        // Whole numbers up to Int.MAX_VALUE (2147483647) pass. For example, 5.0 becomes 5, while
        // 5.5 is rejected.
        if (versionCode.isNaN() || versionCode != floor(versionCode) || versionCode > Int.MAX_VALUE) {
            throw InstallerException("ERR_INPUT", "Malformed version code")
        }

        val version = versionCode.toLong()
        // getSignedVersionCode is -1 for a missing package, so a first install of the handoff
        // target accepts any version from 0. It throws ERR_SIGNATURE if an installed copy has
        // other signers.
        if (version <= getSignedVersionCode(packageName)) {
            throw InstallerException("ERR_VERSION", "Update is not newer than the installed app")
        }

        return UpdateInfo(
            packageName = packageName,
            url = url,
            sha256 = hexToBytes(sha256),
            size = size.toLong(),
            versionCode = version,
        )
    }

    /**
     * Downloads into output while hashing, so the checksum is known as soon as the last byte is
     * written.
     */
    internal fun downloadToFile(
        update: UpdateInfo,
        output: File,
    ) {
        // Creates the cache folder if needed, and removes any file left by an earlier run before
        // writing.
        output.parentFile?.mkdirs()
        output.delete()

        val connection = URL(update.url).openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below instead of
            // leaving the allowed host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.useCaches = false
            // Asks for the raw bytes, so Content-Length and the hashed stream describe the APK
            // itself, not a compressed form.
            connection.setRequestProperty("Accept-Encoding", "identity")

            if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                throw InstallerException("ERR_DOWNLOAD", "Download failed (${connection.responseCode})")
            }

            // A value of -1 means the server sent no length. In that case only the byte count in
            // copyAndDigest enforces the size.
            val advertisedSize = connection.contentLengthLong
            if (advertisedSize != -1L && advertisedSize != update.size) {
                throw InstallerException("ERR_DOWNLOAD", "Unexpected download size")
            }

            val digest =
                output.outputStream().use { file ->
                    connection.inputStream.use { input ->
                        copyAndDigest(input, file, update.size, true)
                    }
                }

            // MessageDigest.isEqual compares the full arrays, in time that does not depend on
            // where they differ.
            if (!MessageDigest.isEqual(digest, update.sha256)) {
                throw InstallerException(
                    "ERR_CHECKSUM",
                    "Downloaded file does not match the published checksum",
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Inspects the downloaded archive with PackageManager without installing it. Each failed check
     * throws a coded error before any session is created.
     */
    internal fun verifyPackageArchive(
        file: File,
        update: UpdateInfo,
    ) {
        val packageManager = context.packageManager
        val flags = getSigningFlags()
        val packageInfo =
            packageManager.getPackageArchiveInfo(file.absolutePath, flags)
                ?: throw InstallerException("ERR_PACKAGE", "Downloaded file is not an app package")

        // The archive must declare update.packageName, so an APK of another package is rejected
        // even though its checksum matched.
        if (packageInfo.packageName != update.packageName) {
            throw InstallerException("ERR_PACKAGE", "Downloaded app is not the expected app")
        }

        val downloadedVersion = getVersionCodeOf(packageInfo)
        val expectedVersion = update.versionCode

        // The version must equal what JS announced and still exceed the installed one. This is
        // checked again because the installed version is read anew here.
        if (downloadedVersion != expectedVersion ||
            expectedVersion <= getSignedVersionCode(update.packageName)
        ) {
            throw InstallerException("ERR_VERSION", "Downloaded app has an unexpected version")
        }

        // Signers are compared with this app's own, even for a handoff target, so both packages
        // must have the same signer set.
        val ours = packageManager.getPackageInfo(context.packageName, flags)
        val downloadedSigners = getSignerHashes(packageInfo)
        val installedSigners = getSignerHashes(ours)

        if (downloadedSigners.isEmpty() ||
            installedSigners.isEmpty() ||
            downloadedSigners != installedSigners
        ) {
            throw InstallerException("ERR_SIGNATURE", "Downloaded app is not signed by the Acme key")
        }
    }

    /**
     * Streams the verified file into a new full-install session, re-hashing as it copies, then
     * commits with a PendingIntent that reports to statusReceiver.
     */
    internal fun commitInstallSession(
        file: File,
        update: UpdateInfo,
    ) {
        val packageInstaller = context.packageManager.packageInstaller

        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(update.packageName)
                setSize(update.size)

                // From API 31 this asks the system to skip the confirmation prompt where allowed.
                // If the user is still needed, STATUS_PENDING_USER_ACTION arrives.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }

        val createdSession = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(createdSession)
        var success = false

        try {
            // The file is hashed again while it is copied into the session, so a change on disk
            // after verifyPackageArchive is caught before commit.
            val digest =
                session.openWrite("base.apk", 0, update.size).use { stream ->
                    val copied =
                        file.inputStream().use { saved ->
                            copyAndDigest(saved, stream, update.size, false)
                        }
                    // fsync flushes the written bytes to storage before the stream is closed and
                    // the session is committed.
                    session.fsync(stream)
                    copied
                }

            if (!MessageDigest.isEqual(digest, update.sha256)) {
                throw InstallerException(
                    "ERR_CHECKSUM",
                    "Update changed on disk before installing",
                )
            }

            // The receiver and sessionId are set before commit, so the result broadcast can
            // neither arrive unregistered nor be dropped as a foreign session.
            registerStatusReceiver()
            sessionId = createdSession
            val statusIntent =
                Intent(ACTION_SESSION_STATUS)
                    .setPackage(context.packageName)
                    .putExtra(EXTRA_SESSION, createdSession)
            // From API 31 a PendingIntent must state its mutability. It is mutable because the
            // installer adds the status extras when it sends it.
            val pendingFlags =
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
            // The session id is the request code, so each session gets its own PendingIntent
            // rather than reusing an older one.
            val statusIntentSender =
                PendingIntent.getBroadcast(
                    context,
                    createdSession,
                    statusIntent,
                    pendingFlags,
                )

            sendEvent(EVENT_STATUS, mapOf("status" to "installing"))
            session.commit(statusIntentSender.intentSender)
            // Reached only after commit. On any earlier exception the finally block abandons the
            // session, and the session is closed in every case.
            success = true
        } finally {
            try {
                if (!success) {
                    session.abandon()
                }
            } finally {
                session.close()
            }
        }
    }

    /**
     * Only the app running as legacyPackage hands off, and it hands off to currentAppPackage; any
     * other app gets ERR_HANDOFF.
     */
    internal fun resolveHandoffPackage(): String {
        if (context.packageName != legacyPackage) {
            throw InstallerException("ERR_HANDOFF", "This app does not hand off")
        }

        return currentAppPackage
    }

    /**
     * Resolved on every read, so each caller can throw ERR_HANDOFF.
     */
    private val handoffPackage: String
        get() = resolveHandoffPackage()

    /**
     * With REQUEST_DELETE_PACKAGES granted, the system uninstall dialog is used. Without it, the
     * app details screen opens, where the user can uninstall. True only means a screen opened.
     */
    private fun requestUninstall(packageName: String): Boolean {
        val packageUri = Uri.parse("package:$packageName")

        val intent =
            if (
                androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.REQUEST_DELETE_PACKAGES",
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Intent(Intent.ACTION_DELETE, packageUri)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
            }

        return launchIntent(intent)
    }

    /**
     * True when PackageManager knows the package; its signers are not checked.
     */
    private fun isPackageInstalled(packageName: String): Boolean =
        try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * Version code of [packageName], or -1 when it is not installed. Fails when the package is
     * not signed with the same key as this app.
     */
    private fun getSignedVersionCode(packageName: String): Long {
        val protectedFlags = getSigningFlags()
        val other =
            try {
                context.packageManager.getPackageInfo(packageName, protectedFlags)
            } catch (_: PackageManager.NameNotFoundException) {
                return -1L
            }

        // Set equality means order does not matter, but both packages must list exactly the same
        // certificate hashes.
        val offered = getSignerHashes(other)

        val ours = context.packageManager.getPackageInfo(context.packageName, protectedFlags)
        val installed = getSignerHashes(ours)

        if (offered.isEmpty() || installed.isEmpty() || offered != installed) {
            throw InstallerException("ERR_SIGNATURE", "$packageName is not signed by the Acme key")
        }

        return getVersionCodeOf(other)
    }

    /**
     * Turns a package's signing certificates into a set of SHA-256 hex strings. Missing signing
     * info yields an empty set, which callers treat as a mismatch.
     */
    private fun getSignerHashes(packageInfo: PackageInfo): Set<String> {
        val signers =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo ?: return emptySet()

                // With several signers the current signer list is used; with one, the rotation
                // history is used, so both packages need the same history.
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

        return signers
            .orEmpty()
            .map { signature ->
                MessageDigest
                    .getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .toHex()
            }.toSet()
    }

    /**
     * Two lowercase digits per byte. A negative byte is formatted unsigned, so -1 gives "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Expects an even-length hex string, already checked by sha256Pattern. For example, 64 digits
     * become 32 bytes, and "0a" becomes 10.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val length = hex.length / 2
        val bytes = ByteArray(length)

        for (index in 0 until length) {
            val offset = index * 2
            bytes[index] = hex.substring(offset, offset + 2).toInt(16).toByte()
        }

        return bytes
    }

    /**
     * Copies input to output in 64 KiB chunks while hashing with SHA-256, enforcing exactly
     * expectedSize bytes and optionally sending onProgress events.
     */
    private fun copyAndDigest(
        input: InputStream,
        output: OutputStream,
        expectedSize: Long,
        reportProgress: Boolean,
    ): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        var lastEventAt = 0L

        while (true) {
            val read = input.read(buffer)
            if (read < 0) {
                break
            }

            total += read
            // Checked before writing, so a stream longer than announced throws without writing the
            // excess chunk.
            if (total > expectedSize) {
                throw InstallerException("ERR_DOWNLOAD", "Download is larger than expected")
            }

            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)

            // An event fires once at least a hundredth of expectedSize has arrived since the last
            // one, and at the last byte. For 10,000,000 bytes that is every 100,000 bytes; below
            // 100 bytes the step is 0, so every read reports.
            if (reportProgress && (total - lastEventAt >= expectedSize / 100 || total == expectedSize)) {
                sendEvent(
                    EVENT_PROGRESS,
                    mapOf("received" to total.toDouble(), "total" to expectedSize.toDouble()),
                )
                lastEventAt = total
            }
        }

        // A stream that ends early throws, so a cut connection never yields a digest.
        if (total != expectedSize) {
            throw InstallerException("ERR_DOWNLOAD", "Download is incomplete")
        }

        return digest.digest()
    }

    /**
     * This app's own version code, read without signing flags.
     */
    private val installedVersionCode: Long
        @Suppress("DEPRECATION")
        get() =
            getVersionCodeOf(
                context.packageManager.getPackageInfo(context.packageName, 0),
            )

    /**
     * From API 28 longVersionCode is used, which also holds the major version in its upper bits.
     * Earlier versions only have the int versionCode.
     */
    private fun getVersionCodeOf(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

    /**
     * Certificates are requested with the API 28 flag where available; earlier versions only offer
     * the older signatures field.
     */
    private fun getSigningFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    /**
     * Application context of the module's React context. Throws when that context is gone.
     */
    internal val context: Context
        get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

    companion object {
        private const val EVENT_PROGRESS = "onProgress"
        private const val EVENT_STATUS = "onStatus"
        private const val EXTRA_SESSION = "io.taltenix.apkinstaller.SESSION"
        private const val ACTION_SESSION_STATUS = "io.taltenix.apkinstaller.STATUS"
        // 314,572,800 bytes, the largest size createUpdateInfo accepts.
        private const val MAX_UPDATE_SIZE_BYTES = 300L * 1024 * 1024
        // Marks that no session is tracked.
        private const val SESSION_NONE = -1
        private const val currentAppPackage = "com.acme.mobile"
        private const val legacyPackage = "io.acme.mobile"
        private val apkPathPattern = "^/apk/[A-Za-z0-9._-]+\\.apk$".toRegex()
        private val sha256Pattern = "^[0-9a-f]{64}$".toRegex()
        private val localePattern = "^[a-z]{2,8}$".toRegex()
    }
}
