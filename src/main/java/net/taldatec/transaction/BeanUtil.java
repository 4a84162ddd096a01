/*
 * Copies or merges field values between two objects by reflection, matching fields by name. copyTo
 * works on public fields and lets reflection errors escape. updateFrom and setFrom work on the
 * target class's own declared fields and skip any field that fails. They temporarily open private
 * fields and reset them afterwards.
 */
package net.taldatec.transaction;

import java.lang.reflect.Field;

/**
 * helper for copying bean attributes
 */
public class BeanUtil {

	/**
	 * If the source has a public field with no public field of the same name on the target,
	 * getField throws NoSuchFieldException and the copy stops part way.
	 */
	public static void copyTo(Object from, Object to) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		for (Field fc : from.getClass().getFields()) {
			Field field = to.getClass().getField(fc.getName());
			if (field == null)
				continue;
			boolean fieldAccessible = fc.isAccessible();
			if (!fieldAccessible)
				fc.setAccessible(true);
			boolean fieldToAccessible = field.isAccessible();
			if (!fieldToAccessible)
				field.setAccessible(true);
			field.set(to, fc.get(from));
			if (!fieldToAccessible)
				field.setAccessible(fieldToAccessible);
			if (!fieldAccessible)
				fc.setAccessible(fieldAccessible);
		}
	}

	public static boolean updateFrom(Object to, Object from) {
		return updateFrom(to, from, false);
	}

	/**
	 * Merges from into to, skipping the field "id". Strings are trimmed first, and blank strings
	 * count as null. Returns true if any field changed. Example: a target of " Bob" and a source
	 * of "Bob " compare equal, so nothing is written. A source of " Ann " overwrites the target
	 * with "Ann".
	 */
	public static boolean updateFrom(Object to, Object from, boolean debug) {
		boolean change = false;
		for (Field toField : to.getClass().getDeclaredFields()) {
			try {
				if (toField.getName().equals("id"))
					continue;
				Field fromField = from.getClass().getDeclaredField(toField.getName());
				boolean toAccessible = toField.isAccessible();
				if (!toAccessible)
					toField.setAccessible(true);
				boolean fromAccessible = fromField.isAccessible();
				if (!fromAccessible)
					fromField.setAccessible(true);
				Object t = toField.get(to);
				Object f = fromField.get(from);
				if (f != null && f instanceof String) {
					String s = (String) f;
					s = s.trim();
					if (s.isEmpty())
						f = null;
					else
						f = s;
				}

				if (t != null && t instanceof String) {
					String s = (String) t;
					s = s.trim();
					if (s.isEmpty())
						t = null;
					else
						t = s;
				}

				if (t == null) {
					if (f != null) {
						toField.set(to, f);
						if (debug)
							System.err.println("1CHANGE " + toField.getName() + " " + t + " " + f);
						change = true;
					}
				} else {
					if (f != null) {
						// A non-null value whose class lies outside java.* is merged field by
						// field in place rather than replaced.
						if (!t.getClass().getName().startsWith("java.")) {
							if (updateFrom(t, f, debug))
								change = true;
						} else {
							if (!t.equals(f)) {
								toField.set(to, f);
								if (debug)
									System.err.println("2CHANGE " + toField.getName() + " " + t + " " + f);
								change = true;
							}
						}
					} else {
						// A null or blank source value clears the target field.
						toField.set(to, f);
						if (debug)
							System.err.println("3CHANGE " + toField.getName() + " " + t + " " + f);
						change = true;
					}
				}
				if (!toAccessible)
					toField.setAccessible(toAccessible);
				if (!fromAccessible)
					fromField.setAccessible(fromAccessible);
			} catch (Exception ignore) {}
		}
		return change;
	}

	/**
	 * Overwrites every declared field that has a same-named field on the source, including id and
	 * null values, without comparing them.
	 */
	public static void setFrom(Object to, Object from) {
		for (Field toField : to.getClass().getDeclaredFields()) {
			try {
				Field fromField = from.getClass().getDeclaredField(toField.getName());
				boolean toAccessible = toField.isAccessible();
				if (!toAccessible)
					toField.setAccessible(true);
				boolean fromAccessible = fromField.isAccessible();
				if (!fromAccessible)
					fromField.setAccessible(true);
				Object f = fromField.get(from);
				toField.set(to, f);
				if (!toAccessible)
					toField.setAccessible(toAccessible);
				if (!fromAccessible)
					fromField.setAccessible(fromAccessible);
			} catch (Exception e) {
			}
		}
	}
}
