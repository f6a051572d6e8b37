/*
 * Lists downloadable fonts and runs each download through a shared ThreadPool, with at most two
 * downloads at a time. Binding a row shows either an in-use label or a download button. A click
 * checks storage permission and network, marks the model as downloading, rebinds, and queues
 * startDownload. FileDownloader callbacks pack the row's views and position into a
 * FontDownloadHolder and post it to handler as message 1 for progress, 2 for done or 3 for
 * failure. The handler updates the views and replaces the FontModel at that position, so later
 * binds draw the new state.
 */
package ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handset.normal.R;

import java.util.List;

import model.FontModel;

import utils.FileDownloader;
import utils.NetworkUtil;
import utils.PermissionUtils;
import utils.ThreadPool;

public class FontManageAdapter extends RecyclerView.Adapter{
    private Context context;
    /**
     * Entries are replaced with a new FontModel copied from the old one, never changed in place;
     * their isDownload and isAvailable flags decide how the row is drawn.
     */
    private List<FontModel> fontModels;
    /**
     * Obtained lazily on the first download click.
     */
    private ThreadPool executor;

    /**
     * 统计正在下载的字体数量
     */
    public int downloadingCount = 0;

    /**
     * 构造函数
     *
     * @param context    应用上下文
     * @param fontModels 保存字体信息的集合
     */
    public FontManageAdapter(Context context, List<FontModel> fontModels) {
        this.context = context;
        this.fontModels = fontModels;
    }

    /**
     * Holds one row's views; downloadButton and availableText share a slot, and bind shows exactly
     * one of them.
     */
    class FontViewHolder extends RecyclerView.ViewHolder {
        // 图片或文字
        private TextView fontNameView;
        private Button downloadButton;
        private TextView availableText;
        private ProgressBar progressBar;
        private TextView downloadProgressText;

        public FontViewHolder(View itemView) {
            super(itemView);
            fontNameView = itemView.findViewById(R.id.showFontName);
            downloadButton = itemView.findViewById(R.id.notAvailable);
            availableText = itemView.findViewById(R.id.isAvailable);
            progressBar = itemView.findViewById(R.id.fontProgressBar);
            downloadProgressText = itemView.findViewById(R.id.downProgress);
        }
    }

