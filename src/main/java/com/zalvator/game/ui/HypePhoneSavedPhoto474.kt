/*
 * Downloads a photo, decodes it within size limits and stores it as a JPEG in a per-account app
 * folder, then calls done with null or an error message. Decoding and writing run on a single
 * worker thread. The account check, the final rename and the pending-key removal run on the main
 * thread.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object HypePhoneSavedPhoto474 {
    /**
     * A single thread, so downloads and writes from different saves run one at a time, in the
     * order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Claves "cuenta:url" en curso; un guardado por foto y como máximo cuatro a la vez.
    private val pending = ConcurrentHashMap.newKeySet<String>()
    fun save(a: Activity, url: String, done: (String?) -> Unit) {
        val owner = HypePhone.accountId
        if (owner <= 0 || !HypePhonePhotoDownload.allowed(url)) {
            done("Foto indisponível para salvar.")
            return
        }
        val key = "$owner:$url"
        if (pending.size >= 4 || !pending.add(key)) {
            done("Aguarde a foto terminar de salvar.")
            return
        }
        val files = a.applicationContext.filesDir
        worker.execute {
            // Every failure path ends here: it deletes the temp file, posts the key removal and
            // error message to the main thread, and recycles the bitmap even if posting throws.
            fun fail(tmp: File?, bmp: Bitmap?) {
                try {
                    tmp?.delete()
                    main.post {
                        pending.remove(key)
                        done("Não foi possível salvar a foto. Tente novamente.")
                    }
                } finally {
                    bmp?.recycle()
                }
            }

            // Se leen primero solo las dimensiones para rechazar imágenes enormes antes de decodificarlas.
            val bitmap = runCatching {
                val bytes = HypePhonePhotoDownload.fetch(url)
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // For example, 4096x4096 is exactly 16777216 pixels and passes; a failed bounds
                // decode leaves the width outside 1..4096, so the check fails.
                require(
                    bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096 &&
                        bounds.outWidth.toLong() * bounds.outHeight <= 16777216L
                )
                checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "Photo decode failed" }
            }.getOrNull() ?: run {
                fail(null, null)
                return@execute
            }
            val directory = File(files, "hypephone_photos/$owner")
            val tmp = runCatching {
                // The temp file is created in the destination folder itself, so the later rename
                // never moves data across directories.
                check(directory.isDirectory || directory.mkdirs())
                File.createTempFile("incoming-", ".tmp", directory)
            }.getOrElse {
                fail(null, bitmap)
                return@execute
            }
            val saved = runCatching {
                FileOutputStream(tmp).use { out ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out))
                    // Syncs to disk before the rename, so the final name never points at partly
                    // written data.
                    out.fd.sync()
                }
                true
            }.getOrDefault(false)
            if (!saved) {
                fail(tmp, bitmap)
                return@execute
            }
            runCatching {
                val finalFile = File(directory, "ph_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg")
                // The account is read again on the main thread; if it changed while the save was
                // running, the temp file is discarded instead of being kept.
                main.post {
                    try {
                        if (HypePhone.accountId != owner) {
                            tmp.delete()
                            done("A conta mudou. Salve a foto novamente.")
                        } else if (tmp.renameTo(finalFile)) {
                            HypePhone.localMediaChanged()
                            done(null)
                        } else {
                            tmp.delete()
                            done("Não foi possível salvar a foto.")
                        }
                    } finally {
                        // The key is freed whatever the outcome, so the same photo can be saved
                        // again.
                        pending.remove(key)
                    }
                }
            }.onFailure {
                fail(tmp, bitmap)
                return@execute
            }
            bitmap.recycle()
        }
    }
}
