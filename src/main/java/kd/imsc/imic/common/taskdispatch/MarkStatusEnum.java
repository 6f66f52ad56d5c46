/*
 * Maps the two mark status codes, "A" for not finished and "B" for finished, to display text that
 * MultiLangEnumBridge loads for each language. The codes are the same as UNMARK and MARK in
 * TaskDispatchConst.
 */
package kd.imsc.imic.common.taskdispatch;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum MarkStatusEnum {
    MARK("B", new MultiLangEnumBridge("已完成", "MarkStatusEnum_0", "imsc-imic-platform")),
    UNMARK("A", new MultiLangEnumBridge("未完成", "MarkStatusEnum_1", "imsc-imic-platform"));

    private String value;
    private MultiLangEnumBridge name;

    MarkStatusEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 获取枚举名称
     *
     * @param value 枚举值
     * @return 枚举名称,未匹配时返回空串
     */
    public static String getName(String value) {

        // Checks both constants in turn by code; a null or unknown code matches neither, so
        // getName("C") returns "".
        for (MarkStatusEnum markStatusEnum : MarkStatusEnum.values()) {
            if (markStatusEnum.getValue().equals(value)) {
                return markStatusEnum.getName();
            }
        }

        return "";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        // The text is fetched through the bridge on every call rather than stored.
        return name.loadKDString();
    }
}
