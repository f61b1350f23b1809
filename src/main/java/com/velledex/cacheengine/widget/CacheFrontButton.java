/*
 * A compound button view that inflates an icon, title, description and next-item marker into
 * itself and keeps references to those children. Clicks and foreground drawables go to the inner
 * container rather than to this LinearLayout.
 */
package com.velledex.cacheengine.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velledex.resources.R;

public class CacheFrontButton extends LinearLayout {
	final View container;
	final ImageView icon;
	final View nextItem;
	final TextView description;
	final TextView title;

	public CacheFrontButton(Context context) {
		this(context, null);
	}

	public CacheFrontButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CacheFrontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflating with this as root attaches the children directly. That must happen before the
		// findViewById calls below, or they would return null.
		LayoutInflater.from(context).inflate(R.layout.cache_front_button, this);
		this.container = findViewById(R.id.container);
		this.icon = (ImageView) findViewById(R.id.icon);
		this.title = (TextView) findViewById(R.id.title);
		this.description = (TextView) findViewById(R.id.description);
		this.nextItem = findViewById(R.id.nextItem);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.container.setOnClickListener(listener);
	}

	public void set(int iconId, CharSequence titleText, String descriptionText) {
		this.icon.setImageResource(iconId);
		this.title.setText(titleText);
		this.description.setText(descriptionText);
	}

	public void setIcon(int iconId) {
		this.icon.setImageResource(iconId);
	}

	public void setTitle(int titleId) {
		this.title.setText(titleId);
	}

	public void setDescription(String descriptionText) {
		this.description.setText(descriptionText);
	}

	public void setNextItemVisible(boolean visible) {
		// GONE is used rather than INVISIBLE, so the hidden marker also gives up its layout space.
		this.nextItem.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setForeground(Drawable foreground) {
		// View.setForeground exists only from API 23, so on older releases the drawable is
		// dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.container.setForeground(foreground);
		}
	}

	public void setTitleColor(boolean highlight) {
		// Passing true gives black text; passing false gives the gray_margin_color resource.
		this.title.setTextColor(ContextCompat.getColor(getContext(), highlight ? android.R.color.black : R.color.gray_margin_color));
	}
}
