package com.zenmetor.ubiquitous.settings;

/**
 * Plain id, name and image holder with no behavior.
 */
public class ApplicationSummary implements Configurable {
    public String id;
    public String name;
    public String image;
}
