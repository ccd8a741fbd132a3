package cn.torbenia.net;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A driver's pool of idle sockets. usedCount counts borrowed sockets and repairCount the sockets
 * lost that the heartbeat has to open again.
 */
public class TAVector<E extends TSocket> extends Vector<E> {
	private static final long serialVersionUID = 1L;

	public final AtomicInteger usedCount = new AtomicInteger();
	public final AtomicInteger repairCount = new AtomicInteger();

	public TAVector(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Borrows the socket at index; an empty pool throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public synchronized E remove(int index) {
		E e = super.remove(index);
		usedCount.incrementAndGet();
		return e;
	}

	/**
	 * Takes back a borrowed socket: a valid one is pooled, an invalid one is closed and counted
	 * for repair.
	 */
	@Override
	public synchronized boolean add(E e) {
		usedCount.decrementAndGet();
		if (!e.getStatus()) {
			e.close();
			repairCount.incrementAndGet();
			return false;
		}
		return super.add(e);
	}

	/**
	 * Pools a fresh socket that passed its heartbeat, standing in for one counted for repair.
	 */
	@Override
	public synchronized void addElement(E e) {
		super.addElement(e);
		repairCount.updateAndGet(c -> c > 0 ? c - 1 : 0);
	}
}
