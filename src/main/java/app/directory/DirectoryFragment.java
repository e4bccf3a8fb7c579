/*
 * Shows one directory list, picked by the mode and position in the fragment arguments, below an
 * advertising header with a parallax banner and a call button, and places a call when a row is
 * tapped. onCreate must run before onCreateView, since it reads the arguments and caches the
 * typeface, padding, language index and messages that the view code uses. onCreateView loads rows
 * into allData and displayData, which start as one array. filter points displayData at a new array
 * of matches, and resetFilter points it back at allData. The adapter, row building and item clicks
 * all read displayData, so they follow whichever array is current.
 */
package app.directory;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import phone.CallState;

import com.sm3.MDNew.ygn.R;
import com.sm3.MDNew.ygn.sm3MDNew;
import com.sm3.myCom.ui.MyLinearLayout;
import com.sm3.myCom.ui.MyParallaxListView;

import app.evsato.AppController;
import app.evsato.FeedUpdater;

import java.util.Vector;

import text.TextFormatter;
import theme.ThemeColors;

public class DirectoryFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Every row loaded for this mode and position; filter only reads it and never replaces it, so
     * resetFilter can always bring back the full list.
     */
    private String[][] allData;
    /**
     * Rows the adapter and click handler index into: either allData itself or a filtered array
     * holding only the matching rows.
     */
    private String[][] displayData;
    /**
     * Second element of the argument array; passed with mode to the data query.
     */
    private int position;
    /**
     * Passed through to bindAdvertise each time the header is bound.
     */
    private int itemType;
    /**
     * Number shown on the banner's call button and dialled when that button is tapped.
     */
    private String detailText;
    /**
     * First element of the argument array; picks the query, the row layout, the phone column and
     * the search columns, and is offset by 6 when the header is bound.
     */
    private int mode;
    private int modeThreshold = 2;
    /**
     * Modes below this use plain text rows with the phone in column 2; mode 3 and above use
     * two-line rows with the phone in column 4.
     */
    private int typeThreshold = 3;
    private Typeface typeface;
    private CallState resultListener;
    private MyParallaxListView listView;
    /**
     * Column of the row name in getItemPair and the index into noDataMessages; row building reads
     * column 1 only when this is 1, and column 0 otherwise.
     */
    private int langIndex;
    private int padding;
    private String[] noDataMessages;
    /**
     * A keyword made only of this one character is reported as having no results.
     */
    private String searchDelimiter;

    /**
     * Built once in onCreateView and bound again in place by refreshBanner.
     */
    private View headerView;
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The shared core is created on demand here and again in onCreateView, so whichever runs
        // first finds it ready; all data and view helpers below come from it.
        if ( sm3MDNew.core == null ) {
            sm3MDNew.core = new AppController( requireContext() );
            sm3MDNew.core.initialize();
        }

        // With no arguments, mode and position stay 0, so loadData queries mode 0, position 0, and
        // detailText stays null.
        Bundle bundle = getArguments();
        if ( bundle != null ) {
            // The array must hold at least two ints, mode then position; the extra keys themselves
            // come from string resources.
            int[] array = bundle.getIntArray( getResources().getString(R.string.IntentExtra_Arritem) );
            mode = array[0];
            position = array[1];
            itemType = bundle.getInt( getResources().getString(R.string.IntentExtra_ItemType) );
            detailText = bundle.getString( getResources().getString(R.string.IntentExtra_DetailShow) );
        }
        // set default typeface
        typeface = sm3MDNew.core.typeface;

        // One CallState serves both row taps and the banner call button.
        this.resultListener = new CallState( requireContext() );
        padding = (int)getResources().getDimension( R.dimen.Padding10 );
        searchDelimiter = getResources().getString( R.string.searchDataDeli );
        langIndex = sm3MDNew.core.getLanguageIndex( requireContext() );
        noDataMessages = getResources().getStringArray( R.array.search_result_no_data_found );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        if ( sm3MDNew.core == null ) {
            sm3MDNew.core = new AppController( requireContext() );
            sm3MDNew.core.initialize();
        }

        // For example, mode 2 gives 0 (text rows) and mode 3 gives 1 (two-line rows).
        int viewType = mode < typeThreshold ? 0 : 1;
        // Both fields point at one array until filter replaces displayData.
        allData = displayData = loadData( mode, position );

        LayoutInflater inflater1 = requireActivity().getLayoutInflater();
        View mainView = inflater1.inflate( R.layout.dir_main_category, null );
        listView = mainView.findViewById( R.id.DIRMainCategoryLstV );
        styleListView( listView );
        // The existing headerView, null on first creation, is passed in and the returned view is
        // kept; the mode is shifted by 6 for the header's own numbering.
        headerView = sm3MDNew.core.viewBuilder.bindAdvertise( requireActivity(), headerView, mode + 6, true, itemType );
        View bannerView = headerView.findViewById( R.id.AdvertiseBannerView );
        // padding for advertise banner body.
        if ( headerView.findViewById( R.id.AdvertiseLlBodyMain ) != null ) {
            MyLinearLayout llBody = headerView.findViewById( R.id.AdvertiseLlBodyMain );
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)llBody.getLayoutParams();
            params.leftMargin = params.topMargin = params.rightMargin = this.padding;
            llBody.setLayoutParams( params );
        }
        // banner
        setupBanner(bannerView);
        // listView
        listView.setAdapter( null );
        // The header takes list position 0, which onItemClick subtracts before indexing rows.
        listView.addHeaderView( headerView );
        showList( viewType );
        listView.setParallaxView( bannerView );
        headerView.setBackgroundColor( new ThemeColors().getBackgroundColor() );
        // The header's tag decides whether a tap collapses or expands its body; the cast expects
        // that tag to hold a Boolean.
        if ( (boolean)headerView.getTag( R.id.id_isAllow_click ) ) {
            headerView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // Tapping flips the body between visible and gone, so the header shrinks to
                    // the banner alone.
                    if ( view.findViewById( R.id.AdvertiseLlBodyMain ) == null ) {
                        return;
                    }
                    MyLinearLayout llAdBody = view.findViewById( R.id.AdvertiseLlBodyMain );
                    if ( llAdBody == null ) {
                        return;
                    }
                    if ( llAdBody.getVisibility() == View.GONE ) {
                        llAdBody.setVisibility( View.VISIBLE );
                    } else {
                        llAdBody.setVisibility( View.GONE );
                    }
                }
            } );
        }

        View searchLabelView = mainView.findViewById( R.id.DIRMainCategoryLblSearch );
        // The search label is always hidden in this screen.
        searchLabelView.setVisibility( View.GONE );
        return mainView;
    }

    /**
     * A new adapter on each call makes the list read displayData and its length afresh.
     */
    private void showList( int viewType ) {
        ResultAdapter adapter = new ResultAdapter( viewType );
        listView.setAdapter( adapter );
    }

    /**
     * Every branch makes the same query with m and position, so the result depends on the mode
     * only being in 0 to 3; any other mode returns null, which getCount treats as zero rows.
     */
    private String[][] loadData( int m, int position ) {
        String[][] displayData = null;
        // The query gets language 1 only when langIndex is 1; any other index queries with 0.
        final int language = langIndex == 1 ? langIndex : 0;
        switch ( m ) {
            case 0:
                if ( position == 0 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else if ( position == 1 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                }
                break;
            case 1:
                if ( position == 0 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else if ( position == 1 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                }
                break;
            case 2:
                if ( position == 0 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else if ( position == 1 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                }
                break;
            case 3:
                if ( position == 0 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else if ( position == 1 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else if ( position == 2 ) {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                } else {
                    displayData = sm3MDNew.core.dataQuery.getEmergencies( m, position, language );
                }
                break;
        }
        return displayData;
    }

    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
        // With one header, a tap at list position 3 becomes row 2 of displayData; taps on the
        // header itself are dropped.
        int headerCount = listView.getHeaderViewsCount();
        if ( headerCount > 0 ) {
            // ignore clicks on the header
            if ( position < headerCount ) {
                return;
            }
            position = position - headerCount;
        }
        String[] array = getItemPair( position );
        // A phone value holding FeedUpdater.separator opens a sponsor dialog with the name and
        // phone instead of dialling at once.
        if ( array[1].contains( FeedUpdater.separator ) ) {
            sm3MDNew.core.viewBuilder.createFreeCallSponsorDialog( requireContext(), array[0], array[1], resultListener ).show();
        } else {
            resultListener.call( array[1] );
        }
    }

    /**
     * Returns the name from column langIndex and the phone from column 2 or 4 by mode; for
     * example, mode 1 reads the phone from column 2 and mode 3 from column 4.
     */
    private String[] getItemPair( int position ) {
        String phone;
        if ( mode < typeThreshold ) {
            phone = displayData[position][2];
        } else {
            phone = displayData[position][4];
        }
        return new String[] { displayData[position][langIndex], phone };
    }

    /**
     * Builds rows from the fragment's current displayData, using one layout for the whole list,
     * chosen once by the viewType passed in.
     */
    private class ResultAdapter extends BaseAdapter
    {
        private final int textViewType = 0;
        private final int imageViewType = 1;
        private int viewType;
        /**
         * Copied from the fragment when the adapter is built.
         */
        private int padding = DirectoryFragment.this.padding;

        public ResultAdapter( int viewType ) {
            this.viewType = viewType;
        }

        @Override
        public int getCount() {
            // A null displayData yields an empty list instead of a crash.
            return DirectoryFragment.this.displayData != null ? DirectoryFragment.this.displayData.length : 0;
        }

        @Override
        public Object getItem( int i ) {
            // Clicks go through getItemPair, so no item object or id is needed here.
            return null;
        }

        @Override
        public long getItemId( int i ) {
            return 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            View view = null;
            if ( viewType == textViewType ) {
                view = buildTextRow( position, convertView, parent );
            } else if ( viewType == imageViewType ) {
                view = buildImageRow( position, convertView, parent );
            }
            return view;
        }

        /**
         * Two-line row: the name, plus a secondary text that is hidden when it is blank.
         */
        private View buildImageRow( int position, View convertView, ViewGroup parent ) {
            if ( convertView == null ) {
                LayoutInflater inflater = DirectoryFragment.this.requireActivity().getLayoutInflater();
                convertView = inflater.inflate( R.layout.row2img1, parent, false );

                // Styling is applied only on fresh inflation; recycled rows keep it, and only
                // their text and padding are reset below.
                convertView.findViewById( R.id.r2Img1LlMain ).setBackgroundResource( R.drawable.rounded_square_white_dropshadow );
                int dimen = (int)DirectoryFragment.this.getResources().getDimension( R.dimen.Padding5 );
                convertView.findViewById( R.id.r2Img1LlMain ).setPadding( dimen, dimen, dimen, dimen );
                TextView lbl1 = convertView.findViewById( R.id.r2Img1_lbl1 );
                lbl1.setTextAppearance( DirectoryFragment.this.getContext(), R.style.MyTextStyleBlack );
                lbl1.setShadowLayer( 0, 0, 0, Color.WHITE );
                lbl1.setTypeface( DirectoryFragment.this.typeface );
                TextView lbl2 = convertView.findViewById( R.id.r2Img1_lbl2 );
                lbl2.setTextAppearance( DirectoryFragment.this.getContext(), R.style.MyTextStyleBlack );
                lbl2.setShadowLayer( 0, 0, 0, Color.WHITE );
                lbl2.setTypeface( DirectoryFragment.this.typeface );
            }
            // The image slot is hidden on every row, recycled or not.
            convertView.findViewById( R.id.r2Img1_img ).setVisibility( View.GONE );
            ((TextView)convertView.findViewById( R.id.r2Img1_lbl1 )).setText( TextFormatter.format( DirectoryFragment.this.displayData[position][DirectoryFragment.this.langIndex == 1 ? DirectoryFragment.this.langIndex : 0] ) );
            TextView lbl2 = convertView.findViewById( R.id.r2Img1_lbl2 );
            // Secondary text comes from column 3 when langIndex is 1, and from column 2 otherwise;
            // text that is only whitespace hides the label.
            String str = DirectoryFragment.this.displayData[position][DirectoryFragment.this.langIndex == 1 ? 3 : 2];
            if ( str.trim().length() < 1 ) {
                lbl2.setVisibility( View.GONE );
            } else {
                lbl2.setVisibility( View.VISIBLE );
                lbl2.setText( TextFormatter.format( str ) );
            }

            // Only the last row gets bottom padding; with five rows, position 4 is padded and
            // positions 0 to 3 are not.
            if ( position >= (getCount() - 1) ) {
                convertView.setPadding( padding, 0, padding, padding );
            } else {
                convertView.setPadding( padding, 0, padding, 0 );
            }

            return convertView;
        }

        /**
         * Single-line row showing just the name; styled on inflation and refilled on every call.
         */
        private View buildTextRow( int position, View convertView, ViewGroup parent ) {
            if ( convertView == null ) {
                LayoutInflater inflater = DirectoryFragment.this.requireActivity().getLayoutInflater();
                convertView = inflater.inflate( R.layout.row1, parent, false );

                convertView.findViewById( R.id.r1RlTextViewHolder ).setBackgroundResource( R.drawable.rounded_square_white_dropshadow );
                TextView lbl = convertView.findViewById( R.id.r1_Lbl );
                lbl.setTextAppearance( DirectoryFragment.this.getContext(), R.style.MyTextStyleBlack );
                lbl.setShadowLayer( 0, 0, 0, Color.WHITE );
                lbl.setTypeface( DirectoryFragment.this.typeface );
            }
            ((TextView)convertView.findViewById( R.id.r1_Lbl )).setText( TextFormatter.format( displayData[position][DirectoryFragment.this.langIndex == 1 ? DirectoryFragment.this.langIndex : 0] ) );

            // Same rule as the two-line rows: only the last row gets bottom padding.
            if ( position >= (getCount() - 1) ) {
                convertView.setPadding( padding, 0, padding, padding );
            } else {
                convertView.setPadding( padding, 0, padding, 0 );
            }

            return convertView;
        }
    }

    private void styleListView( ListView listView ) {
        // A zero cache color hint keeps the list from drawing a solid color behind rows while
        // scrolling.
        listView.setCacheColorHint( 0 );
        // With no divider drawable, the divider height leaves a blank gap of one padding between
        // rows.
        listView.setDivider( null );
        listView.setDividerHeight( padding );
        // Row taps are handled by onItemClick, which skips the header.
        listView.setOnItemClickListener( this );
        listView.setVerticalScrollBarEnabled( false );
        listView.setVerticalFadingEdgeEnabled( false );
        listView.setBackgroundColor( getResources().getColor( R.color.ViewPagerWholeBgColor ) );

        // The slide animation plays as the list lays out its children.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation( getContext(), R.anim.layout_bottom_to_top_slide );
        listView.setLayoutAnimation( controller );
    }

    /**
     * Keeps the rows of allData that contain the normalized keyword and shows them, or shows a
     * no-data toast and empties the list.
     */
    public void filter( String keyword ) {
        int len = allData != null ? allData.length : 0;
        String newText = sm3MDNew.core.normalizeText( keyword, true );
        // A keyword that is only the search delimiter counts as no results.
        if ( newText.length() == 1 ) {
            if ( newText.equals( searchDelimiter ) ) {
                sm3MDNew.core.viewBuilder.showToast( requireContext(), noDataMessages[langIndex], 0, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1 );
                listView.setAdapter( null );
                return;
            }
        }
        Vector<String[]> list = new Vector<>();
        // Text-row modes compare the keyword with normalized columns 0 and 1; other modes compare
        // it with columns 0 to 3, which are only lower-cased.
        if ( mode < typeThreshold ) {
            for ( int i = 0; i < len; i++ ) {
                if ( sm3MDNew.core.normalizeText( allData[i][0], true ).contains( newText ) || sm3MDNew.core.normalizeText( allData[i][1], true ).contains( newText ) ) {
                    list.add( allData[i] );
                }
            }
            int itemCount = list.size();
            // On no match the list is emptied, but displayData keeps its earlier rows until the
            // next filter or resetFilter.
            if ( itemCount < 1 ) {
                sm3MDNew.core.viewBuilder.showToast( requireContext(), noDataMessages[langIndex], 0, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1 );
                listView.setAdapter( null );
                return;
            }
            // Matches go into a new array, so allData stays whole.
            this.displayData = new String[itemCount][];
            list.copyInto( displayData );
            showList( 0 );
        } else {
            for ( int i = 0; i < len; i++ ) {
                if ( allData[i][0].toLowerCase().contains( newText ) || allData[i][1].toLowerCase().contains( newText ) || allData[i][2].toLowerCase().contains( newText ) || allData[i][3].toLowerCase().contains( newText ) ) {
                    list.add( allData[i] );
                }
            }
            int itemCount = list.size();
            if ( itemCount < 1 ) {
                sm3MDNew.core.viewBuilder.showToast( requireContext(), noDataMessages[langIndex], 0, false, R.drawable.transparent_rounded_rectangle_option_dialog, null, -1 );
                listView.setAdapter( null );
                return;
            }
            this.displayData = new String[itemCount][];
            list.copyInto( displayData );
            showList( 1 );
        }
    }

    /**
     * Points displayData back at the full array and rebuilds the adapter with the layout that
     * matches the mode.
     */
    public void resetFilter() {
        displayData = allData;
        int viewType = mode < typeThreshold ? 0 : 1;
        showList( viewType );
    }

    /**
     * Shows the banner's text holder and turns its label into a square, right-aligned call button
     * that dials detailText.
     */
    private void setupBanner( View bannerView ) {
        // call button
        int callIconSize = (int)getResources().getDimension( R.dimen.EmergencyDirectCallSize );
        int padding10 = (int)getResources().getDimension( R.dimen.Padding10 );
        int padding2 = (int)getResources().getDimension( R.dimen.Padding2 );
        // text holder
        final RelativeLayout textHolder = bannerView.findViewById( R.id.SubcategoryBannerViewRlTextHolder );
        textHolder.setVisibility( View.VISIBLE );
        textHolder.setBackgroundColor( Color.TRANSPARENT );
        // Height is the icon plus padding above and below; an icon of 48 px with 10 px padding
        // gives 68 px.
        textHolder.getLayoutParams().height = callIconSize + (padding10 * 2);
        // get call icon view
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( callIconSize, callIconSize );
        params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        params.leftMargin = params.topMargin = params.rightMargin = params.bottomMargin = padding10;
        final TextView callIconView = bannerView.findViewById( R.id.SubcategoryBannerViewLblText );
        callIconView.setText( detailText );
        callIconView.setTextAppearance( requireContext(), R.style.MyTextStyleEmergencyDirectCall );
        callIconView.setTypeface( typeface, Typeface.BOLD );
        // Background is built from the first theme color.
        callIconView.setBackgroundDrawable( sm3MDNew.core.createBackground( requireActivity(), 1, new ThemeColors().getColors()[0], 0, 0, 0, null ) );
        callIconView.setPadding( padding2, padding2, padding2, padding2 );
        callIconView.setLayoutParams( params );
        callIconView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Dials the banner number; if detailText is null, CallState receives null.
                resultListener.call( detailText );
            }
        } );
    }

    /**
     * Binds the advert again into the existing header; onCreateView must have run first, so that
     * headerView and listView are set.
     */
    public void refreshBanner() {
        sm3MDNew.core.viewBuilder.bindAdvertise( requireActivity(), headerView, mode + 6, true, itemType );
        listView.invalidate();
    }

}
