/*
 * Signs a MIME message as CMS signed data and builds an S/MIME message from the result. The
 * constructor runs the "jcrypto-smime" verification check, accepts only String or Multipart
 * content, and opens a CMS signed-data stream over an in-memory buffer; the add methods register
 * certificates, CRLs and signers on that stream. generate reads the content again, feeds the bytes
 * to be signed into the stream through generateSignature, and then lays out either a
 * multipart/signed message with a detached signature part or a single application/x-pkcs7-mime
 * body. Signers must be added before generate, because generateSignature closes the stream.
 */
package ru.meldator.smime.output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.cms.CMSException;
import ru.meldator.cms.attributes.SetOfAttributes;
import ru.meldator.cms.output.CMSSignedDataOutputStream;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.smime.a.DigestOids;
import ru.meldator.smime.a.HeaderFolder;
import ru.meldator.smime.a.HeaderedPartInputStream;

@ExcludeObfuscation
public final class SignedMessageGenerator {
	private static boolean verified = false;
	private Session session;
	private MimeMessage originalMessage;
	/**
	 * Applies only to String content: Multipart content always goes through the embedded
	 * application/x-pkcs7-mime path in generate.
	 */
	private boolean detached;

	private CMSSignedDataOutputStream sdos;
	private ByteArrayOutputStream baos;

	/**
	 * Defaults to a detached signature.
	 */
	public SignedMessageGenerator(final Session session, final MimeMessage message) throws IOException, MessagingException {
		this(session, message, true);
	}

	public SignedMessageGenerator(final Session session, final MimeMessage message, final boolean detached) throws IOException, MessagingException {
		if (!VerificationProvider.isVerified("jcrypto-smime")) {
			try {
				if (VerificationProvider.verify("jcrypto-smime") != VerificationState.OK)
					throw new JCryptoSignatureException("Verification failed");
			} catch (final VerificationException e) {
				throw new JCryptoSignatureException(e.getMessage(), e);
			}
		}

		this.session = session;
		this.originalMessage = message;
		this.detached = detached;

		// The content is read here to choose the setup and read again in generate; any type other
		// than String or Multipart is rejected with IllegalArgumentException.
		final Object messageContent = message.getContent();

		baos = new ByteArrayOutputStream();
		if (messageContent instanceof String) {
			sdos = new CMSSignedDataOutputStream(baos);
			// For detached text the external content stream given to sdos discards every byte
			// written to it; the text itself is carried in its own body part built in generate.
			if (detached)
				sdos.setExternalContentStream(new NullOutputStream());
		} else if (messageContent instanceof Multipart) {
			sdos = new CMSSignedDataOutputStream(baos);
		} else {
			throw new IllegalArgumentException("Unsupported content type:" + messageContent.getClass().getName());
		}
	}

	public final void addCertificates(final X509Certificate... certificate) {
		sdos.addCertificates(certificate);
	}

	public final void addCRLs(final X509CRL... crl) {
		sdos.addCRLs(crl);
	}

	public final void addSigner(final PrivateKey key, final X509Certificate certificate) throws CMSException {
		sdos.addSigner(key, certificate);
	}

	public final void addSigner(final PrivateKey key, final X509Certificate certificate, final SetOfAttributes signedAttributeSet) throws CMSException {
		sdos.addSigner(key, certificate, signedAttributeSet);
	}

	public final void addSigner(final PrivateKey key, final X509Certificate certificate, final SetOfAttributes signedAttributeSet, final SetOfAttributes unsignedAttributeSet) throws CMSException {
		sdos.addSigner(key, certificate, signedAttributeSet, unsignedAttributeSet);
	}

	public final void addSigner(final Signature signer, final MessageDigest digest, final X509Certificate certificate) throws CMSException {
		sdos.addSigner(signer, digest, certificate);
	}

	public final void addSigner(final Signature signer, final MessageDigest digest, final X509Certificate certificate, final SetOfAttributes signedAttributeSet) throws CMSException {
		sdos.addSigner(signer, digest, certificate, signedAttributeSet);
	}

	public final void addSigner(final Signature signer, final MessageDigest digest, final X509Certificate certificate, final SetOfAttributes signedAttributeSet, final SetOfAttributes unsignedAttributeSet) throws CMSException {
		sdos.addSigner(signer, digest, certificate, signedAttributeSet, unsignedAttributeSet);
	}

