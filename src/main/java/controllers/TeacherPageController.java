/*
 * Keeps one teacher record, the row with id 1 in the teachers table, in a form and a one-row
 * table. initialize binds the columns and button handlers, then calls loadTeacher to read that row
 * into teacherList and set selectedId. saveTeacher upserts row 1 from the text fields.
 * deleteTeacher asks for confirmation and then deletes the row whose id is selectedId. Both reload
 * the table and clear the form afterward. selectedId is shared state where -1 means nothing is
 * chosen, so the user must click the table row again before a delete can pass its check.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import helpers.ModelTeacherTable;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;

import main.SqliteConnection;

public class TeacherPageController implements Initializable {

    @FXML
    private StackPane rootPane;

    @FXML
    private TextField teacherSchool;
    @FXML
    private TextField teacherName;
    @FXML
    private JFXButton btnSave;
    @FXML
    private JFXButton btnDelete;
    @FXML
    private JFXButton btnReset;

    @FXML
    private TableView<ModelTeacherTable> teacherTable;
    @FXML
    private TableColumn<ModelTeacherTable, String> schoolCol;
    @FXML
    private TableColumn<ModelTeacherTable, String> teacherCol;

    /**
     * Backs the table. It holds at most one row, because loadTeacher clears it before adding the
     * single result.
     */
    private ObservableList<ModelTeacherTable> teacherList = FXCollections.observableArrayList();

    /**
     * Set to 1 by loadTeacher or a row click, and set back to -1 by resetForm or when no row
     * exists. deleteTeacher refuses to run while it is -1.
     */
    private int selectedId = -1;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // إعداد الأعمدة
        schoolCol.setCellValueFactory(new PropertyValueFactory<>("schoolName"));
        // PropertyValueFactory reads these names through ModelTeacherTable's getters, such as
        // getSchoolName(), so renaming a getter empties its column.
        teacherCol.setCellValueFactory(new PropertyValueFactory<>("teacherName"));

        // ضبط عرض الأعمدة
        teacherTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // With the unconstrained policy, the two fixed 238-pixel widths are kept rather than
        // stretched to fill the table.
        schoolCol.setPrefWidth(238);
        teacherCol.setPrefWidth(238);

        // تحميل بيانات المعلم الوحيدة
        loadTeacher();

        // الأحداث
        btnSave.setOnAction(e -> saveTeacher());
        btnDelete.setOnAction(e -> deleteTeacher());
        btnReset.setOnAction(e -> resetForm());

        // عند اختيار المعلم من الجدول (احتمال يكون واحد فقط)
        teacherTable.setOnMouseClicked(e -> {
            ModelTeacherTable selected = teacherTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                // Hard-coded to 1 to match the id used by every query here, since the row model
                // carries no id of its own.
                selectedId = 1; // لأن هذا سجل وحيد
                teacherSchool.setText(selected.getSchoolName());
                teacherName.setText(selected.getTeacherName());
            }
        });
    }

    /**
     * Shows a one-button dialog over rootPane. The type string only adds a matching style class,
     * so an unrecognised type still shows with the base body style.
     */
    private void showMessage(String title, String message, String type) {

        Label heading = new Label(title);
        heading.getStyleClass().add("dialog-heading");

        Label body = new Label(message);
        body.getStyleClass().add("dialog-body");

        switch (type) {
            case "success" -> body.getStyleClass().add("dialog-success");
            case "error" -> body.getStyleClass().add("dialog-error");
            case "warning" -> body.getStyleClass().add("dialog-warning");
            case "info" -> body.getStyleClass().add("dialog-info");
        }

        JFXButton ok = new JFXButton("موافق");
        ok.getStyleClass().add("dialog-button-ok");

        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(heading);
        layout.setBody(body);
        layout.getStyleClass().add("dialog");

        JFXDialog dialog = new JFXDialog(rootPane, layout, JFXDialog.DialogTransition.CENTER);

        ok.setOnAction(e -> dialog.close());
        layout.setActions(ok);
        dialog.show();
    }
    
    /**
     * Confirmation variant. When customContent is given it replaces the message label as the body.
     * When isConfirmation is false this behaves like the simple overload with OK only.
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
            // The dialog is closed before onConfirm runs, so any message dialog that the callback
            // opens is not shown beneath a still-open confirmation.
            ok.setOnAction(e -> {
                dialog.close();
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
    
    private void loadTeacher() {
        teacherList.clear();
        // Only row 1 is ever read, so any other rows in the table are never shown.
        String sql = "SELECT id, name, school_name FROM teachers WHERE id = 1";
        try (Connection conn = SqliteConnection.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                teacherList.add(new ModelTeacherTable(
                        rs.getString("school_name"),
                        rs.getString("name")
                ));

                // Records that a row exists. On a fresh load the text fields are still empty, so
                // deleteTeacher's field checks still fail until the row is clicked.
                selectedId = rs.getInt("id"); // حفظ id المعلم
            } else {
                // لا يوجد معلم
                selectedId = -1;

            }

            // Setting the same list again on each load does no harm. The cleared list leaves the
            // table empty when no row is found.
            teacherTable.setItems(teacherList);

        } catch (Exception e) {
            // If the query fails, the list has already been cleared, so the table shows nothing
            // alongside the error dialog.
            showMessage(
                    "خطأ",
                    "حدث خطأ أثناء تحميل بيانات المعلم: " + e.getMessage(),
                    "error"
            );
        }
    }

    private void saveTeacher() {
        String school = teacherSchool.getText().trim();
        String teacher = teacherName.getText().trim();

        // Values are trimmed first, so input made only of spaces counts as empty and nothing is
        // written.
        if (school.isEmpty() || teacher.isEmpty()) {
            showMessage(
                    "رسالة تنبيه:",
                    "يجب كتابة اسم المدرسة واسم المعلم/ة !",
                    "warning"
            );
            return;
        }

        // Upsert on id 1: the first save inserts the row, and later saves hit the id conflict and
        // overwrite both columns with the new values. The table therefore never holds more than
        // this one teacher.
        String sql = "INSERT INTO teachers (id, name, school_name) VALUES (1, ?, ?) "
                + "ON CONFLICT(id) DO UPDATE SET name = excluded.name, school_name = excluded.school_name";

        try (Connection conn = SqliteConnection.connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Parameter order follows the VALUES list, with name first and then school_name, which
            // is the reverse of the field order above.
            pstmt.setString(1, teacher);
            pstmt.setString(2, school);
            pstmt.executeUpdate();

            showMessage(
                    "رسالة تأكيد:",
                    "تم حفظ البيانات بنجاح ..",
                    "success"
            );

            // loadTeacher sets selectedId to 1, and resetForm then sets it to -1, so the row must
            // be clicked again before deleting.
            loadTeacher(); // إعادة تحميل في الجدول
            resetForm();

        } catch (Exception e) {
            showMessage(
                    "رسالة تنبيه:",
                    "حدث خطأ أثناء الحفظ: " + e.getMessage(),
                    "error"
            );
        }
    }

    private void deleteTeacher() {
        // All three checks must pass. A row must have been clicked or loaded, and both fields must
        // hold text after trimming.
        if (selectedId != -1
                && !teacherName.getText().trim().isEmpty()
                && !teacherSchool.getText().trim().isEmpty()) {

            // جلب الاسم والمدرسة الحالية في الحقول
            String teacherNameValue = teacherName.getText().trim();
            String schoolNameValue = teacherSchool.getText().trim();

            showMessage(
                    "❌ تأكيد الحذف",
                    "هل تريد حذف المعلم: " + teacherNameValue
                    + " من المدرسة: " + schoolNameValue + " ؟",
                    true,
                    () -> {
                        String sql = "DELETE FROM teachers WHERE id = ?";
                        try (Connection conn = SqliteConnection.connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

                            // selectedId is read when OK is clicked, not when the dialog opens,
                            // because the lambda reads the field through this.
                            pstmt.setInt(1, selectedId);
                            int deleted = pstmt.executeUpdate();

                            // A count of zero means no row with that id existed, for example if it
                            // was already deleted, so a warning is shown instead of success.
                            if (deleted > 0) {
                                showMessage(
                                        "رسالة تأكيد:",
                                        "تم حذف بيانات المعلم بنجاح ..",
                                        "success"
                                );
                            } else {
                                showMessage(
                                        "رسالة تنبيه:",
                                        "لم يتم العثور على بيانات المعلم !",
                                        "warning"
                                );
                            }

                            // After the delete, loadTeacher finds no row, empties the table and
                            // sets selectedId to -1, and resetForm clears the fields.
                            loadTeacher(); // إعادة تحميل في الجدول
                            resetForm();

                        } catch (Exception e) {
                            showMessage(
                                    "رسالة تنبيه:",
                                    "حدث خطأ أثناء الحذف: " + e.getMessage(),
                                    "error"
                            );
                        }
                    },
                    null
            );

        } else {
            // إذا لم يكن هناك مدرسة أو معلم مختار لحذفه
            showMessage(
                    "رسالة تنبيه:",
                    "لم يتم تحديد معلم لحذفه !",
                    "warning"
            );
        }
    }

    /**
     * Clears the form and the table selection and sets selectedId back to the -1 sentinel, which
     * blocks deleteTeacher until a row is clicked again.
     */
    private void resetForm() {
        teacherSchool.clear();
        teacherName.clear();
        teacherTable.getSelectionModel().clearSelection();
        selectedId = -1;
    }

}
