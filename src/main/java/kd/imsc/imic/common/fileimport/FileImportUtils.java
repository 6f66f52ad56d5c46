/*
 * Builds an import template workbook with Apache POI from the settings in an ImportEntity, and
 * saves a finished workbook to the platform's temp file cache to get a download URL.
 * createImportSheetIndex lays out one sheet: a title in row 0, a red note in row 1, and styled
 * header cells with hover comments in row 2. It then adds drop-down lists to the rows below. The
 * row, cell, style, font, comment and validation helpers build these pieces, and where the code
 * checks the type they handle both .xlsx (XSSF) and .xls (HSSF) objects. The only instance state
 * is the entity passed at construction, which every layout call reads.
 */
package kd.imsc.imic.common.fileimport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.imic.common.ImicBizException;
import kd.imsc.imic.common.StringUtils;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataValidationHelper;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 文件导入工具类,操作excel文件
 * **/
public class FileImportUtils {
	
	private static final Log logger = LogFactory.getLog(FileImportUtils.class);
	
	/**
	 * Supplies the sheet name, title, notes, headers and drop-down lists; it is set once in the
	 * constructor and never replaced.
	 */
	private ImportEntity importEntity;
	
	public static FileImportUtils getInstance(ImportEntity importEntity) {
		return new FileImportUtils(importEntity) ;
	}
	
	public FileImportUtils (ImportEntity importEntity) {
		this.importEntity = importEntity;
	}
	
	/**
	 * 为模板生成excel文件
	 * @return excelBook
	 * **/
	public XSSFWorkbook createImportTemplate() {
		// The new .xlsx workbook gets one sheet laid out from column 0; the caller then writes or
		// caches it, for example through saveFileAsUrl.
		XSSFWorkbook excelBook = new XSSFWorkbook();
		this.createImportSheetIndex(excelBook, 0);
		//返回excel book数据
		return excelBook;
	}
	/**
	 * 创建导入页签
	 * @param excelBook excel对象
	 * @param startColumn 起始列
	 * **/
	public void createImportSheetIndex(Workbook excelBook,final int startColumn) {
		// A null or empty sheet name lets POI pick a default name; a name the workbook already has
		// makes POI's createSheet throw.
		Sheet sheet = null;
		String sheetName = importEntity.getSheetName();
		if (StringUtils.isEmpty(sheetName)) {
			sheet = excelBook.createSheet();
		}else {
			sheet = excelBook.createSheet(sheetName);
		}
		//创建标题
		Row titleRow = this.getRow(sheet, 0);
		// Because sheet is typed as Sheet, the getRow(Sheet,int) overload is chosen here, not the
		// XSSFSheet one. The title cell at startColumn of row 0 gets no style of its own.
		Cell titleCell = this.getCell(titleRow, startColumn);
		this.setCellStringValue(titleCell, importEntity.getSheetTitle());
		//创建提示信息
		Row noteRow = this.getRow(sheet, 1);
		Cell noteCell = this.getCell(noteRow, startColumn);
		this.setCellStringValue(noteCell, importEntity.getSheetNotes());
		// The note cell gets a new style and a new red font; each call to these helpers adds one
		// more style and font to the workbook.
		this.setFontColor(this.createCellstyle(noteCell), this.createXSSFFont(noteCell), IndexedColors.RED);
		//创建标题头
		Row headRow = this.getRow(sheet, 2);
		Cell headCell = null;
		Map<String,Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
		int columnIndex = startColumn;
		// One column per map entry, in the map's iteration order, starting at startColumn; the map
		// keys play no part in placement. With the default LinkedHashMap this is insertion order,
		// so headers added as A, B, C with startColumn 1 land in columns 1, 2 and 3.
		for(Map.Entry<String,Header> entry : sheetHeaderMap.entrySet()){
			Header header = entry.getValue();
			headCell = this.getCell(headRow, columnIndex);
			String headName = header.getHeader();
			this.setCellStringValue(headCell, headName);
			CellStyle cellstyle = this.createCellstyle(headCell);
			// A header whose text starts with an asterisk, such as "*Name", is shown in red. Every
			// header still gets the grey fill, set on the same style so that colour and fill
			// combine.
			if (headName != null && headName.startsWith("*")) {
				this.setFontColor(cellstyle, this.createXSSFFont(headCell),IndexedColors.RED);
			}
			this.setBackgroundColor(cellstyle, IndexedColors.GREY_25_PERCENT);
			//设置列宽为20个字符宽度，宽度单位需要为1/256倍
			sheet.setColumnWidth(headCell.getColumnIndex(), 256 * 20);
			this.setCellTips(headCell, header.getTips());
			columnIndex++;
		}
		//下拉成员列
		Map<Integer,String[]> comboBoxList = importEntity.getComboBoxList();
		// Each key is an offset from startColumn, not an absolute column: key 2 with startColumn 1
		// puts the list on column 3. An offset does not have to match a header column.
		for(Map.Entry<Integer,String[]> entry : comboBoxList.entrySet()){
			this.setColumnFormatAsCombo(sheet, entry.getKey() + startColumn, entry.getValue());
		}
	}
	
	/**
	 * 获取row
	 * @param sheet XSSFSheet
	 * @param rownum Row number
	 * **/
	public XSSFRow getRow(XSSFSheet sheet,int rownum) {
		// Returns the existing row or creates it, so two calls with one index yield the same row;
		// this overload lets XSSF callers keep an XSSFRow without a cast.
		XSSFRow row = sheet.getRow(rownum);
		if (row == null) {
			row = sheet.createRow(rownum);
		}
		return row;
	}
	
