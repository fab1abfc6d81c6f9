/*
 * Walks the app's screens starting from a launcher intent for apro4android. For each screen it
 * prints the list items or the visible texts, then follows the next activity that screen started.
 * The walk ends when a screen starts nothing or starts an intent with no component, such as a
 * link.
 */
package tsi.apro.alertpro4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app the way its host does (the launcher intent of its icon, apro4android) and
 * prints what each screen it opens shows. Run it with: mvn -B -q test -Dtest=Lanzador
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

	@Test
	public void lanzar() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, apro4android.class);
		while (intent != null && intent.getComponent() != null) {
			// asSubclass throws if the started class is not an Activity.
			Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(clase, intent).setup().get();
			System.out.println("== " + clase.getSimpleName());
			if (screen instanceof ListActivity) {
				for (int i = 0; i < ((ListActivity) screen).getListAdapter().getCount(); i++)
					System.out.println("   " + ((ListActivity) screen).getListAdapter().getItem(i));
			} else {
				print(screen.findViewById(android.R.id.content));
			}
			// Only the first activity each screen starts is followed; any others are left in its
			// queue.
			intent = shadowOf(screen).getNextStartedActivity();
		}
	}

	/**
	 * Depth-first over the view tree, printing visible TextViews (buttons included, as Button
	 * extends TextView); visibility is tested per view, so text inside a hidden parent still
	 * prints.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
