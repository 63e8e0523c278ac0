/*
 * Tests business card scanning from the tools screen. A camera or gallery image is scanned, its
 * text lines are mapped to fields, and the mapping opens a prefilled create form. writeCard draws
 * real JPEG cards with AWT, so the scanner reads actual text. MediaProvider serves gallery Uris
 * under the "media" authority and answers with the file named by its static path, which each
 * gallery test sets before scanning. FileImageDecoder lets ImageDecoder open the camera file by
 * descriptor.
 */
package com.vtiger.apps.gvtigerpro.controllers.toolview;

import static com.vtiger.apps.gvtigerpro.AppFlow.find;
import static com.vtiger.apps.gvtigerpro.AppFlow.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.vtiger.apps.gvtigerpro.AppFlow;
import com.vtiger.apps.gvtigerpro.controllers.homeview.HomeViewController;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class ScanBusinessCardTest {

	private CrmServer server;

	@Before
	public void setUp() throws Exception {
		server = AppFlow.server(50);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	@Config(shadows = FileImageDecoder.class)
	public void cameraPhotoIsScannedMappedAndOpensTheCreateForm() throws Throwable {
		ScanImageViewController scan = openScanner();
		click(scan.getWindow().getDecorView(), "Camera");
		// The camera is asked to write to a fixed file on external storage. The test writes the
		// card there before it returns RESULT_OK, just as a camera app would.
		Intent capture = shadowOf(scan).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ocr.scanimage.jpeg"), new File(output.getPath()));
		writeCard(new File(output.getPath()), "John Smith", "Sales Manager");
		shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, null);
		// The "Scan now" button only appears once an image has been received.
		assertEquals(View.VISIBLE, find(scan.getWindow().getDecorView(), "Scan now").getVisibility());

		click(scan.getWindow().getDecorView(), "Scan now");
		AppFlow.idle();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Create record as...", shadowOf(options).getTitle().toString());
		tapRow(options.getWindow().getDecorView(), "Contact", false);
		// Choosing a module finishes the scan screen and opens the mapping screen for the
		// recognized lines.
		assertTrue(scan.isFinishing());

		ScanImageMappingViewController mapping = AppFlow.next(scan);
		View screen = mapping.getWindow().getDecorView();
		click(screen, "Next");
		// Pressing Next with nothing mapped is refused with a toast.
		assertEquals("Map at least one field to proceed", ShadowToast.getTextOfLatestToast());

		tapRow(screen, "John Smith", false);
		AlertDialog map = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(map.getWindow().getDecorView(), "Last Name*", false);
		map.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		assertNotNull(find(screen, "Last Name*"));

		// A recognized line can be edited before it is mapped. The edited text replaces the line,
		// so the later tap looks for the new text.
		tapRow(screen, "Sales Manager", true);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		find(edit.getWindow().getDecorView(), EditText.class).setText("Head of Sales");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		tapRow(screen, "Head of Sales", false);
		map = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(map.getWindow().getDecorView(), "Title", false);
		map.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.idle();

		// Once two fields are mapped, Next opens the contact create form with both values filled
		// in.
		click(screen, "Next");
		Activity create = AppFlow.next(mapping);
		assertEquals("ContactsEditViewController", create.getClass().getSimpleName());
		assertNotNull(find(create.getWindow().getDecorView(), "John Smith"));
		assertNotNull(find(create.getWindow().getDecorView(), "Head of Sales"));
	}

	@Test
	public void galleryImageWithoutTextIsRejected() throws Exception {
		File blank = new File(Environment.getExternalStorageDirectory(), "blank.jpeg");
		// With no lines the card is a plain white 1000x150 image, so the scanner finds no text.
		writeCard(blank);
		MediaProvider.path = blank.getPath();
		ScanImageViewController scan = openScanner();
		click(scan.getWindow().getDecorView(), "Gallery");
		// The gallery is opened through a chooser that wraps an ACTION_GET_CONTENT intent.
		Intent chooser = shadowOf(scan).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(scan).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		click(scan.getWindow().getDecorView(), "Scan now");
		AppFlow.idle();
		assertEquals("Invalid image.Please try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryImageWithoutPathIsRejectedAndACancelledCameraKeepsTheGalleryImage() throws Exception {
		// With a null path the content Uri resolves to no file, and scanning fails with a
		// different message than for an image without text.
		MediaProvider.path = null;
		ScanImageViewController scan = openScanner();
		click(scan.getWindow().getDecorView(), "Gallery");
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		click(scan.getWindow().getDecorView(), "Scan now");
		assertEquals("Invalid image. Try again", ShadowToast.getTextOfLatestToast());

		File card = new File(Environment.getExternalStorageDirectory(), "card.jpeg");
		writeCard(card, "John Smith");
		MediaProvider.path = card.getPath();
		click(scan.getWindow().getDecorView(), "Camera");
		// A cancelled camera does not replace the chosen gallery Uri. Since MediaProvider now
		// names the card file, the second scan reaches the module dialog.
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		click(scan.getWindow().getDecorView(), "Scan now");
		assertEquals("Create record as...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private ScanImageViewController openScanner() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		HomeViewController home = AppFlow.loginToHome(AppFlow.main(), server, "admin", "admin");
		tapRow(home.getWindow().getDecorView(), "Scan Business Card", false);
		return AppFlow.next(home);
	}

	/** A white JPEG with the lines in large black letters. */
	private static void writeCard(File file, String... lines) throws Exception {
		// Headless mode lets AWT draw without a display.
		System.setProperty("java.awt.headless", "true");
		// Height grows by 120 pixels per line and baselines sit at 140 + 120 * i. For two lines
		// the image is 1000x390, with text drawn at y = 140 and y = 260.
		BufferedImage image = new BufferedImage(1000, 150 + 120 * lines.length, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 72));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 60, 140 + 120 * i);
		}
		g.dispose();
		// ImageIO.write returns false when no JPEG writer is available, which would otherwise
		// leave no file behind.
		assertTrue(ImageIO.write(image, "jpeg", file));
	}

	/**
	 * ImageView reads a file Uri through a ParcelFileDescriptor, and Robolectric's FileDescriptor
	 * interceptor then needs java.io opened (--add-opens java.base/java.io=ALL-UNNAMED, which the
	 * build's argLine lacks).
	 */

	private static void click(View root, String text) {
		// The text is used as the failure message, so a missing button names itself.
		View view = find(root, text);
		assertNotNull(text, view);
		view.performClick();
		AppFlow.idle();
	}

	/** Robolectric 4.18.1 shadows no nCreate(FileDescriptor, long, boolean, Source), which SDK 35 calls for a file Uri. */
	@Implements(ImageDecoder.class)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
			// The descriptor is read as a stream through the stream-based nCreate, with an
			// 8192-byte buffer.
			return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
		}
	}

	/** The device's media store: every image row names the file at path; a scanned file keeps its file Uri. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so that a test can set it before the provider instance is created, and shared by
		 * every query in that test.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every Uri gets the same one-row cursor with a single DATA column holding path, which
			// may be null.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call with a file Uri for the path given in arg.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
