/*
 * Drives the students page over a reset database holding two sections of one class, the second
 * already with one student. It checks that names typed one per line are cleaned and saved into the
 * chosen section, and that names already in that section are skipped with a warning. A clicked
 * student is loaded for renaming and can be deleted alone. Delete with no student clicked empties
 * only the chosen section, and saving without a class or section warns. Helpers choose the
 * section, type into the names area, click a table row and read the shown names, each in one
 * FX-thread call.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import helpers.ModelStudentTable;

import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.Fx;

class StudentPageTest {

    private Parent page;
    private TableView<ModelStudentTable> table;

    @BeforeEach
    void openPage() {
        Db.reset();
        Db.section("العلوم", "الأول المتوسط", "1");
        // The extra argument adds a student to section "2", so the section-1 tests start empty
        // while a bystander row stays elsewhere.
        Db.section("العلوم", "الأول المتوسط", "2", "ريم");
        page = Fx.open("/views/studentPage.fxml", 600, 600);
        table = Fx.find(page, "studentsTable");
    }

    @Test
    void studentsAddedOneALineLandInTheChosenSectionWithCleanedNames() {
        choose("1");
        // Four lines, one blank and one padded with spaces, give three students. The blank line is
        // dropped and inner spaces collapse. The expected results also show the first name losing
        // its middle word.
        save("أحمد بن علي\nسارة\n\n  خالد   محمد  ");
        assertEquals("تم إضافة 3 طالب/طالبة ..", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(List.of("أحمد علي", "خالد محمد", "سارة"), Db.column(
                "SELECT st.name FROM students st JOIN sections sec ON sec.id = st.section_id "
                + "WHERE sec.name = '1' ORDER BY st.name"));
        assertEquals(List.of("أحمد علي", "خالد محمد", "سارة"), shown());

        // The first name already exists in section 1 and is skipped; only the second is added,
        // making 4 rows.
        save("سارة\nنور علي");
        assertEquals("بعض الأسماء مكرّرة في هذا الفصل وتم تجاهلها.", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(4, Db.count("SELECT COUNT(*) FROM students st JOIN sections sec ON sec.id = st.section_id "
                + "WHERE sec.name = '1'"));
        assertEquals(List.of("أحمد علي", "خالد محمد", "سارة", "نور علي"), shown());
    }

    @Test
    void aClickedStudentIsRenamedThenDeleted() {
        choose("2");
        // The click fills the names area with the student's name, so the next save renames that
        // student instead of adding one.
        clickStudent("ريم");
        assertEquals("ريم", Fx.call(() -> Fx.<TextArea>find(page, "studentNamesArea").getText()));
        // The same cleaning applies to a rename, as the expected shown name proves.
        save("ريم بنت سعد");
        assertEquals("تم تعديل الطالب بنجاح ..", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(List.of("ريم سعد"), shown());

        clickStudent("ريم سعد");
        Fx.run(() -> {
            Fx.press(page, "حذف");
            Fx.confirm(page);
        });
        assertEquals("تم حذف الطالب: ريم سعد", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(0, Db.count("SELECT COUNT(*) FROM students"));
    }

    @Test
    void deleteWithNoStudentClickedRemovesEveryStudentOfTheSectionOnly() {
        // The two new students are deleted. The existing student of section "2" survives, so the
        // delete is scoped to the chosen section.
        choose("1");
        save("أحمد\nسارة");
        Fx.run(() -> {
            Fx.press(page, "حذف");
            Fx.confirm(page);
        });
        assertEquals("تم حذف 2 طالب/طالبة.", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(List.of("ريم"), Db.column("SELECT name FROM students"));
        assertEquals(List.of(), shown());
    }

    @Test
    void savingWithNoClassOrSectionChosenWarns() {
        save("أحمد");
        assertEquals("يجب اختيار الصف أولا !", Fx.call(() -> Fx.lastMessage(page)));
        // Only the class is picked, so the next save fails on the missing section instead.
        Fx.run(() -> Fx.pick(Fx.find(page, "classMenu"), "الأول المتوسط"));
        save("أحمد");
        assertEquals("يجب اختيار الفصل أولا !", Fx.call(() -> Fx.lastMessage(page)));
        // The only row is the student seeded in setup, so neither refused save wrote anything.
        assertEquals(1, Db.count("SELECT COUNT(*) FROM students"));
    }

    private void choose(String section) {
        // Picks the class, then the section, in one FX call.
        Fx.run(() -> {
            Fx.pick(Fx.find(page, "classMenu"), "الأول المتوسط");
            Fx.pick(Fx.find(page, "sectionMenu"), section);
        });
    }

    private void save(String names) {
        Fx.run(() -> {
            Fx.<TextArea>find(page, "studentNamesArea").setText(names);
            Fx.press(page, "حفظ");
        });
    }

    private void clickStudent(String name) {
        Fx.run(() -> {
            // Selects the first row with this exact name. With no match nothing is selected, but
            // the click is still fired.
            table.getItems().stream().filter(s -> s.getStudentName().equals(name)).findFirst()
                    .ifPresent(s -> table.getSelectionModel().select(s));
            Fx.click(table);
        });
    }

    private List<String> shown() {
        // Names in the table's display order, read on the FX thread.
        return Fx.call(() -> table.getItems().stream().map(ModelStudentTable::getStudentName)
                .collect(Collectors.toList()));
    }
}
