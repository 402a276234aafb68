/*
 * Tests the Excel parser base class. Rows before the start line are skipped, cells come back as
 * trimmed, locale-independent text, and missing, non-Excel and oversized files are refused with
 * BizCoreException.
 */
package com.evnorex.common.component.fileparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnorex.common.biz.BizCoreException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractExcelFileParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static class RowParser extends AbstractExcelFileParser<String> {
        @Override
        protected String parseRow(Row row) {
            // Joins cells 0 to 3 with |, so a cell that was never set shows as an empty field.
            return getCellValue(row, 0) + "|" + getCellValue(row, 1) + "|" + getCellValue(row, 2) + "|" + getCellValue(row, 3);
        }

        @Override
        protected int getStartLine() {
            return 1;
        }
    }

    /**
     * Writes a header row, then dataRows identical rows, each holding a padded string, a number
     * and a date-styled date, with cell 3 left unset.
     */
    private File writeXlsx(int dataRows) throws Exception {
        File file = folder.newFile("rows.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("name");
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            Calendar day = Calendar.getInstance();
            // Only the date is set; the current time of day remains, but the yyyy-mm-dd format
            // drops it.
            day.set(2024, Calendar.MARCH, 5);
            for (int i = 1; i <= dataRows; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(" apple ");
                row.createCell(1).setCellValue(1234567.5678);
                row.createCell(2).setCellValue(day.getTime());
                row.getCell(2).setCellStyle(dateStyle);
            }
            workbook.write(out);
        }
        return file;
    }

    @Test
    public void parsesRowsAfterStartLine() throws Exception {
        Locale locale = Locale.getDefault();
        // Under the German locale 1234567.5678 would print with a decimal comma, so the expected
        // dot shows that the number text ignores the default locale; finally restores the default.
        Locale.setDefault(Locale.GERMANY);
        try {
            Map<Integer, String> rows = new RowParser().parse(writeXlsx(1).getPath());
            // Key 2 is sheet row 1 counted from one; apple comes back trimmed, and the unset cell
            // 3 reads as empty.
            assertEquals(Collections.singletonMap(2, "apple|1234567.5678|2024-03-05|"), rows);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusesMissingWrongTypeAndOversizedFiles() throws Exception {
        RowParser parser = new RowParser();
        // Sets the limit that the third file's error reports as 2 rows.
        parser.setFileSize(2);
        // A path that does not exist, an empty file named .txt, and a header plus two data rows
        // that the limit refuses.
        String[] paths = {new File(folder.getRoot(), "none.xlsx").getPath(), folder.newFile("rows.txt").getPath(),
            writeXlsx(2).getPath()};
        BizCoreException last = null;
        for (String path : paths) {
            try {
                parser.parse(path);
                fail(path);
            } catch (BizCoreException e) {
                last = e;
            }
        }
        // Only the last case's cause is checked; the other two need only throw BizCoreException.
        assertTrue(last.getCause().getMessage().contains("行数不得大于2行"));
    }
}
