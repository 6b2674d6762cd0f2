// Stand-in for the maker's CMS library, which cannot be had: the self-check could not be run.
package ru.meldator.crypto.verification;

public class VerificationException extends Exception {
	public VerificationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
