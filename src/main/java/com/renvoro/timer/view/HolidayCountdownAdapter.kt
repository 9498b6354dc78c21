/*
 * RecyclerView adapter for holiday countdown entries. submit replaces the whole list and redraws
 * every row; each row is inflated from item_holiday_countdown and filled by HolidayVH.bind, and
 * its recycle method runs when the row is recycled.
 */
package com.renvoro.timer.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvoro.timer.R
import com.renvoro.timer.utils.ChineseDateUtils

internal class HolidayCountdownAdapter : RecyclerView.Adapter<HolidayVH>() {
    private val items = mutableListOf<ChineseDateUtils.HolidayCountdownEntry>()

    fun submit(data: List<ChineseDateUtils.HolidayCountdownEntry>) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not appear until submit is called again.
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolidayVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_holiday_countdown, parent, false)
        return HolidayVH(v)
    }

    override fun onBindViewHolder(holder: HolidayVH, position: Int) {
        holder.bind(items[position])
    }

    override fun onViewRecycled(holder: HolidayVH) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    override fun getItemCount(): Int = items.size
}
