package com.brarotro.ui;

import android.database.Cursor;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;

import com.brarotro.ipaircontrol.R;
import com.brarotro.util.UIUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks MP3 files from the device's audio library (MediaStore) instead of browsing folders. The
 * rest (FILESELECTTYPE_KEY 0 returns the paths under SELPATH_NEWPROGRAM_KEY, 2 uploads them) is
 * SelFileActivityCT's.
 */
public class LocalAudioFileActivity extends SelFileActivityCT {

	@Override
	void beginSearch() {
		// There are no folders here, so going up a level is hidden.
		viewupDir.setVisibility(View.GONE);
		mtxtView.setText(R.string.c2_audio_library_str);

		mArray.clear();
		mSelFileAdapter.setData(mArray);
		mSelFileAdapter.notifyDataSetChanged();
		UIUtil.showProgress(LocalAudioFileActivity.this, R.string.getlocalfiles_str);
		new MediaThread().start();
	}

	class MediaThread extends Thread {
		@Override
		public void run() {
			ArrayList<File> array = new ArrayList<File>();
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media.DATA }, null,
						null, null);
				// A null cursor, or a failed query, still sends an empty list, so the handler
				// always gets message 0.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String path = cursor.getString(0);
						// The extension is matched in any case, so ".MP3" passes; other audio
						// types are left out.
						if (path != null && path.toLowerCase().endsWith(".mp3")) {
							array.add(new File(path));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			Message msg = new Message();
			msg.what = 0;
			msg.obj = array;

			mHandler.sendMessage(msg);
		}
	}
}
