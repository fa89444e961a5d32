/*
 * Packs the app's installed APKs into a zip and returns an ACTION_SEND intent that shares it. On
 * the IO dispatcher it clears a cache subdirectory and gathers the base APK plus any split APKs
 * from the application info. It then writes them into one zip, base first, and exposes that zip
 * through a FileProvider content URI. Each call replaces the previous export.
 */
package com.evrario.pitchplay.data.share

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Packs the installed PitchPlay APK and any split APKs into a zip
 * and builds a share intent for it.
 */
object ApkPackageExporter {
    private const val EXPORT_DIR = "apk_export"
    private const val SIDELOAD_HELP_URL = "https://sideload-help.example/t/how-to-side-load-the-app"

    suspend fun createShareIntent(context: Context): Intent = withContext(Dispatchers.IO) {
        val exportDir = File(context.cacheDir, EXPORT_DIR)
        exportDir.mkdirs()
        // listFiles returns null if the directory is missing, in which case nothing is deleted.
        exportDir.listFiles()?.forEach { it.delete() }

        val appInfo = context.applicationInfo
        val apkFiles = buildList {
            add(File(appInfo.sourceDir))
            // splitSourceDirs is null when there are no splits, leaving a single-entry list.
            appInfo.splitSourceDirs?.forEach { splitPath -> add(File(splitPath)) }
        }

        val bundle = File(exportDir, "PitchPlay-2026-9-40.zip")
        ZipOutputStream(bundle.outputStream()).use { zip ->
            apkFiles.forEachIndexed { index, file ->
                // The first entry is always the base APK; the rest are splits.
                val entryName = if (index == 0) "PitchPlay-base.apk" else "PitchPlay-${file.nameWithoutExtension}.apk"
                // For example, split_config.en.apk becomes PitchPlay-split_config.en.apk.
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }

        // The authority must match a FileProvider declared for this package, or this call throws.
        val bundleUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            bundle
        )

        Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, bundleUri)
            putExtra(
                Intent.EXTRA_TEXT,
                """
                PitchPlay app is attached.

                For help sideloading the app, click How to sideload PitchPlay: $SIDELOAD_HELP_URL
                """.trimIndent()
            )
            putExtra(Intent.EXTRA_SUBJECT, "PitchPlay 2026-9-40")
            // Lets the receiving app read the URI without its own storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
