/*
 * Checks whether an initialization scheme may be enabled or saved, given the other enabled schemes
 * of the same business application. Validation is skipped only for a save of a scheme that is not
 * enabled and is shared. Otherwise the scheme is compared with each other enabled scheme in its
 * application. The comparison covers whether both use dimension management, whether either is
 * shared, whether their dimension types match, and whether their assignment records name a common
 * dimension. Every conflicting scheme adds its own message to the entity, so one entity can
 * collect several.
 */
package kd.imsc.imic.opplugin.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.StringUtils;

/**
 * 初始化方案启用保存校验器
 *
 */

public class InitialSchemeEnableValidator extends AbstractValidator {

    /**
     * Property keys read both from the in-memory scheme and from the queried rows; the shared flag
     * is stored under isalluse.
     */
    private final static String BIZ_APP = "bizapp";
    private final static String USE_DIMENSION = "usedimension";
    private final static String ENABLE = "enable";
    private final static String ISSHARE = "isalluse";

    @Override
    public void validate() {
        // The operation name fills the %3$s and %4$s slots of the messages, so each message names
        // the operation that was run.
        String opName = this.validateContext.getOperateName();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] entitys = this.getDataEntities();

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject currScheme = entity.getDataEntity();
            Object pkValue = currScheme.getPkValue();
            boolean isCurrUseDmsn = currScheme.getBoolean(USE_DIMENSION);
            boolean isCurrShare = currScheme.getBoolean(ISSHARE);
            boolean isCurrEnable = currScheme.getBoolean(ENABLE);

