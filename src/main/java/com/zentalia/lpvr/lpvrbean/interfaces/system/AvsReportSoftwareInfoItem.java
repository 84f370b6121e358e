/*
 * Software-info report directive item that carries only the inherited token.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class AvsReportSoftwareInfoItem extends AvsItem {
    public AvsReportSoftwareInfoItem(String token) {
        super(token);
    }
}
