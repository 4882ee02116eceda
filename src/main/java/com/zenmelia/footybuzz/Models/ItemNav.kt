/*
 * Builds the navigation drawer entries. The no-argument constructor makes a header row, and the
 * other constructor makes a titled item with an icon.
 */
package com.zenmelia.footybuzz.Models

import com.zenmelia.footybuzz.R

class ItemNav {
    var title: String? = null
    var isHeader : Boolean = false
    var img : Int = 0
    var isChecked: Boolean = false

    constructor(title: String?, img: Int) {
        this.title = title
        this.img = img
        this.isChecked = false
    }

    /**
     * Header entries keep a null title and an `img` of 0.
     */
    constructor(){
        this.isHeader = true
    }

    companion object {

        fun getNavMenuItems(): ArrayList<ItemNav> {

            // Icons and titles are paired by index, so both arrays must keep the same order.
            val navImgs = intArrayOf(
                R.drawable.ic_home,
                R.drawable.ic_settings,
                R.drawable.ic_share,
                R.drawable.ic_info
            )

            val navTitles = arrayOf("Home",  "Other Apps", "Share App", "About")

            val entries = ArrayList<ItemNav>()

            entries.add(ItemNav())

            entries.add(ItemNav(navTitles[0], navImgs[0]))
            // Index 1 is "Home", since index 0 holds the header, so Home starts checked.
            entries[1].isChecked = true

            entries.add(ItemNav(navTitles[1], navImgs[1]))
            entries.add(ItemNav(navTitles[2], navImgs[2]))
            entries.add(ItemNav(navTitles[3], navImgs[3]))

            return entries
        }
    }
}
