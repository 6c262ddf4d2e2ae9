/*
 * Runs a JavaFX classroom page. Subject, class and section menus are each filled from SQLite, and
 * the chain ends in a flow of student cards, one per student of the chosen section. Each card is
 * backed by a PlatformCardController stored in the card node's properties under "controller", and
 * card clicks, the multi-select and select-all modes, the effects menu and the grade, attendance
 * and draw tools all work through the selection that getSelectedStudents reads back from those
 * nodes. An item button opens a single shared counter, and the save button writes its value as a
 * grade row for every selected card. The present and absent buttons upsert today's attendance row
 * per card. Timer, draw, wheel and groups windows are kept in fields so that a showing timer, draw
 * or wheel window is brought forward rather than rebuilt, and every window still held is closed
 * when the main window is asked to close.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import effects.ConfettiBurstEffect;
import effects.EffectsManager;
import effects.EmojiBurstEffect;
import effects.FireworkBurstEffect;
import effects.LightningStrikeEffect;
import effects.PulseRingsEffect;
import effects.RadiantRaysEffect;
import effects.RibbonStreamersEffect;
import effects.ShockwaveRingEffect;
import effects.StarBurstEffect;

import helpers.ModelStudentTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import main.SqliteConnection;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Every handler here runs on the JavaFX application thread. The one other thread, started by
 * loadStudentsAndImages, only queries the database and hands its list back through
 * Platform.runLater before any node is touched.
 */
public class PlatformPageController implements Initializable {

    /**
     * Hosts the dialogs from showMessage and the loading overlay, and supplies the main window
     * whose close request hookCloseChildrenOnMainExit handles.
     */
    @FXML
    private StackPane rootPane;

    /**
     * Holds the card nodes in display order. Selection, the draw, the wheel and the groups all
     * read cards from here, recovering each controller from the node's "controller" property.
     * Several loops cast each child to AnchorPane, so only card roots should be added.
     */
    @FXML
    private FlowPane studentStage;

    /**
     * These menus form a chain. Picking a subject rebuilds classMenu, picking a class rebuilds
     * sectionMenu, and picking a section loads the cards. subjectMenu's text doubles as the
     * current subject, as read by getCurrentSubject.
     */
    @FXML
    private MenuButton subjectMenu, classMenu, sectionMenu;

    @FXML
    private Label studentCountLabel;

    @FXML
    private JFXButton effectsButton, timerButton, randomButton, wheelButton, groupsButton;

    /**
     * itemsBox holds one button per grade item of the current subject and, while an item is
     * active, that item's counter box appended after the buttons.
     */
    @FXML
    private HBox itemsBox, attendanceOptionsBox;

    @FXML
    private JFXButton presentButton, absentButton, multiSelectButton, selectAllButton, saveButton;

    /**
     * Classpath sound played when the draw or the wheel settles on a student; it is loaded lazily
     * by ensureClapLoaded.
     */
    private static final String CLAP_PATH = "/sounds/clap.mp3";
    /**
     * Null until the first successful load, and it stays null if the resource is missing, so every
     * use checks it first.
     */
    private AudioClip clapClip;

    /**
     * Each tool window is kept so that a second click can bring a showing window forward. The
     * window's hidden handler clears the field so that the next click builds a new one.
     */
    private Stage timerStage;

    private Stage randomStage;
    /**
     * Loaded on the first opening of the draw window and kept; it is shown while a draw spins.
     */
    private Image randomImage;

    private Stage wheelStage;

    private Stage groupsStage;

    /**
     * Id of the chosen section, null whenever no section is picked. loadClasses and
     * loadSectionsForClass reset it, and a section menu item sets it before loading the cards.
     */
    private Integer selectedClassSectionId = null;
    private String selectedClassName = null;
    private String selectedSectionName = null;
    // ---------- Images ----------
    private static final int IMAGE_COUNT = 60;
    /**
     * Classpath paths of the card pictures from loadImagesFromFolder. A shuffled copy of the list
     * is handed out for each section load.
     */
    private List<String> images = new ArrayList<>();
    /**
     * Shuffles the picture list in loadStudentsAndImages. The draw, the wheel, the confetti and
     * the groups each create their own Random instead.
     */
    private final Random random = new Random();

    /**
     * Applies the timed effects to cards, keyed by student id, each lasting EFFECT_SECONDS.
     */
    private final EffectsManager effects = new EffectsManager();
    private static final double EFFECT_SECONDS = 5.0;

    /**
     * The one open counter box and the item button that opened it. toggleCounter, checkSelection
     * and the save button set and clear both together, so they are either both null or both set.
     */
    private HBox activeCounter = null;
    private JFXButton activeButton = null;

    private final Map<JFXButton, HBox> counters = new HashMap<>();
    private final Map<JFXButton, Integer> counterValues = new HashMap<>();

    /**
     * Maps a student id to its card controller as addStudentCard registers it; a later card with
     * the same id replaces the earlier entry. openStudentDetails takes the card's picture from
     * here.
     */
    private final Map<Integer, PlatformCardController> studentCardsMap = new HashMap<>();

    private final Set<Integer> wheelExcluded = new HashSet<>();

    /**
     * The two selection modes; each selection button turns the other mode off before changing its
     * own. With both false, a card click selects only that card.
     */
    private boolean multiSelectMode = false;
    private boolean selectAllMode = false;

    /**
     * Item buttons take these colours by position, cycling after seven. The save button derives
     * the same colour from the button's index in itemsBox to tint the badge, so the third item
     * gets #43A047.
     */
    private static final String[] BUTTON_COLORS = {
            "#F57C00", "#8E24AA", "#43A047",
            "#1E88E5", "#FBC02D", "#D81B60", "#546E7A"
    };

    /**
     * Order matters here. The picture list must exist before any section can be picked.
     * loadSubjects may already fill the item buttons and the class menu when only one subject
     * exists. The handlers for the tool, selection, save and attendance buttons are attached last.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Filled before any section can be picked, because loadStudentsAndImages shuffles a copy
        // of this list to give each card a picture.
        images = loadImagesFromFolder();

        loadSubjects();

        initEffectsButton();

        initTimerButton();

        initRandomButton();

        initWheelButton(wheelButton);

        initGroupsButton(groupsButton);

        // The work inside is deferred with runLater because rootPane is not yet attached to a
        // window while initialize runs.
        hookCloseChildrenOnMainExit();

        // With a single subject, loadSubjects has already written it into the menu text, so this
        // loads the same item buttons a second time. With several subjects or none, the menu shows
        // its placeholder, getCurrentSubject returns null, and nothing loads.
        String subject = getCurrentSubject();
        if (subject != null) {
            loadItemsForSubject(subject);
        }

        initSelectionButtons();

        initSaveButton();

        initAttendanceButtons();

    }

    /**
     * Shows a JFoenix dialog over rootPane with a heading, a body styled by type, and an OK button
     * that closes it. An unknown type leaves the body with only its base style. A null type would
     * make the switch throw, so callers always pass one of the four literal types.
     */
    private void showMessage(String title, String message, String type) {

        // Heading
        Label heading = new Label(title);
        heading.getStyleClass().add("dialog-heading");

        // Body
        Label body = new Label(message);
        body.getStyleClass().add("dialog-body");

        switch (type) {
            case "success":
                body.getStyleClass().add("dialog-success");
                break;
            case "error":
                body.getStyleClass().add("dialog-error");
                break;
            case "warning":
                body.getStyleClass().add("dialog-warning");
                break;
            case "info":
                body.getStyleClass().add("dialog-info");
                break;
        }

        // OK Button
        JFXButton ok = new JFXButton("موافق");
        ok.getStyleClass().add("dialog-button-ok");

        // Layout
        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(heading);
        layout.setBody(body);
        layout.getStyleClass().add("dialog");

        // The dialog is created before the OK handler is set so that the lambda can capture it and
        // close it.
        JFXDialog dialog = new JFXDialog(rootPane, layout, JFXDialog.DialogTransition.CENTER);

        ok.setOnAction(e -> dialog.close());

        layout.setActions(ok);

        dialog.show();
    }

