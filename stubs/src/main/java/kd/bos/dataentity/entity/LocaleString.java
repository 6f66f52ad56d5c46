// Stand-in for the host platform: a localised text (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String localeValue;

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString l && java.util.Objects.equals(localeValue, l.localeValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(localeValue);
    }
}
