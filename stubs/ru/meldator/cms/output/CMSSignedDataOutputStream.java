// Stand-in for the maker's CMS library, which cannot be had: writes CMS SignedData through
// Bouncy Castle.
package ru.meldator.cms.output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.cms.CMSException;
import ru.meldator.cms.attributes.SetOfAttributes;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Collects the content written to it and writes it, signed, as CMS SignedData to the underlying
 * stream when closed: encapsulated, or detached once an external content stream is set.
 */
public final class CMSSignedDataOutputStream extends OutputStream {
	private final OutputStream out;
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
	private final List<AlgorithmIdentifier> digestAlgorithms = new ArrayList<>();
	private OutputStream externalContent;

	public CMSSignedDataOutputStream(final OutputStream out) {
		this.out = out;
	}

	/**
	 * Makes the SignedData detached: the content is not encapsulated, and a copy of it goes to the
	 * given stream.
	 */
	public void setExternalContentStream(final OutputStream externalContent) {
		this.externalContent = externalContent;
	}

	public void addCertificates(final X509Certificate... certificates) {
		try {
			generator.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
		} catch (final CertificateEncodingException | org.bouncycastle.cms.CMSException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void addCRLs(final X509CRL... crls) {
		try {
			generator.addCRLs(new JcaCRLStore(Arrays.asList(crls)));
		} catch (final CRLException | org.bouncycastle.cms.CMSException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void addSigner(final PrivateKey key, final X509Certificate certificate) throws CMSException {
		addSigner(key, certificate, null, null);
	}

	public void addSigner(final PrivateKey key, final X509Certificate certificate, final SetOfAttributes signedAttributes) throws CMSException {
		addSigner(key, certificate, signedAttributes, null);
	}

	/**
	 * The signature algorithm follows the key: GOST R 34.11-94 with GOST R 34.10-2001, or SHA-256
	 * with RSA.
	 */
	public void addSigner(final PrivateKey key, final X509Certificate certificate, final SetOfAttributes signedAttributes,
			final SetOfAttributes unsignedAttributes) throws CMSException {
		final String algorithm;
		if ("ECGOST3410".equals(key.getAlgorithm()))
			algorithm = "GOST3411withECGOST3410";
		else if ("RSA".equals(key.getAlgorithm()))
			algorithm = "SHA256withRSA";
		else
			throw new CMSException("Unsupported key algorithm: " + key.getAlgorithm());
		try {
			addSigner(new JcaContentSignerBuilder(algorithm).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(key),
					new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(),
					certificate, signedAttributes, unsignedAttributes);
		} catch (final OperatorCreationException e) {
			throw new CMSException(e.getMessage(), e);
		}
	}

	public void addSigner(final Signature signer, final MessageDigest digest, final X509Certificate certificate) throws CMSException {
		addSigner(signer, digest, certificate, null, null);
	}

	public void addSigner(final Signature signer, final MessageDigest digest, final X509Certificate certificate,
			final SetOfAttributes signedAttributes) throws CMSException {
		addSigner(signer, digest, certificate, signedAttributes, null);
	}

	/**
	 * The caller's initialised signer signs and the caller's digest digests the content.
	 */
	public void addSigner(final Signature signer, final MessageDigest digest, final X509Certificate certificate,
			final SetOfAttributes signedAttributes, final SetOfAttributes unsignedAttributes) throws CMSException {
		final org.bouncycastle.asn1.x509.AlgorithmIdentifier signatureId = new DefaultSignatureAlgorithmIdentifierFinder().find(signer.getAlgorithm());
		final org.bouncycastle.asn1.x509.AlgorithmIdentifier digestId = new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithm());
		final ContentSigner contentSigner = new ContentSigner() {
			@Override
			public org.bouncycastle.asn1.x509.AlgorithmIdentifier getAlgorithmIdentifier() {
				return signatureId;
			}

			@Override
			public OutputStream getOutputStream() {
				return OutputStreamFactory.createStream(signer);
			}

			@Override
			public byte[] getSignature() {
				try {
					return signer.sign();
				} catch (final SignatureException e) {
					throw new RuntimeOperatorException(e.getMessage(), e);
				}
			}
		};
		final DigestCalculator digestCalculator = new DigestCalculator() {
			@Override
			public org.bouncycastle.asn1.x509.AlgorithmIdentifier getAlgorithmIdentifier() {
				return digestId;
			}

			@Override
			public OutputStream getOutputStream() {
				return OutputStreamFactory.createStream(digest);
			}

			@Override
			public byte[] getDigest() {
				return digest.digest();
			}
		};
		addSigner(contentSigner, id -> digestCalculator, certificate, signedAttributes, unsignedAttributes);
	}

	private void addSigner(final ContentSigner contentSigner, final DigestCalculatorProvider digests, final X509Certificate certificate,
			final SetOfAttributes signedAttributes, final SetOfAttributes unsignedAttributes) throws CMSException {
		final SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(digests);
		if (signedAttributes != null)
			builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes));
		if (unsignedAttributes != null)
			builder.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(unsignedAttributes));
		try {
			final JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
			final SignerInfoGenerator signerInfo = builder.build(contentSigner, holder);
			generator.addSignerInfoGenerator(signerInfo);
			generator.addCertificate(holder);
			digestAlgorithms.add(new AlgorithmIdentifier(new ObjectIdentifier(signerInfo.getDigestAlgorithm().getAlgorithm().getId())));
		} catch (final OperatorCreationException | CertificateEncodingException | org.bouncycastle.cms.CMSException e) {
			throw new CMSException(e.getMessage(), e);
		}
	}

	/**
	 * Each signer's digest algorithm, in the order the signers were added.
	 */
	public List<AlgorithmIdentifier> getDigestAlgorithms() {
		return digestAlgorithms;
	}

	@Override
	public void write(final int b) throws IOException {
		content.write(b);
		if (externalContent != null)
			externalContent.write(b);
	}

	@Override
	public void close() throws IOException {
		try {
			out.write(generator.generate(new CMSProcessableByteArray(content.toByteArray()), externalContent == null).getEncoded());
		} catch (final org.bouncycastle.cms.CMSException e) {
			throw new IOException(e.getMessage(), e);
		}
		out.close();
	}
}
