/*
 * Runs the main menu window. On load it fills five card images, gives each card hover scaling with
 * a shadow and a staggered fade-in, and starts a timeline that keeps spawning rising bubbles. It
 * also posts a check that reads the current UTC date from the Date header of public web servers.
 * If that date has reached STOP_DATE, or no server answers, it shows a warning dialog over
 * stackPane and exits the application five seconds later. Each open…Page handler plays the click
 * sound, loads an FXML view and shows it in a new application-modal window, blocking until that
 * window closes.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import main.App;

/**
 * وحدة التحكم للصفحة الرئيسية (MainPageController)
 *
 * هذه الفئة مسؤولة عن:
 * - التحكم في الصفحة الرئيسية لبرنامج TeachEye
 * - عرض رسائل التنبيه
 * - إدارة العناصر التفاعلية
 */
public class MainPageController {

    // مكونات واجهة المستخدم
    @FXML
    private StackPane stackPane; // الحاوية الرئيسية للعناصر المتراكبة

    /**
     * FXML injects these by field name, so renaming a field requires the matching fx:id in the
     * view; initialize gives each card its hover and intro animations.
     */
    @FXML
    private VBox platformPage, teacherPage, sectionsPage, studentsPage, reportsPage; // الصفحات الرئيسية

    @FXML
    private ImageView platformImage, reportsImage, studentsImage, sectionsImage, teacherImage; // الصور الرئيسية

    /**
     * Bubbles are added here and removed when their rise ends; the pane's current width and height
     * decide where each bubble starts and how far it travels.
     */
    @FXML
    private Pane bubblesPane; // حاوية الفقاعات المتحركة

    // مكونات الصوت
    private AudioClip clickSound; // صوت النقر

    /**
     * Compared only with the date read from a web server, never the local clock; the program stops
     * once that date is equal to or after this one.
     */
    private static final java.time.LocalDate STOP_DATE = java.time.LocalDate.of(2026, 1, 9); //  تاريخ الايقاف

    /**
     * تهيئة وحدة التحكم بعد تحميل الواجهة
     */
    @FXML
    private void initialize() {

        // فحص تاريخ الإيقاف عند تشغيل البرنامج
        Platform.runLater(this::checkStopDate);

        //  تحميل الصور
        platformImage.setImage(new Image(App.class.getResource("/images/platform.png").toExternalForm()));
        // If a resource is missing, getResource returns null and toExternalForm throws, which
        // aborts initialize before the sound, animations and bubbles are set up.
        reportsImage.setImage(new Image(App.class.getResource("/images/reports.png").toExternalForm()));
        studentsImage.setImage(new Image(App.class.getResource("/images/students.png").toExternalForm()));
        sectionsImage.setImage(new Image(App.class.getResource("/images/fasel.png").toExternalForm()));
        teacherImage.setImage(new Image(App.class.getResource("/images/teacher.png").toExternalForm()));

        // تحميل صوت النقر
        clickSound = new AudioClip(App.class.getResource("/sounds/click.wav").toExternalForm());

        // إضافة تأثيرات التفاعل
        addHoverAnimation(platformPage);
        addHoverAnimation(reportsPage);
        addHoverAnimation(studentsPage);
        addHoverAnimation(sectionsPage);
        addHoverAnimation(teacherPage);

        // تشغيل رسوم متحركة للظهور
        playIntroAnimation(platformPage, 0);
        // Delays go 0, 200, 400, 600 and then 1000 ms for the teacher card. Each scale and fade
        // lasts 600 ms, so the last card is fully visible about 1.6 s after load.
        playIntroAnimation(reportsPage, 200);
        playIntroAnimation(studentsPage, 400);
        playIntroAnimation(sectionsPage, 600);
        playIntroAnimation(teacherPage, 1000);

        // بدء حركة الفقاعات
        startBubbles();
    }

