/*
 * Thin wrappers over the Apache Commons Lang StringUtils checks, plus a join that drops null and
 * empty entries.
 */
package kd.imsc.imic.common;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 字符串工具类
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isEmpty(cs);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(cs);
    }

    public static boolean isBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isBlank(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
    }

    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        return org.apache.commons.lang3.StringUtils.equals(cs1, cs2);
    }

    /** Joins the elements that are not null or empty. */
    public static String join(Object[] array, String separator) {
        // Elements are turned into strings before the empty check, so one whose toString is empty
        // is dropped as well; {"a", null, "", 3} with "," gives "a,3".
        return Arrays.stream(array).filter(Objects::nonNull).map(Object::toString).filter(s -> !s.isEmpty())
                .collect(Collectors.joining(separator));
    }
}
