/*
 * Starts the program once in @BeforeAll, and three ordered tests share its main window. The first
 * opens each card's page window and waits for the intro. The second checks the schema and seeds
 * the start wrote, then starts again to show existing rows survive. The third waits for the expiry
 * warning and for the FX thread to end. The third must run last, because after it the program is
 * closed.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import support.Db;
import support.Fx;

/**
 * The program's start, in its own JVM: the expiry check ends it. The check's web hosts are asked
 * through a proxy at a closed port on this machine, so none answers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppStartTest {

    /**
     * Main stage of the one program start, read by the ordered tests.
     */
    private static Stage mainWindow;

    @BeforeAll
    static void startBehindAClosedProxy() throws Exception {
        // Port 0 gets a free port. Closing the socket leaves nothing listening there, so proxy
        // connections are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Set before the start so the expiry check's HTTPS requests already go through this proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        // Removes the database file first so the start has to create and seed it, which the second
        // test checks.
        Db.delete();
        // App.start must run on the FX thread, so it goes through Fx.call, which also returns the
        // stage to this thread.
        mainWindow = Fx.call(() -> {
            Stage stage = new Stage();
            new App().start(stage);
            return stage;
        });
    }

    @Test
    @Order(1)
    void eachCardOpensItsPageInAModalWindowAfterTheIntroWithBubblesBehind() {
        Parent root = mainWindow.getScene().getRoot();
        // Per card: the card's id, its image's id, and a node id found only in the page window
        // that card opens.
        String[][] cards = {
            {"platformPage", "platformImage", "studentStage"},
            {"reportsPage", "reportsImage", "generateButton"},
            {"studentsPage", "studentsImage", "studentNamesArea"},
            {"sectionsPage", "sectionsImage", "sectionTable"},
            {"teacherPage", "teacherImage", "teacherTable"},
        };
        for (String[] card : cards) {
            VBox page = Fx.find(root, card[0]);
            assertNotNull(Fx.<ImageView>find(page, card[1]).getImage(), card[1]);
            // Queued with later and not run. The click opens a window that may wait until closed,
            // and Fx.call would then hang.
            Fx.later(() -> Fx.click(page));
            // Polls up to 10 seconds; pageWindow returns null until a showing stage holds that
            // page's node.
            Stage opened = Fx.waitFor(card[0] + " window", () -> pageWindow(card[2]), 10);
            assertEquals(Modality.APPLICATION_MODAL, opened.getModality());
            Fx.run(opened::close);
        }
        // The intro has finished when the last card is fully opaque.
        Fx.waitFor("the intro", () -> Fx.<VBox>find(root, "teacherPage").getOpacity() == 1.0, 5);
        assertTrue(Fx.call(() -> !Fx.<Pane>find(root, "bubblesPane").getChildren().isEmpty()));
    }

    @Test
    @Order(2)
    void startCreatesTheTablesAndSeedsAndASecondStartKeepsTheRows() {
        // SQLite lists the created tables in sqlite_master.
        List<Object> tables = Db.column("SELECT name FROM sqlite_master WHERE type = 'table'");
        for (String table : new String[] {"teachers", "subjects", "classes", "sections", "section_subjects",
            "students", "items", "grades", "attendance", "notes_templates", "notes"}) {
            assertTrue(tables.contains(table), table);
        }
        // 11 subjects are seeded, compared as long because Db.count returns long.
        assertEquals(11L, Db.count("SELECT COUNT(*) FROM subjects"));
        assertTrue(Db.column("SELECT name FROM subjects").contains("الدراسات الإجتماعية"));
        assertEquals(List.of("حضور", "مشاركة", "واجبات", "مهام أدائية", "اختبار قصير"), Db.column(
                "SELECT i.name FROM items i JOIN subjects s ON s.id = i.subject_id WHERE s.name = 'العلوم' ORDER BY i.id"));
        long items = Db.count("SELECT COUNT(*) FROM items");
        long templates = Db.count("SELECT COUNT(*) FROM notes_templates");
        assertTrue(templates > 0);

        // Adds a teacher before the second start, so the test can show start keeps rows already
        // there.
        Db.exec("INSERT INTO teachers (id, name, school_name) VALUES (1, 'سارة', 'مدرسة النور')");
        Fx.run(() -> {
            try {
                // start can throw a checked exception, which a Runnable cannot pass on, so it is
                // wrapped in an AssertionError.
                new App().start(new Stage());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        assertEquals("سارة", Db.value("SELECT name FROM teachers WHERE id = 1"));
        assertEquals(11L, Db.count("SELECT COUNT(*) FROM subjects"));
        // Counts equal to those read before the second start show seeding did not add items or
        // templates again.
        assertEquals(items, Db.count("SELECT COUNT(*) FROM items"));
        assertEquals(templates, Db.count("SELECT COUNT(*) FROM notes_templates"));
    }

    @Test
    @Order(3)
    void withNoHostAnsweringTheCheckWarnsAndClosesTheProgram() throws Exception {
        Parent root = mainWindow.getScene().getRoot();
        // Waits up to a minute for the warning dialog the check shows when no host answers.
        Fx.waitFor("the expiry warning", () -> Fx.messages(root)
                .contains("مطلوب اتصال بالإنترنت للتحقق من الصلاحية."), 60);

        // The FX thread is found by name; the program has closed once that thread ends, given up
        // to 15 seconds.
        Thread fxThread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("JavaFX Application Thread")).findFirst().orElseThrow();
        fxThread.join(15_000);
        assertFalse(fxThread.isAlive(), "the program is still running");
    }

    /** The window showing the page that holds the node with this id. */
    private static Stage pageWindow(String nodeId) {
        // Returns null when no showing stage holds the node, which keeps Fx.waitFor polling.
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && w.getScene().getRoot().lookup("#" + nodeId) != null) {
                return (Stage) w;
            }
        }
        return null;
    }
}
