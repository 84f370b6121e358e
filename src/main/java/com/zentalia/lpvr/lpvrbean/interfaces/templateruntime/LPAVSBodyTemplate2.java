/*
 * Same three texts as BodyTemplate1 plus an LPAVSImage. All four fields are final and lack
 * getters, so only reflection, such as Gson's toJson, reads them.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSBodyTemplate2 extends LPAVSMessage {
    private final String mainTitle;
    private final String subTitle;
    private final String textField;
    private final LPAVSImage image;

    public LPAVSBodyTemplate2(String mainTitle, String subTitle, String textField, LPAVSImage image) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
        this.image = image;
    }
}
