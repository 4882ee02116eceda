/*
 * Lists seven aspect-ratio modes as bare constants with no attached values.
 */
package com.zenmelia.footybuzz.Player

enum class AspectRatio {
    AR_16_9,
    AR_18_9,
    AR_4_3,
    AR_FIT,
    AR_FILL,
    AR_ORIGINAL,
    AR_STRETCHED,
}
