package app.loading;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.github.ybq.android.spinkit.style.Circle;
import com.sm3.MDNew.ygn.R;

import app.adapter.ViewHolder;

/** The "loading more" row at the end of a list (layout wait_screen): a spinner in the app's colour, no text. */
public class LoadingViewHolder extends ViewHolder {
    public final ProgressBar progressBar;

    public LoadingViewHolder(View itemView, Context context) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.progressBar1);
        // The wait layout's message is hidden; the row shows only the spinner.
        itemView.findViewById(R.id.txtWaitMessage).setVisibility(View.GONE);
        Circle spinner = new Circle();
        // A SpinKit Circle in colorPrimary replaces the bar's own indeterminate drawable.
        spinner.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        progressBar.setIndeterminateDrawable(spinner);
    }
}
