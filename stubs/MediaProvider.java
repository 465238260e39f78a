/*
 * Stand-in for the phone's media store (MediaStore.AUTHORITY), which Robolectric leaves out. It is
 * no part of the app: Android hands it a file:// picture output through "scan_file" and takes
 * back a content Uri for that file, which opens onto the file.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
	private final List<File> files = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** "scan_file": the file at arg is listed and its content Uri handed back. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		files.add(new File(arg));
		Bundle scanned = new Bundle();
		scanned.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", files.size()));
		return scanned;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
