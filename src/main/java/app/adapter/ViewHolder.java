package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The row holder every {@link ArticleAdapter} list makes its rows from. */
public abstract class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Abstract: each list subclasses it with its own row views.
     */
    public ViewHolder(View itemView) {
        super(itemView);
    }
}
