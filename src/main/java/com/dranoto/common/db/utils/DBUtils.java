/*
 * Maps annotated Java classes to SQLite by reflection. The create and alter builders read a
 * columns class whose public static fields hold column names and may carry ColumnType, PrimaryKey
 * and AutoIncrement annotations. getContentValues and setFieldsFromCursor work on a model object
 * instead, using each field's Column annotation for the column name and for whether the value is
 * stored as plain text or numbers or as JSON. Reading back also needs the columns class, because
 * the SQL type comes from the field there named after the column in upper case.
 */
package com.dranoto.common.db.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.mddb.database.AutoIncrement;
import com.dranoto.mddb.database.Column;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.database.PrimaryKey;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtils {
    private static final String TAG = DBUtils.class.getSimpleName();

    /**
     * Builds CREATE TABLE name(col type,...) from every public field of the columns class,
     * inherited ones included, in the order getFields returns them, which Java does not specify.
     */
    public static String getCreateQuery(Class<?> columnsClass, String tableName) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("(");

            Field columns[] = columnsClass.getFields();

            boolean hasPrimaryKey = false;
            for (int i = 0; i < columns.length; i++) {
                // Reads a static value, so each public field must be static; an instance field
                // makes get(null) throw a NullPointerException out of this method.
                builder.append(columns[i].get(null));

                ColumnType type = columns[i].getAnnotation(ColumnType.class);
                for (Annotation a : columns[i].getDeclaredAnnotations()) {
                }

                if (type != null) {
                    builder.append(" " + type.value());
                }
                PrimaryKey primaryKeyAnnotation = columns[i].getAnnotation(PrimaryKey.class);
                // Only the first field marked PrimaryKey gets the clause, because SQLite allows
                // one PRIMARY KEY per table.
                if (primaryKeyAnnotation != null && !hasPrimaryKey) {
                    builder.append(" PRIMARY KEY");
                    hasPrimaryKey = true;
                }
                AutoIncrement autoIncrementAnnotation = columns[i].getAnnotation(AutoIncrement.class);
                if (autoIncrementAnnotation != null) {
                    // SQLite accepts AUTOINCREMENT only after INTEGER PRIMARY KEY, so an annotated
                    // column needs both.
                    builder.append(" AUTOINCREMENT");
                }

                // Commas go only between columns; fields valued _id (INTEGER, PrimaryKey) and name
                // (TEXT) give CREATE TABLE t(_id INTEGER PRIMARY KEY,name TEXT).
                if (i < columns.length - 1) builder.append(",");
            }
            builder.append(")");

            return "CREATE TABLE " + tableName + builder.toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when a field cannot be read.
        return null;
    }

    /**
     * Variant for columns classes that mark several fields with PrimaryKey: a field gets the
     * clause only when its annotation value equals forPrimaryKey.
     */
    public static String getCreateQuery(Class<?> columnsClass, String tableName, int forPrimaryKey) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("(");

            Field columns[] = columnsClass.getFields();

            for (int i = 0; i < columns.length; i++) {
                builder.append(columns[i].get(null));

                ColumnType type = columns[i].getAnnotation(ColumnType.class);

                if (type != null) {
                    builder.append(" " + type.value());
                }
                PrimaryKey primaryKeyAnnotation = columns[i].getAnnotation(PrimaryKey.class);
                if (primaryKeyAnnotation != null && primaryKeyAnnotation.value() == forPrimaryKey) {
                    builder.append(" PRIMARY KEY");
                }
                AutoIncrement autoIncrementAnnotation = columns[i].getAnnotation(AutoIncrement.class);
                if (autoIncrementAnnotation != null) {
                    builder.append(" AUTOINCREMENT");
                }
                if (i < columns.length - 1) builder.append(",");
            }
            builder.append(")");

            return "CREATE TABLE " + tableName + builder.toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns one ADD COLUMN statement for each public field, whether or not the table already has
     * it, with the type but no key or AUTOINCREMENT clauses.
     */
    public static List<String> getAlterCreateQuery(Class<?> columnsClass, String tableName) {
        try {
            List<String> alters = new ArrayList<>();

            Field columns[] = columnsClass.getFields();

            for (int i = 0; i < columns.length; i++) {
                ColumnType type = columns[i].getAnnotation(ColumnType.class);

                // For a field valued name with type TEXT this gives ALTER TABLE t ADD COLUMN name
                // TEXT;.
                alters.add("ALTER TABLE " + tableName + " ADD COLUMN " + columns[i].get(null) + (type != null ? " " + type.value() : "") + ";");
            }

            return alters;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Collects the object's Column-annotated fields into ContentValues keyed by the annotation
     * value. getDeclaredFields sees only fields of the object's own class, not inherited ones.
     * Null values are skipped, so they are left out of the values rather than written as NULL.
     */
    public static ContentValues getContentValues(Object obj) {
        try {
            ContentValues values = new ContentValues();

            Field fields[] = obj.getClass().getDeclaredFields();

            for (Field field : fields) {
                Column cAnnotation = null;

                try {
                    cAnnotation = field.getAnnotation(Column.class);
                } catch (Throwable th) {
                    // A failing annotation lookup is logged, and the field is then treated as
                    // unannotated and skipped.
                    Log.d(TAG, "getContentValues: " + field);
                    th.printStackTrace();
                }

                if (cAnnotation == null) continue;

                // Needed so private fields can be read.
                field.setAccessible(true);
                Object colValue = field.get(obj);
                if (colValue == null) continue;

                switch (cAnnotation.serializeType()) {
                    case NONE:
                        // Values that are not String, Integer, Long or String[] fall back to
                        // toString, so a Boolean true is stored as the text true.
                        if (colValue instanceof String) {
                            values.put(cAnnotation.value(), (String) colValue);
                        } else if (colValue instanceof Integer) {
                            values.put(cAnnotation.value(), (Integer) colValue);
                        } else if (colValue instanceof Long) {
                            values.put(cAnnotation.value(), (Long) colValue);
                        } else if (colValue instanceof String[]) {
                            // Each element is followed by |, so [a, b] becomes a|b| and an empty
                            // array becomes an empty string; the reader splits on | and split
                            // drops the trailing empty piece.
                            String[] arr = (String[]) colValue;
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < arr.length; i++) {
                                builder.append(arr[i].toString());
                                builder.append("|");
                            }
                            values.put(cAnnotation.value(), builder.toString());
                        } else {
                            values.put(cAnnotation.value(), colValue.toString());
                        }
                        break;
                    case JSON:
                        // Arrays must hold objects; the cast to Object[] throws for primitive
                        // arrays such as int[], which also pass isArray.
                        if (colValue.getClass().isArray()) {
                            values.put(cAnnotation.value(), JsonUtils.createJsonObject((Object[]) colValue).toString());
                        } else if (List.class.isAssignableFrom(colValue.getClass())) {
                            values.put(cAnnotation.value(), JsonUtils.createJsonObject((List) colValue).toString());
                        } else if (Map.class.isAssignableFrom(colValue.getClass())) {
                            values.put(cAnnotation.value(), JsonUtils.createJsonObject((Map) colValue).toString());
                        } else {
                            values.put(cAnnotation.value(), JsonUtils.createJsonObject(colValue).toString());
                        }
                        break;
                }
            }

            return values;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the object's Column-annotated fields from the cursor's current row, so the cursor must
     * already be positioned on a row. Columns the cursor lacks are skipped, and any field that
     * fails is printed and left as it was, so one bad column does not stop the rest.
     */
    public static void setFieldsFromCursor(Cursor cursor, Object obj, Class<?> columnsClass) {
        try {
            if (cursor == null || columnsClass == null) {
                Log.i(TAG, "setFieldsFromCursor: cursor: " + cursor + ", columnsClass: " + columnsClass);
                return;
            }

            Field fields[] = obj.getClass().getDeclaredFields();

            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Column cAnnotation = null;
                    try {
                        cAnnotation = field.getAnnotation(Column.class);
                    } catch (Throwable th) {
                        Log.d(TAG, "setFieldsFromCursor: " + field);
                        th.printStackTrace();
                    }

                    if (cAnnotation == null) continue;

                    String column = cAnnotation.value();
                    int index = cursor.getColumnIndex(column);

                    if (index < 0) continue;

                    // Finds the SQL type by upper-casing the column name, so column _id needs a
                    // public field _ID; without one, getField throws and the field is skipped.
                    // Locale.ROOT keeps locales such as Turkish from turning i into a dotted
                    // capital.
                    Field columnField = columnsClass.getField(column.toUpperCase(Locale.ROOT));
                    ColumnType columnType = null;
                    try {
                        // A columns field without ColumnType gives null here, so the switch below
                        // throws and the field is skipped.
                        columnType = columnField.getAnnotation(ColumnType.class);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        continue;
                    }

                    Class<?> type = field.getType();
                    switch (cAnnotation.serializeType()) {
                        case NONE:
                            switch (columnType.value()) {
                                case TEXT:
                                    // Enum fields hold the constant's name; valueOf throws for an
                                    // unknown name, leaving the field unchanged.
                                    if (type.isEnum()) {
                                        Method valueOf = type.getMethod("valueOf", String.class);
                                        String enumStrVal = cursor.getString(index);
                                        if (enumStrVal != null) {
                                            field.set(obj, valueOf.invoke(null, enumStrVal));
                                        }
                                    } else if (type.isArray()) {
                                        String enumStrVal = cursor.getString(index);
                                        if (enumStrVal != null) {
                                            // Reverses the | joining in getContentValues; the
                                            // empty string needs its own case because split would
                                            // return one empty element rather than none.
                                            field.set(obj, enumStrVal.isEmpty() ? new String[0] : enumStrVal.split("\\|"));
                                        }
                                    } else {
                                        // A SQL NULL sets the field to null; a field that is not a
                                        // String makes set throw, and it is skipped.
                                        field.set(obj, cursor.getString(index));
                                    }
                                    break;
                                case INTEGER:
                                    // Only boxed Long and Integer fields are filled; primitive
                                    // long or int fields are left untouched, and the isNull checks
                                    // keep a boxed field null for SQL NULL.
                                    if (type.equals(Long.class)) {
                                        if (!cursor.isNull(index))
                                            field.set(obj, cursor.getLong(index));
                                    } else if (type.equals(Integer.class)) {
                                        if (!cursor.isNull(index))
                                            field.set(obj, cursor.getInt(index));
                                    }
                                    break;
                                case REAL:
                                    // Only boxed Float and Double fields are filled. The isNull
                                    // check keeps them null, not 0.0, for SQL NULL.
                                    if (type.equals(Float.class)) {
                                        if (!cursor.isNull(index))
                                            field.set(obj, cursor.getFloat(index));
                                    } else if (type.equals(Double.class)) {
                                        if (!cursor.isNull(index))
                                            field.set(obj, cursor.getDouble(index));
                                    }
                                    break;
                            }
                            break;
                        case JSON:
                            // JSON text is decoded by the field's declared type: List, Map, or any
                            // other object built by JsonUtils.createObject.
                            String jsonVal = cursor.getString(index);
                            if (jsonVal != null) {
                                if (List.class.isAssignableFrom(field.getType())) {
                                    // The element type comes from the field's generic signature,
                                    // so List<Tag> gives Tag; a raw List field fails this cast and
                                    // is skipped.
                                    Class listType = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];

                                    // Interface types get an ArrayList; a concrete list type must
                                    // have a no-argument constructor.
                                    List target = field.getType().isInterface() ? new ArrayList<>() : (List) field.getType().newInstance();
                                    field.set(obj, JsonUtils.createList(new JSONArray(jsonVal), listType, target));
                                } else if (Map.class.isAssignableFrom(field.getType())) {
                                    Class<?> valueType = null;
                                    // The value type is the second type argument, so Map<Long,
                                    // String> gives String; a raw Map leaves it null, and that
                                    // null is passed to putValue.
                                    ParameterizedType parameterizedType = field.getGenericType() instanceof ParameterizedType ? (ParameterizedType) field.getGenericType() : null;
                                    if (parameterizedType != null && parameterizedType.getActualTypeArguments() != null && parameterizedType.getActualTypeArguments().length > 1) {
                                        valueType = (Class<?>) parameterizedType.getActualTypeArguments()[1];
                                    }

                                    Map target = field.getType().isInterface() ? new HashMap<>() : (Map) field.getType().newInstance();

                                    JSONObject jsonObject = new JSONObject(jsonVal);

                                    field.set(obj, JsonUtils.putValue(jsonObject, target, valueType));
                                } else {
                                    field.set(obj, JsonUtils.createObject(field.getType(), new JSONObject(jsonVal)));
                                }
                            }
                            break;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
