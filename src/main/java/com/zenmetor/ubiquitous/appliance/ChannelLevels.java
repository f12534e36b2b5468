/*
 * Holds one Level per channel, each starting at Level.NONE, as public mutable fields with no
 * checks.
 */
package com.zenmetor.ubiquitous.appliance;

public class ChannelLevels {
    public Level network = Level.NONE;
    public Level credentials = Level.NONE;
    public Level version = Level.NONE;
    public Level configuration = Level.NONE;
    public Level application = Level.NONE;
    public Level organization = Level.NONE;
    public Level caCertificates = Level.NONE;
}
