// Stand-in for the maker's CMS library, which cannot be had: a set of CMS attributes, as Bouncy
// Castle's AttributeTable.
package ru.meldator.cms.attributes;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

public final class SetOfAttributes extends AttributeTable {
	public SetOfAttributes(final Attribute... attributes) {
		super(new DERSet(attributes));
	}
}
