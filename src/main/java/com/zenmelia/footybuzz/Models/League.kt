/*
 * Holds one league's numeric id, image reference and display name.
 */
package com.zenmelia.footybuzz.Models

data class League(
    val id: Int,
    val image: String,
    val name: String
) {
}
