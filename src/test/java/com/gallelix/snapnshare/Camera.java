package com.gallelix.snapnshare;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test helper: plays the camera app, which writes its photo where the intent says, and the
 * phone's media scanner, which Android asks about a file: Uri handed to the camera.
 */
public class Camera {

	/** Writes a 640x480 JPEG of coloured stripes and spots, so that it takes several KB. */
	public static void takePhoto(File file) throws IOException {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < 64; i++) {
			g.setColor(new Color((i * 37) % 256, (i * 91) % 256, (i * 53) % 256));
			g.fillRect(i * 10, 0, 10, 480);
			g.fillOval(i * 10, (i * 29) % 440, 40, 40);
		}
		g.dispose();
		ImageIO.write(image, "jpg", file);
	}

	/** Installs the media scanner stand-in: a scanned file keeps its file: Uri. */
	public static void installMediaScanner() {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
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
}
