// Stand-in for the host platform: a localised text (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {
    private String localeValue;

    public LocaleString() {
        this("");
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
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
