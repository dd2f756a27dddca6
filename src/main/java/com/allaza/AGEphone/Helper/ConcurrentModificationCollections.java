/*
 * Provides a set and unique lists that stay usable while they are changed during iteration. The
 * set queues additions and removals in two side sets and answers size and contains from the base
 * set plus that queue. It applies the queue only in writeBackChanges, which iterator() runs before
 * copying the elements into a snapshot. The lists pair an ArrayList for order with a HashSet for
 * uniqueness. Each list iterator registers a weak reference with its list, receives the index of
 * every later append or removal through onElementGotAdded and onElementGotDeleted, and unregisters
 * once next() has returned the last element.
 */
package com.allaza.AGEphone.Helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * ConcurrentModification proof list and set implementations
 */
public class ConcurrentModificationCollections {

	/**
	 * ConcurrentModification proof, deferring, HashSet implementation
	 *
	 * @param <T>
	 */
	public static class ConcurrentModificationHashSet<T> extends HashSet<T> {
		private static final long serialVersionUID = 8727887613992738967L;
		private static final String LOG_TAG = "ConcurrentModificationHashSet";
		/**
		 * Objects added since the last write-back that are absent from the base set; add only
		 * queues an object here when the base set lacks it, so this set never overlaps the base
		 * set.
		 */
		private final Set<T> entriesToAdd = new HashSet<T>();
		/**
		 * Base-set members hidden until the next write-back. remove only marks objects the base
		 * set holds, so this is always a subset of the base set and disjoint from entriesToAdd. It
		 * is typed Object because remove accepts any Object.
		 */
		private final Set<Object> entriesToRemove = new HashSet<Object>();

		/**
		 * Changes only the queues: for a base-set member it just cancels a pending removal,
		 * otherwise it queues the object once. Returns true only when visible membership changed;
		 * for example with base {a}, remove(a) then add(a) empties entriesToRemove and returns
		 * true, while a second add(a) returns false.
		 */
		@Override
		public boolean add(T object) {
			boolean changeHappened = false;

			if (super.contains(object)) {
				if (entriesToRemove.contains(object)) {
					changeHappened = true;
					entriesToRemove.remove(object);
				}

			} else {
				if (!entriesToAdd.contains(object)) {
					changeHappened = true;
					entriesToAdd.add(object);
				}
			}

			return changeHappened;
		}

		/**
		 * Returns true when at least one element changed visible membership, not only when all
		 * did.
		 */
		@Override
		public boolean addAll(Collection<? extends T> collection) {
			boolean everythingAdded = false;

			for (T object : collection) {
				if (add(object)) {
					everythingAdded = true;
				}
			}

			return everythingAdded;
		}

		/**
		 * Mirrors add: a base-set member is marked for removal once, while an object that is only
		 * queued for addition is dropped from entriesToAdd. Returns true only when the object was
		 * visible before the call.
		 */
		@Override
		public boolean remove(Object object) {
			boolean changeHappened = false;

			if (super.contains(object)) {
				if (!entriesToRemove.contains(object)) {
					changeHappened = true;
					entriesToRemove.add(object);
				}

			} else {
				if (entriesToAdd.contains(object)) {
					changeHappened = true;
					entriesToAdd.remove(object);
				}
			}

			return changeHappened;
		}

		/**
		 * Returns true when at least one remove call changed membership.
		 */
		@Override
		public boolean removeAll(Collection<?> collection) {
			boolean everythingDeleted = false;

			for (Object object : collection) {
				if (remove(object)) {
					everythingDeleted = true;
				}
			}

			return everythingDeleted;
		}

		/**
		 * Correct only because of the two queue invariants: removals are counted in the base size
		 * and additions are not. Example: base {a, b}, remove(b), add(c) gives 2 - 1 + 1 = 2.
		 */
		@Override
		public int size() {
			return super.size() - entriesToRemove.size() + entriesToAdd.size();
		}

		@Override
		public boolean isEmpty() {
			return (size() == 0);
		}

		/**
		 * An object is visible when it is in the base set and not marked, or when it is queued for
		 * addition; both cases cannot hold at once because queued additions are never base
		 * members.
		 */
		@Override
		public boolean contains(Object object) {
			return (super.contains(object) && !entriesToRemove.contains(object)) || entriesToAdd.contains(object);
		}

		/**
		 * Unlike add and remove, clearing applies immediately to the base set and discards any
		 * pending queue.
		 */
		@Override
		public void clear() {
			entriesToAdd.clear();
			entriesToRemove.clear();
			super.clear();
		}

