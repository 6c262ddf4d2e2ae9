/*
 * Drives the student details window end to end. Each test starts from a fresh database holding one
 * teacher, a science student with three attendance days, three grades and one checked note, plus a
 * second student. Setup then opens the platform page, picks the class and section, and clicks the
 * first card's badge to reach the details root. The tests read labels and rows from that window,
 * open the notes window from it, or print the report and inspect the JasperReports viewer that
 * appears. Db.whileLocked makes one save fail so a test can check that the state saved before it
 * survives.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.Fx;

/** The student details page, opened as the program opens it: from a card's badge on the platform page. */
class MembersPageTest {

    /**
     * Root of the details window, found in setup as the window whose title is the student's name.
     */
    private Parent details;
    /**
     * Database id of the student whose details are opened; the attendance, grades and notes rows
     * in setup and the later queries are keyed by it.
     */
    private int ahmad;

    @BeforeEach
    void openDetailsFromTheBadge() {
        Db.reset();
        Db.exec("INSERT INTO teachers (id, name, school_name) VALUES (1, 'سارة', 'مدرسة النور')");
        // Db.section returns the ids of the students it adds, in the order given, so index 0 is
        // this student; the second student gives the page the two cards setup waits for.
        ahmad = Db.section("العلوم", "الأول المتوسط", "1", "أحمد", "بدر").get(0);
        String today = LocalDate.now().toString();
        // Today is marked present and two other days absent and present, so the page should count
        // 2 present and 1 absent, and today's row is what the status label shows.
        for (String[] day : new String[][] {{today, "حاضر"}, {"2026-12-01", "غائب"}, {"2026-11-30", "حاضر"}}) {
            Db.exec("INSERT INTO attendance (student_id, date, subject_name, status) VALUES (?, ?, 'العلوم', ?)",
                    ahmad, day[0], day[1]);
        }
        // Participation is graded twice on different days (2 and 3, total 5) and homework once
        // (4); the other two items get no rows, so their totals in the report are 0.
        for (Object[] grade : new Object[][] {{"مشاركة", 2, "2026-12-01"}, {"مشاركة", 3, "2026-12-02"}, {"واجبات", 4, "2026-12-02"}}) {
            Db.exec("INSERT INTO grades (student_id, subject_name, item_name, value, date_assigned) VALUES (?, 'العلوم', ?, ?, ?)",
                    ahmad, grade[0], grade[1], grade[2]);
        }
        // Template 1 starts checked, which the notes test expects to see on the first check box.
        Db.exec("INSERT INTO notes (student_id, template_id, subject_name, is_checked) VALUES (?, 1, 'العلوم', 1)", ahmad);

        Parent platform = Fx.open("/views/platformPage.fxml", 1200, 600);
        FlowPane cards = Fx.find(platform, "studentStage");
        Fx.run(() -> {
            Fx.pick(Fx.find(platform, "classMenu"), "الأول المتوسط");
            Fx.pick(Fx.find(platform, "sectionMenu"), "1");
        });
        // The badge is only clicked once both cards are on the stage; each card node keeps its
        // controller in its properties under "controller".
        Fx.waitFor("the cards", () -> cards.getChildren().size() == 2, 15);
        // The click goes through Fx.later rather than Fx.run, and the window it opens is then
        // polled for by its title.
        Fx.later(() -> Fx.click(((PlatformCardController) cards.getChildren().get(0).getProperties().get("controller"))
                .getBadge()));
        // The lambda yields null until a window with the student's name shows, and waitFor hands
        // back the root it finally returns, giving up after 10 seconds.
        details = Fx.waitFor("the details window", () -> {
            Stage window = Fx.window("أحمد");
            return window == null ? null : window.getScene().getRoot();
        }, 10);
    }

