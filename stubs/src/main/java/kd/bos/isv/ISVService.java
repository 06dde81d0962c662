// Stand-in for the host's ISV service: the current ISV from the setting hrbm.isv (default "isvdemo").
package kd.bos.isv;

public class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("hrbm.isv", "isvdemo"));
    }
}
