/*
 * A body type with no fields and a no-argument constructor, for exchanges that carry no data.
 */
package com.zenmetor.ubiquitous.settings;

public class EmptyPayload {
    public EmptyPayload() {}
}
