/*
 * Lists every picture the media store reports on external storage, highest _ID first, as a grid of
 * quarter-size thumbnails with a check box each. onCreate fills paths once and then gives the grid
 * an adapter that indexes into it. The check boxes add paths to checked and remove them, and each
 * change rewrites the count line. The upload button reads checked, refuses an empty or over-limit
 * choice with a toast, and otherwise starts UploadQueue and closes.
 */
package net.solrivo.lib.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.plugin.lib.ScriptInterface;

import java.util.ArrayList;

import net.solrivo.alpsmarketnet.R;
import net.solrivo.lib.upload.photo.UploadQueue;

/**
 * Grid of the device's pictures with a check box each. Upload starts UploadQueue with the checked
 * paths in extra "Ids"; none checked, or more than ScriptInterface.fileUploadLimitCount, is
 * refused.
 */
public class ImageListView extends Activity {

	/**
	 * Path of each picture in query order; grid position n shows paths.get(n), so the list must be
	 * full before the adapter is set.
	 */
	private final ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Checked paths in the order they were ticked, which is the order UploadQueue receives them
	 * in.
	 */
	private final ArrayList<String> checked = new ArrayList<String>();
	private TextView pictureCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_image_grid);

		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media._ID + " DESC");
		// A null cursor leaves paths empty and the grid blank.
		if (c != null) {
			int dataColumn = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			while (c.moveToNext()) {
				paths.add(c.getString(dataColumn));
			}
			c.close();
		}

		pictureCount = (TextView) findViewById(R.id.picturecount);
		showCount();
		((GridView) findViewById(R.id.gridview)).setAdapter(new ImageAdapter(this));

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checked.isEmpty()) {
					Toast.makeText(ImageListView.this, R.string.image_upload_select, Toast.LENGTH_SHORT).show();
				} else if (checked.size() > ScriptInterface.fileUploadLimitCount) {
					Toast.makeText(ImageListView.this,
							getString(R.string.image_upload_select_most, ScriptInterface.fileUploadLimitCount),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ImageListView.this, UploadQueue.class);
					intent.putExtra("Ids", checked.toArray(new String[checked.size()]));
					startActivity(intent);
					// Finishing here means Back from the upload screen does not return to this
					// grid.
					finish();
				}
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showCount() {
		pictureCount.setText(getString(R.string.picture_count, checked.size(), ScriptInterface.fileUploadLimitCount));
	}

	class ImageAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		ImageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.upload_row_multiphoto, parent, false);
			}
			final String path = paths.get(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each side, which is a sixteenth of the pixels: a 4000×3000
			// photo becomes 1000×750. This decoding runs every time a row is bound.
			options.inSampleSize = 4;
			((ImageView) convertView.findViewById(R.id.icon)).setImageBitmap(BitmapFactory.decodeFile(path, options));

			CheckBox box = (CheckBox) convertView.findViewById(R.id.checkBox1);
			// A recycled row still carries the listener bound to the path it showed before.
			// Without detaching it first, setChecked would add or remove that old path.
			box.setOnCheckedChangeListener(null);
			box.setChecked(checked.contains(path));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked) {
						checked.add(path);
					} else {
						checked.remove(path);
					}
					showCount();
				}
			});
			return convertView;
		}
	}
}
