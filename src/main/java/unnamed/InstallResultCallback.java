package unnamed;

/**
 * Receives the result code of a profile install, with the exception or detail that goes with it.
 */
public interface InstallResultCallback {
    void onInstallResult(int code, Object data);
}
