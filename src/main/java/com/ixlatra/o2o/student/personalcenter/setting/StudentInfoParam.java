/*
 * Holds the child's changes as plain properties that a request manager reads back through getters.
 * The Strings and studentGradeId start as null, so an unset field stays distinguishable from a set
 * one.
 */
package com.ixlatra.o2o.student.personalcenter.setting;

/**
 * The child's fields to change on the server; StudentJsonRequestManager posts only those that are
 * set.
 */
public class StudentInfoParam {
    /**
     * A primitive, so it is 0 rather than null when never set, unlike the fields below.
     */
    private int id;
    private String studentAvatar;
    private String parentAvatar;
    private String studentGender;
    private String studentHomeLocation;
    private String studentName;
    /**
     * Integer rather than int, so null can mean the grade was not set, where 0 could not.
     */
    private Integer studentGradeId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStudentAvatar() {
        return studentAvatar;
    }

    public void setStudentAvatar(String studentAvatar) {
        this.studentAvatar = studentAvatar;
    }

    public String getParentAvatar() {
        return parentAvatar;
    }

    public String getStudentGender() {
        return studentGender;
    }

    public void setStudentGender(String studentGender) {
        this.studentGender = studentGender;
    }

    public String getStudentHomeLocation() {
        return studentHomeLocation;
    }

    public void setStudentHomeLocation(String studentHomeLocation) {
        this.studentHomeLocation = studentHomeLocation;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public Integer getStudentGradeId() {
        return studentGradeId;
    }

    public void setStudentGradeId(Integer studentGradeId) {
        this.studentGradeId = studentGradeId;
    }
}
