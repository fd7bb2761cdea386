/*
 * Checks Archivos under Robolectric in four ways: sharing a PDF through the chooser, sharing
 * straight into a WhatsApp chat, saving to Downloads, and reading a file that another app shared
 * into a name and Base64. Saving goes through MediaStore, or before Android 10 through a chooser
 * on a cached copy. Each test builds a fresh Activity and clears FileProvider's cached roots,
 * because the cache folder changes from test to test. Started activities, MediaStore inserts and
 * toasts are read back from Robolectric's shadows.
 */
package com.dralalor.placago

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class ArchivosTest {
    private lateinit var a: Activity

    @Before
    fun crear() {
        a = Robolectric.buildActivity(Activity::class.java).setup().get()
        olvidarRutasDeFileProvider()
    }

    private fun b64(texto: String) = Base64.encodeToString(texto.toByteArray(), Base64.NO_WRAP)

    private fun leer(uri: Uri) = a.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }

    private fun enviado(i: Intent) = i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

    @Test
    fun compartirPdfSinNumeroAbreElSelectorConPresupuestoPdf() {
        // An empty name falls back to presupuesto.pdf, and a WhatsApp value with no digits in it
        // leads to the chooser rather than a chat.
        Archivos.compartirPdf(a, b64("%PDF"), "", "Hola", "sin número")
        val selector = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        assertEquals("Mandar con", selector.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val envio = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", envio.type)
        assertEquals("Hola", envio.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file is written under the cache's compartidos folder and shared through the app's
        // FileProvider authority, with read permission granted.
        assertEquals("content://com.dralalor.placago.archivos/compartidos/presupuesto.pdf", enviado(envio).toString())
        assertEquals("%PDF", leer(enviado(envio)))
    }

    @Test
    fun compartirPdfConNumeroVaDirectoAlChatDeWhatsAppOBusiness() {
        // Solo WhatsApp Business instalado: el primer intento falla y el segundo abre el chat.
        shadowOf(a.application).checkActivities(true)
        val business = ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Chat")
        shadowOf(a.packageManager).addActivityIfNotPresent(business)
        shadowOf(a.packageManager).addIntentFilterForActivity(business,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf") })
        Archivos.compartirPdf(a, b64("%PDF"), "p.pdf", "", "+54 9 11")
        val chat = shadowOf(a).nextStartedActivity
        assertEquals("com.whatsapp.w4b", chat.`package`)
        // Only the digits of +54 9 11 are kept, giving 54911 followed by @s.whatsapp.net.
        assertEquals("54911@s.whatsapp.net", chat.getStringExtra("jid"))
        assertEquals("p.pdf", enviado(chat).lastPathSegment)
        // One activity in all: the failed try for the other package leaves none behind, and no
        // chooser follows.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun guardarEscribeEnDescargasPlacaGoYAvisa() {
        val resolver = shadowOf(a.contentResolver)
        // Fixes the id that the insert hands out, so the row's URI is known ahead and matches the
        // /1 stream registered below.
        resolver.setNextDatabaseIdForInserts(0)
        val escrito = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), escrito)
        assertTrue(Archivos.guardar(a, b64("solid"), "pieza.stl", "model/stl"))
        val fila = resolver.insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, fila.uri)
        assertEquals("pieza.stl", fila.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("model/stl", fila.contentValues.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals("Download/PlacaGo", fila.contentValues.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals("solid", escrito.toString())
        assertEquals("Guardado en Descargas/PlacaGo", ShadowToast.getTextOfLatestToast())
        // Base64 roto: no se guarda nada y responde false.
        assertFalse(Archivos.guardar(a, "A", "roto.stl", "model/stl"))
    }

    @Test
    fun guardarAntesDeAndroid10AbreElSelectorDesdeElCache() {
        val antes = Build.VERSION.SDK_INT
        // Pretends to be Android 9, below API 29, where MediaStore.Downloads and RELATIVE_PATH
        // first appear. The finally block puts the real value back so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertTrue(Archivos.guardar(a, b64("solid"), "pieza.stl", "model/stl"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", antes)
        }
        val selector = shadowOf(a).nextStartedActivity
        // The chooser is titled with the file name, and its send intent carries the content of the
        // cached copy.
        assertEquals("pieza.stl", selector.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val envio = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("model/stl", envio.type)
        assertEquals("solid", leer(enviado(envio)))
    }

    /** Un archivo que otra app comparte, servido por el FileProvider de la app. */
    private fun compartido(nombre: String, contenido: String): Uri {
        // cacheDir/compartidos is a folder the provider serves, so getUriForFile accepts the file.
        val f = File(a.cacheDir, "compartidos").apply { mkdirs() }.resolve(nombre)
        f.writeText(contenido)
        return FileProvider.getUriForFile(a, "com.dralalor.placago.archivos", f)
    }

    private fun recibido(intent: Intent) = Archivos.leerRecibido(a, intent)

    @Test
    fun leerRecibidoDaNombreYBase64YDeduceLaExtension() {
        // A name without an extension gets one from the content. Here "  G1 X10\n" gives
        // pieza.gcode, the zip bytes give .3mf and "solid x" gives .stl. An existing extension
        // such as .GCO is kept even over zip content, and the Base64 keeps the leading spaces and
        // the newline.
        val (nombre, datos) = recibido(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, compartido("pieza", "  G1 X10\n")))!!
        assertEquals("pieza.gcode", nombre)
        assertEquals("  G1 X10\n", String(Base64.decode(datos, Base64.DEFAULT)))
        assertEquals("caja.3mf", recibido(Intent(Intent.ACTION_VIEW, compartido("caja", "PK\u0003\u0004zip")))!!.first)
        assertEquals("sólido.stl", recibido(Intent(Intent.ACTION_VIEW, compartido("sólido", "solid x")))!!.first)
        assertEquals("ya.GCO", recibido(Intent(Intent.ACTION_VIEW, compartido("ya.GCO", "PK\u0003\u0004zip")))!!.first)
        // An intent with no stream gives null.
        assertNull(recibido(Intent(Intent.ACTION_MAIN)))
    }

    @Test
    fun leerRecibidoDeMasDe60MbAvisaYNoLoLee() {
        val uri = compartido("enorme.stl", "")
        // 60 × 1024 × 1024 + 1 = 62,914,561 bytes, grown in place without writing data: the
        // smallest size over the limit.
        RandomAccessFile(File(a.cacheDir, "compartidos/enorme.stl"), "rw").use { it.setLength(60L * 1024 * 1024 + 1) }
        assertNull(recibido(Intent(Intent.ACTION_VIEW, uri)))
        assertEquals("El archivo es demasiado grande (máximo 60 MB)", ShadowToast.getTextOfLatestToast())
    }
}
