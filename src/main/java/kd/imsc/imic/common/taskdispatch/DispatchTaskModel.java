/*
 * Holds one step task's assignment data: the step, the task id, the handling user, the checker
 * users, and the organisations assigned and not yet assigned. It also carries a mark status, a
 * scheme id, and cloud and application ids. It is Serializable, and every field is an object type,
 * so any value not set reads as null rather than 0 or false.
 */
package kd.imsc.imic.common.taskdispatch;

import java.io.Serializable;
import java.util.List;

/**
 * @description: 单表模型人员分配使用
 * **/

public class DispatchTaskModel implements Serializable {

	//本环节编码
	private String stepId;
	//本环节名称
	private String stepName;
	//环节任务id
	private Long taskId;
	//任务处理人
	private Long chargeUserId;
	//校核人
	private List<Long> checkerUserIds;
	//分配的组织
	private List<Long> dispatchOrgIds;
	//未分配的组织
	private List<Long> unDispatchOrgIds;

	/**
	 * A single id kept apart from the dispatchOrgIds list; setting one does not change the other.
	 */
	private Long dispatchOrgId;//记录点击勾标分配的那个orgId(工单数据专用)
	//标注状态
	private String markStatus;

	/**
	 * Boxed like the other ids, so a scheme that was never set reads as null.
	 */
	private Long schemeId;

	//云
	private String cloudId;

	//应用
	private String appId;

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getChargeUserId() {
		return chargeUserId;
	}

	public void setChargeUserId(Long chargeUserId) {
		this.chargeUserId = chargeUserId;
	}

	public List<Long> getCheckerUserIds() {
		return checkerUserIds;
	}

	public void setCheckerUserIds(List<Long> checkerUserIds) {
		this.checkerUserIds = checkerUserIds;
	}

	public List<Long> getDispatchOrgIds() {
		return dispatchOrgIds;
	}

	public void setDispatchOrgIds(List<Long> dispatchOrgIds) {
		this.dispatchOrgIds = dispatchOrgIds;
	}

	public List<Long> getUnDispatchOrgIds() {
		return unDispatchOrgIds;
	}

	public void setUnDispatchOrgIds(List<Long> unDispatchOrgIds) {
		this.unDispatchOrgIds = unDispatchOrgIds;
	}

	public Long getDispatchOrgId() {
		return dispatchOrgId;
	}

	public void setDispatchOrgId(Long dispatchOrgId) {
		this.dispatchOrgId = dispatchOrgId;
	}

	/**
	 * Returns the raw status code; MarkStatusEnum.getName turns "A" or "B" into display text and
	 * any other code into an empty string.
	 */
	public String getMarkStatus() {
		return markStatus;
	}

	public void setMarkStatus(String markStatus) {
		this.markStatus = markStatus;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
