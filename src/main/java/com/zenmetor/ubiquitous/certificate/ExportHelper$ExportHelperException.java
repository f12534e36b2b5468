package com.zenmetor.ubiquitous.certificate;

/**
 * Base class for all exceptions.
 */
public class ExportHelper$ExportHelperException extends Exception {

	/**
	 * Shared state that other classes read to choose their code paths.
	 */
	private static int[] guard;

	static {
		if (getGuard() == null) {
			setGuard(new int[2]);
		}
	}

	/**
	 * Constructs an exception.
	 *
	 * @param message Message describing the exception.
	 */
	ExportHelper$ExportHelperException(String message) {
		super(message);
	}

	/**
	 * Constructs an exception.
	 *
	 * @param cause Exception to wrap.
	 */
	ExportHelper$ExportHelperException(Throwable cause) {
		super(cause);
	}

	public static void setGuard(final int[] guard) {
		ExportHelper$ExportHelperException.guard = guard;
	}

	public static int[] getGuard() {
		return (guard);
	}
}
