/*
 * Copies each initial scheme's single org view type into the multi-select table
 * T_IMIC_SCHEME_ORGVIEWTYPE during an upgrade. It reads scheme id to view type id pairs and drops
 * schemes that already have rows in the target table. It then batch-inserts one row per remaining
 * scheme, each with a newly generated primary key. A failed insert is logged and reported through
 * the returned result rather than thrown, and the log text collects a start message, an optional
 * empty-data notice and an end message.
 */
package kd.imsc.imic.mservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imsc.imic.common.CommonUtil;

public class UpgradeImicOrgViewTypeServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(UpgradeImicOrgViewTypeServiceImpl.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();
		// The result stays successful unless the batch insert throws, so an empty source table or
		// a fully migrated one still reports success.
		upgradeResult.setSuccess(true);
		StringBuilder msg = new StringBuilder(ResManager.loadKDString(
				"imic初始化方案职能类型数据升级开始。","UpgradeImicOrgViewTypeServiceImpl_0","imsc-imic-platform"));
		// 初始化方案
		String sql = "SELECT FID, FORGVIEWTYPEID FROM T_IMIC_INITIALSCHEME";
		Map<Long, Long> schemeViewTypeMapping = DB.query(DBRoute.of("imsc"), sql, null,
				new ResultSetHandler<Map<Long, Long>>() {
					@Override
					public Map<Long, Long> handle(ResultSet rs) throws Exception {
						Map<Long, Long> result = new HashMap<>(2);
						while (rs.next()) {
							// getLong returns 0 for SQL NULL, so schemes without a view type are
							// left out of the map.
							long orgViewTypeId = rs.getLong("forgviewtypeid");
							if (orgViewTypeId != 0) {
								result.put(rs.getLong("fid"), orgViewTypeId);
							}
						}
						return result;
					}
				});

		// With no source pairs, no query or insert runs and only the empty-data notice is
		// appended.
		if (!schemeViewTypeMapping.isEmpty()) {
			sql = "SELECT FID FROM T_IMIC_SCHEME_ORGVIEWTYPE";
			List<Long> mulViewTypeFidList = DB.query(DBRoute.of("imsc"), sql, null,
					new ResultSetHandler<List<Long>>() {
						@Override
						public List<Long> handle(ResultSet rs) throws Exception {
							List<Long> result = new ArrayList<Long>(10);
							while (rs.next()) {
								result.add(rs.getLong("fid"));
							}
							return result;
						}
					});
			// Example: pairs {1→10, 2→20} with existing FIDs [2] leave {1→10}, so only scheme 1
			// gets a row and running the upgrade again adds nothing for scheme 2.
			Map<Long, Long> filteredMap = schemeViewTypeMapping.entrySet().stream()
					.filter(entry -> !mulViewTypeFidList.contains(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

			StringBuilder insertSql = new StringBuilder();
			List<Object[]> params = new ArrayList<>(10);
			insertSql.append("INSERT INTO T_IMIC_SCHEME_ORGVIEWTYPE (FPKID,FID, FBASEDATAID) "
					+ "VALUES (?, ?, ?);");
			// One id is generated per filtered entry, and the ids are consumed in order by index
			// while the loop walks the same map, so the counts always match.
			long[] pkIds = DB.genLongIds("t_imic_scheme_orgviewtype", filteredMap.size());
			int index = 0;
			for (Map.Entry<Long, Long> schemeViewType : filteredMap.entrySet()) {
				Long schemeId = schemeViewType.getKey();
				Long viewTypeId = schemeViewType.getValue();
				List<Object> row = new ArrayList<>(3);
				// The values must follow the placeholder order FPKID, FID, FBASEDATAID.
				row.add(pkIds[index]);
				row.add(schemeId);
				row.add(viewTypeId);
				params.add(row.toArray());
				index++;
			}
			if (!params.isEmpty()) {
				// The trace id is read before the insert so that both the error log and the
				// returned error info can carry it.
				String traceId = RequestContext.get().getTraceId();
				try {
					DB.executeBatch(DBRoute.of("imsc"), insertSql.toString(), params);
				} catch (Exception e) {
					logger.error(String.format("初始化方案职能类型升级保存多选基础资料数据时失败,"
							+ "tracdid: [%1$s], 异常信息: [%2$s]", traceId, e.getMessage()),e);
					// The exception is not rethrown; the caller sees success false with the trace
					// id and exception detail.
					upgradeResult.setSuccess(false);
					upgradeResult.setErrorInfo(String.format(
							ResManager.loadKDString("初始化方案职能类型升级保存多选基础资料数据时失败失败,"
									+ " tracdid: [%1$s],异常信息：[%2$s]","UpgradeImicOrgViewTypeServiceImpl_1",
									"imsc-imic-platform"),
							traceId, CommonUtil.getExceptionDetailInfo(e)));
				}
			}
		} else {
			msg.append(ResManager.loadKDString(
					"初始化方案职能类型数据为空，不需要升级处理。","UpgradeImicOrgViewTypeServiceImpl_2","imsc-imic-platform"));
		}

		msg.append(ResManager.loadKDString(
				"imic初始化方案职能类型数据升级结束。","UpgradeImicOrgViewTypeServiceImpl_3","imsc-imic-platform"));
		upgradeResult.setLog(msg.toString());
		return upgradeResult;
	}


}