    /**
     * التحقق من تاريخ الإيقاف
     */
    private void checkStopDate() {
        // Any failure, whether in the network lookup or in parsing the date, reaches the catch
        // below and is handled the same way: warning, then exit.
        try {
            LocalDate serverToday = fetchServerUtcDateOrThrow();
            System.out.println("Server date parsed: " + serverToday);

            // !isBefore counts equal dates as expired, so on the stop date itself the program
            // closes.
            if (!serverToday.isBefore(STOP_DATE)) {
                showMessage("رسالة تنبيه:", "انتهت صلاحية البرنامج ..", "warning");

                // The 5-second pause leaves the dialog readable before Platform.exit closes every
                // window; the OK button only hides the dialog and does not cancel the exit.
                PauseTransition delay = new PauseTransition(Duration.seconds(5));
                delay.setOnFinished(event -> Platform.exit());
                delay.play();
            }

        } catch (Exception e) {
            // Whatever the cause (timeout, DNS failure, unparsable header), the user sees the
            // internet-required message and the program exits, so it cannot run without a
            // reachable server.
            System.out.println("No internet connection: " + e.getMessage());
            showMessage("رسالة تنبيه:", "مطلوب اتصال بالإنترنت للتحقق من الصلاحية.", "warning");

            PauseTransition delay = new PauseTransition(Duration.seconds(5));
            delay.setOnFinished(event -> Platform.exit());
            delay.play();
        }
    }

    /**
     * جلب التاريخ UTC من خوادم ثابتة جاهزة.
     */
    private LocalDate fetchServerUtcDateOrThrow() throws Exception {

        // Servers are tried in this order and the first usable response wins; only the HTTP Date
        // header is read, never the page content.
        String[] urls = {
                "https://www.microsoft.com",
                "https://www.cloudflare.com",
                "https://www.wikipedia.org",
                "https://www.google.com"
        };

        // Holds the most recent exception so the final one carries it as its cause; it stays null
        // if every server answered but was skipped by the status or header checks.
        Exception last = null;

        for (String u : urls) {
            try {
                URL url = new URL(u);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // HEAD requests headers only. Each attempt can take up to 4 s to connect plus 4 s
                // to read, so four unreachable servers can take roughly 32 s before the final
                // exception.
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                // Disabling caches keeps the Date header from a fresh response rather than a
                // stored one.
                conn.setUseCaches(false);

                int code = conn.getResponseCode();
                // 2xx and 3xx responses are accepted because only headers are needed; any other
                // status moves on to the next server without recording an error.
                if (code < 200 || code >= 400) continue;

                // قراءة هيدر Date (RFC_1123)
                String dateHeader = conn.getHeaderField("Date");
                if (dateHeader == null || dateHeader.isEmpty()) continue;

                // تحويل إلى ZonedDateTime ثم إلى تاريخ بـ UTC
                ZonedDateTime zdt = ZonedDateTime.parse(dateHeader, DateTimeFormatter.RFC_1123_DATE_TIME);
                // Converting to UTC can change the day: a header stamped 23:30 at offset -02:00
                // becomes 01:30 UTC on the following day, and that UTC day is what gets returned.
                ZonedDateTime zdtUtc = zdt.withZoneSameInstant(ZoneOffset.UTC);
                LocalDate d = zdtUtc.toLocalDate();

                System.out.println("Time from " + u + " => " + d + " (UTC)");
                return d;

            } catch (Exception ex) {
                // A malformed Date header also ends up here, so parse errors just move on to the
                // next server.
                last = ex;
            }
        }

        // إذا فشل الوصول لجميع الخوادم:
        throw new Exception("لا يوجد اتصال بالإنترنت أو فشل DNS", last);
    }

    /**
     * استخراج قيمة نصية لحقل من نص JSON بشكل مبسط
     */
    private String extractJsonField(String json, String key) {
        // Finds the first quoted occurrence of the key, then returns the next double-quoted string
        // after the following colon, trimmed; it returns null when the key, colon or either quote
        // is absent. Example: {"a":"x","b":" y "} with key b gives y.
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return null;

        int colon = json.indexOf(':', i);
        if (colon < 0) return null;

        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;

        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;

        return json.substring(q1 + 1, q2).trim();
    }

