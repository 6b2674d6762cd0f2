// Stand-in for the maker's CMS library, which cannot be had: the library's self-check failed.
package ru.meldator.crypto.inspector;

public class JCryptoSignatureException extends RuntimeException {
	public JCryptoSignatureException(final String message) {
		super(message);
	}

	public JCryptoSignatureException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
