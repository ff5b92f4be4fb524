/*
 * Checks SettingsActivity's catalog URL field. Saving trims and stores an https URL that
 * MainActivity then loads. A non-https entry is refused with a field error and leaves the stored
 * value alone, and reset clears both the stored override and the field.
 */
package com.soltevik.appstore

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * JUnit builds a new instance per test, so each test gets a fresh activity, field and
     * settings.
     */
    private val activity = Robolectric.setupActivity(SettingsActivity::class.java)
    private val input = activity.findViewById<EditText>(R.id.catalog_url_input)
    private val settings = CatalogSettings(activity)

    @After
    fun tearDown() {
        // The saved-URL test loads into this shared holder, so it is cleared for later tests.
        CatalogHolder.loaded = null
    }

    private fun save(text: String) {
        input.setText(text)
        activity.findViewById<View>(R.id.button_save).performClick()
    }

    @Test
    fun aSavedUrlIsTheOneTheMainScreenLoads() {
        assertEquals("Default: https://catalog.example/api/catalog.json",
            activity.findViewById<TextView>(R.id.catalog_url_default).text.toString())
        val server = httpsServer(ONE_APP_CATALOG)
        val url = server.url("/mine.json").toString()

        // The surrounding spaces are trimmed; the sourceUrl check below expects the bare URL.
        save("  $url ")
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast())

        val main = Robolectric.setupActivity(MainActivity::class.java)
        // takeRequest waits for the main screen's request, which confirms that it asked for the
        // saved path.
        assertEquals("/mine.json", server.takeRequest().path)
        waitUntil { CatalogHolder.loaded != null }
        assertEquals(url, CatalogHolder.loaded?.sourceUrl)
        main.finish()
        server.shutdown()
    }

    @Test
    fun onlyHttpsIsKeptAndResetClears() {
        save("https://mirror.example/catalog.json")
        save("http://mirror.example/catalog.json")
        assertEquals("Only an https:// URL is kept.", input.error)
        // The refused http entry leaves the earlier https URL in effect.
        assertEquals("https://mirror.example/catalog.json", settings.effectiveCatalogUrl)

        activity.findViewById<View>(R.id.button_reset).performClick()
        assertNull(settings.catalogUrlOverride)
        assertEquals("", input.text.toString())
    }
}
