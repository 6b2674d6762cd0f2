/*
 * Signs a mail message with a freshly made GOST key and self-signed certificate, then checks the
 * signature, and also encrypts the same message to that certificate and decrypts it with the
 * matching private key. Both generated messages pass through write, which saves them to a file and
 * parses that file back, so the incoming readers see the message as a mail client would. One
 * Session, one key pair and one certificate serve every step, so the signer and the only recipient
 * are the same identity. Each reader gets init before its signers or content are asked for.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ru.meldator.smime.input.IncomingEnvelopedMessage;
import ru.meldator.smime.input.IncomingMessageSigner;
import ru.meldator.smime.input.IncomingSignedMessage;
import ru.meldator.smime.output.EnvelopedMessageGenerator;
import ru.meldator.smime.output.SignedMessageGenerator;

/**
 * Signs the message in a .eml file and checks the signature, then encrypts it and decrypts it
 * again, writing the signed and the encrypted message beside the file.
 */
public final class SmimeExample {
	public static void main(final String[] args) throws Exception {
		// Exactly one argument is needed; with any other count the program prints the usage and
		// returns before any key is made or file touched.
		if (args.length != 1) {
			System.out.println("usage: SmimeExample <message.eml>");
			return;
		}

		// The caller's part: a real caller takes its key and certificate from its key store.
		Security.addProvider(new BouncyCastleProvider());
		// The "BC" lookup only works after the addProvider call above; without it getInstance
		// throws NoSuchProviderException.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
		generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
		final KeyPair pair = generator.generateKeyPair();
		final X500Name name = new X500Name("CN=S/MIME example");
		final long now = System.currentTimeMillis();
		// The certificate is self-signed, since subject and issuer are the same name. Its serial
		// is the current time in milliseconds. It is valid from one minute back (60_000 ms) to one
		// day ahead (86_400_000 ms = 24 h), so a check made a moment later, or against a clock a
		// little behind, still finds it in force.
		final X509Certificate certificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 86_400_000L), name,
						pair.getPublic()).build(new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider("BC").build(pair.getPrivate())));

		// Empty properties are enough, because the session is only used to build and parse
		// messages here and nothing is sent.
		final Session session = Session.getInstance(new Properties());
		final MimeMessage original = read(session, args[0]);

		// A text message is signed detached, a multipart message opaquely.
		final SignedMessageGenerator signer = new SignedMessageGenerator(session, original);
		signer.addSigner(pair.getPrivate(), certificate);
		// The reader is given the copy parsed back from the file, not the generated object. init()
		// must come before getSigners; the tests follow the same order and pass PKIXParameters
		// instead when the certificate must chain to a trust anchor.
		final IncomingSignedMessage signed = new IncomingSignedMessage(write(session, signer.generate(), args[0] + ".signed.eml"));
		signed.init();
		for (final IncomingMessageSigner s : signed.getSigners())
			System.out.println("Signer: " + ((X509Certificate) s.getCertificate()).getSubjectX500Principal() + ", verified: " + s.verify());

		// The original, unsigned message is what gets encrypted; the signed copy plays no part in
		// this half.
		final EnvelopedMessageGenerator encryptor = new EnvelopedMessageGenerator(session, original);
		// The content cipher is named before any recipient is added, the same order the tests use.
		encryptor.init("GOST28147");
		// The only recipient is the example's own certificate, which is why its private key can
		// open the message below.
		encryptor.addRecipient(certificate);
		final IncomingEnvelopedMessage enveloped = new IncomingEnvelopedMessage(write(session, encryptor.generate(), args[0] + ".enveloped.eml"));
		// The certificate picks which recipient entry to open and the key decrypts it; the tests
		// show that a certificate the message is not addressed to makes init throw CMSException.
		enveloped.init(pair.getPrivate(), certificate);
		// The cast holds because the whole message was enveloped. The tests show that a lone
		// encrypted part decrypts to a String instead.
		final MimeMessage decrypted = (MimeMessage) enveloped.getDecryptedContent();
		System.out.println("Decrypted subject: " + decrypted.getSubject());
		System.out.println("Decrypted text: " + text(decrypted.getContent()));
	}

	/**
	 * The stream is closed only after the MimeMessage constructor has parsed it, so the returned
	 * message does not depend on the open file.
	 */
	private static MimeMessage read(final Session session, final String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return new MimeMessage(session, in);
		}
	}

	/**
	 * The output stream is closed, and so fully written, before the file is read back into the
	 * message that is returned.
	 */
	private static MimeMessage write(final Session session, final MimeMessage message, final String file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			message.writeTo(out);
		}
		System.out.println("Wrote " + file);
		return read(session, file);
	}

	/**
	 * The text of a message, or of its first part.
	 */
	private static Object text(final Object content) throws Exception {
		// Recursion takes the first body part at each multipart level until a non-multipart
		// content is reached. For example, a multipart/mixed holding a text part and an attachment
		// gives the text part's string. A multipart with no parts makes getBodyPart(0) fail.
		return content instanceof Multipart ? text(((Multipart) content).getBodyPart(0).getContent()) : content;
	}
}
