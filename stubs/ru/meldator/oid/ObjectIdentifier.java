// Stand-in for the maker's CMS library, which cannot be had: an ASN.1 object identifier.
package ru.meldator.oid;

public final class ObjectIdentifier {
	private final String dotted;

	public ObjectIdentifier(final String dotted) {
		this.dotted = dotted;
	}

	/**
	 * The dotted form, e.g. "1.2.643.2.2.9".
	 */
	@Override
	public String toString() {
		return dotted;
	}
}
