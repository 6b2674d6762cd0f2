/*
 * Exposes one signer of a signed message by delegating each call to its CMSSigner; instances come
 * from IncomingSignedMessage.getSigners, as the constructor is package-private.
 */
package ru.meldator.smime.input;

import java.security.cert.Certificate;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.cms.CMSException;
import ru.meldator.cms.attributes.SetOfAttributes;
import ru.meldator.cms.input.CMSSigner;

@ExcludeObfuscation
public final class IncomingMessageSigner {

    private CMSSigner cmsSigner;

    IncomingMessageSigner(CMSSigner cmsSigner) {
        this.cmsSigner = cmsSigner;
    }

    public Certificate getCertificate() {
        return cmsSigner.getCertificate();
    }

    public SetOfAttributes getSignedAttributes() {
        return cmsSigner.getSignedAttributes();
    }

    public SetOfAttributes getUnsignedAttributes() {
        return cmsSigner.getUnsignedAttributes();
    }

    /**
     * Returns the CMS signer's own check result; this class adds no certificate checks of its own.
     */
    public boolean verify() throws CMSException {
        return cmsSigner.verify();
    }
}
