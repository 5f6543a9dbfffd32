/*
 * Shows the files listed by the shared FileManager as a grid of square thumbnails, three per row
 * in portrait and five in landscape, and marks non-jpg/png entries as videos with their duration.
 * Tapping a cell opens PhotoViewActivity for that index with a "photo" shared-element transition.
 * When the viewer returns, onActivityReenter reads the position it reports and scrolls there, and
 * the exit callback maps that cell back as the shared element. The scroll position survives
 * recreation through the saved-state bundle, and the grid refreshes on resume when FileManager
 * flags a deletion.
 */
package com.tormetec.telescopezoom;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tormetec.telescopezoom.utils.FileManager;
import com.tormetec.telescopezoom.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Full display width in pixels, set before the adapter exists so that each cell can be sized
     * as screenWidth / spanCount.
     */
    private int screenWidth;
    /**
     * First visible index to restore; -1 means none is known yet, in which case onResume jumps
     * near the end of the list.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Grid index whose cell should receive the return transition, set by onActivityReenter and
     * consumed once by the exit callback; -1 means no mapping.
     */
    private int newSharedPos = -1;
    private int spanCount = 3;

    private GridLayoutManager manager;
    private static String LASTPOS = "lastPos";

    private GalleryAdapter adapter;
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        initScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }

        spanCount = 3;

        // Rotations of 90 and 270 mean landscape, where wider rows fit five cells.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        if (rotation ==  Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = 5;
        }

        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        recView.setLayoutManager(manager = new GridLayoutManager(this, spanCount));
        recView.setAdapter(adapter = new GalleryAdapter());
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        manager.scrollToPosition(lastFirstVisiblePosition);
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // The cell at newSharedPos is used as the "photo" element only after a return from
                // the viewer, matching the transition name given when the viewer was opened.
                // Resetting it afterwards keeps later exits from being remapped.
                if (newSharedPos > -1) {
                    View view  = manager.findViewByPosition(newSharedPos);
                    sharedElements.put("photo", view);
                    newSharedPos = -1;
                }
            }
        });

        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onBackPressed() {
        // Sends the SHOW_AD local broadcast before leaving.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the shared flag reports a deletion, the flag is cleared and every cell is rebound
        // so that indices match the current file list.
        if (FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
        if (lastFirstVisiblePosition == -1) {
            // With no saved or returned position, the grid starts near the end: with 20 files this
            // scrolls to index 17, so the last items are in view.
            lastFirstVisiblePosition = FileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Every binding shares the retriever, so it is released only when the activity goes
            // away; errors from release are only logged.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Falls back to the last known position if the viewer sent no newPosition. The scroll
        // brings the cell on screen so the exit callback can find its view.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    public void initScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The first fully visible index is what onCreate restores after recreation.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    /**
     * Binds FileManager's list by index. The item count is read from FileManager on every call, so
     * notifyDataSetChanged is enough to reflect changes.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class RegularViewHolder extends RecyclerView.ViewHolder{
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);
                // Cells are square: at 1080 px and three columns, each image is 360 by 360.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RegularViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder hol, int position) {
            RegularViewHolder holder = (RegularViewHolder) hol;

            String fileUri = FileManager.getInstance().getUriForPosition(position);

            ImageLoader.getInstance().displayImage(fileUri, holder.img);

            // Only the file extension decides the kind: jpg or png is a photo, and anything else
            // is treated as a video.
            if (fileUri.endsWith("jpg") || fileUri.endsWith("png")) {
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            } else {
                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);
                // This placeholder stays if the duration cannot be read or parsed, since the catch
                // only logs.
                holder.txtLength.setText("00:00");
                try {
                    retriever.setDataSource(NVApplication.getContext(), Uri.parse(fileUri));
                    String duration =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // Duration metadata is in milliseconds. Example: 3,725,000 ms gives 3725 s,
                    // which is 1 hour, 2 minutes and 5 seconds, shown as 01:02:05, while 65,000 ms
                    // shows 01:05.
                    long dur = Long.parseLong(duration)/1000;
                    long hours = dur / 3600;
                    long minutes = (dur - (hours * 3600)) / 60;
                    long seconds = dur - (hours * 3600 + minutes * 60);
                    String hrs = hours + "";
                    String min = "";
                    if (minutes < 10) {
                        min = String.format(Locale.US, "0%d", minutes);
                    } else {
                        min = String.valueOf(minutes);
                    }
                    String sec = "";
                    if (seconds < 10) {
                        sec = String.format(Locale.US, "0%d", seconds);
                    } else {
                        sec = String.valueOf(seconds);
                    }
                    if (hours == 0) {
                        holder.txtLength.setText(String.format("%s:%s", min, sec));
                    } else {
                        holder.txtLength.setText(String.format("0%s:%s:%s", hrs, min, sec));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The click handler reads the position back from the tag, so a recycled cell opens the
            // index it was last bound to.
            holder.img.setTag(position);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", (int) v.getTag());
                    // The viewer is started for a result so that its newPosition comes back. The
                    // thumbnail is the shared element named "photo", the same name the exit
                    // callback maps on return.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(GalleryActivity.this, v, "photo");
                        startActivityForResult(intent, 100, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return FileManager.getInstance().getFilesCount();
        }
    }
}
