/*
 * Carries the settings that FileImportUtils turns into a template sheet: sheet name, title, note
 * text, ordered header definitions and per-column drop-down values. Each collection starts out
 * empty, not null, and the setters put the caller's object in place as it is.
 */
package kd.imsc.imic.common.fileimport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入数据实体
 * **/
public class ImportEntity implements Serializable{
	 
	private String templateName; //模板名
	private String sheetName; //页签名称
	private String sheetTitle; //页签标题
	private String sheetNotes; //标题提示信息
	private List<String> sheetHeaderList = new ArrayList<>(16);//页签标题头
	/**
	 * Each entry becomes one header column in iteration order; the LinkedHashMap default keeps
	 * insertion order, and a replacement map brings its own order.
	 */
	private Map<String,Header> sheetHeaderMap = new LinkedHashMap<>(16); //页签标题头
	/**
	 * Keys are column offsets added to the sheet's starting column; values are the choices offered
	 * in that column's drop-down list.
	 */
	private Map<Integer,String[]> comboBoxList = new LinkedHashMap<>(16); //下拉框列

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getSheetTitle() {
		return sheetTitle;
	}

	public void setSheetTitle(String sheetTitle) {
		this.sheetTitle = sheetTitle;
	}

	public String getSheetNotes() {
		return sheetNotes;
	}

	public void setSheetNotes(String sheetNotes) {
		this.sheetNotes = sheetNotes;
	}

	public List<String> getSheetHeaderList() {
		return sheetHeaderList;
	}

	public void setSheetHeaderList(List<String> sheetHeaderList) {
		this.sheetHeaderList = sheetHeaderList;
	}

	public Map<String, Header> getSheetHeaderMap() {
		return sheetHeaderMap;
	}

	public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
		this.sheetHeaderMap = sheetHeaderMap;
	}

	public Map<Integer, String[]> getComboBoxList() {
		return comboBoxList;
	}

	public void setComboBoxList(Map<Integer, String[]> comboBoxList) {
		this.comboBoxList = comboBoxList;
	}
	
}
