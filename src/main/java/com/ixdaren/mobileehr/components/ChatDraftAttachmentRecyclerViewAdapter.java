/*
 * Binds each staged draft photo to a shared thumbnail row and tags the row view with its
 * ChatAttachmentDTO, so one click listener can tell which photo was tapped. Thumbnails come from
 * the temp-file area rather than downloaded attachment files. The activity reference is dropped in
 * clearListeners, and every later step checks for that.
 */
package com.ixdaren.mobileehr.components;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.ChatActivity;
import com.ixdaren.mobileehr.dto.ChatAttachmentDTO;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of photos attached to the chat message being written. The list belongs to
 * ChatActivity, which changes it and notifies this adapter. A tap on a photo offers View Photo,
 * Remove Attachment or Cancel; ChatActivity.draftAttachmentPopup_OnDismissListener carries out the
 * choice.
 */
public class ChatDraftAttachmentRecyclerViewAdapter extends RecyclerView.Adapter<ChatAttachmentRecyclerViewAdapter.ViewHolder> {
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
                    // _activity is null after clearListeners, so a tap on a row that still holds
                    // this listener does nothing.
                    if (attachment == null || _activity == null) return;
                    ArrayList<String> options = new ArrayList<>();
                    options.add(_activity.getString(R.string.View_Photo));
                    options.add(_activity.getString(R.string.Remove_Attachment));
                    options.add(_activity.getString(R.string.Cancel));
                    // The popup is initialised, then given ChatActivity's dismiss listener, then
                    // shown. Only the tapped attachment's file name is passed on, so the choice is
                    // tied back to that file by name.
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
    public ChatAttachmentRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatAttachmentRecyclerViewAdapter.ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ChatAttachmentRecyclerViewAdapter.ViewHolder holder, int position) {
        ChatAttachmentDTO attachment = _attachments.get(position);
        holder.itemView.setTag(attachment);
        holder.itemView.setOnClickListener(_onClickListener);
        // Rows bound after clearListeners get no listener and are made not clickable.
        holder.itemView.setClickable(_onClickListener != null);
        // Passing DateCreated makes it Glide's cache key in place of the file's modified time.
        holder.show(FileUtil.getTempFileByFilename(attachment.InternalFilename), attachment.DateCreated);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty; onBindViewHolder is then never called, so its unguarded get
        // is not reached.
        return _attachments == null ? 0 : _attachments.size();
    }

    /**
     * Lets go of the activity, so a finished ChatActivity is not kept by rows still in memory.
     */
    public void clearListeners() {
        _onClickListener = null;
        _activity = null;
    }
}
