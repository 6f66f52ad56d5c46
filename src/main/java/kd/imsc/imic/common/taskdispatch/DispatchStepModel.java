/*
 * Groups the task models of one business step under the step's code and name. It holds the full
 * task list and, in two further lists, the tasks already assigned and those not yet assigned. All
 * three lists are null until set.
 */
package kd.imsc.imic.common.taskdispatch;

import java.util.List;

/**
 * @description: 业务可批量分配环节使用类
 * **/
public class DispatchStepModel {
	private String stepId;//业务环节编码
	private String stepName;//业务环节名称
	private List<DispatchTaskModel> tasks;//当前环节模型
	private List<DispatchTaskModel> unDispatchTasks;//未分配模型
	/**
	 * Nothing in this class keeps the three lists consistent with each other, so callers must fill
	 * tasks, unDispatchTasks and dispatchTasks themselves.
	 */
	private List<DispatchTaskModel> dispatchTasks;//已分配模型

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
	public List<DispatchTaskModel> getTasks() {
		return tasks;
	}
	public void setTasks(List<DispatchTaskModel> tasks) {
		this.tasks = tasks;
	}
	public List<DispatchTaskModel> getUnDispatchTasks() {
		return unDispatchTasks;
	}
	public void setUnDispatchTasks(List<DispatchTaskModel> unDispatchTasks) {
		this.unDispatchTasks = unDispatchTasks;
	}
	public List<DispatchTaskModel> getDispatchTasks() {
		return dispatchTasks;
	}
	public void setDispatchTasks(List<DispatchTaskModel> dispatchTasks) {
		this.dispatchTasks = dispatchTasks;
	}
}
