/*
 * Tests enveloping with EnvelopedMessageGenerator and reading the result back with
 * IncomingEnvelopedMessage. JUnit makes a new instance for each test method by default, so every
 * test gets fresh keys. The sender, two recipients and an unrelated stranger are built from the
 * Mail helpers. encrypt builds the shared message that most tests use, addressed to both
 * recipients and carrying the sender's certificate and CRL. The tests cover five things: the
 * ciphertext does not show the plain text, each recipient can find its certificate and decrypt, a
 * split encrypted part is decoded in its declared charset, a plain message is rejected, and a
 * certificate the message is not addressed to is rejected.
 */
package ru.meldator.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.junit.jupiter.api.Test;

import ru.meldator.cms.CMSException;
import ru.meldator.cms.output.CMSEnvelopedDataOutputStream;
import ru.meldator.smime.input.IncomingEnvelopedMessage;
import ru.meldator.smime.output.EnvelopedMessageGenerator;

class EnvelopedMessageTest {
	private final KeyPair sender;
	/**
	 * recipients[k] goes with certificates[k + 1], because certificates[0] is the sender's.
	 */
	private final KeyPair[] recipients;
	private final X509Certificate[] certificates;
	/**
	 * The stranger is never added as a recipient. It is used to check that recipient lookup
	 * filters it out and that init refuses it.
	 */
	private final X509Certificate stranger;
	private final X509CRL crl;

	EnvelopedMessageTest() throws Exception {
		sender = Mail.gostKeyPair();
		recipients = new KeyPair[] { Mail.gostKeyPair(), Mail.gostKeyPair() };
		certificates = new X509Certificate[] { Mail.certificate(sender, "Sender"), Mail.certificate(recipients[0], "First"),
				Mail.certificate(recipients[1], "Second") };
		stranger = Mail.certificate(Mail.gostKeyPair(), "Stranger");
		// The CRL is signed with the sender's key under the sender's name. The tests only check
		// that it comes back unchanged as an originator CRL.
		crl = Mail.crl(sender, "Sender");
	}

	/**
	 * init comes before the recipients are added. Reparsing hands the tests the message as parsed
	 * from bytes rather than the generator's own object.
	 */
	private MimeMessage encrypt() throws Exception {
		final EnvelopedMessageGenerator generator = new EnvelopedMessageGenerator(Mail.SESSION, Mail.text("Secret", "Secret text"));
		generator.init("GOST28147");
		generator.addRecipient(certificates[1]);
		generator.addRecipient(certificates[2]);
		generator.addOriginatorCertificates(certificates[0]);
		generator.addOriginatorCRLs(crl);
		return Mail.reparse(generator.generate());
	}

	@Test
	void encryptsForRecipients() throws Exception {
		final MimeMessage encrypted = encrypt();
		assertTrue(encrypted.getContentType().startsWith("application/x-pkcs7-mime; smime-type=enveloped-data"));
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The decoded body is written out and read back as ISO-8859-1, which maps each byte to one
		// character. This way the plain-text search below works on the raw CMS bytes.
		encrypted.getDataHandler().writeTo(body);
		assertFalse(body.toString(StandardCharsets.ISO_8859_1).contains("Secret text"));
	}

