package com.dortabex.liveball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity, calling the MainActivity method named by -Dcall with the string in -Darg,
 * as AndroidJavaObject.Call does, and prints the log, where UnitySendMessage's answers stand. The tests'
 * empty media store plays the device's, which OpenCamera asks to scan its file.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void call() throws Exception
	{
		// Logs go to standard output so the Unity lines are seen.
		ShadowLog.stream = System.out;
		Robolectric.setupContentProvider(MainActivityTest.Media.class, "media");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// -Dcall must be given and must name a public method with one String parameter; -Darg
		// defaults to an empty string.
		MainActivity.class.getMethod(System.getProperty("call"), String.class).invoke(activity, System.getProperty("arg", ""));
	}
}
