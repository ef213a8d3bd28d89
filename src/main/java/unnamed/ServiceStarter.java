package unnamed;

import android.content.Context;

/**
 * The app-wide strategy for starting the gateway service.
 */
public final class ServiceStarter {
    public ServiceStarter(byte kind) {
    }

    public void start(Context context) {
        SmsGatewayUtils.startGatewayService(context);
    }
}
