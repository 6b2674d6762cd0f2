// Stand-in for the maker's CMS library, which cannot be had: reads CMS SignedData through
// Bouncy Castle.
package ru.meldator.cms.input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.meldator.cms.CMSException;

/**
 * Gives the encapsulated content of a SignedData, or passes the external content through, and
 * keeps what was read for the signers to check.
 */
public final class CMSSignedDataInputStream extends InputStream {
	private final ContentInfo contentInfo;
	private final ByteArrayOutputStream contentRead = new ByteArrayOutputStream();
	private InputStream content;
	private PKIXParameters parameters;

	public CMSSignedDataInputStream(final InputStream in) throws CMSException {
		try {
			contentInfo = ContentInfo.getInstance(in.readAllBytes());
			if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType()))
				throw new CMSException("Not CMS signed data: " + contentInfo.getContentType());
			final ASN1OctetString encapsulated = (ASN1OctetString) SignedData.getInstance(contentInfo.getContent()).getEncapContentInfo().getContent();
			content = new ByteArrayInputStream(encapsulated == null ? new byte[0] : encapsulated.getOctets());
		} catch (final IOException | RuntimeException e) {
			throw new CMSException("Cannot read CMS signed data: " + e.getMessage(), e);
		}
	}

	public void init() {
		parameters = null;
	}

	/**
	 * The signers' certificates must then validate against these parameters.
	 */
	public void init(final PKIXParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * The content is not encapsulated but comes from this stream.
	 */
	public void setExternalContentStream(final InputStream externalContent) {
		content = externalContent;
	}

	@Override
	public int read() throws IOException {
		final int b = content.read();
		if (b >= 0)
			contentRead.write(b);
		return b;
	}

	/**
	 * The signers, to be checked against the content read so far.
	 */
	public List<CMSSigner> getSigners() throws CMSException {
		try {
			final CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(contentRead.toByteArray()), contentInfo);
			final List<CMSSigner> signers = new ArrayList<>();
			for (final SignerInformation info : signedData.getSignerInfos().getSigners()) {
				final Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(info.getSID());
				signers.add(new CMSSigner(info, matches.isEmpty() ? null
						: new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(matches.iterator().next()),
						parameters));
			}
			return signers;
		} catch (final org.bouncycastle.cms.CMSException | CertificateException e) {
			throw new CMSException(e.getMessage(), e);
		}
	}
}
