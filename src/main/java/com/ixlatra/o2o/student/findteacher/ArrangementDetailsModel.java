/*
 * Holds one arrangement details bean for the whole process, so separate screens can hand it over.
 * getDetailsBean returns null until setDetailsBean is called, and the instance is created lazily
 * under the class lock.
 */
package com.ixlatra.o2o.student.findteacher;

public class ArrangementDetailsModel {
    private static ArrangementDetailsModel instance;

    public static synchronized ArrangementDetailsModel getInstance() {
        if (instance == null)
            instance = new ArrangementDetailsModel();
        return instance;
    }

    private ArrangementDetailsBean detailsBean;

    private ArrangementDetailsModel() {
    }

    public ArrangementDetailsBean getDetailsBean() {
        return detailsBean;
    }

    public void setDetailsBean(ArrangementDetailsBean detailsBean) {
        this.detailsBean = detailsBean;
    }
    
    
}
