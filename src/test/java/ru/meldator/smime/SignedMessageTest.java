/*
 * Tests SignedMessageGenerator and IncomingSignedMessage by signing, parsing the result back and
 * verifying it. signText builds a text message signed detached or opaquely. readSigner reparses a
 * signed message, runs init with or without PKIX parameters and insists on exactly one signer. The
 * tests cover the detached multipart/signed form with a tampering check, the opaque form for text
 * and multipart content, and a caller-supplied Signature and MessageDigest with extra attributes,
 * certificates and a CRL. They also cover trust-anchor checks, the read-only generated message,
 * the rejection of unsigned, malformed, null and RSA input, and the byte-exact replay of a folded
 * part header.
 */
package ru.meldator.smime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import ru.meldator.cms.attributes.SetOfAttributes;
import ru.meldator.smime.a.HeaderedPartInputStream;
import ru.meldator.smime.input.IncomingMessageSigner;
import ru.meldator.smime.input.IncomingSignedMessage;
import ru.meldator.smime.output.SMIMEMessage;
import ru.meldator.smime.output.SignedMessageGenerator;

class SignedMessageTest {
	/**
	 * The two identifiers only serve as attribute types, so that a signed attribute can be told
	 * apart from an unsigned one after the round trip.
	 */
	private static final ASN1ObjectIdentifier SIGNED_OID = new ASN1ObjectIdentifier("1.2.3.4.1");
	private static final ASN1ObjectIdentifier UNSIGNED_OID = new ASN1ObjectIdentifier("1.2.3.4.2");

	/**
	 * detached chooses the multipart/signed form when true and the opaque form when false. The
	 * result is kept as SMIMEMessage so that generatedMessageIsReadOnly can call its setters.
	 */
	private static SMIMEMessage signText(final KeyPair pair, final X509Certificate certificate, final boolean detached) throws Exception {
		final SignedMessageGenerator generator = new SignedMessageGenerator(Mail.SESSION, Mail.text("Hello", "Signed text"), detached);
		generator.addSigner(pair.getPrivate(), certificate);
		return generator.generate();
	}

	/**
	 * A null parameters argument selects init() with no arguments, because init(null) itself is
	 * rejected, as rejectsWhatCannotBeSignedOrRead shows.
	 */
	private static IncomingMessageSigner readSigner(final MimeMessage signed, final PKIXParameters parameters) throws Exception {
		final IncomingSignedMessage incoming = new IncomingSignedMessage(Mail.reparse(signed));
		if (parameters == null)
			incoming.init();
		else
			incoming.init(parameters);
		final IncomingMessageSigner[] signers = incoming.getSigners();
		assertEquals(1, signers.length);
		return signers[0];
	}

	@Test
	void signsDetachedAndVerifies() throws Exception {
		final KeyPair pair = Mail.gostKeyPair();
		final X509Certificate certificate = Mail.certificate(pair, "Signer");
		final MimeMessage signed = Mail.reparse(signText(pair, certificate, true));
		assertTrue(signed.getContentType().startsWith("multipart/signed"));
		// The assertion only checks that the micalg parameter carries the digest identifier the
		// generator wrote; it does not decode it.
		assertTrue(signed.getContentType().contains("micalg=1.2.643.2.2.9"));

		final IncomingSignedMessage incoming = new IncomingSignedMessage(signed);
		incoming.init();
		final IncomingMessageSigner[] signers = incoming.getSigners();
		assertEquals(1, signers.length);
		assertTrue(signers[0].verify());
		assertEquals(certificate, signers[0].getCertificate());
		// In the detached form, getContent gives the signed body part, whose own content is the
		// original text.
		assertEquals("Signed text", ((MimeBodyPart) incoming.getContent()).getContent());

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		signed.writeTo(out);
		// Changing a single letter in the written bytes leaves the message parseable. US-ASCII is
		// enough here because the whole message is ASCII.
		final String tampered = out.toString(StandardCharsets.US_ASCII).replace("Signed text", "Signed tExt");
		// The tampered message still yields its signer, but verify returns false instead of
		// throwing.
		assertFalse(readSigner(new MimeMessage(Mail.SESSION, new ByteArrayInputStream(tampered.getBytes(StandardCharsets.US_ASCII))), null).verify());
	}

