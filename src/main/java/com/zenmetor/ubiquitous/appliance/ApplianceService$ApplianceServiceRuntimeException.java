package com.zenmetor.ubiquitous.appliance;

/**
 * Unchecked exception raised by the appliance service.
 */
public class ApplianceService$ApplianceServiceRuntimeException extends RuntimeException {
    public ApplianceService$ApplianceServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
    public ApplianceService$ApplianceServiceRuntimeException(String message) {
        super(message);
    }
}
