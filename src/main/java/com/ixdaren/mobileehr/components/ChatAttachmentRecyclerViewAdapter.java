package com.ixdaren.mobileehr.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.model.realm.ChatAttachment;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.io.File;
import java.util.Date;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

/**
 * The thumbnails of one chat message's attachments, in a horizontal strip under the message. A
 * tap opens the photo, read-only, in ViewPhotoActivity. An attachment not yet downloaded shows the
 * no-thumbnail image until its file arrives.
 */
public class ChatAttachmentRecyclerViewAdapter extends RealmRecyclerViewAdapter<ChatAttachment, ChatAttachmentRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = LogUtil.makeTag(ChatAttachmentRecyclerViewAdapter.class);

    private View.OnClickListener _onClickListener;

    public ChatAttachmentRecyclerViewAdapter(RealmResults<ChatAttachment> attachments) {
        super(attachments, true);
        _onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ChatAttachment attachment = (ChatAttachment) v.getTag();
                    if (attachment == null) return;
                    String title = attachment.getTitle();
                    if (title == null || title.equals("null")) title = "";
                    LogUtil.logInformation(TAG, "onClick(): viewing chat attachment " + attachment.getInternalFilename());
                    App.gotoViewPhotoActivity(v.getContext(), attachment.getInternalFilename(), title, true, true);
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "onClick(): Error opening chat attachment - " + ex.getMessage(), ex);
                }
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatAttachment attachment = getItem(position);
        holder.itemView.setTag(attachment);
        holder.itemView.setOnClickListener(_onClickListener);
        holder.itemView.setClickable(_onClickListener != null);
        holder.show(attachment != null ? FileUtil.getFileByFilename(attachment.getInternalFilename()) : null, null);
    }

    /**
     * Drops the tap handling so a row let go of by its RecyclerView holds nothing of the screen.
     */
    public void clearListeners() {
        _onClickListener = null;
    }

    /** A chat_attachment_item row, as this strip and the draft strip (ChatDraftAttachmentRecyclerViewAdapter) show it. */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_attachment_item, parent, false));
            thumbnail = itemView.findViewById(R.id.chatAttachmentItem_thumbnail);
        }

        /**
         * Shows the photo file, or the no-thumbnail image while the file isn't on this phone. The
         * cache key is the changed date if given (ChatActivity bumps a draft's when it rotates the
         * photo), else the file's modified time, so a changed picture is shown anew.
         */
        void show(File file, Date changed) {
            if (file != null && file.exists()) {
                Glide.with(thumbnail.getContext())
                        .load(file)
                        .signature(new ObjectKey(String.valueOf(changed != null ? changed.getTime() : file.lastModified())))
                        .placeholder(R.drawable.nothumbnail)
                        .centerCrop()
                        .into(thumbnail);
            } else {
                Glide.with(thumbnail.getContext()).clear(thumbnail);
                thumbnail.setImageResource(R.drawable.nothumbnail);
            }
        }
    }
}
