/*
 * Lets the user replace the catalog URL or return to the default, storing the choice through
 * CatalogSettings. Save trims the text and stores it only when CatalogSettings accepts it;
 * otherwise the field shows an error and the stored value is unchanged. Reset stores null and
 * empties the field.
 */
package com.soltevik.appstore

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Edits the catalog URL override; only an https URL is kept. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val settings = CatalogSettings(this)
        val input = findViewById<EditText>(R.id.catalog_url_input)
        // The field shows the saved override, not the default, which has its own text view.
        input.setText(settings.catalogUrlOverride)
        findViewById<TextView>(R.id.catalog_url_default).text =
            getString(R.string.settings_catalog_default, settings.defaultCatalogUrl)

        findViewById<Button>(R.id.button_save).setOnClickListener {
            val value = input.text.toString().trim()
            if (CatalogSettings.isAcceptableCatalogUrl(value)) {
                settings.setCatalogUrlOverride(value)
                Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
            } else {
                input.error = getString(R.string.settings_invalid_url)
            }
        }

        findViewById<Button>(R.id.button_reset).setOnClickListener {
            // Storing null removes the override, so later loads use the default URL again.
            settings.setCatalogUrlOverride(null)
            input.text.clear()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
