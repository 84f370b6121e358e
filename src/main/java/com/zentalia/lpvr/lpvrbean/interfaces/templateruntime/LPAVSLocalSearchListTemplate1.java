/*
 * Local-search list render keeping a TitleBean and a ListItemBean list by reference, with no
 * getters for either field.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSLocalSearchListTemplate1 extends LPAVSMessage {
    private final TitleBean title;
    private final List<ListItemBean> listItems;

    public LPAVSLocalSearchListTemplate1(TitleBean title, List<ListItemBean> listItems) {
        this.title = title;
        this.listItems = listItems;
    }
}
