/*
 * Fills three linked menus (subject, class, section) from the SQLite database and exports a grade
 * sheet for the chosen section to an .xlsx file with Apache POI. Picking a subject loads its
 * classes, and picking a class loads that class's sections. Each load clears every choice below
 * it, so the three selected* fields only ever describe one consistent path. The generate button is
 * enabled only when all three fields are set. Export opens one connection, looks up the subject's
 * id, items, students and summed grades, then writes one header row and one row per student.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import main.SqliteConnection;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportsPageController {

	@FXML
	private StackPane rootPane;
	
    @FXML private MenuButton subjectMenu;   
    @FXML private MenuButton classMenu;     
    @FXML private MenuButton sectionMenu;   
    @FXML private Button generateButton; 

    /**
     * Null means nothing is picked at that level. The pick handlers set these fields, the loaders
     * clear them, and refreshButtonsState reads them to decide whether export is allowed.
     */
    private String  selectedSubject = null;
    private Integer selectedClassId = null;   
    private Integer selectedSectionId = null;

		/**
		 * The join to students keeps only subjects taught in at least one section that has a
		 * student, so subjects with nobody to report on never appear in the menu.
		 */
		private static final String SQL_SUBJECTS_WITH_STUDENTS_GLOBAL =
		        "SELECT DISTINCT subj.name " +
		        "FROM subjects subj " +
		        "JOIN section_subjects ss ON ss.subject_id = subj.id " +
		        "JOIN sections sec        ON sec.id = ss.section_id " +
		        "JOIN students st         ON st.section_id = sec.id " +
		        "ORDER BY subj.name;";

			/**
			 * The join to students repeats each class once per matching student, and DISTINCT
			 * folds those rows back to one per class.
			 */
			private static final String SQL_LOAD_CLASSES_BY_SUBJECT =
		        "SELECT DISTINCT c.id, c.name " +
		        "FROM classes c " +
		        "JOIN sections sec        ON sec.class_id = c.id " +
		        "JOIN section_subjects ss ON ss.section_id = sec.id " +
		        "JOIN subjects subj       ON subj.id = ss.subject_id " +
		        "JOIN students st         ON st.section_id = sec.id " +
		        "WHERE subj.name = ? " +
		        "ORDER BY c.name;";

			/**
			 * There is no DISTINCT here, so a section with 30 students comes back as 30 identical
			 * rows; loadSectionsForClassAndSubject removes the repeats by id.
			 */
			private static final String SQL_LOAD_SECTIONS_BY_CLASS_AND_SUBJECT =
		        "SELECT sec.id, sec.name " +
		        "FROM sections sec " +
		        "JOIN section_subjects ss ON ss.section_id = sec.id " +
		        "JOIN subjects subj       ON subj.id = ss.subject_id " +
		        "JOIN students st         ON st.section_id = sec.id " +
		        "WHERE sec.class_id = ? AND subj.name = ? " +
		        "ORDER BY sec.name;";
		
		
		 private static final String SQL_SUBJECT_ID_BY_NAME =
		            "SELECT id FROM subjects WHERE name = ?;";

		    /**
		     * Ordering by id fixes the left-to-right order of the item columns in the exported
		     * sheet.
		     */
		    private static final String SQL_ITEMS_BY_SUBJECT_ID =
		            "SELECT id, name FROM items WHERE subject_id = ? ORDER BY id ASC;";

		    private static final String SQL_STUDENTS_IN_SECTION =
		            "SELECT id, name FROM students WHERE section_id = ? ORDER BY name;";

		    /**
		     * The %s is replaced by one ? per student before preparing. Grades are matched by
		     * subject and item names, not ids. The sum treats a NULL value as 0, so rows of 5,
		     * NULL and 3 for one student and item give 8.
		     */
		    private static final String SQL_GRADES_BY_SUBJECT_AND_STUDENTS =
		            "SELECT student_id, item_name, SUM(COALESCE(value, 0)) AS total_value " +
		            "FROM grades " +
		            "WHERE subject_name = ? AND student_id IN (%s) " +
		            "GROUP BY student_id, item_name;"; 

		
    
    public void initialize() {
        // 1) حمّل المواد العامة
        loadSubjectsGlobal();

        // 2) تحديث قبل الفتح
        // The dropdown's own showing event reloads the subjects; the context menu below is the
        // right-click one.
        subjectMenu.setOnShowing(e -> loadSubjectsGlobal());
        if (subjectMenu.getContextMenu() != null) {
            subjectMenu.getContextMenu().setOnShowing(e -> loadSubjectsGlobal());
        } else {
        	// No context menu exists yet, so the hook is attached to whichever menu is set later.
        	subjectMenu.contextMenuProperty().addListener((obs, oldM, newM) -> {
                if (newM != null) newM.setOnShowing(ev -> loadSubjectsGlobal());
            });
        }

        // 3) أزرار: في التقارير عندك زر واحد فقط
        refreshButtonsState();
        // لو عندك ربط index على زر إنشاء واحد:
         if (generateButton != null) generateButton.setOnAction(e -> onExportReport()); 
    }

    
	/**
	 * Shows a modal JFoenix dialog over rootPane with an OK button that closes it. The type only
	 * adds a CSS class, and an unrecognised type adds none. A null type would throw, because
	 * switching on a null String throws NullPointerException; every call here passes a literal.
	 */
	private void showMessage(String head, String body, String type) {

		// العنوان
		Label heading = new Label(head);
		heading.getStyleClass().add("dialog-heading");

		// نص الرسالة
		Label msg = new Label(body);
		msg.getStyleClass().add("dialog-body");

		// نضيف كلاس حسب النوع
		switch (type) {
		case "success":
			msg.getStyleClass().add("dialog-success");
			break;
		case "error":
			msg.getStyleClass().add("dialog-error");
			break;
		case "warning":
			msg.getStyleClass().add("dialog-warning");
			break;
		case "info":
			msg.getStyleClass().add("dialog-info");
			break;
		}

		// زر OK
		JFXButton ok = new JFXButton("موافق");
		ok.getStyleClass().add("dialog-button-ok");

		// Layout
		JFXDialogLayout layout = new JFXDialogLayout();
		layout.setHeading(heading);
		layout.setBody(msg);
		layout.getStyleClass().add("dialog");

		// Dialog
		JFXDialog dialog = new JFXDialog(rootPane, layout, JFXDialog.DialogTransition.CENTER);
		// The dialog is created before this handler so the lambda can capture it.
		ok.setOnAction(e -> dialog.close());
		layout.setActions(ok);

		dialog.show();
	}

    /**
     * Rebuilds the subject menu from scratch and keeps the current pick only if that subject is
     * still offered.
     */
    private void loadSubjectsGlobal() {
        subjectMenu.getItems().clear();
        var seen = new HashSet<String>();

        try (Connection cn = SqliteConnection.connect();
             PreparedStatement ps = cn.prepareStatement(SQL_SUBJECTS_WITH_STUDENTS_GLOBAL);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                String name = rs.getString(1);
                // The set is a second guard against repeated names, so each subject gets exactly
                // one menu item.
                if (seen.add(name)) {
                    MenuItem mi = new MenuItem(name);
                    mi.setOnAction(e -> onSubjectPicked(name));
                    subjectMenu.getItems().add(mi);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // The choices made so far stay.
            showMessage("رسالة خطأ:", "فشل تحميل المواد: " + ex.getMessage(), "error");
            return;
        }

        // إذا المادة المختارة لم تعد ضمن القائمة، صفّر كل شيء
        if (selectedSubject != null &&
            subjectMenu.getItems().stream().noneMatch(i -> i.getText().equals(selectedSubject))) {
            // The stored class and section belong to a subject that is gone, so all three levels
            // are reset together to keep them consistent.
            selectedSubject = null;
            subjectMenu.setText("المادة");
            classMenu.getItems().clear(); classMenu.setText("الصف"); selectedClassId = null;
            sectionMenu.getItems().clear(); sectionMenu.setText("الفصل"); selectedSectionId = null;
        }

        refreshButtonsState();
    }

    /**
     * A database failure is only printed: the class menu stays empty and no dialog appears.
     * Sections are cleared in both cases because they depend on the class, which has just been
     * reset.
     */
    private void loadClassesForSubject(String subjectName) {
        classMenu.getItems().clear();
        classMenu.setText("الصف"); selectedClassId = null;

        try (Connection cn = SqliteConnection.connect();
             PreparedStatement ps = cn.prepareStatement(SQL_LOAD_CLASSES_BY_SUBJECT)) {
            ps.setString(1, subjectName);
            try (ResultSet rs = ps.executeQuery()) {
                // Rows repeat per student in the query, so only the first row for each class id
                // becomes a menu item.
                var seen = new HashSet<Integer>();
                while (rs.next()) {
                    int id = rs.getInt("id"); String name = rs.getString("name");
                    if (seen.add(id)) {
                        MenuItem mi = new MenuItem(name);
                        mi.setOnAction(e -> onClassPicked(id, name));
                        classMenu.getItems().add(mi);
                    }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        sectionMenu.getItems().clear();
        sectionMenu.setText("الفصل"); selectedSectionId = null;
        refreshButtonsState();
    }

    /**
     * Clears the section choice first, so a failed query leaves no stale section and the button
     * stays disabled.
     */
    private void loadSectionsForClassAndSubject(int classId, String subjectName) {
        sectionMenu.getItems().clear();
        sectionMenu.setText("الفصل"); selectedSectionId = null;

        try (Connection cn = SqliteConnection.connect();
             PreparedStatement ps = cn.prepareStatement(SQL_LOAD_SECTIONS_BY_CLASS_AND_SUBJECT)) {
            ps.setInt(1, classId);
            ps.setString(2, subjectName);
            try (ResultSet rs = ps.executeQuery()) {
                // This is needed because the query has no DISTINCT: without it, a section would
                // appear once for each of its students.
                var seen = new HashSet<Integer>();
                while (rs.next()) {
                    int id = rs.getInt("id"); String name = rs.getString("name");
                    if (seen.add(id)) {
                        MenuItem mi = new MenuItem(name);
                        mi.setOnAction(e -> onSectionPicked(id, name));
                        sectionMenu.getItems().add(mi);
                    }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        refreshButtonsState();
    }

    /**
     * Loading classes resets the class and section, so changing the subject always forces the user
     * to re-pick both.
     */
    private void onSubjectPicked(String name) {
        selectedSubject = name;
        subjectMenu.setText(name);
        loadClassesForSubject(name);
    }

    private void onClassPicked(int classId, String className) {
        selectedClassId = classId;
        classMenu.setText(className);
        // Sections are filtered by both class and subject, so without a subject there is nothing
        // to load and the section level is cleared instead.
        if (selectedSubject != null) {
            loadSectionsForClassAndSubject(classId, selectedSubject);
        } else {
            sectionMenu.getItems().clear();
            sectionMenu.setText("الفصل"); selectedSectionId = null;
        }
        refreshButtonsState();
    }

    private void onSectionPicked(int sectionId, String sectionName) {
        selectedSectionId = sectionId;
        sectionMenu.setText(sectionName);
        refreshButtonsState();
    }

    /**
     * Called after every load and pick, so the button state always follows the three selection
     * fields.
     */
    private void refreshButtonsState() {
        boolean allPicked = selectedSubject != null && selectedClassId != null && selectedSectionId != null;

        if (generateButton != null) {
            generateButton.setDisable(!allPicked);
        }
    }

    // =========================
    //  Excel Export (الزر الواحد)
    // =========================

    
    @FXML
    private void onExportReport() {
        // Returns silently when the button is missing or disabled, meaning an incomplete selection
        // through this path shows no dialog.
        if (generateButton == null || generateButton.isDisabled()) return;
        // The class id is not checked again here: the disabled check above already requires it.
        if (selectedSubject == null || selectedSectionId == null) {
            showMessage("رسالة تنبيه:", "اختر المادة والصف والفصل اولا !", "warning");
            return;
        }

        // أسماء آمنة للملف
        String subjSafe = safeFilePart(selectedSubject);
        // The class and section names come from the menu button text, which the pick handlers set
        // to the chosen names.
        String classSafe = safeFilePart(classMenu.getText());
        String secSafe   = safeFilePart(sectionMenu.getText());
        // With subject "Math / A", class "5" and section "B", this yields Math_A_5_B_ followed by
        // the fixed suffix and .xlsx.
        String defaultFileName = String.format("%s_%s_%s_اعمال_السنة.xlsx", subjSafe, classSafe, secSafe);

        // نافذة حفظ Excel
        FileChooser fc = new FileChooser();
        fc.setTitle("حفظ تقرير الدرجات (Excel)");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Workbook (*.xlsx)", "*.xlsx"));
        fc.setInitialFileName(defaultFileName);
        File file = fc.showSaveDialog(rootPane.getScene().getWindow());
        // Null means the user cancelled the save dialog, so nothing is queried or written.
        if (file == null) return;

        try (Connection cn = SqliteConnection.connect()) {
            // 1) subject_id
            Integer subjectId = getSubjectIdByName(cn, selectedSubject);
            // The subject could have been deleted since the menu was loaded, so the name is
            // resolved again here.
            if (subjectId == null) {
            	showMessage("رسالة خطأ:", "المادة غير موجودة: " + selectedSubject, "error");
                return;
            }

            // 2) items for subject
            List<String> items = getItemsBySubject(cn, subjectId);
            
            // The item with this exact name is dropped from the columns, so its grades never reach
            // the sheet even though the grade query still returns them.
            items.removeIf(itemName -> "حضور".equals(itemName));
            // The check comes after the removal, so a subject whose only item is the excluded one
            // also counts as having no items.
            if (items.isEmpty()) {
                showMessage("رسالة تنبيه:", "لا توجد عناصر تقييم (Items) لهذه المادة.", "warning");   
                return;
            }

            // 3) students in section
            List<Student> students = getStudentsInSection(cn, selectedSectionId);
            if (students.isEmpty()) {
            	showMessage("رسالة تنبيه:", "لا يوجد طلاب في هذا الفصل.", "warning");
            	
                return;
            }

            // 4) grades map: studentId -> (itemName -> score)
            Map<Integer, Map<String, Integer>> gradesMap = getGradesForStudentsAndSubject(cn, students, selectedSubject);

            // 5) build workbook
            try (Workbook wb = new XSSFWorkbook()) {
                // POI checks sheet names, so a name it rejects throws, which lands in the catch
                // below and shows the error dialog.
                String sheetName = selectedSubject + "_اعمال السنة";
                Sheet sheet = wb.createSheet(sheetName);
                // Columns are laid out right to left, so the student-name column shows at the
                // right edge.
                sheet.setRightToLeft(true); // اتجاه عربي

                // Styles
                CellStyle headerStyle  = createHeaderStyle(wb);
                CellStyle nameStyle    = createNameStyle(wb);
                CellStyle itemStyle    = createItemCellStyle(wb);

                // Header row
                int rowIdx = 0;
                // The header takes row 0, so students start at row 1 in query order, which is by
                // name.
                Row header = sheet.createRow(rowIdx++);
                int col = 0;
                createCell(header, col++, "اسم الطالب", headerStyle);
                for (String item : items) {
                    createCell(header, col++, item, headerStyle);
                }

                // Data rows
                for (Student st : students) {
                    Row r = sheet.createRow(rowIdx++);
                    int c = 0;
                    createCell(r, c++, st.name, nameStyle);

                    // A student with no grade rows at all still gets a row, with every item cell
                    // blank.
                    Map<String, Integer> gByItem = gradesMap.getOrDefault(st.id, Collections.emptyMap());
                    for (String item : items) {
                        Integer val = gByItem.get(item);
                        Cell cell = r.createCell(c++);
                        // A missing value leaves the cell blank rather than 0, but the border
                        // style is applied either way so the grid stays complete.
                        if (val != null) cell.setCellValue(val);  // فارغ لو null
                        cell.setCellStyle(itemStyle);
                    }
                }

                // Auto-size
                for (int i = 0; i < items.size() + 1; i++) {
                    // The column count is one name column plus one per item, matching the cells
                    // written above.
                    sheet.autoSizeColumn(i);
                    int w = sheet.getColumnWidth(i);
                    // POI widths are in 1/256 of a character, so 512 adds about two characters. A
                    // width of 3000 becomes 3512, and 9800 is capped at 10000.
                    sheet.setColumnWidth(i, Math.min(w + 512, 10000)); // لمسة صغيرة
                }

                // Save
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The file is written while the workbook is open, and both are closed before
                    // the success dialog.
                    wb.write(out);
                }
            }
            
            // Any SQL, POI or file error before this point goes to the catch below, so success is
            // shown only after a complete write.
            showMessage("رسالة تأكيد:", "تم تصدير ملف اكسل بنجاح ..", "success");

        } catch (Exception ex) {
            ex.printStackTrace();
            showMessage("رسالة خطأ", "حدث خطأ أثناء التصدير:\n" + ex.getMessage(), "error");
        }
    }

    // =========================
    //  Excel helpers
    // =========================
    private String safeFilePart(String s) {
        // Null gives an empty string, not the fallback name below.
        if (s == null) return "";
        // Characters that Windows forbids in file names become spaces, and runs of whitespace
        // become one underscore; "  Math / A " turns into "Math_A".
        String t = s.trim().replaceAll("[\\\\/:*?\"<>|]", " ").replaceAll("\\s+", "_");
        t = t.replaceAll("^_+|_+$", "");
        // Stripping the edge underscores can leave nothing, for example when the input was only
        // forbidden characters, and then the fallback name is used.
        return t.isEmpty() ? "بدون_اسم" : t;
    }

    /**
     * Returns the first matching id, or null when no subject has this name; the caller treats null
     * as a deleted subject.
     */
    private Integer getSubjectIdByName(Connection cn, String subjectName) throws Exception {
        try (PreparedStatement ps = cn.prepareStatement(SQL_SUBJECT_ID_BY_NAME)) {
            ps.setString(1, subjectName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }

    /**
     * Returns a mutable list so the caller can remove items from it. The list is empty when the
     * subject has no items.
     */
    private List<String> getItemsBySubject(Connection cn, int subjectId) throws Exception {
        List<String> items = new ArrayList<>();
        try (PreparedStatement ps = cn.prepareStatement(SQL_ITEMS_BY_SUBJECT_ID)) {
            ps.setInt(1, subjectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) items.add(rs.getString("name"));
            }
        }
        return items;
    }

    /**
     * Students come back ordered by name, and that order becomes the row order of the sheet.
     */
    private List<Student> getStudentsInSection(Connection cn, int sectionId) throws Exception {
        List<Student> list = new ArrayList<>();
        try (PreparedStatement ps = cn.prepareStatement(SQL_STUDENTS_IN_SECTION)) {
            ps.setInt(1, sectionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(new Student(rs.getInt("id"), rs.getString("name")));
            }
        }
        return list;
    }

    /**
     * Builds a map from student id to item name to the summed score, limited to the given students
     * and subject. A student or item with no grade rows is simply absent.
     */
    private Map<Integer, Map<String, Integer>> getGradesForStudentsAndSubject(
            Connection cn, List<Student> students, String subjectName) throws Exception {

        Map<Integer, Map<String, Integer>> map = new HashMap<>();
        // An empty IN () list is invalid SQL, so with no students the query is skipped.
        if (students.isEmpty()) return map;

        // بناء IN (?, ?, ..)
        StringBuilder in = new StringBuilder();
        // Three students give "?,?,?", one placeholder each.
        for (int i = 0; i < students.size(); i++) {
            if (i > 0) in.append(',');
            in.append('?');
        }
        // Only question marks are formatted into the SQL; the actual values are bound as
        // parameters below.
        String sql = String.format(SQL_GRADES_BY_SUBJECT_AND_STUDENTS, in.toString());

        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            int idx = 1;
            // Parameter 1 is the subject, and students take 2 onward; three students use 2, 3 and
            // 4.
            ps.setString(idx++, subjectName);
            for (Student st : students) ps.setInt(idx++, st.id);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int studentId = rs.getInt("student_id");
                    String item   = rs.getString("item_name");
                    int total     = rs.getInt("total_value"); // مجموع القيم
                    // The GROUP BY gives one row per student and item, so each put fills a fresh
                    // key and nothing is overwritten.
                    map.computeIfAbsent(studentId, k -> new HashMap<>()).put(item, total);
                }
            }
        }
        return map;
    }

    /**
     * Bold 12-point centred text on a light grey fill with thin borders on all four sides, used
     * for the header row.
     */
    private CellStyle createHeaderStyle(Workbook wb) {
        Font f = wb.createFont();
        f.setBold(true);
        f.setFontHeightInPoints((short)12);
        CellStyle s = wb.createCellStyle();
        s.setFont(f);
        s.setAlignment(HorizontalAlignment.CENTER);
        s.setVerticalAlignment(VerticalAlignment.CENTER);
        s.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        s.setBorderTop(BorderStyle.THIN);
        s.setBorderRight(BorderStyle.THIN);
        s.setBorderBottom(BorderStyle.THIN);
        s.setBorderLeft(BorderStyle.THIN);
        return s;
    }

    /**
     * Bold and right-aligned, to suit the right-to-left sheet, with the same thin borders so the
     * name column lines up with the grid.
     */
    private CellStyle createNameStyle(Workbook wb) {
        Font f = wb.createFont();
        f.setBold(true);
        f.setFontHeightInPoints((short)12);
        CellStyle s = wb.createCellStyle();
        s.setFont(f);
        s.setAlignment(HorizontalAlignment.RIGHT);
        s.setVerticalAlignment(VerticalAlignment.CENTER);
        s.setBorderTop(BorderStyle.THIN);
        s.setBorderRight(BorderStyle.THIN);
        s.setBorderBottom(BorderStyle.THIN);
        s.setBorderLeft(BorderStyle.THIN);
        return s;
    }

    /**
     * Plain font, centred, used for every grade cell including the blank ones.
     */
    private CellStyle createItemCellStyle(Workbook wb) {
        CellStyle s = wb.createCellStyle();
        s.setAlignment(HorizontalAlignment.CENTER);
        s.setVerticalAlignment(VerticalAlignment.CENTER);
        s.setBorderTop(BorderStyle.THIN);
        s.setBorderRight(BorderStyle.THIN);
        s.setBorderBottom(BorderStyle.THIN);
        s.setBorderLeft(BorderStyle.THIN);
        return s;
    }

    /**
     * Writes text into a new cell and applies the style only when one is given, so passing null
     * leaves the workbook default.
     */
    private void createCell(Row r, int col, String text, CellStyle style) {
        Cell c = r.createCell(col);
        c.setCellValue(text);
        if (style != null) c.setCellStyle(style);
    }

    /**
     * Holds one student row from the section query; the id links the row to the grade map and the
     * name fills the first column.
     */
    private static class Student {
        final int id; final String name;
        Student(int id, String name) { this.id = id; this.name = name; }
    }
}
