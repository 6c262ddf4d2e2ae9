/*
 * Drives JavaFX for the tests. The toolkit starts when the class is first used. call, run and
 * waitFor move work onto the FX thread from the test thread. open loads a view into its own
 * window. find, text, press, click and pick locate and operate nodes. messages and confirm read
 * and answer the dialogs shown inside a page. answerSaveDialog types into the desktop's save
 * dialog with the xdotool command.
 */
package support;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.App;

/** Drives JavaFX from a test: the toolkit, the FX thread, the views and the dialogs. */
public final class Fx {

    static {
        // Runs once per JVM. Implicit exit is off, so closing the last open window does not end
        // the toolkit that later tests still need.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /** Runs the task on the FX thread and returns its result. */
    public static <T> T call(Callable<T> task) {
        // The task is queued on the FX thread and waited for up to 60 seconds. Calling this from
        // the FX thread itself would wait on its own queue until the timeout.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // An exception inside the task, including a failed assertion, is rethrown with its own
            // cause rather than the wrapper.
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            // A timeout or interruption also fails the test.
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** For an action that opens a window with showAndWait or a save dialog: it is not waited for. */
    public static void later(Runnable action) {
        // Returns at once without waiting for the action.
        Platform.runLater(action);
    }

    public static void waitFor(String what, BooleanSupplier condition, double seconds) {
        // Deadline in nanoseconds; for 10 seconds that is 10e9 ns after now.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            // The condition is checked on the FX thread, then rechecked every 100 ms until it
            // holds or time runs out.
            if (call(condition::getAsBoolean)) {
                return;
            }
            pause(100);
        }
        fail("timed out waiting for: " + what);
    }

    public static <T> T waitFor(String what, Supplier<T> value, double seconds) {
        // A one-slot array lets the lambda keep the value it saw. The first non-null value ends
        // the wait and is returned.
        Object[] found = new Object[1];
        waitFor(what, () -> (found[0] = value.get()) != null, seconds);
        @SuppressWarnings("unchecked")
        T result = (T) found[0];
        return result;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Loads a view as MainPageController does and shows it in a window of the given size. */
    public static Parent open(String view, double width, double height) {
        return call(() -> {
            // The absolute view path is resolved through App's class, so views load from the same
            // place as the program's.
            Parent root = new FXMLLoader(App.class.getResource(view)).load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, width, height));
            stage.show();
            return root;
        });
    }

    /** The showing window whose title is the given one, or null. */
    public static Stage window(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
                return (Stage) w;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(Node root, String id) {
        // Looks up a CSS id under root. A missing node fails the test, so null is never returned.
        Node node = root.lookup("#" + id);
        if (node == null) {
            fail("no node #" + id);
        }
        return (T) node;
    }

    /** The labelled node under root whose text is the given one. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T text(Node root, Class<T> type, String text) {
        // lookupAll("*") covers root and all its descendants. The first node that is a Labeled of
        // the asked type with exactly this text wins.
        for (Node n : root.lookupAll("*")) {
            if (type.isInstance(n) && n instanceof javafx.scene.control.Labeled
                    && text.equals(((javafx.scene.control.Labeled) n).getText())) {
                return (T) n;
            }
        }
        fail("no " + type.getSimpleName() + " with text " + text);
        // fail throws, so this return is never reached.
        return null;
    }

    public static void press(Node root, String buttonText) {
        // fire runs the button's action on the calling thread, so callers must be on the FX
        // thread.
        text(root, ButtonBase.class, buttonText).fire();
    }

    public static void click(Node node) {
        // One primary-button click at 0,0, marked synthesized. It goes straight to the node's
        // handlers without picking by screen position.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    public static void pick(MenuButton menu, String item) {
        // Fires the first item with this exact text, as choosing it in the menu would; no such
        // item fails the test.
        menu.getItems().stream().filter(i -> item.equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item " + item)).fire();
    }

    public static List<String> items(MenuButton menu) {
        return menu.getItems().stream().map(i -> i.getText()).collect(Collectors.toList());
    }

    /** The bodies of the dialogs shown over root, oldest first. */
    public static List<String> messages(Node root) {
        List<String> texts = new ArrayList<>();
        // Dialog bodies are found under root by style class and read as Labels, so only dialogs
        // shown inside this page's scene count.
        for (Node n : root.lookupAll(".dialog-body")) {
            texts.add(((Label) n).getText());
        }
        return texts;
    }

    public static String lastMessage(Node root) {
        List<String> texts = messages(root);
        // Null when no dialog is shown.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /**
     * Answers the save dialog (GTK's own window) with the given file, by keyboard through xdotool:
     * focus the dialog, select the name, type the full path, Return.
     */
    public static void answerSaveDialog(java.nio.file.Path file, String title) {
        String found = "";
        // Up to 300 polls of 100 ms, about 30 seconds; xdotool prints nothing while no visible
        // window has this name.
        for (int i = 0; i < 300 && found.isEmpty(); i++) {
            pause(100);
            found = xdotool("search", "--onlyvisible", "--name", title);
        }
        if (found.isEmpty()) {
            fail("no save dialog " + title);
        }
        // xdotool prints one window id per line; the last is used.
        String window = found.lines().reduce((first, last) -> last).orElseThrow();
        // A short wait before focusing the dialog once it appears.
        pause(500);
        xdotool("windowfocus", "--sync", window);
        // Selects any name already in the field so the typed path replaces it.
        xdotool("key", "ctrl+a");
        // Types with a 20 ms delay between keys.
        xdotool("type", "--delay", "20", file.toAbsolutePath().toString());
        xdotool("key", "Return");
    }

    private static String xdotool(String... args) {
        try {
            List<String> command = new ArrayList<>(List.of("xdotool"));
            command.addAll(List.of(args));
            // Error output is merged into standard output and read in full before waiting, so the
            // process cannot stall on a full pipe.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor();
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses OK on the newest dialog, the confirmation. */
    public static void confirm(Node root) {
        // The last OK button under root belongs to the newest dialog. With no dialog shown, the
        // list is empty and the get throws.
        List<Node> oks = new ArrayList<>(root.lookupAll(".dialog-button-ok"));
        ((ButtonBase) oks.get(oks.size() - 1)).fire();
    }
}
