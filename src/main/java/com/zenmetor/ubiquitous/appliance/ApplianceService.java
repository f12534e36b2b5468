package com.zenmetor.ubiquitous.appliance;

/**
 * Exceptions raised by the appliance service.
 */
public final class ApplianceService {

    /**
     * Unchecked exception raised by the appliance service.
     */
    public static class ApplianceServiceRuntimeException extends RuntimeException {
        public ApplianceServiceRuntimeException(String message, Throwable cause) {
            super(message, cause);
        }
        public ApplianceServiceRuntimeException(String message) {
            super(message);
        }
    }

    /**
     * Signals that an upgrade package is invalid.
     */
    public static class InvalidUpgradePackageException extends Exception {
        public InvalidUpgradePackageException(String message) {
            super(message);
        }
    }
}
