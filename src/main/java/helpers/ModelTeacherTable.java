package helpers;

/**
 * The teacher row shown on the teacher page: the school and the teacher's name.
 */
public class ModelTeacherTable {
    private String schoolName;
    private String teacherName;

    public ModelTeacherTable(String schoolName, String teacherName) {
        this.schoolName = schoolName;
        this.teacherName = teacherName;
    }

    public String getSchoolName() { return schoolName; }

    public String getTeacherName() { return teacherName; }
}
