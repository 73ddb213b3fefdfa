/*
 * Checks that ExceptionFactory builds an exception of a given class with a message.
 * ExceptionHandler.wrapException turns a checked exception into the requested
 * CommonBusinessException subtype, or into CommonBusinessException itself when no type is given,
 * and keeps the original as cause. A runtime exception is rethrown as the very same object.
 */
package ch.daldano.common.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ExceptionHandlerTest {

	@Test
	public void testBuildAndWrap () throws Exception {
		ObjectNotFoundException built = ExceptionFactory.getException(ObjectNotFoundException.class, "not found");
		assertEquals("not found", built.getMessage());

		IOException io = new IOException("disk");
		try {
			ExceptionHandler.wrapException(io, ObjectNotFoundException.class);
			// Reached only if wrapException returns instead of throwing.
			fail();
		} catch (CommonBusinessException e) {
			assertEquals(ObjectNotFoundException.class, e.getClass());
			assertSame(io, e.getCause());
		}
		try {
			ExceptionHandler.wrapException(io);
			fail();
		} catch (CommonBusinessException e) {
			assertEquals(CommonBusinessException.class, e.getClass());
			assertSame(io, e.getCause());
		}
		IllegalStateException runtime = new IllegalStateException();
		try {
			ExceptionHandler.wrapException(runtime);
			fail();
		} catch (IllegalStateException e) {
			assertSame(runtime, e);
		}
	}
}
