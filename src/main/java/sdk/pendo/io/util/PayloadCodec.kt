package sdk.pendo.io.util

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream

// Decodes the payload (second dot-separated segment) of a JWT as UTF-8 text.
fun String.decodeJwtPayload(): String {
    val parts = this.split(".")
    // Input with no dot is rejected; segments after the second are ignored.
    val payload = parts.getOrNull(1) ?: throw IllegalArgumentException("Invalid JWT format")

    val decodedBytes = Base64.decode(payload.addBase64Padding(), Base64.URL_SAFE or Base64.NO_WRAP)
    return String(decodedBytes, Charsets.UTF_8)
}

// Restores the '=' padding that JWT segments omit, up to a multiple of four characters.
private fun String.addBase64Padding(): String {
    // Pads to the next multiple of four, e.g. length 10 gets two '=' and length 8 gets none,
    // because 4 - 0 = 4 maps to 0.
    val paddingLength = (4 - this.length % 4).let { if (it < 4) it else 0 }
    return this + "=".repeat(paddingLength)
}

fun ByteArray.gzipCompress(): ByteArray {
    val byteStream = ByteArrayOutputStream()
    GZIPOutputStream(byteStream).use { gzipStream ->
        gzipStream.write(this)
        gzipStream.finish()
    }
    return byteStream.toByteArray()
}

fun ByteArray.deflateCompress(): ByteArray {
    val byteStream = ByteArrayOutputStream()
    DeflaterOutputStream(byteStream).use { deflaterStream ->
        deflaterStream.write(this)
    }
    // Read only after use has closed the stream, so remaining compressed data is flushed.
    return byteStream.toByteArray()
}
