/*
 * Robolectric tests for the app detail screen, run against the bundled catalog that setup puts in
 * CatalogHolder and teardown clears. They check the bound texts and artifact buttons of two apps,
 * and the toast and finish for an unknown slug. They also check that links open in a browser only
 * over https, with a toast when no browser exists.
 */
package com.soltevik.appstore

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppDetailActivityTest {

    @Before
    fun loadBundledCatalog() {
        val catalog = CatalogRepository(RuntimeEnvironment.getApplication()).loadBundled()
        // The holder is filled directly, as if a bundled load had finished, so neither the network
        // nor the main screen is involved.
        CatalogHolder.loaded = CatalogRepository.Loaded(catalog, CatalogRepository.Source.BUNDLED, "", null)
    }

    @After
    fun tearDown() {
        CatalogHolder.loaded = null
    }

    /**
     * Opens the screen with the intent built from a slug and runs it through setup.
     */
    private fun open(slug: String): AppDetailActivity =
        Robolectric.buildActivity(AppDetailActivity::class.java, AppDetailActivity.intentFor(RuntimeEnvironment.getApplication(), slug))
            .setup().get()

    private fun AppDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AppDetailActivity.buttons(): List<Button> {
        val container = findViewById<LinearLayout>(R.id.artifact_container)
        // Every child of the artifact container is cast to Button, so the tests expect the
        // container to hold buttons only.
        return (0 until container.childCount).map { container.getChildAt(it) as Button }
    }

    @Test
    fun openingAnAppBindsItsDetail() {
        val activity = open("runic-notes")

        assertEquals("Runic Notes", activity.title)
        assertEquals("By Soltevik Labs (verified publisher)", activity.text(R.id.detail_publisher))
        assertEquals("Version 1.4.2", activity.text(R.id.detail_version))
        assertEquals("Status: stable", activity.text(R.id.detail_status))
        assertEquals("Productivity · Android, Windows", activity.text(R.id.detail_category))
        assertEquals("Write, tag and search notes on your phone and your desktop.", activity.text(R.id.detail_description))
        // The link test relies on this order: index 1 is the Windows zip and index 2 the homepage.
        assertEquals(listOf("Install APK", "Get for Windows (zip)", "Homepage"), activity.buttons().map { it.text.toString() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.detail_no_artifacts).visibility)

        // The second app has an unverified publisher and no artifacts, so the empty note shows.
        val other = open("fjord-weather")
        assertEquals("By Fjord Works (unverified)", other.text(R.id.detail_publisher))
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.detail_no_artifacts).visibility)
    }

    @Test
    fun anUnknownSlugToastsAndCloses() {
        val activity = open("no-such-app")

        assertEquals("No app no-such-app in the catalog.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openingALinkGoesToTheBrowserOverHttpsOnly() {
        val activity = open("runic-notes")
        activity.buttons()[1].performClick()

        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://store.example/files/runic-notes-1.4.2-win.zip", view.dataString)

        // openInBrowser is called directly with an http link and must give a toast and start
        // nothing.
        activity.openInBrowser("http://store.example/")
        assertEquals("Not opened, the link is not https: http://store.example/", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // With activity checking on, an intent no activity handles fails as it would on a device
        // without a browser, so the homepage button shows the no-browser toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.buttons()[2].performClick()
        assertEquals("No browser can open https://store.example/apps/runic-notes/", ShadowToast.getTextOfLatestToast())
    }
}
