/*
 * Lays out RecyclerView items at arbitrary rectangles, scrolls them vertically and binds only the
 * cells near the visible area. Subclasses of LayoutManager supply each position's rect through
 * computeItemRect; the manager insets it by spacing, shifts it by the scroll offset and reports
 * binds, recycles and clicks through ItemCallback. MosaicAdapter registers an observer on itself,
 * so a full data-set change calls the manager's requestLayout, which marks a rebuild for the next
 * onLayoutChildren. Scrolling moves the existing children, then runs recycleAndFill, which drops
 * held cells that left the screen at either end and binds newly visible ones.
 */
package com.fenvotor.android.view.mosaic;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CCMosaic {

    /**
     * onBind gets the rect already inset and scrolled, and runs after the view is placed.
     * onRecycle runs before a held view is removed and for every holder on a full rebuild.
     * onItemClick runs only while the clicked position is still held.
     */
    public interface ItemCallback {
        void onBind(CCMosaic.ViewHolder holder, int position, Rect rect);
        void onRecycle(CCMosaic.ViewHolder holder, int position);
        void onItemClick(CCMosaic.ViewHolder holder, int position);
    }

    /**
     * Only onChanged, which a full notifyDataSetChanged triggers, is passed on to the layout
     * manager; the range callbacks just call the superclass. The adapter is held through a
     * WeakReference.
     */
    private static class AdapterDataObserver extends RecyclerView.AdapterDataObserver {

        WeakReference<CCMosaic.MosaicAdapter> adapterRef;

        private AdapterDataObserver(CCMosaic.MosaicAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onChanged() {
            super.onChanged();
            if(adapterRef != null && adapterRef.get() != null) {
                adapterRef.get().notifyLayoutChanged();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
        }
    }

    private static class PositionList extends ArrayList<Integer> {}

    /**
     * Maps each adapter position to the holder bound there; firstKey and lastKey scan every key
     * and return -1 when the array is empty, e.g. keys {3,7,5} give 3 and 7.
     */
    private static class HolderArray extends SparseArray<CCMosaic.ViewHolder> {
        void putHolder(Integer position, CCMosaic.ViewHolder holder) {
            this.put(position, holder);
        }

        void removeKey(Integer position) {
            this.delete(position);
        }

        int firstKey() {
            Integer index = Integer.valueOf(-1);
            if(this.size() > 0) {
                Integer minIndex = Integer.valueOf(Integer.MAX_VALUE);

                for(int count = 0; count < this.size(); ++count) {
                    int dataIndex = this.keyAt(count);
                    minIndex = Integer.valueOf(Math.min(minIndex.intValue(), dataIndex));
                }
                index = minIndex;
            }
            return index;
        }

        int lastKey() {
            Integer index = Integer.valueOf(-1);
            if(this.size() > 0) {
                // Starting the maximum at 0 is enough because fillView stores only positions that
                // are zero or more.
                Integer maxIndex = Integer.valueOf(0);

                for(int count = 0; count < this.size(); ++count) {
                    int dataIndex = this.keyAt(count);
                    maxIndex = Integer.valueOf(Math.max(maxIndex.intValue(), dataIndex));
                }
                index = maxIndex;
            }
            return index;
        }
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class MosaicAdapter<T> extends RecyclerView.Adapter<CCMosaic.ViewHolder> {
        /**
         * Field initializers run before the constructor body, so the observer already exists when
         * the constructor registers it.
         */
        CCMosaic.AdapterDataObserver observer = new CCMosaic.AdapterDataObserver(this);
        CCMosaic.LayoutManager layoutManager;

        /**
         * The layoutManager given here must be non-null before any notifyDataSetChanged, since the
         * observer calls notifyLayoutChanged on it.
         */
        public MosaicAdapter(CCMosaic.LayoutManager layoutManager) {
            this.registerAdapterDataObserver(this.observer);
            this.layoutManager = layoutManager;
        }

        public void notifyLayoutChanged() {
            this.layoutManager.requestLayout();
        }

        public void refresh() {
            this.reloadData();
        }

        // The observer hands the change on to the layout manager, which binds the cells again.
        public void reloadData() {
            this.notifyDataSetChanged();
        }

        public void recycleViewHolder(CCMosaic.ViewHolder holder) {
        }
    }

    /**
     * Subclasses must override computeItemRect to return a non-null, freshly created Rect for
     * every position, in unscrolled content coordinates. getItemRect changes the returned rect in
     * place.
     */
    public abstract static class LayoutManager extends RecyclerView.LayoutManager {
        protected RecyclerView recyclerView;
        private RecyclerView.Recycler recycler;
        CCMosaic.ItemCallback listener;
        /**
         * The offset last applied to the child views; its difference from scrollOffset is how far
         * scrollVerticallyBy moves them.
         */
        int lastScrollOffset = 0;
        /**
         * Vertical shift of the content in pixels, clamped by scrollVerticallyBy between
         * scrollRange and 0, so it turns negative as the user scrolls down.
         */
        int scrollOffset = 0;
        /**
         * Starts at 1 so the first non-forced computeScrollRange call computes it. After that it
         * is zero or less and is reused, and only updateLayout forces a recompute.
         */
        int scrollRange = 1;
        boolean layoutEnabled = true;
        /**
         * Positions that currently have a view added and bound.
         */
        CCMosaic.HolderArray holders = new CCMosaic.HolderArray();
        /**
         * Compared with the new item count in updateLayout to decide whether the held positions
         * can be rebound.
         */
        int lastItemCount = 0;
        /**
         * Set by requestLayout; onLayoutChildren rebuilds only while it is set.
         */
        private boolean pendingLayout = false;
        /**
         * Inset applied to each side of every rect, so two abutting rects end up 2 * spacing
         * apart.
         */
        private int spacing = 0;
        private int columnCount = 0;

        public LayoutManager(RecyclerView recyclerView, CCMosaic.ItemCallback listener, int spacing, int columns) {
            this.recyclerView = recyclerView;
            this.listener = listener;
            this.spacing = spacing;
            this.columnCount = columns;
        }

        /**
         * Finds the lowest rect bottom with computeItemRect, with no spacing or scroll applied.
         * For example, a bottom of 2500 in a 1000-high view gives -(2500 - 1000) = -1500. Content
         * 800 high gives +200, which min clamps to 0, so there is no scroll.
         */
        private int computeScrollRange(boolean force) {
            if(this.scrollRange > 0 || force) {
                int itemCount = this.getItemCount();
                if(itemCount > 0) {
                    int maxy = 0;

                    for(int i = 0; i < itemCount; ++i) {
                        maxy = Math.max(maxy, this.computeItemRect(i).bottom);
                    }

                    this.scrollRange = maxy - this.recyclerView.getHeight();
                    this.scrollRange = -this.scrollRange;
                    this.scrollRange = Math.min(this.scrollRange, 0);
                }
            }

            return this.scrollRange;
        }

        /**
         * Works on a copy because Rect.intersect overwrites the rect it is called on; returns true
         * when the rect overlaps the view's 0,0,width,height area.
         */
        private boolean isVisible(Rect rect) {
            return new Rect(rect).intersect(0, 0, this.recyclerView.getWidth(), this.recyclerView.getHeight());
        }

        /**
         * Full rebuild that runs only after onLayoutChildren has stored a recycler. It reports
         * onRecycle for each held holder, removes every child and recomputes the scroll range. If
         * the item count is unchanged, the same positions are bound again at the current offset.
         * Otherwise the holders are dropped, scrolling resets to the top, and filling starts from
         * position 0.
         */
        private void updateLayout() {
            if(this.recycler != null) {
                int i;
                for(i = 0; i < this.holders.size(); ++i) {
                    int position = this.holders.keyAt(i);
                    this.listener.onRecycle(this.holders.get(position), position);
                }

                this.removeAllViews();
                int itemCount = this.getItemCount();
                if(itemCount > 0) {
                    this.computeScrollRange(true);
                    if(this.lastItemCount == itemCount) {
                        // fillView puts the same keys back, so the array size stays fixed while
                        // this loop runs.
                        for(i = 0; i < this.holders.size(); ++i) {
                            this.fillView(this.holders.keyAt(i), this.recycler);
                        }

                        this.recycleAndFill(this.recycler);
                    } else {
                        this.holders.clear();
                        this.scrollOffset = 0;
                        this.lastScrollOffset = 0;
                        this.recycleAndFill(this.recycler);
                    }
                }

                this.lastItemCount = itemCount;
            }

        }

        protected void enableLayout() {
            this.layoutEnabled = true;
        }

        @Override
        public boolean canScrollVertically() {
            return this.layoutEnabled;
        }

        protected void disableLayout() {
            this.layoutEnabled = false;
        }

        /**
         * Sizing the layout params to the inset rect makes the measure produce exactly that size.
         * The click listener looks the holder up when clicked, so a click after the position was
         * removed does nothing.
         */
        private void fillView(final int position, RecyclerView.Recycler recycler) {
            if(position >= 0) {
                Rect rect = this.getItemRect(position);
                View view = recycler.getViewForPosition(position);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                lp.width = rect.width();
                lp.height = rect.height();
                this.addView(view);
                this.measureChildWithMargins(view, 0, 0);
                this.layoutDecorated(view, rect.left, rect.top, rect.right, rect.bottom);
                CCMosaic.ViewHolder viewHolder = (CCMosaic.ViewHolder) this.recyclerView.getChildViewHolder(view);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CCMosaic.ViewHolder item = LayoutManager.this.findViewHolder(position);
                        if(LayoutManager.this.listener != null && item != null) {
                            LayoutManager.this.listener.onItemClick(item, position);
                        }

                    }
                });
                this.listener.onBind(viewHolder, position, rect);
                this.holders.putHolder(Integer.valueOf(position), viewHolder);
            }

        }

        protected Rect computeItemRect(int position) {
            return null;
        }

        /**
         * Example: computeItemRect gives (0,0,300,300), spacing is 4 and scrollOffset is -500.
         * Insetting gives (4,4,296,296), and the offset gives (4,-496,296,-204), which lies above
         * the screen.
         */
        private Rect getItemRect(int position) {
            Rect rect = this.computeItemRect(position);
            rect.left += this.spacing;
            rect.top += this.spacing;
            rect.right -= this.spacing;
            rect.bottom -= this.spacing;
            rect.offset(0, this.scrollOffset);
            return rect;
        }

        protected Rect createRect(int left, int top, int width, int height) {
            return new Rect(left, top, left + width, top + height);
        }

        // Collects held positions at both ends that have moved off screen.
        private CCMosaic.PositionList getOffscreenPositions() {
            CCMosaic.PositionList offscreenPositions = new CCMosaic.PositionList();
            int minIndex = this.holders.firstKey();
            int maxIndex = this.holders.lastKey();

            int i;
            // Each pass stops at the first visible rect, so off-screen cells between two visible
            // ones stay. If nothing is visible, the second pass covers the whole range and the
            // contains checks list each position once.
            for(i = minIndex; i <= maxIndex; ++i) {
                Rect rect = this.getItemRect(i);
                if(this.isVisible(rect)) {
                    break;
                }

                if(!offscreenPositions.contains(Integer.valueOf(i))) {
                    offscreenPositions.add(Integer.valueOf(i));
                }
            }

            // Listed positions that are not held are ignored by removeView(int).
            for(i = maxIndex; i >= minIndex; --i) {
                Rect rect = this.getItemRect(i);
                if(this.isVisible(rect)) {
                    break;
                }

                if(!offscreenPositions.contains(Integer.valueOf(i))) {
                    offscreenPositions.add(Integer.valueOf(i));
                }
            }

            return offscreenPositions;
        }

        /**
         * Both scroll directions run the same recycleAndFill pass.
         */
        private void recycleOnScrollDown(RecyclerView.Recycler recycler) {
            this.recycleAndFill(recycler);
        }

        private void recycleOnScrollUp(RecyclerView.Recycler recycler) {
            this.recycleAndFill(recycler);
        }

        private void removeView(int position) {
            if(position >= 0) {
                CCMosaic.ViewHolder holder = this.holders.get(position);
                if(holder != null) {
                    this.listener.onRecycle(holder, position);
                    this.removeView(holder.itemView);
                    this.holders.removeKey(Integer.valueOf(position));
                }

            }
        }

        /**
         * Removing first means getNearbyPositions searches outward from the trimmed first and last
         * held keys. With no holders both keys are -1, so the search starts at position 0.
         */
        private void recycleAndFill(RecyclerView.Recycler recycler) {
            CCMosaic.PositionList positions = this.getOffscreenPositions();

            int i;
            for(i = 0; i < positions.size(); ++i) {
                this.removeView(positions.get(i));
            }

            positions = this.getNearbyPositions();

            for(i = 0; i < positions.size(); ++i) {
                this.fillView(positions.get(i), recycler);
            }

        }

        /**
         * Collects visible positions below firstKey and above lastKey. It then adds every position
         * inside the combined span that is neither held nor collected, whether or not it is
         * visible. Example: held {4,5,8} and visible 3 and 9 give [3,9,6,7].
         */
        private CCMosaic.PositionList getNearbyPositions() {
            CCMosaic.PositionList completePositions = new CCMosaic.PositionList();
            List<Integer> allPositions = new ArrayList<>();
            int minIndex = this.holders.firstKey();
            int maxIndex = this.holders.lastKey();
            int foundUnused = 0;
            // In each direction the search ends at the fifth invisible rect it meets, counted in
            // total rather than in a row.
            int tolerance = 5;

            int dataIndex;
            for (dataIndex = minIndex - 1; dataIndex >= 0; --dataIndex) {
                if (!this.isVisible(this.getItemRect(dataIndex))) {
                    ++foundUnused;
                    if (foundUnused >= tolerance) {
                        break;
                    }
                } else if (!completePositions.contains(Integer.valueOf(dataIndex))) {
                    completePositions.add(Integer.valueOf(dataIndex));
                }
            }

            foundUnused = 0;
            for (dataIndex = maxIndex + 1; dataIndex < this.getItemCount(); ++dataIndex) {
                if (!this.isVisible(this.getItemRect(dataIndex))) {
                    ++foundUnused;
                    if (foundUnused >= tolerance) {
                        break;
                    }
                } else if (!completePositions.contains(Integer.valueOf(dataIndex))) {
                    completePositions.add(Integer.valueOf(dataIndex));
                }
            }

            for (dataIndex = 0; dataIndex < this.holders.size(); ++dataIndex) {
                allPositions.add(Integer.valueOf(this.holders.keyAt(dataIndex)));
            }

            allPositions.addAll(completePositions);
            Collections.sort(allPositions);
            int minAllIndex;
            if (allPositions.size() > 0) {
                minAllIndex = allPositions.get(0);
                dataIndex = allPositions.get(allPositions.size() - 1);

                for (int count = minAllIndex; count <= dataIndex; ++count) {
                    if (!allPositions.contains(Integer.valueOf(count)) && !completePositions.contains(Integer.valueOf(count)))
                        completePositions.add(Integer.valueOf(count));
                }
            }

            return completePositions;
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Example: scrollOffset -100 and dy 50 give -150, which stays above a range of -1500,
            // so the delta is -50. Children move up 50 and 50 is returned as consumed. At the top,
            // a negative dy clamps to 0, so 0 is returned and the scroll stops.
            this.scrollOffset += -dy;
            this.scrollOffset = Math.min(this.scrollOffset, 0);
            int maxyOffset = this.computeScrollRange(false);
            this.scrollOffset = Math.max(this.scrollOffset, maxyOffset);
            // maxyOffset is reused here for the delta between the new offset and the one last
            // applied.
            maxyOffset = this.scrollOffset - this.lastScrollOffset;
            if(maxyOffset != 0) {
                for (int i = 0; i < this.getChildCount(); i++) {
                    getChildAt(i).offsetTopAndBottom(maxyOffset);
                }
                this.lastScrollOffset = this.scrollOffset;
                // A positive delta means the content moved down, revealing lower positions.
                if(maxyOffset > 0) {
                    this.recycleOnScrollDown(recycler);
                } else if(maxyOffset < 0) {
                    this.recycleOnScrollUp(recycler);
                }
            }

            return -maxyOffset;
        }

        /**
         * Smallest held position, or -1 when nothing is held.
         */
        public int getCurrentPosition() {
            return this.holders.firstKey();
        }

        public void refreshLayout() {
            this.requestLayout();
        }

        public CCMosaic.ViewHolder findViewHolder(int position) {
            return this.holders.get(position);
        }

        /**
         * Layout passes not requested through this class's requestLayout leave the children
         * untouched; the recycler is stored for updateLayout's later use.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            if(this.pendingLayout) {
                this.pendingLayout = false;
                this.recycler = recycler;
                this.updateLayout();
            }

        }

        @Override
        public void requestLayout() {
            // Flags the rebuild so the next onLayoutChildren runs updateLayout.
            this.pendingLayout = true;
            super.requestLayout();
        }

        public int getColumnCount() {
            return this.columnCount;
        }
    }
}
