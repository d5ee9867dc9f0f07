/*
 * Click listener whose handler does nothing when the view is clicked.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.view.View;

public class EmptyClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {

    }
}
