// Stand-in for the maker's CMS library, which cannot be had. The maker's check of its own signed
// jars is not here; instead verify() runs a real self-test of the crypto that the stand-in uses:
// Bouncy Castle signs a few bytes with a fresh GOST R 34.10-2001 key pair and must verify them,
// and must reject them once changed.
package ru.meldator.crypto.verification;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class VerificationProvider {
	private static final Set<String> VERIFIED = ConcurrentHashMap.newKeySet();

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private VerificationProvider() {
	}

	/**
	 * True once verify(name) has answered OK.
	 */
	public static boolean isVerified(final String name) {
		return VERIFIED.contains(name);
	}

	public static VerificationState verify(final String name) throws VerificationException {
		try {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", BouncyCastleProvider.PROVIDER_NAME);
			generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
			final KeyPair pair = generator.generateKeyPair();
			final byte[] data = name.getBytes(StandardCharsets.UTF_8);

			final Signature signature = Signature.getInstance("GOST3411withECGOST3410", BouncyCastleProvider.PROVIDER_NAME);
			signature.initSign(pair.getPrivate());
			signature.update(data);
			final byte[] signed = signature.sign();

			signature.initVerify(pair.getPublic());
			signature.update(data);
			final boolean good = signature.verify(signed);
			data[0] ^= 1;
			signature.initVerify(pair.getPublic());
			signature.update(data);
			if (!good || signature.verify(signed))
				return VerificationState.FAILED;
		} catch (final GeneralSecurityException e) {
			throw new VerificationException("Self-test of " + name + " failed: " + e.getMessage(), e);
		}
		VERIFIED.add(name);
		return VerificationState.OK;
	}
}