		// applies the deferred additions and removals to the underlying set
		public void writeBackChanges() {
			// Uses super.add and super.remove so the base set changes directly instead of going
			// back through the deferring overrides. Since the two queues are disjoint, applying
			// additions before removals gives the same result as the reverse order.
			final Iterator<T> entryToAddIterator = entriesToAdd.iterator();
			while (entryToAddIterator.hasNext()) {
				T entryToAdd = entryToAddIterator.next();
				super.add(entryToAdd);
			}
			entriesToAdd.clear();

			final Iterator<Object> entryToRemoveIterator = entriesToRemove.iterator();
			while (entryToRemoveIterator.hasNext()) {
				Object entryToRemove = entryToRemoveIterator.next();
				super.remove(entryToRemove);
			}
			entriesToRemove.clear();
		}

		@Override
		public Iterator<T> iterator() {
			// commit the pending changes, then iterate a copy so later write-backs cannot disturb it
			writeBackChanges();
			final ArrayList<T> snapshot = new ArrayList<T>(super.size());
			final Iterator<T> baseIterator = super.iterator();
			while (baseIterator.hasNext()) {
				snapshot.add(baseIterator.next());
			}
			// Removing through this iterator drops the element from the snapshot and then queues
			// it through the deferring remove, so the base set only changes at the next
			// write-back. Calling remove before next makes the ArrayList iterator throw
			// IllegalStateException.
			final Iterator<T> snapshotIterator = snapshot.iterator();
			return new Iterator<T>() {
				private T lastReturned;

				@Override
				public boolean hasNext() {
					return snapshotIterator.hasNext();
				}

				@Override
				public T next() {
					lastReturned = snapshotIterator.next();
					return lastReturned;
				}

				@Override
				public void remove() {
					snapshotIterator.remove();
					ConcurrentModificationHashSet.this.remove(lastReturned);
				}
			};
		}

		/**
		 * Debug helper that logs the base set and both queues under fixed tags, printing each
		 * element with toString.
		 */
		@SuppressWarnings("unused")
		private void printState() {
			ManagedLog.debugPrintTagged(LOG_TAG, "ActionButton", "printing state:");

			ManagedLog.debugPrintTagged(LOG_TAG, "ActionButton", "base objects:");
			final Iterator<T> baseIterator = super.iterator();
			while (baseIterator.hasNext()) {
				ManagedLog.debugPrintTagged(LOG_TAG, "ActionButton", baseIterator.next().toString());
			}

			ManagedLog.debugPrintTagged(LOG_TAG, "ActionButton", "objects to add:");
			final Iterator<T> toAddIterator = entriesToAdd.iterator();
			while (toAddIterator.hasNext()) {
				ManagedLog.debugPrintTagged(LOG_TAG, "ActionButton", toAddIterator.next().toString());
			}

			ManagedLog.debugPrintTagged(LOG_TAG, "ActionButton", "objects to remove:");
			final Iterator<Object> toRemoveIterator = entriesToRemove.iterator();
			while (toRemoveIterator.hasNext()) {
				ManagedLog.debugPrintTagged(LOG_TAG, "ActionButton", toRemoveIterator.next().toString());
			}
		}
	}

	/**
	 * ConcurrentModification proof Unique List implementation
	 * (active iterators get informed about additions and removals)
	 *
	 * @param <T>
	 */
	abstract static public class ConcurrentModificationUniqueList<T> implements Iterable<T> {
		private static final String LOG_TAG = "ConcurrentModificationList";
		/**
		 * Holds the elements in insertion order; every index passed to iterators refers to a
		 * position in this list.
		 */
		protected ArrayList<T> wrappedList = new ArrayList<T>();
		/**
		 * Mirrors wrappedList for constant-time membership checks and uniqueness, so every change
		 * must update both collections together.
		 */
		protected Set<T> elementSet = new HashSet<T>();
		/**
		 * Weak references let an abandoned iterator be garbage collected. Cleared references are
		 * pruned during the next notification, and finished iterators remove their own entry.
		 */
		private ArrayList<WeakReference<ConcurrentModificationIterator>> activeIterators = new ArrayList<WeakReference<ConcurrentModificationUniqueList<T>.ConcurrentModificationIterator>>(5);

		/**
		 * Subclass iterators keep their position consistent by reacting to these callbacks. For an
		 * addition the index is the new element's position after appending; for a deletion it is
		 * the position the element held before removal.
		 */
		public abstract class ConcurrentModificationIterator implements Iterator<T> {
			protected abstract void onElementGotAdded(final int index, final T element);