    @AfterEach
    void closeWindows() {
        // The list is copied first because hiding a window takes it out of the live list that
        // Window.getWindows() returns.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
        // The report viewer is a Swing window, outside the JavaFX list, so AWT windows are
        // disposed separately.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    void theDetailsShowTheStatusTheAttendanceCountsAndEachItemsGradesWithTheirTotal() {
        // The status reads present because setup gave today's row that status.
        Fx.run(() -> {
            assertEquals("الحالة: حاضر", Fx.<Label>find(details, "statusLabel").getText());
            assertEquals("الصف: الأول المتوسط", Fx.<Label>find(details, "classLabel").getText());
            assertEquals("الفصل: 1", Fx.<Label>find(details, "sectionLabel").getText());
            // The buttons box holds attendance, the four grade items, then print, in that order.
            assertEquals(List.of("حضور", "مشاركة", "واجبات", "مهام أدائية", "اختبار قصير", "طباعة التقرير"),
                    texts(Fx.<HBox>find(details, "buttonsBox")));

            // Pressing attendance builds its view; the title pieces carry the present count 2 and
            // absent count 1, and there is one row per setup day, 3 in all.
            Fx.press(details, "حضور");
            assertEquals(List.of("📑 سجل الحضور والغياب: ", "2", " - ", "1"), title());
            assertEquals(3, rows().size());

            // Participation shows the total 2 + 3 = 5, and its rows list 3 before 2, the
            // later-dated grade first.
            Fx.press(details, "مشاركة");
            assertEquals(List.of("📑 سجل الدرجات في مشاركة: ", "5"), title());
            assertEquals(List.of("3", "2"), rows().stream().map(r -> ((Label) r.getChildren().get(0)).getText())
                    .collect(Collectors.toList()));
        });
    }

    @Test
    void theNotesWindowSavesTheCheckedTemplatesAndRemovesTheUnchecked() {
        // The press goes through Fx.later, and the notes window is then polled for by its title.
        Fx.later(() -> Fx.press(details, "الملاحظات"));
        Parent notes = Fx.waitFor("the notes window", () -> {
            Stage window = Fx.window("صفحة الملاحظات:");
            return window == null ? null : window.getScene().getRoot();
        }, 10);
        Fx.run(() -> {
            // One check box per row of notes_templates, so the box count must match that table's
            // count.
            List<CheckBox> boxes = notes.lookupAll(".check-box").stream().map(CheckBox.class::cast)
                    .collect(Collectors.toList());
            assertEquals(Db.count("SELECT COUNT(*) FROM notes_templates"), boxes.size());
            assertTrue(boxes.get(0).isSelected());
            // Unchecking template 1 and checking 2 and 3 before saving should leave exactly
            // templates 2 and 3 stored.
            boxes.get(0).setSelected(false);
            boxes.get(1).setSelected(true);
            boxes.get(2).setSelected(true);
            Fx.press(notes, "💾 حفظ");
            assertEquals("✅ تم حفظ الملاحظات بنجاح", Fx.lastMessage(notes));
            // Template 4 is checked but saved only while the database is locked, so that save
            // fails and the stored set stays 2 and 3.
            boxes.get(3).setSelected(true);
        });
        Db.whileLocked(() -> Fx.run(() -> {
            Fx.press(notes, "💾 حفظ");
            assertEquals("فشل حفظ الملاحظات !", Fx.lastMessage(notes));
        }));
        // Checked rows are templates 2 and 3, and the total of 2 rows shows the template 1 row was
        // removed rather than kept with is_checked 0.
        assertEquals(List.of(2, 3), Db.column("SELECT template_id FROM notes WHERE student_id = ? AND subject_name = 'العلوم' "
                + "AND is_checked = 1 ORDER BY template_id", ahmad));
        assertEquals(2, Db.count("SELECT COUNT(*) FROM notes"));
    }

