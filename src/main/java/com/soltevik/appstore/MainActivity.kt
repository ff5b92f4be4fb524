/*
 * Shows the catalog grouped by platform and lets the user search, refresh and open the other
 * screens. load runs in uiScope, reads the catalog from the URL CatalogSettings currently gives,
 * stores the result in CatalogHolder and then calls showRows. Each change of the search text calls
 * showRows again, which rebuilds the rows from that stored result. A refresh cancels the previous
 * load first, and onDestroy cancels the whole scope.
 */
package com.soltevik.appstore

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The start screen: the catalog by platform, with search, refresh and the menu's screens. */
class MainActivity : AppCompatActivity() {

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope; the main dispatcher lets
     * loads touch views directly.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loadJob: Job? = null
    /**
     * A tapped row passes only its slug to the detail screen.
     */
    private val adapter = CatalogAdapter { app -> startActivity(AppDetailActivity.intentFor(this, app.slug)) }

    private lateinit var banner: TextView
    private lateinit var searchInput: EditText
    private lateinit var progress: ProgressBar
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        banner = findViewById(R.id.source_banner)
        searchInput = findViewById(R.id.search_input)
        progress = findViewById(R.id.progress)
        emptyView = findViewById(R.id.empty_view)

        val list = findViewById<RecyclerView>(R.id.catalog_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // Filters on every edit; before the first load finishes, showRows has nothing to show and
        // returns.
        searchInput.doAfterTextChanged { showRows() }
        load()
    }

    override fun onDestroy() {
        // Cancelling here stops a running load from touching views of a destroyed activity.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val screen = when (item.itemId) {
            // Refresh stays on this screen and returns from inside the when; the other items pick
            // a screen to start.
            R.id.action_refresh -> {
                load()
                return true
            }
            R.id.action_settings -> SettingsActivity::class.java
            R.id.action_about -> AboutActivity::class.java
            R.id.action_policy -> PolicyActivity::class.java
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(Intent(this, screen))
        return true
    }

    /** Loads from the effective catalog URL, so a URL saved in settings is used from the next load. */
    private fun load() {
        // Only the newest load may set the banner and rows, so an older one still running is
        // cancelled.
        loadJob?.cancel()
        progress.visibility = View.VISIBLE
        loadJob = uiScope.launch {
            val loaded = CatalogRepository(this@MainActivity).load(CatalogSettings(this@MainActivity).effectiveCatalogUrl)
            // Stored in the shared holder before the views change, so showRows, now and on later
            // edits, works from this result.
            CatalogHolder.loaded = loaded
            progress.visibility = View.GONE
            val source = getString(
                when (loaded.source) {
                    CatalogRepository.Source.NETWORK -> R.string.source_live
                    CatalogRepository.Source.CACHE -> R.string.source_cache
                    CatalogRepository.Source.BUNDLED -> R.string.source_bundled
                }
            )
            // A problem is appended to the source label: a cache load with a problem text shows
            // the cache label, a colon and that text.
            banner.text = loaded.problem?.let { "$source: $it" } ?: source
            showRows()
        }
    }

    private fun showRows() {
        val loaded = CatalogHolder.loaded ?: return
        // Grouping and filtering both happen in the catalog; the search text is passed as typed,
        // empty included.
        val rows = loaded.catalog.groupedByPlatform(searchInput.text.toString())
        adapter.submit(rows)
        // The empty view shows whenever no row is left, whether the search matched nothing or the
        // catalog itself is empty.
        emptyView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }
}
