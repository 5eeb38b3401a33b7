/*
 * Stores scaled customer photos as JPEG files and loads them for display. When no file can be
 * shown, it falls back to the phone-book photo of a contact whose display name matches exactly.
 * savePhoto writes the file that startLoading later reads, both through the shared photoFile path.
 * startLoading does its file and contact reads on the calling thread and touches views only
 * through runnables posted to handler: first to show the progress dialog, then to fill or hide the
 * layout.
 */
package cache;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import app.reservations.cache.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Keeps one photo per customer in the app's files ("photos/u<id>.jpg") and shows it. Without a
 * stored photo, the photo of the phone-book contact named like the customer is shown, when
 * contacts may be read.
 */
public class ServantSync {

	/**
	 * Upper bound in pixels for each side of the decoded picture; the sample size below is raised
	 * until both sides fit.
	 */
	private static final int MAX_SIDE = 512;

	private final ComponentActivity activity;
	private final DatabaseHelper dbHelper;

	public ServantSync(ComponentActivity activity, DatabaseHelper dbHelper) {
		this.activity = activity;
		this.dbHelper = dbHelper;
	}

	public static File photoFile(Context context, long userId) {
		// One file per user id in a photos folder under the internal files; for example, user 7
		// gets photos/u7.jpg.
		return new File(new File(context.getFilesDir(), "photos"), "u" + userId + ".jpg");
	}

	/**
	 * Stores the picture at filePath, scaled down to at most 512 px a side, as the user's photo.
	 */
	public void savePhoto(Activity activity, long userId, String filePath) throws Exception {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reads only the picture size, without allocating pixels.
		BitmapFactory.decodeFile(filePath, bounds);
		int sample = 1;
		// Doubles the sample until both sides fit: 3000 by 2000 tries 1, 2 and 4, then stops at 8,
		// giving 375 by 250. When the size cannot be read, the sides are not positive and sample
		// stays 1.
		while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE)
			sample *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		// Undecodable input stores nothing and leaves the source file in place.
		if (bitmap == null)
			return;
		File target = photoFile(activity, userId);
		// Creates the photos folder on the first save.
		target.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(target);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// Closes the stream even when compress throws; the exception then reaches the caller
			// and the source file is kept.
			out.close();
		}
		// The source picture is deleted only after the JPEG has been written.
		new File(filePath).delete();
	}

	/**
	 * Loads the photo of userId (or of the contact named query) and shows it in progressLayout.
	 * Runs on any thread: the views are changed only in runnables posted to handler.
	 */
	public void startLoading(Handler handler, final ProgressDialog progressDialog, final LinearLayout progressLayout, long userId, String query) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Showing a dialog for a finishing activity is skipped.
				if (progressDialog != null && !activity.isFinishing())
					progressDialog.show();
			}
		});
		Bitmap photo = null;
		File stored = photoFile(activity, userId);
		// A stored photo comes first; the contact lookup runs only when there is none or it cannot
		// be decoded.
		if (stored.isFile())
			photo = BitmapFactory.decodeFile(stored.getAbsolutePath());
		if (photo == null && query != null && !query.trim().isEmpty())
			photo = loadContactPhoto(query.trim());
		final Bitmap shown = photo;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.hide();
				if (progressLayout == null)
					return;
				progressLayout.removeAllViews();
				// With no photo, the layout is hidden rather than left empty.
				if (shown == null) {
					progressLayout.setVisibility(View.GONE);
					return;
				}
				ImageView image = new ImageView(activity);
				image.setAdjustViewBounds(true);
				image.setImageBitmap(shown);
				progressLayout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				progressLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	private Bitmap loadContactPhoto(String displayName) {
		// Without the read permission, no query is made and no photo is shown.
		if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return null;
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[]{ContactsContract.Contacts._ID},
					ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{displayName}, null);
			// Only the first contact with this exact display name is used.
			if (cursor == null || !cursor.moveToFirst())
				return null;
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), contactUri);
			if (in == null)
				return null;
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
