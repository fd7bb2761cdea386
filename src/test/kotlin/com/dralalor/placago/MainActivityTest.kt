/*
 * Runs MainActivity with ShadowPagina, whose pages finish loading and which records every script
 * sent, so the tests read what reached recibir. The launch carries a content URI registered with
 * the text "solid x", as if another app had shared it. With the store, ads and update as they
 * start, the page hears of the file, no Pro, privacy options and no update. One test drives each
 * bridge method and checks the effect of its helper; another delivers a file while the app is
 * already open.
 */
package com.dralalor.placago

import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPagina::class])
class MainActivityTest {
    private fun arrancar(): Pair<MainActivity, ShadowPagina> {
        val uri = Uri.parse("content://otra.app/modelos/pieza.stl")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, "solid x".byteInputStream())
        val act = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).setup().get()
        return act to pagina(act)
    }

    @Test
    fun arrancaConLaPaginaYLeMandaElArchivoProYPrivacidad() {
        val (_, web) = arrancar()
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is MainActivity.Puente)
        val b64 = Base64.encodeToString("solid x".toByteArray(), Base64.NO_WRAP)
        // The name is the URI's last segment, and the whole call is exactly what JSONArray builds.
        assertTrue(web.enviado.contains("""recibir(["archivo","pieza.stl","$b64"])"""))
        assertTrue(web.enviado.contains("""recibir(["pro",false])"""))
        assertTrue(web.enviado.contains("""recibir(["privacidad",true])"""))
        assertTrue(web.enviado.contains("""recibir(["actualizacion",false])"""))
    }

    @Test
    fun cadaLlamadaDelPuenteLlegaASuAyudante() {
        olvidarRutasDeFileProvider()
        val (act, web) = arrancar()
        val puente = web.getJavascriptInterface("Android") as MainActivity.Puente
        val b64 = Base64.encodeToString("%PDF".toByteArray(), Base64.NO_WRAP)
        // Drains the started activities, so each check sees only what the step just before it
        // opened.
        val abiertas = { generateSequence { shadowOf(act).nextStartedActivity }.toList() }

        puente.compartirPdf(b64, "p.pdf", "", "")
        assertEquals(Intent.ACTION_CHOOSER, abiertas().single().action)
        assertTrue(puente.guardar(b64, "p.pdf", "application/pdf"))
        assertEquals("Guardado en Descargas/PlacaGo", ShadowToast.getTextOfLatestToast())
        puente.comprar()
        // The store's catalogue is empty here, so the purchase can't open.
        assertEquals("No se pudo abrir la compra. Probá de nuevo más tarde.", ShadowToast.getTextOfLatestToast())
        puente.pantallaCompleta()
        assertTrue(web.enviado.contains("""recibir(["pantalla",true])"""))
        puente.video()
        assertTrue(web.enviado.any { it.startsWith("""recibir(["video",""") })
        puente.privacidad()
        assertEquals(1, ShadowLog.getLogsForTag("UserMessagingPlatform").size)
        puente.calificar()
        // The review is requested only after the main looper runs, so the check waits for it.
        esperar { ShadowLog.getLogsForTag("ReviewManager").isNotEmpty() }
        puente.abrirPlay()
        assertEquals("market://details?id=com.dralalor.placago", abiertas().single().dataString)
    }

    @Test
    fun unArchivoQueLlegaConLaAppAbiertaVaALaPagina() {
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = pagina(control.get())
        val uri = Uri.parse("content://otra.app/caja.3mf")
        shadowOf(control.get().contentResolver).registerInputStream(uri, "PK".byteInputStream())
        // The activity is already running and its page has loaded, so the file from onNewIntent
        // goes straight out as the last script.
        control.newIntent(Intent(Intent.ACTION_VIEW, uri))
        assertTrue(web.enviado.last().startsWith("""recibir(["archivo","caja.3mf","""))
    }
}