    /**
     * عرض رسالة تنبيه
     */
    private void showMessage(String title, String message, String type) {
        Label heading = new Label(title);
        heading.getStyleClass().add("dialog-heading");

        Label body = new Label(message);
        body.getStyleClass().add("dialog-body");

        // تطبيق ألوان حسب النوع
        switch (type) {
            // The type adds one extra style class to the body; an unmatched type adds none, and a
            // null type makes the string switch throw NullPointerException.
            case "success" : body.getStyleClass().add("dialog-success");
                break;
            case "error" : body.getStyleClass().add("dialog-error");
                break;
            case "warning" : body.getStyleClass().add("dialog-warning");
                break;
            case "info" : body.getStyleClass().add("dialog-info");
                break;
        }

        JFXButton ok = new JFXButton("موافق");
        ok.getStyleClass().add("dialog-button-ok");

        // تنسيق الحوار
        JFXDialogLayout layout = new JFXDialogLayout();
        layout.setHeading(heading);
        layout.setBody(body);
        layout.getStyleClass().add("dialog");

        // The dialog is drawn inside stackPane rather than in a separate window, so it covers only
        // this page.
        JFXDialog dialog = new JFXDialog(stackPane, layout, JFXDialog.DialogTransition.CENTER);
        ok.setOnAction(event -> dialog.close());
        layout.setActions(ok);

        dialog.show();
    }

