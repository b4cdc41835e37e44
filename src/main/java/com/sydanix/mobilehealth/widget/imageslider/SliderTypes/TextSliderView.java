/*
 * Builds a slide page by inflating a layout that holds an image, a caption and a loading bar,
 * fills the caption from the description, and loads the image through the base class.
 */
package com.sydanix.mobilehealth.widget.imageslider.SliderTypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;

/**
 * 图片加底部一行描述文字的轮播页。
 */
public class TextSliderView extends BaseSliderView {

	public TextSliderView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		// Inflating with no parent gives a new detached view on every call, which the base class
		// needs because one slide may appear in two places.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.slider_render_type_text, null);
		ImageView target = (ImageView) v.findViewById(R.id.slider_image);
		TextView description = (TextView) v.findViewById(R.id.slider_description);
		description.setText(getDescription());
		showImage(target, v.findViewById(R.id.slider_loading_bar));
		return v;
	}
}
