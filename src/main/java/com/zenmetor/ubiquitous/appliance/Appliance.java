/*
 * Declares what callers can ask of an appliance: health and resource readings, credential checks,
 * NTP and certificate-chain settings, staged upgrades, backup and restore, log access and the
 * RADIUS and LDAP ports. The certificate chain is linked to StatusListener, whose one method takes
 * a CertificateChain, and listeners are added and removed here.
 */
package com.zenmetor.ubiquitous.appliance;

import java.io.InputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

public interface Appliance {

    boolean isReady();

    String getVersion();

    boolean verifyCredentials(String username, String password);

    double getCpuLoad();

    long getUptime();

    long getTotalMemory();

    long getFreeMemory();

    long getFreeDisk();

    long getTotalDisk();

    String getHostname();

    HostGroup getNtpSettings();

    void setNtpSettings(HostGroup ntpSettings);

    Optional<String> getLastError();

    /**
     * Rejects a package by throwing ApplianceService.InvalidUpgradePackageException, the only
     * checked exception declared in this interface.
     */
    void installUpgrade(InputStream stream) throws ApplianceService.InvalidUpgradePackageException;

    void removeStagedUpgrade();

    void applyStagedUpgrade();

    Optional<CertificateChain> getCertificateChain();

    void setCertificateChain(CertificateChain chain);

    void restartServices();

    void addListener(StatusListener listener);

    void removeListener(StatusListener listener);

    byte[] getBackup();

    void restoreBackup(byte[] data);

    List<Path> listLogFiles();

    InputStream openLogFile(Path path);

    String getSerialNumber();

    List<X509Certificate> getCertificates();

    /**
     * Returns nothing, so tailed lines and progress reach the caller only through the
     * UpgradeCallback methods.
     */
    void tailLogFile(Path path, int maxLines, UpgradeCallback callback);

    int getRadiusPort();

    int getRadiusTlsPort();

    int getLdapPort();

    int getLdapTlsPort();

}
