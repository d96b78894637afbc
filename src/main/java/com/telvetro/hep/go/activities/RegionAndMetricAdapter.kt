/*
 * Backs two different lists with one ArrayAdapter, and the constructor used fixes the mode. Mode 0
 * is the consent region list: its drop-down shows the first entry in a faded color and isEnabled
 * rejects it. Mode 1 is the NPS metric list: getView inflates or reuses a row with a name and
 * thumbs-down and thumbs-up buttons. Each button gets a listener holding this adapter, the metric,
 * the row's holder and the row. Every override falls back to ArrayAdapter's default behavior for
 * the other mode.
 */
package com.telvetro.hep.go.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telvetro.hep.go.R
import com.telvetro.hep.go.model.VotableMetric

/*
 * Custom array adapter for the consent region spinner and the NPS metrics list
 */
internal class RegionAndMetricAdapter : ArrayAdapter<Any?> {
    /**
     * This is 0 for consent regions and 1 for NPS metrics. Only the constructors set it, and each
     * override switches on it.
     */
    private val adapterType: Int
    /**
     * Declared as HepGoActivity so both constructors can assign it; mode 0 casts it back to
     * ConsentActivity.
     */
    @JvmField val activity: HepGoActivity

    constructor(activity: ConsentActivity, items: ArrayList<Any?>) : super(activity, R.layout.consent_region_item, items) {
        adapterType = 0
        this.activity = activity
    }

    /**
     * Rows are inflated with the separate context argument, which becomes the adapter's context.
     */
    constructor(activity: NpsActivity, context: Context, items: List<Any?>) : super(context, R.layout.nps_metrics_row, items) {
        adapterType = 1
        this.activity = activity
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        when (adapterType) {
            0 -> {
                val act = activity as ConsentActivity
                // Mode 0 reuses ArrayAdapter's own drop-down view and treats it as a TextView, so
                // the region item layout must be a TextView.
                val view: View = super.getDropDownView(position, convertView, parent)

                val textView = view as TextView
                if (position == 0) {
                    // Set the hint text color gray
                    textView.setTextColor(ContextCompat.getColor(act, R.color.colorTextDark12))
                } else {
                    // Every real region below the hint uses the darker text color.
                    textView.setTextColor(ContextCompat.getColor(act, R.color.colorTextDark87))
                }

                return view
            }

            else -> {
                return super.getDropDownView(position, convertView, parent)
            }
        }
    }

    /**
     * Only metric rows are customized here; the region list's closed view uses ArrayAdapter's
     * default.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        when (adapterType) {
            1 -> {
                var row = convertView
                var holder: ImageTextHolder
                val metric = getItem(position) as VotableMetric
                // A null convertView means a fresh row: it is inflated, its three views are looked
                // up once, and the holder is stored in the row's tag. A recycled row gets its
                // holder back from that tag.
                if (convertView == null) {
                    holder = ImageTextHolder()
                    row = LayoutInflater.from(context).inflate(
                        R.layout.nps_metrics_row, parent, false
                    )

                    holder.label = row.findViewById<View>(R.id.nps_metric_name) as TextView
                    holder.icon = row.findViewById<View>(R.id.nps_thumbs_down) as ImageView
                    holder.image = row.findViewById<View>(R.id.nps_thumbs_up) as ImageView

                    row.tag = holder
                } else {
                    holder = row!!.tag as ImageTextHolder
                }

                // The label and both listeners are reset on every call, because a recycled row may
                // have shown another metric; each listener holds this position's metric.
                holder.label!!.text = metric.name
                holder.icon!!.setOnClickListener(
                    VoteDownClickListener(
                        this,
                        metric,
                        holder,
                        row
                    )
                )
                holder.image!!.setOnClickListener(
                    VoteUpClickListener(
                        this,
                        metric,
                        holder,
                        row
                    )
                )
                return row
            }

            else -> {
                return super.getView(position, convertView, parent)
            }
        }
    }

    /**
     * This pairs with the faded color in getDropDownView, so the hint entry both looks inactive
     * and cannot be chosen.
     */
    override fun isEnabled(position: Int): Boolean {
        when (adapterType) {
            0 -> {
                // The first region entry is a hint and cannot be picked
                return position != 0
            }

            else -> {
                return super.isEnabled(position)
            }
        }
    }
}
