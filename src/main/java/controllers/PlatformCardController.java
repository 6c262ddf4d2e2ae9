package controllers;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

/**
 * وحدة التحكم بالبطاقة الفردية للطالب (PlatformCardController)
 *
 * هذه الفئة مسؤولة عن:
 * - عرض معلومات الطالب الأساسية
 * - إدارة حالة الحضور (غياب/حضور)
 * - التحكم في مظهر البطاقة
 * - إدارة العلامات (badges) الملونة
 * - التحكم في التفاعل (اختيار البطاقة)
 */
public class PlatformCardController {

    /*
     * عنصر الجذر للبطاقة
     */
    @FXML
    private AnchorPane root;

    /*
     * عنصر عرض صورة الطالب
     */
    @FXML
    private ImageView studentImage;

    /*
     * اسم الطالب
     */
    @FXML
    private Label studentName;

    /*
     * العلامة الملونة (Badge)
     */
    @FXML
    private Label badge;

    /*
     * معرف الطالب
     */
    private int studentId; // معرف الطالب

    /*
     * مسار صورة الطالب
     */
    private String imagePath; // مسار الصورة

    /*
     * حالة اختيار المستخدم للطالب
     */
    private boolean selected = false; // حالة الاختيار

    /*
     * حالة الحضور (غائب أو حاضر)
     */
    private boolean absent = false; // حالة الغياب

    /*
     * سطوع الصورة عند الغياب
     */
    private static final double ABSENT_BRIGHTNESS = -0.5;

    /*
     * تباين الصورة عند الغياب
     */
    private static final double ABSENT_CONTRAST = 0.2;

    /*
     * تهيئة وحدة التحكم بعد تحميل الواجهة
     */
    public void initialize() {
        // badge may be null when the FXML has no such node. Every method that touches it checks
        // for null first.
        if (badge != null) {
            // إعداد العلامة الافتراضية
            badge.setVisible(true);
            badge.setText("");
            // setBadge later clears every style class, including this one.
            badge.getStyleClass().add("platformPageCard-badge");
            badge.toFront();
        }
    }

    /**
     * تعيين حالة الغياب للطالب
     */
    public void setAbsent(boolean value) {
        absent = value;
        updateImageEffect(); // تحديث مظهر الصورة
    }

    /**
     * التحقق من حالة الغياب
     */
    public boolean isAbsent() {
        return absent;
    }

    /**
     * تحديث تأثير الصورة حسب حالة الغياب
     */
    private void updateImageEffect() {
        // Without an image view only the flag is kept. isAbsent still reports the state even
        // though nothing is drawn.
        if (studentImage == null) return;

        if (absent) {
            // تطبيق التأثير الرمادي عند الغياب
            ColorAdjust grayscale = new ColorAdjust();
            // Saturation -1 removes all colour. Combined with brightness -0.5, the photo shows
            // grey and darkened.
            grayscale.setSaturation(-1.0); // إزالة التشبع
            grayscale.setBrightness(ABSENT_BRIGHTNESS); // تقليل السطوع
            grayscale.setContrast(ABSENT_CONTRAST); // زيادة التباين
            studentImage.setEffect(grayscale);
        } else {
            // إزالة التأثير عند الحضور
            studentImage.setEffect(null);
        }
    }

    /**
     * تعيين اسم الطالب
     */
    public void setStudentName(String name) {
        studentName.setText(name);
    }

    /**
     * استرجاع اسم الطالب
     */
    public String getStudentName() {
        return studentName.getText();
    }

    /**
     * تعيين صورة الطالب من مسار الملف
     */
    public void setStudentImage(String imagePath, boolean present) {
        this.imagePath = imagePath;
        try {
            // The path is resolved against this class's package unless it starts with "/". A
            // missing resource gives null, and the resulting exception is caught below, leaving
            // the previous image in place.
            Image image = new Image(getClass().getResource(imagePath).toExternalForm());
            studentImage.setImage(image);
        } catch (Exception e) {
            System.err.println("لم يتم تحميل الصورة: " + imagePath);
        }
        // The absent state is applied even when the image failed to load.
        setAbsent(!present); // تحديث حالة الغياب
    }

    /**
     * تعيين صورة الطالب من كائن Image
     */
    public void setStudentImage(Image image, boolean present) {
        studentImage.setImage(image);
        setAbsent(!present); // تحديث حالة الغياب
    }

    /**
     * تعيين معرف الطالب
     */
    public void setStudentId(int id) {
        studentId = id;
    }

    /**
     * استرجاع معرف الطالب
     */
    public int getStudentId() {
        return studentId;
    }

    /**
     * استرجاع مسار صورة الطالب
     */
    public String getImagePath() {
        return imagePath;
    }

    /** تعيين حالة اختيار البطاقة */
    public void setSelected(boolean value) {
        selected = value;

        if (value) {
            // إضافة نمط الاختيار
            if (!root.getStyleClass().contains("platformPageCard-selected")) {
                root.getStyleClass().add("platformPageCard-selected");
            }
        } else {
            // إزالة نمط الاختيار
            root.getStyleClass().remove("platformPageCard-selected");
        }
    }

    /**
     * التحقق من حالة اختيار البطاقة
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * استرجاع عنصر العلامة (Badge)
     */
    public Label getBadge() {
        return badge;
    }

    /**
     * تعيين نص ولون العلامة (Badge)
     */
    public void setBadge(String text, String colorHex) {
        if (badge != null) {
            // تنظيف وتحضير العلامة
            badge.setVisible(true);
            badge.setText(text != null ? text : "");
            // Clearing removes the class added in initialize as well. A custom colour therefore
            // relies only on the inline style below.
            badge.getStyleClass().clear();
            badge.setStyle("");

            // A null or empty colour falls back to the gray style classes.
            if (colorHex != null && !colorHex.isEmpty()) {
                // تطبيق لون مخصص
                badge.setStyle(
                        "-fx-background-color: " + colorHex + ";" +
                                "-fx-text-fill: white;" +
                                "-fx-font-weight: bold;" +
                                "-fx-background-radius: 50%; -fx-border-radius: 50%; " +
                                "-fx-pref-width: 28;" +
                                "-fx-pref-height: 28;" + // ضبط الحجم
                                "-fx-alignment: center;");
            } else {
                // استخدام الأسلوب الافتراضي
                badge.getStyleClass().addAll("platformPageCard-badge", "platformPageCard-badge-gray");
            }
            // Brings the badge in front of the other children of its parent so it is not covered
            // by the image.
            badge.toFront();
        }
    }

    /**
     * استرجاع العنصر الجذر للبطاقة
     */
    public AnchorPane getRoot() {
        return root;
    }

    /**
     * استرجاع عنصر عرض الصورة
     */
    public ImageView getStudentImageView() {
        return studentImage;
    }
}
