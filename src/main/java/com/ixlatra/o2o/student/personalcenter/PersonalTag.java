/*
 * Holds string constants used as field keys, grouped into a course and account block and a
 * personal-center block with the appeal keys. Fields in an interface are implicitly public, static
 * and final, so any class can read them as PersonalTag.NAME, or use them unqualified by
 * implementing the interface. Each value must match the key's spelling exactly.
 */
package com.ixlatra.o2o.student.personalcenter;

public interface PersonalTag {
    /**
     * 课程模块
     */
    public final static String AVAILABLE_ACCOUNT_SUM = "validAmount";// 可用金额
    public final static String ACCOUNT_SUM = "walletAmount";// 账户余额
    public final static String RESULTS = "results";
    public final static String ID = "id";
    public final static String NAME = "name";
    public final static String SCHOOL = "schoolName";
    public final static String GRADE = "grade";
    public final static String GRADE_DETAIL = "gradeDetails";
    public final static String HOME_ADDRESS = "homeAddress";
    public final static String TOTAL = "total";
    public final static String PRICE = "price";
    public final static String DURATION = "hours";
    public final static String CREATE_AT = "createAt";
    public final static String PIC_URL = "avatar";
    public final static String AT_INFO = "assistant";
    public final static String CHILD_INFO = "students";
    public final static String PAY_TN = "tn";
    public final static String PAY_ORDERID = "orderId";
    public final static String PROFILE = "profile";
    public final static String PHONE = "phone";
    public final static String AT_USER = "user";
    /**
     * AVATAR has the same value as PIC_URL, so both names match the same field.
     */
    public final static String AVATAR= "avatar";
    
    
    
    /**
     * 个人中心模块
     */
    
    //申诉
    public static final String LESSONAPPEALSLIST = "lessonAppealList";
    public static final String STUDENTNAME = "studentName";
    public static final String APPEALCODE = "appealCode";
    public static final String TEACHERNAME = "teacherName";
    public final static String GENDER = "gender";
    public static final String DESCRIPTION = "description";
    public static final String SERVICE_PHONE = "customerServicePhone";
    public final static String APPEALSTATUS = "lessonAppealStatus";
    public final static String APPEALSTATUSID = "lessonAppealStatusId";
    /**
     * Same value as GRADE_DETAIL above; either constant reads the same field.
     */
    public static final String GRADEDETAIL = "gradeDetails";
    public static final String LESSONLOCATION = "lessonLocation";
    public static final String STUDENTLOCATION = "arrangementLocation";
    public static final String COURSENAME = "courseName";
    /**
     * "createdTime" differs from CREATE_AT's "createAt", so the two constants match different
     * fields.
     */
    public static final String CREATETIME = "createdTime";
    public static final String ACTUALSTARTTIME = "actualStartTime";
    public static final String GRADENAME = "gradeName";
    public static final String APPEALRESULT = "lessonAppealResult";
    

}
