package main;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Program start: creates the database tables, then shows the main window.
 */
public class App extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        createTables();

        Parent root = FXMLLoader.load(App.class.getResource("/views/mainPage.fxml"));
        stage.setTitle("TeachEye");
        stage.getIcons().add(new Image("/images/TeachEye_logo.png"));
        stage.setScene(new Scene(root));
        stage.centerOnScreen();
        stage.show();
    }

    /**
     * Runs the schema at every start. Its statements are all IF NOT EXISTS or OR IGNORE, so the
     * data already saved stays.
     */
    public static void createTables() throws IOException {
        String schema;
        try (InputStream in = App.class.getResourceAsStream("/database/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = SqliteConnection.connect(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(schema);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
