package main;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SqliteConnection {
    public static Connection connect() {
        Connection conn = null;
        try {
            Class.forName("org.sqlite.JDBC");

            // Ensure the folder exists and point to TeachEye.sqlite inside it
            String appDataPath = System.getenv("APPDATA");
            String dbFolderPath = appDataPath + File.separator + "TeachEye";
            File dbFolder = new File(dbFolderPath);

            if (!dbFolder.exists()) {
                dbFolder.mkdirs(); // Create folder if it doesn't exist
            }

            String dbPath = dbFolderPath + File.separator + "TeachEye.sqlite?foreign_keys=on&busy_timeout=5000";
            String url = "jdbc:sqlite:" + dbPath;

            conn = DriverManager.getConnection(url);

            try (Statement st = conn.createStatement()) {
                st.execute("PRAGMA foreign_keys=ON");
                st.execute("PRAGMA busy_timeout=5000");
                // WAL lets readers keep reading while a writer commits, and NORMAL synchronous in
                // WAL mode syncs less often than FULL.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
            }

            return conn;
        } catch (ClassNotFoundException | SQLException e) {
            System.out.println("SQLite connect error: " + e.getMessage());
            // A connection opened before a pragma failed is closed, not leaked.
            if (conn != null) {
                try { conn.close(); } catch (SQLException ignored) {}
            }
            return null;
        }
    }
}
