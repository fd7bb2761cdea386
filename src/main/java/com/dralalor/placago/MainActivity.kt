/*
 * The app's start: a WebView showing the page, with the JavaScript bridge "Android" through which
 * the page calls the helpers. What the helpers report goes to the page's recibir(["what", ...]),
 * held back until the page has loaded.
 */
package com.dralalor.placago

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray

class MainActivity : Activity() {
    private lateinit var web: WebView
    // Lo que se manda antes de que la página termine de cargar.
    private var pendientes: MutableList<String>? = mutableListOf()

    /**
     * The WebView client and the bridge are set before loadUrl, so both exist for the first load.
     * The helpers start only afterwards, and whatever they report before onPageFinished waits in
     * pendientes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Only the first finished load flushes the queue. pendientes then stays null, so
                // later loads return here and aPagina evaluates at once.
                val listos = pendientes ?: return
                pendientes = null
                listos.forEach { web.evaluateJavascript(it, null) }
            }
        }
        web.addJavascriptInterface(Puente(), "Android")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")

        Latido.avisar(this, "placago")
        // Each callback hands its value to the page under a tag; with no subscription, for
        // instance, the page gets recibir(["pro",false]).
        Publicidad.iniciar(this) { aPagina("privacidad", it) }
        Facturacion.iniciar(this, { aPagina("pro", it) }, { aPagina("precio", it) })
        Actualizacion.ver(this) { aPagina("actualizacion", it) }
        // The launching intent may carry a shared file; later intents arrive through onNewIntent.
        leer(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        leer(intent)
    }

    override fun onResume() {
        super.onResume()
        // Purchases are checked again each time the activity comes back to the foreground.
        Facturacion.revisarCompras()
    }

    private fun leer(intent: Intent?) {
        // Nothing is sent when leerRecibido gives null, as for an intent with no file or one over
        // its size limit.
        Archivos.leerRecibido(this, intent)?.let { (nombre, b64) -> aPagina("archivo", nombre, b64) }
    }

    /**
     * Runs on the UI thread, where pendientes and the WebView are touched, because bridge calls
     * and helper callbacks may come from other threads. JSONArray quotes and escapes each value:
     * aPagina("pantalla", true) evaluates recibir(["pantalla",true]).
     */
    private fun aPagina(vararg datos: Any) = runOnUiThread {
        val js = "recibir(${JSONArray(datos.toList())})"
        val espera = pendientes
        if (espera != null) espera += js else web.evaluateJavascript(js, null)
    }

    /** Lo que la página puede pedir: una llamada por acción del usuario. */
    inner class Puente {
        private val a = this@MainActivity

        @JavascriptInterface
        fun compartirPdf(b64: String, nombre: String, texto: String, whatsapp: String) =
            runOnUiThread { Archivos.compartirPdf(a, b64, nombre, texto, whatsapp) }

        /**
         * Unlike the other calls, this runs on the bridge's own thread and returns its Boolean
         * straight to the page.
         */
        @JavascriptInterface
        fun guardar(b64: String, nombre: String, tipo: String) = Archivos.guardar(a, b64, nombre, tipo)

        @JavascriptInterface
        fun comprar() = runOnUiThread { Facturacion.comprar(a) }

        @JavascriptInterface
        fun pantallaCompleta() = runOnUiThread { Publicidad.mostrarPantallaCompleta(a) { aPagina("pantalla", true) } }

        @JavascriptInterface
        fun video() = runOnUiThread { Publicidad.mostrarVideo(a) { aPagina("video", it) } }

        @JavascriptInterface
        fun privacidad() = runOnUiThread { Publicidad.opcionesDePrivacidad(a) }

        @JavascriptInterface
        fun calificar() = runOnUiThread { Calificar.pedir(a) }

        @JavascriptInterface
        fun abrirPlay() = runOnUiThread { Actualizacion.abrirPlay(a) }
    }
}