			protected abstract void onElementGotDeleted(final int index, final T element);
		}

		/**
		 * With registered iterators the list is emptied one head at a time, so each iterator
		 * receives onElementGotDeleted(0, element) per element; for [a, b, c] that is three calls,
		 * all with index 0.
		 */
		public void clear() {
			if (activeIterators.isEmpty()) {
				wrappedList.clear();
				elementSet.clear();
			} else {
				// we need to remove the elements one by one so the iterators get informed
				final int elementCount = elementSet.size();
				// The count is read once before the loop because each remove(0) shrinks the set.
				// The call remove(0) resolves to remove(int), the exact match, even for a list of
				// Integer.
				for (int i = 0; i < elementCount; i++) {
					// remove the first element
					remove(0);
				}
			}
		}

		public boolean contains(T element) {
			return elementSet.contains(element);
		}

		/**
		 * Throws IndexOutOfBoundsException from the ArrayList for a position outside 0..size()-1.
		 */
		public T get(final int index) {
			return wrappedList.get(index);
		}

		/**
		 * Only appends, never inserts, and ignores duplicates without notifying anyone. After a
		 * successful append, iterators are told the new last index, wrappedList.size() - 1.
		 */
		public boolean add(T object) {
			boolean changeHappened = false;

			if (!elementSet.contains(object)) {
				changeHappened = true;
				wrappedList.add(object);
				elementSet.add(object);
				informIteratorsOfAddedElement(wrappedList.size() - 1, object);
			}

			return changeHappened;
		}

		/**
		 * Returns true when at least one element was newly appended.
		 */
		public boolean addAll(Collection<? extends T> collection) {
			boolean everythingAdded = false;

			for (T object : collection) {
				if (add(object)) {
					everythingAdded = true;
				}
			}

			return everythingAdded;
		}

		/**
		 * Finds the position with a linear indexOf before removing, so iterators learn where the
		 * element sat. An absent object leaves everything unchanged and returns false.
		 */
		public boolean remove(T object) {
			boolean changeHappened = false;

			if (elementSet.contains(object)) {
				changeHappened = true;
				final int index = wrappedList.indexOf(object);
				wrappedList.remove(index);
				elementSet.remove(object);
				informIteratorsOfDeletedElement(index, object);
			}

			return changeHappened;
		}

		/**
		 * A bad index makes the ArrayList throw before the set or any iterator is touched;
		 * otherwise returns true. For a list of Integer, remove(5) picks this overload and removes
		 * by position.
		 */
		public boolean remove(int index) throws IndexOutOfBoundsException {
			final T object = wrappedList.remove(index);
			elementSet.remove(object);
			informIteratorsOfDeletedElement(index, object);
			return true;
		}

		/**
		 * Returns true when at least one element was present and removed.
		 */
		public boolean removeAll(Collection<T> collection) {
			boolean everythingDeleted = false;

			for (T object : collection) {
				if (remove(object)) {
					everythingDeleted = true;
				}
			}

			return everythingDeleted;
		}

		public int size() {
			return wrappedList.size();
		}

		public boolean isEmpty() {
			return wrappedList.isEmpty();
		}

		@Override
		public abstract Iterator<T> iterator();

		@Override
		public String toString() {
			return wrappedList.toString();
		}

		/**
		 * Walks the references from the end, so removing a cleared reference at position i does
		 * not shift entries that still have to be visited.
		 */
		private void informIteratorsOfAddedElement(final int index, final T element) {

			for (int i = activeIterators.size() - 1; i >= 0; i--) {
				final WeakReference<ConcurrentModificationIterator> iteratorReference = activeIterators.get(i);
				final ConcurrentModificationIterator iterator = iteratorReference.get();
				if (iterator == null) {
					// clean up the reference list
					activeIterators.remove(i);
				} else {
					iterator.onElementGotAdded(index, element);
				}
			}
		}

		/**
		 * Same backward walk and pruning as for additions, calling onElementGotDeleted instead.
		 */
		private void informIteratorsOfDeletedElement(final int index, final T element) {

			for (int i = activeIterators.size() - 1; i >= 0; i--) {
				final WeakReference<ConcurrentModificationIterator> iteratorReference = activeIterators.get(i);
				final ConcurrentModificationIterator iterator = iteratorReference.get();
				if (iterator == null) {
					// clean up the reference list
					activeIterators.remove(i);
				} else {
					iterator.onElementGotDeleted(index, element);
				}
			}
		}
	}

