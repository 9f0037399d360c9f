/*
 * Saves an object by Java serialization to a file named after its runtime class, and loads or
 * deletes it by class. Errors are logged rather than thrown, and load falls back to a fresh
 * instance when there is no readable file.
 */
package cn.m4399.single;

import cn.m4399.single.support.Logger;
import cn.m4399.single.support.Sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serializable object per class in the SDK's data directory.
 */
public class LocalStore {
    private static File fileOf(Class<?> clazz) {
        // Keyed by the full class name, e.g. a.b.Foo becomes a.b.Foo.dat. save and load therefore
        // meet only when load is given the object's exact runtime class, not a supertype.
        return new File(Sdk.getDataDir(), clazz.getName() + ".dat");
    }

    public static void save(Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(object.getClass())))) {
            out.writeObject(object);
        } catch (Exception e) {
            Logger.error("Save %s failed, %s", object.getClass().getName(), e.getMessage());
        }
    }

    /**
     * Gives a new empty object when none is stored or it cannot be read.
     */
    public static Object load(Class<?> clazz) {
        File file = fileOf(clazz);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return in.readObject();
            } catch (Exception e) {
                Logger.error("Load %s failed, %s", clazz.getName(), e.getMessage());
            }
        }
        try {
            // Needs an accessible no-argument constructor; otherwise null is returned, so callers
            // must handle null.
            return clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static void remove(Class<?> clazz) {
        fileOf(clazz).delete();
    }
}
