/*
 * Fills caller-supplied byte arrays from one SecureRandom, which is created along with the
 * instance.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.appliance.ByteSink;

import java.security.SecureRandom;
import java.util.Random;

final class SecureRandomSource implements ByteSink {
    Random random = new SecureRandom();

    @Override
    public void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
