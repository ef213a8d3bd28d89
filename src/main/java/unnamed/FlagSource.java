package unnamed;

import android.util.Log;

import kotlin.jvm.functions.Function0;

/**
 * Initializer of Logger2's lazy flags: on when debug logging is enabled for the "SmsGateway" tag
 * (adb shell setprop log.tag.SmsGateway DEBUG), off by default.
 */
public final class FlagSource implements Function0<Boolean> {

    public FlagSource(byte kind) {
    }

    @Override
    public final Boolean invoke() {
        return Log.isLoggable("SmsGateway", Log.DEBUG);
    }
}
