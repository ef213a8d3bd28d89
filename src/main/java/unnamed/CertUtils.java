package unnamed;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Certificate helpers for TLS handshakes. */
public final class CertUtils {
    // A session without certificates gives null; that reads as an empty list.
    public static List<Certificate> toList(Certificate[] certificates) {
        return certificates == null ? Collections.emptyList()
                : Collections.unmodifiableList(Arrays.asList(certificates.clone()));
    }
}
