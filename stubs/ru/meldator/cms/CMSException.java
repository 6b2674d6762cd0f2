// Stand-in for the maker's CMS library, which cannot be had: a CMS structure or operation failed.
package ru.meldator.cms;

public class CMSException extends Exception {
	public CMSException(final String message) {
		super(message);
	}

	public CMSException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
