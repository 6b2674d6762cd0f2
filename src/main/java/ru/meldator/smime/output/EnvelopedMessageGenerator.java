/*
 * Encrypts a whole MIME message as CMS enveloped data and wraps the result in a new S/MIME
 * message. The constructor checks the "jcrypto-smime" verification state and opens a CMS
 * enveloped-data stream over an in-memory buffer. init, the originator methods and addRecipient
 * configure that stream, and generate then writes the original message through it and builds the
 * output from the buffered bytes plus the original headers. Configuration calls have to come
 * before generate, which closes the stream.
 */
package ru.meldator.smime.output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.cms.CMSException;
import ru.meldator.cms.output.CMSEnvelopedDataOutputStream;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;

@ExcludeObfuscation
public final class EnvelopedMessageGenerator {
	private static boolean verified = false;
	private Session session;
	private MimeMessage originalMessage;
	private CMSEnvelopedDataOutputStream edos;
	private ByteArrayOutputStream baos;

	public EnvelopedMessageGenerator(final Session session, final MimeMessage message) {
		// Construction fails with JCryptoSignatureException unless the check is already done or a
		// fresh verify reports OK; a VerificationException is wrapped with its message kept.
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
		// Everything edos writes collects in baos, which generate reads back as the encrypted
		// payload.
		baos = new ByteArrayOutputStream();
		edos = new CMSEnvelopedDataOutputStream(baos);
	}

	public final void init(final String symmetricCipherAlgorithmName) throws CMSException {
		edos.init(symmetricCipherAlgorithmName);
	}

	public final void addOriginatorCertificates(final X509Certificate... certificate) {
		edos.addOriginatorCertificates(certificate);
	}

	public final void addOriginatorCRLs(final X509CRL... crl) {
		edos.addOriginatorCRLs(crl);
	}

	public final void addRecipient(final X509Certificate certificate) throws CMSException {
		edos.addRecipient(certificate);
	}

	public final SMIMEMessage generate() throws IOException, MessagingException {
		// The full message, headers included, goes through the encrypting stream, and edos is
		// closed before baos is read so the buffered bytes form the finished structure.
		originalMessage.writeTo(edos);
		edos.close();

		final byte[] messageData = baos.toByteArray();

		final MimeMessage resultMessage = getEmptyCopy();
		// setHeader replaces these four headers where the original already had them, so their
		// copied values don't survive into the output.
		resultMessage.setHeader("MIME-Version", "1.0");
		resultMessage.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
		resultMessage.setHeader("Content-Type", "application/x-pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"");
		resultMessage.setHeader("Content-Transfer-Encoding", "base64");
		resultMessage.setContent(messageData, "application/x-pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"");

		return new SMIMEMessage(resultMessage);
	}

	private MimeMessage getEmptyCopy() throws MessagingException {
		final MimeMessage emptyCopy = new MimeMessage(session);

		final Enumeration<Header> headers = originalMessage.getAllHeaders();

		while (headers.hasMoreElements()) {
			final Header header = headers.nextElement();
			emptyCopy.addHeader(header.getName(), header.getValue());
		}

		return emptyCopy;
	}
}
