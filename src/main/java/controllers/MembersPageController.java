/*
 * Drives one student's page for one subject. setStudentData fills the header labels, stores the
 * student id and subject, and rebuilds a row of buttons from the subject's items; each button
 * redraws contentBox with an attendance or grades table read from SQLite. The notes button opens a
 * modal window whose check boxes mirror rows of the notes table and are written back on save
 * through updateNoteStatus. The print button runs printStudentReport on a background thread, which
 * turns attendance counts, per-item grade totals and checked notes into parameters for a compiled
 * Jasper report and shows it in a viewer. Each query opens its own connection through
 * SqliteConnection.connect, and all of them read currentStudentId and currentSubject, so
 * setStudentData must run before any button is used.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.swing.JPanel;

import main.SqliteConnection;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.view.JasperViewer;

public class MembersPageController implements Initializable {
    @FXML
    private StackPane loadingOverlay; // غلاف تحميل

    @FXML
    private HBox buttonsBox;

    @FXML
    private VBox contentBox;

    @FXML
    private Label contentLabel;
    @FXML
    private Label nameLabel;
    @FXML
    private Label classLabel;
    @FXML
    private Label sectionLabel;
    @FXML
    private Label statusLabel;
    @FXML
    private ImageView studentImage;
    @FXML
    private Button notesButton;

    @FXML
    private Button printButton;
    
    @FXML
    private ProgressIndicator loadingSpinner; // دائرة تحميل

    /**
     * Set only by setStudentData and read by both table loaders, the notes window and the report;
     * until it runs the id is 0 and the subject null, and the queries would bind those as they
     * are.
     */
    private int currentStudentId;
    private String currentSubject;

    /**
     * Index 0 is kept for the attendance button and item buttons start at index 1, wrapping with
     * modulo, so with seven entries the seventh item (colorIndex 7, 7 % 7 = 0) reuses the
     * attendance color.
     */
    private static final String[] BUTTON_COLORS = {
        "#546E7A",  // رمادي مائل للأزرق - محايد ومريح
        "#F57C00",  // برتقالي
        "#8E24AA",  // بنفسجي
        "#43A047",  // أخضر
        "#1E88E5",  // أزرق
        "#FBC02D",  // ذهبي
        "#D81B60"   // وردي داكن
    };

    /**
     * Runs once after injection and wires only the two fixed buttons; item buttons are created
     * later, in loadItemsForSubject.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
   
			notesButton.setOnAction(e -> openNotesWindow());
			
			printButton.setOnAction(e -> {
			        // The overlay is shown on the FX thread before the worker starts, so it stays
			        // visible for the whole report build.
			        loadingOverlay.setVisible(true); // إظهار شاشة التحميل

			        // تشغيل المهمة في خيط منفصل عشان ما يجمّد الواجهة
			        new Thread(() -> {
			            try {
			                // printStudentReport catches its own exceptions, so this finally block
			                // mainly makes sure the overlay comes down after success or failure
			                // alike.
			                printStudentReport();
			            } finally {
			                // Hiding goes through runLater because this line runs on the worker
			                // thread, and scene-graph changes belong on the FX thread.
			                Platform.runLater(() -> loadingOverlay.setVisible(false));
			            }
			        }).start();
			    });
			
	}
    /**
     * The dialog attaches to whichever StackPane is passed in. A type other than the four listed
     * keeps only the base "dialog-body" class.
     */
    private void showMessageDialog(String title, String message, String type, StackPane container) {
        // setAll replaces the label's default style classes, so only the dialog classes from the
        // stylesheet apply.
        Label heading = new Label(title);
        heading.getStyleClass().setAll("dialog-heading");

        Label body = new Label(message);
        body.getStyleClass().setAll("dialog-body");

        // إضافة كلاس حسب نوع الرسالة
        switch (type) {
            case "success" -> body.getStyleClass().add("dialog-success");
            case "error" -> body.getStyleClass().add("dialog-error");
            case "warning" -> body.getStyleClass().add("dialog-warning");
            case "info" -> body.getStyleClass().add("dialog-info");
        }

        JFXButton ok = new JFXButton("موافق");
        ok.getStyleClass().setAll("dialog-button-ok");

        JFXDialogLayout layout = new JFXDialogLayout();
        layout.getStyleClass().add("dialog");
        layout.setHeading(heading);
        layout.setBody(body);

        // نعرض الديالوج فوق الحاوية المعطاة
        JFXDialog dialog = new JFXDialog(container, layout, JFXDialog.DialogTransition.CENTER);

        // The handler is attached only after the dialog exists, because the lambda needs the
        // dialog reference to close it.
        ok.setOnAction(e -> dialog.close());
        layout.setActions(ok);

        dialog.show();
    }

 // تعيين البيانات + الأزرار
    public void setStudentData(int studentId, String name, String clazz, String section, String status,Image image,String subjectName) {
        // The id and subject are stored before the buttons are built, since loadItemsForSubject,
        // the loaders it wires and the report all read these fields. The class and section labels
        // keep their prefixes, and printStudentReport passes those label texts on as they are:
        // class "3" reaches the report as "الصف: 3".
        this.currentStudentId = studentId;
        nameLabel.setText(name);
        classLabel.setText("الصف: " + clazz);
        sectionLabel.setText("الفصل: " + section);
        studentImage.setImage(image);
        this.currentSubject = subjectName;

        // Status is matched exactly; null, empty or any other value falls through to the gray
        // unregistered text.
        if ("حاضر".equals(status)) {
            statusLabel.setText("الحالة: حاضر");
            statusLabel.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
        } else if ("غائب".equals(status)) {
            statusLabel.setText("الحالة: غائب");
            statusLabel.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        } else {
            statusLabel.setText("الحالة: غير مسجل");
            statusLabel.setStyle("-fx-text-fill: gray; -fx-font-weight: bold;");
        }

        // Called last so the buttons are built for the subject just stored; each call replaces the
        // previous subject's buttons.
        loadItemsForSubject(currentSubject);

    }

    /**
     * Scales each RGB channel by factor and formats it back as uppercase hex, and the int cast
     * truncates: "#546E7A" at 0.8 gives 84→67, 110→88, 122→97, i.e. "#435861". Color.web throws
     * IllegalArgumentException on a string it cannot parse.
     */
    private String darkenHex(String hexColor, double factor) {
        Color color = Color.web(hexColor);
        int r = (int) Math.max(0, color.getRed() * 255 * factor);
        int g = (int) Math.max(0, color.getGreen() * 255 * factor);
        int b = (int) Math.max(0, color.getBlue() * 255 * factor);
        return String.format("#%02X%02X%02X", r, g, b);
    }
    /**
     * Builds two complete inline styles that differ only in background and swaps them on hover;
     * because setStyle replaces the whole inline style, each string repeats every property. The
     * darker shade is computed once here, not on each hover event.
     */
    private void applyButtonStyle(JFXButton btn, String baseColor) {
        String normalStyle = "-fx-background-color: " + baseColor + ";" +
                             "-fx-text-fill: white;" +
                             "-fx-font-weight: bold;" +
                             "-fx-background-radius: 6;" +
                             "-fx-padding: 6 15;" +
                             "-fx-cursor: hand;";

        String darkerHex = darkenHex(baseColor, 0.8); // تغميق 20%
        String hoverStyle = "-fx-background-color: " + darkerHex + ";" +
                            "-fx-text-fill: white;" +
                            "-fx-font-weight: bold;" +
                            "-fx-background-radius: 6;" +
                            "-fx-padding: 6 15;" +
                            "-fx-cursor: hand;";

        btn.setStyle(normalStyle);

        // The listener stays with the button for its lifetime; loadItemsForSubject builds new
        // buttons on each call, so no button gets a second listener.
        btn.hoverProperty().addListener((obs, wasHover, isHover) -> {
            if (isHover) {
                btn.setStyle(hoverStyle);
            } else {
                btn.setStyle(normalStyle);
            }
        });
    }

 // تحميل البنود (items) حسب الموضوع + إضافة زر حضور دائمًا
    private void loadItemsForSubject(String subjectName) {
        // TRIM on both sides lets subject names with stray spaces still match; ordering by i.id
        // sets the button order, with the name only as a tiebreak.
        String sql = "SELECT i.name " +
                     "FROM items i " +
                     "JOIN subjects s ON s.id = i.subject_id " +
                     "WHERE TRIM(s.name) = TRIM(?) " +
                     "ORDER BY i.id ASC, i.name ASC"; // ترتيب منطقي

        // Cleared before the query so old buttons never mix with new ones; this also detaches
        // printButton, which is appended again at the end.
        buttonsBox.getChildren().clear();

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, subjectName);
            ResultSet rs = pstmt.executeQuery();

            // فهرس واحد فقط يتحرك
            int colorIndex = 1; // تبدأ من 1 لأن "حضور" ثابت عند index 0

            // زر حضور أولاً
            JFXButton attendanceBtn = new JFXButton("حضور");
            attendanceBtn.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            // Attendance is always the first button, even when the subject has no items or no
            // attendance row in items.
            applyButtonStyle(attendanceBtn, BUTTON_COLORS[0]); // حضور ثابت
            attendanceBtn.setOnAction(e -> loadAttendanceData());
            buttonsBox.getChildren().add(attendanceBtn);

            // باقي البنود
            while (rs.next()) {
                String itemName = rs.getString("name");

                // An item stored under the attendance name is skipped before colorIndex moves, so
                // it gets no second button and does not shift the colors of later items.
                if ("حضور".equals(itemName)) continue;

                JFXButton btn = new JFXButton(itemName);

                // الألوان تتحرك
                String btnColor = BUTTON_COLORS[colorIndex % BUTTON_COLORS.length];
                applyButtonStyle(btn, btnColor);
                colorIndex++; // نزود الفهرس فقط

                btn.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                // itemName is a fresh local on each pass, so each lambda captures its own item's
                // name.
                btn.setOnAction(e -> loadGradesData(itemName));
                buttonsBox.getChildren().add(btn);
            }

            // زر الطباعة آخر واحد
            buttonsBox.getChildren().add(printButton);

        } catch (SQLException e) {
            e.printStackTrace();
            // On an SQL failure any buttons already added are dropped and only the print button
            // remains, so neither attendance nor item buttons show.
            buttonsBox.getChildren().clear();
            buttonsBox.getChildren().add(printButton);
        }
    }
    /**
     * Header cells are bold, centered and allowed to stretch; the row cells use the same alignment
     * and max width, so header and row columns are laid out alike.
     */
    private Label makeHeader(String text) {
    	    Label header = new Label(text);
    	    header.setStyle("-fx-font-weight: bold; -fx-text-fill: #111827;");
    	    header.setAlignment(Pos.CENTER); // توسيط داخلي
    	    header.setMaxWidth(Double.MAX_VALUE); // يملأ كامل العرض
    	    return header;
    	}
  
    
    /**
     * Lists the student's attendance for the current subject, newest date first, with present and
     * absent totals in the title. contentBox is cleared before the query, so a failed query leaves
     * it empty.
     */
    private void loadAttendanceData() {
        String sql = "SELECT date, status FROM attendance " +
                     "WHERE student_id = ? AND subject_name = ? ORDER BY date DESC";

        contentBox.getChildren().clear();

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, currentStudentId);
            pstmt.setString(2, currentSubject);

            ResultSet rs = pstmt.executeQuery();

            VBox box = new VBox(15);
            box.setPadding(new Insets(10));

            // ===== العنوان =====
            Label titleText = new Label("📑 سجل الحضور والغياب: ");
            titleText.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #1E3A8A;");

            // Starts at "0" because the title goes into the box before any row is read; the real
            // counts are set after the loop.
            Label presentLabel = new Label("0");
            presentLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #16a34a;");

            Label dash = new Label(" - ");
            dash.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #1E3A8A;");

            Label absentLabel = new Label("0");
            absentLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #dc2626;");

            HBox titleBox = new HBox(5, titleText, presentLabel, dash, absentLabel);
            box.getChildren().add(titleBox);

            // ===== رأس الجدول =====
            HBox header = new HBox(40); // مسافة بين العناوين
            header.setPadding(new Insets(5));
            header.setStyle("-fx-background-color: #f1f5f9; -fx-background-radius: 6;");
            // Header cells come in status, day, date order to match the cells added to each row.
            header.getChildren().addAll(makeHeader("الحالة"), makeHeader("اليوم"), makeHeader("التاريخ"));
            box.getChildren().add(header);

            // ===== الصفوف =====
            VBox rowsBox = new VBox(5);

            int presentCount = 0;
            int absentCount = 0;
            boolean hasData = false;

            while (rs.next()) {
                hasData = true;

                String dateStr = rs.getString("date");
                String status = rs.getString("status");

                // The stored date must be ISO yyyy-MM-dd; otherwise LocalDate.parse throws
                // DateTimeParseException, which the SQLException handler does not catch.
                LocalDate date = LocalDate.parse(dateStr);

                // اسم اليوم بالعربي
                String dayName = date.getDayOfWeek()
                                     .getDisplayName(TextStyle.FULL, new Locale("ar"));

                // عدّ الحضور والغياب
                if ("حاضر".equals(status)) {
                    // Any status other than the exact present string, null included, counts as
                    // absent: rows present, absent, present give a title of 2 - 1.
                    presentCount++;
                } else {
                    absentCount++;
                }

                // بناء الصف
                HBox row = new HBox(40); // نفس المسافة للهيدر
                row.setPadding(new Insets(5, 10, 5, 10));
                row.setStyle("-fx-background-color: #fff; -fx-background-radius: 6; "
                           + "-fx-border-color: #e5e7eb; -fx-border-radius: 6;");

                Label statusLbl = new Label(status);
                statusLbl.setAlignment(Pos.CENTER);
                statusLbl.setMaxWidth(Double.MAX_VALUE);
                // Same rule for color: only an exact present match is green, and everything else
                // is red.
                statusLbl.setStyle("حاضر".equals(status) ? 
                                    "-fx-text-fill: #16a34a; -fx-font-weight: bold;" : 
                                    "-fx-text-fill: #dc2626; -fx-font-weight: bold;");

                Label dayLabel = new Label(dayName);
                dayLabel.setAlignment(Pos.CENTER);
                dayLabel.setMaxWidth(Double.MAX_VALUE);

                Label dateLabel = new Label(dateStr);
                dateLabel.setAlignment(Pos.CENTER);
                dateLabel.setMaxWidth(Double.MAX_VALUE);

                // الترتيب: الحالة → اليوم → التاريخ
                row.getChildren().addAll(statusLbl, dayLabel, dateLabel);

                rowsBox.getChildren().add(row);
            }

            // ===== في حال مفيش بيانات =====
            if (!hasData) {
                // Shown in place of rows when the query returns nothing, and both counters then
                // stay at 0.
                Label empty = new Label("❌ لا توجد سجلات حضور لهذه المادة");
                empty.setStyle("-fx-text-fill: gray; -fx-font-style: italic;");
                rowsBox.getChildren().add(empty);
            }

            // ===== ScrollPane للصفوف =====
            ScrollPane scroll = new ScrollPane(rowsBox);
            scroll.setFitToWidth(true);
            // A fixed preferred height keeps the table size steady; the vertical bar appears only
            // when the rows overflow it.
            scroll.setPrefHeight(250);
            scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scroll.setStyle("-fx-background-color: transparent;");

            box.getChildren().add(scroll);

            // تحديث العدّادات في العنوان
            presentLabel.setText(String.valueOf(presentCount));
            absentLabel.setText(String.valueOf(absentCount));

            // ===== أضف إلى contentBox =====
            contentBox.getChildren().add(box);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
 // تحميل الدرجات لبند معين
    private void loadGradesData(String itemName) {
        // Lists one item's grades for the student and subject, newest first, and puts their sum in
        // the title. date_assigned is sorted as text, which matches date order only for
        // ISO-formatted strings.
        String sql = "SELECT value, date_assigned FROM grades " +
                     "WHERE student_id = ? AND subject_name = ? AND item_name = ? " +
                     "ORDER BY date_assigned DESC";

        contentBox.getChildren().clear();

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, currentStudentId);
            pstmt.setString(2, currentSubject);
            pstmt.setString(3, itemName);

            ResultSet rs = pstmt.executeQuery();

            VBox box = new VBox(15);
            box.setPadding(new Insets(10));

            // ===== العنوان =====
            Label titleText = new Label("📑 سجل الدرجات في " + itemName + ": ");
            titleText.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #1E3A8A;");

            Label totalLabel = new Label("0");
            totalLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #16a34a;");

            HBox titleBox = new HBox(5, titleText, totalLabel);
            box.getChildren().add(titleBox);

            // ===== رأس الجدول =====
            HBox header = new HBox(40);
            header.setPadding(new Insets(5));
            header.setStyle("-fx-background-color: #f1f5f9; -fx-background-radius: 6;");
            header.getChildren().addAll(makeHeader("الدرجة"), makeHeader("اليوم"), makeHeader("التاريخ"));
            box.getChildren().add(header);

            // ===== الصفوف =====
            VBox rowsBox = new VBox(5);

            int totalGrades = 0;
            boolean hasData = false;

            while (rs.next()) {
                hasData = true;

                // getInt returns 0 for an SQL NULL, so a null value adds nothing; grades 5, 7 and
                // 3 give a total of 15.
                int value = rs.getInt("value");
                totalGrades += value; // جمع الدرجات

                String dateStr = rs.getString("date_assigned");
                LocalDate date = LocalDate.parse(dateStr);
                String dayName = date.getDayOfWeek()
                                     .getDisplayName(TextStyle.FULL, new Locale("ar"));

                HBox row = new HBox(40);
                row.setPadding(new Insets(5, 10, 5, 10));
                row.setStyle("-fx-background-color: #fff; -fx-background-radius: 6; "
                           + "-fx-border-color: #e5e7eb; -fx-border-radius: 6;");

                Label gradeLabel = new Label(String.valueOf(value));
                gradeLabel.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold;");
                gradeLabel.setAlignment(Pos.CENTER);
                gradeLabel.setMaxWidth(Double.MAX_VALUE);

                Label dayLabel = new Label(dayName);
                dayLabel.setAlignment(Pos.CENTER);
                dayLabel.setMaxWidth(Double.MAX_VALUE);

                Label dateLabel = new Label(dateStr);
                dateLabel.setAlignment(Pos.CENTER);
                dateLabel.setMaxWidth(Double.MAX_VALUE);

                row.getChildren().addAll(gradeLabel, dayLabel, dateLabel);
                rowsBox.getChildren().add(row);
            }

            // ===== في حالة مفيش بيانات =====
            if (!hasData) {
                // The item name is repeated in the empty message, so the user can tell which
                // button produced an empty table.
                Label empty = new Label("❌ لا توجد درجات مسجلة في بند: " + itemName);
                empty.setStyle("-fx-text-fill: gray; -fx-font-style: italic;");
                rowsBox.getChildren().add(empty);
            }

            // ===== ScrollPane =====
            ScrollPane scroll = new ScrollPane(rowsBox);
            scroll.setFitToWidth(true);
            scroll.setPrefHeight(250);
            scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scroll.setStyle("-fx-background-color: transparent;");

            box.getChildren().add(scroll);

            // تحديث الإجمالي
            totalLabel.setText(String.valueOf(totalGrades));

            contentBox.getChildren().add(box);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
     // ======================
    // تحديث حالة الملاحظة في قاعدة البيانات
    // ======================
    // Returns whether the statement ran.
    private boolean updateNoteStatus(int studentId, int templateId, String subject, boolean checked) {
        // A checked note becomes an upsert that forces is_checked to 1, and an unchecked one
        // deletes the row, so unchecked is stored as no row at all, which the notes window's LEFT
        // JOIN and COALESCE read back as 0. SQLite accepts this ON CONFLICT target only when a
        // unique key covers those three columns.
        String sqlUpsert =
            "INSERT INTO notes (student_id, template_id, subject_name, is_checked) " +
            "VALUES (?, ?, ?, 1) " +
            "ON CONFLICT(student_id, template_id, subject_name) " +
            "DO UPDATE SET is_checked = 1"; // هنا دايمًا نحدثها لو كانت محفوظة

        String sqlDelete =
            "DELETE FROM notes " +
            "WHERE student_id = ? AND template_id = ? AND subject_name = ?";

        try (Connection conn = SqliteConnection.connect();
             PreparedStatement ps = checked ? conn.prepareStatement(sqlUpsert) : conn.prepareStatement(sqlDelete)) {

            // Both statements take the same three parameters in the same order, so one binding
            // block serves either of them.
            ps.setInt(1, studentId);
            ps.setInt(2, templateId);
            ps.setString(3, subject);
            ps.executeUpdate();
            return true;

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }



		 // ======================
	    // نافذة الملاحظات
	    // ======================
	private void openNotesWindow() {
		    // The current id and subject are copied into locals, so the save handler writes to the
		    // student and subject shown when the window opened. The whole window is built in code
		    // rather than FXML.
		    int studentId = currentStudentId;
		    String subjectName = currentSubject;
		 
		    Stage stage = new Stage();
		    stage.setTitle("صفحة الملاحظات:");
		    stage.getIcons().add(new Image("/images/TeachEye_logo.png"));
		    stage.setResizable(false);
		    stage.centerOnScreen();
		    // Application-modal together with showAndWait below, so the page behind takes no input
		    // and this method returns only after the window closes.
		    stage.initModality(Modality.APPLICATION_MODAL);

		    // ===== الحاوية الرئيسية =====
		    VBox root = new VBox(20);
		    root.setPadding(new Insets(15));
		    root.setAlignment(Pos.TOP_LEFT);
		    root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		    root.setStyle("-fx-background-color: #ffffff;");

		    // ظل خفيف للبطاقة
		    DropShadow shadow = new DropShadow();
		    shadow.setRadius(10);
		    shadow.setOffsetX(0);
		    shadow.setOffsetY(2);
		    shadow.setColor(Color.rgb(0, 0, 0, 0.15));
		    root.setEffect(shadow);

		    // ===== العنوان =====
		    Label title = new Label("اختر الملاحظات من القائمة التالية:");
		    title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #1f2937;");
		    title.setMaxWidth(Double.MAX_VALUE);

		    HBox titleBox = new HBox(title);
		    titleBox.setAlignment(Pos.CENTER_LEFT);
		    titleBox.setPadding(new Insets(5, 0, 10, 0));

		    // ===== محتوى الملاحظات =====
		    VBox notesBox = new VBox(0); // صفر مسافة بين الصفوف (نتحكم بالارتفاع بالـ padding)
		    // checkBoxes and templateIds are parallel lists filled in the same loop step, so index
		    // i of one matches index i of the other; the save handler depends on that.
		    List<CheckBox> checkBoxes = new ArrayList<>();
		    List<Integer> templateIds = new ArrayList<>();

		    // The LEFT JOIN lists every template once, whether or not the student has a notes row
		    // for it, and COALESCE turns a missing row into unchecked.
		    String sql =
		        "SELECT t.id AS template_id, t.note_text, COALESCE(n.is_checked, 0) AS is_checked " +
		        "FROM notes_templates t " +
		        "LEFT JOIN notes n ON n.template_id = t.id AND n.student_id = ? AND n.subject_name = ? " +
		        "ORDER BY t.id ASC";

		    try (Connection conn = SqliteConnection.connect();
		         PreparedStatement pstmt = conn.prepareStatement(sql)) {

		        pstmt.setInt(1, studentId);
		        pstmt.setString(2, subjectName);
		        ResultSet rs = pstmt.executeQuery();

		        int index = 0;
		        while (rs.next()) {
		            int templateId = rs.getInt("template_id");
		            String text = rs.getString("note_text");
		            // Only the value 1 counts as checked.
		            boolean checked = rs.getInt("is_checked") == 1;

		            CheckBox checkBox = new CheckBox(text);
		            checkBox.setSelected(checked);
		            checkBox.setStyle("-fx-font-size: 16px; -fx-text-fill: #111827;");
		            checkBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		            checkBox.setContentDisplay(ContentDisplay.RIGHT);

		            // خلفية بالتناوب
		            String bgColor = (index % 2 == 0) ? "#ffffff" : "#f9fafb";

		            // كل صف في HBox مع Padding بدل spacing
		            HBox row = new HBox(checkBox);
		            row.setPadding(new Insets(8, 10, 8, 10));
		            // Rows alternate by index parity: row 0 white, row 1 light gray, row 2 white
		            // again.
		            row.setStyle("-fx-background-color: " + bgColor + ";");

		            notesBox.getChildren().add(row);

		            checkBoxes.add(checkBox);
		            templateIds.add(templateId);

		            index++;
		        }

		    } catch (SQLException e) {
		        // After a query error the window still opens, with the rows read so far or none.
		        e.printStackTrace();
		    }

		    ScrollPane scroll = new ScrollPane(notesBox);
		    scroll.setFitToWidth(true);
		    scroll.setPrefHeight(300);
		    scroll.setStyle("-fx-background-color: transparent;");

		    // ===== الأزرار =====
		    HBox buttonBox = new HBox(10);
		    buttonBox.setAlignment(Pos.CENTER);
		    buttonBox.setPadding(new Insets(10, 0, 0, 0));

		    Button closeBtn = new Button("❌ إغلاق");
		    closeBtn.setStyle(
		        "-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-weight: bold; " +
		        "-fx-font-size: 14px; -fx-padding: 6 20; -fx-background-radius: 6;"
		    );

		    Button saveBtn = new Button("💾 حفظ");
		    saveBtn.setStyle(
		        "-fx-background-color: #10b981; -fx-text-fill: white; -fx-font-weight: bold; " +
		        "-fx-font-size: 14px; -fx-padding: 6 20; -fx-background-radius: 6;"
		    );

		    buttonBox.getChildren().addAll(closeBtn, saveBtn);

		    // The content is wrapped in a StackPane because showMessageDialog lays its JFXDialog
		    // over a StackPane container.
		    StackPane sceneRoot = new StackPane(root);
		    sceneRoot.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

		  
		    // Every template is written on save, not only the changed ones. Each call opens its
		    // own connection, and a failed one ends the save with an error.
		    saveBtn.setOnAction(e -> {
		    	  for (int i = 0; i < checkBoxes.size(); i++) {
		              boolean checked = checkBoxes.get(i).isSelected();
		              int templateId = templateIds.get(i);
		              if (!updateNoteStatus(studentId, templateId, subjectName, checked)) {
		                  showMessageDialog("رسالة خطأ:", "فشل حفظ الملاحظات !", "error", sceneRoot);
		                  return;
		              }
		          }
		    	  // Reached only when every update returned true; the window stays open after the
		    	  // message.
		    	  showMessageDialog("رسالة تأكيد:","✅ تم حفظ الملاحظات بنجاح","success",sceneRoot);
		          
		    });

		    closeBtn.setOnAction(e -> stage.close());

		    root.getChildren().addAll(titleBox, scroll, buttonBox);

		    
		    Scene scene = new Scene(sceneRoot, 500, 500);
		    scene.getStylesheets().add(getClass().getResource("/css/style-light.css").toExternalForm());
		    stage.setScene(scene);
		    stage.showAndWait();
		}
	    /**
	     * Builds the report from one connection that four queries share and the finally block
	     * closes. It runs on the worker thread started by the print button, and every failure
	     * lands in the single catch, which logs it and shows a warning.
	     */
	    public void printStudentReport() {
	        Connection conn = null;
	        try {
	            conn = SqliteConnection.connect();

	            // ======================================
	            // 1) بيانات المعلم والمدرسة
	            // ======================================
	            String schoolName = "";
	            String teacherName = "";
	            String subjectName = currentSubject;

	            // Only the teacher row with id 1 is read; without that row both names stay empty
	            // strings.
	            String sqlTeacher = "SELECT school_name, name FROM teachers WHERE id = 1";
	            try (PreparedStatement ps = conn.prepareStatement(sqlTeacher);
	                 ResultSet rs = ps.executeQuery()) {
	                if (rs.next()) {
	                    schoolName = rs.getString("school_name");
	                    teacherName = rs.getString("name");
	                }
	            }

	            // ======================================
	            // 2) حضور الطالب
	            // ======================================
	            String sqlAttendance = "SELECT status FROM attendance WHERE student_id = ? AND subject_name = ?";
	            int presentCount = 0, absentCount = 0;
	            try (PreparedStatement ps = conn.prepareStatement(sqlAttendance)) {
	                ps.setInt(1, currentStudentId);
	                ps.setString(2, subjectName);
	                try (ResultSet rs = ps.executeQuery()) {
	                    while (rs.next()) {
	                        String status = rs.getString("status");
	                        // Same rule as the attendance table: anything other than the exact
	                        // present string counts as absent.
	                        if ("حاضر".equals(status)) presentCount++;
	                        else absentCount++;
	                    }
	                }
	            }
	            // With 4 present and 1 absent this yields two lines, ending in 4 and 1, joined by
	            // a newline.
	            String attendanceSummary = "عدد أيام الحضور: " + presentCount + "\nعدد أيام الغياب: " + absentCount;

	            // ======================================
	            // 3) مجموع الدرجات لكل بند ما عدا "حضور"
	            // ======================================
	            String sqlGradesAll =
	                "SELECT i.name AS item_name, COALESCE(SUM(g.value), 0) AS total " +
	                "FROM items i " +
	                "JOIN subjects s ON s.id = i.subject_id " +
	                "LEFT JOIN grades g ON g.item_name = i.name AND TRIM(g.subject_name) = TRIM(s.name) AND g.student_id = ? " +
	                "WHERE TRIM(s.name) = TRIM(?) AND i.name <> 'حضور' " +
	                "GROUP BY i.id, i.name " +
	                "ORDER BY i.id ASC, i.name ASC"; // يحافظ على ترتيب البنود


	            // The query starts from items, so each item of the subject except attendance
	            // appears once, and the LEFT JOIN with COALESCE gives 0 for items without grades;
	            // grades 5 and 7 in one item produce a line ending ": 12".
	            StringBuilder gradesSummary = new StringBuilder();
	            try (PreparedStatement ps = conn.prepareStatement(sqlGradesAll)) {
	                ps.setInt(1, currentStudentId);
	                ps.setString(2, subjectName);
	                try (ResultSet rs = ps.executeQuery()) {
	                    while (rs.next()) {
	                        gradesSummary.append("مجموع الدرجات في ")
	                                     .append(rs.getString("item_name"))
	                                     .append(": ")
	                                     .append(rs.getInt("total"))
	                                     .append("\n");
	                    }
	                }
	            }

	            // ======================================
	            // 4) الملاحظات (المختارة فقط)
	            // ======================================
	            String sqlNotes =
	                "SELECT t.note_text " +
	                "FROM notes n " +
	                "JOIN notes_templates t ON n.template_id = t.id " +
	                "WHERE n.student_id = ? AND n.subject_name = ? AND n.is_checked = 1";

	            // Only rows with is_checked 1 are read; since unchecking deletes the row, this is
	            // every stored note for this student and subject.
	            StringBuilder notesSummary = new StringBuilder();
	            try (PreparedStatement ps = conn.prepareStatement(sqlNotes)) {
	                ps.setInt(1, currentStudentId);
	                ps.setString(2, subjectName);
	                try (ResultSet rs = ps.executeQuery()) {
	                    while (rs.next()) {
	                        notesSummary.append("- ").append(rs.getString("note_text")).append("\n");
	                    }
	                }
	            }

	            // ======================================
	            // 5) تحميل ملف Jasper
	            // ======================================
	            JasperReport jasperReport;
	            // The report is loaded precompiled from the classpath; a missing resource is
	            // turned into FileNotFoundException, so it reaches the shared catch and the log.
	            try (InputStream in = getClass().getResourceAsStream("/reports/student_report.jasper")) {
	                if (in == null) {
	                    throw new FileNotFoundException("لم يتم العثور على /reports/student_report.jasper داخل الموارد");
	                }
	                jasperReport = (JasperReport) JRLoader.loadObject(in);
	            }

	            // ======================================
	            // 6) تجهيز البارامترات
	            // ======================================
	            Map<String, Object> param = new HashMap<>();
	            // Each key is looked up by name as a report parameter. The student fields come
	            // from label texts, so they carry the prefixes added in setStudentData.
	            param.put("school_name", schoolName);
	            param.put("student_name", nameLabel.getText());
	            param.put("student_class", classLabel.getText());
	            param.put("student_section", sectionLabel.getText());
	            param.put("subject", subjectName);
	            // The logo is passed as a URL, which is null when the image is not on the
	            // classpath.
	            param.put("logo", getClass().getResource("/images/ministry.png"));
	            param.put("attendance_summary", attendanceSummary);
	            param.put("grades_summary", gradesSummary.toString());
	            // These parameters are the report's only data: the fill below uses
	            // JREmptyDataSource, which supplies a single record with no fields.
	            param.put("notes_summary", notesSummary.toString());

	            // ======================================
	            // 7) تعبئة التقرير بالبيانات
	            // ======================================
	            JasperPrint jasperPrint = JasperFillManager.fillReport(
	                    jasperReport,
	                    param,
	                    new JREmptyDataSource()
	            );

	            // ======================================
	            // 8) إظهار التقرير داخل JasperViewer وإخفاء زر الطباعة
	            // ======================================
	            JRViewer jRViewer = new JRViewer(jasperPrint);
	            // Removes the first component of the viewer's first panel; any exception is
	            // swallowed, so a viewer whose layout differs still shows the report.
	            try {
	                // إزالة أول زر في الشريط العلوي (عادةً زر الطباعة)
	                if (jRViewer.getComponentCount() > 0 && jRViewer.getComponent(0) instanceof JPanel) {
	                    JPanel toolbar = (JPanel) jRViewer.getComponent(0);
	                    if (toolbar.getComponentCount() > 0) {
	                        toolbar.remove(0);
	                    }
	                }
	            } catch (Exception ignored) {}

	            // false keeps the JVM running when the viewer window closes; the viewer's standard
	            // body is then replaced with the trimmed jRViewer.
	            JasperViewer viewReport = new JasperViewer(jasperPrint, false);
	            viewReport.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/TeachEye_logo.png")));
	            viewReport.setTitle("TeachEye");
	            viewReport.setContentPane(jRViewer);
	            viewReport.setVisible(true);

	        } catch (Exception e) {
	            e.printStackTrace();
	            // The trace goes to report-error.log in the working directory and replaces that
	            // file on each failure; an error while writing it is ignored.
	            try (PrintWriter out = new PrintWriter("report-error.log", "UTF-8")) {
	                e.printStackTrace(out);
	            } catch (Exception ignored) {}
	            // Posted to the FX thread because this method runs on the worker thread. The dialog
	            // goes on the page around the overlay, which the print button then hides.
	            Platform.runLater(() -> showMessageDialog(
	                    "خطأ الطباعة",
	                    "حدث خطأ أثناء إنشاء التقرير.\nراجِع الملف report-error.log",
	                    "warning", (StackPane) loadingOverlay.getParent()
	            ));
	        } finally {
	            // Closing sits in finally so the connection is released on both paths; the
	            // statements and result sets were already closed by their own try-with-resources.
	            try {
	                if (conn != null) {
	                    conn.close();
	                }
	            } catch (Exception ignored) {}
	        }
	    }


}
