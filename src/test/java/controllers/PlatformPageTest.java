/*
 * Tests the platform page on a fresh database: seven science students in section 1 of one class,
 * empty sections 10 and 2, and one math student in another class. Most tests call showSection to
 * load section 1 and then work the page's buttons, menus and cards on the FX thread, reading each
 * card's state through the controller kept in the card node's properties. Pop-up windows such as
 * the effects menu and the timer, draw, wheel and groups windows are found by polling the showing
 * windows for a style class or a label text. Db.whileLocked makes a save fail so a test can check
 * that the earlier state stays, and all JavaFX windows are hidden after each test.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.Fx;

class PlatformPageTest {

    /**
     * Cards appear sorted by name; for the first four names that order matches this array, so for
     * indexes below 4 card i and ids.get(i) are the same student, which the attendance, grade and
     * absence tests rely on.
     */
    private static final String[] NAMES = {"أحمد", "بدر", "جود", "دانة", "هند", "وليد", "زياد"};

    private Parent page;
    private FlowPane stage;
    /**
     * Student ids in NAMES order, as Db.section returns them; this is not card order past index 3.
     */
    private List<Integer> ids;

    @BeforeEach
    void openPage() {
        Db.reset();
        // Section 10 is added before section 2, so the menu's 1, 2, 10 order shows numeric sorting
        // rather than insertion or text order, which would give 1, 10, 2.
        ids = Db.section("العلوم", "الأول المتوسط", "1", NAMES);
        Db.section("العلوم", "الأول المتوسط", "10");
        Db.section("العلوم", "الأول المتوسط", "2");
        // The math student gives a second subject, so the subject menu has two entries.
        Db.section("الرياضيات", "الثاني المتوسط", "1", "سعد");
        page = Fx.open("/views/platformPage.fxml", 1200, 600);
        stage = Fx.find(page, "studentStage");
    }

    @AfterEach
    void closeWindows() {
        // The list is copied because hiding a window removes it from the live list being iterated.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    @Test
    void pickingSubjectClassAndSectionShowsOneCardPerStudentAndTheCount() {
        Fx.run(() -> {
            MenuButton subjects = Fx.find(page, "subjectMenu");
            assertTrue(subjects.isVisible());
            // Both subjects are listed, in sorted order.
            assertEquals(List.of("الرياضيات", "العلوم"), Fx.items(subjects));
            Fx.pick(subjects, "العلوم");
            Fx.pick(Fx.find(page, "classMenu"), "الأول المتوسط");
            assertEquals(List.of("1", "2", "10"), Fx.items(Fx.find(page, "sectionMenu")));
        });
        showSection();
        Fx.run(() -> {
            assertEquals("العدد: 7", Fx.<Label>find(page, "studentCountLabel").getText());
            // Seven cards, one per student, in sorted name order, each with a portrait image.
            assertEquals(List.of(NAMES).stream().sorted().collect(Collectors.toList()), cards().stream()
                    .map(PlatformCardController::getStudentName).collect(Collectors.toList()));
            cards().forEach(c -> assertNotNull(c.getStudentImageView().getImage()));
        });
    }

    @Test
    void aClickSelectsOneCardAndMultiAndSelectAllSelectSeveral() {
        showSection();
        Fx.run(() -> {
            // In single-select mode a click on card 1 moves the selection off card 0, leaving only
            // index 1 and card 1 styled as selected.
            Fx.click(card(0).getRoot());
            Fx.click(card(1).getRoot());
            assertEquals(List.of(1), selected());
            assertTrue(card(1).getRoot().getStyleClass().contains("platformPageCard-selected"));

            // In multi-select mode clicks add cards to the selection, so clicking cards 0 and 2
            // with 1 still selected gives 0, 1 and 2.
            Fx.press(page, "تحديد متعدد");
            Fx.click(card(0).getRoot());
            Fx.click(card(2).getRoot());
            assertEquals(List.of(0, 1, 2), selected());

            // Select all picks all 7; clicking card 3 then deselects it, leaving 6, and the button
            // shows its select-all text again.
            Fx.press(page, "تحديد الكل");
            assertEquals(7, selected().size());
            Fx.click(card(3).getRoot());
            assertEquals(6, selected().size());
            assertEquals("تحديد الكل", Fx.<Labeled>find(page, "selectAllButton").getText());
        });
    }

    @Test
    void presentAndAbsentWriteTodaysAttendanceAndTheAbsentCardStaysGreyAfterAReload() {
        showSection();
        Fx.run(() -> {
            // With no card selected, pressing absent only shows a warning message.
            Fx.press(page, "غائب");
            assertEquals("حدد عضو او اكثر اولا !", Fx.lastMessage(page));
            Fx.click(card(0).getRoot());
            // Marking card 0 absent reports a count of 1 and greys its portrait through an effect
            // on the image view.
            Fx.press(page, "غائب");
            assertEquals("❌ تم تسجيل الغياب لعدد 1 عضو", Fx.lastMessage(page));
            assertTrue(card(0).isAbsent());
            assertNotNull(card(0).getStudentImageView().getEffect());
            // In single-select mode the last click leaves only card 1 selected, so present is
            // written for that student alone.
            Fx.click(card(0).getRoot());
            Fx.click(card(1).getRoot());
            Fx.press(page, "حاضر");
        });
        String today = LocalDate.now().toString();
        // Today's rows for science: the first student absent and the second present, ordered by
        // student id.
        assertEquals(List.of(List.of(ids.get(0), "غائب"), List.of(ids.get(1), "حاضر")), Db.rows(
                "SELECT student_id, status FROM attendance WHERE date = ? AND subject_name = 'العلوم' ORDER BY student_id",
                today));

        // Reloading the section rebuilds the cards from the database, so card 0 must still come
        // back absent and card 1 without an effect.
        showSection();
        Fx.run(() -> {
            assertTrue(card(0).isAbsent());
            assertFalse(card(1).isAbsent());
            assertNull(card(1).getStudentImageView().getEffect());
        });

        // While the database is locked the absent save fails, the failure message shows and card 1
        // is not marked absent.
        Db.whileLocked(() -> Fx.run(() -> {
            Fx.click(card(1).getRoot());
            Fx.press(page, "غائب");
            assertEquals("فشل تسجيل الغياب !", Fx.lastMessage(page));
            assertFalse(card(1).isAbsent());
        }));
        // The second student's only attendance row still says present after the failed save.
        assertEquals("حاضر", Db.value("SELECT status FROM attendance WHERE student_id = ?", ids.get(1)));
    }

    @Test
    void theItemCounterSavesItsValueAsAGradeForEachSelectedCard() {
        showSection();
        Fx.run(() -> {
            // Multi-select is on but no item is active yet, so save refuses with a message.
            Fx.press(page, "تحديد متعدد");
            Fx.press(page, "حفظ");
            assertEquals("لا يوجد عنصر نشط للحفظ !", Fx.lastMessage(page));
            Fx.click(card(0).getRoot());
            Fx.click(card(2).getRoot());
            // Selecting cards shows four grade items.
            assertEquals(List.of("مشاركة", "واجبات", "مهام أدائية", "اختبار قصير"), Fx.<HBox>find(page, "itemsBox")
                    .getChildren().stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList()));
            Fx.press(page, "واجبات");
            Fx.press(page, "حفظ");
            // With homework active but the counter still at zero, save asks for a grade above
            // zero.
            assertEquals("اختر درجة أكبر من الصفر !", Fx.lastMessage(page));
            // Three plus presses and one minus leave the counter at 2.
            Fx.press(page, "+");
            Fx.press(page, "+");
            Fx.press(page, "+");
            Fx.press(page, "-");
            Fx.press(page, "حفظ");
            // The message carries the grade 2 and the count 2 of selected cards; saved cards get a
            // check mark badge and card 1 stays blank.
            assertEquals("✅ تم إضافة 2 درجة لعدد 2 عضو", Fx.lastMessage(page));
            assertEquals("✔", card(0).getBadge().getText());
            assertEquals("", card(1).getBadge().getText());
        });
        Db.whileLocked(() -> Fx.run(() -> {
            // In multi-select mode each click toggles: card 1 is added and cards 0 and 2 removed,
            // so the locked save is tried for card 1 alone and fails.
            Fx.click(card(1).getRoot());
            Fx.click(card(0).getRoot());
            Fx.click(card(2).getRoot());
            Fx.press(page, "حفظ");
            assertEquals("فشل حفظ الدرجة !", Fx.lastMessage(page));
            assertEquals("", card(1).getBadge().getText());
        }));
        // Only the two earlier saved cards have homework rows, each with value 2 and is_new 1.
        assertEquals(List.of(List.of(ids.get(0), 2, 1), List.of(ids.get(2), 2, 1)), Db.rows(
                "SELECT student_id, value, is_new FROM grades WHERE subject_name = 'العلوم' AND item_name = 'واجبات' "
                + "ORDER BY student_id"));
    }

    @Test
    void eachEffectAddsItsLayerToTheSelectedCardAndTheLayerGoesWhenItEnds() {
        showSection();
        // The child count of card 0's root right after selection is the baseline before any
        // effect.
        int layers = Fx.call(() -> {
            Fx.click(card(0).getRoot());
            return card(0).getRoot().getChildren().size();
        });
        // The first nine items of the effects menu, by index 0 to 8, are each tried once on card
        // 0.
        for (int i = 0; i < 9; i++) {
            int index = i;
            Fx.run(() -> Fx.press(page, "التأثيرات"));
            // The effects menu is a ContextMenu window, found among the showing windows.
            ContextMenu menu = Fx.waitFor("the effects menu", () -> (ContextMenu) showing(w -> w instanceof ContextMenu), 10);
            Fx.run(() -> {
                MenuItem effect = menu.getItems().get(index);
                // The menu is hidden and the item fired directly; the item's text labels a failing
                // assertion.
                menu.hide();
                int before = card(0).getRoot().getChildren().size();
                effect.fire();
                assertTrue(card(0).getRoot().getChildren().size() > before, effect.getText());
            });
        }
        // Card 1 was never selected, so its root keeps the baseline child count.
        assertEquals(layers, (int) Fx.call(() -> card(1).getRoot().getChildren().size()));
        // Each effect removes its layer when it ends, so card 0 returns to the baseline within 15
        // seconds.
        Fx.waitFor("the effects to end", () -> card(0).getRoot().getChildren().size() == layers, 15);
    }

    @Test
    void theShockwaveRingsGrowFromThePortraitsCentre() {
        showSection();
        Pane root = card(0).getRoot();
        // Selecting the card and opening the menu happen in one call, so the count is taken before
        // any effect layer is added.
        int layers = Fx.call(() -> {
            Fx.click(root);
            Fx.press(page, "التأثيرات");
            return root.getChildren().size();
        });
        ContextMenu menu = Fx.waitFor("the effects menu", () -> (ContextMenu) showing(w -> w instanceof ContextMenu), 10);
        Fx.run(() -> {
            menu.hide();
            // Item 6 is the effect this test checks for rings.
            menu.getItems().get(6).fire();
        });
        // The effect's pane sits at child index layers, right after the card's own children; the
        // first Circle in it is taken as the ring.
        Circle ring = Fx.waitFor("a ring", () -> ((Pane) root.getChildren().get(layers)).getChildren().stream()
                .filter(n -> n instanceof Circle).map(Circle.class::cast).findFirst().orElse(null), 5);
        Bounds portrait = Fx.call(() -> card(0).getStudentImageView().getBoundsInParent());
        // The ring's centre must lie within half a pixel of the portrait's centre in the card's
        // coordinates.
        assertEquals(portrait.getCenterX(), ring.getCenterX(), 0.5);
        assertEquals(portrait.getCenterY(), ring.getCenterY(), 0.5);
    }

    @Test
    void theTimerCountsDownFromItsFields() {
        Fx.run(() -> Fx.press(page, "المؤقت"));
        // The timer window is recognised by a node with the timer box style class.
        Stage timer = Fx.waitFor("the timer window", () -> (Stage) showing(w -> has(w, ".platformPage-timer-box")), 10);
        Parent root = timer.getScene().getRoot();
        Label time = (Label) root.lookup(".platformPage-timer-label");
        Fx.run(() -> {
            List<TextField> fields = root.lookupAll(".platformPage-timer-input").stream()
                    .map(TextField.class::cast).collect(Collectors.toList());
            // With 0 in the first field and 2 in the second, the label should pass 00:01 on the
            // way to the end text and then carry the warning style class.
            fields.get(0).setText("0");
            fields.get(1).setText("2");
            Fx.press(root, "▶ بدء");
        });
        Fx.waitFor("00:01", () -> "00:01".equals(time.getText()), 5);
        Fx.waitFor("the end", () -> "⏰ انتهى الوقت!".equals(time.getText()), 5);
        assertTrue(Fx.call(() -> time.getStyleClass().contains("platformPage-timer-label-warning")));
    }

    @Test
    void theDrawAndTheWheelPickAPresentStudentAndSelectOnlyThatCard() {
        // Everyone from index 1 on is absent today, leaving only the first student present.
        markAbsentFrom(1);
        showSection();
        Fx.run(() -> {
            Fx.press(page, "تحديد الكل");
            // Select all comes first, so the draw must reduce the selection to its single pick.
            Fx.press(page, "السحب العشوائي");
        });
        Stage draw = Fx.waitFor("the draw window", () -> (Stage) showing(w -> has(w, "▶ ابدأ السحب")), 10);
        Fx.run(() -> Fx.press(draw.getScene().getRoot(), "▶ ابدأ السحب"));
        // The pick shows once both the announcement label and the student's name label are in the
        // draw window.
        Fx.waitFor("the draw's pick", () -> has(draw, "✨ تم اختيار: ✨") && has(draw, "أحمد"), 20);
        assertEquals(List.of(0), Fx.call(this::selected));
        Fx.run(draw::close);

        Fx.run(() -> {
            Fx.click(card(0).getRoot());
            Fx.press(page, "العجلة");
        });
        Stage wheel = Fx.waitFor("the wheel window", () -> (Stage) showing(w -> has(w, "▶ لف العجلة")), 10);
        Fx.run(() -> Fx.press(wheel.getScene().getRoot(), "▶ لف العجلة"));
        Fx.waitFor("the wheel's pick", () -> has(wheel, "✨ تم اختيار: ✨") && has(wheel, "أحمد"), 20);
        assertEquals(List.of(0), Fx.call(this::selected));
        Fx.run(wheel::close);

        Fx.run(() -> {
            // After the wheel only card 0 is selected; marking it absent leaves no present
            // student, so the wheel refuses with a page message while the draw opens a window with
            // the same notice.
            Fx.press(page, "غائب");
            Fx.press(page, "العجلة");
            assertEquals("❌ جميع الاعضاء غائبين ..", Fx.lastMessage(page));
            Fx.press(page, "السحب العشوائي");
        });
        Fx.waitFor("the draw's notice", () -> showing(w -> has(w, "❌ جميع الاعضاء غائبين ..")) != null, 10);
    }

    @Test
    void theDrawKeepsDrawingFromItsOwnCardsAfterAnotherSectionLoads() {
        // Only the first two students are present.
        markAbsentFrom(2);
        showSection();
        Fx.run(() -> Fx.press(page, "السحب العشوائي"));
        Stage draw = Fx.waitFor("the draw window", () -> (Stage) showing(w -> has(w, "▶ ابدأ السحب")), 10);
        // Switching to the empty section 2 while the draw window is open replaces the page's
        // cards.
        Fx.run(() -> Fx.pick(Fx.find(page, "sectionMenu"), "2"));
        // The overlay node is removed from the scene, not just hidden, so lookup returns null once
        // loading ends.
        Fx.waitFor("the empty section", () -> stage.getChildren().isEmpty() && page.lookup("#loadingOverlay") == null, 15);
        Fx.run(() -> Fx.press(draw.getScene().getRoot(), "▶ ابدأ السحب"));
        // The draw still picks one of the two present students from the section it was opened for.
        Fx.waitFor("the draw's pick", () -> has(draw, "✨ تم اختيار: ✨") && (has(draw, "أحمد") || has(draw, "بدر")), 20);
    }

    @Test
    void everyWheelSpinStopsWithTheWinnerUnderThePointerAndTheCelebrationStaysInTheWindow() {
        // Four students stay present, so the wheel has four slices of 90 degrees.
        markAbsentFrom(4);
        showSection();
        Fx.run(() -> Fx.press(page, "العجلة"));
        Stage wheel = Fx.waitFor("the wheel window", () -> (Stage) showing(w -> has(w, "▶ لف العجلة")), 10);
        Parent box = wheel.getScene().getRoot();
        Canvas canvas = (Canvas) Fx.call(() -> box.lookupAll("*").stream().filter(n -> n instanceof Canvas)
                .findFirst().orElseThrow());
        Fx.run(() -> {
            Polygon arrow = (Polygon) box.lookupAll("*").stream().filter(n -> n instanceof Polygon).findFirst()
                    .orElseThrow();
            // The arrow's point at (200, 10) and the canvas's point at (200, 10) must map to the
            // same scene position.
            assertEquals(canvas.localToScene(200, 10), arrow.localToScene(200, 10));
        });
        List<Integer> winners = new ArrayList<>();
        for (int spin = 0; spin < 2; spin++) {
            Fx.run(() -> Fx.press(box, "▶ لف العجلة"));
            Fx.waitFor("the wheel's pick", () -> has(wheel, "✨ تم اختيار: ✨"), 20);
            Fx.run(() -> {
                // The wheel window's content must ask for no more than 600 pixels of height after
                // a spin.
                assertTrue(box.prefHeight(-1) <= 600, "the window's content asks for " + box.prefHeight(-1));
                int winner = selected().get(0);
                winners.add(winner);
                double angleStep = 360.0 / 4;
                // Normalises to 0 to 360 even for negative rotations: rotation 315 gives 405 % 360
                // = 45, and rotation -135 gives -45, then 315.
                double underPointer = ((90 + canvas.getParent().getRotate()) % 360 + 360) % 360;
                // The winner's slice centre is index × 90 + 45, so 45 means card 0 and 315 card 3,
                // with a tolerance of a quarter slice, 22.5 degrees.
                assertEquals(winner * angleStep + angleStep / 2, underPointer, angleStep / 4,
                        "rotation " + canvas.getParent().getRotate());
            });
        }
        // The two spins must name different winners.
        assertEquals(2, winners.stream().distinct().count());
    }

    @Test
    void groupsOfThreeHoldEveryStudentOnceAndExportToExcel() throws Exception {
        showSection();
        Fx.run(() -> Fx.press(page, "المجموعات"));
        Stage groups = Fx.waitFor("the groups window", () -> (Stage) showing(w -> has(w, "🎲 إنشاء المجموعات")), 10);
        Parent root = groups.getScene().getRoot();
        List<String> shown = Fx.call(() -> {
            // Groups of three for seven students give three groups.
            Fx.press(root, "3");
            Fx.press(root, "🎲 إنشاء المجموعات");
            return root.lookupAll(".label").stream().map(n -> ((Label) n).getText()).collect(Collectors.toList());
        });
        assertEquals(List.of("المجموعة 1", "المجموعة 2", "المجموعة 3"),
                shown.stream().filter(t -> t.startsWith("المجموعة")).collect(Collectors.toList()));
        // Member labels look like a single digit, a dash and a space before the name, so
        // substring(3) keeps only the name.
        List<String> members = shown.stream().filter(t -> t.matches("\\d- .*")).map(t -> t.substring(3))
                .sorted().collect(Collectors.toList());
        assertEquals(List.of(NAMES).stream().sorted().collect(Collectors.toList()), members);

        Path file = Path.of("target", "groups-export.xlsx").toAbsolutePath();
        Files.deleteIfExists(file);
        // The press goes through Fx.later, and answerSaveDialog then fills the save dialog with
        // this path.
        Fx.later(() -> Fx.press(root, "📂 تصدير المجموعات"));
        Fx.answerSaveDialog(file, "حفظ ملف المجموعات");
        // Waits for a non-empty file, then pauses half a second before reading it.
        Fx.waitFor("the groups file", () -> Files.exists(file) && file.toFile().length() > 0, 30);
        Fx.pause(500);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
            Sheet sheet = workbook.getSheetAt(0);
            List<String> cells = new ArrayList<>();
            for (Row row : sheet) {
                cells.add(row.getCell(0).getStringCellValue());
            }
            // Column 0 holds one header per group and one row per student: 3 + 7 = 10.
            assertEquals(3 + 7, cells.size());
            assertEquals("المجموعة 1", cells.get(0));
            assertEquals(List.of(NAMES).stream().sorted().collect(Collectors.toList()), cells.stream()
                    .filter(c -> !c.startsWith("المجموعة")).sorted().collect(Collectors.toList()));
        }
    }

    /** Marks today's attendance absent for the students from this index on. */
    private void markAbsentFrom(int first) {
        // Indexes follow NAMES and ids order, not card order.
        for (int i = first; i < NAMES.length; i++) {
            Db.exec("INSERT INTO attendance (student_id, date, subject_name, status) VALUES (?, ?, 'العلوم', 'غائب')",
                    ids.get(i), LocalDate.now().toString());
        }
    }

    /** Picks subject, class and section 1 and waits for the cards. */
    private void showSection() {
        Fx.run(() -> {
            Fx.pick(Fx.find(page, "subjectMenu"), "العلوم");
            Fx.pick(Fx.find(page, "classMenu"), "الأول المتوسط");
            Fx.pick(Fx.find(page, "sectionMenu"), "1");
        });
        // Loading is done once all seven cards are on the stage and the overlay node has left the
        // scene.
        Fx.waitFor("the cards", () -> stage.getChildren().size() == NAMES.length && page.lookup("#loadingOverlay") == null, 15);
    }

    private List<PlatformCardController> cards() {
        // Each card node keeps its controller in its properties under "controller".
        return stage.getChildren().stream().map(n -> (PlatformCardController) n.getProperties().get("controller"))
                .collect(Collectors.toList());
    }

    private PlatformCardController card(int index) {
        return cards().get(index);
    }

    /**
     * Indexes of selected cards, checking the first NAMES.length cards.
     */
    private List<Integer> selected() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            if (card(i).isSelected()) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    private static Window showing(Predicate<Window> which) {
        // The first showing window that matches, or null so waitFor keeps polling.
        return Window.getWindows().stream().filter(w -> w.isShowing() && which.test(w)).findFirst().orElse(null);
    }

    /** Whether the window shows a node with this style class (".x") or a label or button with this text. */
    private static boolean has(Window window, String what) {
        // A window without a scene cannot show anything yet.
        if (window.getScene() == null) {
            return false;
        }
        Parent root = window.getScene().getRoot();
        // A leading dot makes the text a CSS selector; any other text must equal a Labeled node's
        // text exactly.
        if (what.startsWith(".")) {
            return root.lookup(what) != null;
        }
        for (Node n : root.lookupAll("*")) {
            if (n instanceof Labeled && what.equals(((Labeled) n).getText())) {
                return true;
            }
        }
        return false;
    }
}