	@Test
	void signsOpaqueTextAndMultipart() throws Exception {
		final KeyPair pair = Mail.gostKeyPair();
		final X509Certificate certificate = Mail.certificate(pair, "Signer");
		final MimeMessage multipart = new MimeMessage(Mail.SESSION);
		multipart.setSubject("Parts");
		final MimeBodyPart part = new MimeBodyPart();
		part.setText("First part");
		multipart.setContent(new MimeMultipart(part));
		// The two-argument constructor on a multipart message gives the opaque form, as the
		// content-type check in the loop shows.
		final SignedMessageGenerator generator = new SignedMessageGenerator(Mail.SESSION, Mail.reparse(multipart));
		generator.addSigner(pair.getPrivate(), certificate);

		final MimeMessage[] contents = new MimeMessage[2];
		// Index 0 is the text message signed opaquely, because detached is false, and index 1 is
		// the multipart message.
		final MimeMessage[] signed = { signText(pair, certificate, false), generator.generate() };
		for (int i = 0; i < signed.length; i++) {
			final MimeMessage received = Mail.reparse(signed[i]);
			assertTrue(received.getContentType().startsWith("application/x-pkcs7-mime; smime-type=signed-data"));
			final IncomingSignedMessage incoming = new IncomingSignedMessage(received);
			incoming.init();
			assertTrue(incoming.getSigners()[0].verify());
			// In the opaque form, getContent gives back a whole MimeMessage, subject included,
			// rather than a body part.
			contents[i] = (MimeMessage) incoming.getContent();
		}
		assertEquals("Hello", contents[0].getSubject());
		assertEquals("Signed text", contents[0].getContent());
		assertEquals("Parts", contents[1].getSubject());
		assertEquals("First part", ((MimeMultipart) contents[1].getContent()).getBodyPart(0).getContent());
	}

	@Test
	void signsWithCallersSignatureAttributesCertificatesAndCrl() throws Exception {
		final KeyPair pair = Mail.gostKeyPair();
		final X509Certificate certificate = Mail.certificate(pair, "Signer");
		final KeyPair other = Mail.gostKeyPair();
		final Signature signature = Signature.getInstance("GOST3411withECGOST3410", BouncyCastleProvider.PROVIDER_NAME);
		// The caller's Signature is already set up with the private key when it is handed over.
		// The digest is passed separately so that it matches the signature algorithm.
		signature.initSign(pair.getPrivate());

		final SignedMessageGenerator generator = new SignedMessageGenerator(Mail.SESSION, Mail.text("Hello", "Signed text"));
		// The extra certificate and CRL belong to another key. They travel in the message without
		// making that key a signer.
		generator.addCertificates(Mail.certificate(other, "Other"));
		generator.addCRLs(Mail.crl(other, "Other"));
		generator.addSigner(signature, MessageDigest.getInstance("GOST3411", BouncyCastleProvider.PROVIDER_NAME), certificate,
				new SetOfAttributes(new Attribute(SIGNED_OID, new DERSet(new DERUTF8String("signed")))),
				new SetOfAttributes(new Attribute(UNSIGNED_OID, new DERSet(new DERUTF8String("unsigned")))));

		final IncomingMessageSigner signer = readSigner(generator.generate(), null);
		assertTrue(signer.verify());
		// Each attribute comes back only in the set it was added to, so signed and unsigned
		// attributes are not mixed; the assertion below checks this for the unsigned set.
		assertEquals("signed", signer.getSignedAttributes().get(SIGNED_OID).getAttrValues().getObjectAt(0).toString());
		assertEquals("unsigned", signer.getUnsignedAttributes().get(UNSIGNED_OID).getAttrValues().getObjectAt(0).toString());
		assertEquals(null, signer.getUnsignedAttributes().get(SIGNED_OID));
	}

