package unnamed;

/**
 * A client built by SmsGatewayUtils.buildClient.
 */
public interface ApiClient {
}
