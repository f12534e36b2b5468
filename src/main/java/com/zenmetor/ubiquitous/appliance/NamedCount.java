/*
 * Pairs a label with a boxed Long count; neither component is checked for null.
 */
package com.zenmetor.ubiquitous.appliance;

public record NamedCount (String label, Long count) {

}
