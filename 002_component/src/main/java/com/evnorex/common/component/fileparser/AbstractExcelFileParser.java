/*
 * Reads the first sheet of an .xls or .xlsx file and turns each row, from a subclass-chosen start
 * index onward, into an object keyed by its one-based row number. parse checks the path and
 * extension, picks HSSFWorkbook or XSSFWorkbook by extension, checks the row count against
 * fileSize, then hands each row to the subclass's parseRow. Subclasses can read cells as strings
 * through getCellValue. Any failure is logged and rethrown as BizCoreException, and the stream and
 * workbook are closed afterwards.
 */
package com.evnorex.common.component.fileparser;

import com.evnorex.cloud.core.common.biz.LoggerUtil;
import com.evnorex.cloud.core.common.util.DateUtil;
import com.evnorex.common.biz.BizCoreException;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class AbstractExcelFileParser<T> implements ExcelFileParser<T> {

    /**
     * Limit on rows counted from row 0, so header rows count too; setFileSize changes it per
     * instance.
     */
    protected int fileSize = 2001;

    private static final String FORMAT_2003_SUFFIX = "xls";
    private static final String FORMAT_2007_SUFFIX = "xlsx";

    /**
     * 解析Excel文件
     *
     * @param filePath 文件路径
     * @return key 为行号, value 解析结果
     */
    @Override
    public Map<Integer, T> parse(String filePath) {
        LoggerUtil.info("Excel文件解析|收到解析请求|filePath=", filePath);
        File file = new File(filePath);
        // Rejects a missing path or a directory before any stream is opened.
        if (file == null || !file.exists() || !file.isFile()) {
            throw new BizCoreException("待解析的文件不存在");
        }
        String fileExtension = FilenameUtils.getExtension(file.getName());
        // Case-insensitive, so .XLS is accepted; the format is chosen by extension, not by file
        // content.
        if (!fileExtension.equalsIgnoreCase(FORMAT_2003_SUFFIX)
                && !fileExtension.equalsIgnoreCase(FORMAT_2007_SUFFIX)) {
            throw new BizCoreException("文件类型错误，非excel文件");
        }
        FileInputStream fileInput = null;
        Workbook workbook = null;
        try {
            // 获取excel内容
            fileInput = new FileInputStream(file);
            if (fileExtension.equalsIgnoreCase(FORMAT_2003_SUFFIX)) {
                workbook = new HSSFWorkbook(fileInput);
            } else {
                workbook = new XSSFWorkbook(fileInput);
            }
            // 处理第一页
            Sheet sheet = workbook.getSheetAt(0);
            // 行数
            int rowSize = sheet.getLastRowNum() + 1;
            // getLastRowNum is zero-based, so a last index of 2000 gives 2001 rows and passes the
            // default limit, while 2001 gives 2002 and fails.
            if (rowSize == 0 || rowSize > fileSize) {
                throw new BizCoreException("文件解析错误：文件内容不得为空，或行数不得大于" + fileSize + "行；路径：" + filePath);
            }
            Map<Integer, T> map = new HashMap<>();
            // 从第几行开始取数据
            int startLine = getStartLine();
            Row row = null;
            T t = null;
            for (int i = 0; i < rowSize; i++) {
                // With startLine 1, header row 0 is skipped and row 1 is stored under key 2.
                if (i < startLine) {
                    continue;
                }
                // Sheet.getRow returns null for an undefined row, and that null reaches parseRow,
                // so implementations must handle it.
                row = sheet.getRow(i);
                //处理每一行
                t = parseRow(row);
                //放入到列表中
                map.put(i + 1, t);
            }
            LoggerUtil.info("Excel文件解析|解析完成|filePath=", filePath);
            return map;
        } catch (Exception e) {
            LoggerUtil.error("EXCEL文件解析错误", e);
            throw new BizCoreException("文件解析错误", e);
        } finally {
            IOUtils.closeQuietly(fileInput);
            IOUtils.closeQuietly(workbook);
        }
    }


    /**
     * 解析行
     */
    protected abstract T parseRow(Row row) throws ParserException;

    /**
     * 从第几行开始取数据
     */
    protected abstract int getStartLine();


    /**
     * 获取单元格的值
     */
    protected String getCellValue(Row rowline, int cellIndex) {
        // rowline must not be null; a missing cell yields an empty string, never null.
        Cell cell = rowline.getCell(cellIndex);
        String cellvalue = null;
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_NUMERIC:
                    // 如果为时间格式的内容
                    if (HSSFDateUtil.isCellDateFormatted(cell)) {
                        // 转为时间，再转为格式化日期
                        Date date = HSSFDateUtil.getJavaDate(cell
                                .getNumericCellValue());
                        cellvalue = DateUtil.shortDate(date);
                    } else {
                        // 防止以科学计数法展现数字
                        cellvalue = BigDecimal.valueOf(cell.getNumericCellValue())
                                .stripTrailingZeros().toPlainString();
                    }
                    break;
                case Cell.CELL_TYPE_STRING:
                    cellvalue = cell.getStringCellValue().trim();
                    break;
                // Formula, boolean, blank and error cells all read as empty, so a formula's cached
                // result is not returned.
                default:
                    cellvalue = "";
                    break;
            }
        } else {
            cellvalue = "";
        }
        return cellvalue;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
