/*
 * Shows a list of rows, each a String array, and filters it by a case-insensitive substring match
 * on one column. Rows come from the constructor, from onResult, or from the saved-state Bundle,
 * and each display goes through showRows, which builds a fresh RowAdapter. Taps and long presses
 * are forwarded to sm3MDNew.core.actions. While a filter is active, tap positions are mapped back
 * to indexes in the full rows array through matchIndexes. filter needs onCreate to have created
 * the match vectors and onCreateView to have created listView.
 */
package app.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.evsato.AppController;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;

import java.util.Vector;

import listener.DetailPagingListener;
import listener.ResultListener;

public class FavouriteListFragment extends Fragment implements ResultListener {


            private ListView listView;
            /**
             * In MODE_ALL an adapter position is an index into rows; in MODE_SEARCH it indexes the
             * filtered list and must be mapped through matchIndexes.
             */
            private int MODE_ALL=1,MODE_SEARCH=2;
            private String[] noDataMessages;
            private int selectedIndex;
            /**
             * Column that filter matches against, so every row must have at least 12 entries.
             */
            private int searchColumn=11;
            private String[][] rows;
            private RowAdapter adapter;
    /**
     * Rows that matched the last filter, in their original order.
     */
    private Vector<String[]> matchRows;
    /**
     * Parallel to matchRows: each entry is the matching row's index in rows, stored as a decimal
     * string.
     */
    private Vector<String> matchIndexes;
    private int mode;



    public FavouriteListFragment() {
    }



    /**
     * Every call builds a new adapter, which starts with delete mode off, and replays the slide-in
     * layout animation.
     */
    private void showRows(String[][] rows)
        {
            adapter=new RowAdapter(requireActivity(), rows, new DetailPagingListener() {
                @Override
                public void onItemLongClick(View view, int caller, int position, int startPosition) {
                    // The position is passed unmapped, and the current mode is sent as the last
                    // argument.
                    sm3MDNew.core.actions.onItemLongClick(view,caller,position,mode);
                }

                @Override
                public void onMenuAction(int caller, int pageSize, String[][] rows) {

                }

                @Override
                public void onListUpdated(int caller, String[][] rows, String[][] rowsLoaded, boolean loadMain) {

                }

                @Override
                public void onItemClick(View view, int caller, int position) {
                    // Example: if the filter matched rows 2 and 5, tapping filtered position 1
                    // reads "5" and reports index 5.
                    if (mode ==MODE_ALL) {
                        sm3MDNew.core.actions.onItemClick( view, caller, position);
                    } else {
                        // map the position in the filtered list back to the full list
                        String t = matchIndexes.get(position);
                        int idx = Integer.parseInt(t);
                        sm3MDNew.core.actions.onItemClick(view, caller, idx);
                    }
                }
            });

            LayoutAnimationController mLoadAnimation = AnimationUtils.loadLayoutAnimation(this.getContext(), R.anim.layout_bottom_to_top_slide);
            listView.setLayoutAnimation(mLoadAnimation);
            this.listView.setAdapter(adapter);
    }

