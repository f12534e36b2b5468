package com.zenmetor.ubiquitous.certificate;

/**
 * Exceptions raised while importing or exporting a package.
 */
public final class ExportHelper {

	private ExportHelper() {
		throw new AssertionError();
	}

	/**
	 * Base class for all exceptions.
	 */
	public static class ExportHelperException extends Exception {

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
		ExportHelperException(String message) {
			super(message);
		}

		/**
		 * Constructs an exception.
		 *
		 * @param cause Exception to wrap.
		 */
		ExportHelperException(Throwable cause) {
			super(cause);
		}

		public static void setGuard(final int[] guard) {
			ExportHelperException.guard = guard;
		}

		public static int[] getGuard() {
			return (guard);
		}
	}

	/**
	 * Exception indicating an invalid package.
	 */
	public static class InvalidPackageExportHelperException extends ExportHelperException {

		/**
		 * Constructs an exception.
		 *
		 * @param message Message describing the exception.
		 */
		InvalidPackageExportHelperException(final String message) {
			super(message);
		}
	}

	/**
	 * Exception indicating an unsupported package.
	 */
	public static class UnsupportedPackageExportHelperException extends ExportHelperException {

		/**
		 * Constructs an exception.
		 *
		 * @param message Message describing the exception.
		 */
		UnsupportedPackageExportHelperException(final String message) {
			super(message);
		}
	}
}
