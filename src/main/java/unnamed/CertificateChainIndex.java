/*
 * Indexes certificates by subject name, so the signer of a given certificate can be found from its
 * issuer name and confirmed by its signature. The constructor groups the certificates into
 * insertion-ordered sets keyed by subject. findSignerCertificate looks up the issuer, tries each
 * candidate's public key, and returns the first candidate that verifies, or null. Equality and
 * hashing depend only on this map.
 */
package unnamed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertificateChainIndex implements CertificateIssuerLookup {
    public final Map<X500Principal, Set<X509Certificate>> subjectToCertificates;

    public CertificateChainIndex(X509Certificate... x509CertificateArr) {
        // Linked collections keep candidates in the order they were given, and sets collapse
        // certificates that are equal.
        Map linkedHashMap = new LinkedHashMap();
        for (X509Certificate certificate : x509CertificateArr) {
            X500Principal subjectX500Principal = certificate.getSubjectX500Principal();
            Set set = (Set) linkedHashMap.get(subjectX500Principal);
            if (set == null) {
                set = new LinkedHashSet(1);
                linkedHashMap.put(subjectX500Principal, set);
            }
            set.add(certificate);
        }
        this.subjectToCertificates = linkedHashMap;
    }

    @Override
    public X509Certificate findSignerCertificate(X509Certificate x509Certificate) {
        Set<X509Certificate> certificates = (Set) this.subjectToCertificates.get(x509Certificate.getIssuerX500Principal());
        if (certificates == null) {
            return null;
        }
        // If verify throws, for a wrong key or an unsupported algorithm, the loop moves on to the
        // next candidate. Given two certificates with the same subject but different keys, only
        // the one whose key verifies is returned.
        for (X509Certificate convert : certificates) {
            PublicKey publicKey = convert.getPublicKey();
            try {
                x509Certificate.verify(publicKey);
                return convert;
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || ((obj instanceof CertificateChainIndex) && ((CertificateChainIndex) obj).subjectToCertificates.equals(this.subjectToCertificates));
    }

    @Override
    public int hashCode() {
        return this.subjectToCertificates.hashCode();
    }
}
