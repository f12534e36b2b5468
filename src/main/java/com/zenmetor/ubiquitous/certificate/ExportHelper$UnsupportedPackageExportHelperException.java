package com.zenmetor.ubiquitous.certificate;

/**
 * Exception indicating an unsupported package.
 */
public class ExportHelper$UnsupportedPackageExportHelperException extends ExportHelper$ExportHelperException {

	/**
	 * Constructs an exception.
	 *
	 * @param message Message describing the exception.
	 */
	ExportHelper$UnsupportedPackageExportHelperException(final String message) {
		super(message);
	}
}
