/*
 * Value predicates behind the single isMatch method. RangeConditions accepts a value that is at
 * least every lower bound and at most every upper bound. SimpleConditions accepts a value equal to
 * one of its allowed values, and accepts everything when none are set. Both keep their conditions
 * in HashSets, so repeated conditions collapse.
 */
package com.allaza.AGEphone.Helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public interface Conditions<T> {
	boolean isMatch(T valueToCheck);

	/**
	 * With no bounds every value matches, and a lower bound above an upper bound matches nothing.
	 * Example: lower 3 and upper 7 accept 5 but reject 8, because 7.compareTo(8) < 0.
	 */
	public static class RangeConditions<T extends Comparable<T>> implements Conditions<T> {
		Set<T> conditionGreaterValues = new HashSet<T>();
		Set<T> conditionLessValues = new HashSet<T>();

		public void clear() {
			conditionGreaterValues.clear();
			conditionLessValues.clear();
		}

		/**
		 * // >=
		 *
		 * @param conditionGreaterValue
		 */
		public void addGreaterCondition(T conditionGreaterValue) {
			conditionGreaterValues.add(conditionGreaterValue);
		}

		/**
		 * // <=
		 *
		 * @param conditionLessValue
		 */
		public void addLessCondition(T conditionLessValue) {
			conditionLessValues.add(conditionLessValue);
		}

		@Override
		public boolean isMatch(T valueToCheck) {
			boolean isMatch = true;

			final Iterator<T> greaterIterator = conditionGreaterValues.iterator();
			while (greaterIterator.hasNext()) {
				T value = greaterIterator.next();
				// A bound greater than the value breaks the inclusive lower limit; the loop keeps
				// going after a failure, so every bound's compareTo runs.
				if (value.compareTo(valueToCheck) > 0) {
					isMatch = false;
				}
			}

			final Iterator<T> lessIterator = conditionLessValues.iterator();
			while (lessIterator.hasNext()) {
				T value = lessIterator.next();
				if (value.compareTo(valueToCheck) < 0) {
					isMatch = false;
				}
			}

			return isMatch;
		}
	}

	public static class SimpleConditions<T> implements Conditions<T> {
		Set<T> conditionValues = new HashSet<T>();

		public SimpleConditions(T conditionValue) {
			set(conditionValue);
		}

		public SimpleConditions(T... conditionValues) {
			set(conditionValues);
		}

		/**
		 * simple exact value matching
		 *
		 * @param conditionValue
		 */
		public void set(T conditionValue) {
			conditionValues.clear();
			// A null value leaves the set empty, which isMatch treats as matching everything.
			if (conditionValue != null) {
				conditionValues.add(conditionValue);
			}
		}

		/**
		 * simple exact value matching, provides this semantic as shortcut for no conditions
		 *
		 * @param conditionValues
		 */
		public void set(T... conditionValues) {
			this.conditionValues.clear();
			// A null or empty array also leaves no conditions, so every value is accepted.
			if (conditionValues != null && conditionValues.length > 0) {
				this.conditionValues.addAll(Arrays.asList(conditionValues));
			}
		}

		public void clear() {
			conditionValues.clear();
		}

		/**
		 * Example: with allowed values {1, 2}, 2 matches and 3 does not; after clear(), 3 matches
		 * too.
		 */
		@Override
		public boolean isMatch(T valueToCheck) {
			boolean isMatch = true;

			// in case of no condition, everything will be accepted = that allows us to get rid of a special "no condition" check everywhere :)
			if (!conditionValues.isEmpty()) {
				if (!conditionValues.contains(valueToCheck)) {
					isMatch = false;
				}
			}

			return isMatch;
		}

	}
}
