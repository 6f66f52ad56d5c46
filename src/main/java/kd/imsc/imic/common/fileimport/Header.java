/*
 * Pairs a template column's header text with its comment tip; both are set in the constructor, and
 * no setter exists.
 */
package kd.imsc.imic.common.fileimport;

/**
 * 导出模板的标题头：标题文字与批注提示
 */
public class Header {

    private String header;

    private String tips;

    public Header(String header, String tips) {
        this.header = header;
        this.tips = tips;
    }

    public String getHeader() {
        return header;
    }

    public String getTips() {
        return tips;
    }
}
