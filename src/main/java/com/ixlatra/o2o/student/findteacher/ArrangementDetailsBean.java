/*
 * Holds the parsed answer as plain properties: fastjson fills each field through the setter of the
 * same name, and screens read the status, confidence and teacher through the getters. Keys absent
 * from the JSON leave the ints at 0 and the objects and Strings null.
 */
package com.ixlatra.o2o.student.findteacher;

/**
 * The answer to the arrangement details request, parsed with fastjson: its data holds the
 * arrangement's status, the confidence and the matched teacher.
 */
public class ArrangementDetailsBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Declared static, so it can be created without an enclosing ArrangementDetailsBean instance.
     */
    public static class Data {
        private int arrangementStatus;
        private int confidence;
        /**
         * Null when the answer carries no teacher.
         */
        private TeacherDetailsBean teacher;

        public int getArrangementStatus() {
            return arrangementStatus;
        }

        public void setArrangementStatus(int arrangementStatus) {
            this.arrangementStatus = arrangementStatus;
        }

        public int getConfidence() {
            return confidence;
        }

        public void setConfidence(int confidence) {
            this.confidence = confidence;
        }

        public TeacherDetailsBean getTeacher() {
            return teacher;
        }

        public void setTeacher(TeacherDetailsBean teacher) {
            this.teacher = teacher;
        }

        public static class TeacherDetailsBean {
            private String avatar;
            private String name;
            private String teachAge;
            private String courseInfo;
            /**
             * A whole number as sent; no unit or scale is applied here.
             */
            private int teacherMoney;

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getTeachAge() {
                // Appends 年 only to a non-empty value, so "5" reads "5年". Null or "" reads "", so
                // no bare unit shows.
                return teachAge == null || teachAge.length() == 0 ? "" : teachAge + "年";
            }

            public void setTeachAge(String teachAge) {
                this.teachAge = teachAge;
            }

            public String getCourseInfo() {
                return courseInfo;
            }

            public void setCourseInfo(String courseInfo) {
                this.courseInfo = courseInfo;
            }

            public int getTeacherMoney() {
                return teacherMoney;
            }

            public void setTeacherMoney(int teacherMoney) {
                this.teacherMoney = teacherMoney;
            }
        }
    }
}