	/**
	 * 获取row
	 * @param sheet Sheet
	 * @param rownum Row number
	 * **/
	public Row getRow(Sheet sheet,int rownum) {
		Row row = sheet.getRow(rownum);
		if (row == null) {
			row = sheet.createRow(rownum);
		}
		return row;
	}
	
	/**
	 * 获取cell
	 * @param row Row
	 * @param columnIndex Cell column
	 * **/
	public Cell getCell(Row row,int columnIndex) {
		// Reuses an existing cell, so writing to an occupied position keeps that cell's current
		// style until a new one is set.
		Cell cell = row.getCell(columnIndex);
		if (cell == null) {
			cell = row.createCell(columnIndex);
		}
		return cell;
	}
	
	/**
	 * 设置列单元格string值
	 * @param cell Cell
	 * @param value String
	 * **/
	public void setCellStringValue(Cell cell,String value) {
		// Excel caps a cell's text at 32767 characters, so longer values are cut: a
		// 40000-character note keeps only characters 0 to 32766.
		cell.setCellType(CellType.STRING);
		if (value != null && value.length() > 32767) {
			value = value.substring(0, 32767);
		}
		cell.setCellValue(value);
	}
	
	/**
	 * 创建CellStyle
	 * @param cell Cell
	 * **/
	public CellStyle createCellstyle(Cell cell) {
		// Each call makes a new style and attaches it to the cell at once, so changing one cell's
		// style never changes another's.
		CellStyle cellStyle = cell.getRow().getSheet().getWorkbook().createCellStyle();
		cell.setCellStyle(cellStyle);
		return cellStyle;
	}
	
	/**
	 * 创建字体
	 * @param cell 单元格
	 * **/
	public Font createXSSFFont(Cell cell) {
		// The font comes from the cell's own workbook, so its type follows the workbook format,
		// XSSF or HSSF.
		return cell.getRow().getSheet().getWorkbook().createFont();
	}
	
	/**
	 * 设置字体颜色
	 * @param cellStyle CellStyle
	 * @param font Font
	 * @param color IndexedColors
	 * **/
	public void setFontColor(CellStyle cellStyle,Font font,IndexedColors color) {
		// Replaces any font the style already had; the colour is stored as its IndexedColors
		// palette index.
		font.setColor(color.getIndex());
		cellStyle.setFont(font);
	}
	
	/**
	 * 设置背景颜色
	 * @param cellStyle CellStyle
	 * @param color IndexedColors
	 * **/
	public void setBackgroundColor(CellStyle cellStyle, IndexedColors color) {
		// The foreground colour shows as the cell background only with a solid fill pattern.
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyle.setFillForegroundColor(color.getIndex());
	}
	
	/**
	 * 设置单元格提示信息
	 * @param cell Cell
	 * @param tips String
	 * **/
	public void setCellTips(Cell cell,String tips) {
		Sheet sheet = cell.getRow().getSheet();
		// The comment shape is created on this drawing layer of the cell's sheet.
		Drawing drawing = sheet.createDrawingPatriarch();
		
		// The anchor and rich-text classes must match the workbook format, so XSSF and HSSF cells
		// take separate branches; a cell of any other type gets no comment. The anchor keeps its
		// default position.
		if (cell instanceof XSSFCell) {
			ClientAnchor clientAnchor = new XSSFClientAnchor();
			Comment comment = drawing.createCellComment(clientAnchor);
			RichTextString commentText = new XSSFRichTextString(tips);
			comment.setString(commentText);
			cell.setCellComment(comment);
		}else if (cell instanceof HSSFCell) {
			ClientAnchor clientAnchor = new HSSFClientAnchor();
			Comment comment = drawing.createCellComment(clientAnchor);
			RichTextString commentText = new HSSFRichTextString(tips);
			comment.setString(commentText);
			cell.setCellComment(comment);
		}
	}
	
	/**
	 * 为列设置下拉框
	 * @param sheet Sheet
	 * @param columnNum 列
	 * @param textList 下拉内容
	 * **/
	public void setColumnFormatAsCombo(Sheet sheet,int columnNum,String[] textList) {
		DataValidationHelper validationHelper = null;
		// The validation helper must match the sheet format; for any other Sheet type the helper
		// stays null and no drop-down is added.
		if (sheet instanceof XSSFSheet) {
			validationHelper = new XSSFDataValidationHelper((XSSFSheet)sheet);
		}else if (sheet instanceof HSSFSheet) {
			validationHelper = new HSSFDataValidationHelper((HSSFSheet)sheet);
		}
		
		if (validationHelper != null) {
			DataValidationConstraint dvConstraint = 
			      validationHelper.createExplicitListConstraint(textList);
			// Zero-based rows 3 to 50000 are the data rows under the header in row 2, in this one
			// column only; the title, note and header rows get no list.
			CellRangeAddressList addressList = new CellRangeAddressList(3, 50000, columnNum, columnNum);
			DataValidation validation    =
					validationHelper.createValidation(dvConstraint, addressList);
		    sheet.addValidationData(validation);
		}
	}
	
	/**
	 * 导出文件到缓存并返回缓存Url
	 * @param excelBook XSSFWorkbook
	 * @param fileName File Name
	 * **/
	public String saveFileAsUrl(XSSFWorkbook excelBook,String fileName) {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			// The whole workbook is written to memory first, and its bytes are then handed to the
			// cache as a stream.
			excelBook.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			// ".xlsx" is appended to fileName, so "orgs" is stored as "orgs.xlsx"; 10000 is passed
			// as the cache call's third argument.
			return CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(fileName + ".xlsx", inStream, 10000);
		} catch (IOException e) {
			// A write failure comes out as an unchecked ImicBizException wrapping the IOException.
			throw new ImicBizException(e);
		}finally {
			// Both streams are closed even after a failure; a failed close is only logged, so it
			// never replaces the result or the original exception.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}
	
}
