package com.zenmetor.ubiquitous.appliance;

/**
 * Consumes raw bytes.
 */
public interface ByteSink {
    /**
     * Write bytes.
     * @param bytes the bytes to write.
     */
    void write(byte[] bytes);
}
