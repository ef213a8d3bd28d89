package unnamed;

import static org.junit.Assert.*;

import android.app.*;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import java.util.Set;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Push parameters, restore clean-up, notification delegation, token results. */
@RunWith(RobolectricTestRunner.class)
public class PushParamsTest {
  final Application app = RuntimeEnvironment.getApplication();

  // Restored messaging state (no no-backup marker yet) is cleared, once.
  @Test
  public void restoreCleanUp() {
    SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    prefs.edit().putString("token", "restored").commit();
    new NotificationParams(app, (byte) 20);
    assertTrue(prefs.getAll().isEmpty());
    prefs.edit().putString("token", "fresh").commit();
    assertSame(prefs, new NotificationParams(app, (byte) 20).wrapped);
    assertEquals("fresh", prefs.getString("token", null));
  }

  // Short keys fall back to the long form; typed getters; localized text and its fallbacks.
  @Test
  public void bundleGetters() {
    Bundle bundle = new Bundle();
    String[] kv = {"gcm.notification.e", "1", "gcm.n.flag", "TRUE", "gcm.n.count", "12", "gcm.n.bad", "x",
        "gcm.n.empty", "", "gcm.n.body_loc_key", "notif_last_command",
        "gcm.n.body_loc_args", "[7]", "gcm.n.title", "literal", "gcm.n.title_loc_key", "notif_last_command",
        "gcm.n.none_loc_key", "no_such_string", "gcm.n.short_loc_key", "notif_last_command",
        "gcm.n.short_loc_args", "[]", "google.c.a.e", "1", "from", "sender"};
    for (int i = 0; i < kv.length; i += 2) bundle.putString(kv[i], kv[i + 1]);
    NotificationParams params = new NotificationParams(bundle);
    assertTrue(params.getBoolean("gcm.n.e") && params.getBoolean("gcm.n.flag"));
    assertFalse(params.getBoolean("gcm.n.bad") || params.getBoolean("gcm.n.missing"));
    assertEquals(Integer.valueOf(12), params.getInteger("gcm.n.count"));
    assertNull(params.getInteger("gcm.n.bad"));
    assertNull(params.getInteger("gcm.n.empty"));
    assertNull(params.getJsonArray("gcm.n.bad"));
    String pkg = app.getPackageName();
    assertEquals("Last command 7", params.getLocalizedString(app.getResources(), pkg, "gcm.n.body"));
    assertEquals("literal", params.getLocalizedString(app.getResources(), pkg, "gcm.n.title"));
    for (String key : new String[] {"gcm.n.none", "gcm.n.short"}) {
      assertNull(params.getLocalizedString(app.getResources(), pkg, key));
    }
    assertTrue(NotificationParams.isNotificationFlagSet(bundle));
    assertEquals("title from", NotificationParams.stripPrefix("gcm.n.title") + " " + NotificationParams.stripPrefix("from"));
    assertEquals(Set.of("google.c.a.e", "from"), params.extractFilteredExtras().keySet());
  }

  // Delegation is set up once (default on); only valid tokens reach the sink.
  @Test
  public void delegationAndTokenResults() {
    SmsGatewayUtils.initNotificationDelegation(app);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals("com.google.android.gms", nm.getNotificationDelegate());
    nm.setNotificationDelegate(null);
    SmsGatewayUtils.initNotificationDelegation(app);
    assertNull(nm.getNotificationDelegate());

    TokenSink sink = new TokenSink();
    TokenResultListener listener = new TokenResultListener(new TokenDispatcher(), sink);
    long later = System.currentTimeMillis() + 60_000;
    assertFalse(listener.onToken(new TokenData(3, "t", 1, later)) || listener.onToken(new TokenData(4, "t", 1, 2)));
    assertThrows(NullPointerException.class, () -> listener.onToken(new TokenData(4, null, 1, later)));
    assertTrue(listener.onToken(new TokenData(4, "t", 1, later)));
    assertEquals("t", ((AuthToken) sink.result).value);
    Exception boom = new Exception();
    assertTrue(listener.onError(boom));
    assertSame(boom, sink.exception);
  }
}
