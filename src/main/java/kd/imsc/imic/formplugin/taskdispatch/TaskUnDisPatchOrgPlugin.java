/*
 * Lets the user hand the organizations selected in a bill list to another user. beforeClick blocks
 * the applyotheruser button until at least one organization row is selected. click then opens a
 * modal user picker that excludes the current charge user. closedCallBack takes the first picked
 * user and the list's current selection, returns them to the parent as chargeuserid and
 * dispatchorg, and closes the form.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.imsc.imic.business.ShowFormHelper;

public class TaskUnDisPatchOrgPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final Button button = this.getControl("applyotheruser");
		button.addClickListener(this);
	}

	@Override
	public void beforeClick(final BeforeClickEvent evt) {
		super.beforeClick(evt);
		final String key = ((Control) evt.getSource()).getKey();

		if ("applyotheruser".equals(key)) {
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Cancelling here stops the click with a tip, so the picker never opens while no
			// organization is selected.
			if (selectedRows.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "TaskUnDisPatchOrgPlugin_0", ""));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		if ("applyotheruser".equals(key)) {
			// The chargeuserid parameter from the opener goes into a "not in" filter, so the
			// current charge user cannot be picked.
			final Object chargeUserId = this.getView().getFormShowParameter().getCustomParam("chargeuserid");
			// The button key doubles as the callback action id that closedCallBack matches on.
			final CloseCallBack closeCallBack = new CloseCallBack(this, key);
			final StyleCss styleCss = new StyleCss();
			styleCss.setHeight("580px");
			styleCss.setWidth("960px");
			final QFilter filter = new QFilter("id", "not in", chargeUserId);
			final ListShowParameter listShowParameter = ShowFormHelper.showListForm("bos_user",
					"bos_usertreelistf7",
					closeCallBack,
					ShowType.Modal,
					true,
					false,
					null, filter,
					styleCss, null);
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * 关闭给其他用户回调事件
	 *
	 * @param closedCallBackEvent 关闭事件
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final String actionId = closedCallBackEvent.getActionId();
		if ("applyotheruser".equals(actionId)) {
			final ListSelectedRowCollection chargeUsers = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (chargeUsers == null || chargeUsers.isEmpty()) {
				return;
			}
			// Only the first returned user is used, even if the picker returns several.
			final Object chargeUserId = chargeUsers.get(0).getPrimaryKeyValue();
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRowCollection orgs = billList.getSelectedRows();
			// Organization ids come from the list selection at callback time, so changing the
			// selection while the picker is open changes what is returned.
			final List<Object> orgIds = orgs.stream()
					.map(ListSelectedRow::getPrimaryKeyValue)
					.collect(Collectors.toList());
			final Map<String, Object> returnData = new HashMap<>(2);
			returnData.put("chargeuserid", chargeUserId);
			returnData.put("dispatchorg", orgIds);
			this.getView().returnDataToParent(returnData);
			this.getView().close();

		}
	}
}
