/*
 * Holds one news item's title, image, source name, URL and update text.
 */
package com.zenmelia.footybuzz.Models

data class NewsAr(
    val title: String,
    val image: String,
    val source: String,
    val url: String,
    val updatedAt: String
) {
}
