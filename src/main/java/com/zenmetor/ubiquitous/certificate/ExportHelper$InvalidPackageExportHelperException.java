package com.zenmetor.ubiquitous.certificate;

/**
 * Exception indicating an invalid package.
 */
public class ExportHelper$InvalidPackageExportHelperException extends ExportHelper$ExportHelperException {

	/**
	 * Constructs an exception.
	 *
	 * @param message Message describing the exception.
	 */
	ExportHelper$InvalidPackageExportHelperException(final String message) {
		super(message);
	}
}
