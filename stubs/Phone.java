/*
 * Stand-in for the phone that runs DeLite: Robolectric is the host, and this class does the
 * phone's part and no more. Bluetooth is on, the LE feature present, location granted, the app's
 * data folder made, its services bound once its Bluetooth thread runs, external storage mounted,
 * a media store there (MediaProvider), each screen the app starts launched over the one that
 * started it, which is paused then and resumed when the top one finishes. Run alone (the
 * README's start command) it starts the app with two stand-in bulbs and the update-server
 * stand-in, prints what each screen shows and saves PNGs of the Bulbs tab and the colour disc
 * under target/.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import com.elnonia.delite.BluetoothLeService;
import com.elnonia.delite.DBManager;
import com.elnonia.delite.LocalService;
import com.elnonia.delite.MainActivity;
import com.elnonia.delite.config;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	public Bulb[] bulbs = {};
	public Activity main, frame, lights, scenes;
	public boolean print;
	/** The screens on view, the top one last, each with the screens it holds (frameActivity's tabs). */
	private final List<List<ActivityController<? extends Activity>>> screens = new ArrayList<>();
	private boolean scanning;
	private int toasts, dialogs;

	/** The phone as it is when the app is installed and started. */
	public Phone() {
		// A new process: the app's threads and what it keeps in config start afresh.
		if (config.bleThread != null)
			config.bleThread.exit();
		if (config.netThread != null && config.netThread.getHandler() != null)
			config.netThread.getHandler().getLooper().quit();
		if (config.danceThread != null)
			config.danceThread.exit();
		config.bleThread = null;
		config.netThread = null;
		config.danceThread = null;
		config.isdance = config.isModify = false;
		config.lights.clear();
		config.SceneList.clear();
		config.SceneArray.clear();
		config.curPointBulb.clear();
		config.rulelist.clear();
		config.curBulb = config.curRule = config.curScene = config.curpage = config.new_checksum = config.newmodule = 0;
		config.new_ver = "0.0";
		config.Mhandler = config.frameHandler = config.lightHandler = config.sceHandler = config.setHandler = null;
		config.editHandler = config.ruleHandler = config.timerHandler = null;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		new File(DBManager.DB_PATH, DBManager.DB_NAME).delete();
		new File(DBManager.DB_PATH).mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalService.class),
				new ComponentName(app, LocalService.class),
				Robolectric.buildService(LocalService.class).create().get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
				new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
	}

	/** Starts the app from its launcher and runs it until its main screen is up with both tabs. */
	public void start(Bulb... bulbs) {
		this.bulbs = bulbs;
		// As on a phone, the services answer the binding once the app's Bluetooth thread runs.
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
		while (config.bleThread.getHandler() == null)
			Thread.yield();
		main = start.start().postCreate(null).resume().visible().get();
		screens.add(new ArrayList<>(List.of(start)));
		show("Start", main);
		run(3500);
		frame = next();
		// Robolectric's TabHost keeps each tab's intent; the phone starts the tab's screen from it.
		lights = tab("1");
		scenes = tab("2");
	}

	/** A tab's screen, part of frameActivity's. */
	private Activity tab(String tag) {
		TabHost tabs = ((TabActivity) frame).getTabHost();
		ActivityController<Activity> tab = build(
				((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabs).getSpecByTag(tag))).getContentAsIntent());
		screens.get(screens.size() - 1).add(tab);
		return tab.get();
	}

	/** Lets time pass on the phone: the app's main thread, its Bluetooth and network threads, the bulbs. */
	public void run(long ms) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Handler handler : new Handler[] { config.bleThread == null ? null : config.bleThread.getHandler(),
					config.netThread == null ? null : config.netThread.getHandler() })
				if (handler != null && handler.getLooper().getThread().isAlive())
					shadowOf(handler.getLooper()).idle();
			boolean scan = !shadowOf(adapter).getLeScanCallbacks().isEmpty();
			for (int i = 0; scan && !scanning && i < bulbs.length; i++)
				bulbs[i].advertise();
			scanning = scan;
			back();
			if (print && ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (; print && dialogs < shown.size(); dialogs++)
				if (shown.get(dialogs) instanceof AlertDialog)
					System.out.println("[dialog] " + shadowOf((AlertDialog) shown.get(dialogs)).getTitle() + ": "
							+ shadowOf((AlertDialog) shown.get(dialogs)).getMessage());
				else
					show("dialog", shown.get(dialogs).getWindow().getDecorView());
		}
	}

	/** Launches the screen the app started last, as the phone does. */
	public <T extends Activity> T next() {
		return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Launches a screen as the app's own intent would, over the one on view, which pauses. */
	public <T extends Activity> T launch(Intent intent) {
		if (!screens.isEmpty())
			screens.get(screens.size() - 1).forEach(ActivityController::pause);
		ActivityController<T> screen = build(intent);
		screens.add(new ArrayList<>(List.of(screen)));
		return screen.get();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> build(Intent intent) {
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> activity = Robolectric.buildActivity(screen, intent).setup();
			show(screen.getSimpleName(), activity.get());
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** When the screen on view has finished, it pauses and the one below it that goes on resumes. */
	private void back() {
		if (screens.isEmpty() || !finishing(screens.get(screens.size() - 1)))
			return;
		screens.remove(screens.size() - 1).forEach(ActivityController::pause);
		while (!screens.isEmpty() && finishing(screens.get(screens.size() - 1)))
			screens.remove(screens.size() - 1);
		if (!screens.isEmpty())
			screens.get(screens.size() - 1).forEach(ActivityController::resume);
	}

	private static boolean finishing(List<ActivityController<? extends Activity>> screen) {
		return screen.stream().anyMatch(part -> part.get().isFinishing());
	}

	public void show(String title, Activity screen) {
		show(title, screen.getWindow().getDecorView());
	}

	/** Prints the words, switches, bars and spinners a screen shows, one line a row of it. */
	public void show(String title, View view) {
		if (!print)
			return;
		StringBuilder line = new StringBuilder();
		texts(view, line);
		System.out.println("[" + title + "]" + line.toString().replace("\n", "\n   "));
	}

	private static void texts(View view, StringBuilder line) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof CompoundButton)
			line.append(" [").append(((CompoundButton) view).getText()).append(((CompoundButton) view).isChecked() ? " x]" : " ]");
		else if (view instanceof TextView && ((TextView) view).length() > 0)
			line.append(view.isEnabled() ? " " : " (").append(((TextView) view).getText()).append(view.isEnabled() ? "" : ")");
		else if (view instanceof ProgressBar)
			line.append(((ProgressBar) view).isIndeterminate() ? " (waiting)" : " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
		if (view instanceof ViewGroup) {
			if (view instanceof android.widget.ListView)
				line.append("\n");
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), line);
				if (view instanceof android.widget.ListView)
					line.append("\n");
			}
		}
	}

	/** Saves what a screen shows as target/name.png. */
	public static void save(Activity screen, String name) throws IOException {
		View view = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void startWithTwoBulbs() throws IOException {
		UpdateServer server = new UpdateServer(new File("stubs"));
		try {
			print = true;
			start(new Bulb("DELIGHT", "C4:BE:84:00:00:01", 3, 18),
					new Bulb("BLINGLED", "C4:BE:84:00:00:02", 3, 18));
			run(12000);
			show("Bulbs", lights);
			save(lights, "bulbs");
			lights.findViewById(com.elnonia.delite.R.id.colorbtn).performClick();
			run(100);
			save(next(), "colordisc");
		} finally {
			server.stop();
		}
	}
}
