package org.bridatro.pointblankevents.ribbon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The bounded collection of live {@link RibbonInstance}s, in insertion order
 * (oldest first).
 *
 * <p>Overflow drops the oldest entry and is counted
 * ({@link #overflowDropped()}) so drops stay observable.
 * {@link #prune(long)} (not {@link #add(RibbonInstance)}) is what drops
 * expired ribbons from this list.
 */
public final class RibbonScene {

	public static final int DEFAULT_CAPACITY = 256;

	private final List<RibbonInstance> instances = new ArrayList<>();
	private int capacity = DEFAULT_CAPACITY;
	private int overflowDropped;

	public void setCapacity(int capacity) {
		// Capacity is at least 1. Lowering it drops the oldest ribbons at once and counts them in
		// overflowDropped.
		this.capacity = Math.max(1, capacity);
		trimToCapacity();
	}

	/** The active instance cap. */
	public int capacity() {
		return this.capacity;
	}

	public void add(@NotNull RibbonInstance instance) {
		// Blank instances are ignored and never counted as dropped.
		if (instance.isBlank()) {
			return;
		}

		this.instances.add(instance);
		trimToCapacity();
	}

	/**
	 * Drops every {@link RibbonInstance#isExpired(long)} ribbon and returns how
	 * many were removed.
	 */
	public int prune(long now) {
		int removed = 0;
		Iterator<RibbonInstance> iterator = this.instances.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().isExpired(now)) {
				// Expiry removals leave overflowDropped unchanged.
				iterator.remove();
				removed++;
			}
		}
		return removed;
	}

	@NotNull
	public List<RibbonInstance> instances() {
		// This is a read-only view, not a copy, so later adds and prunes show through it.
		return Collections.unmodifiableList(this.instances);
	}

	public int size() {
		return this.instances.size();
	}

	public boolean isEmpty() {
		return this.instances.isEmpty();
	}

	/** Ribbons the capacity cap has dropped since creation or the last {@link #clear()}. */
	public int overflowDropped() {
		return this.overflowDropped;
	}

	/** Drops everything and resets the overflow counter. */
	public void clear() {
		this.instances.clear();
		this.overflowDropped = 0;
	}

	private void trimToCapacity() {
		while (this.instances.size() > this.capacity) {
			// Index 0 is the oldest because add appends. Removing it shifts the rest down.
			this.instances.remove(0);
			this.overflowDropped++;
		}
	}
}
