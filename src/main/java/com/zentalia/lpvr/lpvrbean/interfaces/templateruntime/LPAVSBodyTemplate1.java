/*
 * Immutable render of a main title, subtitle and text. With no getters, its private fields are
 * only reachable reflectively, as by serialization.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate1 extends LPAVSMessage {
    private final String mainTitle;
    private final String subTitle;
    private final String textField;

    public LPAVSBodyTemplate1(String mainTitle, String subTitle, String textField) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
    }
}
