/*
 * Static helper that builds one folded header value from separate tokens.
 */
package ru.meldator.smime.a;

/**
 * Joins header elements with spaces, folding lines longer than 76 characters.
 */
public final class HeaderFolder
{
  public static String foldHeader(String... elems)
  {
    StringBuilder sb = new StringBuilder();
    int lineLen = 0;
    for (String elem : elems) {
      // Folding happens only once something is on the line, so a single element longer than 76
      // characters is still appended whole.
      if ((lineLen > 0) && (lineLen + 1 + elem.length() > 76))
      {
        sb.append("\r\n\t");
        // The tab counts as one column, so the space check below is skipped for the first element
        // of a continuation line.
        lineLen = 1;
      }

      if (lineLen > 1)
      {
        sb.append(' ');
        lineLen++;
      }

      sb.append(elem);
      lineLen += elem.length();
    }
    return sb.toString();
  }
}
