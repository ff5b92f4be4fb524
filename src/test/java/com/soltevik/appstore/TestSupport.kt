package com.soltevik.appstore

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** An HTTPS server on this machine whose certificate this JVM trusts, serving [body]. */
fun httpsServer(vararg bodies: String): MockWebServer {
    val server = MockWebServer() // asking for its host name starts it
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    HttpsURLConnection.setDefaultSSLSocketFactory(
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    )
    bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
    return server
}

/** Runs the main looper, letting background work finish, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

const val ONE_APP_CATALOG = """{"apps": [{"slug": "skald", "name": "Skald", "platforms": ["linux"]}]}"""

/** The texts of the rows the main screen's list shows: header titles, and app names indented. */
fun MainActivity.shownRows(): List<String> {
    val list = findViewById<RecyclerView>(R.id.catalog_list)
    list.measure(0, 0)
    list.layout(0, 0, 1000, 10_000)
    return (0 until list.childCount).map {
        val row = list.getChildAt(it)
        row.findViewById<TextView>(R.id.header_title)?.text?.toString()
            ?: ("  " + row.findViewById<TextView>(R.id.app_name).text)
    }
}
