/*
 * Helpers shared by the tests, playing the caller's part. They hold one mail Session and make sure
 * the Bouncy Castle provider is registered before any key or certificate is made. They produce
 * GOST or RSA key pairs, self-signed certificates and empty CRLs signed with those keys, and text
 * messages that have been written to bytes and parsed back.
 */
package ru.meldator.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The caller's part in the tests: keys, self-signed certificates, and messages written out and
 * parsed back as a mail client would.
 */
final class Mail {
	static final Session SESSION = Session.getInstance(new Properties());

	static {
		// The static block runs on the first use of Mail, before any lookup by provider name. The
		// check keeps a second provider instance from being constructed when another class has
		// already registered one.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private Mail() {
	}

	static KeyPair gostKeyPair() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", BouncyCastleProvider.PROVIDER_NAME);
		generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
		return generator.generateKeyPair();
	}

	static KeyPair rsaKeyPair() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		// RSA keys are only used to check that the signed-message generator refuses them.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static ContentSigner signer(final KeyPair pair) throws Exception {
		// A key whose algorithm is "RSA" signs with SHA256withRSA; any other key, such as the GOST
		// pairs made above, signs with GOST3411withECGOST3410.
		final String algorithm = pair.getPrivate().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "GOST3411withECGOST3410";
		return new JcaContentSignerBuilder(algorithm).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(pair.getPrivate());
	}

	/**
	 * Subject and issuer are the same name, so the certificate is self-signed. Its serial is the
	 * current time in milliseconds. It is valid from one day back to one day ahead (86_400_000 ms
	 * each way).
	 */
	static X509Certificate certificate(final KeyPair pair, final String name) throws Exception {
		final X500Name subject = new X500Name("CN=" + name);
		final long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(
				new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86_400_000L),
						new Date(now + 86_400_000L), subject, pair.getPublic()).build(signer(pair)));
	}

	/**
	 * The CRL lists no revoked entries. Its update time is now, and its issuer name is built from
	 * the given string rather than taken from a certificate.
	 */
	static X509CRL crl(final KeyPair pair, final String issuer) throws Exception {
		return new JcaX509CRLConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCRL(
				new X509v2CRLBuilder(new X500Name("CN=" + issuer), new Date()).build(signer(pair)));
	}

	static MimeMessage text(final String subject, final String text) throws Exception {
		final MimeMessage message = new MimeMessage(SESSION);
		message.setSubject(subject);
		// setText makes a text/plain body; reparse then writes the headers out as they would be
		// sent.
		message.setText(text);
		return reparse(message);
	}

	/**
	 * writeTo saves the changes to the message before writing, so the copy parsed back has
	 * complete MIME headers and shares no objects with the argument.
	 */
	static MimeMessage reparse(final MimeMessage message) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
	}
}
