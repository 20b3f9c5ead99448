/*
 * Plays an animated GIF from a raw resource by decoding it into a Movie on a background thread,
 * caching each decoded Movie by resource id and drawing the current frame on every redraw. play
 * records the requested id and either shows a cached movie at once or starts a load, and preload
 * starts loads ahead of time. A finished load always fills the cache but only starts playback if
 * its id is still the one last passed to play. onDraw picks the frame from the time elapsed since
 * playback started and calls invalidate to request the next frame. release cancels pending loads
 * and drops the cache.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Displays gif files from R.raw resource ids.
 * Uses a movie cache and gif preloading;
 *
 */
public class GifView extends View {
    /**
     * When true the frame is drawn against the bottom edge of the view; otherwise it is drawn at
     * the top. Either way it is centred horizontally.
     */
    public boolean alignBottom = false;


    /**
     * The id most recently passed to play. Loads that finish later compare against it, so only the
     * latest request is shown.
     */
    private int gifResourceId;

    /**
     * Holds decoded movies by resource id until release. The value can be null if a decode
     * returned nothing; play treats such an entry as loaded and shows nothing, and it does not
     * load again.
     */
    private Map<Integer, Movie> movieCache = new HashMap<>();
    /**
     * Holds loads still in progress by resource id, so a second request for the same id does not
     * start a second decode. Entries are removed when the load completes.
     */
    private Map<Integer, GifLoadingTask> loadingTasks = new HashMap<>();

    /**
     * The weak reference lets the view be collected while a decode is still running. onPostExecute
     * runs on the main thread, so the cache and task maps are only changed from that thread.
     */
    private static class GifLoadingTask extends AsyncTask<InputStream, Void, Movie>{
        private WeakReference<GifView> viewRef;
        private int resourceId;

        GifLoadingTask(GifView view, int resourceId) {
            this.viewRef = new WeakReference<>(view);
            this.resourceId = resourceId;
        }

        @Override
        protected Movie doInBackground(InputStream... params) {
            Movie movie = Movie.decodeStream(params[0]);
            params[0] = null;
            return movie;
        }
        @Override
        protected void onPostExecute(Movie movie) {
            super.onPostExecute(movie);
            GifView view = viewRef.get();
            if (view != null) {
                view.movieCache.put(resourceId, movie);
                view.loadingTasks.remove(resourceId);
                // A preloaded id, or one replaced by a later play call, is only cached here and
                // not shown.
                if(view.getGifToPlayResourceId() == resourceId){
                    view.showMovie(movie);
                }
            }
        }
    }

    private Movie movie;

    private long startTime;
    private int repeatCount;

    private void loadGif(int resourceId){
        // Zero is never a valid Android resource id, so it is ignored.
        if(resourceId == 0){
            return;
        }
        if(loadingTasks.containsKey(resourceId)){
            return;
        }
        InputStream stream = getResources().openRawResource(resourceId);

        GifLoadingTask task = new GifLoadingTask(this, resourceId);
        loadingTasks.put(resourceId, task);
        // The thread-pool executor lets several preloads decode in parallel instead of queuing on
        // AsyncTask's serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,stream);
    }

    /**
     * Returns the playback position in ms and handles repeats. Example: duration 1000, 1300 ms
     * elapsed, repeatCount 2: repeatCount becomes 1, this frame returns 300, and later frames are
     * timed from the reset startTime. With repeatCount 0 the position stays at 1000, which holds
     * the last frame; with -1 it loops without counting down.
     */
    private int getCurrentGifTime(){
        long now = SystemClock.uptimeMillis();
        long duration = now - startTime;
        if (duration >= movie.duration()) {
            if(repeatCount > 0 || repeatCount == -1) {
                if (repeatCount != -1){
                    repeatCount--;
                }
                duration -= movie.duration();
                startTime = SystemClock.uptimeMillis();
            }else{
                duration = movie.duration();
            }
        }
        return (int) duration;
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayer();
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayer();
    }

    /**
     * Movie frames are drawn directly onto the view's canvas, and Movie drawing is not supported
     * under hardware acceleration, so the view uses a software layer.
     */
    private void initLayer() {
        // Turn off hardware acceleration for this view
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void showMovie(Movie movie){
        // Resetting startTime restarts the animation at frame 0. repeatCount is not reset here;
        // play sets it.
        this.movie = movie;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Display gif and start animation from resource, immediately (not async) if it is preloaded or async otherwise.
     * @param resourceId raw resource id of the gif
     * @param repeatCount number of times to repeat the gif. Use a specific number or -1 to repeat indefinitely.
     */
    public void play(int resourceId, int repeatCount) {
        this.gifResourceId = resourceId;
        // repeatCount is stored before any async load, so a load that finishes later still uses
        // it.
        this.repeatCount = repeatCount;
        if(!movieCache.containsKey(resourceId)){
            loadGif(resourceId);
        }else{
            if(movieCache.get(resourceId) != null) {
                showMovie(movieCache.get(resourceId));
            }
        }
    }

    /**
     * Preloads gifs (async). Use if play should be called immediately with a given resource.
     * @param resourceIds
     */
    public void preload(int[] resourceIds){
        for (int resourceId: resourceIds) {
            loadGif(resourceId);
        }
    }

    /**
     * Cleans up gif view, movie cache. Stops loading tasks.
     */
    public void release(){
        // Cancelled AsyncTasks receive onCancelled instead of onPostExecute, so pending loads no
        // longer write into the cache, which is null from here on.
        if (loadingTasks != null) {
            for (int k : loadingTasks.keySet()) {
                GifLoadingTask task = loadingTasks.get(k);
                if (task != null) {
                    task.cancel(true);
                }
                loadingTasks.put(k,null);
            }
            loadingTasks = null;
        }
        movie = null;
        movieCache = null;
    }

    public int getGifToPlayResourceId() {
        return gifResourceId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            // Scales the movie to fit inside the view while keeping its aspect ratio. Example:
            // canvas 1000x400, movie 200x100: scaleW 5, scaleH 4, scale 4. The drawn width is 800,
            // so left = (1000-800)/2 = 100, and it is passed as 100/4 = 25 in scaled coordinates.
            float scaleH = (float)canvas.getHeight() / (float)movie.height();
            float scaleW = (float)canvas.getWidth() / (float)movie.width();
            float scale = Math.min(scaleW, scaleH);

            canvas.save();
            canvas.scale(scale,scale);

            // Offsets are computed in unscaled canvas pixels but applied after canvas.scale, so
            // they are divided by scale when drawn.
            float left = (canvas.getWidth() - (movie.width() * scale)) / 2.0f;
            if (left < 0.0f) {
                left = 0.0f;
            }
            float top = 0.0f;

            if(alignBottom){
                top = canvas.getHeight() - (movie.height() * scale);
                if(top < 0.0f){
                    top = 0.0f;
                }
            }

            movie.setTime(getCurrentGifTime());
            movie.draw(canvas, left / scale, top / scale);
            canvas.restore();
            // Invalidating on every draw keeps the animation running for as long as a movie is
            // set.
            this.invalidate();
        }
    }
}
