package unnamed;

import java.util.List;
import kotlin.jvm.functions.Function0;

/** Supplies the list it was built with (kind 3: a handshake's peer certificates). */
public final class ListSupplier implements Function0<List> {
    private final List list;

    public ListSupplier(List list, byte kind) {
        this.list = list;
    }

    @Override
    public List invoke() {
        return this.list;
    }
}