    @Test
    void printingFillsTheReportFromTheStudentsRowsAndOpensTheViewer() throws Exception {
        // A failed report writes report-error.log in the working directory, so the file is removed
        // first and must still be absent after a good print.
        File errorLog = new File("report-error.log");
        errorLog.delete();
        // The expected note line in the report is built from template 1's text, the one setup
        // marked checked.
        String note = (String) Db.value("SELECT note_text FROM notes_templates WHERE id = 1");

        Fx.run(() -> Fx.press(details, "طباعة التقرير"));
        // The viewer is found by scanning AWT windows for a visible JasperViewer, allowing up to
        // 60 seconds for the report to fill.
        JasperViewer viewer = Fx.waitFor("the report viewer", () -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof JasperViewer && w.isVisible()) {
                    return (JasperViewer) w;
                }
            }
            return null;
        }, 60);
        Fx.waitFor("the loading overlay to hide", () -> !Fx.<Pane>find(details, "loadingOverlay").isVisible(), 10);
        assertFalse(errorLog.exists());

        // JRViewer keeps its controller in the private field viewerContext; reading it by
        // reflection gives the JasperPrint the viewer is showing.
        Field context = JRViewer.class.getDeclaredField("viewerContext");
        context.setAccessible(true);
        JasperPrint print = ((JRViewerController) context.get(viewer.getContentPane())).getJasperPrint();
        List<String> texts = new ArrayList<>();
        // Only text elements on the first page are gathered, and the report must have just that
        // one page.
        for (JRPrintElement element : print.getPages().get(0).getElements()) {
            if (element instanceof JRPrintText) {
                texts.add(((JRPrintText) element).getFullText());
            }
        }
        assertEquals(1, print.getPages().size());
        // Each expected text traces the setup: 2 present and 1 absent days, totals 5 and 4 with 0
        // for the two ungraded items, and one dash line for the checked note.
        assertTrue(texts.containsAll(List.of("مدرسة النور", "اسم الطالب: أحمد", "الصف: الأول المتوسط", "الفصل: 1",
                "المادة: العلوم", "عدد أيام الحضور: 2\nعدد أيام الغياب: 1",
                "مجموع الدرجات في مشاركة: 5\nمجموع الدرجات في واجبات: 4\nمجموع الدرجات في مهام أدائية: 0\n"
                + "مجموع الدرجات في اختبار قصير: 0\n",
                "- " + note + "\n")), texts.toString());
    }

    @Test
    void aReportThatFailsShowsItsErrorDialogAndWritesTheLog() {
        File errorLog = new File("report-error.log");
        errorLog.delete();
        // The school name in the report comes from the teachers table, so renaming that table
        // makes printing fail.
        Db.exec("ALTER TABLE teachers RENAME TO teachers_gone");

        Fx.run(() -> Fx.press(details, "طباعة التقرير"));
        // Waits for both the hidden overlay and a shown message, so the checks never run between
        // the two changes.
        Fx.waitFor("the loading overlay to hide", () -> !Fx.<Pane>find(details, "loadingOverlay").isVisible()
                && Fx.lastMessage(details) != null, 30);
        Fx.run(() -> {
            Node body = details.lookupAll(".dialog-body").iterator().next();
            assertEquals("حدث خطأ أثناء إنشاء التقرير.\nراجِع الملف report-error.log", ((Label) body).getText());
            // Walks from the dialog body up to the root, since a visible label under a hidden
            // parent would still not be seen.
            for (Node n = body; n != null; n = n.getParent()) {
                assertTrue(n.isVisible(), "hidden: " + n);
            }
        });
        // delete returns true only when the file existed, so this checks the log was written and
        // removes it for the next test.
        assertTrue(errorLog.delete());
    }

    /**
     * Texts of each child of the box in order; each child must be Labeled or the cast throws.
     */
    private static List<String> texts(Pane box) {
        return box.getChildren().stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList());
    }

    /** The title row of what contentBox shows now. */
    private List<String> title() {
        // The shown view is the first child of contentBox; its first child is the title row.
        VBox shown = (VBox) Fx.<VBox>find(details, "contentBox").getChildren().get(0);
        return texts((HBox) shown.getChildren().get(0));
    }

    private List<HBox> rows() {
        VBox shown = (VBox) Fx.<VBox>find(details, "contentBox").getChildren().get(0);
        // The view's third child is a ScrollPane whose content VBox holds one HBox per row.
        VBox rows = (VBox) ((ScrollPane) shown.getChildren().get(2)).getContent();
        List<HBox> list = new ArrayList<>();
        for (Node n : rows.getChildren()) {
            list.add((HBox) n);
        }
        return list;
    }
}
