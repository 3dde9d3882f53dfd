/*
 * Shows a location row whose only action opens the system app-details settings page for
 * com.zenbetix.friend. Binding is empty, so nothing from the Location item is displayed. The click
 * listener is attached once, when the holder is created.
 */
package com.zenbetix.friend.home.adapter

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenbetix.friend.R
import com.zenbetix.friend.home.model.Location

import me.drakeet.multitype.ItemViewBinder

class LocationAdapter : ItemViewBinder<Location, LocationAdapter.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.adapter_location, parent, false))
    }

    /**
     * The row's content comes entirely from the layout; no field of the item is used.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: Location) {

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_open: TextView = itemView.findViewById(R.id.tv_open)

        init {
            tv_open.setOnClickListener {
                // The "package:" URI with the app id tells ACTION_APPLICATION_DETAILS_SETTINGS
                // which app's page to open.
                val uri = Uri.parse("package:com.zenbetix.friend")
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                it.context.startActivity(intent)
            }
        }
    }
}
