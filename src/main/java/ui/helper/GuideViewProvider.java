/*
 * Builds a guide's overlay view and placement from the shared FirstRunState fields, so whatever a
 * caller wrote there before the guide creates its view decides the text, icon, layout, gravity,
 * offsets and padding.
 */
package ui.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handset.normal.R;

import tool.Guide;
import tool.GuideLayout;

/**
 * 向导层提供者
 */
public class GuideViewProvider implements GuideLayout {

	private String title;
	private Guide guide;

	@Override
	public View createView(LayoutInflater inflater) {
		title = FirstRunState.guideText;
		// The layout named by layoutRes must contain first_title, first_image and first_cancel
		// views.
		View view = inflater.inflate(FirstRunState.layoutRes, null);
		TextView textView = (TextView) view.findViewById(R.id.first_title);
		textView.setText(title);
		ImageView imageView = (ImageView) view.findViewById(R.id.first_image);
		imageView.setBackgroundResource(FirstRunState.imageRes);

		if(FirstRunState.cancelVisible)
		{
			View cancelView = view.findViewById(R.id.first_cancel);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads currentGuide at click time, after showGuide has stored the guide it
					// just showed.
					guide = FirstRunState.currentGuide;
					guide.dismiss();
				}
			});
		}
		else
		{
			view.findViewById(R.id.first_cancel).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public int getGravity() {
		return FirstRunState.gravity;
	}

	@Override
	public int getXOffset() {
		return FirstRunState.xOffset;
	}

	@Override
	public int getYOffset() {
		return FirstRunState.yOffset;
	}

	@Override
	public int getPadding() {
		return FirstRunState.padding;
	}
}