    @Override
    public void onResult(Object result, boolean value,boolean fullData) {
        // With fullData, result replaces the whole row set, and null empties the list; otherwise
        // only the delete flag changes on the existing adapter.
        if (fullData){
            this.rows =(String[][])result;
            if (this.rows==null) {
                this.listView.setAdapter(null);
            }
            else {
                showRows(rows);
                // Applied after showRows because the new adapter starts with delete mode off.
                adapter.setDeleteMode(value);
            }
        }
        else {

            if (adapter!=null)
                adapter.setDeleteMode(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The shared controller is created here if nothing has created it yet, because later
            // calls rely on sm3MDNew.core.
            if (sm3MDNew.core == null)
            {
                sm3MDNew.core=new AppController(requireContext());
                sm3MDNew.core.initialize();
            }
            this.mode =MODE_ALL;
            matchRows =new Vector<>();
            matchIndexes=new Vector<>();
            noDataMessages =getResources().getStringArray(R.array.search_result_no_data_found);
            // The language index picks which entry of noDataMessages is shown.
            selectedIndex= sm3MDNew.core.getLanguageIndex(requireContext());
            // Rows passed to the constructor take precedence. Otherwise they are rebuilt from the
            // count and the per-index arrays written by onSaveInstanceState. If the count key is
            // absent, getInt returns 0 and rows becomes an empty array rather than null.
            if (rows==null) {
                if (savedInstanceState!=null) {
                    int t1 = savedInstanceState.getInt(getResources().getString(R.string.IntentExtra_ArrCount));
                    rows = new String[t1][];
                    for (int i = 0; i < t1; i++) {
                        rows[i] = savedInstanceState.getStringArray(getResources().getString(R.string.IntentExtra_Arritem) + i);
                    }
                }
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_with_serarch, null);

        int padding= (int) getResources().getDimension(R.dimen.Padding8);

        listView=(ListView)view.findViewById(R.id.ListWithSearchLstV);
        listView.setDivider(null);
        listView.setDividerHeight(padding);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setPadding(padding,0,padding,0);


        LayoutAnimationController mLoadAnimation = AnimationUtils.loadLayoutAnimation(this.getContext(), R.anim.layout_bottom_to_top_slide);
        listView.setLayoutAnimation(mLoadAnimation);
        // With no rows the list simply stays empty, and no toast is shown here.
        if (rows==null) {
            listView.setAdapter(null);
        }

        else  {
            showRows(rows);
        }
        // The search bar from the layout is hidden, so filtering happens only through filter and
        // showAll.
        view.findViewById(R.id.BusinessListRlSearchBar).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each row is stored under the item key plus its index, followed by the count; nothing is
        // written when rows is null.
        if (rows != null) {

            int t1 = rows.length;
            for (int i = 0; i < t1; i++) {
                String[] t2 = rows[i];
                outState.putStringArray(getResources().getString(R.string.IntentExtra_Arritem) + i, t2);
            }
            outState.putInt(getResources().getString(R.string.IntentExtra_ArrCount), t1);
        }
    }


    /**
     * An empty filter string matches every row, because contains("") is true.
     */
    public void  filter(String filter) {
        if (rows ==null) {
            sm3MDNew.core.viewBuilder.showToast(requireContext(),this.noDataMessages[this.selectedIndex],0,false,R.drawable.transparent_rounded_rectangle_option_dialog,null,-1);
            listView.setAdapter(null);
        }
        else {
            int i;
            int t1;
            this.mode =this.MODE_SEARCH;
            this.matchRows.clear();
            this.matchIndexes.clear();
            t1 = rows.length;
            String searchFor = filter.toLowerCase();
            for (i=0;i<t1;i++) {
                String temp =rows[i][searchColumn];
                if (temp.toLowerCase().contains(searchFor)) {
                    matchRows.add(rows[i]);
                    matchIndexes.add(i+"");
                }
            }
            i =matchRows.size();
            // When nothing matches, the full list is shown again in MODE_ALL and the no-data toast
            // appears.
            if (i<1) {
                this.mode =this.MODE_ALL;
                showRows(rows);
                sm3MDNew.core.viewBuilder.showToast(requireContext(),this.noDataMessages[this.selectedIndex],0,false,R.drawable.transparent_rounded_rectangle_option_dialog,null,-1);
            }
            else {
                String[][] data=new String[i][];
                // copyInto fills the array sized to the match count, which is what RowAdapter
                // expects.
                matchRows.copyInto(data);
                showRows(data);
            }
        }
    }

    public  void  showAll()
    {
        // If rows is null, showRows builds an adapter with zero items.
        this.mode =this.MODE_ALL;
        showRows(rows);
    }

    /**
     * Rows set here are present before onCreate, so the Bundle restore is skipped.
     */
    public FavouriteListFragment(String[][] rows) {
        this.rows = rows;
    }

}
