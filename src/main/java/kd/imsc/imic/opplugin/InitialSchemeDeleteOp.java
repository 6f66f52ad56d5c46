/*
 * Delete operation plugin for initial schemes that removes the data depending on the deleted
 * schemes inside the operation transaction. Progress units and assign records are removed by their
 * initialscheme field, and task dispatch and check result records by their initscheme field.
 */
package kd.imsc.imic.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 初始化方案删除操作
 */
public class InitialSchemeDeleteOp extends AbstractImbdOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These two fields are added to the loaded properties so that they are present on the data
        // entities during the operation.
        e.getFieldKeys().add("usedimension");
        e.getFieldKeys().add("bizapp");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] schemes = e.getDataEntities();
        // All the scheme keys go into one "in" filter, so each dependent form is cleared with a
        // single delete call.
        List<Object> schemeIds = Arrays.stream(schemes).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        //删除进展单元相关数据
        QFilter qFilter = new QFilter("initialscheme", "in", schemeIds);
        DeleteServiceHelper.delete("imic_progressunit", qFilter.toArray());
        DeleteServiceHelper.delete("imic_assignrecord", qFilter.toArray());
        // Dispatch and check result records refer to the scheme through initscheme rather than
        // initialscheme, so they need their own filter.
        QFilter recordFilter = new QFilter("initscheme", "in", schemeIds);
        DeleteServiceHelper.delete("imic_taskdispatchrecord", recordFilter.toArray());
        DeleteServiceHelper.delete("imic_checkresultrecord", recordFilter.toArray());

    }
}
