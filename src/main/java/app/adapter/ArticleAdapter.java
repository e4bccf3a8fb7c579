/*
 * Hands every row question (count, type, creating and binding views) to the delegate, and sends
 * taps, long presses and attachments to the handler. Listeners are set once per holder when it is
 * created. Each tap reads the holder's current adapter position, so recycled or shifted rows
 * report where they are now. A tap on a row whose position is RecyclerView.NO_POSITION is dropped.
 */
package app.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView adapter that leaves the rows to its screen's {@link AdapterDelegate} and taps to its {@link ItemClickHandler}. */
public class ArticleAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final ItemClickHandler handler;
    private final AdapterDelegate delegate;

    public ArticleAdapter(ItemClickHandler handler, AdapterDelegate delegate) {
        this.handler = handler;
        this.delegate = delegate;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = delegate.onCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, not at creation, because the same holder is
            // rebound to other positions.
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) handler.onItemClick(position, holder.getItemViewType(), holder, this);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // With no position, the press is not consumed.
            return position != RecyclerView.NO_POSITION
                    && handler.onItemLongClick(position, holder.getItemViewType(), holder, this);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        delegate.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        handler.onItemAttached(holder.getBindingAdapterPosition(), holder.getItemViewType(), holder, this);
    }

    @Override
    public int getItemCount() {
        return delegate.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }
}
