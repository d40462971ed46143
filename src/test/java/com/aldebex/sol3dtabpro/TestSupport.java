/*
 * Helpers that bring Front up under Robolectric by calling start() and resume() without create(),
 * then running setupViews itself. They also hand the renderer a GL10 proxy and advance the main
 * looper and the renderer together. startFront must come before surface or frames, since both use
 * front.renderer and the screen size in Common. restart gives Common a fresh base context and then
 * calls startFront. The static controller always points at the last Front started, so pause and
 * stop calls reach that one.
 */
package com.aldebex.sol3dtabpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Starts the app behind the licence check, whose stand-in refuses, and drives its frames. */
public final class TestSupport {

	/** The controller of the last Front started, to pause and resume it. */
	public static ActivityController<Front> controller;

	/** Front attached and resumed as the app starts it, with what onCreate does after the check run. */
	public static Front startFront() {
		controller = Robolectric.buildActivity(Front.class);
		Front front = controller.get();
		// Both statics are set before start() and resume(), so lifecycle code reached from them
		// already sees this activity.
		Front.current = front;
		Common.currentActivity = front;
		controller.start().resume();
		// setupViews runs on the resumed activity, and idle then drains what it posted, so callers
		// get a Front whose posted setup has run.
		front.setupViews();
		idle();
		return front;
	}

	/** A new process: new Common state, then Front started over the same database and preferences. */
	public static Front restart() throws Exception {
		// attachBaseContext is protected on ContextWrapper, so it is reached by reflection. A
		// newly built Common is attached to the application's base context, whose database and
		// preferences carry over.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(new Common(), RuntimeEnvironment.getApplication().getBaseContext());
		return startFront();
	}

	public static void idle() {
		// Runs every task already due on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the renderer its surface, the screen's size, with a GL10 that records the calls into
	 * the list (none with null), and returns that GL10.
	 */
	public static GL10 surface(Front front, List<String> calls) {
		GL10 gl = recordingGl(calls);
		front.renderer.onSurfaceCreated(gl, null);
		front.renderer.onSurfaceChanged(gl, Common.screenWidth, Common.screenHeight);
		return gl;
	}

	/**
	 * A GL10 that records each call as "name" or "name arg0 arg1 ..." (unless calls is null),
	 * hands out texture names 1, 2, 3 ... and returns defaults otherwise.
	 */
	public static GL10 recordingGl(List<String> calls) {
		// A one-element array lets the lambda bump the counter. Because it starts at 0 and is
		// pre-incremented, the first name handed out is 1.
		int[] lastTexture = {0};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glGenTextures")) {
				// glGenTextures(n, textures, offset) fills n slots from the offset on. For
				// example, with n=2 and offset 0 after one earlier name, the slots get 2 and 3.
				int[] names = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) names[(Integer) args[2] + i] = ++lastTexture[0];
			}
			if (calls != null) {
				StringBuilder call = new StringBuilder(method.getName());
				// args is null for calls without parameters, which then record only the name.
				// Array arguments print as Object.toString, not as their contents.
				if (args != null) for (Object arg : args) call.append(' ').append(arg);
				calls.add(call.toString());
			}
			// Primitive return types get a boxed value of their own type, since returning null for
			// one would throw a NullPointerException on unboxing.
			Class<?> type = method.getReturnType();
			if (type == boolean.class) return false;
			if (type == int.class) return 0;
			if (type == String.class) return "";
			return null;
		});
	}

	/** Lets the given time pass on the main looper, then draws one frame: count times. */
	public static void frames(Front front, GL10 gl, int count, long millisEach) {
		for (int i = 0; i < count; i++) {
			// Time moves before each draw, so anything posted with a delay up to millisEach runs
			// ahead of that frame. For example, 40 frames of 100 ms cover four seconds of looper
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisEach));
			front.renderer.onDrawFrame(gl);
		}
	}
}
