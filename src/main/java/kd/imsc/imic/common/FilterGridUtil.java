/*
 * Binds a FilterGrid to a form's data entity and offers each of that entity's properties as a
 * filter column.
 */
package kd.imsc.imic.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
        if (formNumber != null) {
            // Columns keep the order getProperties gives, and each is a one-entry map from
            // fieldName to the property name; a null form leaves the list empty.
            EntityMetadataCache.getDataEntityType(formNumber).getProperties()
                .forEach(property -> columns.add(Collections.singletonMap("fieldName", property.getName())));
        }
        filterGrid.setEntityNumber(formNumber);
        filterGrid.setFilterColumns(columns);
    }
}
