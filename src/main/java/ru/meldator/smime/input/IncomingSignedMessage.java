/*
 * Wraps an S/MIME signed message for checking. The constructor checks the library's verification
 * state, finds the CMS signature either in a pkcs7-signature part of a multipart or as the raw
 * content stream, and opens a parser over it. One of the init methods must then run to push the
 * signed data through the parser: for a multipart, the first part is streamed with its headers as
 * detached content; otherwise the encapsulated content is parsed as a new MimeMessage. Afterwards
 * getSigners wraps each CMS signer, and getContent returns the parsed message or the signed part.
 */
package ru.meldator.smime.input;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.PKIXParameters;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.cms.CMSException;
import ru.meldator.cms.input.CMSSignedDataInputStream;
import ru.meldator.cms.input.CMSSigner;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;
import ru.meldator.smime.a.HeaderedPartInputStream;

@ExcludeObfuscation
public final class IncomingSignedMessage extends MimeMessage {

    /**
     * Null until prepareContent parses encapsulated content into it; the constructor parameter of
     * the same name shadows this field and never assigns it.
     */
    private MimeMessage signedMessage;
    private MimeBodyPart signedPart;
    private CMSSignedDataInputStream sdis;
	private static boolean verified;

    public IncomingSignedMessage(MimeMessage signedMessage) throws MessagingException, IOException {
        super(signedMessage);

        // Same gate as the enveloped message: a non-OK state or a VerificationException ends in
        // JCryptoSignatureException.
        if(!VerificationProvider.isVerified("jcrypto-smime")) {
        	try {
            if (VerificationProvider.verify("jcrypto-smime") != VerificationState.OK) {
                    throw new JCryptoSignatureException("Verification failed");
            }
        }catch (VerificationException e) {
                throw new JCryptoSignatureException(e.getMessage(), e);
            }
        }

        Object content = signedMessage.getContent();
        signedPart = getSignedPart(content);
        InputStream is = null;
        BodyPart signature = getSignaturePart(content);
        if (signature != null) {
            is = signature.getInputStream();
        } else if (content instanceof InputStream) {
            is = (InputStream) content;
        } else {
            throw new IllegalArgumentException("This is not a signed message");
        }
        try {
            // Parsing failures surface as IOException, the only checked exception type the
            // constructor declares besides MessagingException.
            sdis = new CMSSignedDataInputStream(is);
        } catch (CMSException e) {
            throw new IOException("Cannot parse signed data");
        }
    }
    
    /**
     * Uses the parser's default initialisation; the overload below does the same with explicit
     * PKIX parameters and rejects null.
     */
    public void init() throws IOException, CMSException, MessagingException {
        sdis.init();
        prepareContent();
    }

    public void init(PKIXParameters params) throws IOException, CMSException, MessagingException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters is null");
        }
        sdis.init(params);
        prepareContent();
    }

    /**
     * The parser is closed in a finally block whether reading succeeds or fails.
     */
    private void prepareContent() throws IOException, MessagingException {
        try {
            if (signedPart == null) {
                Session s = Session.getDefaultInstance(new Properties());
                signedMessage = new MimeMessage(s, sdis);
            } else {
                // The signature covers the whole first part including its headers, so the part is
                // rebuilt with HeaderedPartInputStream and the bytes read are discarded once the
                // parser has consumed them.
                sdis.setExternalContentStream(new HeaderedPartInputStream(signedPart));
                // read the detached content through to the end
                while (sdis.read() != -1) {
                    ;
                }
            }
        } finally {
            sdis.close();
        }
    }

    /**
     * The parsed message takes priority; before init, or for a detached signature, a multipart
     * yields its first part and any other message yields null.
     */
    @Override
    public Object getContent() {
        if (signedMessage != null) {
            return signedMessage;
        }
        if (signedPart != null) {
            return signedPart;
        }
        return null;
    }

    /**
     * Each call builds fresh wrappers over the parser's signer list; an empty list gives an empty
     * array.
     */
    public IncomingMessageSigner[] getSigners() throws CMSException {
        List<CMSSigner> l = sdis.getSigners();
        IncomingMessageSigner[] signers = new IncomingMessageSigner[l.size()];
        for (int i = 0; i < signers.length; i++) {
            signers[i] = new IncomingMessageSigner(l.get(i));
        }
        return signers;
    }

    private MimeBodyPart getSignedPart(Object content) throws MessagingException {
        MimeBodyPart signed = null;
        if (content instanceof Multipart) {
            Multipart mp = (Multipart) content;
            // The cast assumes the first part is a MimeBodyPart, otherwise ClassCastException is
            // thrown.
            signed = (MimeBodyPart) mp.getBodyPart(0);
        } else {
            signed = null;
        }
        return signed;
    }

    private BodyPart getSignaturePart(Object content) throws MessagingException {
        BodyPart signature = null;
        if (content instanceof Multipart) {
            Multipart mp = (Multipart) content;
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart p = mp.getBodyPart(i);
                String[] contentTypes = p.getHeader("Content-Type");
                if (contentTypes != null) {
                    String contentType = contentTypes[0];
                    if (contentType != null) {
                        // Lower-casing makes this match case-insensitive, and both the x-pkcs7 and
                        // pkcs7 signature types are accepted; the first match wins.
                        String ct = contentType.toLowerCase();
                        if (ct.contains("application/x-pkcs7-signature") || ct.contains("application/pkcs7-signature"))
                        {
                            signature = p;
                            break;
                        }
                    }
                }
            }
        } else if (content instanceof MimeBodyPart) {
            // A non-multipart MimeBodyPart is itself taken as the signature data.
            signature = (MimeBodyPart) content;
        } else {
            signature = null;
        }
        return signature;
    }
}
