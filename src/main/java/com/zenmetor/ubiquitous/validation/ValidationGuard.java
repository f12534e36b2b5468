package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.Directory;

/**
 * Holds the guard that the directory and block policy validators read; it is set when the class loads.
 */
final class ValidationGuard {
    private static Directory[] guard;

    static {
        if (guard == null) {
            guard = new Directory[4];
        }
    }

    private ValidationGuard() {
    }

    static Directory[] getGuard() {
        return guard;
    }

    static void setGuard(Directory[] value) {
        guard = value;
    }
}
