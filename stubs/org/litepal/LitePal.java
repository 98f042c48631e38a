/*
 * Stand-in for LitePal (org.litepal), which no registry here serves: only the members that the app
 * calls, doing the work on android.database.sqlite. A table per model class, a column per field.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<>();

    public static void initialize(Context context) {
        LitePal.context = context;
        database = null;
        created.clear();
    }

    public static int count(Class<?> model) {
        return (int) DatabaseUtils.queryNumEntries(table(model), model.getSimpleName());
    }

    public static int deleteAll(Class<?> model) {
        return table(model).delete(model.getSimpleName(), null, null);
    }

    public static <T> List<T> findAll(Class<T> model) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = table(model).query(model.getSimpleName(), null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                T row = model.getDeclaredConstructor().newInstance();
                for (Field field : fields(model)) {
                    int column = cursor.getColumnIndexOrThrow(field.getName());
                    field.set(row, field.getType() == boolean.class ? (Object) (cursor.getInt(column) != 0) : cursor.getString(column));
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    /** Inserts the model's fields as a new row (LitePalSupport.save). */
    public static boolean insert(Object row) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(row.getClass())) {
                Object value = field.get(row);
                if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value);
                } else {
                    // Only String and boolean fields are mapped; a field of any other type throws
                    // ClassCastException here, whereas LitePal also stores numbers and dates.
                    values.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return table(row.getClass()).insert(row.getClass().getSimpleName(), null, values) != -1;
    }

    /**
     * A table is created on a class's first use, named by its simple name, in a fixed litepal.db;
     * real LitePal takes the database name and model list from litepal.xml.
     */
    private static SQLiteDatabase table(Class<?> model) {
        if (database == null) {
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        if (created.add(model)) {
            StringBuilder columns = new StringBuilder("id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(model)) {
                columns.append(", \"").append(field.getName()).append(field.getType() == boolean.class ? "\" INTEGER" : "\" TEXT");
            }
            database.execSQL("CREATE TABLE IF NOT EXISTS " + model.getSimpleName() + " (" + columns + ")");
        }
        return database;
    }

    private static List<Field> fields(Class<?> model) {
        List<Field> fields = new ArrayList<>();
        for (Field field : model.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
