package unnamed;

import android.content.Context;

/**
 * Builds a database: creates the generated "_Impl" class of the given database class and opens it
 * under the given file name.
 */
public final class DatabaseBuilder {
    private final Context context;
    private final Class cls;
    private final String name;

    public DatabaseBuilder(Context context, Class cls, String name) {
        this.context = context;
        this.cls = cls;
        this.name = name;
    }

    public SyncSettings build() {
        String implName = cls.getName() + "_Impl";
        SyncSettings db;
        try {
            db = (SyncSettings) Class.forName(implName, true, cls.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + implName, e);
        }
        db.init(context, name);
        return db;
    }
}
