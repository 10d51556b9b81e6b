package com.meldarix.voice

import org.junit.Assert.assertEquals
import org.junit.Test

class Base64CompatTest {
  @Test
  fun encodesRfc4648Vectors() {
    val vectors = listOf("" to "", "f" to "Zg==", "fo" to "Zm8=", "foo" to "Zm9v", "foob" to "Zm9vYg==", "fooba" to "Zm9vYmE=", "foobar" to "Zm9vYmFy")
    for ((plain, encoded) in vectors) assertEquals(encoded, Base64Compat.encodeBase64String(plain.toByteArray()))
    assertEquals("/+8=", Base64Compat.encodeBase64String(byteArrayOf(-1, -17)))
  }
}