    /**
     * إضافة تأثير حركي عند التحويم
     */
    private void addHoverAnimation(VBox card) {
        // Both transitions are built once per card and reused; with no from-value, playFromStart
        // scales from the card's current size, so leaving mid-grow shrinks back to 1.0 from
        // wherever it was.
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), card);
        scaleIn.setToX(1.05);
        scaleIn.setToY(1.05);
        ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), card);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);

        // تأثير الظل عند التحويم
        DropShadow shadow = new DropShadow(20, Color.web("#4FC3F7"));

        // One DropShadow per card is reused on each enter; exit sets the effect to null, which
        // also clears any other effect set on the card.
        card.setOnMouseEntered(event -> {
            scaleIn.playFromStart();
            card.setEffect(shadow);
        });

        card.setOnMouseExited(event -> {
            scaleOut.playFromStart();
            card.setEffect(null);
        });
    }

    /**
     * تشغيل تأثير الظهور عند البدء
     */
    private void playIntroAnimation(VBox card, int delayMillis) {
        // Opacity is set to 0 at once so the card stays hidden during its delay, before the fade
        // starts.
        card.setOpacity(0);
        ScaleTransition st = new ScaleTransition(Duration.millis(600), card);
        st.setFromX(0.8);
        st.setFromY(0.8);
        st.setToX(1.0);
        st.setToY(1.0);
        st.setDelay(Duration.millis(delayMillis));

        FadeTransition ft = new FadeTransition(Duration.millis(600), card);
        ft.setFromValue(0);
        ft.setToValue(1);
        ft.setDelay(Duration.millis(delayMillis));

        // Scale and fade share the same duration and delay, so they start and finish together.
        st.play();
        ft.play();
    }

    /**
     * بدء حركة الفقاعات
     */
    private void startBubbles() {
        // Adds two bubbles per second for as long as the timeline runs; each lives 8 to 12 s, so
        // roughly 16 to 24 are on screen at once.
        Timeline bubbleTimeline = new Timeline(new KeyFrame(Duration.seconds(0.5), event -> createBubble()));
        bubbleTimeline.setCycleCount(Timeline.INDEFINITE);
        bubbleTimeline.play();
    }

    /**
     * إنشاء فقاعة متحركة
     */
    private void createBubble() {
        // إنشاء دائرة تمثل الفقاعة
        Circle bubble = new Circle();
        // Radius falls in [10, 30); each colour channel is 0 to 254 because the cast truncates
        // values below 255; alpha falls in [0.3, 0.7).
        bubble.setRadius(10 + Math.random() * 20);
        bubble.setFill(Color.rgb((int)(Math.random() * 255), (int)(Math.random() * 255), (int)(Math.random() * 255), 0.3 + Math.random() * 0.4));

        // تحديد موقع الفقاعة
        double startX = Math.random() * bubblesPane.getWidth();
        bubble.setCenterX(startX);
        // Starts on the bottom edge; before the pane is laid out its width and height are 0, so
        // such bubbles sit at the origin and travel nowhere.
        bubble.setCenterY(bubblesPane.getHeight());
        bubblesPane.getChildren().add(bubble);

        // تأثير الحركة
        TranslateTransition tt = new TranslateTransition(Duration.seconds(8 + Math.random() * 4), bubble);
        tt.setFromY(0);
        // Moving up by the full pane height ends the bubble at the top edge.
        tt.setToY(-bubblesPane.getHeight());

        // تأثير الشفافية
        FadeTransition ft = new FadeTransition(Duration.seconds(8 + Math.random() * 4), bubble);
        ft.setFromValue(1.0);
        ft.setToValue(0.0);
        // Removal follows the rise only; the fade draws its own random duration, so a bubble may
        // vanish before removal or still be faintly visible when removed.
        tt.setOnFinished(event -> bubblesPane.getChildren().remove(bubble));

        tt.play();
        ft.play();
    }

    /**
     * فتح صفحة المعلم
     */
    @FXML
    private void openTeacherPage() {
        // clickSound is null only if initialize stopped before assigning it.
        if (clickSound != null) clickSound.play();
        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/views/teacherPage.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("TeachEye");
            // Image resolves a URL without a scheme against the classpath, unlike the getResource
            // lookups elsewhere.
            stage.getIcons().add(new Image("/images/TeachEye_logo.png"));
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root, 600, 600));
            // APPLICATION_MODAL blocks input to the other windows, and showAndWait returns only
            // after this one closes, so only one page is open at a time.
            stage.showAndWait();

        } catch (IOException e) {
            // A load failure is only printed: the click still sounds and no window opens.
            e.printStackTrace();
        }
    }

    /**
     * فتح صفحة الشعب
     */
    @FXML
    private void openSectionPage() throws IOException {
        // IOException is declared but caught inside, so a failed load never reaches the caller.
        if (clickSound != null) clickSound.play();

        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/views/sectionPage.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("TeachEye");
            stage.getIcons().add(new Image("/images/TeachEye_logo.png"));
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root, 600, 600));
            stage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * فتح صفحة الطلاب
     */
    @FXML
    private void openStudentPage() throws IOException {
        if (clickSound != null) clickSound.play();
        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/views/studentPage.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("TeachEye");
            stage.getIcons().add(new Image("/images/TeachEye_logo.png"));
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root, 600, 600));
            stage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * فتح صفحة التقارير
     */
    @FXML
    private void openReportPage() throws IOException {
        if (clickSound != null) clickSound.play();
        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/views/reportPage.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("TeachEye");
            stage.getIcons().add(new Image("/images/TeachEye_logo.png"));
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root, 600, 600));
            stage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * فتح صفحة المنصة
     */
    @FXML
    private void openPlatformPage() throws IOException {
        if (clickSound != null) clickSound.play();

        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/views/platformPage.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("TeachEye");
            stage.getIcons().add(new Image("/images/TeachEye_logo.png"));
            stage.setResizable(true);
            stage.centerOnScreen();
            // Only this page is resizable; its starting size of 1200x600 is also set as the
            // minimum, so the window can only grow.
            stage.setScene(new Scene(root, 1200, 600));

            // ضبط الحد الأدنى للنافذة
            stage.setMinWidth(1200);
            stage.setMinHeight(600);
            // initModality must be called before the stage is shown, so it has to stay ahead of
            // showAndWait.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
