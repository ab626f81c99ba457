/*
 * Shows the app's cameras in a grid; onCreate builds the layout manager and the adapter and wires
 * both to this activity. The activity keeps the current grid layout for the layout manager through
 * a CameraSelector, and it answers the adapter's question about selection mode through
 * CameraListHost. onResume and the select menu item make the adapter reload, so new cameras, new
 * events and a toggled mode show. The mosaic's bind and recycle callbacks go on to the adapter,
 * and its click callback toggles a cell's mark.
 */
package com.fenvotor.android.controller.activity.camera;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.controller.activity.camera.adapter.CameraGridViewAdapter;
import com.fenvotor.android.controller.activity.camera.adapter.CameraGridViewAdapter.CameraGridLayoutManager.GridLayout;
import com.fenvotor.android.controller.activity.camera.bulkadd.hanwhatechwin.HTUDPScanActivity;
import com.fenvotor.android.view.mosaic.CCMosaic;

import java.lang.ref.WeakReference;

/**
 * The camera grid: one cell per camera of the app's camera list.
 */
public class CamerasActivity extends FragmentActivity implements CCMosaic.ItemCallback, CameraListHost {

    /**
     * Keeps the grid layout that the pinch zoom starts from and commits.
     */
    public interface CameraSelector {
        GridLayout layoutAt(int position);
        void setLayout(GridLayout layout);
    }

    private static final int COLUMN_COUNT = 3;
    private static final int SPACING = 2;

    private CameraGridViewAdapter adapter;
    /**
     * The layout the grid starts in; only the CameraSelector's setLayout changes it.
     */
    private GridLayout gridLayout = GridLayout.HALF;
    /**
     * Toggled by the select menu item and reported through isSelectionMode.
     */
    private boolean selectionMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.camera_grid);
        CameraGridViewAdapter.CameraGridLayoutManager layoutManager = new CameraGridViewAdapter.CameraGridLayoutManager(
                recyclerView, this, COLUMN_COUNT, SPACING, new CameraSelector() {
                    @Override
                    public GridLayout layoutAt(int position) {
                        // One layout serves the whole grid: the position is ignored, and HALF
                        // holds until the pinch zoom commits another through setLayout.
                        return gridLayout;
                    }

                    @Override
                    public void setLayout(GridLayout layout) {
                        gridLayout = layout;
                    }
                });
        FenvotorApplication app = FenvotorApplication.from(this);
        // The adapter holds the activity only weakly, so it does not keep a finished activity
        // alive. It reads the same shared camera list and repository that the other screens and
        // the message service write to.
        adapter = new CameraGridViewAdapter(layoutManager, new WeakReference<CameraListHost>(this), app.cameras, app.mediaRepository);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cameras added and events received meanwhile show.
        adapter.reloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cameras, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select) {
            // Reloading lets the cells take on the new mode's look, as the activity test checks.
            selectionMode = !selectionMode;
            adapter.reloadData();
            return true;
        } else if (item.getItemId() == R.id.menu_bulk_add) {
            startActivity(new Intent(this, HTUDPScanActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public void onBind(CCMosaic.ViewHolder holder, int position, Rect rect) {
        adapter.bindViewHolder(holder, position);
    }

    @Override
    public void onRecycle(CCMosaic.ViewHolder holder, int position) {
        adapter.recycleViewHolder(holder);
    }

    /**
     * Outside selection mode a tap does nothing here. The mark is kept on the view holder, so its
     * flag and the overlay are toggled together.
     */
    @Override
    public void onItemClick(CCMosaic.ViewHolder holder, int position) {
        if (selectionMode) {
            CameraGridViewAdapter.CameraViewHolder cell = (CameraGridViewAdapter.CameraViewHolder) holder;
            cell.selected = !cell.selected;
            cell.transparentLayout.setVisibility(cell.selected ? View.VISIBLE : View.GONE);
        }
    }
}
