/*
 * Carries no data; being posted is itself the failure signal.
 */
package com.branolix.events;

public class NetworkExceptionEvent {
}
