/*
 * Test access to the program's SQLite file under APPDATA, through the program's own
 * SqliteConnection. Every call opens its own connection and closes it before returning. Any
 * failure becomes an AssertionError, so a bad query fails the test. reset and delete prepare a
 * clean file. exec, rows, value, count and column run parameterised SQL. section builds a class,
 * section, subject link and students in one call. whileLocked holds the write lock while an action
 * runs.
 */
package support;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import main.App;
import main.SqliteConnection;

/** The test database under APPDATA (target/appdata), read and written as the program does. */
public final class Db {

    /**
     * Static helpers only; no instances.
     */
    private Db() {
    }

    /** A fresh database: the old file goes, then App's schema runs. */
    public static void reset() {
        delete();
        try {
            App.createTables();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void delete() {
        // The folder is TeachEye under the APPDATA environment variable.
        File folder = new File(System.getenv("APPDATA"), "TeachEye");
        // The -wal and -shm side files go too, so no old write-ahead data is joined to the new
        // file. A missing file is skipped without error.
        for (String suffix : new String[] {"", "-wal", "-shm"}) {
            new File(folder, "TeachEye.sqlite" + suffix).delete();
        }
    }

    public static int exec(String sql, Object... params) {
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = prepare(conn, sql, params)) {
            // Returns the count of changed rows.
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static List<List<Object>> rows(String sql, Object... params) {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection conn = SqliteConnection.connect(); PreparedStatement ps = prepare(conn, sql, params);
                ResultSet rs = ps.executeQuery()) {
            // The column count is read once from the metadata and used for every row.
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    // getObject keeps the driver's Java type for each value, so callers compare
                    // numbers through Number, as count does.
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return rows;
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) {
        List<List<Object>> rows = rows(sql, params);
        // Only the first row's first column is used; the rest are ignored.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    public static long count(String sql, Object... params) {
        // Meant for COUNT queries, which always return one row; a query returning a null value
        // here would throw.
        return ((Number) value(sql, params)).longValue();
    }

    public static List<Object> column(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        for (List<Object> row : rows(sql, params)) {
            values.add(row.get(0));
        }
        return values;
    }

    /** Runs the action while another connection holds the write lock, as on a busy database. */
    public static void whileLocked(Runnable action) {
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement()) {
            // BEGIN IMMEDIATE takes the write lock at once instead of at the first write, so the
            // action runs against a locked database.
            st.execute("BEGIN IMMEDIATE");
            try {
                action.run();
            } finally {
                // The rollback runs even if the action throws, which releases the lock and writes
                // nothing.
                st.execute("ROLLBACK");
            }
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Links a seeded subject to a new class and section and adds the students; returns their ids. */
    public static List<Integer> section(String subject, String className, String section, String... students) {
        // OR IGNORE lets the insert pass when it breaks a table constraint. The class id is then
        // looked up by name either way.
        exec("INSERT OR IGNORE INTO classes(name) VALUES (?)", className);
        Object classId = value("SELECT id FROM classes WHERE name = ?", className);
        exec("INSERT INTO sections(class_id, name) VALUES (?, ?)", classId, section);
        Object sectionId = value("SELECT id FROM sections WHERE class_id = ? AND name = ?", classId, section);
        // Links through a SELECT on the subject name, so an unknown subject silently adds no link.
        exec("INSERT INTO section_subjects(section_id, subject_id) SELECT ?, id FROM subjects WHERE name = ?",
                sectionId, subject);
        List<Integer> ids = new ArrayList<>();
        for (String student : students) {
            exec("INSERT INTO students(name, section_id) VALUES (?, ?)", student, sectionId);
            // Each student's id is found by name within the section; two equal names in one
            // section both give the first one's id.
            ids.add(((Number) value("SELECT id FROM students WHERE name = ? AND section_id = ?", student, sectionId))
                    .intValue());
        }
        return ids;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters count from 1, hence i + 1.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
