/*
 * Serializable PlayerCommand holding one string value, encoded through kotlinx.serialization.
 */
package com.lornevia.data

import kotlinx.serialization.Serializable

@Serializable
data class TestCommand(
    val test: String
) : PlayerCommand
