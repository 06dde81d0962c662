// Stand-in for hrdbs' ISV helpers: the current ISV, and the maker's own ISV from the setting hrbm.makerIsv.
package kd.hdtc.hrdbs.common.util;

import kd.bos.isv.ISVService;

public class IsvUtils {
    private IsvUtils() {
    }

    public static String getCurrentISV() {
        return ISVService.getISVInfo().getId();
    }

    public static boolean isCurrentIsv(String isv) {
        return getCurrentISV().equals(isv);
    }

    public static boolean isKingdeeISV() {
        return getCurrentISV().equals(System.getProperty("hrbm.makerIsv", "maker"));
    }
}
