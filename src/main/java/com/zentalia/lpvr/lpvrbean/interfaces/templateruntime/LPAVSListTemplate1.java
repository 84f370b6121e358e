/*
 * Immutable list render of two titles and ListItemBean entries. The list is stored by reference,
 * so changes the caller later makes to it show through here.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSListTemplate1 extends LPAVSMessage {
    private final String mainTitle;
    private final String subTitle;
    private final List<ListItemBean> listItems;

    public LPAVSListTemplate1(String mainTitle, String subTitle, List<ListItemBean> listItems) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.listItems = listItems;
    }
}
