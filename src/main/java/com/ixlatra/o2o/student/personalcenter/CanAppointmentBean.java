/*
 * Holds the parsed balance answer: fastjson fills Data through its setters, and a screen reads the
 * available amount and the two lists through getters. The nested classes are non-static inner
 * classes, so Java code can create each one only through an instance of its enclosing class.
 */
package com.ixlatra.o2o.student.personalcenter;

import java.util.List;

/**
 * The answer to the available-balance request, parsed with fastjson: the available amount, the
 * refunds being applied for and the booked lessons. The nested classes are inner classes because
 * CanAppointmentActivity creates titles with new CanAppointmentBean().new Data().new ViewTitle().
 */
public class CanAppointmentBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public class Data {
        /**
         * A whole number as sent; 0 when the key is absent.
         */
        private int validAccount;
        /**
         * Null rather than an empty list when the answer lacks the key, so code that iterates must
         * allow for null; the same holds for arrangeLessonDetail.
         */
        private List<RefundApply> refundApplyDetail;
        private List<ArrangeLesson> arrangeLessonDetail;

        public int getValidAccount() {
            return validAccount;
        }

        public void setValidAccount(int validAccount) {
            this.validAccount = validAccount;
        }

        public List<RefundApply> getRefundApplyDetail() {
            return refundApplyDetail;
        }

        public void setRefundApplyDetail(List<RefundApply> refundApplyDetail) {
            this.refundApplyDetail = refundApplyDetail;
        }

        public List<ArrangeLesson> getArrangeLessonDetail() {
            return arrangeLessonDetail;
        }

        public void setArrangeLessonDetail(List<ArrangeLesson> arrangeLessonDetail) {
            this.arrangeLessonDetail = arrangeLessonDetail;
        }

        /**
         * Not a field of Data and not filled from the answer; it carries only a name.
         */
        public class ViewTitle {
            private String name;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        public class RefundApply {
            /**
             * Kept as the String the answer sends; no date parsing happens here.
             */
            private String createAt;
            private int price;

            public String getCreateAt() {
                return createAt;
            }

            public void setCreateAt(String createAt) {
                this.createAt = createAt;
            }

            public int getPrice() {
                return price;
            }

            public void setPrice(int price) {
                this.price = price;
            }
        }

        public class ArrangeLesson {
            private String gradeName;
            private String courseName;
            private String teacherName;
            private String createAt;
            /**
             * The lesson's cost as a whole number; no unit or scale is applied here.
             */
            private int cost;

            public String getGradeName() {
                return gradeName;
            }

            public void setGradeName(String gradeName) {
                this.gradeName = gradeName;
            }

            public String getCourseName() {
                return courseName;
            }

            public void setCourseName(String courseName) {
                this.courseName = courseName;
            }

            public String getTeacherName() {
                return teacherName;
            }

            public void setTeacherName(String teacherName) {
                this.teacherName = teacherName;
            }

            public String getCreateAt() {
                return createAt;
            }

            public void setCreateAt(String createAt) {
                this.createAt = createAt;
            }

            public int getCost() {
                return cost;
            }

            public void setCost(int cost) {
                this.cost = cost;
            }
        }
    }
}
