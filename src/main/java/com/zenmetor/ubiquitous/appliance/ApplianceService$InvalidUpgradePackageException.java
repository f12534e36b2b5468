package com.zenmetor.ubiquitous.appliance;

/**
 * Signals that an upgrade package is invalid.
 */
public class ApplianceService$InvalidUpgradePackageException extends Exception {
    public ApplianceService$InvalidUpgradePackageException(String message) {
        super(message);
    }
}
