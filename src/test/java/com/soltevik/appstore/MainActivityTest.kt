/*
 * Exercises MainActivity under Robolectric. Each test saves a catalog URL, launches the activity,
 * and pumps the main looper until the progress view is gone before reading the banner and list
 * rows. Connecting to localhost port 1 fails, so those tests see the bundled catalog; the refresh
 * test shuts its HTTPS server down first, so the second load comes from cache. tearDown destroys
 * the activity and clears the static CatalogHolder.loaded, so no loaded catalog carries into the
 * next test.
 */
package com.soltevik.appstore

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Set only by launch, so each test must call launch before tearDown runs.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() {
        controller.destroy()
        CatalogHolder.loaded = null
    }

    private fun launch(catalogUrl: String): MainActivity {
        // The override is saved before setup(), so the first load already uses it.
        CatalogSettings(RuntimeEnvironment.getApplication()).setCatalogUrlOverride(catalogUrl)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Loading finishes off the main thread, and the progress view turning GONE is the signal
        // that it is done.
        waitUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        return activity
    }

    private fun MainActivity.banner() = findViewById<TextView>(R.id.source_banner).text.toString()

    @Test
    fun browseFallsBackToTheBundledCatalogWithTheProblem() {
        val activity = launch("https://localhost:1/catalog.json")

        // The banner names the source and the exception class of the problem.
        assertTrue(activity.banner(), activity.banner().startsWith("Bundled catalog: ConnectException"))
        // Headers show the platform's display name and count, apps are indented by shownRows, and
        // an app appears under each of its platforms.
        assertEquals(
            listOf("Android (2)", "  Rune Reader", "  Runic Notes", "Windows (1)", "  Runic Notes",
                "Linux (1)", "  Rune Reader", "Web (1)", "  Fjord Weather"),
            activity.shownRows(),
        )
    }

    @Test
    fun searchFiltersAsTheTextChanges() {
        val activity = launch("https://localhost:1/catalog.json")
        val search = activity.findViewById<EditText>(R.id.search_input)

        // Filtering follows each text change without a submit; "coast" is in neither shown name,
        // so matching looks past the name.
        search.setText("coast")
        assertEquals(listOf("Web (1)", "  Fjord Weather"), activity.shownRows())

        search.setText("no such app")
        assertEquals(emptyList<String>(), activity.shownRows())
        // No rows leaves the empty view visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun refreshLoadsAgainAndShowsTheNewSource() {
        val server = httpsServer(ONE_APP_CATALOG)
        val activity = launch(server.url("/catalog.json").toString())
        // A successful network load shows no problem text.
        assertEquals("Live catalog", activity.banner())
        assertEquals(listOf("Linux (1)", "  Skald"), activity.shownRows())
        // With the server gone, the refresh cannot reach the network.
        server.shutdown()

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_refresh))
        // Both conditions are needed because progress may still be GONE before the refresh starts.
        waitUntil { !activity.banner().startsWith("Live") && activity.findViewById<View>(R.id.progress).visibility == View.GONE }

        // The refresh falls back to the cache that the first load wrote, so the rows stay the
        // same.
        assertTrue(activity.banner(), activity.banner().startsWith("Cached catalog: "))
        assertEquals(listOf("Linux (1)", "  Skald"), activity.shownRows())
    }

    @Test
    fun tappingAnAppOpensItsDetailAndTheMenuOpensTheOtherScreens() {
        val activity = launch("https://localhost:1/catalog.json")
        activity.findViewById<EditText>(R.id.search_input).setText("coast")
        assertEquals(listOf("Web (1)", "  Fjord Weather"), activity.shownRows())
        // Child 1 is the app row under the Web header; the click should start the detail screen
        // with the app's slug.
        activity.findViewById<RecyclerView>(R.id.catalog_list).getChildAt(1).performClick()

        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(AppDetailActivity::class.java.name, detail.component?.className)
        assertEquals("fjord-weather", detail.getStringExtra(AppDetailActivity.EXTRA_SLUG))

        val screens = mapOf(
            R.id.action_settings to SettingsActivity::class.java,
            R.id.action_about to AboutActivity::class.java,
            R.id.action_policy to PolicyActivity::class.java,
        )
        // Each menu item should start its own screen.
        for ((item, screen) in screens) {
            activity.onOptionsItemSelected(RoboMenuItem(item))
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }
}
