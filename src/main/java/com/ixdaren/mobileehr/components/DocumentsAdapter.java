/*
 * Flattens the client's documents into one list of rows, built once in the constructor. A group
 * title is inserted wherever a document's documentGroup answer differs from the one before it. A
 * span lookup on the grid's layout manager stretches title rows across all columns. Binding fills
 * each document's title, signed mark and thumbnail via Glide. One shared click listener reads the
 * document from the tapped view's tag. The list is never rebuilt here, so later changes to the
 * documents need a new adapter.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Documents tab's grid: the client's documents (DocumentUtil.getClientDocuments), each a
 * thumbnail with its title and a mark when signed, under a full-width header for each document
 * group. A tap opens the document in EditPDFActivity.
 */
public class DocumentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = LogUtil.makeTag(DocumentsAdapter.class);
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_DOCUMENT = 1;

    /** Each row is a header (String) or a document (AnswerGroup). */
    private final List<Object> _rows = new ArrayList<>();
    private Context _context;
    private View.OnClickListener _onClickListener;

    public DocumentsAdapter(Context context, RecyclerView recyclerView) {
        _context = context;
        // Holds the previous document's group, so a title is added only when the group changes.
        // Documents must therefore arrive ordered by group: groups A, A, B, A give titles A, B, A.
        String currentGroup = null;
        for (AnswerGroup document : DocumentUtil.getClientDocuments()) {
            // The group name is the comment of the document's documentGroup answer. A missing
            // answer gives a null group.
            Answer groupAnswer = QuestionUtility.getAnswerForQuestionName("documentGroup", document, document.questionGroupObj.groupName);
            String group = groupAnswer != null ? groupAnswer.getComment() : null;
            // A document with an empty or null group gets no title but still sets currentGroup.
            // For example, groups A, none, A give the title A twice.
            if (!TextUtils.isEmpty(group) && !group.equals(currentGroup))
                _rows.add(group);
            currentGroup = group;
            _rows.add(document);
        }
        // Headers take a whole row of the grid.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // In a grid of 3 columns a title spans all 3 and each document takes 1. With another
            // layout manager no lookup is set.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == VIEW_TYPE_HEADER ? layoutManager.getSpanCount() : 1;
                }
            });
        }
        _onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set at bind, so a view without one is ignored.
                AnswerGroup document = (AnswerGroup) v.getTag();
                if (document == null) return;
                LogUtil.logInformation(TAG, "onClick(): opening document '" + DocumentUtil.getDocumentTitle(document) + "', AnswerGroupID=" + document.uniqueID);
                App.gotoEditPDFActivity(_context, document);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Only titles are stored as Strings, so the Java type alone tells the two row kinds apart.
        return _rows.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_DOCUMENT;
    }

    @Override
    public int getItemCount() {
        return _rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER)
            return new HeaderViewHolder(inflater.inflate(R.layout.documents_section_header, parent, false));
        return new DocumentViewHolder(inflater.inflate(R.layout.documents_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = _rows.get(position);
        // The holder's class matches the row's kind because both come from getItemViewType for
        // this position.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText((String) row);
            ((HeaderViewHolder) holder).title.setTextColor(ColorHelper.getHeading1Color());
            return;
        }
        AnswerGroup document = (AnswerGroup) row;
        DocumentViewHolder documentHolder = (DocumentViewHolder) holder;
        documentHolder.itemView.setTag(document);
        documentHolder.itemView.setOnClickListener(_onClickListener);
        documentHolder.label.setText(DocumentUtil.getDocumentTitle(document));
        documentHolder.label.setBackgroundColor(ColorHelper.getDocumentLabelBackgroundColor());
        documentHolder.signedIcon.setVisibility(DocumentUtil.isSigned(document) ? View.VISIBLE : View.GONE);
        File thumbnail = DocumentUtil.getThumbnailFile(document);
        if (thumbnail != null && thumbnail.exists()) {
            // The thumbnail file's modified time is the cache key, so a rewritten thumbnail is
            // loaded again rather than taken from Glide's cache.
            Glide.with(documentHolder.thumbnail.getContext())
                    .load(thumbnail)
                    .signature(new ObjectKey(thumbnail.lastModified()))
                    .placeholder(R.drawable.nothumbnail)
                    .fitCenter()
                    .into(documentHolder.thumbnail);
        } else {
            // Clearing first cancels any earlier load for this recycled view, so it cannot replace
            // the placeholder when it finishes.
            Glide.with(documentHolder.thumbnail.getContext()).clear(documentHolder.thumbnail);
            documentHolder.thumbnail.setImageResource(R.drawable.nothumbnail);
        }
    }

    /**
     * Lets go of the screen, so rows still in memory do not keep the activity.
     */
    public void clearListeners() {
        _onClickListener = null;
        _context = null;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.documentsSectionHeader_title);
        }
    }

    static class DocumentViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView label;
        final ImageView signedIcon;

        DocumentViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.documentsItem_thumbnail);
            label = itemView.findViewById(R.id.documentsItem_label);
            signedIcon = itemView.findViewById(R.id.documentsItem_signedIcon);
        }
    }
}
