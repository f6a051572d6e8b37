/*
 * Supplies a guide overlay with a fixed layout and placement: below the target, offset 32
 * horizontally and padded by 20. Only the title text and image resource come from FirstRunState,
 * read when the view is created, and no cancel button is wired.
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
public class ImageGuideView implements GuideLayout {

	private String title;

	@Override
	public View createView(LayoutInflater inflater) {
		title = FirstRunState.guideText;
		View view = inflater.inflate(R.layout.first_image, null);
		TextView textView = (TextView) view.findViewById(R.id.first_title);
		textView.setText(title);
		ImageView imageView = (ImageView) view.findViewById(R.id.first_image);
		imageView.setBackgroundResource(FirstRunState.imageRes);
		return view;
	}

	@Override
	public int getGravity() {
		return Guide.BELOW;
	}

	@Override
	public int getXOffset() {
		return 32;
	}

	@Override
	public int getYOffset() {
		return 0;
	}

	@Override
	public int getPadding() {
		return 20;
	}
}