	@Test
	void verifiesAgainstTrustAnchors() throws Exception {
		final KeyPair pair = Mail.gostKeyPair();
		final X509Certificate certificate = Mail.certificate(pair, "Signer");
		final MimeMessage signed = signText(pair, certificate, true);

		final PKIXParameters trusted = new PKIXParameters(Set.of(new TrustAnchor(certificate, null)));
		// Revocation is turned off because PKIXParameters enables it by default and no CRL covers
		// the self-signed certificate, so validation would fail for lack of revocation data.
		trusted.setRevocationEnabled(false);
		assertTrue(readSigner(signed, trusted).verify());

		final PKIXParameters stranger = new PKIXParameters(Set.of(new TrustAnchor(Mail.certificate(Mail.gostKeyPair(), "Stranger"), null)));
		stranger.setRevocationEnabled(false);
		// A signer that does not chain to the given anchor makes verify return false rather than
		// throw.
		assertFalse(readSigner(signed, stranger).verify());
	}

	@Test
	void generatedMessageIsReadOnly() throws Exception {
		final KeyPair pair = Mail.gostKeyPair();
		final SMIMEMessage signed = signText(pair, Mail.certificate(pair, "Signer"), true);
		// The generated message throws UnsupportedOperationException from both content setters
		// tried here.
		assertThrows(UnsupportedOperationException.class, () -> signed.setText("changed"));
		assertThrows(UnsupportedOperationException.class, () -> signed.setContent("changed", "text/plain"));
	}

	@Test
	void rejectsWhatCannotBeSignedOrRead() throws Exception {
		// A plain message is rejected by the constructor with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new IncomingSignedMessage(Mail.text("Plain", "Not signed")));

		final MimeBodyPart notCms = new MimeBodyPart();
		notCms.setContent("not CMS", "application/x-pkcs7-signature");
		final MimeMessage bogus = new MimeMessage(Mail.SESSION);
		bogus.setContent(new MimeMultipart(new MimeBodyPart(new InternetHeaders(), "text".getBytes()), notCms));
		// A multipart message whose second part is labelled as a signature but holds no CMS data
		// already fails with IOException in the constructor, so parsing happens there.
		assertThrows(IOException.class, () -> new IncomingSignedMessage(Mail.reparse(bogus)));

		final KeyPair pair = Mail.gostKeyPair();
		final IncomingSignedMessage incoming = new IncomingSignedMessage(Mail.reparse(signText(pair, Mail.certificate(pair, "Signer"), false)));
		// init(null) is refused, so a caller without PKIX parameters has to call init() instead.
		assertThrows(IllegalArgumentException.class, () -> incoming.init(null));

		final KeyPair rsa = Mail.rsaKeyPair();
		// Signing with an RSA key fails when the message is generated, and the exception's message
		// begins with the text checked on the next line.
		final MessagingException e = assertThrows(MessagingException.class, () -> signText(rsa, Mail.certificate(rsa, "RSA signer"), true));
		assertTrue(e.getMessage().startsWith("Cannot find appropriate value for OID"));
	}

	@Test
	void replaysFoldedPartHeaderWithQuotedCharsetAsReceived() throws Exception {
		// The header is folded with CRLF and a leading space, and its charset is quoted.
		final String header = "Content-Type: text/plain;\r\n charset=\"utf-8\"\r\n";
		final MimeBodyPart part = new MimeBodyPart(new ByteArrayInputStream((header + "\r\nbody").getBytes(StandardCharsets.US_ASCII)));
		// The stream has to give back the part's header bytes exactly as received, folding and
		// quotes included, followed by the blank line and the body.
		assertArrayEquals((header + "\r\nbody").getBytes(StandardCharsets.US_ASCII), new HeaderedPartInputStream(part).readAllBytes());
	}
}
