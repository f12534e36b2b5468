package com.zenmetor.ubiquitous.appliance;

public class ChannelLevels {
    public Level emailLevel = Level.NONE;
    public Level smsLevel = Level.NONE;
    public Level pushLevel = Level.NONE;
    public Level callLevel = Level.NONE;
    public Level totpLevel = Level.NONE;
    public Level keyLevel = Level.NONE;
    public Level backupLevel = Level.NONE;
}
