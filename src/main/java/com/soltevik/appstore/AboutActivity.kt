/*
 * Shows an about screen whose four text fields are filled once in onCreate from build metadata, a
 * fixed company name and the catalog URL currently in effect. A button opens PolicyActivity.
 */
package com.soltevik.appstore

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.about_version).text =
            getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        findViewById<TextView>(R.id.about_company).text =
            getString(R.string.about_company, "Example Vendor")

        findViewById<TextView>(R.id.about_catalog).text =
            getString(R.string.about_catalog, CatalogSettings(this).effectiveCatalogUrl)

        findViewById<TextView>(R.id.about_application_id).text =
            getString(R.string.about_application_id, BuildConfig.APPLICATION_ID)

        findViewById<Button>(R.id.button_about_policy).setOnClickListener {
            startActivity(Intent(this, PolicyActivity::class.java))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation just finishes this screen, which returns to whatever activity started it.
        finish()
        return true
    }
}
