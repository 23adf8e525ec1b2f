/*
 * Plays the bundled title video once, full screen in portrait, then closes itself. VideoView is
 * given a file URI, so onCreate first copies the raw resource to a file under /sdcard/ilightr, or
 * to a temp file if that folder can't be made. The copy is skipped when a file of the same length
 * is already there. onPrepared starts playback and onCompletion finishes the activity, and an
 * IOException while copying also finishes it.
 */
package com.lanvenix.ilightr;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    
	public static final String TAG = "iLightr.VideoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.title_video);

        // The descriptor is opened only to learn the resource's byte length. That length sizes the
        // buffer and is compared with any cached file, and the descriptor is closed before
        // copying.
        AssetFileDescriptor titleFd = getResources().openRawResourceFd(R.raw.title);
        long length = titleFd.getLength();

        try {
            titleFd.close();
            byte[] buffer = new byte[(int) length];

            File file = null;

            File dir = new File("/sdcard/ilightr");
            if(!dir.exists()) dir.mkdirs();
            if(dir.exists()) file = new File(dir.getPath() + "/title.mp4");
            else file = File.createTempFile("ilightr_title_", ".mp4");

            if (file != null) {
                if (!file.exists() || file.length() != length) {
                    InputStream in = getResources().openRawResource(R.raw.title);
                    try {
                        // The file is written only when a single read returns the full length.
                        // Otherwise any existing file is left as it is and still handed to the
                        // VideoView.
                        if (in.read(buffer, 0, buffer.length) == length) {
                            OutputStream out = new FileOutputStream(file);
                            try {
                                out.write(buffer);
                            }
                            finally {
                                out.close();
                            }
                        }
                    }
                    finally {
                        in.close();
                    }
                }

                VideoView surface = (VideoView) findViewById(R.id.surface);
                surface.setVideoURI(Uri.fromFile(file));
                surface.setOnPreparedListener(this);
                surface.setOnCompletionListener(this);
                return;
            }
        }
        catch (IOException e) {
            Log.e(TAG, "error writing title video", e);
        }

        // Reached only after an IOException, because the success path returns early above.
        finish();
    }

    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    public void onCompletion(MediaPlayer player) {
        finish();
    }
}
