/*
 * Stand-in for the vivo ad SDK, which is not rebuilt here: the view of a native express ad, a
 * placeholder green box that reads "Native ad".
 */
package com.vivo.mobilead.unified.nativead;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.mobilead.unified.base.callback.MediaListener;

public class VivoNativeExpressView extends TextView {

    public VivoNativeExpressView(Context context) {
        super(context);
        setText("Native ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(46, 125, 50));
        setGravity(Gravity.CENTER);
    }

    public void setMediaListener(MediaListener mediaListener) {
    }

    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
