/*
 * Applies one custom font from the app assets to views or Paint objects. The font is loaded on
 * first use and cached in a static field. The Activity version walks the whole content view tree
 * and sets the font on every text view it finds.
 */
package br.net.velnovio.pf913;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class TypefaceUtils {
	private static final String FONT_PATH = "fonts/BerkshireSwash-Regular.ttf";
	private static Typeface sCustomFont = null;

	private static void ensureFontLoaded(Context context) {
		if (sCustomFont == null) {
			sCustomFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
					FONT_PATH);
		}
	}

	public static void applyCustomFont(Activity activity) {
		ensureFontLoaded(activity);
		applyCustomFont(activity.findViewById(android.R.id.content));
	}

	/**
	 * Recurses depth-first through ViewGroups; views that are neither text views nor groups are
	 * left unchanged.
	 */
	private static void applyCustomFont(View v) {
		if (v instanceof TextView) {
			TextView textView = (TextView)v;
			textView.setTypeface(sCustomFont);
		} else if (v instanceof Button) {
			Button button = (Button)v;
			button.setTypeface(sCustomFont);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for (int i = 0; i < vg.getChildCount(); ++i) {
				applyCustomFont(vg.getChildAt(i));
			}
		}
	}

	public static void applyCustomFont(Context context, Paint paint) {
		ensureFontLoaded(context);
		paint.setTypeface(sCustomFont);
	}
}
