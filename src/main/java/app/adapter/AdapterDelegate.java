package app.adapter;

import android.view.ViewGroup;

/** What an {@link ArticleAdapter} asks its screen for: the rows, their types and their views. */
public interface AdapterDelegate {
    /**
     * The viewType passed here is the one getItemViewType gave for the row's position.
     */
    ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(ViewHolder holder, int position);

    int getItemCount();

    int getItemViewType(int position);
}
