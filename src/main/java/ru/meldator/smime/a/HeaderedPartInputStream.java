/*
 * Turns a MIME body part into one byte stream. The constructor encodes every header line in the
 * part's charset into a buffer ending in a blank line, and read drains that buffer before
 * delegating to the part's content stream. Only the single-byte read is overridden, so bulk reads
 * go through InputStream's byte-by-byte default.
 */
package ru.meldator.smime.a;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Streams the header lines of a body part, followed by an empty line and the part's content.
 */
public final class HeaderedPartInputStream extends InputStream
{
  private static final byte[] CRLF = { 13, 10 };

  private InputStream headerStream;
  private InputStream contentStream;

  public HeaderedPartInputStream(MimeBodyPart part)
    throws MessagingException, IOException
  {
    ByteArrayOutputStream headerBaos = new ByteArrayOutputStream();

    // Used when the part has no Content-Type or no charset parameter; the value after "charset="
    // is taken without its quotes.
    String charset = "UTF-8";
    // Only the first Content-Type value is consulted.
    String[] contentTypes = part.getHeader("Content-Type");
    if (contentTypes != null) {
      if (contentTypes[0] != null) {
        String contentType = contentTypes[0];
        int pos = contentType.indexOf("charset=");
        if (pos != -1) {
          // pos + 8 skips "charset=", so 'text/plain; charset="windows-1251"; format=flowed'
          // yields windows-1251 once the quotes are removed.
          contentType = contentType.substring(pos + 8);
          int pos1 = contentType.indexOf(";");
          if (pos1 != -1) {
            charset = contentType.substring(0, pos1);
          }
          else {
            charset = contentType;
          }
          charset = charset.replace("\"", "");
        }
      }
    }

    Enumeration<String> headerLines = part.getAllHeaderLines();
    while (headerLines.hasMoreElements()) {
      String headerLine = headerLines.nextElement();
      // An unknown charset name makes getBytes throw UnsupportedEncodingException, which fails
      // construction.
      headerBaos.write(headerLine.getBytes(charset));
      headerBaos.write(CRLF);
    }

    // The extra CRLF is the blank line that separates the headers from the body.
    headerBaos.write(CRLF);
    this.headerStream = new ByteArrayInputStream(headerBaos.toByteArray());
    this.contentStream = part.getInputStream();
  }

  @Override
  public final int read()
    throws IOException
  {
    // available() on a ByteArrayInputStream is exact, so it drops to zero exactly when every
    // header byte has been returned.
    if (this.headerStream.available() > 0) {
      return this.headerStream.read();
    }
    return this.contentStream.read();
  }
}
