/*
 * The callbacks a find-teacher picker fragment uses to report a pick to its host activity, set the
 * host's title and set its right button.
 */
package com.ixlatra.o2o.student.findteacher;

import android.os.Bundle;
import android.view.View;

public interface OnArticleSelectedListener {
    public void onArticleSelected(Bundle bundle);
    public void setTitle(String title);
    public void setRightButtonOnClickListener(String content, View.OnClickListener listener);
}
