/*
 * Looks up a digest's dotted OID string in a static table filled once at class load; getOid
 * returns null for any identifier the static block did not register.
 */
package ru.meldator.smime.a;

import java.util.HashMap;
import java.util.Map;

import ru.meldator.oid.ObjectIdentifier;

public final class DigestOids
{
  private static final Map<String, String> NAME_TO_OID = new HashMap<>();
  private static final Map<String, String> OID_MAP = new HashMap<>();

  /**
   * The identifier is matched by its toString form, so a null id throws NullPointerException.
   */
  public static String getOid(ObjectIdentifier id)
  {
    return OID_MAP.get(id.toString());
  }

  static {
    NAME_TO_OID.put("GOST3411-94", "1.2.643.2.2.9");

    OID_MAP.put("1.2.643.2.2.9", "1.2.643.2.2.9");
  }
}
