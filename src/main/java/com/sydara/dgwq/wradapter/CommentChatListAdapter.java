/*
 * Binds CommentItem entries to comment rows, placing the current user's own comments in the
 * right-hand layout and everyone else's in the left-hand layout, based on the user number held by
 * MyApp. Each row shows name, content and a date header when more than a minute separates it from
 * the previous comment. For comments whose user type is 2 and whose photo name is not empty, the
 * avatar is loaded through BitmapManager from a URL built from the user number.
 */
package com.sydara.dgwq.wradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.listener.RefreshCommentListener;
import com.sydara.dgwq.tool.BitmapManager;
import com.sydara.dgwq.util.CommentItem;
import com.sydara.dgwq.util.CommentSystem;

import java.util.List;

public class CommentChatListAdapter extends BaseAdapter {
    private List<CommentItem> mData;
    private LayoutInflater mInflater;

    private CommentSystem manCommnet;

    private Context mContext;

    private RefreshCommentListener mListener;

    /**
     * Application state, read on every bind to get the current user's number for choosing the
     * layout.
     */
    private MyApp appState;

    final private int MSG_DING_SUCC = 1;

    /**
     * Avatar size passed to BitmapManager, 90 wide and 100 high.
     */
    final int ImageWidth = 90;
    final int ImageHeight = 100;

    public CommentChatListAdapter(Context context, List<CommentItem> mData, RefreshCommentListener listener) {
        this.mData = mData;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.manCommnet = new CommentSystem();
        this.mListener = listener;
        this.appState = ((MyApp)context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // An index past the end returns an empty CommentItem rather than throwing.
        if (position >= mData.size()) {
            return new CommentItem();
        }
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommentItem item = mData.get(position);

        // A match on user number puts the comment on the right side; all other comments, including
        // those with no matching number, go on the left.
        if (appState.getPNo() == item.getUserPNo()) {
            convertView = mInflater.inflate(R.layout.comment_right_item, null);
            MenuHolder holder = new MenuHolder();
            holder.tvUser = (TextView) convertView.findViewById(R.id.tvUserName);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
            holder.llDate = (LinearLayout) convertView.findViewById(R.id.llDate);

            convertView.setTag(holder);
        }
        else {
            convertView = mInflater.inflate(R.layout.comment_left_item, null);
            MenuHolder holder = new MenuHolder();
            holder.tvUser = (TextView) convertView.findViewById(R.id.tvUserName);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
            holder.llDate = (LinearLayout) convertView.findViewById(R.id.llDate);

            convertView.setTag(holder);
        }

        // Both branches store a MenuHolder as the tag, so this cast holds for either layout.
        MenuHolder holder = (MenuHolder)convertView.getTag();

        String name = item.getUserName();

        holder.tvUser.setText(name);

        holder.tvContent.setText(item.getContent());

        long preTime = 0;

        // Time is compared with the previous comment; the first row uses 0 and so nearly always
        // shows its date.
        if (position > 0) {
            CommentItem preItem = (CommentItem)mData.get(position - 1);
            preTime = preItem.getCreateDateLong();
        }

        // show the date header only when more than a minute passed since the previous comment
        holder.llDate.setVisibility((item.getCreateDateLong() - preTime) > 60000 ? View.VISIBLE : View.GONE);

        if (holder.llDate.getVisibility() == View.VISIBLE) {
            holder.tvDate.setText(item.getCustomCreateDate());
        }

        // Only user type 2 with a non-empty photo name gets an avatar load; other rows keep
        // whatever image the layout defines.
        if (item.getUserType() == 2) {
            String strFileName = item.getLawyerPhotoName();

            if (strFileName.length() >0) {
                String imageUrl = "http://api.legalapp.example/V1/download/LawyerImage.aspx?UserPNo=" + item.getUserPNo();

                // The URL is stored on the image view before the load starts, so the view carries
                // the address it was asked to show.
                holder.ivUser.setTag(imageUrl);

                BitmapManager.INSTANCE.loadBitmap(imageUrl, strFileName, null, holder.ivUser,
                        ImageWidth, ImageHeight);
            }
        }

        return convertView;
    }

    /**
     * There is no bounds guard, so an index outside the list throws.
     */
    public CommentItem getSelectedItem(int selectedId) {
        return mData.get(selectedId);
    }

    public static class MenuHolder {
        TextView tvDate;
        TextView tvUser;
        TextView tvContent;
        ImageView ivUser;
        LinearLayout llDate;
    }
}
