/*
 * Receives call-state changes from LPAVSCommsManager: no call, outgoing, incoming or active, the
 * last three with the call's contact.
 */
package com.zentalia.comms;

import com.zentalia.lpvr.lpvrbean.CallEntity;

public interface LPAVSCallTypeStateListener {
    void onLPAVSCallTypeNone();

    void onLPAVSCallTypeOutbounding(CallEntity contact);

    void onLPAVSCallTypeInbounding(CallEntity contact);

    void onLPAVSCallTypeActive(CallEntity contact);
}
