package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/** One entry of a list template's listItems. */
public class ListItemBean {
    private String leftTextField;
    private String rightTextField;
    private String rightPrimaryTextField;
    private String rightSecondaryTextField;
}
