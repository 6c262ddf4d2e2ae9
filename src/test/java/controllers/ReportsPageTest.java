/*
 * Tests the grade report page on a fresh database holding a science section with two students and
 * a math class with none. One test checks that only subjects with students are offered and that
 * the generate button stays disabled until subject, class and section are all picked. The other
 * fills grades, exports through the save dialog and reads the workbook back with Apache POI,
 * expecting a header row and one row per student with per-item grade totals.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.Fx;

class ReportsPageTest {

    private Parent page;
    /**
     * Ids in the order given, so index 0 is the first name passed.
     */
    private List<Integer> students;

    @BeforeEach
    void openPage() {
        Db.reset();
        students = Db.section("العلوم", "الأول المتوسط", "1", "سارة", "أحمد");
        // This class has no students, so its subject must not appear in the subject menu.
        Db.section("الرياضيات", "الثاني المتوسط", "1");
        page = Fx.open("/views/reportPage.fxml", 600, 600);
    }

    @Test
    void onlySubjectsWithStudentsAreListedAndGenerateWaitsForAllThreeChoices() {
        Button generate = Fx.find(page, "generateButton");
        Fx.run(() -> {
            MenuButton subjects = Fx.find(page, "subjectMenu");
            assertEquals(List.of("العلوم"), Fx.items(subjects));
            assertTrue(generate.isDisabled());
            Fx.pick(subjects, "العلوم");
            assertTrue(generate.isDisabled());
            Fx.pick(Fx.find(page, "classMenu"), "الأول المتوسط");
            assertTrue(generate.isDisabled());
            Fx.pick(Fx.find(page, "sectionMenu"), "1");
            assertFalse(generate.isDisabled());
        });
    }

    @Test
    void theExportWritesEachStudentsGradeTotalsPerItemWithoutAttendance() throws Exception {
        int sara = students.get(0);
        // Participation 2 + 3 = 5 and homework 4 should be exported; the row under the attendance
        // item name has no column in the sheet.
        for (Object[] grade : new Object[][] {{"مشاركة", 2}, {"مشاركة", 3}, {"واجبات", 4}, {"حضور", 9}}) {
            Db.exec("INSERT INTO grades (student_id, subject_name, item_name, value, date_assigned) "
                    + "VALUES (?, 'العلوم', ?, ?, '2026-12-01')", sara, grade[0], grade[1]);
        }
        // A grade in the other subject must not reach the science export.
        Db.exec("INSERT INTO grades (student_id, subject_name, item_name, value, date_assigned) "
                + "VALUES (?, 'الرياضيات', 'مشاركة', 7, '2026-12-01')", sara);
        Path file = Path.of("target", "report-export.xlsx").toAbsolutePath();
        Files.deleteIfExists(file);

        Fx.run(() -> {
            Fx.pick(Fx.find(page, "subjectMenu"), "العلوم");
            Fx.pick(Fx.find(page, "classMenu"), "الأول المتوسط");
            Fx.pick(Fx.find(page, "sectionMenu"), "1");
        });
        // The press goes through Fx.later, and the save dialog is then answered with the target
        // path.
        Fx.later(() -> Fx.<Button>find(page, "generateButton").fire());
        Fx.answerSaveDialog(file, "حفظ تقرير الدرجات");
        Fx.waitFor("the export's message", () -> "تم تصدير ملف اكسل بنجاح ..".equals(Fx.lastMessage(page)), 30);

        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The header is the name column plus the four grade items only.
            assertEquals(List.of("اسم الطالب", "مشاركة", "واجبات", "مهام أدائية", "اختبار قصير"), cells(sheet.getRow(0)));
            // Rows are sorted by name, so the student added second comes first; with no grades,
            // every cell is blank rather than 0.
            assertEquals(List.of("أحمد", "", "", "", ""), cells(sheet.getRow(1)));
            // Totals per item: 5 for participation, 4 for homework, blank for the two items
            // without grades.
            assertEquals(List.of("سارة", "5", "4", "", ""), cells(sheet.getRow(2)));
            // Last row index 2 means exactly the header and two student rows.
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    /**
     * Reads the first five cells, numbers cut to int text, strings as they are, and any other cell
     * type, such as blank, as an empty string.
     */
    private static List<String> cells(Row row) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Cell cell = row.getCell(i);
            switch (cell.getCellType()) {
                case NUMERIC -> texts.add(String.valueOf((int) cell.getNumericCellValue()));
                case STRING -> texts.add(cell.getStringCellValue());
                default -> texts.add("");
            }
        }
        return texts;
    }
}
