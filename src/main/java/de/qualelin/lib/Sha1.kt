/*
 * Hashes a string's UTF-8 bytes with SHA-1 and writes the digest as 40 lowercase hex digits, two
 * per byte.
 */
package de.qualelin.lib

import java.security.MessageDigest

fun String.toSha1HexString() = MessageDigest.getInstance("SHA-1").digest(toByteArray()).joinToString("") { "%02x".format(it) }

@JvmName("sha1HexOf")
fun toSha1HexString(value: String) = value.toSha1HexString()
