package profile;

import java.io.Serializable;

/**
 * Receives the outcome of a profile install.
 */
public interface InstallDiagnostics {
    /** Reports a result code, with the failure cause as data when there is one. */
    void onInstallResult(int code, Serializable data);

    /** Reports that the profile found was compressed. */
    void logCompressedProfile();
}
