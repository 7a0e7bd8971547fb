/*
 * Reads little-endian ints, longs, one-byte booleans and int-length-prefixed UTF-8 strings in
 * sequence from a byte array. Every read advances one shared buffer position, so fields must be
 * read in the order they were written.
 */
package com.elrotec.backgrounddownload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// 小端序
public class ByteDataReader
{
    private byte[] data;
    private ByteBuffer buffer;

    public ByteDataReader(byte[] data) {
        this.data = data;
        this.buffer = ByteBuffer.wrap(data);
        // ByteBuffer defaults to big-endian; without this, the bytes 01 00 00 00 would read as
        // 16777216 instead of 1.
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public int readInt() {
        return this.buffer.getInt();
    }

    public String readString() {
        // 读取整数类型
        int length = this.buffer.getInt();

        byte[] stringBytes = new byte[length];
        this.buffer.get(stringBytes);

        return new String(stringBytes, StandardCharsets.UTF_8);
    }

    public long readLong() {
        return this.buffer.getLong();
    }

    public boolean readBoolean() {
        return this.buffer.get() != 0;
    }
}
