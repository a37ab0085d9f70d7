/*
 * Wraps a caller-supplied layout in a dialog whose window is sized in density-independent units
 * and centred. The three-argument constructor falls back to the default 260 by 120 size, while the
 * context-only constructor applies neither a layout nor any sizing.
 */
package com.cn.lanvovia;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SelectMusicFileDialog extends Dialog {
	private static int default_width = 260;
    private static int default_height = 120;
    
	 public SelectMusicFileDialog(Context context) {
	        super(context);
	}

    public SelectMusicFileDialog(Context context,View layout,int theme) {
        this(context, default_width, default_height,layout, theme);
    }
    
    /**
     * Width and height are given in dp and multiplied by screen density, so at density 2.0 the
     * default 260 by 120 becomes a 520 by 240 pixel window.
     */
    public SelectMusicFileDialog(Context context, int width, int height,View layout,int theme) {
        super(context, theme);
        setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float density = getDensity(context);
        params.width = (int) (width*density);
        params.height = (int) (height*density);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }
    
    public float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    
}
