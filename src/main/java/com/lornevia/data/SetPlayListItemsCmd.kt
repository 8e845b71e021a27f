/*
 * Serializable PlayerCommand carrying an ordered list of URL strings for kotlinx.serialization
 * encoding.
 */
package com.lornevia.data

import kotlinx.serialization.Serializable

@Serializable
data class SetPlayListItemsCmd(
    val urls: List<String>
) : PlayerCommand