	/**
	 * ensures iterator execution even if operations are done on the wrapped list instance
	 */
	public static class ConcurrentModificationUniqueListAllowingIntermediaryInsertion<T> extends ConcurrentModificationUniqueList<T> {
		private static final String LOG_TAG = "ConcurrentModificationUniqueListAllowingIntermediaryInsertion";

		public ConcurrentModificationUniqueListAllowingIntermediaryInsertion() {
			super();
		}

		/**
		 * Insertion at a position is rejected; elements only enter through add(T), which appends
		 * at the end.
		 */
		public void add(int index, T element) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Visits the elements present at creation, tracking each one's current list position in
		 * indicesToVisit, with -1 marking an element removed before it was visited. nextIndex
		 * counts slots of that table, not list positions, and indexCount never changes, so
		 * elements added later are not visited.
		 */
		public class ConcurrentModificationIteratorAllowingIntermediaryInsertion extends ConcurrentModificationUniqueList<T>.ConcurrentModificationIterator {

			// registration of this iterator with the list, cleared once unregistered
			WeakReference<ConcurrentModificationUniqueList<T>.ConcurrentModificationIterator> reference = new WeakReference<ConcurrentModificationUniqueList<T>.ConcurrentModificationIterator>(this);
			int nextIndex;
			int indexCount;
			int[] indicesToVisit;

			public ConcurrentModificationIteratorAllowingIntermediaryInsertion() {
				// register this iterator with the list as listener
				((ConcurrentModificationUniqueList<T>) ConcurrentModificationUniqueListAllowingIntermediaryInsertion.this).activeIterators.add(reference);

				// The table starts as the identity, so for three elements it is [0, 1, 2]; an
				// empty list gives indexCount 0 and hasNext() is false at once.
				nextIndex = 0;
				indexCount = ConcurrentModificationUniqueListAllowingIntermediaryInsertion.super.size();
				indicesToVisit = new int[indexCount];

				// initialize the indices to visit
				for (int i = 0; i < indexCount; i++) {
					indicesToVisit[i] = i;
				}
			}

			/**
			 * Skips removed slots first, so a table like [-1, -1] with nextIndex 0 reports no next
			 * element.
			 */
			@Override
			public boolean hasNext() {
				shiftToNextValidIndexPosition();
				return nextIndex < indexCount;
			}

			/**
			 * Past the end it returns null instead of throwing NoSuchElementException.
			 */
			@Override
			public T next() {
				shiftToNextValidIndexPosition();

				T result;

				if (nextIndex < indexCount) {
					final int index = indicesToVisit[nextIndex];
					result = ConcurrentModificationUniqueListAllowingIntermediaryInsertion.super.get(index);
					nextIndex++;
				} else {
					result = null;
				}

				// Unregisters right after the last element is handed out, so further list changes
				// stop calling this iterator. An iterator left before that point stays registered
				// until it is garbage collected and its reference pruned.
				if (nextIndex >= indexCount && reference != null) {
					// only if there is no more next element, and we have not yet unregistered this iterator from the list...
					// remove the registration
					((ConcurrentModificationUniqueList<T>) ConcurrentModificationUniqueListAllowingIntermediaryInsertion.this).activeIterators.remove(reference);
					reference = null;
				}
				return result;
			}

			/**
			 * The local nextIndex holds a list position while this.nextIndex is the table slot;
			 * the loop advances the slot past -1 entries and stops at indexCount.
			 */
			private void shiftToNextValidIndexPosition() {
				if (this.nextIndex < indexCount) {
					int nextIndex = indicesToVisit[this.nextIndex];

					while (nextIndex == -1) {
						// skip the invalid position
						this.nextIndex++;

						// check again
						if (this.nextIndex >= indexCount) {
							break;
						}
						nextIndex = indicesToVisit[this.nextIndex];
					}

				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			/**
			 * Only slots not yet visited are adjusted: the removed element's slot becomes -1 and
			 * later positions move down by one. Example: table [0, 1, 2] with nextIndex 1 and a
			 * deletion at 1 gives [0, -1, 1], so the iterator skips the removed element and reads
			 * the original third one at position 1.
			 */
			@Override
			protected void onElementGotDeleted(final int deletedIndex, final T element) {
				for (int i = nextIndex; i < indexCount; i++) {
					final int currentIndex = indicesToVisit[i];

					if (deletedIndex == currentIndex) {
						// the position for the currently removed position becomes invalid
						indicesToVisit[i] = -1;

					} else if (deletedIndex < currentIndex) {
						indicesToVisit[i] = indicesToVisit[i] - 1;
					}
				}
			}

			/**
			 * Positions at or after the insertion point move up by one. Because add(T) always
			 * appends, the added index is larger than every tracked position and -1 marks stay
			 * below it, so nothing shifts in practice.
			 */
			@Override
			protected void onElementGotAdded(final int addedIndex, final T element) {
				for (int i = nextIndex; i < indexCount; i++) {
					final int currentIndex = indicesToVisit[i];

					if (addedIndex <= currentIndex) {
						indicesToVisit[i] = indicesToVisit[i] + 1;
					}
				}
			}

			/**
			 * Returns the array's default identity string, not its contents.
			 */
			@Override
			public String toString() {
				return indicesToVisit.toString();
			}

		}

		/**
		 * Each call creates a new iterator that registers itself with this list.
		 */
		@Override
		public Iterator<T> iterator() {
			return new ConcurrentModificationIteratorAllowingIntermediaryInsertion();
		}

	}

