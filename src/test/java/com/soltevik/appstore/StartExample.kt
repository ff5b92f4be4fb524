package com.soltevik.appstore

import android.view.View
import android.widget.TextView
import java.io.File
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.decodeCertificatePem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start, not a test (surefire's default run leaves it out): starts the app under
 * Robolectric, its host here, and prints what the main screen shows. The host's part is all it
 * does besides: -Dcatalog.url goes into the app's own catalog URL setting, and -Dcatalog.cert is
 * a certificate the device trusts, as the stub's self-signed one must be.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        System.getProperty("catalog.cert")?.takeIf { it.isNotBlank() }?.let {
            val trusted = HandshakeCertificates.Builder()
                .addPlatformTrustedCertificates()
                .addTrustedCertificate(File(it).readText().decodeCertificatePem())
                .build()
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
        }
        System.getProperty("catalog.url")?.takeIf { it.isNotBlank() }?.let {
            CatalogSettings(RuntimeEnvironment.getApplication()).setCatalogUrlOverride(it)
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }

        println(activity.findViewById<TextView>(R.id.source_banner).text)
        activity.shownRows().forEach(::println)
    }
}
