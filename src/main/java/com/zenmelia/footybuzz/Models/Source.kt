/*
 * Immutable record of one stream entry; it has no behaviour of its own.
 */
package com.zenmelia.footybuzz.Models

data class Source (
    val tag: String,
    val stream: String,
    val title: String,
    val headers: String,
    val isPremium: Boolean
        )