	/**
	 * ensures iterator execution even if operations are done on the wrapped list instance
	 */
	public static class ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion<T> extends ConcurrentModificationUniqueList<T> {
		private static final String LOG_TAG = "ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion";

		/**
		 * Walks list positions directly from nextIndex up to maximumIndex, the last position at
		 * creation. Deletions pull both bounds back so the walk stays aligned, and elements
		 * appended later lie beyond maximumIndex and are never visited.
		 */
		public class ConcurrentModificationIteratorNotAllowingIntermediaryInsertion extends ConcurrentModificationUniqueList<T>.ConcurrentModificationIterator {

			// registration of this iterator with the list, cleared once unregistered
			WeakReference<ConcurrentModificationUniqueList<T>.ConcurrentModificationIterator> reference = new WeakReference<ConcurrentModificationUniqueList<T>.ConcurrentModificationIterator>(this);
			private int nextIndex;
			private int maximumIndex; // maximum index to consider, this is not adapted to insertion of elements after the iterator creation

			public ConcurrentModificationIteratorNotAllowingIntermediaryInsertion() {
				super();
				// register this iterator with the list as listener
				((ConcurrentModificationUniqueList<T>) ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion.this).activeIterators.add(reference);

				nextIndex = 0;
				// For an empty list maximumIndex is -1, so hasNext() is false from the start.
				maximumIndex = ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion.this.size() - 1;
			}

			@Override
			public boolean hasNext() {
				return nextIndex <= maximumIndex;
			}

			/**
			 * Returns null once past maximumIndex and unregisters after handing out the last
			 * element, as the other iterator does.
			 */
			@Override
			public T next() {
				T result;
				if (nextIndex <= maximumIndex) {
					result = ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion.this.get(nextIndex);
					nextIndex++;
				} else {
					result = null;
				}
				if (nextIndex > maximumIndex && reference != null) {
					// only if there is no more next element, and we have not yet unregistered this iterator from the list...
					// remove the registration
					((ConcurrentModificationUniqueList<T>) ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion.this).activeIterators.remove(reference);
					reference = null;
				}
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			/**
			 * A deletion before the next position shifts it back by one, and a deletion at or
			 * before the last tracked position lowers that bound. Example: list [a, b, c, d] with
			 * a and b visited (nextIndex 2, maximumIndex 3); removing b at 1 gives nextIndex 1 and
			 * maximumIndex 2, so next() returns c from its new position 1. Removing the element at
			 * nextIndex itself only lowers the bound, and the element sliding into that place
			 * comes next.
			 */
			@Override
			protected void onElementGotDeleted(final int deletedIndex, final T element) {
				if (deletedIndex < nextIndex) {
					nextIndex--;
				}

				if (deletedIndex <= maximumIndex) {
					maximumIndex--;
				}
			}

			/**
			 * Changes nothing: appended elements land after maximumIndex and stay outside this
			 * walk.
			 */
			@Override
			protected void onElementGotAdded(final int addedIndex, final T element) {
				if (addedIndex < maximumIndex) {
					// ignore the addition of elements as they should not be visited
				}
			}

		}

		@Override
		public Iterator<T> iterator() {
			return new ConcurrentModificationIteratorNotAllowingIntermediaryInsertion();
		}
	}

	/**
	 * unique list for callbacks, elements added during an iteration are not visited by it
	 */
	public static class ConcurrentModificationListForCallbacks<T> extends ConcurrentModificationUniqueListNotAllowingIntermediaryInsertion<T> {
	}

}
