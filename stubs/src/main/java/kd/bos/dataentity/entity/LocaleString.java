// Stand-in for the host's localised text: language code to text, current language zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    /**
     * Reads and writes always use zh_CN here, unlike the host, which uses the current user's
     * language.
     */
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    @Override
    public String getLocaleValue() {
        return get(DEFAULT_LANG);
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
