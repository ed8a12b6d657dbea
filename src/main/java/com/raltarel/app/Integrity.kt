/*
 * Checks that the running app has a fixed package name and display label, is not a debuggable
 * build, and has a signing certificate whose SHA-256 digest matches a stored value. verify returns
 * false at the first mismatch or failed lookup. signingCertSha256 reads the signer through the API
 * that fits the device's SDK level and hex-encodes its digest for that comparison.
 */
package com.raltarel.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Integridad cliente: verifica que la app no fue redistribuida/alterada.
 * - Nombre del paquete exacto
 * - App no depurable
 * - Etiqueta (label) exacta
 * - Certificado de firma (huella SHA-256) = la esperada.
 */
object Integrity {
    const val EXPECTED_PACKAGE = "com.raltarel.app"
    const val EXPECTED_LABEL   = "Codex Digital"
    const val EXPECTED_CERT_SHA256 =
        "86693d07d8c7d820370003e0ecd9b5f6ec0b8491292be70f6d4bbb4f5807eca3"

    fun verify(ctx: Context): Boolean {
        if (ctx.packageName != EXPECTED_PACKAGE) return false

        val label = try {
            val info = ctx.packageManager.getApplicationInfo(ctx.packageName, 0)
            // A debuggable build fails here, before the label is read.
            if (info.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) return false
            ctx.packageManager.getApplicationLabel(info)?.toString()?.trim()
        } catch (_: Throwable) { null }
        if (label != EXPECTED_LABEL) return false

        val sha = signingCertSha256(ctx) ?: return false
        // The comparison ignores case, though the digest below is always written in lowercase hex.
        return sha.equals(EXPECTED_CERT_SHA256, ignoreCase = true)
    }

    fun signingCertSha256(ctx: Context): String? {
        return try {
            val pm = ctx.packageManager
            // From Android P, the signer comes from signingInfo; older versions use the deprecated
            // signatures array.
            val cert: Array<android.content.pm.Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                @Suppress("DEPRECATION")
                val signingInfo = pkgInfo.signingInfo ?: return null
                // Rechaza APKs con varios firmantes
                if (signingInfo.hasMultipleSigners()) return null
                signingInfo.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // Only the first certificate is hashed; a null or empty array gives null.
            val first = cert?.firstOrNull() ?: return null
            val md = java.security.MessageDigest.getInstance("SHA-256")
            // Each byte becomes two lowercase hex digits, so 0x0A becomes "0a" and the 32-byte
            // digest becomes 64 characters.
            md.digest(first.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) { null }
    }
}
