package com.dralalor.placago

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * FileProvider keeps its roots in a static map for the whole sandbox, while each test gets a new
 * cache folder: forget them before a test that shares files.
 */
fun olvidarRutasDeFileProvider() =
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

/** Runs the main looper, for up to two seconds, until [listo] holds (work of other threads). */
fun esperar(listo: () -> Boolean) {
    val hasta = System.currentTimeMillis() + 2000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (listo() || System.currentTimeMillis() > hasta) break
        Thread.sleep(10)
    }
    assertTrue("no pasó a tiempo", listo())
}

/** Publicidad starts the ads on another thread: waits until it is ready. */
fun esperarPublicidad() = esperar { ReflectionHelpers.getStaticField(Publicidad::class.java, "lista") }

/** A WebView whose pages load (onPageFinished comes) and that keeps every script sent to them. */
@Implements(WebView::class)
class ShadowPagina : ShadowWebView() {
    val enviado = mutableListOf<String>()

    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        enviado += script
        super.evaluateJavascript(script, callback)
    }
}

fun pagina(act: MainActivity): ShadowPagina =
    Shadow.extract(act.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
