/*
 * Builds one row per content item, wrapping a type-specific view in a freshly padded LinearLayout.
 * Text, image and GIF rows come straight from the view factory, music rows get a looping
 * MediaPlayer prepared from an app asset, and video rows get a button. CustomClickListener serves
 * both the music and the video buttons, choosing its action by the clicked view's id. Every
 * MediaPlayer the adapter creates is appended to the caller's shared mediaPlayers list.
 * musicListeners keeps one listener per position, so a music row's player is prepared only once.
 * The YouTube path casts the Context to Activity.
 */
package com.symerex.minecraft.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerex.minecraft.R;
import com.symerex.minecraft.activities.CtgVideoActivity;
import com.symerex.minecraft.models.CtgContent;
import com.symerex.minecraft.utils.CtgTextUtils;
import com.symerex.minecraft.utils.CtgViewFactory;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CtgContentListAdapter extends BaseAdapter {

    /**
     * Request code given to the error dialog shown when no activity can handle the YouTube
     * standalone-player intent.
     */
    private static final int REQ_RESOLVE_SERVICE_MISSING = 2;
    private static String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
    private Context context;
    private List<CtgContent> itemsList;
    private CtgViewFactory viewFactory;
    private CtgViewFactory.ContentType contentTypePrevious;
    /**
     * Owned by the caller and held by reference; players are only ever appended to it here, both
     * in getView and when onClick replaces a stopped player.
     */
    private List<MediaPlayer> mediaPlayers;
    /**
     * The music button's listener per position, so a rebuilt row keeps the player of its track.
     */
    private SparseArray<CustomClickListener> musicListeners = new SparseArray<CustomClickListener>();

    /**
     * The item list is copied, so later changes to the caller's list do not change this adapter's
     * rows; mediaPlayers is kept as the same list object.
     */
    public CtgContentListAdapter(Context context, List<CtgContent> itemsList, CtgViewFactory viewFactory, List<MediaPlayer> mediaPlayers) {
        this.context = context;
        this.itemsList = new ArrayList<CtgContent>(itemsList);
        this.viewFactory = viewFactory;
        this.mediaPlayers = mediaPlayers;
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public CtgContent getItem(int position) {
        return itemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row's place in the list rather than the
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Stays null for types without a case, or when a music asset fails to open, and then the
        // row is an empty wrapper.
        View resultView = null;

        // A new wrapper is built for every call; a MUSIC row prepares its MediaPlayer the first
        // time it is shown and takes it over when it is shown again.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(20, 10, 10, 10);

        switch (itemsList.get(position).getType()) {
            case TEXT:

                resultView = viewFactory.getTextView(context, itemsList.get(position));

                break;
            case IMAGE:

                resultView = viewFactory.getImageView(context, itemsList.get(position));

                break;
            case GIF:
                resultView = viewFactory.getGifView(context, itemsList.get(position));

                break;
            case MUSIC:
                View musicView = viewFactory.getMusicView(context, itemsList.get(position));
                // The factory's music view must contain both button_music and textMusic, or the
                // lookups below return null.
                Button musicButton = (Button)musicView.findViewById(R.id.button_music);

                String value = itemsList.get(position).getName();
                TextView musicTextView = (TextView)musicView.findViewById(R.id.textMusic);
                musicTextView.setText(value);

                // On a cached position the existing player is reused; the stop drawable is set
                // only while it is playing, otherwise the button keeps the look the factory gave
                // it.
                CustomClickListener musicListener = musicListeners.get(position);
                if (musicListener != null) {
                    musicButton.setOnClickListener(musicListener);
                    if (musicListener.mediaPlayer.isPlaying()) {
                        musicButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_stop));
                    }
                    resultView = musicView;
                    break;
                }
                try {
                    // The item's value is an asset path, while its name is shown as the label.
                    AssetFileDescriptor descriptor = context.getAssets().openFd(itemsList.get(position).getValue());
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();
                    // prepare() is synchronous, so the asset is loaded inside getView the first
                    // time this row is shown.
                    mediaPlayer.prepare();
                    mediaPlayer.setVolume(1f, 1f);
                    mediaPlayer.setLooping(true);
                    String name = itemsList.get(position).getName();
                    musicListener = new CustomClickListener(itemsList.get(position), mediaPlayer, name);
                    // The listener is cached only after preparation succeeds, so after an
                    // IOException nothing is stored and the next getView for this position tries
                    // again.
                    musicListeners.put(position, musicListener);
                    musicButton.setOnClickListener(musicListener);

                    mediaPlayers.add(mediaPlayer);
                    resultView = musicView;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            case VIDEO:

                // An empty or null id here sends a click to CtgVideoActivity instead of YouTube.
                String videoId = CtgTextUtils.getYoutubeID(itemsList.get(position).getValue());

                View youtubeButton = viewFactory.getVideoButton(context);
                // A new video listener is made on every getView; it holds no player, so nothing is
                // cached for video rows.
                youtubeButton.findViewById(R.id.button_video).setOnClickListener(new CustomClickListener(itemsList.get(position), videoId));
                resultView = youtubeButton;

                break;
            default:
                break;
        }

        contentTypePrevious = itemsList.get(position).getType();

        if (resultView != null) {
            linearLayout.addView(resultView);
        }

        return linearLayout;
    }

    /**
     * True only when at least one activity on the device can handle the intent.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * The constructor used decides which fields are set: the video one sets videoId, the music one
     * sets mediaPlayer and name. onClick branches on the clicked view's id, not on which
     * constructor was used.
     */
    class CustomClickListener implements View.OnClickListener, YouTubePlayer.OnInitializedListener {
        private CtgContent content;
        private MediaPlayer mediaPlayer;
        private String videoId;
        private String name;

        public CustomClickListener(CtgContent content, String videoId) {
            super();
            this.content = content;
            this.videoId = videoId;
        }

        public CustomClickListener(CtgContent content, MediaPlayer mediaPlayer, String name) {
            super();
            this.content = content;
            this.mediaPlayer = mediaPlayer;
            this.name = name;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.button_music:

                    // mediaPlayer is null for listeners built with the video constructor, so a
                    // music click on one does nothing.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            // A stopped MediaPlayer cannot start again without being prepared, so
                            // the old one is reset and a fresh player is built from the same asset
                            // and appended to mediaPlayers; the next click therefore plays the
                            // track from its start.
                            mediaPlayer.stop();

                            try {
                                mediaPlayer.reset();
                                AssetFileDescriptor descriptor = v.getContext().getAssets().openFd(content.getValue());
                                mediaPlayer = new MediaPlayer();
                                mediaPlayers.add(mediaPlayer);
                                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                descriptor.close();
                                mediaPlayer.prepare();
                                mediaPlayer.setVolume(1f, 1f);
                                mediaPlayer.setLooping(true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Button button = (Button) v;
                            // Assumes the clicked view is a Button; the drawable swap shows which
                            // action the next click will take.
                            button.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.button_play));
                        } else {
                            mediaPlayer.start();
                            Button button = (Button) v;
                            button.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.button_stop));
                        }
                    }

                    break;
                case R.id.button_video:

                    // With no YouTube id, the raw value is passed to CtgVideoActivity under the
                    // key VIDEO_URL.
                    if (TextUtils.isEmpty(videoId)) { //not youtube link
                        Intent intent = new Intent(context, CtgVideoActivity.class);
                        intent.putExtra("VIDEO_URL", content.getValue());
                        context.startActivity(intent);

                    } else { // youtube link
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                // The standalone player needs an Activity; any exception here,
                                // including a failed cast, is caught below and only printed.
                                Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) context, YOUTUBE_API_KEY, videoId);
                                if (intent != null) {
                                    if (canResolveIntent(intent)) {
                                        context.startActivity(intent);
                                    } else {
                                        // Could not resolve the intent - must need to install or update the YouTube API service.
                                        YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog((Activity) context, REQ_RESOLVE_SERVICE_MISSING).show();
                                    }
                                }
                            } else {
                                // Before ICE_CREAM_SANDWICH the raw value is opened with a plain
                                // ACTION_VIEW intent.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.getValue())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
            // Cues only on a fresh start, so a restored player keeps its current video and
            // position.
            if (!wasRestored) {
                youTubePlayer.cueVideo(videoId);
            }
        }

    }
}
