/*
 * Derives layout choices from the window width in dp.
 */
package com.valnozo.nativeapp

/** Pure layout rules. */
object ResponsiveRules {
    fun sideNavigation(widthDp: Int): Boolean = widthDp >= 600
    /**
     * Side navigation takes 116 dp, and the result is kept between 1 and 900; 700 gives 584, 1200
     * gives 900, and 300 stays 300.
     */
    fun readableWidthDp(widthDp: Int): Int = (widthDp - if (sideNavigation(widthDp)) 116 else 0).coerceAtLeast(1).coerceAtMost(900)
    /**
     * With no stages this returns 0; stage 5 with 3 stages becomes 2.
     */
    fun clampStage(stage: Int, count: Int): Int = if (count > 0) stage.coerceIn(0, count - 1) else 0
    fun catalogColumns(widthDp: Int): Int = when { widthDp >= 1100 -> 3; widthDp >= 680 -> 2; else -> 1 }
    fun minimumTouchDp(): Int = 48
    /** Catalog page size, growing with the available width. */
    fun pageSize(widthDp: Int): Int = when {
        widthDp < 400 -> 12
        widthDp < 680 -> 16
        else -> 24
    }
}
