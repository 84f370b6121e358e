/*
 * Update lifecycle listener covering progress by stage and fraction, success, an integer error
 * code, and an available-update notice.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

public interface LPAVSOTAManagerCallback {
    void lpavsOTAUpgrading(int progressStage, float progress);

    void lpavsOTAUpgradeSuccess();

    void lpavsOTAUpgradeFailedError(int error);

    void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity);
}
