/*
 * Checks that PlayerCommand values round-trip through kotlinx.serialization's default Json. Each
 * command encodes as a type field holding its fully qualified class name, followed by its own
 * properties, and decodes back to an equal value.
 */
package com.lornevia.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerCommandTest {
    @Test
    fun eachCommandEncodesUnderItsClassNameAndDecodesBack() {
        // The URLs are listed b before a, and the expected JSON keeps that order, so encoding does
        // not sort the list.
        val urls = SetPlayListItemsCmd(listOf("https://b.example/2.mp3", "https://a.example/1.mp3"))
        val json = Json.encodeToString(PlayerCommand.serializer(), urls)
        assertEquals("""{"type":"com.lornevia.data.SetPlayListItemsCmd","urls":["https://b.example/2.mp3","https://a.example/1.mp3"]}""", json)
        assertEquals(urls, Json.decodeFromString(PlayerCommand.serializer(), json))
        val test = TestCommand("ping")
        val testJson = Json.encodeToString(PlayerCommand.serializer(), test)
        // The discriminator key is type, the Json default, and it comes before the command's own
        // fields.
        assertEquals("""{"type":"com.lornevia.data.TestCommand","test":"ping"}""", testJson)
        assertEquals(test, Json.decodeFromString(PlayerCommand.serializer(), testJson))
    }
}
