package com.zenmetor.ubiquitous.web.health;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.appliance.Appliance;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.SettingsStore;
import com.zenmetor.ubiquitous.settings.ConnectivityStatus;
import com.zenmetor.ubiquitous.settings.CpuStatus;
import com.zenmetor.ubiquitous.settings.DiskStatus;
import com.zenmetor.ubiquitous.settings.MemoryStatus;
import com.zenmetor.ubiquitous.settings.HealthStatus;

import java.io.IOException;

/**
 * Collects the health of the connector: whether the two-factor service answers, and on an appliance its CPU,
 * memory and disk.
 */
public final class HealthCollector {
    private static final double MAX_CPU_LOAD = 0.9;
    private static final double MIN_FREE_SHARE = 0.1;

    private HealthCollector() {
    }

    public static HealthStatus collect(SettingsStore settingsStore, ClientFactory clientFactory, Appliance appliance) {
        var config = settingsStore.getSettings();
        var loginTc = config.getLoginTc().orElseThrow();
        var status = new HealthStatus();
        try {
            clientFactory.create(loginTc.getApiHost(), loginTc.getApiKey().asText(),
                    config.getSettings().getHttpProxy().orElse(null),
                    config.getSettings().getHttpsTrust().orElse(null)).ping();
            status.connectivity = new ConnectivityStatus(true, loginTc.getApiHost(), null);
        } catch (LoginTCClientException | IOException | RuntimeException e) {
            status.connectivity = new ConnectivityStatus(false, loginTc.getApiHost(), e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status.connectivity = new ConnectivityStatus(false, loginTc.getApiHost(), e.getMessage());
        }
        if (appliance.isReady()) {
            double load = appliance.getCpuLoad();
            status.cpu = new CpuStatus(load < MAX_CPU_LOAD, load);
            long totalMemory = appliance.getTotalMemory();
            long freeMemory = appliance.getFreeMemory();
            status.memory = new MemoryStatus(freeMemory >= totalMemory * MIN_FREE_SHARE, totalMemory, freeMemory);
            long totalDisk = appliance.getTotalDisk();
            long freeDisk = appliance.getFreeDisk();
            status.disk = new DiskStatus(freeDisk >= totalDisk * MIN_FREE_SHARE, totalDisk, freeDisk);
        }
        return status;
    }
}
