/*
 * Drives a screen that links subjects to class sections in a SQLite database. Three menu buttons
 * pick a subject, a class and a section name, a table lists the existing links, and buttons save,
 * delete or reset. Menu picks and row clicks fill the selected* fields and editingId; saveOrUpdate
 * reads them to choose between inserting a new section_subjects row and updating the row being
 * edited. Saving turns names into ids through the getOrCreate helpers, which create subject, class
 * and section rows as needed inside one transaction. Deleting removes the link and then prunes a
 * section or class left unused; after each successful write the table is reloaded and the form
 * cleared.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import helpers.ModelSectionTable;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import main.SqliteConnection;

public class SectionsPageController implements Initializable {

    @FXML
    private StackPane rootPane;

    @FXML
    private MenuButton subjectMenu;

    @FXML
    private MenuButton classMenu;

    @FXML
    private MenuButton sectionMenu;

    @FXML
    private JFXButton btnSave;

    @FXML
    private JFXButton btnDelete;

    @FXML
    private JFXButton btnReset;

    @FXML
    private TableView<ModelSectionTable> sectionTable;

    @FXML
    private TableColumn<ModelSectionTable, String> colSubjectName;

    @FXML
    private TableColumn<ModelSectionTable, String> colClassName;

    @FXML
    private TableColumn<ModelSectionTable, String> colSectionName;

    /**
     * Backing list for sectionTable. loadSections clears and refills this same instance, so the
     * table stays bound to one list object across reloads.
     */
    private final ObservableList<ModelSectionTable> sectionList = FXCollections.observableArrayList();

    // Current selections
    private String selectedSubject = null;
    private String selectedClass = null;
    private String selectedSection = null;

    // Editing state (null => adding new)
    private Integer editingId = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Fails at load time if the FXML did not inject any one of the three columns, instead of
        // failing later with a NullPointerException on the first setCellValueFactory call.
        if (colSubjectName == null || colClassName == null || colSectionName == null) {
            throw new IllegalStateException("تأكد من وجود الأعمدة colSubjectName/colClassName/colSectionName في FXML.");
        }

        // Bind table
        colSubjectName.setCellValueFactory(new PropertyValueFactory<>("subjectName"));
        // Each factory looks for a property method on ModelSectionTable, or else a getter, by the
        // given name; for example "className" resolves to getClassName, which the row-click
        // handler also reads.
        colClassName.setCellValueFactory(new PropertyValueFactory<>("className"));
        colSectionName.setCellValueFactory(new PropertyValueFactory<>("sectionName"));

        // With the unconstrained policy the columns keep their preferred widths of 199, 199 and
        // 100 pixels instead of being stretched to fill the table width.
        sectionTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        colSubjectName.setPrefWidth(199);
        colClassName.setPrefWidth(199);
        colSectionName.setPrefWidth(100);

        // Menus
        fillMenu(subjectMenu, new String[]{
            "القرآن الكريم", "اللغة العربية", "الرياضيات", "العلوم",
            "اللغة الإنجليزية", "الدراسات الإجتماعية", "المهارات الرقمية",
            "المهارات الحياتية", "التفكير الناقد", "التربية الفنية", "التربية البدنية"
        }, v -> {
            // The caption shows the pick to the user, while the field is what saveOrUpdate later
            // validates and saves.
            subjectMenu.setText(v);
            selectedSubject = v;
        });

        // Class names are stored as plain text and only become a classes row id when saveOrUpdate
        // resolves or creates them.
        fillMenu(classMenu, new String[]{
            "الأول الإبتدائي", "الثاني الإبتدائي", "الثالث الإبتدائي",
            "الرابع الإبتدائي", "الخامس الإبتدائي", "السادس الإبتدائي",
            "الأول المتوسط", "الثاني المتوسط", "الثالث المتوسط",
            "الأول الثانوي", "الثاني الثانوي", "الثالث الثانوي"
        }, v -> {
            classMenu.setText(v);
            selectedClass = v;
        });

        // Section names are the strings "1" through "15". The ORDER BY in loadSections sorts such
        // numeric names by value, so "10" comes after "9" rather than after "1".
        fillMenu(sectionMenu, IntStream.rangeClosed(1, 15)
            .mapToObj(String::valueOf).toArray(String[]::new),
            v -> {
                sectionMenu.setText(v);
                selectedSection = v;
            });

        // Load data
        loadSections();

        // Buttons
        btnSave.setOnAction(e -> saveOrUpdate());
        btnDelete.setOnAction(e -> deleteSelected());
        btnReset.setOnAction(e -> resetForm());

        // Row click to edit
        sectionTable.setOnMouseClicked(e -> {
            // The form is loaded only when a row is selected at the time of the click. Setting
            // editingId turns the next save into an update of that section_subjects id instead of
            // an insert.
            ModelSectionTable sel = sectionTable.getSelectionModel().getSelectedItem();
            if (sel != null) {
                editingId = sel.getId();
                selectedSubject = sel.getSubjectName();
                selectedClass = sel.getClassName();
                selectedSection = sel.getSectionName();
                // A null name falls back to the menu's placeholder caption, the same caption
                // resetForm restores.
                subjectMenu.setText(selectedSubject == null ? "المادة" : selectedSubject);
                classMenu.setText(selectedClass == null ? "الصف" : selectedClass);
                sectionMenu.setText(selectedSection == null ? "الفصل" : selectedSection);
            }
        });
    }

    // ===================== Helpers =====================
    private void showMessage(String title, String message, String type) {
        Label heading = new Label(title);
        heading.getStyleClass().add("dialog-heading");

        Label body = new Label(message);
        body.getStyleClass().add("dialog-body");

        // The type picks one extra style class for the body. Any value other than the four listed
        // adds none, and a null type throws a NullPointerException from the string switch.
        switch (type) {
            case "success":
                body.getStyleClass().add("dialog-success");
                break;
            case "error":
                body.getStyleClass().add("dialog-error");
                break;
            case "warning":
                body.getStyleClass().add("dialog-warning");
                break;
            case "info":
                body.getStyleClass().add("dialog-info");
                break;
        }

        JFXButton ok = new JFXButton("موافق");
        ok.getStyleClass().add("dialog-button-ok");

        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(heading);
        layout.setBody(body);
        layout.getStyleClass().add("dialog");

        // The dialog is laid over rootPane, so that StackPane must have been injected. show
        // returns at once, so callers go on running while the dialog is still open; saveOrUpdate,
        // for example, reloads the table behind its success message.
        JFXDialog dialog = new JFXDialog(rootPane, layout, JFXDialog.DialogTransition.CENTER);
        ok.setOnAction(e -> dialog.close());
        layout.setActions(ok);
        dialog.show();
    }

    /**
     * Confirmation variant. With isConfirmation true it shows OK and Cancel, and onConfirm runs
     * only after OK has closed the dialog. When customContent is given it replaces the text body,
     * and message is ignored.
     */
    private void showMessage(String title, String message, boolean isConfirmation, Runnable onConfirm, javafx.scene.Node customContent) {
        Label heading = new Label(title);
        heading.getStyleClass().add("dialog-heading");

        Label body = null;
        if (customContent == null) {
            body = new Label(message);
            body.getStyleClass().add("dialog-body");
        }

        JFXButton ok = new JFXButton("موافق");
        ok.getStyleClass().add("dialog-button-ok");

        JFXButton cancel = new JFXButton("إلغاء");
        cancel.getStyleClass().add("dialog-button-cancel");

        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(heading);
        layout.setBody(customContent != null ? customContent : body);
        layout.getStyleClass().add("dialog");

        JFXDialog dialog = new JFXDialog(rootPane, layout, JFXDialog.DialogTransition.CENTER);

        if (isConfirmation) {
            ok.setOnAction(e -> {
                dialog.close();
                // A null onConfirm lets OK simply close the dialog.
                if (onConfirm != null) {
                    onConfirm.run();
                }
            });
            cancel.setOnAction(e -> dialog.close());
            layout.setActions(ok, cancel);
        } else {
            ok.setOnAction(e -> dialog.close());
            layout.setActions(ok);
        }

        dialog.show();
    }

    /**
     * Clears any existing items first, so calling this again does not duplicate entries. A null
     * menu fails with an IllegalStateException rather than a NullPointerException later.
     */
    private void fillMenu(MenuButton menu, String[] items, java.util.function.Consumer<String> onSelect) {
        if (menu == null) {
            throw new IllegalStateException("قائمة منيو غير موجودة في FXML.");
        }
        menu.getItems().clear();
        for (String s : items) {
            MenuItem mi = new MenuItem(s);
            // The loop variable s is captured separately on each pass, so each item hands its own
            // label to onSelect.
            mi.setOnAction(ev -> onSelect.accept(s));
            menu.getItems().add(mi);
        }
    }

    private void loadSections() {
        sectionList.clear();
        // Inner joins mean only links whose section, class and subject all exist are listed. GLOB
        // '[0-9]*' matches names that start with a digit, and CAST turns them into integers so "2"
        // sorts before "10". Other names get NULL, which SQLite sorts first in ascending order,
        // and the final plain section_name term orders them as text and breaks ties.
        String sql = "SELECT ss.id AS id, s.name AS subject_name, c.name AS class_name, sec.name AS section_name "
            + "FROM section_subjects ss "
            + "JOIN sections sec ON ss.section_id = sec.id "
            + "JOIN classes c   ON sec.class_id = c.id "
            + "JOIN subjects s  ON ss.subject_id = s.id "
            + "ORDER BY subject_name ASC, class_name ASC, "
            + "CASE WHEN section_name GLOB '[0-9]*' THEN CAST(section_name AS INTEGER) END, "
            + "section_name";
        // sectionList was cleared before the query runs. After a failed connect or query, a table
        // already bound to it shows no rows, and an error dialog is shown.
        try (Connection conn = SqliteConnection.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                sectionList.add(new ModelSectionTable(
                    rs.getInt("id"),
                    rs.getString("subject_name"),
                    rs.getString("class_name"),
                    rs.getString("section_name")
                ));
            }
            sectionTable.setItems(sectionList);
        } catch (SQLException ex) {
            showMessage("خطأ", "فشل تحميل البيانات: " + ex.getMessage(), "error");
        }
    }

    private void saveOrUpdate() {
        String subjectName = selectedSubject;
        String className   = selectedClass;
        String sectionName = selectedSection;

        // Checks run in the order subject, class, section. The first missing value shows a warning
        // and nothing is written.
        if (subjectName == null || subjectName.isEmpty()) {
            showMessage("تنبيه", "الرجاء اختيار المادة أولًا !", "warning");
            return;
        }
        if (className == null || className.isEmpty()) {
            showMessage("تنبيه", "الرجاء اختيار الصف أولًا !", "warning");
            return;
        }
        if (sectionName == null || sectionName.isEmpty()) {
            showMessage("تنبيه", "الرجاء اختيار الفصل أولًا !", "warning");
            return;
        }

        try (Connection conn = SqliteConnection.connect()) {
            // Turning auto-commit off puts the name lookups, any new rows they create, and the
            // insert or update into one transaction. A later failure rolls back a newly created
            // subject or class together with the rest.
            conn.setAutoCommit(false);
            try {
                int subjectId = getOrCreateSubjectId(conn, subjectName);
                int classId   = getOrCreateClassId(conn, className);
                // Sections are matched by class id and name together, so section "3" of two
                // different classes are two separate rows.
                int sectionId = getOrCreateSectionId(conn, classId, sectionName);

                if (editingId == null) {
                    // Insert
                    String insertSql = "INSERT OR IGNORE INTO section_subjects(section_id, subject_id) VALUES (?, ?)";
                    try (PreparedStatement statement = conn.prepareStatement(insertSql)) {
                        statement.setInt(1, sectionId);
                        statement.setInt(2, subjectId);
                        int affected = statement.executeUpdate();
                        // Zero affected rows means the insert was ignored, i.e. the row was
                        // rejected rather than added, so the save ends with the warning.
                        if (affected == 0) {
                            showMessage("تنبيه", "هذا السجل موجود مسبقًا.", "warning");
                            // This return skips the commit. The finally block still turns
                            // auto-commit back on, and under JDBC rules that commits any subject,
                            // class or section rows the lookups created before the insert was
                            // ignored.
                            return;
                        }
                    }
                } else {
                    // Update
                    String updateSql = "UPDATE section_subjects SET section_id = ?, subject_id = ? WHERE id = ?";
                    try (PreparedStatement statement = conn.prepareStatement(updateSql)) {
                        statement.setInt(1, sectionId);
                        statement.setInt(2, subjectId);
                        statement.setInt(3, editingId);
                        statement.executeUpdate();
                    }
                }

                conn.commit();
                // editingId is read here, before the next line clears it, to choose between the
                // add and the edit success text.
                showMessage("✔ تأكيد", editingId == null ? "تمت الإضافة بنجاح .." : "تم التعديل بنجاح ..", "success");
                editingId = null;
                // The table is reloaded first so it shows the saved row; resetForm then clears the
                // selection and the editing state.
                loadSections();
                resetForm();

            } catch (SQLException ex) {
                // The rollback also undoes any subject, class or section rows that the getOrCreate
                // helpers inserted during this save.
                conn.rollback();
                // SQLite reports constraint violations with UNIQUE in the message, so such
                // failures, for example an update onto an existing pair, are shown as a duplicate
                // warning rather than an error.
                if (ex.getMessage() != null && ex.getMessage().contains("UNIQUE")) {
                    showMessage("تنبيه", "هذا السجل موجود مسبقًا.", "warning");
                } else {
                    showMessage("خطأ", "فشل حفظ البيانات: " + ex.getMessage(), "error");
                }
            } finally {
                // Runs on every path out of the inner try, including the early return after an
                // ignored insert, before the connection is closed.
                conn.setAutoCommit(true);
            }
        } catch (SQLException connectException) {
            // Besides connect failures, this also catches exceptions thrown by rollback or
            // setAutoCommit in the inner handlers.
            showMessage("خطأ", "تعذر فتح الاتصال: " + connectException.getMessage(), "error");
        }
    }

    private void deleteSelected() {
        ModelSectionTable sel = sectionTable.getSelectionModel().getSelectedItem();
        if (sel == null) {
            // Delete needs a selected row, because the id and names come from the selected
            // ModelSectionTable.
            showMessage("تنبيه", "الرجاء اختيار سجل من الجدول أولًا !", "warning");
            return;
        }

        // Show confirmation dialog
        showMessage("❌ تأكيد الحذف",
            "هل تريد حذف: المادة " + sel.getSubjectName() +
            " — الصف " + sel.getClassName() +
            " — الفصل " + sel.getSectionName() + " ؟",
            true,
            () -> {
                // Logic when user clicks OK
                try (Connection conn = SqliteConnection.connect()) {
                    // sel is captured when Delete is clicked, so the row removed is the one named
                    // in the prompt even if the selection changes while the dialog is open. The
                    // link deletion and the pruning share one transaction, so a failure during
                    // pruning also brings back the deleted link.
                    conn.setAutoCommit(false);
                    try {
                        // 1) delete subject-section row
                        String del = "DELETE FROM section_subjects WHERE id = ?";
                        try (PreparedStatement statement = conn.prepareStatement(del)) {
                            statement.setInt(1, sel.getId());
                            statement.executeUpdate();
                        }

                        // 2) cleanup if orphan
                        cleanupIfOrphanClassSection(conn, sel.getClassName(), sel.getSectionName());

                        conn.commit();
                        // The table is reloaded after the commit, so a section or class pruned in
                        // the cleanup no longer appears.
                        showMessage("✔ تأكيد", "تم حذف السجل بنجاح ..", "info");
                        loadSections();
                        resetForm();

                    } catch (SQLException ex) {
                        conn.rollback();
                        // Rolling back leaves both the link and any section or class rows exactly
                        // as they were before the delete.
                        showMessage("خطأ", "فشل حذف السجل: " + ex.getMessage(), "error");
                    } finally {
                        conn.setAutoCommit(true);
                    }
                } catch (SQLException connectException) {
                    showMessage("خطأ", "تعذر فتح الاتصال: " + connectException.getMessage(), "error");
                }
            },
            null // No custom content needed, uses default body
        );
    }

    private void resetForm() {
        // The placeholder captions here match the null fallbacks used by the row-click handler.
        subjectMenu.setText("المادة");
        classMenu.setText("الصف");
        sectionMenu.setText("الفصل");
        selectedSubject = null;
        selectedClass = null;
        selectedSection = null;
        sectionTable.getSelectionModel().clearSelection();
        // Clearing editingId makes the next save an insert.
        editingId = null;
    }

    // ===================== DB helpers (create if not exists) =====================
    private int getOrCreateSubjectId(Connection conn, String subjectName) throws SQLException {
        // null means "not found yet", which keeps a missing row apart from any real integer id.
        // The lookup is by exact name, and LIMIT 1 takes a single row if names repeat.
        Integer id = null;
        try (PreparedStatement query = conn.prepareStatement("SELECT id FROM subjects WHERE name = ? LIMIT 1")) {
            query.setString(1, subjectName);
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) {
                    id = rows.getInt(1);
                }
            }
        }
        if (id != null) {
            return id;
        }

        // Reached only when no row matched. The generated key of the new row is returned, and a
        // driver that returns no key ends in the SQLException below, which the caller's rollback
        // handles.
        try (PreparedStatement ins = conn.prepareStatement("INSERT INTO subjects(name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
            ins.setString(1, subjectName);
            ins.executeUpdate();
            try (ResultSet keys = ins.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        }
        throw new SQLException("Failed to create subject");
    }

    /**
     * Same lookup-then-insert steps as getOrCreateSubjectId, keyed on the class name in the
     * classes table.
     */
    private int getOrCreateClassId(Connection conn, String className) throws SQLException {
        Integer id = null;
        try (PreparedStatement query = conn.prepareStatement("SELECT id FROM classes WHERE name = ? LIMIT 1")) {
            query.setString(1, className);
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) {
                    id = rows.getInt(1);
                }
            }
        }
        if (id != null) {
            return id;
        }

        try (PreparedStatement ins = conn.prepareStatement("INSERT INTO classes(name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
            ins.setString(1, className);
            ins.executeUpdate();
            try (ResultSet keys = ins.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        }
        throw new SQLException("Failed to create class");
    }

    /**
     * Sections belong to a class: both the lookup and the insert use classId together with the
     * name, so the same name under another class creates a new section.
     */
    private int getOrCreateSectionId(Connection conn, int classId, String sectionName) throws SQLException {
        Integer id = null;
        try (PreparedStatement query = conn.prepareStatement("SELECT id FROM sections WHERE class_id = ? AND name = ? LIMIT 1")) {
            query.setInt(1, classId);
            query.setString(2, sectionName);
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) {
                    id = rows.getInt(1);
                }
            }
        }
        if (id != null) {
            return id;
        }

        try (PreparedStatement ins = conn.prepareStatement("INSERT INTO sections(class_id, name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ins.setInt(1, classId);
            ins.setString(2, sectionName);
            ins.executeUpdate();
            try (ResultSet keys = ins.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        }
        throw new SQLException("Failed to create section");
    }

    /**
     * The deleted table row carries only names, so they are turned back into ids first; a missing
     * class or section ends the cleanup without changes. Example: removing the only subject link
     * of section "2" in a class, with no students in that section, deletes the section, and if it
     * was the class's last section the class is deleted too.
     */
    private void cleanupIfOrphanClassSection(Connection conn, String className, String sectionName) throws SQLException {
        Integer classId = null;
        try (PreparedStatement query = conn.prepareStatement("SELECT id FROM classes WHERE name = ? LIMIT 1")) {
            query.setString(1, className);
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) {
                    classId = rows.getInt(1);
                }
            }
        }
        if (classId == null) {
            return;
        }

        Integer sectionId = null;
        try (PreparedStatement sectionQuery = conn.prepareStatement("SELECT id FROM sections WHERE class_id = ? AND name = ? LIMIT 1")) {
            sectionQuery.setInt(1, classId);
            sectionQuery.setString(2, sectionName);
            try (ResultSet rows = sectionQuery.executeQuery()) {
                if (rows.next()) {
                    sectionId = rows.getInt(1);
                }
            }
        }
        if (sectionId == null) {
            return;
        }

        int cntMap = 0;
        try (PreparedStatement mapQuery = conn.prepareStatement("SELECT COUNT(*) FROM section_subjects WHERE section_id = ?")) {
            mapQuery.setInt(1, sectionId);
            try (ResultSet rows = mapQuery.executeQuery()) {
                if (rows.next()) {
                    cntMap = rows.getInt(1);
                }
            }
        }
        // Any subject still linked to the section keeps it.
        if (cntMap > 0) {
            return;
        }

        int cntStudents = 0;
        try (PreparedStatement studentQuery = conn.prepareStatement("SELECT COUNT(*) FROM students WHERE section_id = ?")) {
            studentQuery.setInt(1, sectionId);
            try (ResultSet rows = studentQuery.executeQuery()) {
                if (rows.next()) {
                    cntStudents = rows.getInt(1);
                }
            }
        }
        // Students assigned to the section also keep it.
        if (cntStudents > 0) {
            return;
        }

        // Reached only when the section has no subject links and no students.
        try (PreparedStatement del = conn.prepareStatement("DELETE FROM sections WHERE id = ?")) {
            del.setInt(1, sectionId);
            del.executeUpdate();
        }

        // The count runs on the same connection inside the same transaction, so it already sees
        // the section just deleted. Subjects are never pruned here.
        int cntSections = 0;
        try (PreparedStatement secCnt = conn.prepareStatement("SELECT COUNT(*) FROM sections WHERE class_id = ?")) {
            secCnt.setInt(1, classId);
            try (ResultSet rows = secCnt.executeQuery()) {
                if (rows.next()) {
                    cntSections = rows.getInt(1);
                }
            }
        }
        // The class is removed only when no section of it remains.
        if (cntSections == 0) {
            try (PreparedStatement deleteClass = conn.prepareStatement("DELETE FROM classes WHERE id = ?")) {
                deleteClass.setInt(1, classId);
                deleteClass.executeUpdate();
            }
        }
    }
}
