/*
 * Binds a list of ChatItem entries to chat rows: items whose source type is 2 use the left-hand
 * layout, and every other value uses the right-hand layout, which also shows send status. Each row
 * shows its content and shows a date header only when the gap to the previous entry is large
 * enough. A long press opens a menu that copies the text without HTML, and for items with status 2
 * the menu also offers resend. Resend, from that menu or from the right-hand resend icon, is
 * passed to the ChatActionListener as the row's list index, so the caller decides how to resend.
 */
package com.sydara.dgwq.wradapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydara.dgwq.R;
import com.sydara.dgwq.listener.ChatActionListener;
import com.sydara.dgwq.util.ChatItem;
import com.sydara.dgwq.util.Util;

import java.util.List;

public class ChatListAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference, not copied, and is read again on every call, so
     * changes the caller makes to it show up the next time rows are bound.
     */
    private List<ChatItem> mData;
    private LayoutInflater mInflater;
    /**
     * May be null; every resend path checks it before calling, so a null listener just makes
     * resend do nothing beyond closing the dialog.
     */
    private ChatActionListener mListenser;

    private Context mContext;

    public ChatListAdapter(Context context, List<ChatItem> data, ChatActionListener listenser) {
        this.mData = data;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.mListenser = listenser;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // An index past the end returns a new empty ChatItem instead of throwing; negative indexes
        // still go to the list.
        if (position >= mData.size()) {
            return new ChatItem();
        }
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so an item's id changes when entries are inserted before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's source type is used directly as the view type; there is no range check here,
        // unlike getItem.
        ChatItem item = mData.get(position);
        return item.getSourceType();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatItem item = mData.get(position);

        // Captured as a final copy so the listeners created below can report which list index they
        // belong to.
        final int currentIndex = position;

        // Source type 2 selects the left layout, which has no progress or resend widgets; any
        // other value, including 0 or 1, falls to the right layout.
        if (item.getSourceType() ==  2) {
            // A new row view is inflated on every call; the convertView passed in is overwritten,
            // and the holder stored as its tag is not read back in this method.
            convertView = mInflater.inflate(R.layout.chat_left_item, null);
            LeftHolder holder = new LeftHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.date);
            holder.tvContent = (TextView) convertView.findViewById(R.id.content);
            holder.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);
            holder.llDate = (LinearLayout) convertView.findViewById(R.id.llDate);

            convertView.setTag(holder);

            holder.tvContent.setText(item.getContent());

            holder.llContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // The dialog is created from a bare builder first, so the title, icon and menu
                    // view are then set on the dialog itself.
                    final AlertDialog dlg = builder.create();
                    dlg.setTitle("操作");
                    dlg.setIcon(android.R.drawable.ic_menu_more);
                    View v = dlg.getLayoutInflater().inflate(R.layout.chat_menu, null);
                    dlg.setView(v);

                    // Reads the item again at press time rather than using the one bound earlier,
                    // so the menu reflects the status the item has when it is pressed.
                    final ChatItem item = mData.get(currentIndex);

                    ListView lvList = (ListView) v.findViewById(R.id.lvList);

                    String[] files;

                    // Only status 2 adds the second, resend entry; with any other status the menu
                    // has just the copy entry.
                    if (item.getStatus() != 2) {
                        files = new String[] {"复制"};
                    }
                    else {
                        files = new String[] {"复制", "重发"};
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                            android.R.layout.simple_list_item_1, files);

                    lvList.setAdapter(adapter);

                    lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Entry 0 is always copy; any other entry can only be resend, because
                            // the menu never has more than two entries.
                            if (position == 0) {
                                String result = item.getContent();

                                // With empty content nothing is copied and the dialog stays open.
                                if (result.length() > 0) {
                                    ClipboardManager copy = (ClipboardManager) mContext
                                            .getSystemService(Context.CLIPBOARD_SERVICE);

                                    // Markup is removed through Util.removeHTML before the text
                                    // reaches the clipboard, so only the plain text is copied.
                                    copy.setText(Util.removeHTML(result));
                                    Toast.makeText(mContext, mContext.getText(R.string.msg_copy_succ), Toast.LENGTH_SHORT).show();
                                    dlg.dismiss();
                                }
                            }
                            else {
                                if (mListenser != null) {
                                    mListenser.onReSend(currentIndex);
                                }

                                dlg.dismiss();
                            }
                        }
                    });

                    dlg.show();

                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });

            // For the first row preTime stays 0, so the header appears whenever the item's time
            // exceeds 60000. For example, with the previous item at 1,000,000 and this one at
            // 1,070,000, the gap is 70,000 and the header shows; at 1,050,000 the gap is 50,000
            // and it stays hidden.
            long preTime = 0;

            if (position > 0) {
                ChatItem preItem = (ChatItem)mData.get(position - 1);
                preTime = preItem.getPostTime();
            }

            // show the date header only when more than a minute passed since the previous message
            holder.llDate.setVisibility((item.getPostTime() - preTime) > 60000 ? View.VISIBLE : View.GONE);

            // The date text is set only when the header is visible, so hidden headers skip
            // formatting the post time.
            if (holder.llDate.getVisibility() == View.VISIBLE) {
                holder.tvDate.setText(item.getCustomPostTime());
            }
        }
        else {
            convertView = mInflater.inflate(R.layout.chat_right_item, null);
            RightHolder holder = new RightHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.date);
            holder.tvContent = (TextView) convertView.findViewById(R.id.content);
            holder.llDate = (LinearLayout) convertView.findViewById(R.id.llDate);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.ivResend);
            holder.llContent = (LinearLayout) convertView.findViewById(R.id.llContent);

            convertView.setTag(holder);

            holder.tvContent.setText(item.getContent());

            // Both status widgets are hidden first so that exactly one or neither is shown below.
            holder.pb.setVisibility(View.GONE);
            holder.ivResend.setVisibility(View.GONE);

            // Status 0 shows the progress bar, status 2 shows the resend icon with its handler,
            // and any other status shows neither.
            if (item.getStatus() == 0) {
                holder.pb.setVisibility(View.VISIBLE);
            }
            else if (item.getStatus() == 2) {
                holder.ivResend.setVisibility(View.VISIBLE);
                holder.ivResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // Tapping the resend icon asks for confirmation first; only the positive
                        // button reaches the listener.
                        builder.setMessage(mContext.getText(R.string.msg_resend_confirm)).setTitle("提示")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog closes before onReSend runs, so it closes
                                        // even if the listener is null.
                                        dialog.dismiss();
                                        if (mListenser != null) {
                                            mListenser.onReSend(currentIndex);
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                });
            }

            long preTime = 0;

            if (position > 0) {
                ChatItem preItem = (ChatItem)mData.get(position - 1);
                preTime = preItem.getPostTime();
            }

            // The same one-minute rule as the left branch, measured against the previous entry
            // whatever its layout.
            holder.llDate.setVisibility((item.getPostTime() - preTime) > 60000 ? View.VISIBLE : View.GONE);

            if (holder.llDate.getVisibility() == View.VISIBLE) {
                holder.tvDate.setText(item.getCustomPostTime());
            }

            // Right-hand rows get the same long-press menu as left-hand rows, with the same copy
            // and resend behaviour.
            holder.llContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    final AlertDialog dlg = builder.create();
                    dlg.setTitle("操作");
                    dlg.setIcon(android.R.drawable.ic_menu_more);
                    View v = dlg.getLayoutInflater().inflate(R.layout.chat_menu, null);
                    dlg.setView(v);

                    final ChatItem item = mData.get(currentIndex);

                    ListView lvList = (ListView) v.findViewById(R.id.lvList);

                    String[] files;

                    if (item.getStatus() != 2) {
                        files = new String[] {"复制"};
                    }
                    else {
                        files = new String[] {"复制", "重发"};
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                            android.R.layout.simple_list_item_1, files);

                    lvList.setAdapter(adapter);

                    lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                                String result = item.getContent();

                                if (result.length() > 0) {
                                    ClipboardManager copy = (ClipboardManager) mContext
                                            .getSystemService(Context.CLIPBOARD_SERVICE);

                                    copy.setText(Util.removeHTML(result));
                                    Toast.makeText(mContext, mContext.getText(R.string.msg_copy_succ), Toast.LENGTH_SHORT).show();
                                    dlg.dismiss();
                                }
                            }
                            else {
                                if (mListenser != null) {
                                    mListenser.onReSend(currentIndex);
                                }

                                dlg.dismiss();
                            }
                        }
                    });

                    dlg.show();

                    return true;
                }
            });
        }

        return convertView;
    }

    /**
     * Unlike getItem, there is no bounds guard, so an out-of-range id throws from the list.
     */
    public ChatItem getSelectedItem(int selectedId) {
        return mData.get(selectedId);
    }

    /**
     * Views of a left-hand row, looked up once per inflate.
     */
    public static class LeftHolder {
        TextView tvDate;
        TextView tvContent;
        LinearLayout llContent;
        LinearLayout llDate;
    }

    /**
     * Views of a right-hand row; pb and ivResend carry the send status.
     */
    public static class RightHolder {
        TextView tvDate;
        TextView tvContent;
        LinearLayout llContent;
        LinearLayout llDate;
        ProgressBar pb;
        ImageView ivResend;
    }
}
