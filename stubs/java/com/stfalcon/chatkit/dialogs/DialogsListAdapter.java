// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The list of conversations: picture, name, date and text of the last message, and the unread
 * count. The row layout names its views dialogAvatar, dialogName, dialogDate, dialogLastMessage
 * and dialogUnreadBubble.
 */
public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {

    /**
     * The app fills this list itself and must notify the adapter; the library's adapter has
     * setItems and addItem, which notify for it.
     */
    public List<DIALOG> items = new ArrayList<>();
    private final int itemLayoutId;
    private final ImageLoader imageLoader;
    private OnDialogClickListener<DIALOG> onDialogClickListener;

    public DialogsListAdapter(int itemLayoutId, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.imageLoader = imageLoader;
    }

    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new DialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        holder.imageLoader = imageLoader;
        holder.onDialogClickListener = onDialogClickListener;
        holder.onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    /** Told which conversation was tapped. */
    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    /** One conversation row. */
    public static class DialogViewHolder<DIALOG extends IDialog> extends ViewHolder<DIALOG> {
        protected ImageView ivAvatar;
        protected TextView tvName;
        protected TextView tvDate;
        protected TextView tvLastMessage;
        protected TextView tvBubble;
        protected ImageLoader imageLoader;
        protected OnDialogClickListener<DIALOG> onDialogClickListener;

        public DialogViewHolder(View itemView) {
            super(itemView);
            ivAvatar = findByName("dialogAvatar");
            tvName = findByName("dialogName");
            tvDate = findByName("dialogDate");
            tvLastMessage = findByName("dialogLastMessage");
            tvBubble = findByName("dialogUnreadBubble");
        }

        @Override
        public void onBind(final DIALOG dialog) {
            if (tvName != null) {
                tvName.setText(dialog.getDialogName());
            }
            if (ivAvatar != null && imageLoader != null && dialog.getDialogPhoto() != null && !dialog.getDialogPhoto().isEmpty()) {
                imageLoader.loadImage(ivAvatar, dialog.getDialogPhoto(), null);
            }
            IMessage lastMessage = dialog.getLastMessage();
            if (tvLastMessage != null) {
                tvLastMessage.setText(lastMessage == null ? null : lastMessage.getText());
            }
            if (tvDate != null) {
                Date date = lastMessage == null ? null : lastMessage.getCreatedAt();
                tvDate.setText(date == null ? "" : formatDate(date));
            }
            if (tvBubble != null) {
                int unread = dialog.getUnreadCount();
                tvBubble.setText(String.valueOf(unread));
                tvBubble.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onDialogClickListener != null) {
                        onDialogClickListener.onDialogClick(dialog);
                    }
                }
            });
        }

        private static String formatDate(Date date) {
            if (DateFormatter.isToday(date)) {
                return DateFormatter.format(date, DateFormatter.Template.TIME);
            } else if (DateFormatter.isSameYear(date, new Date())) {
                return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH);
            }
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }
}
