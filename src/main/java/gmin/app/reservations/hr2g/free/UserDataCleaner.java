/*
 * Deletes the photo file that ServantSync.photoFile locates for a customer id; the customer's
 * database row is left as it is.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;

import app.reservations.cache.DatabaseHelper;

import cache.ServantSync;

/**
 * Removes what is kept about a customer outside the customer row: the stored photo.
 */
public class UserDataCleaner {

	public static void deleteUserData(long userId, Activity activity, DatabaseHelper dbHelper) {
		ServantSync.photoFile(activity, userId).delete();
	}
}
