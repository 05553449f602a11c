/*
 * Converts objects to org.json trees and back by reflection over declared fields. Serialising
 * wraps each object as {canonical class name: fields} and recurses through getValue into arrays,
 * lists, maps and nested objects, while Strings, wrappers and enums pass through unchanged.
 * Reading back, createObject unwraps the first object-valued key, builds the instance with its
 * no-argument constructor and fills fields by name. Scalars are converted through SET_FIELDS,
 * which is indexed in step with PRIMITIVE_WRAPPER_CLASSES. Most failures are printed and give
 * partial or null results rather than exceptions.
 */
package com.dranoto.common.json.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantCast", "unchecked"})
public class JsonUtils {

	private static final String TAG = "JsonUtils";

	// These types are written to JSON as they are. The array is also the lookup table for
	// SET_FIELDS: index i here selects converter i there.
	private static final Class<?>[] PRIMITIVE_WRAPPER_CLASSES = new Class<?>[]{
		String.class,
		Character.class,
		Boolean.class,
		Byte.class,
		Short.class,
		Integer.class,
		Long.class,
		Float.class,
		Double.class
	};

	// Same order as PRIMITIVE_WRAPPER_CLASSES.
	private static final SetField[] SET_FIELDS = new SetField[]{
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				declaredField.set(object, value.toString());
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				// Only the first character is kept, and an empty string throws.
				declaredField.set(object, Character.valueOf(value.toString().charAt(0)));
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				// Boolean.valueOf gives true only for the text true, ignoring case; any other text
				// gives false.
				declaredField.set(object, Boolean.valueOf(value.toString()));
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				// Because the text is parsed, a Double such as 1.5 throws NumberFormatException
				// here, as it does in the Short, Integer and Long converters.
				declaredField.set(object, Byte.valueOf(value.toString()));
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				declaredField.set(object, Short.valueOf(value.toString()));
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				declaredField.set(object, Integer.valueOf(value.toString()));
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				declaredField.set(object, Long.valueOf(value.toString()));
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				declaredField.set(object, Float.valueOf(value.toString()));
			}
		},
		new SetField() {
			@Override
			public void setField(Field declaredField, Object object, Object value) throws IllegalAccessException {
				declaredField.set(object, Double.valueOf(value.toString()));
			}
		}
	};

	// Stores value into the field on object after converting it to that field's type.
	private interface SetField {

		void setField(Field declaredField, Object object, Object value) throws IllegalAccessException;

	}

	// Output has the form {"canonical.ClassName": {field: value}}. It covers only fields declared
	// on that class, not inherited ones, and null and static fields are left out. A failure returns
	// whatever was built so far.
	public static JSONObject createJsonObject(Object object) {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject mainNode = new JSONObject();
			Class<?> sootClass = object.getClass();
			jsonObject.put(sootClass.getCanonicalName(), mainNode);
			for (Field field : sootClass.getDeclaredFields()) {
				// setAccessible lets private fields be read.
				field.setAccessible(true);
				Object sootObject = field.get(object);
				if (sootObject != null && !Modifier.isStatic(field.getModifiers())) {
					putValue(mainNode, sootObject, field.getName());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	private static void putValue(JSONObject mainNode, Object sootObject, String name) throws JSONException {
		mainNode.put(name, getValue(sootObject));
	}

	// Scalars are checked first, then arrays, lists and maps. Any other object becomes a nested
	// wrapped object, so a bean field appears as {ClassName: {...}} inside its parent.
	private static Object getValue(Object sootObject) {
		if (sootObject.getClass().isPrimitive() ||
			sootObject.getClass().isEnum() ||
			Arrays.asList(PRIMITIVE_WRAPPER_CLASSES).contains(sootObject.getClass())) {
			return sootObject;
		} else if (sootObject.getClass().isArray()) {
			return createJsonObject((Object[]) sootObject);
		} else if (sootObject instanceof List) {
			return createJsonObject((List) sootObject);
		} else if (sootObject instanceof Map) {
			return createJsonObject((Map) sootObject);
		} else {
			return createJsonObject(sootObject);
		}
	}

	// Elements are converted one by one in order, so an array of beans becomes a JSON array of
	// wrapped objects.
	public static JSONArray createJsonObject(Object[] sootObjects) {
		JSONArray jsonArray = new JSONArray();
		for (Object sootObject : sootObjects) {
			jsonArray.put(getValue(sootObject));
		}

		return jsonArray;
	}

	public static JSONArray createJsonObject(List sootObjects) {
		return createJsonObject(sootObjects.toArray());
	}

	// Keys become strings via toString, so distinct keys with the same text overwrite each other.
	// An entry that fails is printed and skipped.
	public static JSONObject createJsonObject(Map sootObjects) {
		JSONObject jsonObject = new JSONObject();
		for (Object key : sootObjects.keySet()) {
			try {
				putValue(jsonObject, sootObjects.get(key), key.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}

	// Expects the wrapper form produced by createJsonObject. The first key holding a JSONObject is
	// taken as the field data whatever its name, and the other keys are ignored. Returns null when
	// there is no such key or construction fails, for example when the class has no no-argument
	// constructor.
	public static Object createObject(Class<?> sootClass, JSONObject jsonObject) {
		try {
			Iterator<String> keyIterator = jsonObject.keys();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				Object value = jsonObject.get(key);
				if (value instanceof JSONObject) {
					JSONObject json = (JSONObject) value;
					Constructor<?> constructor = sootClass.getDeclaredConstructor();
					constructor.setAccessible(true);
					Object object = constructor.newInstance();
					createObject(sootClass, json, object);
					return object;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	// Each key must name a field declared on sootClass itself. The first key that does not, or any
	// other exception, stops the loop, so fields for later keys stay unset.
	public static void createObject(Class<?> sootClass, JSONObject jsonObject, Object object) {
		try {
			Iterator<String> keyIterator = jsonObject.keys();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				Object value = jsonObject.get(key);
				Field declaredField = sootClass.getDeclaredField(key);
				declaredField.setAccessible(true);
				if (value instanceof JSONArray) {
					// componentType is null for a non-array field, but it is only used in the
					// array branch.
					Class<?> componentType = declaredField.getType().getComponentType();
					JSONArray json = (JSONArray) value;
					if (declaredField.getType().isArray()) {
						declaredField.set(object, createArray(componentType, json));
					}
					if (List.class.isAssignableFrom(declaredField.getType())) {
						Type genericType = declaredField.getGenericType();
						// The field must be declared with a type argument such as List<Foo>,
						// because the element class is read from it.
						ParameterizedType type = (ParameterizedType) genericType;
						Class<?> actualTypeArgument = (Class<?>) type.getActualTypeArguments()[0];
						List list;
						// An interface type such as List gets an ArrayList; a concrete class is
						// created with its no-argument constructor.
						if (declaredField.getType().isInterface()) {
							list = new ArrayList();
						} else {
							list = (List) declaredField.getType().newInstance();
						}
						createList(json, actualTypeArgument, list);
						declaredField.set(object, list);
					}
				} else if (value instanceof JSONObject) {
					if (Map.class.isAssignableFrom(declaredField.getType())) {
						Map map;
						if (declaredField.getType().isInterface()) {
							map = new HashMap();
						} else {
							map = (Map) declaredField.getType().newInstance();
						}
						// Passing no element class copies the JSON values into the map unchanged.
						map = putValue((JSONObject) value, map, (Class<?>) null);
						declaredField.set(object, map);
					} else {
						// A nested object is expected in wrapper form, which matches getValue's
						// output for beans.
						Object obj = createObject(declaredField.getType(), (JSONObject) value);
						declaredField.set(object, obj);
					}
				} else {
					if (declaredField.getType().isPrimitive()) {
						// Field.set only unboxes and widens, and read-back text gives Integer, Double
						// or String, so the value goes through the converter of the field's wrapper
						// class (the class of a one-element array's default value).
						Class<?> wrapperClass = Array.get(Array.newInstance(declaredField.getType(), 1), 0).getClass();
						// For an int field read back as Integer 7, wrapperClass is Integer at
						// index 5, so Integer.valueOf("7") is set.
						SET_FIELDS[Arrays.asList(PRIMITIVE_WRAPPER_CLASSES).indexOf(wrapperClass)].setField(declaredField, object, value);
					} else if (Arrays.asList(PRIMITIVE_WRAPPER_CLASSES).contains(declaredField.getType())) {
						// A wrapper or String field uses the converter at the same index, so a
						// Long field read back as Integer 3 is set to Long 3.
						int indexOf = Arrays.asList(PRIMITIVE_WRAPPER_CLASSES).indexOf(declaredField.getType());
						SetField setField = SET_FIELDS[indexOf];
						setField.setField(declaredField, object, value);
					} else {
						if (declaredField.getType().isEnum()) {
							// The JSON value is passed to valueOf(String), so it must be the
							// constant's name as a String.
							Method valueOfMethod = declaredField.getType().getMethod("valueOf", String.class);
							declaredField.set(object,
								valueOfMethod.invoke(null, value));
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Fills the given list and returns it. An element whose getJSONObject call fails is added as
	// it is rather than dropped. Reflection failures are printed and leave that element out.
	public static List createList(JSONArray json, Class<?> actualTypeArgument, List list) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			try {
				if (actualTypeArgument.isPrimitive()) {
					list.add(json.get(i));
				} else if (Arrays.asList(PRIMITIVE_WRAPPER_CLASSES).contains(actualTypeArgument)) {
					// Read-back text gives Integer, Long or Double, so a number element is parsed by
					// its declared class, as the field converters do.
					list.add(Number.class.isAssignableFrom(actualTypeArgument) ? actualTypeArgument.getMethod("valueOf", String.class).invoke(null, json.get(i).toString()) : json.get(i));
				} else if (actualTypeArgument.isEnum()) {
					Method valueOfMethod = actualTypeArgument.getMethod("valueOf", String.class);
					list.add(valueOfMethod.invoke(null, json.get(i)));
				} else {
					// A bean element is expected in wrapper form, which createObject(Class,
					// JSONObject) unwraps.
					Object jsonObject = createObject(actualTypeArgument, json.getJSONObject(i));
					list.add(jsonObject);
				}
			} catch (JSONException e) {
				list.add(json.get(i));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	// Elements are stored exactly as json.get returns them. componentType must therefore be a
	// reference type that accepts those values, such as String for an array of strings.
	public static Object[] createArray(Class<?> componentType, JSONArray json) throws JSONException {
		Object array = Array.newInstance(componentType, json.length());
		Object[] objectArray = (Object[]) array;
		for (int i = 0; i < objectArray.length; i++) {
			objectArray[i] = json.get(i);
		}
		return objectArray;
	}

	// With no element class, or a primitive one, values are copied unchanged. Otherwise each value
	// must be a wrapped JSONObject and is rebuilt with createObject. Failed JSON lookups are
	// printed and that entry is skipped.
	public static Map putValue(JSONObject json, Map map, Class<?> actualTypeArgument) {
		if (actualTypeArgument == null ||
			actualTypeArgument.isPrimitive()) {
			@SuppressWarnings("unchecked") Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					map.put(key, json.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			@SuppressWarnings("unchecked") Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					map.put(key, createObject(actualTypeArgument, (JSONObject) json.get(key)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

}
