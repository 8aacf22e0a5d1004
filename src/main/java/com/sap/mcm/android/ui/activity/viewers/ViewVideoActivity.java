package com.sap.mcm.android.ui.activity.viewers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.ui.activity.ActivityBase;
import com.sap.mcm.android.util.UiUtility;

import org.slf4j.Logger;

/**
 * Video view used to display videos to the user.
 * 
 */
public class ViewVideoActivity extends ActivityBase {

    /**
     * Key used for the audio parameter.
     */
    public static final String INTENT_EXTRA_IS_AUDIO = "isAudio"; //$NON-NLS-1$

    /**
     * Key used to get the document URI from the {@link Intent}.
     */
    private static final String INTENT_EXTRA_OPEN_DOCUMENT = "document"; //$NON-NLS-1$

    /**
     * State param for the video position.
     */
    private static final String STATE_VIDEO_POSITION = "position"; //$NON-NLS-1$

    /**
     * Shared application logger.
     */
    private static final Logger logger = LogManager.getLogger(ViewVideoActivity.class);

    /**
     * Indicates whether this activity is used to display an audio file.
     */
    private boolean isAudio;

    /**
     * Video view used to display the video.
     */
    private VideoView videoView;

    /**
     * {@link MediaController} used for showing the playback controls.
     */
    private MediaController mediaController;

    /**
     * Creates a new {@link Intent} using the specified {@link Context} that opens the provided
     * {@link McmDocument} using this class.
     * 
     * @param context
     *        Context used to create the intent.
     * @param document
     *        Video document to open.
     * @param isAudio
     *        Indicates whether this activity is used for an audio document.
     * @return An {@link Intent} that opens the provided document using this class.
     */
    public static Intent createIntent(Context context, McmDocument document, boolean isAudio) {
        Intent intent = new Intent(context, ViewVideoActivity.class);
        intent.putExtra(INTENT_EXTRA_OPEN_DOCUMENT, document);
        intent.putExtra(INTENT_EXTRA_IS_AUDIO, isAudio);

        return intent;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent any screenshots from being captured.
        UiUtility.INSTANCE.markViewAsSecure(getWindow());

        Intent intent = getIntent();
        McmDocument document = (McmDocument) intent.getSerializableExtra(INTENT_EXTRA_OPEN_DOCUMENT);
        String path = document.getUnencryptedPath();
        isAudio = intent.getBooleanExtra(INTENT_EXTRA_IS_AUDIO, false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(path);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String reason = "of an unknown error."; //$NON-NLS-1$

                if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                    reason = "media is not valid for progressive playback."; //$NON-NLS-1$
                }
                else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    reason = "server died."; //$NON-NLS-1$
                }

                logger.error("Video playback failed because {} (error code: {})", reason, extra); //$NON-NLS-1$
                return false;
            }
        });

        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt(STATE_VIDEO_POSITION);
            videoView.seekTo(position);
        }

        // Update whether the album art is shown.
        ImageView albumArtImageView = (ImageView) findViewById(R.id.image_album_art);
        albumArtImageView.setVisibility(isAudio ? View.VISIBLE : View.INVISIBLE);

        // Automatically start playback of the video.
        videoView.start();

        // Show mediaController.
        if (isAudio) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    try {
                        mediaController.show(0);
                        mediaController.invalidate();
                    } catch (Exception ex) {
                        logger.warn("Faild to show the media controller", ex); //$NON-NLS-1$
                    }
                }
            }, 100);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current seek position.
        outState.putInt(STATE_VIDEO_POSITION, videoView.getCurrentPosition());
    }
}