    /**
     * 创建ViewHolder的实现方法
     * @param parent        ViewGroup对象
     * @param viewType      viewType
     * @return FontViewHolder   itemView
     */
    public FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so RecyclerView attaches the view itself
        // while the layout parameters still come from parent.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_font_management, parent, false);
        return new FontViewHolder(view);
    }

    /**
     * 绑定ViewHolder的实现方法
     * @param holder    FontViewHolder对象
     * @param position  位置
     */
    public void bindFontViewHolder(FontViewHolder holder, final int position) {

        // The font name is drawn as a background image from the model's image id, not as text.
        holder.fontNameView.setBackgroundResource(fontModels.get(position).getImageId());

        // A font that is already available shows the in-use label and gets no click listener.
        if (fontModels.get(position).isAvailable()) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.availableText.setVisibility(View.VISIBLE);
            holder.availableText.setText(context.getString(R.string.str_is_use));
        } else {
            holder.availableText.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            if (!PermissionUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Without storage permission the button text switches to str_unknown, and a click
                // then only shows the permission warning.
                holder.downloadButton.setText(context.getString(R.string.str_unknown));
            }
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Permission and network are checked again at click time because either may
                    // have changed since the row was bound.
                    if (!PermissionUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        Snackbar.make(v, String.format(context.getString(R.string.str_permission_warn_message), context.getString(R.string.str_storage)), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (!NetworkUtil.isNetworkAvailable(context)) {
                            Snackbar.make(holder.progressBar, context.getString(R.string.str_check_network), Snackbar.LENGTH_SHORT).show();
                            holder.downloadButton.setText(context.getString(R.string.str_download_font));
                        } else {
                            // Incremented before the check and rolled back if over the cap: with
                            // two downloads running, a third click makes it 3, shows
                            // str_max_download and returns it to 2.
                            downloadingCount++;
                            if (downloadingCount > 2) {
                                Snackbar.make(v,context.getString(R.string.str_max_download), Snackbar.LENGTH_SHORT).show();
                                downloadingCount--;
                            } else {
                                holder.progressBar.setVisibility(View.VISIBLE);
                                holder.downloadProgressText.setVisibility(View.VISIBLE);
                                holder.downloadButton.setText(context.getString(R.string.str_downloading));
                                // the list is changed here on the UI thread; only the download goes to the pool
                                fontModels.set(position, new FontModel.Builder().
                                        imageId(fontModels.get(position).getImageId()).
                                        isDownload(true).
                                        isAvailable(false).
                                        fontName(fontModels.get(position).getFontName()).
                                        showName(fontModels.get(position).getShowName()).
                                        fontSize(fontModels.get(position).getFontSize()).
                                        build());
                                // The rebind reads isDownload as true and makes the button
                                // unclickable, so further clicks on it are ignored while the
                                // download runs.
                                notifyDataSetChanged();
                                if (executor == null) {
                                    executor = ThreadPool.getInstance();
                                }
                                executor.enqueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on a pool thread and receives this row's views and
                                        // position so the callbacks can update them.
                                        startDownload(fontModels.get(position).getFontName(), holder.progressBar, holder.downloadProgressText, holder.downloadButton, position);
                                    }
                                });
                            }
                        }
                    }
                }
            });
            // Must come after setOnClickListener, which makes the view clickable again; otherwise
            // a downloading row would not stay unclickable.
            if (fontModels.get(position).isDownload()) {
                holder.downloadButton.setClickable(false);
            } else {
                holder.downloadButton.setClickable(true);
            }
        }
    }

    public void startDownload(final String fileName,
                              final ProgressBar progressBar,
                              final TextView percentText,
                              final Button button,
                              final int position) {

        // Appends fileName to a fixed base address; each outcome arrives through the listener, not
        // as a return value.
        FileDownloader.getInstance().download("http://vendor.example/AppOTA/Font/" + fileName, new FileDownloader.DownloadListener() {
            @Override
            public void onComplete() {
                // Decremented in both onComplete and onFailure, so a finished or failed download
                // frees a slot under the cap of two.
                downloadingCount--;
                FontDownloadHolder holder = new FontDownloadHolder(progressBar, button, percentText, position);
                handler.obtainMessage(2, holder).sendToTarget();
            }

            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
                // Progress needs only percentText, and the position slot carries the percent value
                // instead of a row index; case 1 of handler reads it that way.
                FontDownloadHolder holder = new FontDownloadHolder(null, null, percentText, progress);
                handler.obtainMessage(1, holder).sendToTarget();
            }

            @Override
            public void onFailure() {
                downloadingCount--;
                FontDownloadHolder holder = new FontDownloadHolder(progressBar, button, percentText, position);
                handler.obtainMessage(3, holder).sendToTarget();
            }
        });
    }

    /**
     * Receives the messages posted by the download callbacks and makes all view and list changes
     * here. Created with the no-argument constructor, so it runs on the looper of the thread that
     * built the adapter.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj instanceof FontDownloadHolder) {
                        FontDownloadHolder holder = (FontDownloadHolder) msg.obj;
                        // Here holder.position is the progress percent, so 42 is shown as "42%".
                        holder.percentText.setText(holder.position + "%");
                    }
                    break;
                case 2:
                    if (msg.obj instanceof FontDownloadHolder) {
                        FontDownloadHolder holder = (FontDownloadHolder) msg.obj;
                        holder.progressBar.setVisibility(View.GONE);
                        holder.percentText.setVisibility(View.GONE);
                        holder.button.setClickable(true);
                        // Marks the font available and no longer downloading, so the rebind shows
                        // the in-use label instead of the button.
                        fontModels.set(holder.position, new FontModel.Builder().
                                showName(fontModels.get(holder.position).getShowName()).
                                fontName(fontModels.get(holder.position).getFontName()).
                                isAvailable(true).
                                imageId(fontModels.get(holder.position).getImageId()).
                                isDownload(false).
                                fontSize(fontModels.get(holder.position).getFontSize()).
                                build());
                        notifyDataSetChanged();
                    }
                    break;
                case 3:
                    if (msg.obj instanceof FontDownloadHolder) {
                        FontDownloadHolder holder = (FontDownloadHolder) msg.obj;
                        holder.button.setClickable(true);
                        // Resets the progress so the next attempt starts from 0%, hides the
                        // progress views and shows str_download_failed on the button.
                        holder.progressBar.setProgress(0);
                        holder.percentText.setText("0%");
                        holder.percentText.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.button.setText(R.string.str_download_failed);

                        // Puts the model back to not available and not downloading, so the rebind
                        // keeps the button visible and clickable for a retry.
                        fontModels.set(holder.position, new FontModel.Builder().
                                showName(fontModels.get(holder.position).getShowName()).
                                fontName(fontModels.get(holder.position).getFontName()).
                                isAvailable(false).
                                imageId(fontModels.get(holder.position).getImageId()).
                                isDownload(false).
                                fontSize(fontModels.get(holder.position).getFontSize()).
                                build());

                        notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Carries a row's views and position from a download callback to handler; in progress messages
     * the position field holds the percent.
     */
    class FontDownloadHolder {
        int position;
        TextView percentText;
        Button button;
        ProgressBar progressBar;

        public FontDownloadHolder(ProgressBar progressBar, Button button, TextView textView, int position) {
            this.percentText = textView;
            this.position = position;
            this.button = button;
            this.progressBar = progressBar;
        }
    }

    @Override
    public int getItemCount() {
        return fontModels.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FontViewHolder.
        bindFontViewHolder((FontViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFontViewHolder(parent, viewType);
    }

}
