package kd.imsc.imic.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.FilterGrid;

/**
 * 过滤控件工具类
 */
public class FilterGridUtil {

    private FilterGridUtil() {
    }

    /**
     * 将过滤控件绑定到表单的字段上；表单为空时清空过滤控件
     *
     * @param formNumber 表单标识，可为空
     * @param filterGrid 过滤控件
     */
    public static void setFilterControl(String formNumber, FilterGrid filterGrid) {
        List<Map<String, Object>> columns = new ArrayList<>();
        JSONObject metadata = formNumber == null ? null : EntityMetadataCache.getMetadataJson(formNumber);
        JSONObject fields = metadata == null ? null : metadata.getJSONObject("fields");
        if (fields != null) {
            for (String fieldName : fields.keySet()) {
                Map<String, Object> column = new LinkedHashMap<>(2);
                column.put("fieldName", fieldName);
                column.put("type", fields.getJSONObject(fieldName).getString("type"));
                columns.add(column);
            }
        }
        filterGrid.setEntityNumber(metadata == null ? null : formNumber);
        filterGrid.setFilterColumns(columns);
    }
}
