/*
 * Checks that GenericPool hands each object under a key to one holder at a time. With two objects
 * under k, a third getAndLock fails, a released object is handed out again, and an unknown key
 * throws NoObjectInPoolException.
 */
package ch.daldano.common.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GenericPoolTest {

	@Test
	public void testLockAndRelease () throws Exception {
		GenericPool<String, String> pool = new GenericPool<>();
		pool.putNewInPool("k", "a");
		pool.putNewInPool("k", "b");
		String first = pool.getAndLock("k");
		String second = pool.getAndLock("k");
		assertNotEquals(first, second);
		try {
			pool.getAndLock("k");
			fail("all objects are locked");
		} catch (NoAvailableObjectInPoolException e) {
			// expected
		}
		pool.release(second);
		assertEquals(second, pool.getAndLock("k"));
		try {
			pool.getAndLock("unknown");
			fail("no object under this key");
		} catch (NoObjectInPoolException e) {
			// expected
		}
	}
}
