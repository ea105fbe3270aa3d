/*
 * Does Unity's part, so the plug-in can be tried here: builds an activity in the app whose
 * application is the manifest's MyApplication, calls VelmeTro.getInstance(activity), then calls the
 * plug-in's methods by name, one a line of the file named by -Dcalls, while the main loop runs.
 * "wait N" lets N seconds pass. It prints what the game would see: the messages to Unity, the
 * plug-in's log lines and analytics events, each toast, and the activity's screen as text.
 *
 *   mvn -q test -Dtest=UnityHostExample -Dcalls=example/calls.txt
 */
package com.velmetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private Activity activity;
    private int toastsSeen = 0;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VelmeTro plugin = VelmeTro.getInstance(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("wait")) {
                runMainLoop(Long.parseLong(rest) * 1000);
                printScreen();
            } else {
                call(plugin, words[0], rest);
                runMainLoop(0);
            }
        }
        printScreen();
        plugin.service.shutdownNow();
    }

    /** As Unity's bridge does: a method by name, its arguments converted to its parameter types. */
    private static void call(VelmeTro plugin, String name, String rest) throws Exception {
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" +");
        for (Method method : VelmeTro.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name)) {
                continue;
            }
            Object[] values;
            if (types.length == 1 && types[0] == String.class) {
                values = new Object[] {rest};
            } else if (types.length == args.length) {
                values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(types[i], args[i]);
                }
            } else {
                continue;
            }
            Object result = method.invoke(plugin, values);
            if (method.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
            return;
        }
        throw new IllegalArgumentException("VelmeTro has no " + name + " taking " + args.length + " argument(s)");
    }

    private static Object convert(Class<?> type, String arg) {
        if (type == String.class) {
            return arg;
        } else if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == long.class) {
            return Long.parseLong(arg);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(arg);
        }
        throw new IllegalArgumentException("Unity passes no " + type.getSimpleName());
    }

    /** Runs posted UI work for millis of real time, so the plug-in's scheduled work comes due. */
    private void runMainLoop(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private void printScreen() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("screen: " + content.getChildCount() + " view(s) added to the content");
        for (int i = 0; i < content.getChildCount(); i++) {
            printView(content.getChildAt(i), "  ");
        }
    }

    private static void printView(View view, String indent) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName())
                .append(' ').append(size(params.width)).append(" x ").append(size(params.height));
        if (params instanceof FrameLayout.LayoutParams) {
            int gravity = ((FrameLayout.LayoutParams) params).gravity;
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            line.append(vertical == Gravity.TOP ? " top" : vertical == Gravity.BOTTOM ? " bottom" : "")
                    .append((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? " centre" : "")
                    .append(", top margin ").append(((FrameLayout.LayoutParams) params).topMargin);
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String size(int px) {
        return px == ViewGroup.LayoutParams.WRAP_CONTENT ? "wrap" : px == ViewGroup.LayoutParams.MATCH_PARENT ? "match" : px + "px";
    }
}
