package JalmeRen;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of connections for one pool key, its name. The semaphore holds one permit per idle
 * connection in the queue, so a permit taken in poll always has a queued connection to remove.
 */
class ResourcePool {
	
	private final LinkedList<PooledConnection> idleQueue = new LinkedList<PooledConnection>();
	
	private String name = null;
	private long idleTimeout;
	private int maxSize;
	private int acquireTimeoutMs;
	private AtomicInteger idleCount = null;
	private AtomicInteger openCount = null;
	
	private Semaphore permits = null;

	public ResourcePool(String name, long idleTimeout, int maxSize) {
		
		this.name = name;
		this.idleTimeout = idleTimeout;
		this.maxSize = maxSize;
		this.idleCount = new AtomicInteger(0);
		this.openCount = new AtomicInteger(0);
		// Starts with zero permits because the idle queue starts empty; fairness serves waiting
		// acquirers in arrival order.
		this.permits = new Semaphore(0, true);
		this.acquireTimeoutMs = 1000;
		
	}
	
	public String getName() {
		
		return this.name;
		
	}
	
	/**
	 * May return null when nothing idle turns up within acquireTimeoutMs and maxSize connections
	 * are already leased.
	 */
	public PooledConnection acquire() throws ApiException {
		
		PooledConnection conn = null;
		
		// Try creating connection immediately if pool is under-utilized.
		if (this.idleCount.get() == 0 && this.openCount.get() < this.maxSize) {
		
			conn = this.create();
		
		}
		
		// Try acquiring connection from idle pool.
		if (conn == null) {
			
			conn = this.poll(this.acquireTimeoutMs);
			
		}
		
		// Is connection still valid?
		if (conn != null && !conn.isConnected()) {
			
			// No; destroy it and try creating a new one.
			this.destroy(conn);
			
			conn = null;
			
		}
		
		// Can we create a new connection?
		if (conn == null && this.openCount.get() < this.maxSize) {
				
			// Yes, create the connection.
			conn = this.create();

		}
		
		return conn;
		
	}
	
	public void release(PooledConnection conn) {
		
		this.putBack(conn, true);
		
	}
	
	public void discard(PooledConnection conn) {
		
		this.destroy(conn);
		
	}
	
	/**
	 * Checks each connection that was idle at the start once, with a 1 ms poll, so the loop ends
	 * even when others return connections meanwhile. Live, unexpired ones go back keeping their
	 * expiry time.
	 */
	public void evictIdle() {
		
		int count = this.idleCount.get();
		
		for (int i = 0; i < count; i++) {	
		
			if (this.idleCount.get() > 0) {
				
				try {
				
					PooledConnection conn = this.poll(1); // 1ms
					
					if (conn != null) {
				
						if (conn.isConnected() && conn.getExpiryTime() >= System.currentTimeMillis()) {
						
							this.putBack(conn, false);
							
						}
						else {
							
							this.destroy(conn);
							
						}
						
					}
					
				}
				catch (Exception ex) {
					
				}
			
			}
			
		}
		
	}
	
	/**
	 * Reads the proxy host and credentials before reset and writes them back afterwards, so they
	 * survive the reset.
	 */
	private void putBack(PooledConnection conn, boolean updateTimeout) {
		
		String proxyHost = conn.getProxyHost();
		String userName = conn.getUserName();
		String password = conn.getPassword();
		
		// Minus one keeps no new expiry; evictIdle passes false and the expiry was already set
		// earlier.
		long expiryTime = updateTimeout ? System.currentTimeMillis() + this.idleTimeout : -1;
		
		// Check if connection is already disconnected.
		if (!conn.isConnected()) {
			
			// Yes; destroy and release connection.
			this.destroy(conn);
			return;
		}
		
		// Reset the connection before putting back to idle pool.
		conn.reset();
		
		// and update connection timeout.
		conn.setExpiryTime(expiryTime);
		
		// Check that the connection still belongs to this pool.
		boolean belongsToPool = false;
		try {
			
			// A connection whose proxy host no longer maps to this pool's name is destroyed rather
			// than queued.
			String poolKey = Digests.getPoolKey(proxyHost, null, null, null, false);
			belongsToPool = StringUtils.areEqual(this.name, poolKey, true);
			
		}
		catch(Exception ex) {
			
			belongsToPool = false;
			
		}

		if (!belongsToPool) {
			
			// No; destroy the connection.
			this.destroy(conn);
			return;
		}

		synchronized (this.idleQueue) {
			
			conn.setUserName(userName);
			conn.setPassword(password);
			conn.setProxyHost(proxyHost);
			
			this.idleQueue.addLast(conn);
			this.idleCount.incrementAndGet();
			
			// The permit is released inside the lock, together with the enqueue, keeping permits
			// and queue size equal.
			this.permits.release();

		}
				
	}
	
	private PooledConnection poll(int timeoutMs) {
		
		boolean acquired = false;
		PooledConnection conn = null;
		
		long deadline = timeoutMs + System.currentTimeMillis();
		
		// A timeout of zero or less waits without limit, retrying in 20 ms slices; an interrupt is
		// swallowed and the wait retried.
		while ((timeoutMs <= 0) || (timeoutMs > 0 && deadline > System.currentTimeMillis())) {
			
			// Try to acquire a slot.
			try {
				
				acquired = (timeoutMs <= 0) ? this.permits.tryAcquire(20, TimeUnit.MILLISECONDS) 
						: this.permits.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
				
				if (acquired) break;
			}
			catch (InterruptedException ex) {
				
				// NOP
				
			}
			
		}
		
		// No permit acquired in time.
		if (!acquired) return conn;
		
		// Otherwise, take the idle connection the permit stands for.
		synchronized (this.idleQueue) {
			
			this.idleCount.decrementAndGet();
			conn = this.idleQueue.removeFirst();			
		
		}
		
		return conn;
		
	}
	
	/**
	 * Every connection counts in openCount from create until destroy, idle or not, so maxSize
	 * caps all connections.
	 */
	private void destroy(PooledConnection conn) {
		
		this.openCount.decrementAndGet();

		conn.close();
		
	}
	
	/**
	 * Null when maxSize connections are already out: the slot is taken in one step with that check,
	 * so acquirers at the same moment cannot pass maxSize together.
	 */
	private PooledConnection create() {
		
		if (this.openCount.getAndUpdate(n -> n < this.maxSize ? n + 1 : n) >= this.maxSize) return null;
		
		return new PooledConnection(this.getName(), Digests.createContext());
		
	}
	
}
