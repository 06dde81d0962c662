// Stand-in for the host's business-app helper: app ids "APP:<number>".
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.dao.MetadataDao;

public class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return MetadataDao.getAppId(appNumber);
    }
}
