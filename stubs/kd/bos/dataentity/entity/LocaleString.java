// Stand-in for the host platform's multi-language text: one text per language, read in the current one.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String value = get(DEFAULT);
        return value == null && !isEmpty() ? values().iterator().next() : value;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
