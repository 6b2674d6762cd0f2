// Stand-in for the maker's CMS library, which cannot be had: reads and decrypts CMS EnvelopedData
// through Bouncy Castle.
package ru.meldator.cms.input;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.OriginatorInformation;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.meldator.cms.CMSException;

/**
 * Gives the decrypted content of an EnvelopedData for one recipient. The encrypted content is the
 * EnvelopedData's own, or comes from an external stream when one is set.
 */
public final class CMSEnvelopedDataInputStream extends InputStream {
	private final EnvelopedData envelopedData;
	private final CMSEnvelopedData parsed;
	private InputStream externalContent;
	private PrivateKey key;
	private RecipientId recipient;
	private InputStream content;

	public CMSEnvelopedDataInputStream(final InputStream in) throws CMSException {
		try {
			final ContentInfo contentInfo = ContentInfo.getInstance(in.readAllBytes());
			if (!CMSObjectIdentifiers.envelopedData.equals(contentInfo.getContentType()))
				throw new CMSException("Not CMS enveloped data: " + contentInfo.getContentType());
			envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
			final ASN1OctetString encrypted = envelopedData.getEncryptedContentInfo().getEncryptedContent();
			parsed = withEncryptedContent(encrypted == null ? new byte[0] : encrypted.getOctets());
		} catch (final IOException | RuntimeException | org.bouncycastle.cms.CMSException e) {
			throw new CMSException("Cannot read CMS enveloped data: " + e.getMessage(), e);
		}
	}

	private CMSEnvelopedData withEncryptedContent(final byte[] encrypted) throws org.bouncycastle.cms.CMSException {
		final EncryptedContentInfo info = envelopedData.getEncryptedContentInfo();
		return new CMSEnvelopedData(new ContentInfo(CMSObjectIdentifiers.envelopedData, new EnvelopedData(envelopedData.getOriginatorInfo(),
				envelopedData.getRecipientInfos(), new EncryptedContentInfo(info.getContentType(), info.getContentEncryptionAlgorithm(),
						new DEROctetString(encrypted)), envelopedData.getUnprotectedAttrs())));
	}

	public List<X509Certificate> getOriginatorCertificates() {
		final List<X509Certificate> certificates = new ArrayList<>();
		final OriginatorInformation originator = parsed.getOriginatorInfo();
		if (originator != null) {
			final JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
			try {
				for (final Object holder : originator.getCertificates().getMatches(null))
					certificates.add(converter.getCertificate((X509CertificateHolder) holder));
			} catch (final CertificateException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return certificates;
	}

	public List<X509CRL> getOriginatorCRLs() {
		final List<X509CRL> crls = new ArrayList<>();
		final OriginatorInformation originator = parsed.getOriginatorInfo();
		if (originator != null) {
			final JcaX509CRLConverter converter = new JcaX509CRLConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
			try {
				for (final Object holder : originator.getCRLs().getMatches(null))
					crls.add(converter.getCRL((X509CRLHolder) holder));
			} catch (final CRLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return crls;
	}

	/**
	 * Those of the given certificates that the message is addressed to.
	 */
	public List<X509Certificate> getRecipientCertificates(final Collection<X509Certificate> certificates) throws CMSException {
		final List<X509Certificate> recipients = new ArrayList<>();
		for (final X509Certificate certificate : certificates)
			if (parsed.getRecipientInfos().get(new JceKeyTransRecipientId(certificate)) != null)
				recipients.add(certificate);
		return recipients;
	}

	/**
	 * The same, searched in the parameters' certificate stores.
	 */
	public List<X509Certificate> getRecipientCertificates(final PKIXParameters parameters) throws CMSException {
		final List<X509Certificate> certificates = new ArrayList<>();
		try {
			for (final CertStore store : parameters.getCertStores())
				for (final Certificate certificate : store.getCertificates(null))
					if (certificate instanceof X509Certificate)
						certificates.add((X509Certificate) certificate);
		} catch (final CertStoreException e) {
			throw new CMSException(e.getMessage(), e);
		}
		return getRecipientCertificates(certificates);
	}

	/**
	 * Decrypts for the recipient of this certificate, with its private key, from the first read on.
	 */
	public void init(final PrivateKey privateKey, final X509Certificate recipientCertificate) throws CMSException {
		final RecipientId id = new JceKeyTransRecipientId(recipientCertificate);
		if (parsed.getRecipientInfos().get(id) == null)
			throw new CMSException("Not a recipient: " + recipientCertificate.getSubjectX500Principal());
		this.key = privateKey;
		this.recipient = id;
	}

	/**
	 * The encrypted content is not inside the EnvelopedData but comes from this stream.
	 */
	public void setExternalContentStream(final InputStream externalContent) {
		this.externalContent = externalContent;
	}

	@Override
	public int read() throws IOException {
		if (content == null) {
			if (key == null)
				throw new IOException("init was not called");
			try {
				final CMSEnvelopedData data = externalContent == null ? parsed : withEncryptedContent(externalContent.readAllBytes());
				content = new ByteArrayInputStream(data.getRecipientInfos().get(recipient)
						.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(BouncyCastleProvider.PROVIDER_NAME)));
			} catch (final org.bouncycastle.cms.CMSException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		return content.read();
	}
}
