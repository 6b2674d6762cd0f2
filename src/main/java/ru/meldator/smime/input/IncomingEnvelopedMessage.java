/*
 * Wraps an S/MIME enveloped message. The constructor first checks the library's verification
 * state, then finds the CMS enveloped-data either in a multipart part whose Content-Type marks
 * enveloped-data or in the raw content stream, and opens a parser over it. Callers can inspect
 * originator and recipient certificates, pass a recipient key and certificate to init, and then
 * call getDecryptedContent, which closes the shared parser in every case. For a multipart message
 * the first part is fed in as external content and the result decoded to a String; otherwise the
 * decrypted bytes are parsed as a new MimeMessage.
 */
package ru.meldator.smime.input;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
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
import ru.meldator.cms.input.CMSEnvelopedDataInputStream;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;

@ExcludeObfuscation
public class IncomingEnvelopedMessage extends MimeMessage {

    /**
     * Parser shared by every accessor below and closed by getDecryptedContent.
     */
    private CMSEnvelopedDataInputStream edis;
    /**
     * First part of a multipart message, or null; when set, it supplies the content stream
     * externally.
     */
    private MimeBodyPart encryptedPart;

    public IncomingEnvelopedMessage(MimeMessage msg) throws MessagingException, IOException, CMSException {
        super(msg);

        // Verification runs only while the component is not yet marked verified; a non-OK state
        // and a VerificationException both end in JCryptoSignatureException before any parsing.
        if(!VerificationProvider.isVerified("jcrypto-smime")) {
        	try {
            if (VerificationProvider.verify("jcrypto-smime") != VerificationState.OK) {
                    throw new JCryptoSignatureException("Verification failed");
            }
        }catch (VerificationException e) {
                throw new JCryptoSignatureException(e.getMessage(), e);
            }
        }

        Object msgContent = msg.getContent();
        encryptedPart = getEncryptedPart(msgContent);
        InputStream is = null;
        BodyPart enveloped = getEncryptionInfoPart(msgContent);
        // A matching enveloped-data part is preferred; a non-multipart message whose content is
        // already a stream is parsed directly.
        if (enveloped != null) {
            is = enveloped.getInputStream();
        } else if (msgContent instanceof InputStream) {
            is = (InputStream) msgContent;
        } else {
            throw new IllegalArgumentException("This is not an encrypted message");
        }
        edis = new CMSEnvelopedDataInputStream(is);
    }

    public List<X509Certificate> getOriginatorCertificates() {
        return edis.getOriginatorCertificates();
    }

    public List<X509CRL> getOriginatorCRLs() {
        return edis.getOriginatorCRLs();
    }

    public List<X509Certificate> getRecipientCertificates(Collection<X509Certificate> userCertificates)
        throws CMSException
    {
        return edis.getRecipientCertificates(userCertificates);
    }

    public List<X509Certificate> getRecipientCertificates(PKIXParameters params) throws CMSException {
        return edis.getRecipientCertificates(params);
    }

    /**
     * Passes the recipient's key and certificate to the same parser that getDecryptedContent later
     * reads from.
     */
    public void init(PrivateKey privateKey, X509Certificate recipientCertificate) throws CMSException {
        edis.init(privateKey, recipientCertificate);
    }

    public Object getDecryptedContent() throws IOException, MessagingException, CMSException {
        try {
            if (encryptedPart != null) {
                edis.setExternalContentStream(encryptedPart.getInputStream());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the decrypted output in 1024-byte chunks until the parser reports -1.
                byte[] buf = new byte[1024];
                int r;
                while ((r = edis.read(buf)) != -1) {
                    baos.write(buf, 0, r);
                }
                byte[] contentBytes = baos.toByteArray();

                // The charset comes from the external part's Content-Type and defaults to UTF-8,
                // e.g. 'text/plain; charset=KOI8-R' decodes as KOI8-R.
                String charset = getCharset(encryptedPart);
                return new String(contentBytes, 0, contentBytes.length, charset);
            } else {
                // getDefaultInstance returns the process-wide default session, so the properties
                // passed here only matter on its first creation.
                Session s = Session.getDefaultInstance(new Properties());
                return new MimeMessage(s, edis);
            }
        } finally {
            // Close errors are swallowed so they cannot replace the returned content or an
            // exception already thrown.
            try {
                edis.close();
            } catch (IOException e) {
            }
        }
    }

    private MimeBodyPart getEncryptedPart(Object content) throws MessagingException {
        MimeBodyPart part = null;
        if (content instanceof Multipart) {
            Multipart mp = (Multipart) content;
            // The cast assumes the first part is a MimeBodyPart; any other BodyPart type throws
            // ClassCastException.
            part = (MimeBodyPart) mp.getBodyPart(0);
        }
        return part;
    }

    private BodyPart getEncryptionInfoPart(Object content) throws MessagingException {
        BodyPart part = null;
        if (content instanceof Multipart) {
            Multipart mp = (Multipart) content;
            // The first matching part wins; the match is case-sensitive and needs both the MIME
            // type and the smime-type parameter.
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart p = mp.getBodyPart(i);
                String[] contentTypes = p.getHeader("Content-Type");
                if (contentTypes != null) {
                    String contentType = contentTypes[0];
                    if (contentType != null) {
                        if (contentType.contains("application/x-pkcs7-mime")
                            && contentType.contains("smime-type=enveloped-data"))
                        {
                            part = p;
                            break;
                        }
                    }
                }
            }
        } else if (content instanceof BodyPart) {
            // Non-multipart BodyPart content is taken as the enveloped-data itself.
            part = (BodyPart) content;
        }
        return part;
    }

    /**
     * Uses the same parsing as HeaderedPartInputStream: first Content-Type value, text after
     * "charset=" up to the next semicolon, quotes removed, UTF-8 if absent.
     */
    private String getCharset(MimeBodyPart p) throws MessagingException {
        String charset = "UTF-8";
        String[] contentTypes = p.getHeader("Content-Type");
        if (contentTypes != null) {
            if (contentTypes[0] != null) {
                String contentType = contentTypes[0];
                int pos = contentType.indexOf("charset=");
                if (pos != -1) {
                    contentType = contentType.substring(pos + 8);
                    int pos1 = contentType.indexOf(";");
                    if (pos1 != -1) {
                        charset = contentType.substring(0, pos1);
                    } else {
                        charset = contentType;
                    }
                    charset = charset.replace("\"", "");
                }
            }
        }
        return charset;
    }
}
