/*
 * Shows a flat list of rows in one scrolling list, using two kinds of item views. Nothing appears
 * until submit is given rows, such as those from Catalog.groupedByPlatform. getItemViewType picks
 * the view kind from the row's class, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder back to that class, so these three must agree on the mapping.
 */
package com.soltevik.appstore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Renders [CatalogRow]s into the store list: platform headers and app
 * entries, each app row showing name, meta line (publisher · version ·
 * status), summary, and a verified badge when the publisher is the verified
 * owner of the app. Tapping an app row hands the app to [onClick].
 */
class CatalogAdapter(
    private val onClick: (CatalogApp) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so the list shows no items before the first submit.
     */
    private var rows: List<CatalogRow> = emptyList()

    fun submit(newRows: List<CatalogRow>) {
        rows = newRows
        // Every visible row is rebound, because no per-item change is worked out.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int =
        if (rows[position] is CatalogRow.Header) TYPE_HEADER else TYPE_ENTRY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.item_platform_header, parent, false))
        } else {
            EntryHolder(inflater.inflate(R.layout.item_app, parent, false), onClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only because getItemViewType gives Header rows TYPE_HEADER and every
        // other row TYPE_ENTRY, so each holder was built for its row's kind.
        when (val row = rows[position]) {
            is CatalogRow.Header -> (holder as HeaderHolder).bind(row)
            is CatalogRow.Entry -> (holder as EntryHolder).bind(row)
        }
    }

    override fun getItemCount(): Int = rows.size

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.header_title)

        fun bind(row: CatalogRow.Header) {
            title.text = itemView.context.getString(
                R.string.platform_header,
                Catalog.platformLabel(row.platform),
                row.count,
            )
        }
    }

    class EntryHolder(
        view: View,
        private val onClick: (CatalogApp) -> Unit,
    ) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.app_name)
        private val meta: TextView = view.findViewById(R.id.app_meta)
        private val summary: TextView = view.findViewById(R.id.app_summary)
        private val badge: TextView = view.findViewById(R.id.app_verified_badge)

        fun bind(row: CatalogRow.Entry) {
            val app = row.app
            val publisher = row.publisher
            name.text = app.name
            // When the publisher id didn't resolve, the raw id is shown in place of a display
            // name.
            meta.text = itemView.context.getString(
                R.string.app_meta,
                publisher?.displayName ?: app.publisher,
                app.version,
                app.status,
            )
            summary.text = app.summary
            // Visibility is set both ways on each bind because holders are reused for other apps.
            summary.visibility = if (app.summary.isEmpty()) View.GONE else View.VISIBLE
            // A null publisher makes the comparison false, so the badge stays hidden.
            badge.visibility =
                if (publisher?.isVerifiedOwnerOf(app.slug) == true) View.VISIBLE else View.GONE
            // The listener is set again on each bind, so a reused row reports the app it shows
            // now.
            itemView.setOnClickListener { onClick(app) }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ENTRY = 1
    }
}
