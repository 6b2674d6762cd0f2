/*
 * Holds a generated S/MIME message as a MimeMessage copy of its source and blocks replacement of
 * the body: the content and text setters overridden here all throw UnsupportedOperationException,
 * while headers stay changeable. Only code in this package can build one, since the constructor is
 * package-private.
 */
package ru.meldator.smime.output;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class SMIMEMessage extends MimeMessage {
	private static final String ERROR = "It is impossible to modify signed content.";

	SMIMEMessage(final MimeMessage source) throws MessagingException {
		super(source);
	}

	@Override
	public final void setContent(final Multipart mp) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public final void setContent(final Object o, final String type) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public final void setText(final String text) {
		throw new UnsupportedOperationException(ERROR);
	}
	@Override
	public final void setText(final String text, final String charset) {
		throw new UnsupportedOperationException(ERROR);
	}

	@Override
	public final void setText(final String text, final String charset, final String subtype) {
		throw new UnsupportedOperationException(ERROR);
	}
}
