// Stand-in for Realm's Android adapters library (io.realm.RealmRecyclerViewAdapter), which Maven
// Central does not serve and which needs the real Realm (native code), so it can't run here.
// A RecyclerView adapter over an ordered Realm collection. With autoUpdate, while attached to a
// RecyclerView it listens to its live results and tells the RecyclerView what each commit did:
// removed, inserted (e.g. rows added at the end) and changed rows, or a full reload when the rows
// changed order or the async query first loaded. Like Realm's, the rows it shows change only when
// that notice reaches the main thread, not at the moment another thread commits.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {

    private final boolean hasAutoUpdates;
    private final OrderedRealmCollectionChangeListener<RealmResults<T>> listener;
    private final OrderedRealmCollection<T> adapterData;
    private List<T> shownRows = new ArrayList<>();

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        this.listener = autoUpdate ? this::onDataChanged : null;
    }

    private void onDataChanged(RealmResults<T> results, OrderedCollectionChangeSet changeSet) {
        shownRows = new ArrayList<>(results);
        if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL
                || (changeSet instanceof RealmStore.ChangeSet && ((RealmStore.ChangeSet) changeSet).reordered)) {
            notifyDataSetChanged();
            return;
        }
        OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
        for (int i = deletions.length - 1; i >= 0; i--)
            notifyItemRangeRemoved(deletions[i].startIndex, deletions[i].length);
        for (OrderedCollectionChangeSet.Range range : changeSet.getInsertionRanges())
            notifyItemRangeInserted(range.startIndex, range.length);
        for (OrderedCollectionChangeSet.Range range : changeSet.getChangeRanges())
            notifyItemRangeChanged(range.startIndex, range.length);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (hasAutoUpdates && adapterData instanceof RealmResults) {
            shownRows = new ArrayList<>(adapterData);
            ((RealmResults<T>) adapterData).addChangeListener(listener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates && adapterData instanceof RealmResults)
            ((RealmResults<T>) adapterData).removeChangeListener(listener);
    }

    @Override
    public int getItemCount() {
        return rows() == null ? 0 : rows().size();
    }

    private List<T> rows() {
        return hasAutoUpdates && adapterData instanceof RealmResults ? shownRows : adapterData;
    }

    /** The row at the position, or null when there is no such row. */
    public T getItem(int index) {
        if (index < 0) throw new IllegalArgumentException("Only indexes >= 0 are allowed. Input was: " + index);
        return rows() != null && index < rows().size() ? rows().get(index) : null;
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }
}
