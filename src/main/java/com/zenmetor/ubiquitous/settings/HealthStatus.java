/*
 * Groups connectivity, CPU, memory and disk status; @JsonProperty makes Jackson read and write
 * each public field.
 */
package com.zenmetor.ubiquitous.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HealthStatus implements Configurable {
    @JsonProperty
    public ConnectivityStatus connectivity;
    @JsonProperty
    public CpuStatus cpu;
    @JsonProperty
    public MemoryStatus memory;
    @JsonProperty
    public DiskStatus disk;
}
