/*
 * Listener for LPAWSIOTManager events: the destination notice comes from notifySetDestination, and
 * the other three from incoming desired messages, with at most one per message.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import java.util.List;

public interface IotSubscribeCallback {
    void onLPAVSSetDestinationNotify(DestinationBean destinationBean);

    void onNovemberListMessageCome(NovemberBean novemberBean);

    void onSelected(String value);

    void onContactsListMessageCome(List<ContactBean> contactList);
}
