// Stand-in for the maker's CMS library, which cannot be had: an X.509 AlgorithmIdentifier.
package ru.meldator.asn1.x509;

import ru.meldator.oid.ObjectIdentifier;

public final class AlgorithmIdentifier {
	private final ObjectIdentifier identifier;

	public AlgorithmIdentifier(final ObjectIdentifier identifier) {
		this.identifier = identifier;
	}

	public ObjectIdentifier getIdentifier() {
		return identifier;
	}
}
