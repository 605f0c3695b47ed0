package com.ixdaren.mobileehr.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.ChatActivity;
import com.ixdaren.mobileehr.dto.ChatAttachmentDTO;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The strip of photos attached to the chat message being written. The list belongs to
 * ChatActivity, which changes it and notifies this adapter. A tap on a photo offers View Photo,
 * Remove Attachment or Cancel; ChatActivity.draftAttachmentPopup_OnDismissListener carries out the
 * choice.
 */
public class ChatDraftAttachmentRecyclerViewAdapter extends RecyclerView.Adapter<ChatDraftAttachmentRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = LogUtil.makeTag(ChatDraftAttachmentRecyclerViewAdapter.class);

    private ChatActivity _activity;
    private final List<ChatAttachmentDTO> _attachments;
    private View.OnClickListener _onClickListener;

    public ChatDraftAttachmentRecyclerViewAdapter(ChatActivity activity, List<ChatAttachmentDTO> attachments) {
        _activity = activity;
        _attachments = attachments;
        _onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ChatAttachmentDTO attachment = (ChatAttachmentDTO) v.getTag();
                    if (attachment == null || _activity == null) return;
                    ArrayList<String> options = new ArrayList<>();
                    options.add(_activity.getString(R.string.View_Photo));
                    options.add(_activity.getString(R.string.Remove_Attachment));
                    options.add(_activity.getString(R.string.Cancel));
                    PopupManager.initialize(_activity.getString(R.string.ChatPopup_DraftAttachmentOptions), options);
                    PopupManager.addOnDismissListener(_activity.draftAttachmentPopup_OnDismissListener(attachment.InternalFilename));
                    PopupManager.show(_activity);
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "onClick(): Error showing draft attachment options - " + ex.getMessage(), ex);
                }
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_attachment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatAttachmentDTO attachment = _attachments.get(position);
        holder.itemView.setTag(attachment);
        holder.itemView.setOnClickListener(_onClickListener);
        holder.itemView.setClickable(_onClickListener != null);
        File file = FileUtil.getTempFileByFilename(attachment.InternalFilename);
        if (file.exists()) {
            // DateCreated is part of the cache key: ChatActivity bumps it when the photo is
            // rotated, so the new image is shown.
            Glide.with(holder.thumbnail.getContext())
                    .load(file)
                    .signature(new ObjectKey(String.valueOf(attachment.DateCreated != null ? attachment.DateCreated.getTime() : file.lastModified())))
                    .placeholder(R.drawable.nothumbnail)
                    .centerCrop()
                    .into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.nothumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return _attachments == null ? 0 : _attachments.size();
    }

    /**
     * Lets go of the activity, so a finished ChatActivity is not kept by rows still in memory.
     */
    public void clearListeners() {
        _onClickListener = null;
        _activity = null;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.chatAttachmentItem_thumbnail);
        }
    }
}
