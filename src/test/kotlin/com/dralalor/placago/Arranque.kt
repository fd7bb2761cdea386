package com.dralalor.placago

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start command, not a test (its name keeps it out of the test run): launches MainActivity
 * under Robolectric with the stand-ins and prints what the page was sent and which activities
 * were started. -Darchivo=PATH opens that file as if another app had shared it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPagina::class])
class Arranque {
    @Test
    fun arrancar() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("archivo")?.let { ruta ->
            val f = File(ruta)
            val uri = Uri.parse("content://otra.app/" + Uri.encode(f.name))
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, f.inputStream())
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)
        }
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        esperarPublicidad()
        pagina(act).enviado.forEach { println("página <- " + it.take(300)) }
        generateSequence { shadowOf(act).nextStartedActivity }.forEach { println("actividad -> $it") }
    }
}
