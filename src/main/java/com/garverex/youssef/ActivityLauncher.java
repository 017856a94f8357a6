/*
 * Resolves a class by simple name inside the calling activity's package and runs it. An Activity
 * subclass is started through LifecycleHelper. Any other class is instantiated and each of its
 * declared methods named runIntent is called with the activity. Lookup, instantiation and access
 * failures are dropped silently, so an unknown name does nothing.
 */
package com.garverex.youssef;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchActivityByName(Activity activity, String realName, String label) {
        // Example: package com.garverex.youssef and realName "Foo" give com.garverex.youssef.Foo,
        // so realName must not carry its own package prefix.
        String fullClass = activity.getPackageName() + "." + realName;
        try {
            Class<?> target = Class.forName(fullClass);
            if (Activity.class.isAssignableFrom(target)) {
                Intent intent = new Intent(activity, target);
                // With CLEAR_TOP, if the target already runs in the task, the activities above it
                // are finished instead of a new copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // beforeNavigation runs first, and navigate is then given a StartActivityTask that
                // holds the prepared intent.
                LifecycleHelper.beforeNavigation();
                LifecycleHelper.navigate(activity, new StartActivityTask(activity, intent));
                return;
            }
            // This needs an accessible no-argument constructor; otherwise InstantiationException
            // or IllegalAccessException is caught below and nothing runs.
            Object instance = target.newInstance();
            Method[] methods = target.getDeclaredMethods();
            for (Method method : methods) {
                // Methods are matched by name only, so each declared overload named runIntent is
                // called with the activity. An exception thrown inside one is dropped and the loop
                // goes on, but an IllegalAccessException leaves the loop through the outer catch.
                if (method.getName().equals("runIntent")) {
                    try {
                        method.invoke(instance, activity);
                    } catch (InvocationTargetException e) {
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
    }
}
