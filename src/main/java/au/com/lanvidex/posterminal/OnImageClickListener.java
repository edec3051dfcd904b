/*
 * Click listener that stores a list position in _postion; its onClick does nothing.
 */
package au.com.lanvidex.posterminal;

import android.view.View;

class OnImageClickListener implements View.OnClickListener {

    int _postion;

    // constructor
    public OnImageClickListener(int position) {
        _postion = position;
    }

    @Override
    public void onClick(View v) {
    }
}
