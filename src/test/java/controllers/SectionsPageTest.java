/*
 * Drives the sections page, loaded from its FXML view over a freshly reset database. It checks
 * that saving a subject, class and section link creates the class and section, lists rows in
 * numeric section order, edits a clicked row, and warns on duplicates and missing choices. It also
 * checks that deleting a link removes a section and class left unused, but keeps one a student
 * still belongs to. The save, clickRow and delete helpers each pick menu items and press buttons
 * in one FX-thread call. Results are read from the dialogs shown on the page, the table and direct
 * SQL.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import helpers.ModelSectionTable;

import javafx.scene.Parent;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.Fx;

class SectionsPageTest {

    /**
     * Root of the loaded view, searched by every helper for menus, buttons and dialogs; replaced
     * before each test.
     */
    private Parent page;
    private TableView<ModelSectionTable> table;

    @BeforeEach
    void openPage() {
        // The database is reset before the view loads, so the page reads the fresh schema and no
        // rows from an earlier test.
        Db.reset();
        page = Fx.open("/views/sectionPage.fxml", 600, 600);
        table = Fx.find(page, "sectionTable");
    }

    @Test
    void aSavedLinkCreatesItsClassAndSectionAndListsInNumericOrder() {
        // "10" is saved before "2", yet the table must list "2" then "10". Plain text order would
        // give "10", "2", so this proves a numeric sort.
        save("العلوم", "الأول المتوسط", "10");
        assertEquals("تمت الإضافة بنجاح ..", Fx.call(() -> Fx.lastMessage(page)));
        save("العلوم", "الأول المتوسط", "2");

        // Two saves with the same class name leave a single class row, so an existing class is
        // reused rather than added again.
        assertEquals(List.of("الأول المتوسط"), Db.column("SELECT name FROM classes"));
        assertEquals(2, Db.count("SELECT COUNT(*) FROM section_subjects ss JOIN subjects s ON s.id = ss.subject_id "
                + "WHERE s.name = 'العلوم'"));
        assertEquals(List.of("2", "10"), Fx.call(() -> table.getItems().stream()
                .map(ModelSectionTable::getSectionName).collect(Collectors.toList())));
        // After a save, the subject menu shows the same text as the placeholder asserted here
        // rather than the last chosen subject.
        assertEquals("المادة", Fx.call(() -> Fx.<MenuButton>find(page, "subjectMenu").getText()));
    }

    @Test
    void aClickedRowIsEditedAndADuplicateWarns() {
        save("العلوم", "الأول المتوسط", "1");
        // The identical second save is refused with a warning. The dialogs stay on the page, so
        // both messages are read, oldest first.
        save("العلوم", "الأول المتوسط", "1");
        assertEquals(List.of("تمت الإضافة بنجاح ..", "هذا السجل موجود مسبقًا."), Fx.call(() -> Fx.messages(page)));
        save("الرياضيات", "الأول المتوسط", "1");

        // Clicking the row loads its subject, class and section into the menus, which the next
        // assertion checks for the subject.
        clickRow("العلوم");
        assertEquals("العلوم", Fx.call(() -> Fx.<MenuButton>find(page, "subjectMenu").getText()));
        // Nulls keep the subject and class loaded from the clicked row and change only the section
        // to 3. The row is updated in place, so two links remain.
        save(null, null, "3");
        assertEquals("تم التعديل بنجاح ..", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(List.of(List.of("الرياضيات", "1"), List.of("العلوم", "3")), Db.rows(
                "SELECT s.name, sec.name FROM section_subjects ss JOIN subjects s ON s.id = ss.subject_id "
                + "JOIN sections sec ON sec.id = ss.section_id ORDER BY s.name"));

        clickRow("العلوم");
        // Switching the clicked row to the other subject in section 1 would duplicate the existing
        // link. It warns, and the link count stays at 2.
        save("الرياضيات", null, "1");
        assertEquals("هذا السجل موجود مسبقًا.", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(2, Db.count("SELECT COUNT(*) FROM section_subjects"));
    }

    @Test
    void deletingALinkRemovesTheSectionAndClassLeftUnusedButKeepsOneWithStudents() {
        save("العلوم", "الأول المتوسط", "1");
        save("العلوم", "الثاني المتوسط", "1");
        // Puts a student in the second class's section, so that section is still in use when its
        // link goes.
        Db.exec("INSERT INTO students(name, section_id) SELECT 'أحمد', sec.id FROM sections sec "
                + "JOIN classes c ON c.id = sec.class_id WHERE c.name = 'الثاني المتوسط'");

        delete("الأول المتوسط");
        assertEquals("تم حذف السجل بنجاح ..", Fx.call(() -> Fx.lastMessage(page)));
        delete("الثاني المتوسط");

        // With both links gone, the first class and its section are removed. The second class and
        // its one section stay because of the student.
        assertEquals(0, Db.count("SELECT COUNT(*) FROM section_subjects"));
        assertEquals(List.of("الثاني المتوسط"), Db.column("SELECT name FROM classes"));
        assertEquals(1, Db.count("SELECT COUNT(*) FROM sections"));
        assertTrue(Fx.call(() -> table.getItems().isEmpty()));
    }

    @Test
    void savingWithAMissingChoiceWarnsAndWritesNothing() {
        save(null, "الأول المتوسط", "1");
        assertEquals("الرجاء اختيار المادة أولًا !", Fx.call(() -> Fx.lastMessage(page)));
        // The new button is pressed between cases so the subject picked for the next save starts
        // from a reset form.
        Fx.run(() -> Fx.press(page, "جديد"));
        save("العلوم", null, null);
        assertEquals("الرجاء اختيار الصف أولًا !", Fx.call(() -> Fx.lastMessage(page)));
        // Delete with no row clicked only warns.
        Fx.run(() -> Fx.press(page, "حذف"));
        assertEquals("الرجاء اختيار سجل من الجدول أولًا !", Fx.call(() -> Fx.lastMessage(page)));
        // No class row exists, although the first save had a class picked, so a refused save
        // writes nothing.
        assertEquals(0, Db.count("SELECT COUNT(*) FROM classes"));
    }

    /** Picks the given menu choices (null leaves a menu as it is) and presses save. */
    private void save(String subject, String className, String section) {
        Fx.run(() -> {
            if (subject != null) {
                Fx.pick(Fx.find(page, "subjectMenu"), subject);
            }
            if (className != null) {
                Fx.pick(Fx.find(page, "classMenu"), className);
            }
            if (section != null) {
                Fx.pick(Fx.find(page, "sectionMenu"), section);
            }
            Fx.press(page, "حفظ");
        });
    }

    /**
     * Selects every row whose subject or class matches. In the table's default single selection
     * the last match wins. The click is fired even when nothing matched.
     */
    private void clickRow(String subjectOrClass) {
        Fx.run(() -> {
            for (ModelSectionTable row : table.getItems()) {
                if (row.getSubjectName().equals(subjectOrClass) || row.getClassName().equals(subjectOrClass)) {
                    table.getSelectionModel().select(row);
                }
            }
            Fx.click(table);
        });
    }

    /**
     * Press and confirm share one FX call. confirm answers the newest dialog, which is the
     * confirmation the delete button just opened.
     */
    private void delete(String className) {
        clickRow(className);
        Fx.run(() -> {
            Fx.press(page, "حذف");
            Fx.confirm(page);
        });
    }
}
