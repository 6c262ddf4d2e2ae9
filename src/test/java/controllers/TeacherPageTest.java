/*
 * Drives the teacher page over a reset database. It checks that saving school and teacher names
 * keeps a single teacher row with id 1, overwritten by each later save. A clicked teacher is
 * loaded into the fields and deleted only after the confirmation is answered. Blank fields or
 * delete with nothing clicked warn and leave the table as it was. Each save sets both text fields
 * and presses the save button in one FX call.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.Fx;

class TeacherPageTest {

    private Parent page;

    @BeforeEach
    void openPage() {
        Db.reset();
        page = Fx.open("/views/teacherPage.fxml", 600, 600);
    }

    @Test
    void theOneTeacherIsSavedOverwrittenListedAndDeletedAfterConfirming() {
        save("مدرسة النور", "سارة");
        assertEquals("تم حفظ البيانات بنجاح ..", Fx.call(() -> Fx.lastMessage(page)));
        save("مدرسة الأمل", "منى");
        // The second save replaces the first teacher, leaving one row with id 1 holding the new
        // names.
        assertEquals(List.of(List.of(1, "منى", "مدرسة الأمل")), Db.rows("SELECT id, name, school_name FROM teachers"));

        TableView<helpers.ModelTeacherTable> table = Fx.find(page, "teacherTable");
        // The click, the delete, the confirmation and the checks run in one FX call. The dialogs
        // appear on the page and are read straight away.
        Fx.run(() -> {
            assertEquals(1, table.getItems().size());
            table.getSelectionModel().select(0);
            Fx.click(table);
            assertEquals("مدرسة الأمل", Fx.<TextField>find(page, "teacherSchool").getText());
            assertEquals("منى", Fx.<TextField>find(page, "teacherName").getText());
            Fx.press(page, "حذف");
            // The confirmation names the teacher and school taken from the clicked row.
            assertEquals("هل تريد حذف المعلم: منى من المدرسة: مدرسة الأمل ؟", Fx.lastMessage(page));
            Fx.confirm(page);
            assertEquals("تم حذف بيانات المعلم بنجاح ..", Fx.lastMessage(page));
            assertEquals(0, table.getItems().size());
        });
        assertEquals(0, Db.count("SELECT COUNT(*) FROM teachers"));
    }

    @Test
    void anEmptyFieldOrNoChosenTeacherWarnsAndWritesNothing() {
        // A teacher name of one space is refused as empty, so blank-only text counts as missing.
        save("مدرسة النور", " ");
        assertEquals("يجب كتابة اسم المدرسة واسم المعلم/ة !", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(0, Db.count("SELECT COUNT(*) FROM teachers"));

        save("مدرسة النور", "سارة");
        // Delete right after a save, with no row clicked, only warns; the saved row stays.
        Fx.run(() -> Fx.press(page, "حذف"));
        assertEquals("لم يتم تحديد معلم لحذفه !", Fx.call(() -> Fx.lastMessage(page)));
        assertEquals(1, Db.count("SELECT COUNT(*) FROM teachers"));
    }

    private void save(String school, String name) {
        Fx.run(() -> {
            Fx.<TextField>find(page, "teacherSchool").setText(school);
            Fx.<TextField>find(page, "teacherName").setText(name);
            Fx.press(page, "حفظ");
        });
    }
}
