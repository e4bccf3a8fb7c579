/*
 * Displays each row's column 3 in a card layout and forwards label taps and long presses with
 * caller code 2, and delete-icon taps with caller code 4, to the DetailPagingListener. Display
 * text is picked by language index and cached per position. The delete icon is visible on every
 * row only in delete mode, which a long press or setDeleteMode turns on and each change redraws
 * through notifyDataSetChanged. getItem and getItemId return null and 0, so callers learn
 * positions only through the listener.
 */
package app.search;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyTextView;

import text.TextFormatter;

import listener.DetailPagingListener;

public class RowAdapter extends BaseAdapter {
    private Activity  activity;
    private DetailPagingListener listener;
    private int padding;
    private boolean deleteMode;
    private String[][] rows;
    private String[] displayTexts;
    private Typeface typeface;
    private int  languageMode;
    private int columnIndex=3;
    public RowAdapter(Activity activity, String[][] rows,DetailPagingListener listener)
    {
        this.activity =activity;
        this.listener =listener;
        this.rows = rows;
        // The cache is sized from getCount, which returns 0 for null rows, and is filled lazily by
        // getDisplayText.
        this.displayTexts = new String[this.getCount()];
        this.typeface = TextFormatter.getTypeface(activity);
        deleteMode =false;
        padding = (int) activity.getResources().getDimension(R.dimen.Padding8);
        if (sm3MDNew.core==null) {
            sm3MDNew.core = new AppController(activity);
            sm3MDNew.core.initialize();
        }
        languageMode = sm3MDNew.core.getLanguageIndex(activity);
    }

    /**
     * Caches the raw text and applies TextFormatter.format on every call. Language mode 1 takes
     * part 1 of sm3MDNew.core.split's result, and any other mode takes part 0. Text without
     * AppController.SEPARATOR, or a null split result, is shown whole.
     */
    private String getDisplayText(int index)
    {
        if (this.displayTexts[index]==null) {
            String text = rows[index][columnIndex];
            int textIndex;
            // language mode 1 shows the second part of a split text
            if (languageMode==1) {
                textIndex = 1;
            }
            else {
                textIndex = 0;
            }
            if (text.contains(AppController.SEPARATOR)) {
                String[] texts = sm3MDNew.core.split(text, AppController.SEPARATOR);
                if (texts == null || texts.length < textIndex) {
                    displayTexts[index] = text;
                }
                else {
                    displayTexts[index] = texts[textIndex];
                }
            }
            else {
                displayTexts[index] = text;
            }
        }
        return TextFormatter.format(displayTexts[index]);
    }

    private  View buildRow(int position,View view, ViewGroup parent)
    {
        MyTextView myTextView;
        // Fixed styling is applied only when a view is inflated, not when a recycled one is
        // reused.
        if (view==null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.row1imgbtn1, parent, false);
            myTextView=view.findViewById(R.id.r1_ImgbtnB_lbl);
            myTextView.setTextAppearance(activity, R.style.MyTextStyleBlack);
            myTextView.setTypeface(this.typeface);
            view.findViewById(R.id.r1_ImgDelete).setVisibility(View.GONE);
            View relativeLayout=view.findViewById(R.id.r1Img1RlMain);
            relativeLayout.setBackgroundResource(R.drawable.rounded_square_white_dropshadow);
        }
        // Binding runs on every call, because a recycled view still carries the text and position
        // of its previous row.
        myTextView=view.findViewById(R.id.r1_ImgbtnB_lbl);
        myTextView.setText(getDisplayText(position));
        // Listeners read the position back from the view, so a recycled view reports its current
        // row.
        myTextView.setPosition(position);
        myTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press turns on delete mode for all rows and redraws them before reporting
                // the press.
                deleteMode = true;
                notifyDataSetChanged();
                listener.onItemLongClick(v, 2, ((MyTextView) v).getPosition(), 0);
                return true;
            }
        });
        myTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, 2, ((MyTextView) v).getPosition());
            }
        });
        ImageView imageView=view.findViewById(R.id.r1_ImgDelete);
        // The tag carries the position to the delete click, which reports it with caller code 4.
        imageView.setTag(position);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int positon =(int) v.getTag();
                listener.onItemClick(v,4,positon);
            }
        });
        if (deleteMode) {
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            imageView.setVisibility(View.GONE);
        }
        // The first row gets top padding and the last row bottom padding; a single row gets only
        // top padding, because position 0 is checked first.
        if (position==0) {
            view.setPadding(0, padding, 0, 0);
        }
        else if(position>=getCount()-1) {
            view.setPadding(0, 0, 0, padding);
        }
        else
        {
            view.setPadding(0, 0, 0, 0);
        }
        return  view;
    }


    public  void  setDeleteMode(boolean value)
    {
        this.deleteMode =value;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int r=0;
        if (this.rows!=null) {
            r=this.rows.length;
        }
        return r;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       return  buildRow(position,convertView,parent);
    }
}
