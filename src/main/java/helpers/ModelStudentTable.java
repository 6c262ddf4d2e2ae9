/*
 * Holds one student row in one of two shapes: a numeric class-section reference, or the class and
 * section names. Each constructor fills only the fields of its shape and leaves the rest at Java
 * defaults (0 or null), and the setters let callers fill them in later. toString prints all five
 * fields, defaults included.
 */
package helpers;

public class ModelStudentTable {
    private int id;
    private String studentName;
    private int classSectionId;
    private String className;
    private String sectionName;

    // Constructors
    public ModelStudentTable(int id, String studentName, int classSectionId) {
        // This shape stores only the section reference, so className and sectionName stay null
        // until set.
        this.id = id;
        this.studentName = studentName;
        this.classSectionId = classSectionId;
    }

    /**
     * With no id argument, id stays 0.
     */
    public ModelStudentTable(String studentName, int classSectionId) {
        this.studentName = studentName;
        this.classSectionId = classSectionId;
    }

    /**
     * This shape stores names instead of the reference, so classSectionId stays 0.
     */
    public ModelStudentTable(int id, String studentName, String className, String sectionName) {
        this.id = id;
        this.studentName = studentName;
        this.className = className;
        this.sectionName = sectionName;
    }

    /**
     * Both id and classSectionId stay 0 here.
     */
    public ModelStudentTable(String studentName, String className, String sectionName) {
        this.studentName = studentName;
        this.className = className;
        this.sectionName = sectionName;
    }

    // Getters
    public int getId() { return id; }

    public String getStudentName() { return studentName; }

    public int getClassSectionId() { return classSectionId; }

    public String getClassName() { return className; }

    public String getSectionName() { return sectionName; }

    // Setters
    public void setId(int id) { this.id = id; }

    public void setStudentName(String studentName) { this.studentName = studentName; }

    public void setClassSectionId(int classSectionId) { this.classSectionId = classSectionId; }

    public void setClassName(String className) { this.className = className; }

    public void setSectionName(String sectionName) { this.sectionName = sectionName; }

    @Override
    public String toString() {
        // Unset fields print as-is, for example className='null' and classSectionId=0, which shows
        // which constructor built the object.
        return "ModelStudentTable{" +
                "id=" + id +
                ", studentName='" + studentName + '\'' +
                ", classSectionId=" + classSectionId +
                ", className='" + className + '\'' +
                ", sectionName='" + sectionName + '\'' +
                '}';
    }
}
