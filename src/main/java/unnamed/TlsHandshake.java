package unnamed;

import java.util.List;

/** What a TLS session agreed on: version, cipher suite and both sides' certificates. */
public final class TlsHandshake {
    public final TlsVersionSpec tlsVersion;
    public final CipherSpec cipherSuite;
    public final List localCertificates;
    private final ListSupplier peerSupplier;
    private List peerCertificates;

    public TlsHandshake(TlsVersionSpec tlsVersion, CipherSpec cipherSuite, List localCertificates,
                        ListSupplier peerSupplier) {
        this.tlsVersion = tlsVersion;
        this.cipherSuite = cipherSuite;
        this.localCertificates = localCertificates;
        this.peerSupplier = peerSupplier;
    }

    // The peer's list is taken from the supplier on first use.
    public synchronized List peerCertificates() {
        if (this.peerCertificates == null) {
            this.peerCertificates = this.peerSupplier.invoke();
        }
        return this.peerCertificates;
    }
}
