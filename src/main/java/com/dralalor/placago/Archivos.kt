/*
 * Moves files carried as Base64 strings between the app and Android. Outgoing files are decoded
 * and either shared or saved. Sharing, and saving before Android 10, write into the cache folder
 * compartidos and hand the file out through a FileProvider URI with a read grant. From Android 10,
 * saving writes through MediaStore Downloads instead. Incoming files are checked against MAXIMO,
 * first by their reported size and then by the bytes read. A name without a known extension gets
 * one guessed from the content.
 */
package com.dralalor.placago

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

// Archivos que la app comparte, guarda en el celular o recibe de otras apps.
object Archivos {
    /** Tamaño máximo de un archivo recibido: 60 MB. */
    private const val MAXIMO = 60L * 1024 * 1024

    /**
     * Writes the PDF under the given name, or presupuesto.pdf if that is blank. The number is
     * reduced to its digits, so "+54 9 11" becomes the jid 54911. A number with no digits goes
     * straight to the chooser.
     */
    fun compartirPdf(a: Activity, b64: String, nombre: String, texto: String, whatsapp: String) {
        val dir = File(a.cacheDir, "compartidos").apply { mkdirs() }
        // borra lo compartido antes: solo queda el archivo actual
        dir.listFiles()?.forEach { it.delete() }
        val f = File(dir, nombre.ifBlank { "presupuesto.pdf" })
        f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.archivos", f)
        val envio = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (texto.isNotBlank()) putExtra(Intent.EXTRA_TEXT, texto)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Con número, intenta abrir directo el chat en WhatsApp o en WhatsApp Business.
        val jid = whatsapp.filter { it.isDigit() }
        if (jid.isNotEmpty()) {
            for (paquete in listOf("com.whatsapp", "com.whatsapp.w4b")) {
                // startActivity throws when that package is not installed, runCatching turns the
                // throw into a failure, and the loop tries the next package. The first launch that
                // works returns, so the chooser never opens.
                if (runCatching {
                        a.startActivity(Intent(envio).setPackage(paquete)
                            .putExtra("jid", "$jid@s.whatsapp.net"))
                    }.isSuccess) return
            }
        }
        // Si no se pudo, el selector de Android.
        a.startActivity(Intent.createChooser(envio, a.getString(R.string.mandar_con)))
    }

    // Guardar al celular. Antes de Android 10 se comparte el archivo desde el caché; desde
    // Android 10 se escribe en Descargas/PlacaGo y se avisa por Toast. Devuelve si anduvo.
    fun guardar(a: Activity, b64: String, nombre: String, tipo: String) = runCatching {
        // Everything runs inside runCatching, so a bad Base64 string, a null insert or a null
        // output stream returns false instead of throwing.
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // compartir
            val dir = File(a.cacheDir, "compartidos").apply { mkdirs() }
            val f = File(dir, nombre).apply { writeBytes(bytes) }
            val uri = FileProvider.getUriForFile(a, "${a.packageName}.archivos", f)
            val envio = Intent(Intent.ACTION_SEND).apply {
                type = tipo; putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Launching on the UI thread lets callers run guardar from a background thread. The
            // file name doubles as the chooser title.
            a.runOnUiThread { a.startActivity(Intent.createChooser(envio, nombre)) }
        } else {
            // MediaStore, directo a Descargas
            val v = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, nombre)
                put(MediaStore.Downloads.MIME_TYPE, tipo)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/PlacaGo")
            }
            val uri = a.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
                ?: error("sin lugar")
            a.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            a.runOnUiThread { Toast.makeText(a, a.getString(R.string.guardado), Toast.LENGTH_SHORT).show() }
        }
    }.isSuccess

    /** Lo que llega al celular (ACTION_SEND / ACTION_VIEW) → (nombre, base64), o null si no hay
     *  archivo, es demasiado grande o no se pudo leer. */
    fun leerRecibido(a: Activity, intent: Intent?): Pair<String, String>? {
        if (intent == null) return null
        val uri = when (intent.action) {
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
            Intent.ACTION_VIEW -> intent.data
            else -> null
        } ?: return null
        // runCatching is inline, so each return null inside it leaves leerRecibido directly.
        // Thrown errors, such as a null input stream, become null through getOrNull.
        return runCatching {
            // The fallback name is the URI's last path segment. The provider's DISPLAY_NAME
            // replaces it when that column exists and is not null.
            var nombre = uri.lastPathSegment?.substringAfterLast('/') ?: "pieza.stl"
            var tam = -1L
            a.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                        ?.let { c.getString(it)?.let { s -> nombre = s } }
                    // A missing SIZE column leaves tam at -1, so the first limit check passes and
                    // only the read bytes are measured.
                    tam = c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }
                        ?.let { c.getLong(it) } ?: -1L
                }
            }
            if (tam > MAXIMO) { Toast.makeText(a, a.getString(R.string.archivo_grande), Toast.LENGTH_LONG).show(); return null }
            val bytes = a.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            if (bytes.size > MAXIMO) { Toast.makeText(a, a.getString(R.string.archivo_grande), Toast.LENGTH_LONG).show(); return null }
            // el nombre a veces llega sin extensión: se deduce del contenido
            if (!Regex("\\.(stl|3mf|gcode|gco|g)$", RegexOption.IGNORE_CASE).containsMatchIn(nombre)) {
                // los primeros bytes nos lo aclaran: zip (3mf) o texto de máquina (gcode), si no, stl
                val ext = when {
                    bytes.size > 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() -> ".3mf"
                    // Only the first 2000 bytes at most are decoded. A line starting, after
                    // optional whitespace, with ;, G1, G0 or M10 selects .gcode, so "  G1 X10"
                    // qualifies.
                    String(bytes, 0, minOf(bytes.size, 2000), Charsets.UTF_8).let {
                        Regex("^\\s*(;|G1|G0|M10)", RegexOption.MULTILINE).containsMatchIn(it)
                    } -> ".gcode"
                    else -> ".stl"
                }
                nombre += ext
            }
            nombre to Base64.encodeToString(bytes, Base64.NO_WRAP)
        }.getOrNull()
    }
}
