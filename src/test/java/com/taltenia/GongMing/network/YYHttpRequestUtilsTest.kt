/*
 * Checks two request helpers without Robolectric: which error text a failed request shows, and how
 * BooleanTypeAdapter turns numbers, numeric strings, words and null into booleans. The error text
 * is chosen in a fixed order: a network exception first, then the server's own message, then a
 * default.
 */
package com.taltenia.GongMing.network

import bramenix.kyle.library_third.gson.BooleanTypeAdapter
import bramenix.kyle.library_third.gson.GsonUtils
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.io.StringReader

class YYHttpRequestUtilsTest {

    @Test
    fun errorStringPrefersNetworkErrorThenServerMessageThenDefault() {
        val serverMessage = hashMapOf<String, Any>("errormsg" to "密码错误")
        // An exception wins even when the server also sent a message.
        assertEquals(YYHttpRequestUtils.NETWORK_ERR_STRING, YYHttpRequestUtils.getErrorString(IOException(), serverMessage))
        assertEquals("密码错误", YYHttpRequestUtils.getErrorString(null, serverMessage))
        // An empty errormsg counts as no message.
        assertEquals(YYHttpRequestUtils.SERVER_ERR_STRING, YYHttpRequestUtils.getErrorString(null, hashMapOf("errormsg" to "")))
        assertEquals(YYHttpRequestUtils.SERVER_ERR_STRING, YYHttpRequestUtils.getErrorString(null, null))
    }

    /**
     * b starts true and the others false, so each assertion below sees a value the adapter wrote,
     * not a default.
     */
    class Flags {
        @JsonAdapter(BooleanTypeAdapter::class) var a: Boolean = false
        @JsonAdapter(BooleanTypeAdapter::class) var b: Boolean = true
        @JsonAdapter(BooleanTypeAdapter::class) var c: Boolean = false
        @JsonAdapter(BooleanTypeAdapter::class) var d: Boolean = false
    }

    @Test
    fun booleanAdapterReadsNumbersNumericStringsAndBooleans() {
        val flags = GsonUtils.getGsonInstance().fromJson("""{"a":1,"b":0,"c":"1","d":true}""", Flags::class.java)
        assertTrue(flags.a)
        assertFalse(flags.b)
        assertTrue(flags.c)
        assertTrue(flags.d)
        val text = GsonUtils.getGsonInstance().fromJson("""{"b":"false","c":"true"}""", Flags::class.java)
        assertFalse(text.b)
        assertTrue(text.c)
        // a null is read as false and passed over, so the next value is read in step
        val reader = JsonReader(StringReader("[null,1]")).apply { beginArray() }
        assertFalse(BooleanTypeAdapter().read(reader))
        assertTrue(BooleanTypeAdapter().read(reader))
    }
}