    /**
     * Lists only subjects linked to some section that has at least one student, sorted by name. An
     * SQL error is printed and treated as no subjects. No subjects hides the menu and empties the
     * class, section and card views. Exactly one subject is chosen at once with its menu hidden.
     * Several subjects get one menu item each.
     */
    private void loadSubjects() {
        subjectMenu.getItems().clear();
        subjectMenu.setText("المادة");

        // The EXISTS subquery keeps a subject only when a section linked to it has a student row,
        // and LIMIT 1 lets the check stop at the first match.
        final String sql = "SELECT s.name "
                + "FROM subjects s "
                + "WHERE EXISTS ( "
                + "  SELECT 1 "
                + "  FROM section_subjects ss "
                + "  JOIN sections sec ON sec.id = ss.section_id "
                + "  JOIN students st  ON st.section_id = sec.id "
                + "  WHERE ss.subject_id = s.id "
                + "  LIMIT 1"
                + ") "
                + "ORDER BY s.name ASC";

        List<String> subjects = new ArrayList<>();

        try (Connection conn = SqliteConnection.connect();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                subjects.add(rs.getString("name"));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // With nothing to choose, the menu is hidden and unmanaged so it takes no layout space,
        // and the later pickers and cards are reset to their empty state.
        if (subjects.isEmpty()) {
            subjectMenu.setVisible(false);
            subjectMenu.setManaged(false);
            classMenu.getItems().clear();
            classMenu.setText("الصف");
            sectionMenu.getItems().clear();
            sectionMenu.setText("الفصل");
            studentStage.getChildren().clear();
            studentCountLabel.setText("العدد: 0");
            return;
        }
        // A single subject needs no choice, so its name goes straight into the menu text. That
        // text is what getCurrentSubject returns, and the classes and item buttons load from it.
        if (subjects.size() == 1) {
            String sub = subjects.get(0);
            subjectMenu.setText(sub);
            subjectMenu.setVisible(false);
            subjectMenu.setManaged(false);
            loadClasses();
            loadItemsForSubject(sub);
        } else {
            subjectMenu.setVisible(true);
            subjectMenu.setManaged(true);
            for (String sub : subjects) {
                MenuItem mi = new MenuItem(sub);
                // Writing the text first matters, because loadClasses and loadItemsForSubject both
                // read the subject back through getCurrentSubject and the name passed in.
                mi.setOnAction(e -> {
                    subjectMenu.setText(sub);
                    loadClasses();
                    loadItemsForSubject(sub);
                });
                subjectMenu.getItems().add(mi);
            }
        }
    }

    /**
     * Resets the class and section pickers, the selection ids and the cards, then fills classMenu
     * with the distinct names of classes that have a section linked to the current subject.
     * Without a current subject it stops after the reset. An SQL error is printed and leaves the
     * menu empty or partly filled.
     */
    private void loadClasses() {
        classMenu.getItems().clear();
        sectionMenu.getItems().clear();
        classMenu.setText("الصف");
        sectionMenu.setText("الفصل");

        selectedClassSectionId = null;
        selectedClassName = null;
        selectedSectionName = null;

        studentStage.getChildren().clear();
        studentCountLabel.setText("العدد: 0");

        String subject = getCurrentSubject();
        if (subject == null) {
            return;
        }

        String sql
                = "SELECT DISTINCT c.name AS class_name "
                + "FROM classes c "
                + "JOIN sections sec ON sec.class_id = c.id "
                + "JOIN section_subjects ss ON ss.section_id = sec.id "
                + "JOIN subjects s ON s.id = ss.subject_id "
                + "WHERE s.name = ? "
                + "ORDER BY c.name ASC";

        try (Connection conn = SqliteConnection.connect();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, subject);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final String className = rs.getString("class_name");
                    MenuItem item = new MenuItem(className);

                    // Picking a class drops any chosen section and clears the cards before the
                    // sections of that class are listed, so the cards never belong to a section
                    // other than the one shown.
                    item.setOnAction(e -> {
                        selectedClassName = className;
                        classMenu.setText(className);

                        selectedClassSectionId = null;
                        selectedSectionName = null;
                        sectionMenu.setText("الفصل");
                        sectionMenu.getItems().clear();

                        studentStage.getChildren().clear();
                        studentCountLabel.setText("العدد: 0");

                        loadSectionsForClass(className);
                    });

                    classMenu.getItems().add(item);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills sectionMenu with the sections of the named class that carry the current subject, after
     * clearing the previous section choice. Choosing one loads that section's students and
     * pictures.
     */
    private void loadSectionsForClass(String className) {
        sectionMenu.getItems().clear();
        sectionMenu.setText("الفصل");
        selectedSectionName = null;
        selectedClassSectionId = null;

        String subject = getCurrentSubject();
        if (subject == null) {
            return;
        }

        // GLOB '[0-9]*' matches names that begin with a digit; those sort by their integer value,
        // and any other name gets 999999 and follows, ordered by name. Sections 10, 2 and A
        // therefore sort as 2, 10, A rather than 10, 2, A.
        String sql
                = "SELECT sec.id, sec.name AS section_name "
                + "FROM sections sec "
                + "JOIN classes c ON c.id = sec.class_id "
                + "JOIN section_subjects ss ON ss.section_id = sec.id "
                + "JOIN subjects s ON s.id = ss.subject_id "
                + "WHERE c.name = ? AND s.name = ? "
                + "ORDER BY CASE WHEN sec.name GLOB '[0-9]*' THEN CAST(sec.name AS INTEGER) ELSE 999999 END, sec.name";

        try (Connection conn = SqliteConnection.connect();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, className);
            ps.setString(2, subject);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final int sectionId = rs.getInt("id");
                    final String sectionName = rs.getString("section_name");

                    MenuItem item = new MenuItem(sectionName);
                    // The section id travels on the menu item as user data and is read back when
                    // the item is chosen.
                    item.setUserData(sectionId);

                    item.setOnAction(e -> {
                        selectedSectionName = sectionName;
                        selectedClassSectionId = (Integer) item.getUserData();
                        sectionMenu.setText(sectionName);

                        loadStudentsAndImages(selectedClassSectionId);
                    });

                    sectionMenu.getItems().add(item);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the section's students sorted by name, each tagged with the section id so that
     * openStudentDetails can look up the class and section names later. An SQL error is printed,
     * and the rows read so far, possibly none, are returned.
     */
    private List<ModelStudentTable> loadStudentsFromDB(int sectionId) {
        List<ModelStudentTable> list = new ArrayList<>();
        final String sql = "SELECT st.id, st.name FROM students st WHERE st.section_id = ? ORDER BY st.name ASC";
        try (Connection conn = SqliteConnection.connect();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, sectionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new ModelStudentTable(
                            rs.getInt("id"),
                            rs.getString("name"),
                            sectionId));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Shows the overlay, queries the students on a new thread, then replaces the cards on the FX
     * thread. The sixty picture paths are shuffled and handed out in order, wrapping with a
     * modulo. Up to sixty students get distinct pictures, and the sixty-first reuses the first
     * shuffled one. A null id does nothing.
     */
    private void loadStudentsAndImages(Integer classSectionId) {
        if (classSectionId == null) {
            return;
        }

        showLoading("يتم تحميل المنصة ...");

        new Thread(() -> {
            List<ModelStudentTable> students = loadStudentsFromDB(classSectionId);

            Platform.runLater(() -> {
                // The old cards are cleared only here, once the new list has arrived, so they stay
                // in place under the overlay while the query runs.
                studentStage.getChildren().clear();
                if (students.isEmpty()) {
                    studentCountLabel.setText("العدد: 0");
                    hideLoading();
                    return;
                }
                // Each addStudentCard call still queries its card's attendance status, on the FX
                // thread, one card at a time.
                studentCountLabel.setText("العدد: " + students.size());

                List<String> shuffled = new ArrayList<>(images);
                Collections.shuffle(shuffled, random);

                int i = 0;
                for (ModelStudentTable st : students) {
                    String imgPath = shuffled.get(i % shuffled.size());
                    addStudentCard(st, imgPath, true);
                    i++;
                }

                hideLoading();
            });
        }).start();
    }

    /**
     * Builds the paths /img/pic1.png to /img/pic60.png by number without checking that they exist;
     * the classpath resource is looked up only when an image is created from a path.
     */
    private List<String> loadImagesFromFolder() {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= IMAGE_COUNT; i++) {
            list.add("/img/pic" + i + ".png");
        }
        return list;
    }

    /**
     * Loads one card from FXML and fills in the student's id and name and a picture set by today's
     * attendance for the current subject. It registers the controller and wires the selection
     * click and the badge click before appending the card. If the FXML fails to load, the error is
     * printed and no card is added.
     */
    private void addStudentCard(ModelStudentTable student, String imagePath, boolean present) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/platformCard.fxml"));
            Parent card = loader.load();

            PlatformCardController cardController = loader.getController();
            cardController.setStudentId(student.getId());
            cardController.setStudentName(student.getStudentName());

            cardController.setStudentImage(imagePath, true);

            // This is the local date in ISO form, which is the same form insertOrUpdateAttendance
            // writes, so the lookup finds rows marked earlier today.
            String today = LocalDate.now().toString();
            String currentSubject = getCurrentSubject();
            String status = getAttendanceStatus(student.getId(), today, currentSubject);

            // Only the status the absent button writes leads to setStudentImage with false and the
            // absent flag. The present status and the not-recorded value both give the present
            // look. The random draw and the wheel skip cards flagged absent.
            if ("غائب".equals(status)) {
                cardController.setStudentImage(imagePath, false);
                cardController.setAbsent(true);
            } else if ("حاضر".equals(status)) {
                cardController.setStudentImage(imagePath, true);
                cardController.setAbsent(false);
            } else {
                cardController.setStudentImage(imagePath, true);
                cardController.setAbsent(false);
            }

            // The badge starts blank and grey; the save button later gives it a check mark in the
            // item's colour.
            cardController.setBadge("", "#9e9e9e");

            studentCardsMap.put(student.getId(), cardController);

            // The controller is stored on the node itself, so any loop over studentStage's
            // children can recover it from the node.
            card.getProperties().put("controller", cardController);

            card.setOnMouseClicked(e -> {
                PlatformCardController ctrl = (PlatformCardController) card.getProperties().get("controller");
                if (ctrl == null) {
                    return;
                }

                // In select-all mode a click toggles this card. If that leaves any card
                // unselected, the mode ends and the button returns to its idle text and style, but
                // the remaining selections stay.
                if (selectAllMode) {
                    ctrl.setSelected(!ctrl.isSelected());

                    boolean allSelected = true;
                    for (javafx.scene.Node n : studentStage.getChildren()) {
                        PlatformCardController c
                                = (PlatformCardController) n.getProperties().get("controller");
                        if (c != null && !c.isSelected()) {
                            allSelected = false;
                            break;
                        }
                    }
                    if (!allSelected) {
                        selectAllMode = false;
                        selectAllButton.getStyleClass().remove("platformPage-selectAllButton-active");
                        selectAllButton.setText("تحديد الكل");
                    }

                } else if (multiSelectMode) {
                    // In multi-select mode each click toggles only its own card, so any mix of
                    // cards can be selected.
                    ctrl.setSelected(!ctrl.isSelected());

                } else {
                    // With neither mode on, clicking a selected card deselects it. Clicking any
                    // other card clears every card first and then selects only this one.
                    if (ctrl.isSelected()) {
                        ctrl.setSelected(false);
                    } else {
                        for (javafx.scene.Node n : studentStage.getChildren()) {
                            PlatformCardController c
                                    = (PlatformCardController) n.getProperties().get("controller");
                            if (c != null) {
                                c.setSelected(false);
                            }
                        }
                        ctrl.setSelected(true);
                    }
                }

                // Runs after every click, so a click that leaves nothing selected also closes the
                // open counter.
                checkSelection();
            }
            );

            // A badge click opens the details window. Consuming the event stops it from bubbling
            // to the card's own click handler, so opening the details leaves the selection
            // unchanged.
            cardController.getBadge()
                    .setOnMouseClicked(e -> {
                        String subjectName = getCurrentSubject();
                        openStudentDetails(student, subjectName);
                        e.consume();
                    });

            studentStage.getChildren()
                    .add(card);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stacks a centred spinner and message over rootPane's content. The id loadingOverlay is what
     * hideLoading searches for, and each hideLoading call removes one overlay.
     */
    private void showLoading(String message) {
        VBox loadingBox = new VBox(15);
        loadingBox.setAlignment(Pos.CENTER);
        loadingBox.getStyleClass().add("platform-loading-overlay");

        ProgressIndicator indicator = new ProgressIndicator();
        Label label = new Label(message);
        label.getStyleClass().add("platform-loading-label");

        loadingBox.getChildren().addAll(indicator, label);
        loadingBox.setId("loadingOverlay");
        rootPane.getChildren().add(loadingBox);
    }

    private void hideLoading() {
        javafx.scene.Node overlay = rootPane.lookup("#loadingOverlay");
        if (overlay != null) {
            rootPane.getChildren().remove(overlay);
        }
    }

    /**
     * Rebuilds itemsBox with one coloured button per grade item of the subject, in item id order,
     * skipping the item whose name matches the literal below. A blank subject or an SQL error
     * leaves the box empty.
     */
    private void loadItemsForSubject(String subjectName) {
        if (subjectName == null || subjectName.trim().isEmpty()) {
            itemsBox.getChildren().clear();
            counters.clear();
            return;
        }

        // TRIM on both sides lets a stored subject name with stray spaces still match the menu
        // text.
        final String sql
                = "SELECT i.name "
                + "FROM items i JOIN subjects s ON s.id = i.subject_id "
                + "WHERE TRIM(s.name) = TRIM(?) "
                + "ORDER BY i.id ASC, i.name ASC";

        itemsBox.getChildren().clear();
        counters.clear();

        try (Connection conn = SqliteConnection.connect();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, subjectName.trim());

            try (ResultSet rs = pstmt.executeQuery()) {
                boolean any = false;
                // colorIndex only advances for buttons that are added. Skipped items leave no gap
                // in the colour cycle, so items A, the skipped one and then B get orange and
                // purple.
                int colorIndex = 0;
                while (rs.next()) {
                    any = true;
                    String itemName = rs.getString("name");

                    if ("حضور".equals(itemName)) {
                        continue;
                    }

                    JFXButton btn = new JFXButton(itemName);

                    String btnColor = BUTTON_COLORS[colorIndex % BUTTON_COLORS.length];
                    applyButtonStyle(btn, btnColor);
                    colorIndex++;

                    btn.setOnAction(e -> toggleCounter(btn, itemName));
                    itemsBox.getChildren().add(btn);
                }
                // any is set even for a skipped item, so this branch empties the box only when the
                // subject has no item rows at all.
                if (!any) {
                    itemsBox.getChildren().clear();
                    counters.clear();
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
            itemsBox.getChildren().clear();
            counters.clear();
        }
    }

    /**
     * Scales each channel by factor and formats the result as #RRGGBB. The cast truncates rather
     * than rounds. For example, #F57C00, whose channels are 245, 124 and 0, at 0.8 gives about
     * 196, 99 and 0, roughly #C46300.
     */
    private String darkenHex(String hexColor, double factor) {
        Color color = Color.web(hexColor);
        int r = (int) Math.max(0, color.getRed() * 255 * factor);
        int g = (int) Math.max(0, color.getGreen() * 255 * factor);
        int b = (int) Math.max(0, color.getBlue() * 255 * factor);
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Uses inline styles because the colour differs per button. On hover it swaps in the same
     * style with the background darkened to 80 percent and restores the normal string on exit, so
     * the two styles never mix.
     */
    private void applyButtonStyle(JFXButton btn, String baseColor) {
        String normalStyle
                = "-fx-background-color: " + baseColor + ";"
                + "-fx-text-fill: white;"
                + "-fx-font-weight: bold;"
                + "-fx-background-radius: 6;"
                + "-fx-padding: 6 15;"
                + "-fx-cursor: hand;";

        String darkerHex = darkenHex(baseColor, 0.8);
        String hoverStyle
                = "-fx-background-color: " + darkerHex + ";"
                + "-fx-text-fill: white;"
                + "-fx-font-weight: bold;"
                + "-fx-background-radius: 6;"
                + "-fx-padding: 6 15;"
                + "-fx-cursor: hand;";

        btn.setStyle(normalStyle);

        btn.hoverProperty().addListener((observable, wasHover, isHover) -> {
            btn.setStyle(isHover ? hoverStyle : normalStyle);
        });
    }

    /**
     * Opens or closes the single shared counter, and only while at least one card is selected;
     * without a selection it just prints a hint. Clicking the active button closes its counter and
     * restores its label. Clicking another item first closes the old counter, then appends a fresh
     * counter at 0 and marks this button active with a prefixed label.
     */
    private void toggleCounter(JFXButton button, String label) {
        List<PlatformCardController> selected = getSelectedStudents();
        if (selected.isEmpty()) {
            System.out.println("! حدد العضو أو الأعضاء أولاً");
            return;
        }

        if (button == activeButton) {
            itemsBox.getChildren().remove(activeCounter);
            button.setText(label);
            button.getStyleClass()
                    .remove("platformPage-itemButton-active");
            activeCounter = null;
            activeButton = null;
            return;
        }

        if (activeCounter != null && activeButton != null) {
            itemsBox.getChildren().remove(activeCounter);
            // The old button's plain label is recovered by stripping the prefix that this method
            // adds further down.
            activeButton.setText(getOriginalLabel(activeButton));
            activeButton.getStyleClass()
                    .remove("platformPage-itemButton-active");
        }

        Label counterLabel = new Label("0");
        counterLabel.getStyleClass()
                .add("platformPage-counterLabel");

        JFXButton plusBtn = new JFXButton("+");
        plusBtn.getStyleClass()
                .add("platformPage-plusButton");

        JFXButton minusBtn = new JFXButton("-");
        minusBtn.getStyleClass()
                .add("platformPage-minusButton");

        // The label text is the only store of the counter value, and the save button parses it
        // back. Minus stops at 0 and plus has no upper bound, so the saved value is never
        // negative.
        plusBtn.setOnAction(e -> counterLabel.setText(String.valueOf(Integer.parseInt(counterLabel.getText()) + 1)));
        minusBtn.setOnAction(e -> {
            int cur = Integer.parseInt(counterLabel.getText());
            if (cur > 0) {
                counterLabel.setText(String.valueOf(cur - 1));
            }
        });

        // The child order plus, label, minus matters: the save button reads the value from child
        // index 1.
        HBox counterBox = new HBox(5, plusBtn, counterLabel, minusBtn);
        counterBox.getStyleClass()
                .add("platformPage-counterBox");

        counterBox.setAlignment(Pos.CENTER);
        // The box is pinned to its preferred width so that the counter neither stretches nor
        // squeezes inside itemsBox.
        HBox.setHgrow(counterBox, Priority.NEVER);
        counterBox.setMinWidth(Region.USE_PREF_SIZE);
        counterBox.setMaxWidth(Region.USE_PREF_SIZE);

        itemsBox.getChildren().add(counterBox);

        // The prefix added here is exactly the text getOriginalLabel strips, so changing one
        // requires changing the other.
        button.setText("إلغاء " + label);
        if (!button.getStyleClass()
                .contains("platformPage-itemButton-active")) {
            button.getStyleClass()
                    .add("platformPage-itemButton-active");
        }

        activeCounter = counterBox;
        activeButton = button;
    }

    /**
     * Closes the open counter and restores its button once no card is selected. A counter
     * therefore never stays open after its selection is gone, and a non-empty selection leaves it
     * as it is.
     */
    private void checkSelection() {
        List<PlatformCardController> selected = getSelectedStudents();

        if (selected.isEmpty() && activeCounter != null && activeButton != null) {
            itemsBox.getChildren().remove(activeCounter);

            activeButton.setText(getOriginalLabel(activeButton));
            activeButton.getStyleClass()
                    .remove("platformPage-itemButton-active");

            activeCounter = null;
            activeButton = null;
        }
    }

    /**
     * Works from the live button text, so an idle button's text comes back unchanged.
     */
    private String getOriginalLabel(JFXButton button) {
        return button.getText()
                .replace("إلغاء ", "");
    }

    /**
     * Reads one status for the student, date and subject. No row, a blank status or an SQL error
     * all give the not-recorded value returned at the end, and a found status is trimmed. A null
     * subject binds SQL NULL, which equals nothing, so it also gives the not-recorded value.
     */
    private String getAttendanceStatus(int studentId, String date, String subjectName) {
        final String sql
                = "SELECT status FROM attendance "
                + "WHERE student_id = ? AND date = ? AND subject_name = ? "
                + "LIMIT 1";

        try (Connection conn = SqliteConnection.connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, studentId);
            pstmt.setString(2, date);
            pstmt.setString(3, subjectName);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    String status = rs.getString("status");
                    return (status == null || status.trim().isEmpty()) ? "غير مسجل" : status.trim();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return "غير مسجل";
    }

    /** Returns whether the row was written. */
    private boolean insertOrUpdateAttendance(int studentId, String subjectName, String status) {
        String today = LocalDate.now().toString();
        String sql
                = "INSERT INTO attendance (student_id, date, subject_name, status) "
                + "VALUES (?, ?, ?, ?) "
                + "ON CONFLICT(student_id, date, subject_name) DO UPDATE SET status = excluded.status";

        try (Connection conn = SqliteConnection.connect();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, studentId);
            pstmt.setString(2, today);
            pstmt.setString(3, subjectName);
            pstmt.setString(4, status);

            pstmt.executeUpdate();
            return true;

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initAttendanceButtons() {

        // An empty stage and an empty selection each get their own warning before anything is
        // written.
        presentButton.setOnAction(e -> {
            if (studentStage.getChildren().isEmpty()) {
                this.showMessage("رسالة تنبيه:", "لا يوجد اعضاء في المنصة !", "warning");
                return;
            }

            List<PlatformCardController> selected = getSelectedStudents();
            if (selected.isEmpty()) {
                this.showMessage("رسالة تنبيه:", "حدد عضو او اكثر اولا !", "warning");

                return;
            }

            // Each selected student is written separately, and the card's picture and absent flag
            // are updated to match. A failed write stops here with an error, leaving that card and
            // the ones after it unchanged. The card's image path must resolve as a classpath resource.
            for (PlatformCardController ctrl : selected) {
                String subjectName = getCurrentSubject();
                if (!insertOrUpdateAttendance(ctrl.getStudentId(), subjectName, "حاضر")) {
                    this.showMessage("رسالة خطأ:", "فشل تسجيل الحضور !", "error");
                    return;
                }

                ctrl.setStudentImage(
                        new Image(getClass()
                                .getResource(ctrl.getImagePath())
                                .toExternalForm()),
                        true);
                ctrl.setAbsent(false);
            }

            // Reached only when every write succeeded, so the count equals the size of the
            // selection.
            this.showMessage("رسالة تأكيد:", "✅ تم تسجيل الحضور لعدد " + selected.size() + " عضو", "info");

        });

        absentButton.setOnAction(e -> {
            if (studentStage.getChildren().isEmpty()) {
                this.showMessage("رسالة تنبيه:", "لا يوجد اعضاء في المنصة !", "warning");

                return;
            }

            List<PlatformCardController> selected = getSelectedStudents();
            if (selected.isEmpty()) {
                this.showMessage("رسالة تنبيه:", "حدد عضو او اكثر اولا !", "warning");

                return;
            }

            // Same order per card as the present button: the row is written first, and the card's
            // picture and absent flag change only after that write succeeds.
            for (PlatformCardController ctrl : selected) {
                String subjectName = getCurrentSubject();
                if (!insertOrUpdateAttendance(ctrl.getStudentId(), subjectName, "غائب")) {
                    this.showMessage("رسالة خطأ:", "فشل تسجيل الغياب !", "error");
                    return;
                }

                ctrl.setStudentImage(
                        new Image(getClass()
                                .getResource(ctrl.getImagePath())
                                .toExternalForm()),
                        false);
                ctrl.setAbsent(true);
            }

            this.showMessage("رسالة تأكيد:", "❌ تم تسجيل الغياب لعدد " + selected.size() + " عضو", "info");

        });
    }

    /**
     * Multi-select and select-all exclude each other; each handler turns the other mode off before
     * changing its own, and both ignore clicks while the stage has no cards.
     */
    private void initSelectionButtons() {

        // Entering multi-select from select-all first deselects every card, so the new mode starts
        // empty. Entering it from single mode keeps the card already selected.
        multiSelectButton.setOnAction(e -> {
            if (studentStage.getChildren().isEmpty()) {
                return;
            }

            if (selectAllMode) {
                selectAllMode = false;
                selectAllButton.getStyleClass().remove("platformPage-selectAllButton-active");
                selectAllButton.setText("تحديد الكل");

                for (javafx.scene.Node node : studentStage.getChildren()) {
                    PlatformCardController ctrl
                            = (PlatformCardController) node.getProperties().get("controller");
                    if (ctrl != null) {
                        ctrl.setSelected(false);
                    }
                }
            }

            multiSelectMode = !multiSelectMode;

            if (multiSelectMode) {
                if (!multiSelectButton.getStyleClass().contains("platformPage-multiSelectButton-active")) {
                    multiSelectButton.getStyleClass().add("platformPage-multiSelectButton-active");
                }

                multiSelectButton.setText("إلغاء متعدد");

            } else {
                // Leaving multi-select deselects every card, and the checkSelection call after it
                // then closes any open counter.
                for (javafx.scene.Node node : studentStage.getChildren()) {
                    PlatformCardController ctrl
                            = (PlatformCardController) node.getProperties().get("controller");
                    if (ctrl != null) {
                        ctrl.setSelected(false);
                    }
                }

                multiSelectButton.getStyleClass().remove("platformPage-multiSelectButton-active");
                multiSelectButton.setText("تحديد متعدد");

                checkSelection();
            }
        });

        selectAllButton.setOnAction(e -> {
            if (studentStage.getChildren().isEmpty()) {
                return;
            }

            // Coming from multi-select, the cards are deselected and that mode ends before
            // select-all takes effect below.
            if (multiSelectMode) {
                multiSelectMode = false;
                multiSelectButton.getStyleClass().remove("platformPage-multiSelectButton-active");
                multiSelectButton.setText("تحديد متعدد");

                for (javafx.scene.Node node : studentStage.getChildren()) {
                    PlatformCardController ctrl
                            = (PlatformCardController) node.getProperties().get("controller");
                    if (ctrl != null) {
                        ctrl.setSelected(false);
                    }
                }
            }

            // Turning select-all on selects every card. Turning it off deselects them all and
            // calls checkSelection, which closes any open counter.
            if (!selectAllMode) {
                for (javafx.scene.Node node : studentStage.getChildren()) {
                    PlatformCardController ctrl
                            = (PlatformCardController) node.getProperties().get("controller");
                    if (ctrl != null) {
                        ctrl.setSelected(true);
                    }
                }
                selectAllMode = true;

                if (!selectAllButton.getStyleClass().contains("platformPage-selectAllButton-active")) {
                    selectAllButton.getStyleClass().add("platformPage-selectAllButton-active");
                }
                selectAllButton.setText("إلغاء الكل");

            } else {
                for (javafx.scene.Node node : studentStage.getChildren()) {
                    PlatformCardController ctrl
                            = (PlatformCardController) node.getProperties().get("controller");
                    if (ctrl != null) {
                        ctrl.setSelected(false);
                    }
                }
                selectAllMode = false;

                selectAllButton.getStyleClass().remove("platformPage-selectAllButton-active");
                selectAllButton.setText("تحديد الكل");

                checkSelection();
            }
        });
    }

    /**
     * Returns the selected card controllers in on-screen order. Each child is cast to AnchorPane,
     * so this relies on platformCard.fxml having an AnchorPane root; any other child type would
     * throw a ClassCastException.
     */
    private List<PlatformCardController> getSelectedStudents() {
        List<PlatformCardController> selected = new ArrayList<>();
        for (javafx.scene.Node node : studentStage.getChildren()) {
            AnchorPane card = (AnchorPane) node;
            PlatformCardController ctrl = (PlatformCardController) card.getProperties().get("controller");
            if (ctrl != null && ctrl.isSelected()) {
                selected.add(ctrl);
            }
        }
        return selected;
    }

    /**
     * Adds one grade row flagged is_new = 1. SQLite's date('now') is the UTC date, while
     * attendance rows use the local LocalDate, so near midnight the two can name different days.
     * Returns whether the row was written.
     */
    private boolean insertGrade(int studentId, String subject, String item, int value) {
        // Every save adds a new row and nothing is updated, so saving the same item twice for a
        // student gives two rows.
        final String sql
                = "INSERT INTO grades (student_id, subject_name, item_name, value, date_assigned, is_new) "
                + "VALUES (?, ?, ?, ?, date('now'), 1)";

        try (Connection conn = SqliteConnection.connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, studentId);
            pstmt.setString(2, subject);
            pstmt.setString(3, item);
            pstmt.setInt(4, value);

            pstmt.executeUpdate();
            return true;

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The current subject lives only in subjectMenu's text. The placeholder that loadSubjects sets
     * and blank text both mean no subject, and every query that filters by subject depends on
     * that.
     */
    private String getCurrentSubject() {
        String t = subjectMenu.getText();
        if (t == null) {
            return null;
        }
        t = t.trim();
        return ("المادة".equals(t) || t.isEmpty()) ? null : t;
    }

    /**
     * Saves the open counter's value as one grade row per selected card, under the current subject
     * and the active item's plain name. A warning is shown instead when no counter is open, when
     * no card is selected, or when the value is zero.
     */
    private void initSaveButton() {

        saveButton.setOnAction(e -> {
            if (activeButton == null || activeCounter == null) {
                this.showMessage("رسالة تنبيه:", "لا يوجد عنصر نشط للحفظ !", "warning");
                return;
            }

            // Index 1 is the value label in the plus, label, minus box that toggleCounter builds.
            Label counterLabel = (Label) activeCounter.getChildren()
                    .get(1);
            int value = Integer.parseInt(counterLabel.getText());

            List<PlatformCardController> selected = getSelectedStudents();
            if (selected.isEmpty()) {
                this.showMessage("رسالة تنبيه:", "حدد عضو أو أكثر أولاً !", "warning");

                return;
            }

            // Zero is rejected with a warning. The counter cannot go below zero, so this is the
            // only invalid value.
            if (value > 0) {
                String subject = getCurrentSubject();

                String item = getOriginalLabel(activeButton);

                // Item buttons sit in itemsBox at the same positions as their colour index, with
                // the counter box after them. This index therefore picks the colour
                // applyButtonStyle used; the second item gets #8E24AA.
                int index = itemsBox.getChildren()
                        .indexOf(activeButton);
                String baseColor = BUTTON_COLORS[index % BUTTON_COLORS.length];

                // A failed insert stops here with an error; that card gets no badge.
                for (PlatformCardController ctrl : selected) {
                    if (!insertGrade(ctrl.getStudentId(), subject, item, value)) {
                        this.showMessage("رسالة خطأ:", "فشل حفظ الدرجة !", "error");
                        return;
                    }

                    ctrl.setBadge("✔", baseColor);
                }

                this.showMessage("رسالة تأكيد:",
                        "✅ تم إضافة " + value + " درجة لعدد " + selected.size() + " عضو", "info");

            } else {
                this.showMessage("رسالة تنبيه:", "اختر درجة أكبر من الصفر !", "warning");

            }
        });
    }

    /**
     * Loads the clip once. A missing resource is reported on stderr and retried on the next call,
     * since clapClip stays null.
     */
    private void ensureClapLoaded() {
        if (clapClip == null) {
            URL url = getClass().getResource(CLAP_PATH);
            if (url != null) {
                clapClip = new AudioClip(url.toExternalForm());
                clapClip.setVolume(1.0);
            } else {
                System.err.println("⚠ لم يتم العثور على " + CLAP_PATH);
            }
        }
    }

    /**
     * Needs a selection. Each click builds a fresh context menu whose nine items pass the type
     * keys that applyEffectToSelected checks, all with the same duration.
     */
    private void initEffectsButton() {

        effectsButton.setOnAction(clickEvent -> {
            List<PlatformCardController> selected = getSelectedStudents();
            if (selected.isEmpty()) {
                this.showMessage("رسالة تنبيه:", "حدد عنصر او اكثر لاضافة التاثير !.", "warning");
                return;
            }

            ContextMenu menu = new ContextMenu();

            MenuItem confetti = new MenuItem("كونفيتي ");
            MenuItem rings = new MenuItem("دوائر نابضة ");
            MenuItem stars = new MenuItem("نجوم ");
            MenuItem emojis = new MenuItem("إيموجيز ");
            MenuItem firework = new MenuItem("ألعاب نارية ");
            MenuItem lightning = new MenuItem("صاعقة برق ");
            MenuItem shockwave = new MenuItem("موجة صدمية ");
            MenuItem rays = new MenuItem("أشعة دوّارة ");
            MenuItem ribbons = new MenuItem("شرائط ملونة ");

            confetti.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("confetti", EFFECT_SECONDS);
            });
            rings.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("rings", EFFECT_SECONDS);
            });
            stars.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("stars", EFFECT_SECONDS);
            });
            emojis.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("emojis", EFFECT_SECONDS);
            });
            firework.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("firework", EFFECT_SECONDS);
            });
            lightning.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("lightning", EFFECT_SECONDS);
            });
            shockwave.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("shockwave", EFFECT_SECONDS);
            });
            rays.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("rays", EFFECT_SECONDS);
            });
            ribbons.setOnAction((ActionEvent event) -> {
                applyEffectToSelected("ribbons", EFFECT_SECONDS);
            });

            menu.getItems().addAll(confetti, rings, stars, emojis, firework, lightning, shockwave, rays, ribbons);

            // Keeps the effects button styled as active for exactly as long as its menu is open.
            menu.setOnShowing((WindowEvent event) -> {
                if (!effectsButton.getStyleClass().contains("platformPage-effectsButton-active")) {
                    effectsButton.getStyleClass().add("platformPage-effectsButton-active");
                }
            });

            menu.setOnHidden((WindowEvent event) -> {
                effectsButton.getStyleClass().remove("platformPage-effectsButton-active");
            });

            // The right-to-left orientation is set once the menu is shown, because the popup's
            // scene exists only from then on.
            menu.setOnShown((WindowEvent event) -> {
                if (menu.getScene() != null && menu.getScene().getRoot() != null) {
                    menu.getScene().getRoot().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                }
            });

            menu.show(effectsButton, Side.BOTTOM, -8, 0);
        });
    }

