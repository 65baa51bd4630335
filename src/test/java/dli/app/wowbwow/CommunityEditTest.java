/*
 * Drives community editing end to end through AppHost. A user made manager of group 22 opens its
 * page and changes the name, brief, tag, post permission, icon and cover, then submits. pick hands
 * a generated PNG to the edit activity as a gallery result, confirms the crop and returns the
 * cropped file, which is later compared byte for byte with what the server serves. After
 * submitting, the test checks the toast, the progress dialogs' maxima and the group's stored
 * fields. It then goes back and refreshes, and checks that both new image URLs reach the
 * ImageLoader memory cache and that the page shows the new name.
 */
package dli.app.wowbwow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import dli.app.wowbwow.fragment.CommunityTabTest;

/** A manager edits a community from its page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityEditTest {
	/**
	 * Made in start and closed in stop, so each test begins with a new app and new server data.
	 */
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	/** Picks a picture from the gallery for the layout's slot and crops it; gives the cropped file. */
	private File pick(int layout) throws Exception {
		// Written to the app's cache dir so the edit activity can read it through a file Uri.
		File f = new File(host.app.getCacheDir(), "pick.png");
		int[] noise = new int[640 * 360];
		// Seeded with the layout id, so the icon and cover get different but repeatable pixels;
		// random pixels keep the PNG from compressing to a small file.
		java.util.Random r = new java.util.Random(layout);
		for (int i = 0; i < noise.length; i++)
			noise[i] = 0xff000000 | r.nextInt();
		// Big enough (more than one 128 KB block) that the upload reports its progress.
		Bitmap b = Bitmap.createBitmap(noise, 640, 360, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Taken before the click, so the gallery result goes to the edit activity and not to
		// whatever the click puts on top.
		Activity edit = host.top();
		host.click(layout);
		// receiveResult delivers to the activity that started an equal intent, so the action and
		// type must match the app's own gallery request.
		shadowOf(edit).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(f)));
		// Lets the crop screen come up before its ok field is pressed.
		host.settle();
		((View) CommunityTabTest.field(host.top(), "ok")).performClick();
		host.settle();
		// The cropped file's name depends on the slot: the icon slot uses one number, any other
		// slot the other.
		return new File(host.app.getCacheDir(), "cropImage-" + (layout == R.id.iconLayout ? 117 : 118) + ".png");
	}

	/**
	 * Reads the stream to its end and closes it; used to compare uploaded and served bytes.
	 */
	private static byte[] read(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) >= 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Universal Image Loader keys its memory cache by the URL, an underscore and a size, so a
	 * prefix match means that URL was loaded at some size.
	 */
	private boolean shown(String url) {
		for (String key : ImageLoader.getInstance().getMemoryCache().keys())
			if (key.startsWith(url + "_"))
				return true;
		return false;
	}

	private void openForum() {
		// Group 22 must be in the logged-in user's followed list; row returns its position by the
		// gid column.
		ListView followed = (ListView) CommunityTabTest.tab(host, R.string.fragment_title_group).getView().findViewById(R.id.list);
		followed.performItemClick(null, CommunityTabTest.row(followed, "gid", "22"), 0);
		host.settle();
	}

	@Test
	public void managerEditsNameBriefTagPermissionIconAndCover() throws Exception {
		// The server's live JSON record for the group; the edits are read back from this same
		// object later.
		JSONObject forum = host.server.data().find("groups", "gid", 22);
		// Makes uid 7, the account logged in next, a manager before the page is loaded.
		forum.getJSONArray("managers").put(7);
		host.login("parent.wang", "wang12345");
		openForum();
		host.click(R.id.fabCommunityEdit);
		EditText name = (EditText) host.top(CommunityEditActivity.class).findViewById(R.id.name);
		assertEquals("Parents' Forum", name.getText().toString());
		// Starts on the "all" permission; adminRB is clicked below and stored as post_perm 0.
		assertTrue(((RadioButton) host.top().findViewById(R.id.allRB)).isChecked());
		name.setText("Parents' Corner");
		((EditText) host.top().findViewById(R.id.brief)).setText("Talk and help");
		((EditText) host.top().findViewById(R.id.tag)).setText("help");
		host.click(R.id.adminRB);
		// Icon first, then cover; the progress check below depends on this order.
		File icon = pick(R.id.iconLayout), cover = pick(R.id.imageLayout);
		host.click(R.id.menuStr);

		assertEquals("Edited", AppHost.toast());
		// The last dialogs, the icon's upload then the cover's, each followed its own file's progress.
		List<Long> sizes = new ArrayList<Long>();
		// Collects the max of every ProgressDialog shown during the test, in show order; only the
		// last two belong to the uploads.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				sizes.add((long) ((ProgressDialog) d).getMax());
		// Each upload dialog's max equals its file's length, e.g. a 300000-byte icon gives a max
		// of 300000.
		assertEquals(Arrays.asList(icon.length(), cover.length()), sizes.subList(sizes.size() - 2, sizes.size()));
		assertTrue(host.top() instanceof CommunityContent);
		assertEquals("Parents' Corner/Talk and help/help/0", forum.getString("name") + "/" + forum.getString("brief") + "/"
				+ forum.getString("tag") + "/" + forum.getInt("post_perm"));
		// The served icon must match the cropped file byte for byte, not just decode to the same
		// picture.
		assertArrayEquals(read(new FileInputStream(icon)), read(new URL(forum.getString("icon")).openStream()));
		assertArrayEquals(read(new FileInputStream(cover)), read(new URL(forum.getString("image")).openStream()));

		// The followed list, refreshed, shows the new name and icon; the page, the new cover.
		host.top().onBackPressed();
		host.settle();
		host.click(R.id.refresh);
		openForum();
		// Images load off the main thread, so this polls up to 100 times with a 50 ms wait (about
		// five seconds) until both URLs are cached.
		for (int i = 0; i < 100 && !(shown(forum.getString("icon")) && shown(forum.getString("image"))); i++)
			host.wait(50);
		assertTrue(shown(forum.getString("icon")));
		assertTrue(shown(forum.getString("image")));
		assertEquals("Parents' Corner", ((android.widget.TextView) CommunityTabTest.field(host.top(), "communityName")).getText().toString());
	}
}
