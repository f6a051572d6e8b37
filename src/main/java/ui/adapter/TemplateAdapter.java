/*
 * Fills a list with saved templates: each row shows the template name, a preview PNG loaded by
 * Glide from the dedicated storage directory, and share and delete buttons that pass the
 * template's file and position to static TemplateActivity methods. It also starts the first-run
 * template guide: when row 0 is bound while first_in_temp is pending in FirstRunState and first_in
 * and first_print are not, a one-shot Timer hands that row to guideHandler after 200 ms. The
 * handler fills the shared FirstRunState display fields, and showGuide builds a Guide from them
 * through GuideViewProvider. Dismissing that guide may chain to TemplateActivity's scan guide.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handset.normal.R;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import model.Template;

import tool.Guide;
import tool.GuideBuilder;

import ui.TemplateActivity;
import ui.helper.FirstRunState;
import ui.helper.GuideViewProvider;

import utils.StoragePaths;

/**
 * 模板适配器
 */
public class TemplateAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows and read strings, and it must be an Activity by the time showGuide
	 * runs, because the guide is shown on (Activity) context.
	 */
	private Context context;
	/**
	 * The caller's list, held by reference; count, items and row contents all read it directly.
	 */
	private List<Template> templates;
	/**
	 * Set false the first time the guide is scheduled, so one adapter instance schedules at most
	 * one guide even if row 0 is bound again.
	 */
	private boolean guideReady = true;

	/**
	 * 构造方法
	 *
	 * @param context
	 * @param templates
	 */
	public TemplateAdapter(Context context, List<Template> templates) {
		super();
		this.context = context;
		this.templates = templates;
	}

	/**
	 * Built with the no-argument Handler, so it runs on the looper of the thread that creates the
	 * adapter; the Timer thread sends the anchor row as msg.obj with what 1, and other what values
	 * are ignored.
	 */
	public Handler guideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					final View view = (View) msg.obj;
					// Queues the setup on the view's UI queue; the FirstRunState fields must be
					// written before showGuide, because GuideViewProvider reads them when the
					// guide creates its view.
					view.post(new Runnable() {
						@Override
						public void run() {
							FirstRunState.guideText = context.getString(R.string.temp_explanation);
							FirstRunState.imageRes = R.mipmap.top_arrow;
							FirstRunState.layoutRes = R.layout.first_cancel;
							FirstRunState.cancelVisible = true;
							FirstRunState.gravity = 4;
							FirstRunState.xOffset = 48;
							FirstRunState.yOffset = 0;
							FirstRunState.padding = 10;
							showGuide(view);
						}
					});
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 显示向导弹层
	 *
	 * @param view
	 */
	public void showGuide(View view) {
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(view).setAlpha(200).setCorner(20).setOverlayTarget(false).setAutoDismiss(true);
		builder.setCallback(new GuideBuilder.GuideCallback() {
			@Override
			public void onShown() {
			}

			@Override
			public void onDismiss() {
				// If another first-run step is still pending, the chained scan guide is held back;
				// otherwise a pending first_scan_search is cleared before showScanGuide, so that
				// guide appears only once.
				if (FirstRunState.isChecked("first_in") || FirstRunState.isChecked("first_print") || FirstRunState.isChecked("first_in_temp"))
					return;


				if (FirstRunState.isChecked("first_scan_search")) {
					FirstRunState.clearCheck("first_scan_search");
					TemplateActivity.showScanGuide();
				}
			}

			;
		});
		builder.addComponent(new GuideViewProvider());
		Guide guide = builder.createGuide();
		guide.setCancelable(true);
		// The guide is stored in FirstRunState.currentGuide so the provider's cancel button can
		// dismiss this instance.
		guide.show((Activity) context);
		FirstRunState.currentGuide = guide;

	}

	@Override
	public int getCount() {
		return templates.size();
	}

	@Override
	public Object getItem(int position) {
		return templates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a row's id changes when earlier templates are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_template_adapter, null);
			mHolder = new ViewHolder();
			mHolder.labelSize = convertView.findViewById(R.id.tv_labelsize);
			mHolder.image = convertView.findViewById(R.id.temp_image);
			mHolder.shareButton = convertView.findViewById(R.id.temp_share);
			mHolder.deleteButton = convertView.findViewById(R.id.temp_delete);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.labelSize.setText(templates.get(position).getName());
		// The preview path is DEDICATED_DIR/<name>.png, e.g. name "label1" loads label1.png there;
		// it is decoded at 1000x500, fitted into the view, and Glide's disk cache is skipped so a
		// rewritten PNG is read again.
		com.bumptech.glide.Glide.with(context).load(StoragePaths.DEDICATED_DIR + File.separator + templates.get(position).getName() + ".png").override(1000, 500).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).fitCenter().into(mHolder.image);
		// Listeners are set on every bind, so a recycled row acts on its current position; share
		// and delete use the template's own path, not the preview PNG.
		mHolder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//分享事件
				String path = ((Template) getItem(position)).getPath();
				TemplateActivity.shareFile(new File(path));
			}
		});
		mHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//删除事件
				String path = ((Template) getItem(position)).getPath();
				TemplateActivity.confirmDelete(new File(path), position);
			}
		});

		// While first_in or first_print is still pending, no template guide is started.
		if (FirstRunState.isChecked("first_in") || FirstRunState.isChecked("first_print"))
			return convertView;

		// The flag is cleared by whichever row binds first while it is pending; the guide is
		// scheduled only if that row is position 0.
		if (FirstRunState.isChecked("first_in_temp")) {
			FirstRunState.clearCheck("first_in_temp");
			if (position == 0 && guideReady) {
				guideReady = false;
				final Timer timer = new Timer();
				final View anchorView = convertView;
				// After 200 ms on the Timer thread the row goes to guideHandler, and cancelling
				// the timer ends its thread after this single run.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = anchorView;
						guideHandler.sendMessage(msg);
						timer.cancel();
					}
				}, 200);


			}

		}


		return convertView;


	}

	/**
	 * Caches the four child views found once per inflated row and stored as the row's tag.
	 */
	class ViewHolder {
		TextView labelSize;
		ImageView image;
		ImageView shareButton;
		ImageView deleteButton;
	}
}
