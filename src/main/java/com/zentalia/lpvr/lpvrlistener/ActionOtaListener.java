/*
 * Marker interface with no methods; implementing it adds no obligations.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface ActionOtaListener {
}
