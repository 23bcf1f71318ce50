/*
 * Small replacement for the iconicdroid library's IconicFontDrawable (not served by any
 * registry): draws one icon's glyph from the raw/entypo font, centred and scaled to the bounds,
 * in the icon colour.
 */
package com.elrotia.android.iconicdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.elrotia.android.iconicdroid.icon.EntypoIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IconicFontDrawable extends Drawable {

	private static Typeface sTypeface;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mGlyph = "";

	public IconicFontDrawable(Context context) {
		mPaint.setTypeface(typeface(context));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setIcon(EntypoIcon icon) {
		mGlyph = String.valueOf(icon.getIconUtfValue());
		invalidateSelf();
	}

	public void setIconColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	/** Typeface has no raw-resource loader: the font is copied to the cache once. */
	private static synchronized Typeface typeface(Context context) {
		if (sTypeface == null) {
			File file = new File(context.getCacheDir(), "entypo.ttf");
			try {
				InputStream in = context.getResources().openRawResource(R.raw.entypo);
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				sTypeface = Typeface.createFromFile(file);
			} catch (Exception e) {
				sTypeface = Typeface.DEFAULT;
			}
		}
		return sTypeface;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		mPaint.setTextSize(Math.min(b.width(), b.height()));
		float y = b.exactCenterY() - (mPaint.descent() + mPaint.ascent()) / 2;
		canvas.drawText(mGlyph, b.exactCenterX(), y, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
