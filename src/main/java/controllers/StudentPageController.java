/*
 * Manages a student roster screen backed by SQLite. The user picks a class, then one of its
 * sections, and the table lists that section's students. Each pick clears the selection and text
 * area so data from the previous choice is not edited. The text area doubles as input: with no row
 * selected, Save inserts one student per line; with a row selected, Save renames that student and
 * Delete removes it; with no row selected, Delete empties the whole section after confirmation.
 * The chosen class, chosen section and selected student are fields read by every handler, and each
 * database call opens its own connection.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import helpers.ModelStudentTable;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import main.SqliteConnection;

public class StudentPageController implements Initializable {

    @FXML private StackPane rootPane;
    @FXML private MenuButton classMenu;
    @FXML private MenuButton sectionMenu;
    @FXML private TextArea studentNamesArea;
    @FXML private JFXButton btnSave, btnDelete, btnReset;
    @FXML private TableView<ModelStudentTable> studentsTable;
    @FXML private TableColumn<ModelStudentTable, String> colStudent;

    /**
     * Bound to the table in initialize, so studentsTable.getItems() returns this same list and
     * clearing either empties both; the empty check in deleteStudents depends on that.
     */
    private final ObservableList<ModelStudentTable> studentList = FXCollections.observableArrayList();
    /**
     * Null until a class item is picked; saveStudents and the bulk delete refuse to run while this
     * or choosenSection is null.
     */
    private String choosenClass = null;
    private String choosenSection = null;
    /**
     * Set by a table click; when non-null, saveStudents updates this row and deleteStudents
     * deletes only it instead of acting on the whole section.
     */
    private ModelStudentTable selectedStudent = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colStudent.setCellValueFactory(new PropertyValueFactory<>("studentName"));
        studentsTable.setItems(studentList);
        // Unconstrained resizing lets the single column keep its fixed preferred width of 476.
        studentsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        colStudent.setPrefWidth(476);

        // Fills the class menu once; sections and students are loaded later by the menu item
        // handlers.
        loadClasses();

        btnSave.setOnAction(e -> saveStudents());
        btnDelete.setOnAction(e -> deleteStudents());
        btnReset.setOnAction(e -> resetForm());

        // Reads the selection on each click and copies the name into the text area, so Save then
        // edits that row; a click that leaves nothing selected sets selectedStudent to null but
        // keeps the text.
        studentsTable.setOnMouseClicked(e -> {
            selectedStudent = studentsTable.getSelectionModel().getSelectedItem();
            if (selectedStudent != null) {
                studentNamesArea.setText(selectedStudent.getStudentName());
            }
        });
    }

    // ── Dialogs ──────────────────────────────────────────────────────────

    private void showMessage(String title, String message, String type) {
        // Shows a dialog with a single OK button over rootPane; type picks an extra style class
        // for the body, and any value other than the four listed adds none.
        Label heading = new Label(title);
        heading.getStyleClass().add("dialog-heading");

        Label body = new Label(message);
        body.getStyleClass().add("dialog-body");
        switch (type) {
            case "success": body.getStyleClass().add("dialog-success"); break;
            case "error":   body.getStyleClass().add("dialog-error"); break;
            case "warning": body.getStyleClass().add("dialog-warning"); break;
            case "info":    body.getStyleClass().add("dialog-info"); break;
        }

        JFXButton ok = new JFXButton("موافق");
        ok.getStyleClass().add("dialog-button-ok");

        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(heading);
        layout.setBody(body);
        layout.getStyleClass().add("dialog");

        // Created before the button handler is set so the lambda can capture it to close it.
        JFXDialog dialog = new JFXDialog(rootPane, layout, JFXDialog.DialogTransition.CENTER);
        ok.setOnAction(e -> dialog.close());
        layout.setActions(ok);
        dialog.show();
    }

    /**
     * Variant that can ask for confirmation: customContent, when given, replaces the text body,
     * and with isConfirmation the callback runs only from OK, after the dialog is closed, while
     * Cancel just closes; every caller here passes null content.
     */
    private void showMessage(String title, String message, boolean isConfirmation, Runnable onConfirm, Node customContent) {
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
            ok.setOnAction(e -> { dialog.close(); if (onConfirm != null) onConfirm.run(); });
            cancel.setOnAction(e -> dialog.close());
            layout.setActions(ok, cancel);
        } else {
            ok.setOnAction(e -> dialog.close());
            layout.setActions(ok);
        }
        dialog.show();
    }

    // ── Load classes ────────────────────────────────────────────────────

    private void loadClasses() {
        // Resets every dependent choice before rebuilding the menu, because an old section,
        // selection or list would belong to a class that is no longer chosen.
        classMenu.getItems().clear();
        choosenClass = null;
        choosenSection = null;
        sectionMenu.setText("الفصل");
        selectedStudent = null;
        studentsTable.getItems().clear();
        studentNamesArea.clear();

        String sql = "SELECT name FROM classes ORDER BY name ASC";
        try (Connection connection = SqliteConnection.connect();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rows = statement.executeQuery()) {

            while (rows.next()) {
                String className = rows.getString("name");
                MenuItem item = new MenuItem(className);
                // Each item captures its own className; choosing it clears section, selection and
                // list before loading that class's sections, so no student of the previous class
                // stays editable.
                item.setOnAction(e -> {
                    choosenClass = className;
                    classMenu.setText(className);
                    choosenSection = null;
                    sectionMenu.setText("الفصل");
                    selectedStudent = null;
                    studentsTable.getItems().clear();
                    studentNamesArea.clear();
                    loadSectionsForClass(className);
                });
                classMenu.getItems().add(item);
            }
        } catch (SQLException ex) {
            showMessage("رسالة خطأ:", "فشل تحميل الصفوف: " + ex.getMessage(), "error");
        }
    }

    /**
     * Rebuilds the section menu for one class name and clears the section choice, selection, list
     * and text that belonged to the previous one.
     */
    private void loadSectionsForClass(String className) {
        sectionMenu.getItems().clear();
        sectionMenu.setText("الفصل");
        choosenSection = null;
        selectedStudent = null;
        studentsTable.getItems().clear();
        studentNamesArea.clear();

        // Numeric-looking names sort by their integer value, while other names get NULL, which
        // SQLite sorts first, and then fall back to text order; example: sections 10, 2 and A come
        // out as A, 2, 10.
        String sql =
            "SELECT sec.name AS section_name " +
            "FROM sections sec JOIN classes c ON c.id = sec.class_id " +
            "WHERE c.name = ? ORDER BY CASE WHEN sec.name GLOB '[0-9]*' THEN CAST(sec.name AS INTEGER) END, sec.name";
        try (Connection connection = SqliteConnection.connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, className);
            // The ResultSet is not a try resource; it is closed together with its statement when
            // the block ends.
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                String sectionName = rows.getString("section_name");
                MenuItem item = new MenuItem(sectionName);
                // Choosing a section keeps the class and reloads students for the pair now held in
                // the fields.
                item.setOnAction(e -> {
                    choosenSection = sectionName;
                    sectionMenu.setText(sectionName);
                    selectedStudent = null;
                    studentNamesArea.clear();
                    loadStudents();
                });
                sectionMenu.getItems().add(item);
            }
        } catch (SQLException ex) {
            showMessage("رسالة خطأ:", "فشل تحميل الفصول: " + ex.getMessage(), "error");
        }
    }

    // ── Load students ───────────────────────────────────────────────────

    private void loadStudents() {
        // The list is emptied before the null check, so a call without both choices leaves an
        // empty table.
        studentList.clear();
        if (choosenClass == null || choosenSection == null) return;

        String sql =
            "SELECT st.id, st.name, c.name AS class_name, sec.name AS section_name " +
            "FROM students st " +
            "JOIN sections sec ON st.section_id = sec.id " +
            "JOIN classes  c   ON sec.class_id = c.id " +
            "WHERE c.name = ? AND sec.name = ? ORDER BY st.name ASC";

        try (Connection connection = SqliteConnection.connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(1, choosenClass);
            statement.setString(2, choosenSection);
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                // Each row becomes a table model holding the id that the update and delete
                // statements use later.
                studentList.add(new ModelStudentTable(
                    rows.getInt("id"),
                    rows.getString("name"),
                    rows.getString("class_name"),
                    rows.getString("section_name")
                ));
            }
            // Re-binds the same list the table already shows.
            studentsTable.setItems(studentList);
        } catch (SQLException ex) {
            showMessage("رسالة خطأ:", "فشل تحميل الطلاب: " + ex.getMessage(), "error");
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private Integer getOrCreateClassSectionId(Connection connection, String className, String sectionName) throws SQLException {
        // Finds the class id by name and inserts the class if it is absent, then does the same for
        // the section under that class id, returning the section id. New ids come from generated
        // keys, and an id stays null if no key is returned. Example: for an existing class and a
        // new section, one select finds the class and the section insert supplies the returned id.
        Integer classId = null;
        try (PreparedStatement statement = connection.prepareStatement("SELECT id FROM classes WHERE name=?")) {
            statement.setString(1, className);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) classId = rows.getInt("id");
            }
        }
        if (classId == null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO classes(name) VALUES(?)", Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, className);
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) classId = keys.getInt(1);
                }
            }
        }

        Integer sectionId = null;
        try (PreparedStatement statement = connection.prepareStatement("SELECT id FROM sections WHERE class_id=? AND name=?")) {
            statement.setInt(1, classId);
            statement.setString(2, sectionName);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) sectionId = rows.getInt("id");
            }
        }
        if (sectionId == null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO sections(class_id, name) VALUES(?,?)", Statement.RETURN_GENERATED_KEYS)) {
                statement.setInt(1, classId);
                statement.setString(2, sectionName);
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (keys.next()) sectionId = keys.getInt(1);
                }
            }
        }
        return sectionId;
    }

    /**
     * Returns an empty string for null; otherwise removes each standalone occurrence of the four
     * listed words, collapses every whitespace run, newlines included, to one space and trims.
     * Example: "A  x  B", with x one of the listed words, becomes "A B". Callers treat an empty
     * result as no name.
     */
    private String cleanStudentName(String name) {
        if (name == null) return "";
        return name.replaceAll("\\b(بن|ابن|بنت|ابنت)\\b", "").replaceAll("\\s+", " ").trim();
    }

    // ── CRUD operations ────────────────────────────────────────────────

    private void saveStudents() {
        // Both choices are required in both modes, even in edit mode, which itself only uses the
        // student id.
        if (choosenClass == null) {
            showMessage("رسالة تنبيه:", "يجب اختيار الصف أولا !", "warning");
            return;
        }
        if (choosenSection == null) {
            showMessage("رسالة تنبيه:", "يجب اختيار الفصل أولا !", "warning");
            return;
        }

        // ── Edit mode ──
        if (selectedStudent != null) {
            // Edit mode treats the whole text area as one name, so extra lines typed here are
            // joined into that single name with spaces by cleanStudentName.
            String newName = cleanStudentName(studentNamesArea.getText().trim());
            if (newName.isEmpty()) {
                showMessage("رسالة تنبيه:", "يجب كتابة اسم الطالب !", "warning");
                return;
            }
            String sql = "UPDATE students SET name=? WHERE id=?";
            try (Connection connection = SqliteConnection.connect();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, newName);
                statement.setInt(2, selectedStudent.getId());
                statement.executeUpdate();
            } catch (SQLException ex) {
                showMessage("خطأ", "فشل تعديل الطالب: " + ex.getMessage(), "error");
                // Returns before clearing, so the typed name and selection stay for another
                // attempt.
                return;
            }
            showMessage("✔ تأكيد", "تم تعديل الطالب بنجاح ..", "success");
            // Reloads from the database so the table shows the stored, cleaned name.
            loadStudents();
            studentNamesArea.clear();
            selectedStudent = null;
            return;
        }

        // ── Insert new students ──
        String text = studentNamesArea.getText();
        // A text made only of whitespace counts as empty.
        if (text == null || text.trim().isEmpty()) {
            showMessage("تنبيه", "ادخل أسماء الطلاب اولا !", "warning");
            return;
        }

        // Splits on newline only; a trailing carriage return from pasted text is removed by the
        // trim before cleaning.
        String[] names = text.split("\n");
        try (Connection connection = SqliteConnection.connect()) {
            // Finds the ids of the chosen class and section, inserting whichever is missing.
            Integer sectionId = getOrCreateClassSectionId(connection, choosenClass, choosenSection);
            if (sectionId == null) {
                showMessage("خطأ", "تعذر تحديد (الصف/الفصل) المختار.", "error");
                // Returns without reloading or clearing the text area, so the typed names are
                // kept.
                return;
            }

            String insertSql = "INSERT INTO students(name, section_id) VALUES(?,?)";
            try (PreparedStatement statement = connection.prepareStatement(insertSql)) {
                // Each name is inserted on its own, so a duplicate (a UNIQUE failure) is skipped
                // and the names after it are still saved. added counts the rows really inserted.
                int added = 0;
                // Example: lines "A", "" and "B", with B already in the section, insert A so added
                // is 1, skip the blank line and set duplicate; the warning is then shown and the
                // count of 1 is not.
                boolean duplicate = false;
                for (String name : names) {
                    String student = cleanStudentName(name.trim());
                    if (student.isEmpty()) continue;
                    statement.setString(1, student);
                    statement.setInt(2, sectionId);
                    try {
                        statement.executeUpdate();
                        added++;
                    } catch (SQLException ex) {
                        // Only an error whose message mentions UNIQUE counts as a duplicate; any
                        // other error leaves the loop and reaches the outer catch, skipping the
                        // reload and the clearing of the text area.
                        if (ex.getMessage() == null || !ex.getMessage().contains("UNIQUE")) throw ex;
                        duplicate = true;
                    }
                }
                // The duplicate warning takes priority over the success count.
                if (duplicate) {
                    showMessage("تنبيه", "بعض الأسماء مكرّرة في هذا الفصل وتم تجاهلها.", "warning");
                } else if (added > 0) {
                    showMessage("✔ تأكيد", "تم إضافة " + added + " طالب/طالبة ..", "success");
                } else {
                    showMessage("تنبيه", "لا توجد أسماء صالحة للإضافة.", "warning");
                }
            }
            loadStudents();
            studentNamesArea.clear();

        } catch (SQLException ex) {
            // Handles UNIQUE failures raised outside the loop, such as during the class or section
            // inserts.
            if (ex.getMessage() != null && ex.getMessage().contains("UNIQUE")) {
                showMessage("تنبيه", "بعض الأسماء مكرّرة في هذا الفصل وتم تجاهلها.", "warning");
            } else {
                showMessage("خطأ", "فشل إضافة الطلاب: " + ex.getMessage(), "error");
            }
        }
    }

    /**
     * Works in one of two modes, chosen by whether a row is selected; both ask for confirmation,
     * and the deletion happens only in the OK callback.
     */
    private void deleteStudents() {
        // Delete selected student
        if (selectedStudent != null) {
            // The name is captured now so the result message can show it after the row is gone.
            String studentName = selectedStudent.getStudentName();
            String msg = "هل تريد حذف الطالب:\n\n" + studentName + " ؟";
            showMessage("رسالة تأكيد:", msg, true, () -> {
                String sql = "DELETE FROM students WHERE id=?";
                try (Connection connection = SqliteConnection.connect();
                     PreparedStatement statement = connection.prepareStatement(sql)) {
                    // selectedStudent is read when OK is pressed, not when the dialog was opened.
                    statement.setInt(1, selectedStudent.getId());
                    statement.executeUpdate();
                    showMessage("رسالة تنبيه:", "تم حذف الطالب: " + studentName, "info");
                    loadStudents();
                    studentNamesArea.clear();
                    selectedStudent = null;
                } catch (SQLException ex) {
                    showMessage("رسالة خطأ:", "فشل حذف الطالب: " + ex.getMessage(), "error");
                }
            }, null);
            return;
        }

        // Delete all students in selected class & section
        if (choosenClass == null || choosenSection == null) {
            showMessage("رسالة تنبيه:", "حدد الطالب لحذفه او اختر الصف والفصل لحذفه !", "warning");
            return;
        }

        // studentList holds what the table shows, so this checks the loaded section without a
        // query.
        if (studentList.isEmpty()) {
            showMessage("رسالة تنبيه:", "لا يوجد طلاب في الصف: " + choosenClass + " والفصل: " + choosenSection, "warning");
            return;
        }

        showMessage("رسالة تأكيد:", "هل تريد حذف جميع الطلاب في الصف: " + choosenClass + " والفصل: " + choosenSection + " ؟", true, () -> {
            // The subquery turns the class and section names into one section id; if none matches
            // it yields NULL, no row equals it, and deleted is 0.
            String del =
                "DELETE FROM students WHERE section_id = (" +
                "  SELECT sec.id FROM sections sec " +
                "  JOIN classes c ON c.id = sec.class_id " +
                "  WHERE c.name = ? AND sec.name = ? LIMIT 1)";
            try (Connection connection = SqliteConnection.connect();
                 PreparedStatement statement = connection.prepareStatement(del)) {
                statement.setString(1, choosenClass);
                statement.setString(2, choosenSection);
                // executeUpdate returns the number of rows removed, which the message then
                // reports.
                int deleted = statement.executeUpdate();
                showMessage("رسالة تأكيد:", "تم حذف " + deleted + " طالب/طالبة.", "info");
                loadStudents();
            } catch (SQLException ex) {
                showMessage("رسالة خطأ:", "فشل الحذف الجماعي: " + ex.getMessage(), "error");
            }
        }, null);
    }

    /**
     * Clears choices, selection, text and list and restores both menus' placeholder labels; the
     * class menu items stay loaded, so a class can be picked again without a reload.
     */
    private void resetForm() {
        choosenClass = null;
        choosenSection = null;
        selectedStudent = null;
        classMenu.setText("الصف");
        sectionMenu.setText("الفصل");
        studentNamesArea.clear();
        studentList.clear();
        studentsTable.getSelectionModel().clearSelection();
    }
}
