package unnamed;

import com.prisania.sms.MyFirebaseMessagingService;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Element transforms for joinToString. Kind 0 shortens a permission name to its last segment
 * ("android.permission.SEND_SMS" gives "SEND_SMS"), kind 5 formats a byte as two hex digits.
 */
public final class ByteMapper implements Function1<Object, CharSequence> {
    public final byte kind;

    public ByteMapper(byte kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object value) {
        if (this.kind == 5) {
            return MyFirebaseMessagingService.formatByte((Byte) value);
        }
        String name = (String) value;
        return StringsKt.substringAfterLast(name, '.', name);
    }
}
