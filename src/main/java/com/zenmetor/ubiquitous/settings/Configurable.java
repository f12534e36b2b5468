package com.zenmetor.ubiquitous.settings;

// Marker interface
public interface Configurable {
}
