package com.elnonia.delite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator of the scene screen: one dot for each page of nine slots, the dot of
 * config.curpage marked. Slot one of page one is the lighting entry, so the scenes start at the
 * second slot.
 */
public class pageview extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public pageview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int pages = config.SceneList.size() / 9 + 1;
		int radius = getHeight() / 4;
		int step = radius * 4;
		int x = (getWidth() - (pages - 1) * step) / 2;
		for (int i = 0; i < pages; i++) {
			paint.setColor(i == config.curpage ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2, radius, paint);
		}
	}
}
