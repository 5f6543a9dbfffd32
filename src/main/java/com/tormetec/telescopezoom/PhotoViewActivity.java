/*
 * Pages full-screen through the files of the shared FileManager, starting at the index passed as
 * "pos", and shows photos as zoomable views and videos as a thumbnail with a play button. A title
 * shows "current/total", a tap toggles the top and bottom bars, and the bars offer sharing and
 * deleting the current file. Deletion takes two steps: after confirmation the pager first scrolls
 * to a neighbour, and only when scrolling settles is the file removed and the pager rebuilt. On
 * back, the current index is returned as "newPosition" so the calling grid can scroll to it.
 */
package com.tormetec.telescopezoom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetec.telescopezoom.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends AppCompatActivity {

    private ViewPager pager;
    private FilePagerAdapter adapter;
    private TextView txtTitle;

    private View layBar;
    private View bottomBar;
    /**
     * Set when a confirmed delete is waiting for the pager to finish scrolling away from the page
     * at deletePos.
     */
    private boolean needReload = false;

    /**
     * Index of the file to remove once scrolling goes idle; it only has meaning while needReload
     * is set.
     */
    private int deletePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE: {
                        // Example with five files, deleting index 2: the pager has moved to 3,
                        // then file 2 is removed and the former index 3 becomes 2, so jumping to 2
                        // without animation keeps the same picture on screen. Deleting the last
                        // index, 4, moves the pager to 3, and ViewPager clamps the jump to 4 back
                        // to the new last index, 3.
                        if (needReload) {
                            needReload = false;
                            deleteFile(deletePos);
                            adapter.notifyDataSetChanged();
                            pager.setCurrentItem(deletePos, false);
                            updateTitleText(pager.getCurrentItem());
                        }
                        break;
                    }
                }
            }
        });
        pager.setAdapter(adapter = new FilePagerAdapter());
        int pos = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            pos = getIntent().getIntExtra("pos", 0);
        }
        // Set explicitly because starting at page 0 does not change the current item, so
        // onPageSelected would not fire.
        updateTitleText(pos);
        pager.setCurrentItem(pos);

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        // Sends the SHOW_AD local broadcast on opening as well as on back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    private void updateTitleText(int pos) {
        // Shown 1-based: index 0 of 12 reads 1/12.
        txtTitle.setText(String.format(Locale.US, "%d/%d",
                pos + 1, FileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen restores the bars, for example after a share chooser that hid
        // them.
        showBars();
    }

    private void share() {
        hideBars();

        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        // The authority must match a FileProvider declared by the app, or getUriForFile throws;
        // the receiving app reads the resulting content URI.
        Uri shareURI = FileProvider.getUriForFile(this, "com.tormetec.telescopezoom.provider", new File(path));
        // The MIME type follows the same extension test used elsewhere: jpg or png is sent as an
        // image, and everything else as a video.
        if (path.endsWith("jpg") || path.endsWith("png")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, shareURI);
            startActivity(Intent.createChooser(share, "Share Image"));
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, shareURI);
            startActivity(Intent.createChooser(share, "Share Video"));
        }
    }

    private void delete() {
        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        final String item = (path.endsWith("jpg") || path.endsWith("png") ? "photo" : "video");
        new AlertDialog.Builder(PhotoViewActivity.this)
                .setTitle("Delete " + item)
                .setMessage("Are you sure you want to delete this " + item + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final int pos = pager.getCurrentItem();
                        // With a single file there is no neighbour to scroll to, so the file is
                        // deleted at once and the screen closes.
                        if (FileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(pos);
                            finish();
                        } else {
                            needReload = true;
                            deletePos = pos;
                            // From the last index the pager scrolls to the previous page,
                            // otherwise to the next one. The actual removal waits for the idle
                            // state in the page listener.
                            if (pos == FileManager.getInstance().getFilesCount() - 1) {
                                pager.setCurrentItem(pos - 1);
                            } else {
                                pager.setCurrentItem(pos + 1);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteFile(int pos) {
        // The path must be read before FileManager drops the entry, since removing it shifts later
        // indices down by one.
        String path = FileManager.getInstance().getPath(pos);
        new File(path).delete();
        FileManager.getInstance().deleteFile(pos);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // GalleryActivity.onActivityReenter reads this to scroll its grid and map the shared
        // element to this index.
        intent.putExtra("newPosition", pager.getCurrentItem());
        setResult(Activity.RESULT_OK, intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    /**
     * Builds every page from FileManager by index. The views serve as the adapter's page keys and
     * are compared by identity in isViewFromObject.
     */
    private class FilePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            String fileUri = FileManager.getInstance().getUriForPosition(position);

            View view = null;
            // A photo becomes a PhotoView, and tapping it toggles the bars.
            if (fileUri.endsWith("jpg") || fileUri.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(fileUri, photoView);
                photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        toggleViewVisible();
                    }
                });
                view = photoView;
                container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT,
                        ViewPager.LayoutParams.MATCH_PARENT);
            } else {
                // A video becomes a frame holding the thumbnail stretched to fill it and a
                // centered play icon above it.
                FrameLayout parent = new FrameLayout(container.getContext());
                view = parent;

                ImageView img = new ImageView(container.getContext());
                ImageView imgPlay = new ImageView(container.getContext());
                imgPlay.setImageResource(R.drawable.ic_play);

                parent.addView(img, ViewPager.LayoutParams.MATCH_PARENT,
                        ViewPager.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(fileUri, img);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewPager.LayoutParams.WRAP_CONTENT,
                        ViewPager.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                imgPlay.setLayoutParams(params);
                parent.addView(imgPlay);

                // The file path is kept on the play icon, so the click handler needs no captured
                // position.
                imgPlay.setTag(FileManager.getInstance().getPath(position));
                imgPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri videoUri = FileProvider.getUriForFile(PhotoViewActivity.this, "com.tormetec.telescopezoom.provider", new File((String) v.getTag()));
                            Intent it = new Intent(Intent.ACTION_VIEW, videoUri);
                            it.setDataAndType(videoUri, "video/*");
                            // The read grant lets the chosen player open the content URI.
                            // Failures, such as no player being available, are only logged.
                            it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(it);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Taps outside the play icon toggle the bars, as on photo pages.
                parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleViewVisible();
                    }
                });
                container.addView(parent, ViewPager.LayoutParams.MATCH_PARENT,
                        ViewPager.LayoutParams.MATCH_PARENT);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes ViewPager destroy and recreate every page on
            // notifyDataSetChanged, so the pages after a deletion show their new files.
            return POSITION_NONE;
        }
    }

    private void toggleViewVisible() {
        // The top bar's visibility alone decides the toggle; both bars and the background change
        // together.
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }
}
