/*
 * Looks up string, drawable, layout and animation resources by name at runtime, through one shared
 * instance that holds a Context. init must be called before the getters do any work. Until then
 * each getter returns its empty default, "" or null. Each getter turns a name into an id with
 * getResourceId in the Context's own package and then loads the resource from that Context's
 * Resources.
 */
package com.BrivoBex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

public class ResHelper {
    /**
     * One instance is shared across the process; init swaps in a new Context instead of making a
     * second instance.
     */
    private static ResHelper resHelper;
    private Context context;

    private ResHelper(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (resHelper == null) {
            resHelper = new ResHelper(context);
        } else {
            resHelper.context = context;
        }
    }

    /**
     * If called before init, this creates an instance with a null Context, so every getter fails
     * checkInit until init supplies one.
     */
    public static ResHelper getInstances() {
        if (resHelper == null) {
            resHelper = new ResHelper(null);
        }

        return resHelper;
    }

    // Looks up a resource id in the given package; returns 0 if the package is not found.
    public int getResourceId(Context context, String name, String type, String packageName) {
        int i = 0;

        PackageManager packageManager =context.getPackageManager();
        Resources resources;
        try {
            resources = packageManager.getResourcesForApplication(packageName);
            i = resources.getIdentifier(name, type, packageName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The id stays 0 here, which getString and getDrawable treat as "not found".
            e.printStackTrace();
        }

        return i;

    }


    /**
     * Reports a missing Context by printing a stack trace and returning false rather than
     * throwing, so callers fall back to their defaults.
     */
    private boolean checkInit() {
        boolean rc = true;
        try {
            if (context == null) throw new Exception("ResHelper is not init");
        } catch (Exception e) {
            e.printStackTrace();
            rc = false;
        }
        return rc;
    }

    public String getString(String s) {
        String returnString = "";
        if (checkInit()) {
            int id = getResourceId(context,s, "string", context.getPackageName());
            Resources resources = context.getResources();
            // A name with no string resource gets 0 and keeps the empty default.
            if (id != 0) returnString = resources.getString(id);
        }
        return returnString;
    }

    public Drawable getDrawable(String s) {
        Drawable drawable = null;
        if (checkInit()) {
            int id = getResourceId(context,s, "drawable", context.getPackageName());
            Resources resources = context.getResources();
            // As in getString, a zero id leaves the default, here null.
            if (id != 0) drawable = resources.getDrawable(id);
        }

        return drawable;
    }

    public XmlResourceParser getLayout(String s) {
        XmlResourceParser xml = null;
        if (checkInit()) {
            int id = getResourceId(context,s, "layout", context.getPackageName());
            Resources resources = context.getResources();
            xml = resources.getLayout(id);
        }

        return xml;
    }

    public XmlResourceParser getAnimation(String s) {
        XmlResourceParser anime = null;
        if (checkInit()) {
            int id = getResourceId(context,s, "anim", context.getPackageName());
            Resources resources = context.getResources();
            anime = resources.getAnimation(id);
        }

        return anime;
    }

}
