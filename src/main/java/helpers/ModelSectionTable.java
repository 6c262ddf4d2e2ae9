package helpers;

/**
 * A section_subjects row shown on the sections page, with the names of its subject, class and
 * section.
 */
public class ModelSectionTable {
    private int id;
    private String subjectName;
    private String className;
    private String sectionName;

    public ModelSectionTable(int id, String subjectName, String className, String sectionName) {
        this.id = id;
        this.subjectName = subjectName;
        this.className = className;
        this.sectionName = sectionName;
    }

    public int getId() { return id; }

    public String getSubjectName() { return subjectName; }

    public String getClassName() { return className; }

    public String getSectionName() { return sectionName; }
}
