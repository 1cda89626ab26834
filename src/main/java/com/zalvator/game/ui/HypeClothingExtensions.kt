/*
 * Maps gender and category codes to dress textures and display names. For gender 1 and category 2,
 * variants from 50 onward pick a dress texture. itemName builds on that lookup, so dress variants
 * are named "Vestido" and other variants in that category "Jaqueta".
 */
package com.zalvator.game.ui

internal object HypeClothingExtensions {
    /**
     * Position in this array is variant minus 50. The 36 entries cover variants 50 to 85, and
     * skipped suffixes such as vestido2_3 mean the position and the suffix number differ.
     */
    private val dressTextures = arrayOf(
        "female_vestido1_1", "female_vestido1_2", "female_vestido1_3", "female_vestido1_4",
        "female_vestido1_5", "female_vestido1_6", "female_vestido1_7", "female_vestido1_8",
        "female_vestido1_9", "female_vestido1_10", "female_vestido1_11", "female_vestido1_12",
        "female_vestido1_13", "female_vestido1_14", "female_vestido1_15",
        "female_vestido2_1", "female_vestido2_2", "female_vestido2_4", "female_vestido2_5",
        "female_vestido2_6", "female_vestido2_7", "female_vestido2_8", "female_vestido2_9",
        "female_vestido2_10", "female_vestido2_12", "female_vestido2_13", "female_vestido2_14",
        "female_vestido2_15", "female_vestido2_16", "female_vestido2_17", "female_vestido2_18",
        "female_vestido2_19", "female_vestido2_20", "female_vestido2_21", "female_vestido2_22",
        "female_vestido2_23"
    )

    /**
     * Variant 50 gives female_vestido1_1 and 65 gives female_vestido2_1. Variant 86 or 49 gives
     * null, as does any other gender or category.
     */
    fun dressTexture(gender: Int, category: Int, variant: Int): String? = if (gender == 1 && category == 2) dressTextures.getOrNull(variant - 50) else null

    /**
     * Gender 1, category 2 with a variant outside 50 to 85 is named "Jaqueta". Every other
     * combination returns null.
     */
    fun itemName(gender: Int, category: Int, variant: Int): String? = when {
        dressTexture(gender, category, variant) != null -> "Vestido"
        gender == 1 && category == 2 -> "Jaqueta"
        else -> null
    }
}
