-- Tables of the program's database. App runs this file at every start, so every statement is
-- IF NOT EXISTS or OR IGNORE and the saved data stays.

CREATE TABLE IF NOT EXISTS teachers (
    id          INTEGER PRIMARY KEY,
    name        TEXT NOT NULL,
    school_name TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS subjects (
    id   INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS classes (
    id   INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS sections (
    id       INTEGER PRIMARY KEY AUTOINCREMENT,
    class_id INTEGER NOT NULL REFERENCES classes(id),
    name     TEXT NOT NULL,
    UNIQUE (class_id, name)
);

CREATE TABLE IF NOT EXISTS section_subjects (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    section_id INTEGER NOT NULL REFERENCES sections(id),
    subject_id INTEGER NOT NULL REFERENCES subjects(id),
    UNIQUE (section_id, subject_id)
);

CREATE TABLE IF NOT EXISTS students (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    name       TEXT NOT NULL,
    section_id INTEGER NOT NULL REFERENCES sections(id),
    UNIQUE (section_id, name)
);

-- Each subject's grading items.
CREATE TABLE IF NOT EXISTS items (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    subject_id INTEGER NOT NULL REFERENCES subjects(id),
    name       TEXT NOT NULL,
    UNIQUE (subject_id, name)
);

CREATE TABLE IF NOT EXISTS grades (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    student_id    INTEGER NOT NULL REFERENCES students(id) ON DELETE CASCADE,
    subject_name  TEXT NOT NULL,
    item_name     TEXT NOT NULL,
    value         INTEGER,
    date_assigned TEXT,
    is_new        INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS attendance (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    student_id   INTEGER NOT NULL REFERENCES students(id) ON DELETE CASCADE,
    date         TEXT NOT NULL,
    subject_name TEXT NOT NULL,
    status       TEXT,
    UNIQUE (student_id, date, subject_name)
);

-- The remarks the notes window lists.
CREATE TABLE IF NOT EXISTS notes_templates (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    note_text TEXT NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS notes (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    student_id   INTEGER NOT NULL REFERENCES students(id) ON DELETE CASCADE,
    template_id  INTEGER NOT NULL REFERENCES notes_templates(id) ON DELETE CASCADE,
    subject_name TEXT NOT NULL,
    is_checked   INTEGER NOT NULL DEFAULT 0,
    UNIQUE (student_id, template_id, subject_name)
);

-- The subjects of the sections page's menu.
INSERT OR IGNORE INTO subjects (name) VALUES
    ('القرآن الكريم'), ('اللغة العربية'), ('الرياضيات'), ('العلوم'),
    ('اللغة الإنجليزية'), ('الدراسات الإجتماعية'), ('المهارات الرقمية'),
    ('المهارات الحياتية'), ('التفكير الناقد'), ('التربية الفنية'), ('التربية البدنية');

-- The same grading items for every subject, in this order.
INSERT OR IGNORE INTO items (subject_id, name)
    SELECT s.id, i.column1
    FROM (VALUES ('حضور'), ('مشاركة'), ('واجبات'), ('مهام أدائية'), ('اختبار قصير')) AS i
    CROSS JOIN subjects AS s;

INSERT OR IGNORE INTO notes_templates (note_text) VALUES
    ('متميز ومشارك في الحصة'),
    ('ملتزم بأداء الواجبات'),
    ('يحتاج إلى متابعة في الواجبات'),
    ('يحتاج إلى تحسين مستوى المشاركة'),
    ('كثير الغياب');
