/*
 * Shows product pictures in a fixed three-column grid whose column width is worked out from the
 * screen width. onCreate sizes the grid first and then attaches an adapter built with that width.
 * The clear button wipes synced pictures and rebuilds the adapter so the grid shows the new state.
 */
package au.com.lanvidex.posterminal;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;

public class ImagesActivity extends MyActivity {
    private GridView gridView;
    /**
     * Converted to pixels in InitilizeGridLayout; the same value is used for the outer padding and
     * for both spacings.
     */
    private final int GRID_PADDING = 10; // in dp
    private final int NUM_OF_COLUMNS = 3;
    private int columnWidth;
    private PicturesGridViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);
        ActionBar ab = getSupportActionBar();

        gridView = (GridView) findViewById(R.id.images_grid_view);
        InitilizeGridLayout();
        LoadPicts();

        // A missing action bar throws AssertionError, after the grid has already been loaded.
        if (ab!=null)
            ab.setTitle("Images");
        else
            throw new AssertionError();
    }

    private void LoadPicts(){
        // Needs columnWidth, so it must run after InitilizeGridLayout; each call replaces the
        // previous adapter.
        adapter = new PicturesGridViewAdapter(this, columnWidth);
        gridView.setAdapter(adapter);
    }

    private void InitilizeGridLayout() {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                GRID_PADDING,
                r.getDisplayMetrics()
        );

        // There are four gaps across three columns. If the screen width is 1080 and the padding is
        // 30 px, the width is (1080 - 4*30)/3 = 320.
        columnWidth = (int) ((tMisc.getScreenWidth(this) - ((NUM_OF_COLUMNS + 1) * padding)) / NUM_OF_COLUMNS);

        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        // NO_STRETCH keeps the computed width instead of letting the grid spread the columns over
        // leftover space.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
    }

    public void ClearSyncedClick(View view) {
        new tPictures().ClearSynced();
        LoadPicts();
    }
}
