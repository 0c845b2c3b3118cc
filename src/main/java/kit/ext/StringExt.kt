/*
 * String helpers for Base64 image decoding, flag emoji, blank/null normalisation, first-letter
 * case, MD5 hex digests, AES with Base64 text, and path joining, none of which share state. On
 * failure the image decoder returns null, MD5 and decrypt return the input unchanged, and encrypt
 * rethrows.
 */
package kit.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Decoding base64 string to image
 */
fun String?.toBitmap(): Bitmap? {
    if (this == null) return null
    var bitmap: Bitmap? = null
    try {
        // Base64.decode throws on malformed input, caught below; BitmapFactory itself returns null
        // when the bytes are not a decodable image.
        val imageBytes = Base64.decode(this, Base64.DEFAULT)
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return bitmap
}

fun String.toCountryFlagEmoji(): String {
    return if (this.length == 2 && this[0].isLetter() && this[1].isLetter()) {
        // Each letter maps to a regional indicator symbol by its offset from 'A': for "us", 'U' is
        // 20 past 'A', giving 0x1F1FA, and 'S' gives 0x1F1F8.
        val firstLetter = Character.codePointAt(this.uppercase(Locale.ROOT), 0) - 'A'.code + 0x1F1E6
        val secondLetter = Character.codePointAt(this.uppercase(Locale.ROOT), 1) - 'A'.code + 0x1F1E6
        String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    } else {
        this // Return the original string if it's not a valid 2-letter code
    }
}

/**
 * Whitespace-only text counts as empty, so "  " also becomes null.
 */
fun String?.blackToNull() = let { if (it.isNullOrBlank()) null else it }

fun String?.nullToBlack() = let { if (it.isNullOrBlank()) "" else it }

fun String.firstLetterUp(): String {
    val stringBuilder = StringBuilder()
    this.forEachIndexed { index, c ->
        if (index == 0) {
            stringBuilder.append(Character.toUpperCase(c))
        } else {
            stringBuilder.append(c)
        }
    }
    return stringBuilder.toString()
}

fun String.firstLetterLow(): String {
    val stringBuilder = StringBuilder()
    this.forEachIndexed { index, c ->
        if (index == 0) {
            stringBuilder.append(Character.toLowerCase(c))
        } else {
            stringBuilder.append(c)
        }
    }
    return stringBuilder.toString()
}

/**
 * 转换成md5摘要字符串
 */
fun String.md5(): String {
    var md5str = this
    try {
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(toByteArray(Charsets.UTF_8))
        val digest = md5.digest()
        val buffer = StringBuffer()
        digest.forEach {
            // Masking with 0xFF turns negative bytes into 0..255, and a value below 16 such as
            // 0x0A gives "a", padded to "0a", keeping the result at 32 hex characters.
            var str = Integer.toHexString(0xFF and it.toInt())
            if (str.length < 2) {
                str = "0$str"
            }
            buffer.append(str)
        }
        md5str = buffer.toString()
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    }
    return md5str
}

fun String.aesDecrypt(key: String): String = try {
    val transformation = "AES/ECB/PKCS7Padding"
    // The key's bytes, taken in the platform default charset, must be 16, 24 or 32 long for AES,
    // otherwise init throws and the catch returns the input unchanged.
    val sks = SecretKeySpec(key.toByteArray(), "AES")
    val aesCipher = Cipher.getInstance(transformation)
    aesCipher.init(Cipher.DECRYPT_MODE, sks)
    val encryptedBytes = Base64.decode(this, Base64.DEFAULT)
    val decryptedBytes = aesCipher.doFinal(encryptedBytes)
    String(decryptedBytes).trim()
} catch (e: Exception) {
    e.printStackTrace()
    this
}

fun String.aesEncrypt(key: String): String = try {
    val transformation = "AES/ECB/PKCS7Padding"
    val sks = SecretKeySpec(key.toByteArray(), "AES")
    val aesCipher = Cipher.getInstance(transformation)
    aesCipher.init(Cipher.ENCRYPT_MODE, sks)
    Base64.encodeToString(aesCipher.doFinal(this.toByteArray()), Base64.DEFAULT).trim()
} catch (e: Exception) {
    e.printStackTrace()
    throw e
}

fun String.appendWithSeparator(path: String, separatorChar: Char = File.separatorChar): String {
    // All repeated separators at the junction are removed and exactly one is inserted: "a//"
    // joined with "/b" gives "a/b", and an empty path gives "a/".
    val head = this.trimEnd(separatorChar)
    val tail = path.trimStart(separatorChar)
    return "$head$separatorChar$tail"
}
