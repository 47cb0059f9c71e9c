/*
 * Normalizes distinguished names so that attribute types compare the same whatever their case,
 * while the attribute values stay as given.
 */
package com.zenritia.certifio.manager.utils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class DNUtils {


    /**
     * Parses the name, rebuilds each RDN with lower-cased attribute ids and the same values, and
     * formats it again. Example: "CN=Test User,O=Example" becomes "cn=Test User,o=Example". A
     * malformed name throws from the LdapName constructor.
     */
    public static String toLowerCaseRDNs(final String aName) throws Exception {
        LdapName name = new LdapName(aName);
        List<Rdn> rdns = name.getRdns();
        List<Rdn> lc = new ArrayList<>(rdns.size());
        for (Rdn rdn : rdns) {
            Attributes attribs = rdn.toAttributes();
            NamingEnumeration<String> ids = attribs.getIDs();
            Attributes newAttribs = new BasicAttributes();
            while (ids.hasMore()) {
                String id = ids.next();
                // Copies only the first value of each attribute, which is the value an RDN built
                // from a DN string holds.
                newAttribs.put(id.toLowerCase(), attribs.get(id).get());
            }
            lc.add(new Rdn(newAttribs));
        }
        LdapName lcName = new LdapName(lc);

        return lcName.toString();
    }
}
