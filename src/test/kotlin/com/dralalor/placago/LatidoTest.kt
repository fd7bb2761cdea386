/*
 * Checks Latido's hits against a local Contador server, to which the system property
 * latido.servidor points it. The first opening of a day counts placago-activo-<day> and, only
 * once, placago-instalada-<channel> taken from the install referrer. A second opening counts
 * nothing, and a debug build neither counts nor records anything. SharedPreferences estoy_viva
 * holds what was already reported, and the tests wait on it because the hits land asynchronously.
 */
package com.dralalor.placago

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import contador.Contador
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** BuildConfig.DEBUG is set to false, as a release build has it: only instrumenting the app's package lets a test set it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dralalor.placago"])
class LatidoTest {
    private val contador = Contador()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("estoy_viva", Context.MODE_PRIVATE)
    /**
     * Today as yyyyMMdd in Buenos Aires time, the suffix of the daily key.
     */
    private val hoy = SimpleDateFormat("yyyyMMdd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/Argentina/Buenos_Aires") }.format(Date())

    private fun debug(valor: Boolean) = ReflectionHelpers.setStaticField(BuildConfig::class.java, "DEBUG", valor)

    @Before
    fun apuntarAlContador() {
        System.setProperty("latido.servidor", "http://127.0.0.1:${contador.puerto}/hit/placago/")
        debug(false)
    }

    @After
    fun cerrar() {
        debug(true)
        // The referrer field of InstallReferrerClient is put back to an organic Play install for
        // the next test.
        InstallReferrerClient.referrer = "utm_source=google-play&utm_medium=organic"
        contador.close()
    }

    private fun contado() = prefs.contains("ultimo_dia") && prefs.getBoolean("instalacion_avisada", false)

    @Test
    fun laPrimeraAperturaCuentaElDiaYElCanalYLaSegundaNada() {
        InstallReferrerClient.referrer = "utm_source=Instagram&utm_medium=social"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        esperar(::contado)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Gives a wrongly sent second hit time to reach the server before the counts are checked.
        Thread.sleep(300)
        assertEquals(1, contador.cuenta("placago", "placago-activo-$hoy"))
        assertEquals(1, contador.cuenta("placago", "placago-instalada-instagram"))
    }

    @Test
    fun elCanalSeLimpiaYLoQueNoDifundioNadieEsOrganicoYDepurarNoCuenta() {
        // google-play, (not set) and a missing source all count as organico. Feria 3D! is
        // lowercased, with the space and the symbol each turned into _, giving feria_3d_.
        for ((referrer, canal) in listOf("utm_source=google-play" to "organico", "utm_source=(not set)" to "organico",
                "utm_medium=cpc" to "organico", "utm_source=Feria 3D!" to "feria_3d_")) {
            prefs.edit().clear().commit()
            InstallReferrerClient.referrer = referrer
            val antes = contador.cuenta("placago", "placago-instalada-$canal")
            Latido.avisar(app, "placago")
            esperar(::contado)
            assertEquals(referrer, antes + 1, contador.cuenta("placago", "placago-instalada-$canal"))
        }
        debug(true)
        prefs.edit().clear().commit()
        Latido.avisar(app, "placago")
        Thread.sleep(300)
        // Four, one per referrer above; the debug call adds none.
        assertEquals(4, contador.cuenta("placago", "placago-activo-$hoy"))
        assertEquals(false, prefs.contains("ultimo_dia"))
    }
}
