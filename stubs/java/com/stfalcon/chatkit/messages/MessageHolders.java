// Stand-in for ChatKit (com.stfalcon.chatkit), which is not served: the members the app calls.
package com.stfalcon.chatkit.messages;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.Constructor;
import java.util.Date;

/**
 * Which holder class and layout show incoming text, outgoing text and the date headers. Layouts
 * name their views messageText, messageTime, bubble and messageUserAvatar.
 */
public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 130;
    static final int VIEW_TYPE_TEXT_MESSAGE = 131;

    private Class<? extends ViewHolder> incomingTextHolder;
    private int incomingTextLayout;
    private Class<? extends ViewHolder> outcomingTextHolder;
    private int outcomingTextLayout;

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        this.incomingTextHolder = holder;
        this.incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        this.outcomingTextHolder = holder;
        this.outcomingTextLayout = layout;
        return this;
    }

    /** Outgoing messages get the positive view type, incoming ones the negative. */
    int getViewType(Object item, String senderId) {
        // Every message is shown as text, images included; the library gives image messages their
        // own view type and holders.
        if (item instanceof IMessage) {
            IMessage message = (IMessage) item;
            boolean isOutcoming = message.getUser() != null && message.getUser().getId() != null
                    && message.getUser().getId().contentEquals(senderId);
            return isOutcoming ? VIEW_TYPE_TEXT_MESSAGE : -VIEW_TYPE_TEXT_MESSAGE;
        }
        return VIEW_TYPE_DATE_HEADER;
    }

    ViewHolder getHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DATE_HEADER:
                return new DateHeaderViewHolder(parent);
            case VIEW_TYPE_TEXT_MESSAGE:
                return makeHolder(parent, outcomingTextLayout, outcomingTextHolder);
            case -VIEW_TYPE_TEXT_MESSAGE:
                return makeHolder(parent, incomingTextLayout, incomingTextHolder);
            default:
                throw new IllegalArgumentException("unknown view type " + viewType);
        }
    }

    private static ViewHolder makeHolder(ViewGroup parent, int layout, Class<? extends ViewHolder> holderClass) {
        if (holderClass == null || layout == 0) {
            throw new IllegalStateException("message holder not configured");
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            Constructor<? extends ViewHolder> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + holderClass.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    void bind(RecyclerView.ViewHolder holder, Object item, ImageLoader imageLoader, DateFormatter.Formatter dateHeadersFormatter) {
        if (holder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder) holder).imageLoader = imageLoader;
        } else if (holder instanceof DateHeaderViewHolder) {
            ((DateHeaderViewHolder) holder).dateHeadersFormatter = dateHeadersFormatter;
        }
        ((ViewHolder<Object>) holder).onBind(item);
    }

    /** Base of the message rows. */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Incoming row: time and the author's avatar. */
    public abstract static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView time;
        protected ImageView userAvatar;

        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
            time = findByName("messageTime");
            userAvatar = findByName("messageUserAvatar");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            }
            if (userAvatar != null) {
                String avatar = message.getUser() == null ? null : message.getUser().getAvatar();
                boolean isAvatarExists = imageLoader != null && avatar != null && !avatar.isEmpty();
                userAvatar.setVisibility(isAvatarExists ? View.VISIBLE : View.GONE);
                if (isAvatarExists) {
                    imageLoader.loadImage(userAvatar, avatar, null);
                }
            }
        }
    }

    /** Outgoing row: time only. */
    public abstract static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView time;

        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
            time = findByName("messageTime");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            }
        }
    }

    /** Incoming text message. */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseIncomingMessageViewHolder<MESSAGE> {
        protected ViewGroup bubble;
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
            bubble = findByName("bubble");
            text = findByName("messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /** Outgoing text message. */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseOutcomingMessageViewHolder<MESSAGE> {
        protected ViewGroup bubble;
        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
            bubble = findByName("bubble");
            text = findByName("messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /** The date header between the days of a thread; its text comes from the formatter. */
    public static class DateHeaderViewHolder extends ViewHolder<Date> {
        protected TextView text;
        protected DateFormatter.Formatter dateHeadersFormatter;

        DateHeaderViewHolder(ViewGroup parent) {
            // The header is a centered TextView built in code with 8dp padding; the library
            // inflates a date header layout, which setDateHeaderConfig can replace.
            super(new TextView(parent.getContext()));
            text = (TextView) itemView;
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setGravity(Gravity.CENTER);
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
        }

        @Override
        public void onBind(Date date) {
            String formattedDate = null;
            if (dateHeadersFormatter != null) {
                formattedDate = dateHeadersFormatter.format(date);
            }
            text.setText(formattedDate == null ? DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR) : formattedDate);
        }
    }
}
