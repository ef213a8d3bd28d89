package unnamed;

import java.util.HashMap;

/** A TLS cipher suite under its JSSE name; the registry hands out one instance per name. */
public final class CipherSpec {
    public static final Registry registry = new Registry();

    public final String javaName;

    private CipherSpec(String javaName) {
        this.javaName = javaName;
    }

    public static final class Registry {
        private final HashMap<String, CipherSpec> byName = new HashMap<>();

        public synchronized CipherSpec forJavaName(String javaName) {
            CipherSpec spec = this.byName.get(javaName);
            if (spec == null) {
                spec = new CipherSpec(javaName);
                this.byName.put(javaName, spec);
            }
            return spec;
        }
    }
}
