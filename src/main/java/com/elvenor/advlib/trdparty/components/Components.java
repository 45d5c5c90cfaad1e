package com.elvenor.advlib.trdparty.components;

import android.content.Context;

/**
 * Finds the third-party components that this build carries, by name.
 */
public class Components {
    private static final Components sInstance = new Components();

    public static Components getInstance() {
        return sInstance;
    }

    /**
     * @return the component class called name in this package, made with context, or null when
     * there is none
     */
    public Object newComponentsInstance(String name, Context context) throws ReflectiveOperationException {
        Class<?> component;
        try {
            component = Class.forName(Components.class.getPackage().getName() + "." + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return component.getConstructor(Context.class).newInstance(context);
    }
}
