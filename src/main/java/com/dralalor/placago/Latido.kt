package com.dralalor.placago

import android.content.Context
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Cuenta cuántas personas usan la app cada día y cuántas instalaciones nuevas
 * llegan por cada canal, sumando en un contador público por HTTP.
 *
 * Se salta en compilaciones de depuración. Si no hay red, se reintenta en la
 * próxima apertura.
 *
 * Contadores:
 *   · "X-activo-<día>"     una suma por dispositivo y día con uso
 *   · "X-instalada-<canal>" instalaciones nuevas por canal de origen
 */
object Latido {

    private const val PREFS = "estoy_viva"
    private const val SERVIDOR = "https://abacus.jasoncameron.dev/hit/TU_NAMESPACE/"

    /**
     * Cuenta una apertura de la app. [app] es el prefijo de los contadores del
     * producto.
     */
    fun avisar(context: Context, app: String) {
        if (BuildConfig.DEBUG) return   // no ensuciar las cuentas con pruebas propias

        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Una suma por día (hora Argentina) en el contador de días con uso.
        val dia = SimpleDateFormat("yyyyMMdd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("America/Argentina/Buenos_Aires") }
            .format(Date())
        if (prefs.getString("ultimo_dia", "") != dia) {
            enSegundoPlano {
                if (sumar("$app-activo-$dia"))
                    prefs.edit().putString("ultimo_dia", dia).apply()
            }
        }

        // Si la instalación ya quedó registrada, no se pide de nuevo.
        if (prefs.getBoolean("instalacion_avisada", false)) return
        // Solo tiene sentido leer el canal en la PRIMERA apertura después de
        // instalar.
        if (!esInstalacionNueva(ctx)) {
            prefs.edit().putBoolean("instalacion_avisada", true).apply()
            return
        }

        leerCanal(ctx) { canal ->
            enSegundoPlano {
                // Instalaciones por canal de origen.
                if (sumar("$app-instalada-$canal"))
                    prefs.edit().putBoolean("instalacion_avisada", true).apply()
            }
        }
    }

    /** ¿Se instaló hace menos de un minuto? (la primera apertura tras instalar). */
    private fun esInstalacionNueva(ctx: Context): Boolean {
        return try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // En una instalación recién hecha, lastUpdateTime queda ~igual a
            // firstInstallTime. Margen amplio por las dudas.
            info.lastUpdateTime - info.firstInstallTime < 60_000L
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Lee de Google Play el canal de origen de la instalación (utm_source del
     * referrer de instalación), recortado a algo seguro para nombre de contador.
     * Si no se puede leer o Play no responde, avisa "organico".
     */
    private fun leerCanal(ctx: Context, listo: (String) -> Unit) {
        val cliente = try {
            InstallReferrerClient.newBuilder(ctx).build()
        } catch (_: Throwable) {
            listo("organico"); return
        }
        var respondido = false
        // Avisa una sola vez y cierra la conexión.
        fun responder(canal: String) {
            if (respondido) return
            respondido = true
            try { cliente.endConnection() } catch (_: Throwable) {}
            listo(canal)
        }
        try {
            cliente.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(codigo: Int) {
                    val canal = if (codigo == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            canalDe(cliente.installReferrer.installReferrer)
                        } catch (_: Throwable) {
                            "organico"   // si no se puede leer → cuenta como orgánico
                        }
                    } else {
                        "organico"
                    }
                    responder(canal)
                }
                override fun onInstallReferrerServiceDisconnected() {
                    responder("organico")
                }
            })
        } catch (_: Throwable) {
            responder("organico")
        }
    }

    /** Saca el canal del referrer crudo, seguro para nombre de contador. */
    private fun canalDe(referrer: String?): String {
        if (referrer.isNullOrBlank()) return "organico"
        val fuente = try {
            Uri.parse("x://x/?$referrer").getQueryParameter("utm_source")
        } catch (_: Throwable) { null }
        val limpio = (fuente ?: "").lowercase(Locale.US)
            .replace(Regex("[^a-z0-9_]"), "_")
            .take(24)
        // "google_play" y "(not set)" son instalaciones que nadie difundió: orgánico.
        return if (limpio.isBlank() || limpio == "google_play" || limpio == "_not_set_")
            "organico" else limpio
    }

    /** Suma 1 al contador. Devuelve si el servidor lo confirmó. */
    private fun sumar(contador: String): Boolean {
        return try {
            val c = (URL(System.getProperty("latido.servidor", SERVIDOR) + contador).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = false
            }
            val ok = c.responseCode in 200..299
            c.disconnect()
            ok
        } catch (_: Throwable) {
            false   // sin red o falló el servicio: se reintenta en la próxima apertura
        }
    }

    /** Dispara la tarea en un hilo de fondo sin bloquear la app. */
    private fun enSegundoPlano(tarea: () -> Unit) {
        Thread {
            try { tarea() } catch (_: Throwable) {}
        }.apply { isDaemon = true }.start()
    }
}
