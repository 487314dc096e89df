package com.adobe.fre;

import java.nio.ByteBuffer;

/** Stand-in for the AIR runtime's FREByteArray: an ActionScript ByteArray, readable between acquire and release. */
public class FREByteArray extends FREObject {
    private final byte[] bytes;
    private boolean acquired;

    public FREByteArray(byte[] bytes) {
        super(null);
        this.bytes = bytes;
    }

    public void acquire() {
        acquired = true;
    }

    public ByteBuffer getBytes() {
        if (!acquired) throw new IllegalStateException("ByteArray not acquired");
        return ByteBuffer.wrap(bytes);
    }

    public void release() {
        acquired = false;
    }
}
