package com.zenmetor.ubiquitous.appliance;

/**
 * Supplies random bytes.
 */
public interface ByteSink {
    /**
     * Fill the array with random bytes.
     * @param bytes the array to fill.
     */
    void nextBytes(byte[] bytes);
}
