// Stand-in for the maker's CMS library, which cannot be had: one signer of a CMS SignedData,
// checked through Bouncy Castle.
package ru.meldator.cms.input;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

import ru.meldator.cms.CMSException;
import ru.meldator.cms.attributes.SetOfAttributes;

public final class CMSSigner {
	private final SignerInformation info;
	private final X509Certificate certificate;
	private final PKIXParameters parameters;

	CMSSigner(final SignerInformation info, final X509Certificate certificate, final PKIXParameters parameters) {
		this.info = info;
		this.certificate = certificate;
		this.parameters = parameters;
	}

	/**
	 * The signer's certificate as the SignedData carries it, or null when it carries none.
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	public SetOfAttributes getSignedAttributes() {
		return toSet(info.getSignedAttributes());
	}

	public SetOfAttributes getUnsignedAttributes() {
		return toSet(info.getUnsignedAttributes());
	}

	private static SetOfAttributes toSet(final AttributeTable table) {
		return table == null ? null : new SetOfAttributes(table.toASN1Structure().getAttributes());
	}

	/**
	 * True when the signature matches the content that was read and, with PKIX parameters, the
	 * signer's certificate validates against them.
	 */
	public boolean verify() throws CMSException {
		if (certificate == null)
			return false;
		try {
			if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(certificate)))
				return false;
			if (parameters != null)
				CertPathValidator.getInstance("PKIX", BouncyCastleProvider.PROVIDER_NAME).validate(
						CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME).generateCertPath(List.of(certificate)), parameters);
			return true;
		} catch (final CMSSignerDigestMismatchException | CertPathValidatorException e) {
			return false;
		} catch (final org.bouncycastle.cms.CMSException | OperatorCreationException | GeneralSecurityException e) {
			throw new CMSException(e.getMessage(), e);
		}
	}
}
