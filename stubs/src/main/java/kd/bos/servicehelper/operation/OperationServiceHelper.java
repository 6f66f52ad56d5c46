// Stand-in for the host platform: the operation service. Runs an entity's operation as its metadata names it
// ("operations": key -> type + op plug-ins): plug-in events, validators, then the write by type in a transaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /** Runs the operation on the stored rows of the given pks (pks not found are left out). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                                 OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (row != null) {
                rows.add(row);
            }
        }
        return executeOperate(operationKey, entityNumber, rows.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        try {
            JSONObject meta = EntityMetadataCache.getMetadataJson(entityNumber);
            JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
            JSONObject op = ops == null ? null : ops.getJSONObject(operationKey);
            if (op == null) {
                throw new IllegalArgumentException("No operation " + operationKey + " on " + entityNumber);
            }
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            JSONArray names = op.getJSONArray("plugins");
            for (Object name : names == null ? new JSONArray() : names) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName((String) name)
                        .getDeclaredConstructor().newInstance();
                plugIn.init(operationKey, opt, result);
                plugIns.add(plugIn);
            }
            // Only four plug-in events fire here: onPreparePropertys, onAddValidators,
            // beginOperationTransaction and afterExecuteOperationTransaction. The platform's
            // beforeExecuteOperationTransaction and endOperationTransaction are never called. The
            // only validators that run are the ones the plug-ins add, with no validators derived
            // from the entity's metadata as the platform adds.
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugIns.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugIns.forEach(p -> p.onAddValidators(addValidators));
            ExtendedDataEntity[] extended = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                    .toArray(ExtendedDataEntity[]::new);
            String operateName = Objects.requireNonNullElse(op.getString("name"), operationKey);
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.init(operationKey, operateName, opt, extended, result);
                validator.validate();
            }
            if (!result.getAllErrorOrValidateInfo().isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    setStatus(op.getString("type"), dataEntities);
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(dataEntities);
                    plugIns.forEach(p -> p.beginOperationTransaction(begin));
                    if (!result.isSuccess()) {
                        tx.markRollback();
                        return result;
                    }
                    write(op.getString("type"), entityNumber, dataEntities);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(dataEntities);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
            Arrays.stream(dataEntities).forEach(d -> result.getSuccessPkIds().add(d.getPkValue()));
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(e.getMessage()));
        }
        return result;
    }

    /** Enable and disable put the new status on the entities before the transaction events; the store keeps the old one. */
    private static void setStatus(String type, DynamicObject[] dataEntities) {
        if ("enable".equals(type) || "disable".equals(type)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("enable", "enable".equals(type) ? "1" : "0");
            }
        }
    }

    private static void write(String type, String entityNumber, DynamicObject[] dataEntities) {
        if ("save".equals(type) || "enable".equals(type) || "disable".equals(type)) {
            SaveServiceHelper.save(dataEntities);
        } else if ("delete".equals(type) && dataEntities.length > 0) {
            List<Object> pks = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toList();
            DeleteServiceHelper.delete(entityNumber, new QFilter("id", "in", pks).toArray());
        }
    }
}