            // 未启用且全局共享的方案保存时不做校验
            if(isCurrEnable || !isCurrShare || !StringUtils.equals(operateKey, "save")){
                // The business application must be set, because getPkValue and getString are
                // called on it below without a null check.
                DynamicObject bizApp = currScheme.getDynamicObject(BIZ_APP);

                // 获取当前方案的维度类型和分配记录
                DynamicObject curDimension = currScheme.getDynamicObject("dimensiontype");
                // Falls back to an empty string when no dimension type is set, so the equals
                // comparisons below never run on null.
                Object currDimensionType = curDimension==null?"":curDimension.getPkValue();

                // The current scheme's assignment records are queried once per entity and reused
                // in the overlap check against each other scheme.
                DynamicObjectCollection currCard = QueryServiceHelper.query("imic_assignrecord",
                        "id,dimension",
                        new QFilter("initialscheme", "=", pkValue).toArray());

                String appName = bizApp.getString("name");

                // 获取同一应用下其他启用的方案
                QFilter allSchemeFilter = new QFilter(BIZ_APP, "=", bizApp.getPkValue())
                        .and("id", "!=", pkValue)
                        .and(ENABLE, "=", "1");

                // Only rows from the same application that are not the current scheme and whose
                // enable field is 1 come back, so a scheme is never compared with itself.
                DynamicObjectCollection allSchemes = QueryServiceHelper.query("imic_initialscheme",
                        "id,number,usedimension,enable,isalluse,dimensiontype,name",
                        allSchemeFilter.toArray());

                for (DynamicObject scheme : allSchemes) {
                    boolean isDbUseDmsn = scheme.getBoolean(USE_DIMENSION);
                    boolean isDbEnable = scheme.getBoolean(ENABLE);
                    boolean isDbShare = scheme.getBoolean(ISSHARE);
                    String dbSchemeName = scheme.getString("name");

                    String dbDimensionType = scheme.getString("dimensiontype");
                    // 校验不通过时的提示信息
                    String tip = null;

                    // The current scheme's dimension flag picks the branch. With dimension
                    // management on, the other scheme must also use dimensions. With it off, only
                    // a save is checked against schemes that use dimensions.
                    if(isCurrUseDmsn){
                        // 选择使用维度情况
                        if(isCurrShare){
                            // 启用全局共享
                            if(!isDbUseDmsn){
                                tip= String.format(ResManager.loadKDString( "%1$s应用下已存在未启用维度管理方案[%2$s]，暂不支持%3$s启用维度管理的方案", "InitialSchemeEnableValidator_1",
                                        "imsc-imic-platform"),appName,dbSchemeName,opName);
                            }else if(isDbEnable && !isDbShare){
                                tip= String.format(ResManager.loadKDString( "%1$s应用下已存在启用维度管理的方案[%2$s]，不允许%3$s全局共享方案，请调整后再%4$s", "InitialSchemeEnableValidator_2",
                                        "imsc-imic-platform"),appName,dbSchemeName,opName,opName);
                            }
                        }else{
                            // 不启用全局共享
                            if(!isDbUseDmsn){
                                tip= String.format(ResManager.loadKDString( "%1$s应用下已存在未启用维度管理方案[%2$s]，暂不支持%3$s启用维度管理的方案", "InitialSchemeEnableValidator_1",
                                        "imsc-imic-platform"),appName,dbSchemeName,opName);
                            }else{
                                // A shared and enabled scheme blocks this one outright. The
                                // dimension type is compared only if no message has been set yet.
                                if(isDbShare){
                                    // 已经进行过全局共享且启用，校验共享方案有启用，不支持存在
                                    if(isDbEnable){
                                        tip= String.format(ResManager.loadKDString( "%1$s应用下已存在全局共享[%2$s]，暂不支持%3$s启用维度管理的方案", "InitialSchemeEnableValidator_3",
                                                "imsc-imic-platform"),appName,dbSchemeName,opName);
                                    }
                                    // 已存在维度类型不同的全局共享的方案
                                    if(StringUtils.isBlank(tip) && !currDimensionType.equals(dbDimensionType)){
                                        tip= String.format(ResManager.loadKDString( "%1$s应用下存在方案[%2$s]维度类型与当前方案不一致，暂不支持同一应用下维度类型不一致的初始化方案", "InitialSchemeEnableValidator_4",
                                                "imsc-imic-platform"),appName,dbSchemeName);
                                    }
                                }else{
                                    // 已存在维度类型不同的未全局共享的方案时，必须提示
                                    if(!currDimensionType.equals(dbDimensionType)){
                                        tip= String.format(ResManager.loadKDString( "%1$s应用下存在方案[%2$s]维度类型与当前方案不一致，暂不支持同一应用下维度类型不一致的初始化方案", "InitialSchemeEnableValidator_4",
                                                "imsc-imic-platform"),appName,dbSchemeName);
                                    }

                                    // 分配范围有重叠的启用方案不允许启用
                                    if(StringUtils.isBlank(tip) && isDbEnable){
                                        DynamicObjectCollection dbCard = QueryServiceHelper.query("imic_assignrecord",
                                                "id,dimension",
                                                new QFilter("initialscheme", "=", scheme.get("id")).toArray());

                                        // If either scheme has no assignment records, no overlap
                                        // is possible and no message is added.
                                        if(currCard.size() > 0 && dbCard.size() > 0){
                                            List<String> currDime = new ArrayList<>(10);
                                            currCard.forEach(card -> currDime.add(card.getString("dimension")));
                                            List<String> dbDime = new ArrayList<>(10);
                                            dbCard.forEach(card -> dbDime.add(card.getString("dimension")));
                                            // Keeps the current scheme's dimensions that also
                                            // appear in the other scheme's list. For example,
                                            // current [A,B] and other [B,C] give [B], which is not
                                            // empty, so message _5 is set.
                                            List<String> commonDimensions = currDime.stream()
                                                    .filter(dbDime::contains)
                                                    .collect(Collectors.toList());
                                            if(commonDimensions.size() > 0){
                                                tip= String.format(ResManager.loadKDString( "%1$s应用下存在启用状态且分配范围冲突的方案%2$s，请调整后再启用", "InitialSchemeEnableValidator_5",
                                                        "imsc-imic-platform"),appName,dbSchemeName);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        // 没选择使用维度，保存时不允许已存在启用维度管理的方案
                        if(isDbUseDmsn && "save".equals(operateKey)){
                            tip= String.format(ResManager.loadKDString( "%1$s应用下已存在启用维度管理方案[%2$s]，暂不支持%3$s无维度管理的方案", "InitialSchemeEnableValidator_0",
                                    "imsc-imic-platform"),appName,dbSchemeName,opName);
                        }
                    }

                    // A blank tip means this scheme caused no conflict. A non-blank tip is
                    // attached to the current entity, and the loop continues with the next scheme.
                    if (StringUtils.isNotBlank(tip)) {
                        this.addErrorMessage(entity, tip);
                    }
                }
            }
        }
    }
}