	/**
	 * Generates S/MIME message.
	 *
	 * @return signed message.
	 * @throws IOException
	 * @throws MessagingException
	 */
	public final SMIMEMessage generate() throws IOException, MessagingException {
		final Object messagePayload = originalMessage.getContent();

		final byte[] signature = generateSignature(messagePayload);

		final MimeMessage resultMessage = getEmptyCopy();
		resultMessage.addHeader("MIME-Version", "1.0");

		if (messagePayload instanceof String) {
			if (detached) {
				// The micalg value comes from the signers' digest algorithms, so the addSigner
				// calls made earlier decide it.
				final String micValue = getMicAlg();

				final Multipart multipart = new MimeMultipart();

				final MimeBodyPart textBody = new MimeBodyPart();
				// The text part is built afresh here from the same string that
				// getModifiedSignedPart used when the signature was computed.
				textBody.setText((String) messagePayload);
				multipart.addBodyPart(textBody);

				final MimeBodyPart signatureBody = new MimeBodyPart();
				signatureBody.addHeader("Content-Disposition", "attachment; filename=\"smime.p7s\"");
				signatureBody.addHeader("Content-Description", "S/MIME Cryptographic Signature");
				signatureBody.addHeader("Content-Transfer-Encoding", "base64");

				// The signature part carries the raw CMS bytes from baos, marked base64 for
				// transfer.
				final String contentType = HeaderFolder.foldHeader("application/x-pkcs7-signature;",
						"name=smime.p7s;",
						"smime-type=signed-data");

				signatureBody.setContent(signature, contentType);
				multipart.addBodyPart(signatureBody);

				resultMessage.setContent(multipart);

				String micAlgParameter = "";
				// An empty micalg, as from an empty digest list, drops the parameter instead of
				// writing "micalg=;".
				if ((micValue != null) && !micValue.isEmpty())
					micAlgParameter = "micalg=" + micValue + ';';

				final String headerValue = HeaderFolder.foldHeader("multipart/signed;",
						"protocol=\"application/x-pkcs7-signature\";",
						micAlgParameter);

				resultMessage.addHeader("Content-Type", headerValue);
			} else {
				addNonDetachedSignature(resultMessage, signature);
			}
		} else if (messagePayload instanceof Multipart) {
			addNonDetachedSignature(resultMessage, signature);
		}

		return new SMIMEMessage(resultMessage);
	}

	/**
	 * Joins the name mapped from each digest OID with commas, in the order sdos returns them; for
	 * example two algorithms mapped to A and B give "A,B". An OID with no mapping aborts with
	 * MessagingException, and an empty list gives the empty string.
	 */
	private String getMicAlg() throws MessagingException {
		final StringBuilder micValue = new StringBuilder();

		final List<AlgorithmIdentifier> digestAlgorithms = sdos.getDigestAlgorithms();
		for (final AlgorithmIdentifier digestAlgorithm : digestAlgorithms) {
			if (micValue.length() > 0)
				micValue.append(',');

			final ObjectIdentifier oid = digestAlgorithm.getIdentifier();
			final String algName = DigestOids.getOid(oid);
			if (algName != null)
				micValue.append(algName);
			else
				throw new MessagingException("Cannot find appropriate value for OID:" + oid);
		}

		return micValue.toString();
	}

	/**
	 * Builds a throwaway message whose multipart holds one text part, serializes it with writeTo
	 * and parses it back, returning that first part. The round trip leaves the part with the
	 * headers JavaMail assigns when it writes, so the bytes signed match a serialized text part
	 * rather than the bare string.
	 */
	private MimeBodyPart getModifiedSignedPart(final String plain) throws MessagingException, IOException {
		final MimeMessage mimeMessage = new MimeMessage(session);
		final Multipart multipart = new MimeMultipart();
		final MimeBodyPart out = new MimeBodyPart();
		out.setText(plain);
		multipart.addBodyPart(out);
		mimeMessage.setContent(multipart);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mimeMessage.writeTo(baos);

		final MimeMessage modifiedMessage = new MimeMessage(session, new ByteArrayInputStream(baos.toByteArray()));
		final Multipart modifiedPayload = (Multipart) modifiedMessage.getContent();
		return (MimeBodyPart) modifiedPayload.getBodyPart(0);
	}

	private byte[] generateSignature(final Object messagePayload) throws IOException, MessagingException {
		if (messagePayload instanceof String) {
			if (detached) {
				final MimeBodyPart preparedForSigning = getModifiedSignedPart((String) messagePayload);
				// The prepared part is copied into sdos in chunks of up to 1024 bytes until read
				// returns a negative count; the finally block closes the input even when a write
				// throws.
				final InputStream is = new HeaderedPartInputStream(preparedForSigning);
				try {
					final byte[] buffer = new byte[1024];
					int read;
					while ((read = is.read(buffer)) >= 0)
						sdos.write(buffer, 0, read);
				} finally {
					is.close();
				}
			} else {
				// Embedded signing covers the whole original message, headers included.
				originalMessage.writeTo(sdos);
			}
		} else {
			originalMessage.writeTo(sdos);
		}

		// Closing sdos finishes the signed-data output, so baos is read only after this call.
		sdos.close();
		return baos.toByteArray();
	}

	/**
	 * Copies each header of the original, in order and with duplicates kept, onto a new message
	 * with no content; generate adds the S/MIME headers on top.
	 */
	private MimeMessage getEmptyCopy() throws MessagingException {
		final MimeMessage emptyCopy = new MimeMessage(session);

		final Enumeration<Header> headers = originalMessage.getAllHeaders();

		while (headers.hasMoreElements()) {
			final Header header = headers.nextElement();
			emptyCopy.addHeader(header.getName(), header.getValue());
		}

		return emptyCopy;
	}

	/**
	 * Used for non-detached text and for all Multipart content: the whole CMS signed-data output
	 * becomes the message body, typed application/x-pkcs7-mime with smime-type=signed-data.
	 */
	private void addNonDetachedSignature(final Message resultMessage, final byte[] signature) throws MessagingException {
		resultMessage.addHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
		final String contentType = HeaderFolder.foldHeader("application/x-pkcs7-mime;",
				"smime-type=signed-data;",
				"name=\"smime.p7m\"");
		resultMessage.addHeader("Content-Type", contentType);
		resultMessage.addHeader("Content-Transfer-Encoding", "base64");
		resultMessage.setContent(signature, "application/x-pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"");
	}

	/**
	 * Discards every byte: OutputStream's array writes fall back to this per-byte write, so
	 * nothing reaches any target.
	 */
	private final static class NullOutputStream extends OutputStream {
		@Override
		public void write(final int b) throws IOException {
		}
	}
}
