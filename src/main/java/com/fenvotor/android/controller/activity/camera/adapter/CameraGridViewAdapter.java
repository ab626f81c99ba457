/*
 * Binds each camera in a camera list to a mosaic grid cell showing its name, a count of recent
 * activity, a motion graph, and a warning when a JSON field on the camera is set. It also drives
 * pinch-to-zoom changes between grid layouts. The adapter reads events and motion timelines from a
 * media repository and answers the motion graph's delegate calls with them, so the count and the
 * graph use the same time window. The nested layout manager passes touch events to a scale
 * detector and accumulates a zoomLevel in [-1, 1]. Each item rect is interpolated between the
 * current layout and the next larger or smaller one, and when the pinch ends the zoom animates to
 * -1, 0 or 1, commits the new layout through the selection listener, and resets to zero.
 */
package com.fenvotor.android.controller.activity.camera.adapter;

import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvotor.android.common.R;
import com.fenvotor.android.controller.activity.camera.CamerasActivity;
import com.fenvotor.android.controller.activity.camera.CameraListHost;
import com.fenvotor.android.model.camera.CameraList;
import com.fenvotor.android.model.camera.Camera;
import com.fenvotor.android.model.media.MediaEventList;
import com.fenvotor.android.model.media.MediaRepository;
import com.fenvotor.android.model.media.MediaItem;
import com.fenvotor.android.model.media.MotionTimeline;
import com.fenvotor.android.view.camera.CameraMotionDetectionGraphView;
import com.fenvotor.android.view.mosaic.CCMosaic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class CameraGridViewAdapter extends CCMosaic.MosaicAdapter implements CameraMotionDetectionGraphView.MotionGraphDelegate {

    /**
     * Replaced by the constructor's list; its size is the item count, and bindViewHolder indexes
     * it by adapter position.
     */
    public CameraList cameras = new CameraList();
    private MediaRepository mediaRepository = null;
    /**
     * Window length in seconds (countNewEvents multiplies by 1000); the default 3600 is one hour.
     */
    private long timeWindow = 3600L;
    /**
     * Held weakly; bindViewHolder asks the host through it whether selection mode is on.
     */
    private WeakReference<CameraListHost> hostRef;

    /**
     * Passes this adapter into the holder so that the cell's motion graph uses it as its delegate.
     */
    public CCMosaic.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_list_grid_item, parent, false);
        return new CameraGridViewAdapter.CameraViewHolder(itemView, this);
    }

    /**
     * The camera hash is ignored, so every camera's graph and event count share one window.
     */
    @Override
    public long getTimeWindow(final String cam_hash) {
        return timeWindow;
    }

    /**
     * The value is stored before refresh() runs, so any rebinding that refresh causes reads the
     * new window.
     */
    public void setTimeWindow(long sec) {
        timeWindow = sec;
        refresh();
    }

    public static class CameraViewHolder extends CCMosaic.ViewHolder {
        public TextView cameraNameView;
        public CameraMotionDetectionGraphView motionGraphView;
        public TextView eventsCountView;
        public TextView noPreviewView;
        public TextView noEventsView;
        public View chcFailLayout;
        public View chcFailIndicator;
        public ImageView backgroundImage;
        public RelativeLayout transparentLayout;
        public boolean selected;

        CameraViewHolder(View itemView, CameraGridViewAdapter adapter) {
            super(itemView);
            this.cameraNameView = (TextView) itemView.findViewById(R.id.camera_name_text_view);
            this.noEventsView = (TextView) itemView.findViewById(R.id.camera_no_events_text_view);
            this.motionGraphView = (CameraMotionDetectionGraphView) itemView.findViewById(R.id.camera_md_graph_view);
            this.eventsCountView = (TextView) itemView.findViewById(R.id.events_count_text_view);
            // From here on the graph asks this adapter for events, motion timelines and the time
            // window.
            this.motionGraphView.setDelegate(adapter);
            this.chcFailLayout = itemView.findViewById(R.id.chc_fail_warning_layout);
            // The indicator is looked up inside the warning layout, not the whole item view.
            this.chcFailIndicator = this.chcFailLayout.findViewById(R.id.chc_fail_warning_indicator);

            this.backgroundImage = (ImageView) itemView.findViewById(R.id.imageBG);

            this.noPreviewView = (TextView) itemView.findViewById(R.id.no_preview_available);
            this.transparentLayout = (RelativeLayout) itemView.findViewById(R.id.transparentLayout);
        }
    }

    /**
     * The layout manager goes to the mosaic base class; the host reference is kept weak.
     */
    public CameraGridViewAdapter(CCMosaic.LayoutManager layoutManager, WeakReference<CameraListHost> host, CameraList cameras, MediaRepository mediaRepository) {
        super(layoutManager);
        this.cameras = cameras;
        this.mediaRepository = mediaRepository;
        this.hostRef = host;
    }


    @Override
    public int getItemCount() {
        return cameras.size();
    }

    @Override
    public MediaEventList getEventList(String cam_hash) {
        return mediaRepository.eventsFor(cam_hash);
    }

    /**
     * Clears the text, tag and graph hash, and hides the background, graph and warning, so a
     * reused cell never shows the previous camera's data. A null holder is skipped.
     */
    private void resetViewHolder(CCMosaic.ViewHolder viewHolder) {
        final CameraViewHolder vh = (CameraViewHolder) viewHolder;
        if (vh != null) {
            vh.backgroundImage.setVisibility(View.GONE);
            vh.cameraNameView.setText("");
            vh.eventsCountView.setText("");
            vh.itemView.setTag("");
            vh.motionGraphView.setCameraHash("");
            vh.motionGraphView.setVisibility(View.INVISIBLE);
            vh.chcFailLayout.setVisibility(View.GONE);
        }
    }

    // Counts the unviewed media events and the motion detections that fall within the configured time window.

    private int countNewEvents(String cameraHash) {
        // Worked example: with the default 3600 s window, windowStartTime is now minus 3,600,000
        // ms. Two in-window event slots holding three items, one already viewed, give 2. Four
        // in-window motion entries give 4. The result is 6.
        int newEventsCount = 0;
        int motionCount = 0;
        MediaEventList evtList = getEventList(cameraHash);
        MotionTimeline motionList = getMotionTimeline(cameraHash);
        long windowStartTime = (new Date().getTime()) - (getTimeWindow(cameraHash) * 1000);
        // A null or empty list adds nothing to the count.
        if(evtList != null && evtList.count()> 0) {
            int index = evtList.indexOfFirstAtOrAfter(windowStartTime);
            // A negative index means no entry is at or after the window start; setting it to count
            // skips the loop.
            if(index < 0) index = evtList.count();
            for(int i=index; i<evtList.count(); i++) {
                long mdtime = evtList.timeAt(i);
                // Each time is checked again, so the count does not depend on the search result
                // alone.
                if(mdtime>=windowStartTime) {
                    ArrayList<MediaItem> mediaItemList = evtList.itemsAt(i);
                    for(MediaItem item : mediaItemList) {
                        // Only unviewed items count; each motion entry below counts once, with no
                        // viewed flag.
                        if(!item.viewed) {
                            newEventsCount++;
                        }
                    }
                }
            }
        }

        if(motionList != null && motionList.count()>0) {
            int index = motionList.indexOfFirstAtOrAfter(windowStartTime);
            if(index < 0) index = motionList.count();
            for(int i=index; i<motionList.count(); i++) {
                long mdtime = motionList.timeAt(i);
                if(mdtime>=windowStartTime) {
                    motionCount++;
                }
            }
        }
        return motionCount + newEventsCount;
    }

    /**
     * The base class handles the holder first, then the cell's views are cleared.
     */
    public void recycleViewHolder(CCMosaic.ViewHolder viewHolder) {
        super.recycleViewHolder(viewHolder);
        resetViewHolder(viewHolder);
    }

    /**
     * A position outside the list resets the cell instead of binding it.
     */
    public void bindViewHolder(CCMosaic.ViewHolder baseHolder, int position) {
        final CameraViewHolder viewHolder = (CameraViewHolder) baseHolder;
        if (viewHolder != null) {
            if (position >= 0 && position < cameras.size()) {
                final Camera cam = cameras.get(position).getCamera();
                // The tag holds the camera hash, so click or selection code can identify the
                // cell's camera.
                viewHolder.itemView.setTag(cam.getHash());
                int newEventsCount = countNewEvents(cam.getHash());
                viewHolder.cameraNameView.setText(cam.getName());
                // The localized format string receives the integer count.
                viewHolder.eventsCountView.setText(String.format(baseHolder.itemView.getContext().getResources().getString(R.string.label_cameras_events_count_format), newEventsCount));
                // Shown only when the count is zero; selection mode below can hide it again.
                viewHolder.noEventsView.setVisibility(newEventsCount > 0? View.GONE: View.VISIBLE);
                // In selection mode the graph, count and no-events text are hidden and the
                // no-preview text is shown. Otherwise the graph gets its hash before reload(), so
                // it loads this camera's data.
                if (hostRef.get().isSelectionMode()) {
                    viewHolder.motionGraphView.setVisibility(View.INVISIBLE);
                    viewHolder.eventsCountView.setVisibility(View.INVISIBLE);
                    viewHolder.noEventsView.setVisibility(View.INVISIBLE);
                    viewHolder.noPreviewView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.motionGraphView.setVisibility(View.VISIBLE);
                    viewHolder.eventsCountView.setVisibility(View.VISIBLE);
                    viewHolder.noPreviewView.setVisibility(View.INVISIBLE);
                    viewHolder.motionGraphView.setCameraHash(cam.getHash());
                    viewHolder.motionGraphView.reload();
                }
                {
                    // The field name comes from a string resource; a null or empty value hides the
                    // warning, and any other value shows it.
                    String chc_fail_type = cam.getJsonField(baseHolder.itemView.getContext().getResources().getString(R.string.json_field_chc_fail_type));
                    if (chc_fail_type == null || chc_fail_type.length() < 1) {
                        viewHolder.chcFailLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.chcFailLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                resetViewHolder(viewHolder);
            }
        }

    }

    /**
     * The RecyclerView callbacks below forward to the mosaic create, bind and recycle methods,
     * casting the holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((CCMosaic.ViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((CCMosaic.ViewHolder) holder);
    }

    /**
     * Motion entries come straight from the repository for the given hash; countNewEvents and the
     * graph both use them.
     */
    @Override
    public MotionTimeline getMotionTimeline(String cam_hash) {
       return mediaRepository.motionFor(cam_hash);
    }

    @Override
    public void reloadData() {
        super.reloadData();
    }


    /**
     * Lays out cells in one of several grid layouts, and animates between neighbouring layouts
     * while the user pinches.
     */
    public static class CameraGridLayoutManager extends CCMosaic.LayoutManager {
        /**
         * Ordered from smallest cells to largest; growLayout and shrinkLayout step along this
         * order. NONE is never reached by stepping and gets an empty rect.
         */
        public enum GridLayout {
            NONE,
            ONE_THIRD,
            HALF,
            TWO_THIRD_ONE_THIRD_ONE_THIRD,
            FULL_HALF_HALF,
            FULL,
        }
        ScaleGestureDetector scaleDetector;
        /**
         * Progress toward the next larger layout (positive) or smaller layout (negative);
         * applyZoomDelta and the animations keep it within [-1, 1].
         */
        float zoomLevel = 0;
        private static final float ZOOM_SPEED = 0.025f;
        private static final long ANIMATION_DURATION = 300L;

        /**
         * Per-event pinch deltas whose magnitude is 0.25 or less are ignored, so small jitter does
         * not move the zoom.
         */
        private static final float ZOOM_THRESHOLD = 0.25f;
        private Handler handler;
        /**
         * Both are set when a frame is scheduled and cleared when that frame runs.
         */
        private Runnable pendingAnimation;

        /**
         * isScaling is true during a pinch; isSettling is true from pinch end until the snap
         * animation completes.
         */
        boolean isScaling = false;
        boolean isSettling = false;
        public CamerasActivity.CameraSelector selectionListener;

        public CameraGridLayoutManager(RecyclerView recyclerView, CCMosaic.ItemCallback itemCallback, int columnCount, int spacing, CamerasActivity.CameraSelector listener) {
            super(recyclerView, itemCallback, spacing, columnCount);
            this.selectionListener = listener;
            scaleDetector = new ScaleGestureDetector(recyclerView.getContext(), new CameraGridLayoutManager.ScaleListener());
            // While settling, touches are not passed to the detector, so a new pinch cannot start
            // mid-animation. Returning isScaling consumes touches during a pinch, which keeps
            // RecyclerView from scrolling.
            this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(!CameraGridLayoutManager.this.isSettling) {
                        CameraGridLayoutManager.this.scaleDetector.onTouchEvent(event);
                    }
                    return CameraGridLayoutManager.this.isScaling;
                }
            });
        }

        /**
         * Returns the manager to the idle state; the snap callbacks call it after committing any
         * layout change.
         */
        private void resetScaling() {
            isScaling = false;
            isSettling = false;
            zoomLevel = 0;
        }

        private float lerp(float start, float end, float fraction) {
            return start + fraction * (end - start);
        }

        interface AnimationCallback {
            void onComplete();
        }

        /**
         * Example with current layout HALF: zoomLevel 0.4 interpolates 40% of the way toward
         * TWO_THIRD_ONE_THIRD_ONE_THIRD, and -0.4 goes 40% toward ONE_THIRD. At exactly 1,
         * shiftLayout has already stepped up and the fraction wraps to 0, so the larger layout's
         * rects are returned.
         */
        @Override
        protected Rect computeItemRect(int pos) {
            float fraction = zoomLevel;

            // Derive if the animation is zoom-in or zoom-out
            GridLayout currentLayout = selectionListener.layoutAt(this.getCurrentPosition());
            GridLayout srcLayout = shiftLayout(currentLayout, fraction);

            GridLayout destLayout = fraction >= 0 ? growLayout(srcLayout) : shrinkLayout(srcLayout);
            return interpolateLayoutRect(srcLayout, destLayout, pos, wrapFraction(fraction));
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Applies one grow or shrink per whole unit of fraction; since zoomLevel stays in [-1, 1],
         * that is at most one step.
         */
        private GridLayout shiftLayout(GridLayout layout, float fraction) {
            if (fraction >= 1) {
                while (fraction >= 1) {
                    fraction -= 1;
                    layout = growLayout(layout);
                }
            } else if (fraction <= -1) {
                while (fraction <= -1) {
                    fraction += 1;
                    layout = shrinkLayout(layout);
                }
            }
            return layout;
        }

        /**
         * ONE_THIRD and NONE stay unchanged, so shrinking never goes below the smallest layout.
         */
        private GridLayout shrinkLayout(GridLayout layout) {
            GridLayout result = layout;
            switch (layout) {
                case ONE_THIRD:
                    // Stay the same
                    break;
                case HALF:
                    result = GridLayout.ONE_THIRD;
                    break;
                case TWO_THIRD_ONE_THIRD_ONE_THIRD:
                    result = GridLayout.HALF;
                    break;
                case FULL_HALF_HALF:
                    result = GridLayout.TWO_THIRD_ONE_THIRD_ONE_THIRD;
                    break;
                case FULL:
                    result = GridLayout.FULL_HALF_HALF;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * FULL and NONE fall to default and stay unchanged, so growing stops at the largest
         * layout.
         */
        private GridLayout growLayout(GridLayout layout) {
            GridLayout result = layout;
            switch (layout) {
                case ONE_THIRD:
                    result = GridLayout.HALF;
                    break;
                case HALF:
                    result = GridLayout.TWO_THIRD_ONE_THIRD_ONE_THIRD;
                    break;
                case TWO_THIRD_ONE_THIRD_ONE_THIRD:
                    result = GridLayout.FULL_HALF_HALF;
                    break;
                case FULL_HALF_HALF:
                    result = GridLayout.FULL;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Keeps only the magnitude of the fractional part: -0.3 gives 0.3, while 1 and -1 give 0.
         */
        private float wrapFraction(float fraction) {
            if (fraction >= 1) {
                while (fraction >= 1) {
                    fraction -= 1;
                }
            } else if (fraction <= -1) {
                while (fraction <= -1) {
                    fraction += 1;
                }
            }
            return Math.abs(fraction);
        }

        // Cells keep a 16:9 aspect ratio (height = width * 0.5625)
        Rect computeCellRect(GridLayout layout, int pos) {
            Rect render = new Rect();
            // Example: width 1083 with 3 columns gives effectiveWidth 1080 and third 360. In
            // ONE_THIRD, pos 4 is at left 360 and top 202 (360 × 0.5625 = 202.5, truncated),
            // before the offset below.
            int columnCount = ((CCMosaic.LayoutManager)recyclerView.getLayoutManager()).getColumnCount();
            int effectiveWidth = recyclerView.getWidth() - columnCount;
            int effectiveHalfWidth = effectiveWidth / 2;
            int effectiveThirdWidth = effectiveWidth / 3;
            int effectiveTwoThirdWidth = effectiveWidth * 2 / 3;
            switch (layout) {
                case ONE_THIRD: {
                    render = createRect(
                            (pos % 3) * effectiveThirdWidth,
                            (pos / 3) * (int) (effectiveThirdWidth * 0.5625f),
                            effectiveThirdWidth,
                            (int) (effectiveThirdWidth * 0.5625f));
                    break;
                }
                case HALF: {
                    render = createRect(
                            (pos % 2) * effectiveHalfWidth,
                            (pos / 2) * (int) (effectiveHalfWidth * 0.5625f),
                            effectiveHalfWidth,
                            (int) (effectiveHalfWidth * 0.5625f));
                    break;
                }
                // One large cell on the left (slot 0) and two small cells stacked on its right.
                // The row height is the large cell's height: at width 1080 that is 720 × 0.5625 =
                // 405, and slot 2 sits 202 below slot 1.
                case TWO_THIRD_ONE_THIRD_ONE_THIRD: {
                    int rowHeight = (int) (effectiveTwoThirdWidth * 0.5625f);
                    int top = (pos / 3) * rowHeight;
                    int slot = pos % 3;
                    if (slot == 0) {
                        render = createRect(0, top, effectiveTwoThirdWidth, (int) (effectiveTwoThirdWidth * 0.5625f));
                    } else if (slot == 1) {
                        render = createRect(effectiveTwoThirdWidth, top, effectiveThirdWidth, (int) (effectiveThirdWidth * 0.5625f));
                    } else {
                        render = createRect(effectiveTwoThirdWidth, top + (int) (effectiveThirdWidth * 0.5625f), effectiveThirdWidth, (int) (effectiveThirdWidth * 0.5625f));
                    }
                    break;
                }
                // One full-width cell with two half-width cells beneath it; at width 1080 the row
                // height is 607 + 303 = 910.
                case FULL_HALF_HALF: {
                    int rowHeight = (int) (effectiveWidth * 0.5625f) + (int) (effectiveHalfWidth * 0.5625f);
                    int top = (pos / 3) * rowHeight;
                    int slot = pos % 3;
                    int fullHeight = (int) (effectiveWidth * 0.5625f);
                    if (slot == 0) {
                        render = createRect(0, top, effectiveWidth, fullHeight);
                    } else if (slot == 1) {
                        render = createRect(0, top + fullHeight, effectiveHalfWidth, (int) (effectiveHalfWidth * 0.5625f));
                    } else {
                        render = createRect(effectiveHalfWidth, top + fullHeight, effectiveHalfWidth, (int) (effectiveHalfWidth * 0.5625f));
                    }
                    break;
                }
                // One cell per row, so pos alone sets the top.
                case FULL: {
                    int rectHeight = (int) (effectiveWidth * 0.5625f);
                    render = createRect(0, pos * rectHeight, effectiveWidth, rectHeight);
                    break;
                }
                default: {
                    render = new Rect();
                    break;
                }
            }
            // Shifts right by half the column count, truncated; with 3 columns that is 1 pixel.
            render.offset((int) (columnCount * 0.5), 0);
            return render;
        }

        /**
         * Each edge moves linearly and is truncated, so left 0 to 360 at fraction 0.5 gives 180. A
         * fraction of 0 or less returns srcRect itself.
         */
        private Rect interpolateRect(Rect srcRect, Rect destRect, float fraction) {
            if (fraction > 0) {
                int left = srcRect.left + (int) ((destRect.left - srcRect.left) * fraction);
                int top = srcRect.top + (int) ((destRect.top - srcRect.top) * fraction);
                int right = srcRect.right + (int) ((destRect.right - srcRect.right) * fraction);
                int bottom = srcRect.bottom + (int) ((destRect.bottom - srcRect.bottom) * fraction);
                return new Rect(left, top, right, bottom);
            }
            return srcRect;
        }

        private Rect interpolateLayoutRect(GridLayout srcLayout, GridLayout destLayout, int pos, float fraction) {
            Rect srcRect = computeCellRect(srcLayout, pos);
            Rect destRect = computeCellRect(destLayout, pos);
            return interpolateRect(srcRect, destRect, fraction);
        }

        /**
         * Delegates to the base class; enableScrolling below is the counterpart.
         */
        public void disableScrolling() {
            this.disableLayout();
        }

        /**
         * Each delta beyond the threshold moves the zoom by its size times 0.025. For example,
         * delta 1.0 adds 0.025, and the result is clamped at 1 or -1.
         */
        private void applyZoomDelta(float delta) {
            if(delta>ZOOM_THRESHOLD) {
                zoomLevel = Math.min(1, zoomLevel + (Math.abs(delta) * ZOOM_SPEED));
                refreshLayout();
            } else if (delta<-ZOOM_THRESHOLD) {
                zoomLevel = Math.max(-1, zoomLevel - (Math.abs(delta) * ZOOM_SPEED));
                refreshLayout();
            }
        }

        /**
         * Sets zoomLevel and redraws; it returns whether the target has not been reached yet,
         * which decides whether another frame is scheduled.
         */
        private boolean stepZoom(float startFraction, float targetFraction, float fraction) {
            zoomLevel = lerp(startFraction, targetFraction, fraction);
            refreshLayout();
            return zoomLevel!=targetFraction;
        }

        /**
         * Schedules frames 10 ms apart on a new Handler. Elapsed wall time is clamped to [0, 1]
         * and eased with sin(f·π/2), so f = 0.5 gives about 0.707 and the motion slows near the
         * end. The callback runs right away if zoomLevel already equals the target.
         */
        private void animateZoom(float startFraction, float targetFraction, long startTime, long duration, AnimationCallback callback) {
            if(targetFraction != zoomLevel) {
                handler = new Handler();
                pendingAnimation = new Runnable() {
                    @Override
                    public void run() {
                        handler = null;
                        pendingAnimation = null;
                        if (duration > 0) {
                            long currtime = System.currentTimeMillis();
                            long animTime = currtime - startTime;
                            float fraction = Math.max(Math.min(1, (animTime / (float) duration)), 0);
                            float easedFraction = (float) Math.sin(fraction * Math.PI * 0.5);
                            if (stepZoom(startFraction, targetFraction, easedFraction)) {
                                animateZoom(startFraction, targetFraction, startTime, duration, callback);
                            } else {
                                callback.onComplete();
                            }
                        } else {
                            callback.onComplete();
                        }
                    }
                };
                handler.postDelayed(pendingAnimation, 10L);
            } else {
                callback.onComplete();
            }
        }

        private void animateZoomTo(float startFraction, float targetFraction, AnimationCallback callback) {
            // Duration scales with distance: 0.5 of zoom takes 300 ms, so going from 0.6 to 1
            // takes 240 ms.
            long duration = (long) ((Math.abs(startFraction - targetFraction) / 0.5f) * ANIMATION_DURATION);
            animateZoom(startFraction, targetFraction, System.currentTimeMillis(), duration, callback);
        }

        /**
         * isSettling is left alone here; only resetScaling clears it.
         */
        private void beginScaling() {
            isScaling = true;
        }

        /**
         * Animates to -1 and then commits the next smaller layout for the current position.
         */
        private void snapToPrevious() {
            animateZoomTo(zoomLevel, -1, new AnimationCallback() {
                @Override
                public void onComplete() {
                    // The layout change is committed before resetScaling resets zoomLevel to
                    // 0. The refresh at zoom 0 on the new layout then draws the same rects the
                    // animation ended on.
                    GridLayout currentLayout = CameraGridLayoutManager.this.selectionListener.layoutAt(CameraGridLayoutManager.this.getCurrentPosition());
                    CameraGridLayoutManager.this.selectionListener.setLayout(shrinkLayout(currentLayout));
                    resetScaling();
                    refreshLayout();
                }
            });
        }

        /**
         * Same sequence as snapToPrevious: animates to 1, then commits the next larger layout
         * before resetting to zoom 0.
         */
        private void snapToNext() {
            animateZoomTo(zoomLevel, 1, new AnimationCallback() {
                @Override
                public void onComplete() {
                    GridLayout currentLayout = CameraGridLayoutManager.this.selectionListener.layoutAt(CameraGridLayoutManager.this.getCurrentPosition());
                    CameraGridLayoutManager.this.selectionListener.setLayout(growLayout(currentLayout));
                    resetScaling();
                    refreshLayout();
                }
            });
        }

        /**
         * Animates back to 0 with no layout change; this is used when the pinch ended within ±0.5.
         */
        private void snapToCurrent() {
            animateZoomTo(zoomLevel, 0, new AnimationCallback() {
                @Override
                public void onComplete() {
                    resetScaling();
                    refreshLayout();
                }
            });
        }

        /**
         * Sets isSettling first so touches are ignored during the snap. Past ±0.5 the gesture
         * commits, so 0.6 grows the layout, while exactly 0.5 snaps back.
         */
        private void endScaling() {
            isSettling = true;
            if(zoomLevel < -0.5) {
                snapToPrevious();
            } else if (zoomLevel > 0.5) {
                snapToNext();
            } else {
                snapToCurrent();
            }

        }

        /**
         * Converts pinch events into zoom changes and into the start and end of the scaling state.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // The delta is (scaleFactor - 1) × 100: spreading the fingers with factor 1.01
                // gives +1.0 (toward larger cells), and 0.99 gives -1.0.
                applyZoomDelta(-(1-scaleFactor) * 100);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                beginScaling();

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                endScaling();
            }
        }

        /**
         * Reverses disableScrolling through the base class.
         */
        public void enableScrolling() {
            this.enableLayout();
        }
    }
}
