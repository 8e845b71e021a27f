package com.lornevia.data

import kotlinx.serialization.Serializable

/**
 * A command for the player; encoded polymorphically, each command under its class name.
 */
@Serializable
sealed interface PlayerCommand