// دالة تطبيق الأثر حسب النوع فقط
    private void applyEffectToSelected(String type, double seconds) {
        // The selection is read when an item is chosen, not when the menu opened. Each selected
        // card gets a new effect instance keyed by its student id, and an unknown type does
        // nothing.
        for (PlatformCardController c : getSelectedStudents()) {
            if ("confetti".equals(type)) {
                effects.applyTimed(c.getStudentId(), new ConfettiBurstEffect(), c, seconds);
            } else if ("rings".equals(type)) {
                effects.applyTimed(c.getStudentId(), new PulseRingsEffect(), c, seconds);
            } else if ("stars".equals(type)) {
                effects.applyTimed(c.getStudentId(), new StarBurstEffect(), c, seconds);
            } else if ("emojis".equals(type)) {
                effects.applyTimed(c.getStudentId(), new EmojiBurstEffect(), c, seconds);
            } else if ("firework".equals(type)) {
                effects.applyTimed(c.getStudentId(), new FireworkBurstEffect(), c, seconds);
            } else if ("lightning".equals(type)) {
                effects.applyTimed(c.getStudentId(), new LightningStrikeEffect(), c, seconds);
            } else if ("shockwave".equals(type)) {
                effects.applyTimed(c.getStudentId(), new ShockwaveRingEffect(), c, seconds);
            } else if ("rays".equals(type)) {
                effects.applyTimed(c.getStudentId(), new RadiantRaysEffect(), c, seconds);
            } else if ("ribbons".equals(type)) {
                effects.applyTimed(c.getStudentId(), new RibbonStreamersEffect(), c, seconds);
            }
        }
    }

    /**
     * Opens a countdown window, or brings forward one that is showing. Its label, fields, timeline
     * and pause flag are locals captured by the button handlers, so each new window starts with
     * fresh state.
     */
    private void initTimerButton() {

        timerButton.setOnAction(clickEvent -> {
            if (timerStage != null && timerStage.isShowing()) {
                timerStage.setIconified(false);
                timerStage.toFront();
                timerStage.requestFocus();
                return;
            }

            // A window that is kept but no longer showing is dropped and rebuilt below.
            if (timerStage != null && !timerStage.isShowing()) {
                timerStage = null;
            }

            timerStage = new Stage();
            timerStage.setTitle("TeachEye");
            timerStage.getIcons()
                    .add(new Image("/images/TeachEye_logo.png"));
            timerStage.setResizable(false);
            timerStage.centerOnScreen();

            Label timerLabel = new Label("00:00");
            timerLabel.getStyleClass()
                    .add("platformPage-timer-label");

            TextField minutesField = new TextField("0");
            minutesField.getStyleClass()
                    .add("platformPage-timer-input");

            TextField secondsField = new TextField("30");
            secondsField.getStyleClass()
                    .add("platformPage-timer-input");

            HBox inputBox = new HBox(15,
                    new Label("دقائق:"), minutesField,
                    new Label("ثواني:"), secondsField);
            inputBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            inputBox.setAlignment(Pos.CENTER);

            JFXButton startBtn = new JFXButton("▶ بدء");
            startBtn.getStyleClass()
                    .addAll("platformPage-timer-btn",
                            "platformPage-timer-startBtn");

            JFXButton stopBtn = new JFXButton("⏸ إيقاف");
            stopBtn.getStyleClass()
                    .addAll("platformPage-timer-btn",
                            "platformPage-timer-stopBtn-pause");

            JFXButton resetBtn = new JFXButton("⏮ إعادة");
            resetBtn.getStyleClass()
                    .addAll("platformPage-timer-btn",
                            "platformPage-timer-resetBtn");

            HBox buttonsBox = new HBox(20, startBtn, stopBtn, resetBtn);
            buttonsBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            buttonsBox.setAlignment(Pos.CENTER);

            VBox box = new VBox(30, timerLabel, inputBox, buttonsBox);
            box.getStyleClass().add("platformPage-timer-box");
            box.setAlignment(Pos.CENTER);

            Scene scene = new Scene(box, 600, 600);
            scene.getStylesheets().add(getClass().getResource("/css/style-light.css").toExternalForm());

            timerStage.setScene(scene);

            // Lambdas can capture only effectively final locals, so the remaining seconds live in
            // a property and the pause flag in a one-element array.
            IntegerProperty totalSeconds = new SimpleIntegerProperty(0);

            Timeline timeline = new Timeline();

            boolean[] isPaused = {false};

            // Start reads both fields every time, so it restarts from the entered time rather than
            // resuming. For example, 1 and 15 give 75 seconds, and the first tick shows 01:14.
            // Non-numeric input shows the error text and leaves a running countdown untouched,
            // because the parse throws before the stop.
            startBtn.setOnAction(e -> {
                try {
                    int minutes = Integer.parseInt(minutesField.getText());
                    int seconds = Integer.parseInt(secondsField.getText());
                    totalSeconds.set(minutes * 60 + seconds);

                    // The timeline is stopped and its key frames cleared first, so repeated starts
                    // never stack handlers.
                    timeline.stop();
                    timeline.getKeyFrames().clear();

                    timeline.getKeyFrames().add(
                            new KeyFrame(Duration.seconds(1), frameEvent -> {
                                // Each one-second frame decrements and redraws, adding the warning
                                // style at 10 seconds or less. At zero the next frame stops the
                                // timeline and shows the finished text, so that text appears one
                                // second after 00:00.
                                if (totalSeconds.get() > 0) {
                                    totalSeconds.set(totalSeconds.get() - 1);
                                    int m = totalSeconds.get() / 60;
                                    int s = totalSeconds.get() % 60;
                                    timerLabel.setText(String.format("%02d:%02d", m, s));

                                    if (totalSeconds.get() <= 10) {
                                        if (!timerLabel.getStyleClass().contains("platformPage-timer-label-warning")) {
                                            timerLabel.getStyleClass().add("platformPage-timer-label-warning");
                                        }
                                    } else {
                                        timerLabel.getStyleClass().remove("platformPage-timer-label-warning");
                                    }

                                } else {
                                    timeline.stop();
                                    timerLabel.setText("⏰ انتهى الوقت!");

                                    if (!timerLabel.getStyleClass().contains("platformPage-timer-label-warning")) {
                                        timerLabel.getStyleClass().add("platformPage-timer-label-warning");
                                    }
                                }
                            })
                    );

                    timeline.setCycleCount(Timeline.INDEFINITE);
                    timeline.play();

                    isPaused[0] = false;
                    stopBtn.setText("⏸ إيقاف");

                    stopBtn.getStyleClass().setAll("platformPage-timer-btn", "platformPage-timer-stopBtn-pause");

                } catch (NumberFormatException ex) {
                    timerLabel.setText("❌ خطأ في الإدخال");
                }
            });

            // Pause and resume use Timeline.pause and play, so the remaining seconds carry on from
            // where they stopped. The button swaps its whole style class list to match the state.
            stopBtn.setOnAction(e -> {
                if (!isPaused[0]) {
                    timeline.pause();
                    isPaused[0] = true;
                    stopBtn.setText("▶ متابعة");

                    stopBtn.getStyleClass().setAll("platformPage-timer-btn", "platformPage-timer-stopBtn-resume");
                } else {
                    timeline.play();
                    isPaused[0] = false;
                    stopBtn.setText("⏸ إيقاف");

                    stopBtn.getStyleClass().setAll("platformPage-timer-btn", "platformPage-timer-stopBtn-pause");
                }
            });

            // Reset stops the countdown, restores the default 0 and 30, and clears the pause and
            // warning state. totalSeconds keeps its value, but the next start overwrites it.
            resetBtn.setOnAction(e -> {
                timeline.stop();
                timerLabel.setText("00:00");

                minutesField.setText("0");
                secondsField.setText("30");

                isPaused[0] = false;
                stopBtn.setText("⏸ إيقاف");

                stopBtn.getStyleClass().setAll("platformPage-timer-btn", "platformPage-timer-stopBtn-pause");

                timerLabel.getStyleClass().remove("platformPage-timer-label-warning");
            });

            timerStage.setOnHidden(event -> timerStage = null);

            timerStage.show();
        });
    }

    private void initRandomButton() {

        // Collects the child indexes of cards not flagged absent and opens the draw window with
        // them. When every card is absent, the window opens with only a message. An empty stage
        // only prints to stdout.
        randomButton.setOnAction(clickEvent -> {
            int count = studentStage.getChildren()
                    .size();
            if (count == 0) {
                System.out.println("لا يوجد اعضاء في المنصة !");
                return;
            }

            List<Integer> availableIndexes = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                AnchorPane card = (AnchorPane) studentStage.getChildren()
                        .get(i);
                PlatformCardController cardController = (PlatformCardController) card.getProperties()
                        .get("controller");
                if (cardController != null && !cardController.isAbsent()) {
                    availableIndexes.add(i);
                }
            }

            if (availableIndexes.isEmpty()) {
                showRandomStage("❌ جميع الاعضاء غائبين ..", null, Collections.emptyList());
                return;
            }

            showRandomStage(null, studentStage, availableIndexes);
        });
    }

    /**
     * Builds the draw window. With a message, it shows just that text without a start button.
     * Otherwise each start cycles through names every 150 ms for five seconds, then picks a card
     * not yet picked in this window and shows its framed picture. It plays confetti and the clap
     * and makes that card the page's only selection. Picks are remembered per window, so reopening
     * starts over.
     */
    private void showRandomStage(String message, FlowPane stageContainer, List<Integer> availableIndexes) {
        if (randomStage != null && randomStage.isShowing()) {
            randomStage.setIconified(false);
            randomStage.toFront();
            randomStage.requestFocus();
            return;
        }
        if (randomStage != null && !randomStage.isShowing()) {
            randomStage = null;
        }

        if (randomImage == null) {
            URL diceUrl = getClass().getResource("/images/random.png");
            if (diceUrl != null) {
                randomImage = new Image(diceUrl.toExternalForm());
            } else {
                System.err.println("⚠ لم يتم العثور على /images/random.png");
            }
        }

        randomStage = new Stage();
        randomStage.setTitle("TeachEye");
        randomStage.getIcons()
                .add(new Image("/images/TeachEye_logo.png"));
        randomStage.setResizable(false);
        randomStage.centerOnScreen();

        Label titleLabel = new Label();
        titleLabel.setStyle("-fx-text-fill: gold; -fx-font-size: 26px; -fx-font-weight: bold;");
        titleLabel.setAlignment(Pos.CENTER);
        titleLabel.setVisible(false);

        Label nameLabel = new Label(message != null ? message : "");
        nameLabel.setStyle("-fx-text-fill: gold; -fx-font-size: 26px; -fx-font-weight: bold;");
        nameLabel.setAlignment(Pos.CENTER);

        VBox nameBox = new VBox(5, titleLabel, nameLabel);
        nameBox.setAlignment(Pos.CENTER);

        ImageView img = new ImageView();
        img.setFitHeight(320);
        img.setFitWidth(320);
        img.setPreserveRatio(true);

        // The draw picture appears only in draw mode. A message-only window keeps the image view
        // empty.
        if (message == null && randomImage != null) {
            img.setImage(randomImage);
        }

        JFXButton startBtn = new JFXButton("▶ ابدأ السحب");
        startBtn.getStyleClass()
                .add("platformPage-rerollBtn");
        startBtn.setVisible(message == null);

        HBox buttonBox = new HBox(startBtn);
        buttonBox.setAlignment(Pos.CENTER);

        VBox box = new VBox(25, nameBox, img, buttonBox);
        box.setAlignment(Pos.CENTER);
        box.getStyleClass()
                .add("platformPage-randomStage");

        Scene scene = new Scene(box, 600, 600);
        scene.getStylesheets().add(getClass().getResource("/css/style-light.css").toExternalForm());
        randomStage.setScene(scene);

        // Hiding the window stops the clap and clears the field. A close request also stops the
        // clip.
        randomStage.setOnHidden(event -> {
            if (clapClip != null) {
                clapClip.stop();
            }
            randomStage = null;
        });

        randomStage.setOnCloseRequest(event -> {
            if (clapClip != null) {
                clapClip.stop();
            }
        });

        randomStage.show();

        if (message != null) {
            return;
        }

        // excludedIndexes holds the indexes already picked in this window. Once its size reaches
        // the number of available indexes, start shows the all-picked text and hides itself.
        Random rnd = new Random();
        Set<Integer> excludedIndexes = new HashSet<>();
        // The cards as they stand now, so the indexes keep naming them after another section loads.
        List<javafx.scene.Node> cards = new ArrayList<>(stageContainer.getChildren());

        startBtn.setOnAction(clickEvent -> {
            if (excludedIndexes.size() >= availableIndexes.size()) {
                nameLabel.setText("✅ جميع الاعضاء تم اختيارهم ..");
                img.setImage(null);
                startBtn.setVisible(false);
                titleLabel.setVisible(false);
                return;
            }

            if (randomImage != null) {
                img.setImage(randomImage);
            }
            titleLabel.setVisible(false);
            startBtn.setVisible(false);

            // Each 150 ms frame shows a random card that has not been picked yet. The size
            // condition in the loop would end the retries if every index were excluded, but start
            // has already returned in that case.
            Timeline timeline = new Timeline(new KeyFrame(Duration.millis(150), frameEvent -> {
                int index;
                do {
                    index = availableIndexes.get(rnd.nextInt(availableIndexes.size()));
                } while (excludedIndexes.contains(index) && excludedIndexes.size() < availableIndexes.size());

                // The indexes are positions in stageContainer's children, taken when this window
                // opened, and name the cards kept then.
                AnchorPane card = (AnchorPane) cards.get(index);
                PlatformCardController cardController
                        = (PlatformCardController) card.getProperties()
                                .get("controller");

                if (cardController != null) {
                    nameLabel.setText(cardController.getStudentName());
                    String path = cardController.getImagePath();
                    if (path != null) {
                        Image freshImage = new Image(getClass().getResource(path).toExternalForm());
                        img.setImage(freshImage);
                    }
                }
            }));
            timeline.setCycleCount(Timeline.INDEFINITE);
            timeline.play();

            // After five seconds the cycling stops and the final pick is drawn afresh, so it does
            // not depend on the last name shown.
            PauseTransition stopTransition = new PauseTransition(Duration.seconds(5));
            stopTransition.setOnFinished(finishEvent -> {
                timeline.stop();

                if (excludedIndexes.size() >= availableIndexes.size()) {
                    nameLabel.setText("✅ جميع الاعضاء تم اختيارهم ..");
                    img.setImage(null);
                    startBtn.setVisible(false);
                    titleLabel.setVisible(false);
                } else {
                    // Retries until it lands on an unpicked index; at least one remains because of
                    // the check just above.
                    int finalIndex;
                    do {
                        finalIndex = availableIndexes.get(rnd.nextInt(availableIndexes.size()));
                    } while (excludedIndexes.contains(finalIndex));
                    excludedIndexes.add(finalIndex);

                    AnchorPane card = (AnchorPane) cards.get(finalIndex);
                    PlatformCardController cardController
                            = (PlatformCardController) card.getProperties()
                                    .get("controller");

                    if (cardController != null) {
                        nameLabel.setText(cardController.getStudentName());

                        String path = cardController.getImagePath();
                        if (path != null) {
                            Image freshImage = new Image(getClass().getResource(path).toExternalForm());

                            // The picture is fitted to 180 px, clipped to a circle of radius 90
                            // and snapshotted with a transparent fill. It is then drawn 10 px
                            // inside a 200 px gold disc, which leaves a 10 px gold ring, and the
                            // canvas snapshot becomes the shown image.
                            ImageView winnerImage = new ImageView(freshImage);
                            winnerImage.setFitWidth(180);
                            winnerImage.setFitHeight(180);
                            winnerImage.setPreserveRatio(true);

                            Circle clip = new Circle(90, 90, 90);
                            winnerImage.setClip(clip);

                            SnapshotParameters params = new SnapshotParameters();
                            params.setFill(Color.TRANSPARENT);
                            Image clipped = winnerImage.snapshot(params, null);
                            winnerImage.setClip(null);

                            Canvas borderedCanvas = new Canvas(200, 200);
                            GraphicsContext g = borderedCanvas.getGraphicsContext2D();

                            g.setFill(Color.GOLD);
                            g.fillOval(0, 0, 200, 200);
                            g.drawImage(clipped, 10, 10, 180, 180);

                            img.setImage(borderedCanvas.snapshot(params, null));
                        }

                        titleLabel.setText("✨ تم اختيار: ✨");
                        titleLabel.setOpacity(0.0);
                        titleLabel.setVisible(true);

                        FadeTransition ft = new FadeTransition(Duration.millis(250), titleLabel);
                        ft.setFromValue(0.0);
                        ft.setToValue(1.0);
                        ft.play();

                        playConfettiEffect(box);

                        ensureClapLoaded();
                        if (clapClip != null) {
                            // Stopping first restarts the clap from the beginning if it is still
                            // playing from an earlier pick.
                            clapClip.stop();
                            clapClip.play();
                        }

                        // The pick becomes the page's only selection and select-all mode ends, so
                        // the next grade or attendance action applies to this card alone. The
                        // multi-select state is left as it is.
                        for (javafx.scene.Node n : stageContainer.getChildren()) {
                            PlatformCardController c
                                    = (PlatformCardController) n.getProperties().get("controller");
                            if (c != null) {
                                c.setSelected(false);
                            }
                        }
                        cardController.setSelected(true);
                        if (selectAllMode) {
                            selectAllMode = false;
                            selectAllButton.getStyleClass().remove("platformPage-selectAllButton-active");
                            selectAllButton.setText("تحديد الكل");
                        }
                    }
                }
                startBtn.setVisible(true);
                startBtn.setText("▶ ابدأ السحب");
            }
            );
            stopTransition.play();
        });
    }

    /**
     * Drops 30 circles of random hue from 10 px above box's top, at random x positions across its
     * width. Each falls 400 px over two to three seconds and removes itself when its transition
     * ends.
     */
    private void playConfettiEffect(VBox box) {
        Random rand = new Random();
        for (int i = 0; i < 30; i++) {
            Circle circle = new Circle(5, Color.hsb(rand.nextInt(360), 1.0, 1.0));
            circle.setLayoutX(rand.nextInt((int) box.getWidth()));
            circle.setLayoutY(-10);
            // Unmanaged, the circle keeps this position and falls over the content instead of
            // being laid out in box's column.
            circle.setManaged(false);
            box.getChildren().add(circle);

            TranslateTransition tt = new TranslateTransition(Duration.seconds(2 + rand.nextDouble()), circle);
            tt.setByY(400);
            tt.setOnFinished(event -> box.getChildren().remove(circle));
            tt.play();
        }
    }

    private void initWheelButton(JFXButton wheelButton) {
        // Builds a wheel with one numbered segment per card not flagged absent, in stage order, so
        // segment i + 1 belongs to candidates.get(i). Each spin picks an unpicked index first and
        // then rotates the wheel to land on it. Winners are remembered for this window only.
        wheelButton.setOnAction(clickEvent -> {
            int count = studentStage.getChildren()
                    .size();
            if (count == 0) {
                System.out.println("لا يوجد اعضاء في المنصة !");
                return;
            }

            if (wheelStage != null && wheelStage.isShowing()) {
                wheelStage.setIconified(false);
                wheelStage.toFront();
                wheelStage.requestFocus();
                return;
            }
            if (wheelStage != null && !wheelStage.isShowing()) {
                wheelStage = null;
            }

            wheelStage = new Stage();
            wheelStage.setTitle("TeachEye");
            wheelStage.getIcons()
                    .add(new Image("/images/TeachEye_logo.png"));
            wheelStage.setResizable(false);
            wheelStage.centerOnScreen();

            Canvas canvas = new Canvas(400, 400);
            GraphicsContext gc = canvas.getGraphicsContext2D();

            List<PlatformCardController> candidates = new ArrayList<>();
            for (javafx.scene.Node node : studentStage.getChildren()) {
                AnchorPane card = (AnchorPane) node;
                PlatformCardController cc = (PlatformCardController) card.getProperties()
                        .get("controller");
                if (cc != null && !cc.isAbsent()) {
                    candidates.add(cc);
                }
            }

            if (candidates.isEmpty()) {
                showMessage("رسالة تنبيه:", "❌ جميع الاعضاء غائبين ..", "warning");
                return;
            }

            int total = candidates.size();

            Set<Integer> excludedIndexes = new HashSet<>();

            Group wheelGroup = new Group(canvas);

            drawWheel(gc, total);

            Polygon arrow = new Polygon(new double[]{
                200, 10, 190, 40, 210, 40
            });
            arrow.setFill(Color.BLACK);

            JFXButton spinBtn = new JFXButton("▶ لف العجلة");
            spinBtn.getStyleClass()
                    .add("platformPage-wheelSpinBtn");

            StackPane stack = new StackPane(wheelGroup, arrow);
            stack.setPrefSize(420, 420);
            // The 400 px wheel is centred in the 420 px stack, 10 px below its top, so a margin of
            // 10 + 10 puts the arrow at y 10 of the wheel, at the top centre as its points say.
            StackPane.setAlignment(arrow, Pos.TOP_CENTER);
            StackPane.setMargin(arrow, new Insets(20, 0, 0, 0));

            VBox box = new VBox(20, stack, spinBtn);
            box.setAlignment(Pos.CENTER);
            box.setPadding(new Insets(20));
            box.getStyleClass()
                    .add("platformPage-randomStage");

            Scene scene = new Scene(box, 600, 600);
            scene.getStylesheets().add(getClass().getResource("/css/style-light.css").toExternalForm());
            wheelStage.setScene(scene);

            wheelStage.setOnHidden(event -> {
                if (clapClip != null) {
                    clapClip.stop();
                }
                wheelStage = null;
            });

            wheelStage.setOnCloseRequest(event -> {
                if (clapClip != null) {
                    clapClip.stop();
                }
            });

            wheelStage.show();

            // Once every candidate has won, the all-picked message replaces all of box's content,
            // including this button.
            spinBtn.setOnAction(event -> {
                if (excludedIndexes.size() >= total) {
                    showWheelMessage("✅ جميع الاعضاء تم اختيارهم ..", box);
                    return;
                }

                // Restores the wheel and the button, since a winner view from the previous spin
                // replaced them in box.
                box.getChildren()
                        .setAll(stack, spinBtn);
                spinBtn.setVisible(false);

                // Redrawing from a cleared canvas gives the same wheel; past winners are not
                // marked on it.
                canvas.getGraphicsContext2D()
                        .clearRect(0, 0, 400, 400);
                drawWheel(gc, total);
                stack.getChildren()
                        .setAll(wheelGroup, arrow);

                // The winner is chosen first, and the rotation below is computed to land on it.
                // The loop ends because fewer than total indexes are excluded.
                Random rnd = new Random();
                int winnerIndex;
                do {
                    winnerIndex = rnd.nextInt(total);
                } while (excludedIndexes.contains(winnerIndex));

                double angleStep = 360.0 / total;
                // angleStep splits 360 degrees evenly among the candidates. The winner's segment
                // has its middle at winnerIndex * angleStep + angleStep / 2 degrees,
                // counter-clockwise from 3 o'clock, and the wheel turns clockwise, so the pointer
                // at 12 o'clock (90 degrees) is over it when the wheel's rotation is that angle
                // less 90. With 4 candidates angleStep is 90, and winner 1 needs 1 * 90 + 45 - 90
                // = 45. The stop angle is counted from the rotation the previous spin left.
                double stopAngle = winnerIndex * angleStep + angleStep / 2 - 90 - wheelGroup.getRotate();

                RotateTransition rt = new RotateTransition(Duration.seconds(4), wheelGroup);
                // The wheel turns 1800 degrees (five full turns) plus the stop angle brought into
                // 0 to 360, so 1845 degrees on the first spin in the example above.
                rt.setByAngle(1800 + (stopAngle % 360 + 360) % 360);
                rt.setInterpolator(Interpolator.EASE_OUT);
                // A copy of winnerIndex, which the loop reassigns and a lambda therefore cannot
                // capture.
                int idx = winnerIndex;
                // The index is excluded only when the spin ends; the button is hidden meanwhile,
                // so a second spin cannot start. The finish shows the winner view, confetti and
                // the clap, then makes the winner the page's only selection and ends select-all,
                // as the draw window does.
                rt.setOnFinished(finishEvent -> {

                    PlatformCardController winner = candidates.get(idx);
                    excludedIndexes.add(idx);

                    showWheelMessage("✨ تم اختيار: ✨", winner.getStudentName(),
                            winner.getImagePath(), box, spinBtn);

                    spinBtn.setVisible(true);
                    spinBtn.setText("▶ لف العجلة");

                    playConfettiEffect(box);
                    ensureClapLoaded();
                    if (clapClip != null) {
                        clapClip.stop();
                        clapClip.play();
                    }

                    for (javafx.scene.Node n : studentStage.getChildren()) {
                        PlatformCardController c
                                = (PlatformCardController) n.getProperties().get("controller");
                        if (c != null) {
                            c.setSelected(false);
                        }
                    }
                    if (winner != null) {
                        winner.setSelected(true);
                    }

                    if (selectAllMode) {
                        selectAllMode = false;
                        selectAllButton.getStyleClass().remove("platformPage-selectAllButton-active");
                        selectAllButton.setText("تحديد الكل");
                    }

                });

                rt.play();
            });
        });
    }

    /**
     * Draws total equal segments of radius 180 around (200, 200). Arc angles start at 3 o'clock
     * and run counter-clockwise, as JavaFX arcs do, and the colours cycle through six. Each
     * 1-based number sits at its segment's middle angle, 130 px out, halfway between the radii. A
     * white hub of radius 80 then covers the centre. With 3 candidates the numbers sit at 60, 180
     * and 300 degrees.
     */
    private void drawWheel(GraphicsContext gc, int total) {
        double centerX = 200, centerY = 200;
        double radiusOuter = 180, radiusInner = 80;
        double angleStep = 360.0 / total;

        Color[] colors = {
            Color.RED, Color.YELLOW,
            Color.BLUE, Color.GREEN,
            Color.ORANGE, Color.PURPLE
        };

        for (int i = 0; i < total; i++) {
            double startAngle = i * angleStep;

            gc.setFill(colors[i % colors.length]);
            gc.fillArc(centerX - radiusOuter, centerY - radiusOuter,
                    radiusOuter * 2, radiusOuter * 2, startAngle, angleStep,
                    javafx.scene.shape.ArcType.ROUND);

            gc.setStroke(Color.BLACK);
            gc.strokeArc(centerX - radiusOuter, centerY - radiusOuter,
                    radiusOuter * 2, radiusOuter * 2, startAngle, angleStep,
                    javafx.scene.shape.ArcType.ROUND);

            double midAngle = Math.toRadians(startAngle + angleStep / 2);
            double textX = centerX + Math.cos(midAngle) * ((radiusOuter + radiusInner) / 2);
            // The y offset is subtracted because canvas y grows downward while arc angles grow
            // counter-clockwise.
            double textY = centerY - Math.sin(midAngle) * ((radiusOuter + radiusInner) / 2);
            gc.setFill(Color.BLACK);
            // The 5 px shifts roughly centre a short number on its point.
            gc.fillText(String.valueOf(i + 1), textX - 5, textY + 5);
        }

        gc.setFill(Color.WHITE);
        gc.fillOval(centerX - radiusInner, centerY - radiusInner,
                radiusInner * 2, radiusInner * 2);
    }

    /**
     * Replaces everything in box, the spin button included, with a fixed title and the given
     * message pushed 50 px down, and realigns box to the top. It is used once every candidate has
     * been picked.
     */
    private void showWheelMessage(String message, VBox box) {
        box.getChildren()
                .clear();

        Label titleLabel = new Label("✨ تم اختيار: ✨");
        titleLabel.setStyle("-fx-text-fill: gold; -fx-font-size: 26px; -fx-font-weight: bold;");
        titleLabel.setAlignment(Pos.CENTER);

        Label nameLabel = new Label(message);
        nameLabel.setStyle("-fx-text-fill: gold; -fx-font-size: 26px; -fx-font-weight: bold;");
        nameLabel.setAlignment(Pos.CENTER);

        VBox labelBox = new VBox(10, titleLabel, nameLabel);
        labelBox.setAlignment(Pos.TOP_CENTER);
        labelBox.setPadding(new Insets(50, 0, 0, 0));

        box.getChildren()
                .add(labelBox);

        box.setAlignment(Pos.TOP_CENTER);
    }

    /**
     * Builds the winner view from the title, the name and, when the path resolves, the same
     * gold-framed circular picture the draw window makes. box then holds this view and the spin
     * button, and the wheel stays hidden until the next spin restores it. Any failure while
     * loading or framing the picture leaves a text-only view.
     */
    private void showWheelMessage(String title, String name, String imagePath, VBox box,
            JFXButton spinBtn) {

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-text-fill: gold; -fx-font-size: 26px; -fx-font-weight: bold;");
        titleLabel.setAlignment(Pos.CENTER);

        Label nameLabel = new Label(name);
        nameLabel.setStyle("-fx-text-fill: gold; -fx-font-size: 26px; -fx-font-weight: bold;");
        nameLabel.setAlignment(Pos.CENTER);

        VBox labelBox = new VBox(5, titleLabel, nameLabel);
        labelBox.setAlignment(Pos.CENTER);

        ImageView winnerImage = null;
        if (imagePath != null) {
            try {
                Image freshImage = new Image(getClass().getResource(imagePath).toExternalForm());
                ImageView iv = new ImageView(freshImage);
                iv.setFitWidth(180);
                iv.setFitHeight(180);
                iv.setPreserveRatio(true);

                Circle clip = new Circle(90, 90, 90);
                iv.setClip(clip);

                SnapshotParameters params = new SnapshotParameters();
                params.setFill(Color.TRANSPARENT);
                Image clipped = iv.snapshot(params, null);
                iv.setClip(null);

                Canvas borderedCanvas = new Canvas(200, 200);
                GraphicsContext g = borderedCanvas.getGraphicsContext2D();

                g.setFill(Color.GOLD);
                g.fillOval(0, 0, 200, 200);
                g.drawImage(clipped, 10, 10, 180, 180);

                // The 200 px framed snapshot is shown scaled up to 320 px.
                winnerImage = new ImageView(borderedCanvas.snapshot(params, null));
                winnerImage.setFitWidth(320);
                winnerImage.setFitHeight(320);
                winnerImage.setPreserveRatio(true);
            } catch (Exception ignored) {
            }
        }

        VBox winnerBox = (winnerImage != null)
                ? new VBox(15, labelBox, winnerImage)
                : new VBox(15, labelBox);
        winnerBox.setAlignment(Pos.CENTER);

        box.getChildren().setAll(winnerBox, spinBtn);
        spinBtn.setVisible(true);
        spinBtn.setText("▶ لف العجلة");
    }

    private void initGroupsButton(JFXButton groupsButton) {

        // Each click opens a new groups window. A size from 2 to 6 is chosen, 2 by default.
        // Generate shuffles every card's name, absent ones included, and deals the names in order
        // into ceil(n / size) groups, so the last group may be smaller. For example, 11 names in
        // groups of 3 give groups of 3, 3, 3 and 2.
        groupsButton.setOnAction(clickEvent -> {
            int count = studentStage.getChildren()
                    .size();
            if (count == 0) {
                System.out.println("لا يوجد اعضاء في المنصة !");
                return;
            }

            groupsStage = new Stage();
            groupsStage.setTitle("TeachEye");
            groupsStage.getIcons()
                    .add(new Image("/images/TeachEye_logo.png"));
            groupsStage.setResizable(false);
            groupsStage.centerOnScreen();

            IntegerProperty selectedGroupSize = new SimpleIntegerProperty(2);

            Label instruction = new Label("حدد عدد أفراد كل مجموعة:");
            instruction.getStyleClass()
                    .add("platformPage-groups-instruction");

            HBox numberBox = new HBox(10);
            numberBox.setAlignment(Pos.CENTER);
            for (int i = 2; i <= 6; i++) {
                Button numBtn = new Button(String.valueOf(i));
                numBtn.getStyleClass()
                        .add("platformPage-groups-numberBtn");
                int groupSize = i;
                // Clicking a size stores it and moves the selected style to this button alone.
                numBtn.setOnAction((ActionEvent numEvent) -> {
                    selectedGroupSize.set(groupSize);
                    for (javafx.scene.Node n : numberBox.getChildren()) {
                        n.getStyleClass()
                                .remove("platformPage-groups-numberBtn-selected");
                    }
                    numBtn.getStyleClass()
                            .add("platformPage-groups-numberBtn-selected");
                });
                if (i == 2) {
                    numBtn.getStyleClass()
                            .add("platformPage-groups-numberBtn-selected");
                }
                numberBox.getChildren()
                        .add(numBtn);
            }

            JFXButton generateBtn = new JFXButton("🎲 إنشاء المجموعات");
            generateBtn.getStyleClass()
                    .add("platformPage-groups-generateBtn");

            JFXButton exportBtn = new JFXButton("📂 تصدير المجموعات");
            exportBtn.setStyle("-fx-background-color: orange; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 10px 25px; -fx-background-radius: 8; -fx-font-size: 16px;");
            exportBtn.setVisible(false);

            JFXButton backBtn = new JFXButton("عودة");
            backBtn.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 10px 25px; -fx-background-radius: 8; -fx-font-size: 16px;");
            backBtn.setVisible(false);

            VBox groupsContainer = new VBox(20);
            groupsContainer.setAlignment(Pos.TOP_CENTER);
            groupsContainer.getStyleClass()
                    .add("platformPage-groups-pane");

            ScrollPane scroll = new ScrollPane(groupsContainer);
            scroll.setFitToWidth(true);
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scroll.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            scroll.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");

            VBox.setVgrow(scroll, Priority.ALWAYS);

            HBox bottomButtons = new HBox(30, backBtn, exportBtn);
            bottomButtons.setAlignment(Pos.CENTER);
            bottomButtons.setPadding(new Insets(10, 0, 0, 0));

            VBox box = new VBox(15, instruction, numberBox, generateBtn, scroll, bottomButtons);
            box.setAlignment(Pos.TOP_CENTER);
            box.setPadding(new Insets(15));
            VBox.setVgrow(scroll, Priority.ALWAYS);

            Scene scene = new Scene(box, 800, 600);
            scene.getStylesheets().add(getClass().getResource("/css/style-light.css").toExternalForm());
            groupsStage.setScene(scene);
            groupsStage.setResizable(false);
            groupsStage.setMaxWidth(800);
            groupsStage.setMaxHeight(600);
            // Only the window the field still holds clears it, so an older one closing keeps the newer.
            groupsStage.setOnHidden(event -> { if (groupsStage == event.getSource()) groupsStage = null; });
            groupsStage.show();

            generateBtn.setOnAction((ActionEvent generateEvent) -> {
                groupsContainer.getChildren()
                        .clear();
                // Generate hides the size controls; the back button puts them back at positions 0
                // to 2.
                box.getChildren()
                        .removeAll(instruction, numberBox, generateBtn);

                int groupSize = selectedGroupSize.get();
                // The buttons offer only 2 to 6. The floor at 1 keeps the divisions below from
                // ever dividing by zero.
                if (groupSize < 1) {
                    groupSize = 1;
                }

                List<String> students = new ArrayList<>();
                for (javafx.scene.Node node : studentStage.getChildren()) {
                    AnchorPane card = (AnchorPane) node;
                    PlatformCardController cardController
                            = (PlatformCardController) card.getProperties()
                                    .get("controller");
                    if (cardController != null) {
                        students.add(cardController.getStudentName());
                    }
                }

                Collections.shuffle(students, new Random());

                int groupCount = (int) Math.ceil((double) students.size() / groupSize);
                List<VBox> groupBoxes = new ArrayList<>();

                Map<String, List<String>> groupsMap = new LinkedHashMap<>();

                String[][] colors = {
                    {"#2980b9", "#d6eaf8"},
                    {"#27ae60", "#d5f5e3"},
                    {"#e67e22", "#fae5d3"},
                    {"#8e44ad", "#ebdef0"},
                    {"#c0392b", "#f5b7b1"},
                    {"#16a085", "#d1f2eb"}
                };

                for (int i = 0; i < groupCount; i++) {
                    VBox groupBox = new VBox(12);
                    groupBox.setAlignment(Pos.TOP_CENTER);
                    groupBox.setPrefWidth(360);

                    String borderColor = colors[i % colors.length][0];
                    String bgColor = colors[i % colors.length][1];
                    groupBox.setStyle("-fx-border-color: " + borderColor + "; -fx-background-color: " + bgColor + "; -fx-border-radius: 10; -fx-background-radius: 10;");

                    Label gTitle = new Label("المجموعة " + (i + 1));
                    gTitle.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-underline: true; -fx-text-fill: " + borderColor + ";");
                    groupBox.getChildren()
                            .add(gTitle);

                    groupBoxes.add(groupBox);

                    groupsMap.put("المجموعة " + (i + 1), new ArrayList<>());
                }

                // Groups are laid out two per row, right to left, and an odd last group sits alone
                // in its row.
                for (int i = 0; i < groupBoxes.size(); i += 2) {
                    HBox row = new HBox(30);
                    row.setAlignment(Pos.CENTER);
                    row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    row.getChildren()
                            .add(groupBoxes.get(i));
                    if (i + 1 < groupBoxes.size()) {
                        row.getChildren()
                                .add(groupBoxes.get(i + 1));
                    }
                    groupsContainer.getChildren()
                            .add(row);
                }

                for (int i = 0; i < students.size(); i++) {
                    int groupIndex = i / groupSize;
                    VBox groupBox = groupBoxes.get(groupIndex);

                    // The title label is child 0, so the count of children numbers the first
                    // member 1.
                    int studentNumber = groupBox.getChildren()
                            .size();
                    String numberedName = studentNumber + "- " + students.get(i);
                    Label studentLabel = new Label(numberedName);

                    String borderColor = colors[groupIndex % colors.length][0];
                    studentLabel.setStyle("-fx-font-size: 18px; -fx-text-fill: " + borderColor + ";");
                    studentLabel.setMaxWidth(Double.MAX_VALUE);
                    studentLabel.setAlignment(Pos.CENTER);

                    groupBox.getChildren()
                            .add(studentLabel);

                    // groupsMap keeps the groups in creation order, since it is a LinkedHashMap,
                    // and the export writes them in that order.
                    groupsMap.get("المجموعة " + (groupIndex + 1)).add(students.get(i));
                }

                exportBtn.setVisible(true);
                backBtn.setVisible(true);

                // The handler is replaced on each generate, so export always writes the latest
                // groups.
                exportBtn.setOnAction((ActionEvent exportEvent) -> {
                    exportGroupsToExcel(groupsMap);
                });

            });

            // Clears the groups and puts the size controls back only if they are missing, so
            // repeated clicks never add them twice.
            backBtn.setOnAction(backEvent -> {
                groupsContainer.getChildren()
                        .clear();
                if (!box.getChildren()
                        .contains(instruction)) {
                    box.getChildren()
                            .add(0, instruction);
                    box.getChildren()
                            .add(1, numberBox);
                    box.getChildren()
                            .add(2, generateBtn);
                }

                exportBtn.setVisible(false);
                backBtn.setVisible(false);
            });
        });
    }

    /**
     * Writes a single right-to-left column. Each group gets a bold 14-point header cell in its
     * border and fill colours, then one 12-point row per member, then a blank row. Colours follow
     * the same six-pair cycle as the window, in the map's order. Any failure is printed and shown
     * in a dialog.
     */
    private void exportGroupsToExcel(Map<String, List<String>> groupsMap) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("المجموعات");
            sheet.setRightToLeft(true);

            String[][] colors = {
                {"#2980b9", "#d6eaf8"},
                {"#27ae60", "#d5f5e3"},
                {"#e67e22", "#fae5d3"},
                {"#8e44ad", "#ebdef0"},
                {"#c0392b", "#f5b7b1"},
                {"#16a085", "#d1f2eb"}
            };

            int rowIndex = 0;
            int groupIndex = 0;

            for (Map.Entry<String, List<String>> entry : groupsMap.entrySet()) {

                String borderColor = colors[groupIndex % colors.length][0];
                String bgColor = colors[groupIndex % colors.length][1];

                XSSFCellStyle headerStyle = workbook.createCellStyle();
                XSSFFont headerFont = workbook.createFont();
                headerFont.setBold(true);
                headerFont.setFontHeightInPoints((short) 14);
                // java.awt.Color.decode parses the #RRGGBB strings, and XSSFColor takes the colour
                // without an indexed colour map.
                headerFont.setColor(new XSSFColor(java.awt.Color.decode(borderColor), null));
                headerStyle.setFont(headerFont);
                headerStyle.setAlignment(HorizontalAlignment.CENTER);
                headerStyle.setFillForegroundColor(new XSSFColor(java.awt.Color.decode(bgColor), null));
                headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                XSSFCellStyle studentStyle = workbook.createCellStyle();
                XSSFFont studentFont = workbook.createFont();
                studentFont.setFontHeightInPoints((short) 12);
                studentFont.setColor(new XSSFColor(java.awt.Color.decode(borderColor), null));
                studentStyle.setFont(studentFont);
                studentStyle.setAlignment(HorizontalAlignment.CENTER);

                Row groupRow = sheet.createRow(rowIndex++);
                Cell groupCell = groupRow.createCell(0);
                groupCell.setCellValue(entry.getKey());
                groupCell.setCellStyle(headerStyle);

                for (String student : entry.getValue()) {
                    Row studentRow = sheet.createRow(rowIndex++);
                    Cell studentCell = studentRow.createCell(0);
                    studentCell.setCellValue(student);
                    studentCell.setCellStyle(studentStyle);
                }

                // Skips a row so that a blank line separates each group from the next.
                rowIndex++;
                groupIndex++;
            }

            // The column is sized after every row is written, so the width fits the longest name
            // or header.
            sheet.autoSizeColumn(0);

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("حفظ ملف المجموعات");
            fileChooser.getExtensionFilters()
                    .add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
            fileChooser.setInitialFileName("المجموعات.xlsx");

            // The chooser is owned by the main window when the page is attached to a scene, and
            // has no owner otherwise.
            File file = fileChooser.showSaveDialog(rootPane.getScene() != null ? rootPane.getScene()
                    .getWindow() : null);

            // Nothing is written if the chooser is cancelled. A failure is printed and shown.
            if (file != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    workbook.write(out);
                }
                System.out.println("✅ تم حفظ الملف بنجاح: " + file.getAbsolutePath());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            this.showMessage("رسالة خطأ:", "حدث خطأ أثناء التصدير:\n" + ex.getMessage(), "error");
        }
    }

    /**
     * Deferred with runLater because rootPane has no scene during initialize. It replaces any
     * close-request handler already on the main stage, closes each tool window its field still
     * holds and clears that field. The modal details window is not kept in a field.
     */
    private void hookCloseChildrenOnMainExit() {
        Platform.runLater(() -> {
            Stage main = (Stage) rootPane.getScene()
                    .getWindow();
            if (main != null) {
                main.setOnCloseRequest(event -> {
                    if (timerStage != null) {
                        timerStage.close();
                        timerStage = null;
                    }
                    if (randomStage != null) {
                        randomStage.close();
                        randomStage = null;
                    }
                    if (wheelStage != null) {
                        wheelStage.close();
                        wheelStage = null;
                    }
                    if (groupsStage != null) {
                        groupsStage.close();
                        groupsStage = null;
                    }
                });
            }
        });
    }

    /**
     * Returns the class name and section name, in that order, for the section id. An id that
     * matches nothing, or a failed query, gives two empty strings.
     */
    private String[] getClassSectionNamesById(int sectionId) {
        final String sql
                = "SELECT c.name AS class_name, sec.name AS section_name "
                + "FROM sections sec "
                + "JOIN classes c ON c.id = sec.class_id "
                + "WHERE sec.id = ?";

        try (Connection conn = SqliteConnection.connect();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, sectionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new String[]{rs.getString("class_name"),
                        rs.getString("section_name")};
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new String[]{"", ""};
    }

    /**
     * Opens the member page modally for the student with the class and section names, today's
     * attendance status for the subject and the card's picture, which is null when no card is
     * registered. showAndWait blocks this click handler until that window closes.
     */
    private void openStudentDetails(ModelStudentTable student, String subjectName) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/memberPage.fxml"));
            Parent root = loader.load();

            MembersPageController controller = loader.getController();

            PlatformCardController cardCtrl = studentCardsMap.get(student.getId());

            Image studentImg = null;
            if (cardCtrl != null && cardCtrl.getImagePath() != null) {
                studentImg = new Image(getClass()
                        .getResource(cardCtrl.getImagePath())
                        .toExternalForm());
            }

            // The section id was attached to the student by loadStudentsFromDB.
            String[] names = getClassSectionNamesById(student.getClassSectionId());
            String className = names[0];
            String sectionName = names[1];

            String today = LocalDate.now()
                    .toString();

            controller.setStudentData(student.getId(),
                    student.getStudentName(),
                    className,
                    sectionName,
                    getAttendanceStatus(student.getId(), today, subjectName),
                    studentImg,
                    subjectName);

            Stage stage = new Stage();
            stage.setTitle(student.getStudentName());
            stage.getIcons()
                    .add(new Image("/images/TeachEye_logo.png"));
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root, 750, 650));
            stage.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
