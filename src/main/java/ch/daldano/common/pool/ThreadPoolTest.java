package ch.daldano.common.pool;

import junit.framework.TestCase;

import org.junit.Ignore;
import org.junit.Test;

public class ThreadPoolTest extends TestCase {

	@Test
	@Ignore
	public void testThreadPool () throws Exception {
	}
}
