/*
 * Empty type with no fields, so it carries no data of its own.
 */
package com.zenmetor.client;

public class StatusResponse {
}
