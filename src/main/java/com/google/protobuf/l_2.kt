/*
 * The shrunk protobuf ByteString factory as StorageHelper calls it: i copies a byte range.
 */
package com.google.protobuf

object l_2 {
    @JvmStatic fun i(bytes: ByteArray, offset: Int, size: Int): ByteString = ByteString.copyFrom(bytes, offset, size)
}
