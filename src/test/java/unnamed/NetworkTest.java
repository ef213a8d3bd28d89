package unnamed;

import static org.junit.Assert.*;
import static unnamed.SmsGatewayUtils.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.*;
import javax.net.ssl.*;
import org.junit.Test;

/** Connection finder loop, TLS handshake parsing, response body stripping. */
public class NetworkTest {
  static NotificationParams finder(int port) { return new NotificationParams(new ConnectionPlanner("127.0.0.1", port, false)); }

  // Connects, reuses the open connection, reconnects once closed; stops when canceled or out of plans.
  @Test
  public void connectionFinderLoop() throws IOException {
    int port;
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      port = server.getLocalPort();
      NotificationParams finder = finder(port);
      PooledConnection first = finder.findConnection();
      assertEquals(port, first.socket.getPort());
      assertSame(first, finder.findConnection());
      first.socket.close();
      PooledConnection second = finder.findConnection();
      assertTrue(second != first && second.socket.isConnected());
      second.socket.close();
      finder.getPlanner().getCall().setCanceled(true);
      assertEquals("Canceled", assertThrows(IOException.class, finder::findConnection).getMessage());
    }
    assertThrows(IOException.class, finder(port)::findConnection);
  }

  static SSLSession session(String cipher, String protocol) {
    return (SSLSession) Proxy.newProxyInstance(NetworkTest.class.getClassLoader(), new Class[] {SSLSession.class},
        (proxy, method, args) -> {
          if (method.getName().equals("getPeerCertificates")) throw new SSLPeerUnverifiedException("none");
          return method.getName().equals("getCipherSuite") ? cipher : method.getName().equals("getProtocol") ? protocol : null;
        });
  }

  // Handshake from a session, null or NONE fail; a stripped body is unreadable.
  @Test
  public void handshakeAndStrippedBody() {
    TlsHandshake handshake = parseHandshake(session("TLS_AES_128_GCM_SHA256", "TLSv1.3"));
    assertSame(TlsVersionSpec.TLS_1_3, handshake.tlsVersion);
    assertSame(CipherSpec.registry.forJavaName("TLS_AES_128_GCM_SHA256"), handshake.cipherSuite);
    assertTrue(handshake.localCertificates.isEmpty() && handshake.peerCertificates().isEmpty());
    String[][] bad = {{null, "TLSv1.2", "IllegalStateException"}, {"SSL_NULL_WITH_NULL_NULL", "TLSv1.2", "IOException"},
        {"TLS_AES_128_GCM_SHA256", "NONE", "IOException"}};
    for (String[] testCase : bad) {
      assertEquals(testCase[2], assertThrows(Exception.class, () -> parseHandshake(session(testCase[0], testCase[1])))
          .getClass().getSimpleName());
    }
    NetResponse response = new NetResponse(200, "OK", new NetResponseBody("text/plain", 5, "hello".getBytes()));
    NetResponse stripped = stripBody(response);
    assertEquals("200 OK text/plain 5", stripped.code + " " + stripped.message + " " + stripped.body.contentType()
        + " " + stripped.body.contentLength());
    assertEquals("hello", new String(response.body.bytes()));
    assertThrows(IllegalStateException.class, stripped.body::bytes);
  }
}
