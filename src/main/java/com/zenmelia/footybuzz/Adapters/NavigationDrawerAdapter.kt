/*
 * Builds the navigation drawer's rows from ItemNav.getNavMenuItems, with a header layout for
 * header items and an icon-and-title row for the rest. Selection state lives in each item's
 * isChecked flag. Tapping a row clears every flag, sets its own flag, redraws the list and
 * forwards the position to the supplied onItemClickListener.
 */
package com.zenmelia.footybuzz.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.zenmelia.footybuzz.Models.ItemNav
import com.zenmelia.footybuzz.R

class NavigationDrawerAdapter(context: Context, resource: Int,var onItemClickListener: AdapterView.OnItemClickListener): ArrayAdapter<Any>(context, resource) {
    /**
     * getCount and getView read this list, not ArrayAdapter's own item storage.
     */
    var mList = ItemNav.getNavMenuItems()

    val COLORS = intArrayOf(
        Color.parseColor("#EA8D04"),
        Color.parseColor("#EA8D04"),
        Color.parseColor("#EA8D04"),
        Color.parseColor("#EA8D04"),
        Color.parseColor("#EA8D04")
    )


    /**
     * A header item gets the header layout with nothing bound. Any other item shows its img and
     * title, and its highlight is colored from COLORS by position when checked, or with a fixed
     * color otherwise.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var currentView = convertView
        val item = mList[position]

        if(item.isHeader){
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.nav_header_main,parent,false)
            currentView = view
        }else{
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.navigation_item,parent,false)

            val icon = view.findViewById<ImageView>(R.id.icon)
            val text = view.findViewById<TextView>(R.id.text)

            icon.setImageResource(item.img)
            text.setText(item.title)

            val highlight = view.findViewById<View>(R.id.highlight)


                if (item.isChecked) {
                    highlight.setBackgroundColor(COLORS[position])
                } else {
                    highlight.setBackgroundColor(Color.parseColor("#1B1B1B"))
                }

                // notifyDataSetChanged redraws every row, so the previously highlighted row loses
                // its color. The listener receives a null parent and view and an id of 0, so only
                // position is meaningful to it.
                view.setOnClickListener {
                    for (i in mList.indices) {
                        mList[i].isChecked = false
                    }
                    item.isChecked = true
                    notifyDataSetChanged()
                    onItemClickListener.onItemClick(null, null, position, 0)
                }
            currentView = view

        }
        // Both branches assign currentView, so this never fails.
        return currentView!!
    }

    override fun getCount(): Int {
        return mList.size
    }


    fun setOnNavItemSelectedListener(listener: NavItemSelectedListener) {}

    interface NavItemSelectedListener {
        fun onNavItemSelected(position: Int)
    }
}