	@Test
	void decryptsWholeMessageForEachRecipient() throws Exception {
		final MimeMessage encrypted = encrypt();
		// i runs over 1 and 2, the two recipients' certificate indexes. Each pass builds a fresh
		// reader for one recipient.
		for (int i = 1; i <= 2; i++) {
			final IncomingEnvelopedMessage incoming = new IncomingEnvelopedMessage(encrypted);
			// Of the stranger and the addressed certificate, only the addressed one is returned.
			assertEquals(List.of(certificates[i]), incoming.getRecipientCertificates(List.of(stranger, certificates[i])));
			// PKIXParameters needs a non-empty set of trust anchors, so the sender's certificate
			// fills that role. The assertion below shows that the anchor is not among the
			// certificates searched; only the CertStore's contents are.
			final PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(certificates[0], null)));
			parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(stranger, certificates[i]))));
			assertEquals(List.of(certificates[i]), incoming.getRecipientCertificates(parameters));
			assertEquals(List.of(certificates[0]), incoming.getOriginatorCertificates());
			assertEquals(List.of(crl), incoming.getOriginatorCRLs());

			// The private key of recipients[i - 1] goes with certificates[i], following the index
			// offset set in the constructor.
			incoming.init(recipients[i - 1].getPrivate(), certificates[i]);
			final MimeMessage decrypted = (MimeMessage) incoming.getDecryptedContent();
			assertEquals("Secret", decrypted.getSubject());
			assertEquals("Secret text", decrypted.getContent());
		}
	}

	@Test
	void decryptsSeparateEncryptedPartInItsCharset() throws Exception {
		// The text is non-ASCII and encoded in KOI8-R, so it only comes back equal if the reader
		// decodes it with the charset declared on the part.
		final String text = "Тайный текст";
		final ByteArrayOutputStream cms = new ByteArrayOutputStream();
		// The low-level CMS stream addresses only the first recipient; close finishes the
		// EnvelopedData before its bytes are taken.
		final CMSEnvelopedDataOutputStream out = new CMSEnvelopedDataOutputStream(cms);
		out.init("GOST28147");
		out.addRecipient(certificates[1]);
		out.write(text.getBytes("KOI8-R"));
		out.close();

		final EnvelopedData data = EnvelopedData.getInstance(ContentInfo.getInstance(cms.toByteArray()).getContent());
		final EncryptedContentInfo content = data.getEncryptedContentInfo();
		final MimeBodyPart encryptedPart = new MimeBodyPart();
		// The ciphertext is moved into its own part, whose Content-Type carries the charset of the
		// plain text.
		encryptedPart.setDataHandler(new DataHandler(new ByteArrayDataSource(content.getEncryptedContent().getOctets(),
				"application/octet-stream; charset=\"KOI8-R\"")));
		final MimeBodyPart infoPart = new MimeBodyPart();
		// The EnvelopedData is re-encoded with no originator info and no encrypted content, so the
		// reader has to take the ciphertext from the other part of the multipart.
		infoPart.setDataHandler(new DataHandler(new ByteArrayDataSource(new ContentInfo(CMSObjectIdentifiers.envelopedData, new EnvelopedData(null, data.getRecipientInfos(),
				new EncryptedContentInfo(content.getContentType(), content.getContentEncryptionAlgorithm(), null), data.getUnprotectedAttrs()))
						.getEncoded(), "application/x-pkcs7-mime; smime-type=enveloped-data")));
		final MimeMessage message = new MimeMessage(Mail.SESSION);
		// The encrypted part comes first and the CMS info part second.
		message.setContent(new MimeMultipart(encryptedPart, infoPart));

		final IncomingEnvelopedMessage incoming = new IncomingEnvelopedMessage(Mail.reparse(message));
		incoming.init(recipients[0].getPrivate(), certificates[1]);
		// With a separate part, the decrypted content is the decoded String rather than a
		// MimeMessage.
		assertEquals(text, incoming.getDecryptedContent());
	}

	@Test
	void rejectsPlainMessageAndStranger() throws Exception {
		// The plain message is rejected by the constructor, before any key is involved.
		assertThrows(IllegalArgumentException.class, () -> new IncomingEnvelopedMessage(Mail.text("Plain", "Not encrypted")));
		final IncomingEnvelopedMessage incoming = new IncomingEnvelopedMessage(encrypt());
		// The key belongs to a real recipient, yet init still throws, because the stranger's
		// certificate matches no recipient entry.
		assertThrows(CMSException.class, () -> incoming.init(recipients[0].getPrivate(), stranger));
	}
}
