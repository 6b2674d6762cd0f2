// Stand-in for the maker's CMS library, which cannot be had: writes CMS EnvelopedData through
// Bouncy Castle.
package ru.meldator.cms.output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.OriginatorInfoGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.meldator.cms.CMSException;

/**
 * Collects the content written to it and writes it, encrypted for the recipients, as CMS
 * EnvelopedData to the underlying stream when closed.
 */
public final class CMSEnvelopedDataOutputStream extends OutputStream {
	private static final Map<String, ASN1ObjectIdentifier> CIPHERS = Map.of(
			"GOST28147", CMSAlgorithm.GOST28147_GCFB,
			"AES128", CMSAlgorithm.AES128_CBC,
			"AES192", CMSAlgorithm.AES192_CBC,
			"AES256", CMSAlgorithm.AES256_CBC);

	private final OutputStream out;
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
	private final List<X509Certificate> originatorCertificates = new ArrayList<>();
	private final List<X509CRL> originatorCRLs = new ArrayList<>();
	private ASN1ObjectIdentifier cipher;

	public CMSEnvelopedDataOutputStream(final OutputStream out) {
		this.out = out;
	}

	/**
	 * Picks the content cipher by name: GOST28147, AES128, AES192 or AES256.
	 */
	public void init(final String symmetricCipherAlgorithmName) throws CMSException {
		cipher = CIPHERS.get(symmetricCipherAlgorithmName);
		if (cipher == null)
			throw new CMSException("Unknown cipher: " + symmetricCipherAlgorithmName);
	}

	public void addOriginatorCertificates(final X509Certificate... certificates) {
		originatorCertificates.addAll(Arrays.asList(certificates));
	}

	public void addOriginatorCRLs(final X509CRL... crls) {
		originatorCRLs.addAll(Arrays.asList(crls));
	}

	/**
	 * Adds a key-transport recipient for a GOST R 34.10-2001 or an RSA certificate.
	 */
	public void addRecipient(final X509Certificate certificate) throws CMSException {
		try {
			generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(BouncyCastleProvider.PROVIDER_NAME));
		} catch (final CertificateEncodingException e) {
			throw new CMSException(e.getMessage(), e);
		}
	}

	@Override
	public void write(final int b) {
		content.write(b);
	}

	@Override
	public void close() throws IOException {
		try {
			if (cipher == null)
				throw new CMSException("No cipher: init was not called");
			if (!originatorCertificates.isEmpty() || !originatorCRLs.isEmpty())
				generator.setOriginatorInfo(new OriginatorInfoGenerator(new JcaCertStore(originatorCertificates),
						new JcaCRLStore(originatorCRLs)).generate());
			out.write(generator.generate(new CMSProcessableByteArray(content.toByteArray()),
					new JceCMSContentEncryptorBuilder(cipher).setProvider(BouncyCastleProvider.PROVIDER_NAME).build()).getEncoded());
		} catch (final CMSException | org.bouncycastle.cms.CMSException | CertificateEncodingException
				| CRLException e) {
			throw new IOException(e.getMessage(), e);
		}
		out.close();
	}
}
