// Stand-in for the host's languages; the current one is zh_CN, as for LocaleString.
package kd.bos.lang;

import kd.bos.dataentity.entity.LocaleString;

public enum Lang {
    zh_CN("zh_CN"),
    en_US("en_US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    public static Lang get() {
        return valueOf(LocaleString.DEFAULT_LANG);
    }
}
