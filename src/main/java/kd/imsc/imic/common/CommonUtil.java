/*
 * Static helpers for form code. They turn a Throwable into its printed stack trace, narrow
 * organization ids to those under given view schemas, test values for emptiness, read a form's
 * custom show parameters as typed values and look up user rows as maps. The typed getters all go
 * through getCustomParamValue and use isNull to decide when to return a default, so a missing key
 * and an empty value give the same result. The single-id getUserInfoById delegates to the list
 * form, and LockUtils uses it to name a lock holder.
 */
package kd.imsc.imic.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtil {
    /**
     * Returns the printed stack trace, causes included, or a fixed text for null. The nested try
     * blocks close the PrintWriter and then the StringWriter, and they add any close failure as a
     * suppressed exception to the error already in flight, as try-with-resources would.
     */
    public static String getExceptionDetailInfo(Throwable exception) {
        if (exception == null) {
            return "exception is null";
        } else {
            String retMsg = null;

            try {
                StringWriter stringWriter = new StringWriter();
                Throwable swFailure = null;

                try {
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    Throwable pwFailure = null;

                    try {
                        exception.printStackTrace(printWriter);
                        printWriter.flush();
                        stringWriter.flush();
                        retMsg = stringWriter.toString();
                    } catch (Throwable failure) {
                        pwFailure = failure;
                        throw failure;
                    } finally {
                        if (printWriter != null) {
                            if (pwFailure != null) {
                                try {
                                    printWriter.close();
                                } catch (Throwable closeFailure) {
                                    pwFailure.addSuppressed(closeFailure);
                                }
                            } else {
                                printWriter.close();
                            }
                        }

                    }
                } catch (Throwable failure) {
                    swFailure = failure;
                    throw failure;
                } finally {
                    if (stringWriter != null) {
                        if (swFailure != null) {
                            try {
                                stringWriter.close();
                            } catch (Throwable closeFailure) {
                                swFailure.addSuppressed(closeFailure);
                            }
                        } else {
                            stringWriter.close();
                        }
                    }

                }
            } catch (IOException ioException) {
                // Only an IOException from closing the StringWriter reaches this point. Its
                // message fills the %s of the localized template.
                String msgTpl = ResManager.loadKDString("exception 解析失败！%s", "CommonUtil_0", "imsc-imic-platform");
                retMsg = String.format(msgTpl, ioException.getMessage());
            }

            return retMsg;
        }
    }

    /**
     * 获取 视图类型符合 但同时在已选组织范围内的组织ID
     *
     * @param filterOrgs             已选组织
     * @param orgViewTypeNumberList  权限同步筛选的 组织视图类型
     */
    public static List<Long> getOrgIdsByOrgViewNumbers(List<Long> filterOrgs, List<String> orgViewTypeNumberList) {
        // First this finds the ids of view schemas whose number is in the list. It then takes the
        // primary keys of organizations whose structure view is one of those schemas.
        QFilter viewTypeFilter = new QFilter(CommonConst.NUMBER, "in", orgViewTypeNumberList);
        DynamicObjectCollection viewSchemas = QueryServiceHelper.query("bos_org_viewschema", CommonConst.ID,
                viewTypeFilter.toArray());
        QFilter viewFilter = new QFilter("structure.view", "in", viewSchemas.stream().map(viewSchema -> viewSchema.get(CommonConst.ID)).collect(Collectors.toList()));
        List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", viewFilter.toArray(), null, -1);
        // Keys that are not Long instances are dropped, not converted.
        List<Long> viewOrgIds = orgIds.stream().filter(item -> item instanceof Long)
                .map(Long.class::cast).collect(Collectors.toList());
        List<Long> authOrgIds;
        // With no selected organizations, every organization found for the view types is returned.
        // Otherwise the selected ids that appear in that set are kept, in the selection's order:
        // filterOrgs [3, 8] with view orgs [8, 9] gives [8].
        if (filterOrgs == null || filterOrgs.isEmpty()) {
            authOrgIds = viewOrgIds;
        } else {
            authOrgIds = filterOrgs.stream().filter(viewOrgIds::contains).collect(Collectors.toList());
        }

        return authOrgIds;
    }

    /**
     * True for null and for an empty String, StringBuffer, Collection, Map,
     * DynamicObjectCollection, Object[], int[] or DynamicObject[]. A blank string such as " ", a
     * zero number or any other type gives false.
     */
    public static boolean isNull(final Object o) {
        return (o == null)
                || (((o instanceof String)) && (((String) o).length() == 0))
                || (((o instanceof StringBuffer))// 可增加对Collection的扩展实现
                && (((StringBuffer) o).length() == 0))
                || ((o instanceof List<?>) && (((List<?>) o).size() == 0))
                || ((o instanceof Collection<?>) && (((Collection<?>) o).size() == 0))
                || ((o instanceof Object[]) && (((Object[]) o).length == 0))
                || ((o instanceof int[]) && (((int[]) o).length == 0))
                || ((o instanceof Map<?, ?>) && (((Map<?, ?>) o)
                .size() == 0))
                || ((o instanceof DynamicObjectCollection) && (((DynamicObjectCollection) o).isEmpty()))
                || ((o instanceof DynamicObject[]) && (((DynamicObject[]) o).length == 0));
    }

    /**
     * Only a Boolean value yields its own value. A missing key, or the String "true", gives false.
     */
    public static boolean getBooleanCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (obj instanceof Boolean) {
            return Boolean.parseBoolean(obj.toString());
        }
        return false;
    }

    /**
     * A missing or empty value gives 0. A non-numeric string such as "12a" makes Long.parseLong
     * throw NumberFormatException.
     */
    public static long getLongCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (isNull(obj))
            return 0;

        return Long.parseLong(obj.toString());
    }

    public static String getStringCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (isNull(obj))
            return "";

        return obj.toString();
    }

    /**
     * Same rules as the long getter, except that a number outside the int range also throws
     * NumberFormatException.
     */
    public static int getIntCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (isNull(obj))
            return 0;

        return Integer.parseInt(obj.toString());
    }

    /**
     * The value's text is parsed as JSON, for example "[1,2]". The cast to List<Long> is
     * unchecked, so the element types are whatever the deserializer produces. A missing value
     * gives a new empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Long> getListCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (!isNull(obj)) {
            return (List<Long>) SerializationUtils.fromJsonString(obj.toString(), List.class);
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Returns null both when the key is absent and when it maps to null. The isNull check also
     * covers an empty params map.
     */
    public static Object getCustomParamValue(IFormView formView, String key) {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        if (!isNull(customParams) && customParams.containsKey(key)) {
            return customParams.get(key);
        }
        return null;
    }

    /**
     * Returns the first user found for the id, or an empty map when none matches.
     */
    public static Map<String, Object> getUserInfoById(long userID) {
        List<Map<String, Object>> userList = getUserInfoById(Collections.singletonList(userID));
        if (userList.isEmpty()) {
            return new HashMap<>(0);
        } else {
            return userList.get(0);
        }
    }

    /**
     * Loads the users whose id is in userIds and turns each row into a map with the keys id,
     * userId, uid, number, name, phone, email and type. An empty result gives an empty list, and
     * the order of the maps follows the query, not userIds.
     */
    public static List<Map<String, Object>> getUserInfoById(List<Long> userIds) {
        QFilter filterUser = new QFilter("id","in", userIds);
        QFilter[] filterUsers = new QFilter[]{filterUser};

        String selectFields = "id,fuid,number,name,phone,email";
        DynamicObjectCollection users =  QueryServiceHelper.query("bos_user", selectFields, filterUsers);
        if (CollectionUtils.isEmpty(users)){
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> userInfoLst = new ArrayList<>(users.size());
        Map<String,Object> userInfo = null;
        for (DynamicObject obj : users) {
            // A new map for each row keeps the entries in userInfoLst separate.
            userInfo = new HashMap<>(16);
            userInfo.put("id",obj.getPkValue());
            userInfo.put("userId",userIds);
            userInfo.put("uid",obj.getString("fuid"));
            userInfo.put("number",obj.getString("number"));
            userInfo.put("name",obj.getString("name"));
            userInfo.put("phone",obj.getString("phone"));
            userInfo.put("email",obj.getString("email"));
            userInfo.put("type", "1");
            userInfoLst.add(userInfo);
        }
        return userInfoLst;
    }
}
