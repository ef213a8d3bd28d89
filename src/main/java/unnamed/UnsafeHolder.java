package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The Unsafe instance and field offsets for the lock-free state fields of the coroutine code.
 */
public final class UnsafeHolder {
    public static final Unsafe unsafe;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static long offset(Class<?> cls, String fieldName) {
        try {
            return unsafe.objectFieldOffset(cls.getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
