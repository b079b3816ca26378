/*
 * Binds CommentImageItem entries to image cells, reusing row views through a ViewHolder. For each
 * item it builds a download URL with a signature that GetSN computes over the item's numbers and
 * one timestamp fixed when the adapter is created. It then derives two cache file names from the
 * attachment id and hands both to BitmapManager to load a 200 by 200 image. The shape flag and the
 * selected position are only stored and returned for callers.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.CommentImageItem;
import com.sydara.dgwq.util.ToolSystem;

import java.util.List;

public class CommentImageViewListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;

    private MyApp appState;

    private boolean shape;

    private List<CommentImageItem> mData;

    /**
     * -1 means no selection; getView never reads this value.
     */
    private int selectedPosition = -1;

    private ToolSystem tool = new ToolSystem();

    /**
     * Taken once at construction, so every URL and signature this adapter builds shares the same
     * timestamp until a new adapter is made.
     */
    private long t = System.currentTimeMillis();

    final int ImageWidth = 200;
    final int ImageHeight = 200;

    public boolean isShape() {
        return shape;
    }

    public void setShape(boolean shape) {
        this.shape = shape;
    }

    public CommentImageViewListAdapter(Context c, List<CommentImageItem> data) {
        mData = data;
        mContext = c;
        inflater = LayoutInflater.from(c);
        appState = (MyApp) c.getApplicationContext();
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int i) {
        if (i >= this.mData.size()) {
            return new CommentImageItem();
        }
        return mData.get(i);
    }

    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated and its holder created only when none is recycled; otherwise the
        // holder stored as the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_image_view, parent,false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
            holder.tvImageTop = (TextView) convertView.findViewById(R.id.tvImageTop );
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CommentImageItem item = mData.get(position);

        // sign over PNo, comment id and timestamp
        String[] as = { String.valueOf(item.getPno()), String.valueOf(item.getCommentPKID()),String.valueOf(t) };
        String sign = tool.GetSN(as);

        String url = "https://api.legalapp.example/V1/Download/CommentImage.ashx" + "?ran=" + t + "&pno=" + item.getPno() + "&commentid="
                + item.getCommentPKID() + "&access_token=" + appState.getAccessToken() + "&sign=" + sign;

        holder.image.setTag(url);

        String ext = item.getExtension();
        // The extension is appended as is, so attachment 7 with ".jpg" gives
        // "CommentImage_7_zoom.jpg" and "CommentImage_7.jpg".
        String imageFile = "CommentImage_" + item.getAttachmentID() + "_zoom" + ext;
        String imageInitFile = "CommentImage_" + item.getAttachmentID() + ext;

        // Both file names go to the loader, along with the 200 by 200 size and the URL that was
        // also stored as the view's tag.
        BitmapManager.INSTANCE.loadBitmap(url, imageFile, imageInitFile, holder.image, ImageWidth,
                ImageHeight);

        return convertView;
    }

    public class ViewHolder {
        public ImageView image;
        public TextView tvImageTop;
    }
}
